/*
 * Sorts by index letter. A null letter counts as "#", equal letters tie, "#" goes after every
 * other letter, and the rest compare by String.compareTo, which gives A to Z for single capitals.
 */
package com.ixmelor.smartfront.chat.view.sortlistiview;

import java.util.Comparator;

/**
 * Orders entries by their index letter, A to Z, with "#" last.
 */
public class PinyinComparator implements Comparator<SortModel<?>> {

    @Override
    public int compare(SortModel<?> o1, SortModel<?> o2) {
        String l1 = o1.getSortLetters() == null ? "#" : o1.getSortLetters();
        String l2 = o2.getSortLetters() == null ? "#" : o2.getSortLetters();
        if (l1.equals(l2)) {
            return 0;
        } else if ("#".equals(l1)) {
            return 1;
        } else if ("#".equals(l2)) {
            return -1;
        }
        return l1.compareTo(l2);
    }
}
