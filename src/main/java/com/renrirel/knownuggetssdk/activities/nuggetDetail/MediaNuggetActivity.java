package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.customViews.AudioPlayerView;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Payload;

/**
 * The screen the older lists (notifications, bookmarks, the nugget view, the router for
 * image-audio and audio-only) open for a media nugget. Extras: "nugget" (Nugget) and "type"
 * (TXT, AUD, VID, IMGTXT or AI). It shows the name and description with the payload's first
 * image (IMGTXT, AI), audio (AUD, AI) or video (VID); without a nugget it closes.
 */
public class MediaNuggetActivity extends AppCompatActivity {

    private SimpleExoPlayer videoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Nugget nugget = extras == null ? null : (Nugget) extras.getSerializable("nugget");
        if (nugget == null) {
            finish();
            return;
        }
        String type = extras.getString("type", "");
        setContentView(R.layout.activity_media_nugget);
        ((TextView) findViewById(R.id.media_nugget_title)).setText(nugget.getName());
        ((TextView) findViewById(R.id.media_nugget_description)).setText(nugget.getDescription());
        Payload payload = nugget.getPayload();
        if (payload == null) {
            return;
        }
        if ((type.equals("IMGTXT") || type.equals("AI")) && payload.getImages() != null && !payload.getImages().isEmpty()) {
            SimpleDraweeView image = findViewById(R.id.media_nugget_image);
            image.setVisibility(View.VISIBLE);
            image.setImageURI(payload.getImages().get(0).getUrl());
        }
        if ((type.equals("AUD") || type.equals("AI")) && payload.getAudio() != null && !payload.getAudio().isEmpty()) {
            AudioPlayerView audio = findViewById(R.id.media_nugget_audio);
            audio.setVisibility(View.VISIBLE);
            audio.findViewById(R.id.deleteButton).setVisibility(View.GONE);
            audio.playUrl(payload.getAudio().get(0).url);
        }
        if (type.equals("VID") && payload.getVideo() != null && !payload.getVideo().isEmpty()) {
            PlayerView video = findViewById(R.id.media_nugget_video);
            video.setVisibility(View.VISIBLE);
            videoPlayer = new SimpleExoPlayer.Builder(this).build();
            video.setPlayer(videoPlayer);
            videoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(payload.getVideo().get(0).getUrl())));
            videoPlayer.prepare();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        super.onDestroy();
    }
}
