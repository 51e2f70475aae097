package com.ixmelor.smartfront.chat.smack;

/**
 * A message sent through the agent on behalf of the user (JSON with fastjson): its content type,
 * the target ("user:" + uid) and the content elements.
 */
public class Command {
    public String contenttype;
    public String to;
    public Content[] content;

    public Command() {
    }
}
