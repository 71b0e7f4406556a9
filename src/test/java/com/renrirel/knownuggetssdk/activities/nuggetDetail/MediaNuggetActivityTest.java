/*
 * Opens MediaNuggetActivity with an audio nugget and checks that its title and description appear
 * and that only the audio view is visible. It also checks that reading an AudioItem's URL through
 * MediaUrlResolver rewrites it and leaves the item findable in a HashSet, and that the screen
 * closes when no nugget is given. Before each test, Fresco is initialized once if needed, since
 * the screen is built with Fresco views.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.facebook.drawee.backends.pipeline.Fresco;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AudioItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Payload;
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** An audio nugget opens on the media screen with its text and the audio player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class MediaNuggetActivityTest {

    @Before
    public void initFresco() {
        // The guard keeps later tests in the same run from initializing Fresco a second time.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void audioNuggetShowsItsTextAndPlayer() {
        Nugget nugget = new Nugget();
        nugget.setName("Safety briefing");
        nugget.setDescription("Listen before your shift");
        Payload payload = new Payload();
        // The single audio item's last argument is a file URL, so the player is given a local
        // source.
        payload.setAudio(Collections.singletonList(new AudioItem("", "audio/mpeg", "a.mp3", 10, 1, "", "file:///a.mp3")));
        nugget.setPayload(payload);
        // Type "AUD" with an audio payload should leave only the audio view visible, as the last
        // three assertions check.
        Intent intent = new Intent().putExtra("nugget", nugget).putExtra("type", "AUD");

        MediaNuggetActivity activity = Robolectric.buildActivity(MediaNuggetActivity.class, intent).setup().get();

        assertEquals("Safety briefing", ((TextView) activity.findViewById(R.id.media_nugget_title)).getText().toString());
        assertEquals("Listen before your shift", ((TextView) activity.findViewById(R.id.media_nugget_description)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_nugget_audio).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.media_nugget_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.media_nugget_video).getVisibility());
    }

    @Test
    public void readingAnAudioUrlKeepsTheItemInItsSet() {
        // The base URL is reset in finally so the change does not reach later tests.
        MediaUrlResolver.INSTANCE.setBaseUrl("https://media.example.org/");
        try {
            AudioItem item = new AudioItem("", "audio/mpeg", "a.mp3", 10, 1, "", "https://firebasestorage.googleapis.com/a.mp3");
            Set<AudioItem> items = new HashSet<>(Collections.singleton(item));
            // Reading the URL returns the configured base followed by the file's path "a.mp3", not
            // the stored storage URL.
            assertEquals("https://media.example.org/a.mp3", item.getUrl());
            // The item is still found in the set after getUrl, so reading the URL does not change
            // its hash code or equality.
            assertTrue(items.contains(item));
        } finally {
            MediaUrlResolver.INSTANCE.setBaseUrl("");
        }
    }

    @Test
    public void withoutANuggetTheScreenCloses() {
        // The intent carries a type but no "nugget" extra; the screen has to finish during setup.
        MediaNuggetActivity activity = Robolectric.buildActivity(MediaNuggetActivity.class, new Intent().putExtra("type", "AUD")).setup().get();
        assertTrue(activity.isFinishing());
    }
}
