/*
 * Checks PayloadMapper.fromMap, which turns a payload held as loose maps, lists and numbers into a
 * typed Payload and keeps the original map. One test covers a nested list of maps, a number
 * coerced to text, an absent field and a key no field matches. The other shows that a value of the
 * wrong shape throws Gson's JsonSyntaxException instead of yielding a partly filled Payload.
 */
package com.renrirel.knownuggetssdk.views.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonSyntaxException;
import com.renrirel.knownuggetssdk.modelClasses.Payload;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * The category filter's results carry the nugget payload as loose database values; the feed reads
 * it typed through PayloadMapper.
 */
public class PayloadMapperTest {
    @Test
    public void typesTheLooseValuesAndKeepsTheRawMap() {
        Map<String, Object> image = new HashMap<>();
        image.put("url", "https://example.invalid/a.png");
        List<Object> images = new ArrayList<>();
        // Images arrive as a list of plain maps and come out as typed image objects.
        images.add(image);
        Map<String, Object> map = new HashMap<>();
        map.put("images", images);
        map.put("tasks", Arrays.asList("wash", "dry"));
        // A Long given for url comes out as the string 42.
        map.put("url", 42L);
        // extra matches no Payload field, yet it stays reachable through getPayloadMap.
        map.put("extra", "kept");

        Payload payload = PayloadMapper.INSTANCE.fromMap(map);

        assertEquals("https://example.invalid/a.png", payload.getImages().get(0).getUrl());
        assertEquals(Arrays.asList("wash", "dry"), payload.tasks);
        assertEquals("42", payload.url);
        // video was never supplied, so it stays null.
        assertNull(payload.video);
        assertEquals("kept", payload.getPayloadMap().get("extra"));
    }

    @Test(expected = JsonSyntaxException.class)
    public void aValueOfTheWrongShapeFailsTheConversion() {
        Map<String, Object> map = new HashMap<>();
        // images must be a list, so a plain string makes fromMap throw.
        map.put("images", "not a list");
        PayloadMapper.INSTANCE.fromMap(map);
    }
}
