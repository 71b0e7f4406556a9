/*
 * Builds a full-screen ExoPlayer view in code, starts playing the given URL from the requested
 * offset, and releases the player when the activity is destroyed.
 */
package com.renrirel.knownuggetssdk.activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays one video full screen (forms, chat media, incidents, leave requests, the inline video
 * view's full-screen button). Extras: "media_url", and "seekTo" (ms) to go on from where the
 * inline player was.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        String url = getIntent().getStringExtra("media_url");
        if (url != null) {
            // seekTo is read as an int of milliseconds and used as the start position, defaulting
            // to 0. Without media_url the player stays empty.
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)), getIntent().getIntExtra("seekTo", 0));
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        // onCreate always sets player, so release runs unconditionally and frees the player's
        // resources.
        player.release();
        super.onDestroy();
    }
}
