package com.ixmelor.smartfront.chat.activity;

/**
 * An entry of a page's "more" menu: id, shown name, link and type. Entries with the same id are
 * equal, so a page holds each id once.
 */
public class Option {
    public String id;
    public String name;
    public String link;
    public String type;

    public Option() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Option)) {
            return false;
        }
        Option other = (Option) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
