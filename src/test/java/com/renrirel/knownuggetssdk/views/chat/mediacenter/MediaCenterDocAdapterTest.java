/*
 * Robolectric test of MediaCenterDocAdapter, driven by hand without a RecyclerView. Two document
 * messages go into the adapter, and one holder is created and bound for each position. The test
 * checks the title and whether the size label shows. It then removes the active network and clicks
 * the first row, expecting no started activity and the no-connection toast. The first holder is
 * kept bound to position 0 so that this click acts on the sized document.
 */
package com.renrirel.knownuggetssdk.views.chat.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.Ids;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.adapter.MediaCenterDocAdapter;
import com.renrirel.knownuggetssdk.views.chat.mediacenter.viewholder.MediaCenterDocViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Media centre documents: a row shows title and size (none for size 0); offline, a tap warns and opens nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaCenterDocAdapterTest {

    /**
     * Builds a document message whose PDF URL is derived from the title and whose timestamp is
     * fixed. Only the size varies between rows, and that is the value the size label's visibility
     * depends on.
     */
    private static ChatMessage doc(String title, long size) {
        ChatMessage m = new ChatMessage();
        m.setPdfURL("file:/docs/" + title + ".pdf");
        m.setPdfTitle(title);
        m.setSize(size);
        m.setTimestamp(1700000000000L);
        return m;
    }

    @Test
    public void rowsShowSizeOnlyWhenKnownAndOfflineTapsOpenNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaCenterDocAdapter adapter = new MediaCenterDocAdapter();
        ArrayList<ChatMessage> docs = new ArrayList<>();
        // A size of 1536 is a known, non-zero size, so its row shows the size label. The 0 on the
        // next line is the case where the label is hidden.
        docs.add(doc("roster", 1536));
        docs.add(doc("notes", 0));
        adapter.setMediaDocData(docs);
        FrameLayout parent = new FrameLayout(activity);

        // The adapter methods are called directly with view type 0, because no RecyclerView is
        // created to lay rows out.
        MediaCenterDocViewHolder sized = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(sized, 0);
        assertEquals("roster", ((TextView) sized.itemView.findViewById(Ids.doc_title)).getText().toString());
        assertEquals(View.VISIBLE, sized.itemView.findViewById(Ids.doc_size).getVisibility());
        // A second holder is created so that `sized` stays bound to position 0 for the click at
        // the end.
        MediaCenterDocViewHolder unsized = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(unsized, 1);
        assertEquals(View.GONE, unsized.itemView.findViewById(Ids.doc_size).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the shadow's active network info makes the connectivity check see no network,
        // which is the offline case.
        shadowOf(cm).setActiveNetworkInfo(null);
        sized.itemView.findViewById(Ids.doc_container).performClick();
        // A null next-started activity means the tap fired no intent, so nothing was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(com.renrirel.knownuggetssdk.Strings.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
