/*
 * Passes a two-item media map keyed by file path to MediaListActivity as JSON, with
 * is_from_media_grid_click set, and checks both rows are laid out. It then removes the first item,
 * presses back, and reads the result: RESULT_OK and a JSON map left with only the other path.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Media;
import com.renrirel.knownuggetssdk.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

/** The media grid shows the media map it is given; removing an item returns the changed map. */
@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {

    @Test
    public void removingAnItemReturnsTheChangedMap() {
        HashMap<String, Media> map = new HashMap<>();
        for (String path : new String[]{"/m/a.jpg", "/m/b.jpg"}) {
            Media media = new Media();
            media.setUri(Uri.parse("file://" + path));
            media.setMediaType("image");
            map.put(path, media);
        }
        Intent intent = new Intent().putExtra("media_list_map", GsonUtils.toJson(map))
                .putExtra("is_from_media_grid_click", true);
        MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.media_recycler_view);
        // A RecyclerView only creates row views after measure and layout; a 480 by 800 area fits
        // both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());

        // A new Media with the same uri, not the stored object, so the removal rests on the uri
        // and position 0 rather than on identity.
        Media first = new Media();
        first.setUri(Uri.parse("file:///m/a.jpg"));
        activity.onMediaRemoveEditClicked(first, 0);
        // Back is what sends the changed map as the result.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        HashMap<?, ?> left = GsonUtils.fromJson(shadow.getResultIntent().getStringExtra("media_list_map"));
        assertEquals(1, left.size());
        assertEquals(true, left.containsKey("/m/b.jpg"));
    }
}
