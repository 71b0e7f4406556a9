/*
 * Drives a video-only nugget from the feed through real playback until its consumption is written
 * to analytics. A host activity signs a user in, and a six-second silent WAV in the cache
 * directory becomes the video item's URL. NuggetNavigator.openNugget picks the detail screen from
 * the nugget type, and Robolectric only records that start, so the test builds VideoNuggetActivity
 * from the recorded intent itself. Playback runs on real time, so each wait loop both advances the
 * main looper and sleeps the test thread. It polls analyticsRequest until this nugget has a
 * consumed event and the seek bar has passed two seconds.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.VideoItem;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A video nugget opened from the feed records its consumption once the watch time is reached. */
@RunWith(RobolectricTestRunner.class)
public class VideoNuggetActivityTest {

    @Test
    public void watchedVideoIsRecordedAsConsumed() throws Exception {
        // The host is only a launching activity: openNugget starts the detail screen through it,
        // and the recorded start is replayed below with buildActivity.
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "org1", "viewer@org1");
        VideoItem video = new VideoItem();
        // Six seconds of audio outlasts the two-second consume time set below, so playback can
        // pass the threshold before the media ends.
        video.setUrl(uri(silentWav(host.getCacheDir(), 6)));
        video.setFilename("briefing.wav");
        Nugget nugget = new Nugget();
        nugget.setKey("vid1");
        nugget.setType("video-only");
        nugget.setClassificationType("general");
        // Two seconds; the final check compares the seek bar with 2000 for this value, so the
        // bar's progress is read in milliseconds.
        nugget.setConsumeTime(2);
        nugget.getPayload().video = new ArrayList<>(Arrays.asList(video));
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        bundle.putBoolean("isFromFeed", true);

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        Intent started = shadowOf(host).getNextStartedActivity();
        VideoNuggetActivity activity = Robolectric.buildActivity(VideoNuggetActivity.class, started).setup().get();
        // The play button is shown once the player is ready.
        View play = activity.findViewById(R.id.play_button);
        // At most 100 rounds of 100 ms looper time plus a 20 ms real sleep give the player time to
        // prepare. The click below happens even if the button never showed, and then the later
        // assertions fail instead.
        for (int i = 0; i < 100 && play.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        play.performClick();

        // Rebuilt on every poll, so it only ever holds what the latest read of analyticsRequest
        // contained.
        List<String> events = new ArrayList<>();
        SeekBar seek = activity.findViewById(R.id.seek_bar);
        // Up to 300 rounds of the same looper-and-sleep step. The loop ends early only when both a
        // consumed event and a position of at least 2000 are seen in the same round.
        for (int i = 0; i < 300 && !(events.contains("consumed") && seek.getProgress() >= 2000); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            events.clear();
            Object requests = SignedIn.read(host, "analyticsRequest");
            // Nothing written yet; try again next round.
            if (requests == null) continue;
            for (Object e : ((Map<?, ?>) requests).values()) {
                // Only requests for this nugget count, and each must carry the signed-in user's
                // id, so a request written for another user fails at once.
                if ("vid1".equals(((Map<?, ?>) e).get("nuggetId"))) {
                    assertEquals(uid, ((Map<?, ?>) e).get("userId"));
                    events.add((String) ((Map<?, ?>) e).get("event"));
                }
            }
        }
        // The collected events are the failure message, showing what was written instead.
        assertTrue(events.toString(), events.contains("consumed"));
        assertTrue(seek.getProgress() >= 2000);
    }

    /**
     * Uri.fromFile yields a file-scheme URI string, which is the form the video item's URL takes
     * here.
     */
    private static String uri(File f) {
        return android.net.Uri.fromFile(f).toString();
    }

    /** A silent mono 8 kHz 8-bit PCM WAV file of the given length. */
    public static File silentWav(File dir, int seconds) throws IOException {
        // Mono 8-bit at 8000 Hz is one byte per sample, so the data is rate times seconds bytes:
        // six seconds gives 48000 bytes.
        int rate = 8000;
        byte[] pcm = new byte[rate * seconds];
        // 8-bit WAV samples are unsigned, so 0x80 is the zero level and the whole track is silent.
        Arrays.fill(pcm, (byte) 0x80);
        // The standard 44-byte header; WAV stores its integers little-endian.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: 36 more header bytes plus the
        // data, so 48036 for six seconds. The fmt chunk is 16 bytes: format 1 (PCM), 1 channel,
        // the sample rate, a byte rate equal to the rate, block align 1 and 8 bits. The data chunk
        // length comes last.
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(pcm.length);
        // The name is fixed, so a second call in the same directory overwrites the earlier file.
        File file = new File(dir, "briefing.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Header first, then the samples, making a 44-byte prefix before the data.
            out.write(h.array());
            out.write(pcm);
        }
        return file;
    }
}
