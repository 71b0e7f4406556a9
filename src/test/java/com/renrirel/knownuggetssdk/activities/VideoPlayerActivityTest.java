/*
 * Starts VideoPlayerActivity with a media URL and a start position in its intent. It then reads
 * the Player bound to the screen's PlayerView to check that the media item, position and
 * play-when-ready state all came from those extras.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The full-screen player that forms, chat media, incidents and leave requests open on a video. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class VideoPlayerActivityTest {

    @Test
    public void theVideoPlaysFromWhereTheInlinePlayerWas() {
        // "seekTo" is put as an int, and the player reports position in milliseconds, so 4000
        // means four seconds in.
        Intent intent = new Intent().putExtra("media_url", "file:///videos/briefing.mp4").putExtra("seekTo", 4000);

        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        // The PlayerView is taken as the first child of the content frame, so the test relies on
        // it being the screen's whole content view.
        PlayerView playerView = (PlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Player player = playerView.getPlayer();
        assertEquals("file:///videos/briefing.mp4", player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(4000, player.getCurrentPosition());
        // playWhenReady true means playback starts by itself once the media is ready.
        assertTrue(player.getPlayWhenReady());
    }
}
