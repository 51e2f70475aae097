package com.ixmelor.smartfront.chat.smack;

import com.ixmelor.smartfront.oa.workitem.resultBean.Workitem;

/**
 * One element of a message's CONTENT, which is a JSON array of these (fastjson). Each message type
 * fills only its own fields, e.g. text: title; picture: media_id; file: title, media_id, size;
 * voice: len, media_id; location: lon, lat, title; menu key: title, instructions; event: event_id
 * (with im_messageid and data, or object_id and login_type).
 */
public class Content {
    public String title;
    public String description;
    public String url;
    public String pic_url;
    /**
     * 文件服务中的文件 id
     */
    public String media_id;
    public String size;
    /**
     * 语音长度（秒）
     */
    public String len;
    public String lon;
    public String lat;
    public String address;
    public String event_id;
    public String im_messageid;
    public String data;
    public String object_id;
    public String login_type;
    public String instructions;
    public String scene;
    public String system;
    public Workitem.Portal mportal;
    public String relation;

    public Content() {
    }
}
