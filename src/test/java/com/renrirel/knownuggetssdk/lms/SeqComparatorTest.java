/*
 * Sorts a list of maps with SeqComparator and checks the order of their keys. Items with a Long
 * seq come first, from highest to lowest. An item with no seq and one with an Integer seq take the
 * last two places in either order, so those two places are compared as a set.
 */
package com.renrirel.knownuggetssdk.lms;

import static org.junit.Assert.assertEquals;

import com.renrirel.knownuggetssdk.lms.views.CourseModules.SeqComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Lessons and cards are ordered by their "seq", highest first; one without a Long seq goes last. */
public class SeqComparatorTest {

    /**
     * With a null seq the "seq" entry is left out entirely rather than stored as null.
     */
    private static HashMap<String, Object> item(String key, Object seq) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("key", key);
        if (seq != null) map.put("seq", seq);
        return map;
    }

    @Test
    public void ordersBySeqDescendingWithMissingSeqLast() {
        List<HashMap<String, Object>> items = new ArrayList<>();
        items.add(item("none", null));
        items.add(item("two", 2L));
        items.add(item("five", 5L));
        // 7 is an Integer here, not 7L, so it sorts last even though it is the largest number.
        items.add(item("int", 7));
        items.add(item("three", 3L));
        items.sort(new SeqComparator());
        List<Object> keys = new ArrayList<>();
        for (HashMap<String, Object> i : items) keys.add(i.get("key"));
        assertEquals("five", keys.get(0));
        assertEquals("three", keys.get(1));
        assertEquals("two", keys.get(2));
        // An Integer seq is not a Long: it counts as 0, like a missing one.
        assertEquals(new HashSet<>(List.of("none", "int")), new HashSet<>(keys.subList(3, 5)));
    }
}
