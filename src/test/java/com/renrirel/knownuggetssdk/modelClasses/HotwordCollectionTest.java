package com.renrirel.knownuggetssdk.modelClasses;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** The hotword values that replace a nugget's {key} placeholders (Helper.getHotWords' result). */
public class HotwordCollectionTest {

    private static Hotword hotword(String key, String value) {
        Hotword h = new Hotword();
        h.setKey(key);
        h.setValue(value);
        return h;
    }

    @Test
    public void looksUpByKeyAndBlanksWhatIsNotStored() {
        HotwordCollection collection = new HotwordCollection();
        collection.setHotwords(Arrays.asList(hotword("city", "Pune"), hotword("name", "Ann")));
        assertEquals("Ann", collection.getValueByKey("name"));
        assertEquals("", collection.getValueByKey("store"));
    }
}
