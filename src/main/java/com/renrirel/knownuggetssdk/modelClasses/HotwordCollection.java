/*
 * Linear lookup over a list that is never null: setHotwords swaps a null argument for an empty
 * list, and getValueByKey returns the first match's value.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotwords stored for a nugget and the current user (Helper.getHotWords), looked up by the
 * placeholder key that the nugget's notes hold as {key}.
 */
public class HotwordCollection {
    private List<Hotword> hotwords = new ArrayList<>();

    public void setHotwords(List<Hotword> hotwords) {
        this.hotwords = hotwords != null ? hotwords : new ArrayList<Hotword>();
    }

    /** The value of the hotword with this key; "" when none is stored, so the placeholder is blanked. */
    public String getValueByKey(String key) {
        for (Hotword hotword : hotwords) {
            // Null entries and a null key are skipped; with duplicates the earliest wins, so [a=1,
            // a=2] gives 1 for a.
            if (hotword != null && key != null && key.equals(hotword.getKey())) {
                return hotword.getValue() != null ? hotword.getValue() : "";
            }
        }
        return "";
    }
}
