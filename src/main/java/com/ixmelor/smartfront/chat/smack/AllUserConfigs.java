package com.ixmelor.smartfront.chat.smack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's reminder settings per conversation (club id or app key), taken from the CONFIGS of
 * the ClubSetting and ThirdAppSetting configurations. CONFIGS is a JSON object from conversation
 * id to one of UserConfig.SETTING_*, e.g. {"club01":"noRemind"}. The last instance built is the
 * one in INSTANCE.
 */
public class AllUserConfigs {
    public static AllUserConfigs INSTANCE;

    private Map<String, String> settings = new HashMap<String, String>();

    public AllUserConfigs() {
        INSTANCE = this;
    }

    /**
     * Adds the settings of one configuration. A payload that is not a JSON object adds nothing.
     */
    public synchronized void setSetting(String configId, String configs) {
        JSONObject object;
        try {
            object = JSON.parseObject(configs);
        } catch (Exception e) {
            return;
        }
        if (object == null) {
            return;
        }
        for (String commid : object.keySet()) {
            String setting = object.getString(commid);
            if (setting != null) {
                settings.put(commid, setting);
            }
        }
    }

    /**
     * The setting of one conversation, UserConfig.SETTING_DEFAULT when none is known.
     */
    public synchronized String getSetting(String commid) {
        String setting = settings.get(commid);
        return setting != null ? setting : UserConfig.SETTING_DEFAULT;
    }

    public synchronized Map<String, String> getSettings() {
        return new HashMap<String, String>(settings);
    }
}
