/*
 * Contract for a player menu that opens anchored to a view and manages its items by index.
 */
package com.renrirel.knownuggetssdk.youtubePlayer.ui.menu;

import android.view.View;

public interface YouTubePlayerMenu {
    void show(View anchor);
    void dismiss();
    void addItem(MenuItem item);
    void removeItem(int index);
    int getItemCount();
}
