/*
 * Robolectric tests of MediaPickEmptyActivity. Each test starts it with an imageMaxSize extra and
 * takes the request it launched. It then returns a picked Uri in the data field or in ClipData,
 * and expects exactly one MediaPickerEvent on the default EventBus and the activity finishing. The
 * test instance itself is the subscriber: it registers before each test, collects events into a
 * list and unregisters after.
 */
package com.renrirel.knownuggetssdk.mediaPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.renrirel.knownuggetssdk.bus.events.MediaPickerEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** Picking media for a form or a leave request: the picker's choice is posted and the picker closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class MediaPickEmptyActivityTest {

    /**
     * JUnit makes a new instance per test, so the list starts empty and the size checks count only
     * that test's posts.
     */
    private final List<MediaPickerEvent> events = new ArrayList<>();

    /**
     * With EventBus's default posting thread mode, this handler runs on the thread that posts the
     * event.
     */
    @Subscribe
    public void onEvent(MediaPickerEvent event) {
        events.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Unregistering keeps the process-wide default bus from holding this instance into the
        // next test.
        EventBus.getDefault().unregister(this);
    }

    /** The picked images can be read, as a gallery's would be. */
    private static void readable(Activity picker, Uri... uris) {
        // Each Uri opens to a three-byte stream from the activity's base-context resolver, so
        // reading the picked content does not fail.
        for (Uri uri : uris) {
            shadowOf(picker.getBaseContext().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        }
    }

    @Test
    public void oneImageIsPostedAsASingleImage() {
        MediaPickEmptyActivity picker = Robolectric.buildActivity(MediaPickEmptyActivity.class,
                new Intent().putExtra("imageMaxSize", 1L)).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        // The picker is expected to open a GET_CONTENT request for a result as soon as it is set
        // up.
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/1");
        readable(picker, picked);
        // The result is delivered to the request the activity started, with the single Uri as the
        // Intent's data.
        shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, events.size());
        assertEquals(picked, events.get(0).getUriList().get(0));
        // A limit of 1 with one Uri is expected to be flagged as a single image.
        assertTrue(events.get(0).isSingleImage());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void severalImagesArePostedTogether() {
        MediaPickEmptyActivity picker = Robolectric.buildActivity(MediaPickEmptyActivity.class,
                new Intent().putExtra("imageMaxSize", 6L)).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();

        Uri first = Uri.parse("content://media/external/images/1");
        Uri second = Uri.parse("content://media/external/images/2");
        readable(picker, first, second);
        // Both Uris travel only in ClipData under an empty label, and the result Intent has no
        // data field.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, result);

        assertEquals(1, events.size());
        assertEquals(2, events.get(0).getUriList().size());
        // Two Uris from ClipData are expected as one event that is not flagged as a single image.
        assertTrue(!events.get(0).isSingleImage());
        assertTrue(picker.isFinishing());
    }

    /** A form sends no limit (0): the picker asks for one image instead of failing to open. */
    @Test
    public void noLimitPicksOneImage() {
        MediaPickEmptyActivity picker = Robolectric.buildActivity(MediaPickEmptyActivity.class,
                new Intent().putExtra("imageMaxSize", 0L)).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        // A limit of 0 still opens the GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/3");
        readable(picker, picked);
        // The single Uri again comes back as the result's data.
        shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, events.size());
        assertEquals(picked, events.get(0).getUriList().get(0));
        assertTrue(picker.isFinishing());
    }
}
