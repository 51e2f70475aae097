package com.ixmelor.smartfront.chat.messagebody;

/**
 * The body of a file message: file name, size in bytes and the id in the file service.
 */
public class NormalFileMessageBody {
    private String name;
    private String size;
    private String id;

    public NormalFileMessageBody() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
