/*
 * Checks that the incident report screen writes the new incident to the organization's tasklist,
 * with the severity chosen from the organization's severity configuration, and then starts the
 * share screen. setUp signs in, stores the current user in prefs, seeds two severities with a
 * default, clears the tasklist and starts the activity. The report helper fills in the form,
 * optionally taps a severity row and presses report. The tests then read the outcome through
 * IssueReportHelper.getMyIncidents, through the tasklist node, or through the started intent and
 * any dialog shown.
 */
package com.renrirel.knownuggetssdk.activities.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.ShareActivity;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import app.config.IssueReportHelper;

/**
 * The report screen writes the incident with the picked severity to the task list, where the
 * incident list finds it, and hands it to the share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReportActivityJobTest {

    /**
     * A fresh activity is built for each test in setUp.
     */
    private IssueReportActivity host;
    /**
     * The tasklist node that reports are written to; it is emptied in setUp so that counts and
     * first-child reads see only this test's incident.
     */
    private DatabaseReference tasklist;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(context, "org1");
        User me = new User();
        me.setFirstName("Asha");
        me.setLastName("Rao");
        // The prefs file name is the current_db_key pref prefixed to "KN_PREFS", and the USER
        // entry holds the Gson JSON of the user, giving the screen a reporter name to read.
        PrefsStore.putStringPref(context, PrefsStore.getStringPref(context, "Knownuggets", "current_db_key", "") + "KN_PREFS",
                "USER", new Gson().toJson(me));
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        Map<String, Object> list = new HashMap<>();
        // Each severity has a name, a color and an order; s1 is High and s2 is Low.
        list.put("s1", severity("High", "#ff0000", 1L));
        list.put("s2", severity("Low", "#00ff00", 2L));
        Map<String, Object> config = new HashMap<>();
        config.put("list", list);
        // The default points at the key s2, so an unpicked report should take Low and #00ff00.
        config.put("default", "s2");
        Helper.clientOrgRef(context).child("org1").child("config").child("issues").child("severity").setValue(config);
        tasklist = Helper.clientOrgRef(context).child("org1").child("nuggets").child("tasklist");
        // Earlier tests in the run share the database, so leftover incidents are cleared here.
        tasklist.removeValue();

        host = Robolectric.buildActivity(IssueReportActivity.class).setup().get();
        // Idling lets the severity configuration load into the list before any test taps it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills in the title and a fixed location, taps the severity row whose label equals
     * pickSeverity when one is given, then presses report and drains the main looper.
     */
    private void report(String title, String pickSeverity) {
        ((EditText) host.findViewById(R.id.incidentTitleInput)).setText(title);
        ((EditText) host.findViewById(R.id.incidentLocationInput)).setText("Dock 3");
        if (pickSeverity != null) {
            RecyclerView severities = host.findViewById(R.id.severityList);
            // The RecyclerView has no children until it is measured and laid out; a 480 by 800 box
            // is enough for both severity rows to be bound.
            severities.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            severities.layout(0, 0, 480, 800);
            for (int i = 0; i < severities.getChildCount(); i++) {
                View row = severities.getChildAt(i);
                // Rows are matched by their label text, so the label must equal the configured
                // name, for example "High".
                if (pickSeverity.equals(((TextView) row.findViewById(R.id.label_view)).getText().toString())) {
                    row.performClick();
                }
            }
        }
        host.findViewById(R.id.reportButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportedIncidentReachesMyIncidentsAndSharing() {
        report("Gas leak", "High");

        // The report is expected to hand off to ShareActivity through the next started intent.
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        bolts.Task mine = IssueReportHelper.getMyIncidents(host);
        // getMyIncidents completes through database callbacks, so the looper is drained before
        // getResult is read.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<FeedListItem> items = (ArrayList<FeedListItem>) mine.getResult();
        assertEquals(1, items.size());
        Nugget incident = items.get(0).getNugget();
        // The share intent's nuggetId must be the key of the stored incident, which ties the
        // written record to the one being shared.
        assertEquals(share.getStringExtra("nuggetId"), incident.getKey());
        assertEquals("Gas leak", incident.getName());
        assertEquals("High", incident.getSeverity());
        assertEquals("Dock 3", incident.getIncidentLocation());
        // The stored status is the lowercase "open".
        assertEquals("open", incident.getStatus());
        assertTrue(host.isFinishing());
    }

    @Test
    public void noIncidentWithoutATitle() {
        // A whitespace-only title counts as empty: nothing is written, no screen is started and a
        // dialog is shown.
        report("   ", null);

        assertEquals(0, tasklist.get().getResult().getChildrenCount());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void organizationDefaultSeverityIsStoredWhenNonePicked() {
        report("Wet floor", null);

        // Only the single incident written by this test exists, because setUp cleared the
        // tasklist.
        Map<String, Object> incident = (Map<String, Object>) tasklist.get().getResult().getChildren().iterator().next().getValue();
        assertEquals("Low", incident.get("severity"));
        assertEquals("#00ff00", incident.get("severityColor"));
    }

    /**
     * Builds one severity entry in the shape the configuration list stores.
     */
    private static Map<String, Object> severity(String name, String color, long order) {
        Map<String, Object> s = new HashMap<>();
        s.put("name", name);
        s.put("color", color);
        s.put("order", order);
        return s;
    }
}
