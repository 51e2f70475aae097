package com.ixmelor.smartfront.chat.view.sortlistiview;

/**
 * One entry of a letter-indexed list: its name, id, index letter (A to Z or "#") and the object
 * it stands for.
 */
public class SortModel<T> {
    private String name;
    private String uid;
    private String sortLetters;
    private T trueObject;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public T getTrueObject() {
        return trueObject;
    }

    public void setTrueObject(T trueObject) {
        this.trueObject = trueObject;
    }
}
