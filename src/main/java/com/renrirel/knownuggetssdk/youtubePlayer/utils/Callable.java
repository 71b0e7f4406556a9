/*
 * Callback with one method that takes no arguments and returns nothing.
 */
package com.renrirel.knownuggetssdk.youtubePlayer.utils;

public interface Callable {
    void call();
}
