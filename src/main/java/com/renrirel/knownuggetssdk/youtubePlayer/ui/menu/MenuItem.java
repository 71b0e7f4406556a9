/*
 * Immutable menu entry that pairs a label, an icon resource id and a click handler, with equality
 * based on the label and icon only.
 */
package com.renrirel.knownuggetssdk.youtubePlayer.ui.menu;

import android.view.View;

public class MenuItem {

    private final String text;
    private final int icon;
    private final View.OnClickListener clickListener;

    public MenuItem(String text, int icon, View.OnClickListener clickListener) {
        this.text = text;
        this.icon = icon;
        this.clickListener = clickListener;
    }

    public int getIcon() {
        return icon;
    }

    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem menuItem = (MenuItem) o;

        // Items with the same text and icon are equal even when their listeners differ, so
        // collections treat them as duplicates.
        if (icon != menuItem.icon) return false;
        return text.equals(menuItem.text);
    }

    @Override
    public int hashCode() {
        // text must be non-null, because both this method and equals call methods on it.
        int result = text.hashCode();
        result = 31 * result + icon;
        return result;
    }
}
