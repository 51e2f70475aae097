/*
 * Serializable holder for a group header's title; the friend list treats these rows as untappable
 * headers rather than friends.
 */
package com.ixmelor.smartfront.contact;

import java.io.Serializable;

public class GroupHead implements Serializable {
    private static final long serialVersionUID = -552185020640768375L;
    String headName;

    public GroupHead(String headName) {
        this.headName = headName;
    }

    public void setHeadName(String headName) {
        this.headName = headName;
    }

    public String getHeadName() {
        return headName;
    }
}
