/*
 * Chooses one of the seventeen palette colours by the remainder of the key's hashCode, so the
 * colour depends only on that hash.
 */
package com.renrirel.knownuggetssdk.views.textDrawable;

import java.util.Arrays;
import java.util.List;

/**
 * Picks a badge background colour for a key (a name or its initials) from a fixed palette, so the
 * same key always gets the same colour.
 */
public class ColorGenerator {

    /** Material palette. */
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
            0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
            0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f, 0xff90a4ae));

    /** The same palette under the name the avatar rows (shift staff, share users, groups) read. */
    public static final ColorGenerator d = MATERIAL;

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        // The remainder can be negative, so Math.abs keeps the index in 0 to 16: a hash of -20
        // gives -20 % 17 = -3, which becomes index 3. The key must not be null.
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
