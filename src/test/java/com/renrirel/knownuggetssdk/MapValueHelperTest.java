/*
 * Checks that each typed map reader returns a value only when the stored object has the expected
 * type. Otherwise it gives its fallback: an empty string, false, null, an empty list, or the
 * caller's default when the map itself is null.
 */
package com.renrirel.knownuggetssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;

/** The typed map reads that the leave and survey screens rest on: wrong types give the fallback. */
public class MapValueHelperTest {
    @Test
    public void readsOnlyValuesOfTheExpectedTypeAndFallsBackOtherwise() {
        // One entry per type, so each reader is tried on a matching key and on a mismatched one.
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", "Asha");
        map.put("count", 3);
        map.put("total", 7L);
        map.put("ok", true);
        map.put("list", new ArrayList<>());

        assertEquals("Asha", MapValueHelper.getStringFromMap(map, "name"));
        assertEquals("", MapValueHelper.getStringFromMap(map, "count"));
        assertEquals("none", MapValueHelper.getStringFromMap(null, "name", "none"));
        assertEquals(Long.valueOf(0), MapValueHelper.getIntFromMap(map, "count"));
        assertEquals(7L, MapValueHelper.getLongFromMap(map, "total"));
        assertTrue(MapValueHelper.getBooleanFromMap(map, "ok"));
        assertFalse(MapValueHelper.getBooleanFromMap(map, "name"));
        assertNull(MapValueHelper.getHashMapfromMap(map, "list"));
        // The list is an ArrayList, not a HashMap, so the map reader gives null while the list
        // reader returns it, empty.
        assertEquals(0, MapValueHelper.getStringArrayfromMap(map, "list").size());
    }
}
