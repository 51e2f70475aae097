/*
 * Holds one user configuration record as four strings: id, name, configs text and version. Each
 * starts null, changes only through its setter, and is neither parsed nor checked. The public
 * constants give the operation names, field keys, config ids and setting values that go with such
 * records. None of the constants is read inside this class.
 */
package com.ixmelor.smartfront.chat.smack;

public class UserConfig {
    public static final String BUSSNESS_MGETUSERCONFIGRET = "MGetUserConfigRet";
    public static final String BUSSNESS_SETUSERCONFIG = "SetUserConfig";// 业务标识
    public static final String CONFIGS = "CONFIGS";
    public static final String CONFIGID = "CONFIGID";
    public static final String CONFIGVERSION = "CONFIGVERSION";
    public static final String CONFIGNAME = "CONFIGNAME";
    public static final String CONFIGID_CLUB = "ClubSetting";// 俱乐部配置内容
    public static final String CONFIGID_THIRDAPP = "ThirdAppSetting";// 第三方应用出现位置
    public static final String SETTING_NOREMIND = "noRemind";// 免打扰
    public static final String SETTING_ONLYNUMBER = "onlyNumber";// 只显示数字标识
    public static final String SETTING_DEFAULT = "default";// 默认
    /**
     * The version is kept as plain text, so any ordering of versions is up to the code that reads
     * it.
     */
    private String mConfigId;
    private String mConfigName;
    private String mConfigs;
    private String mConfigVersion;

    public String getConfigId() {
        return mConfigId;
    }

    public void setConfigId(String mConfigId) {
        this.mConfigId = mConfigId;
    }

    public String getConfigName() {
        return mConfigName;
    }

    public void setConfigName(String mConfigName) {
        this.mConfigName = mConfigName;
    }

    public String getConfigs() {
        return mConfigs;
    }

    public void setConfigs(String mConfigs) {
        this.mConfigs = mConfigs;
    }

    public String getConfigVersion() {
        return mConfigVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.mConfigVersion = configVersion;
    }
}
