/*
 * Checks that the incident detail screen, started with the incident's fields as intent extras,
 * shows them together with the incident's members and narrows the member list through its search
 * field. The test seeds a share log and user records under one organization in the Firebase
 * database, then starts the activity with Robolectric. It reads what is on screen by walking the
 * Compose semantics tree. The member fetch finishes on the IO thread and the database callbacks
 * then run on the main looper, so settle keeps idling the looper and re-reading the tree until the
 * expected text appears.
 */
package com.renrirel.knownuggetssdk.activities.issue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * The incident detail screen shows the incident from its extras in its Compose header, lists
 * the incident's members (from its share log, with each member's designation from the user
 * record) and narrows them through its search field.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailsViewActivityJobTest {

    @Test
    public void showsHeaderAndMembersAndFiltersThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The primary organization chooses which clientOrg subtree the screen reads, so it must
        // match the orgG6 path seeded below.
        DataUtils.savePrimaryOrganization(context, "orgG6");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(context);
        // Signs in as uG6 before any database write, so the seeded data and the screen's reads go
        // through the same authenticated app instance.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("uG6"));
        DatabaseReference org = Helper.clientOrgRef(context).child("orgG6");
        // Each share-log entry carries only a userId and a name; the designation shown under each
        // member has to come from the matching users record below.
        org.child("issues").child("shareLogs").child("nugG6").setValue(Map.of(
                "m1", Map.of("userId", "uAnn", "firstName", "Ann", "lastName", "Smith"),
                "m2", Map.of("userId", "uBo", "firstName", "Bo", "lastName", "Lee")));
        org.child("users").child("uAnn").setValue(Map.of("firstName", "Ann", "lastName", "Smith", "designation", "Supervisor"));
        org.child("users").child("uBo").setValue(Map.of("firstName", "Bo", "lastName", "Lee", "designation", "Welder"));

        // These extras are the only source of the header text; nothing about the incident itself
        // is seeded in the database.
        Intent intent = new Intent(context, IssueDetailsViewActivity.class)
                .putExtra("issueNuggetId", "nugG6")
                .putExtra("ticketId", "T-17")
                .putExtra("issueTitle", "Leaking valve")
                .putExtra("issueDescription", "Oil under pump 2")
                .putExtra("issueSeverity", "High")
                .putExtra("severityColor", "#ff0000")
                .putExtra("issueType", "Safety")
                .putExtra("issueLocation", "Dock 3");
        IssueDetailsViewActivity activity = Robolectric.buildActivity(IssueDetailsViewActivity.class, intent).setup().get();
        // The ComposeView's first child is the Compose host view, cast to ViewRootForTest to reach
        // its semantics owner.
        ViewRootForTest root = (ViewRootForTest) ((ComposeView) activity.findViewById(R.id.notesFeed)).getChildAt(0);

        // Waits for "Welder", the last designation to load, so every member row and both
        // designations are present before the assertion.
        List<String> texts = settle(root, "Welder");
        // "#T-17" is the ticket id with a "#" prefix, and "Open" is expected even though no extra
        // supplies a status.
        assertTrue(texts.toString(), texts.containsAll(List.of("Leaking valve", "#T-17", "Open", "High", "Safety",
                "Dock 3", "Oil under pump 2", "Ann Smith", "Supervisor", "Bo Lee", "Welder")));

        // The first node in depth-first order that supports SetText is taken as the search field;
        // if none existed this would fail with a NullPointerException.
        SemanticsNode field = findTextField(root.getSemanticsOwner().getUnmergedRootSemanticsNode());
        @SuppressWarnings("unchecked")
        AccessibilityAction<Function1<AnnotatedString, Boolean>> setText =
                (AccessibilityAction<Function1<AnnotatedString, Boolean>>) field.getConfig().get(SemanticsActions.INSTANCE.getSetText());
        // Invoking the SetText action stands in for typing; the empty lists give the
        // AnnotatedString no spans or paragraph styles.
        setText.getAction().invoke(new AnnotatedString("n sm", new ArrayList<>(), new ArrayList<>()));
        // No text can be awaited for a row that should disappear, so settle runs a fixed six
        // rounds instead.
        texts = settle(root, null);
        // "n sm" spans the space between first and last name, and "Ann Smith" contains it only as
        // "n Sm", so the test expects case to be ignored; "Bo Lee" has no such substring.
        assertTrue(texts.toString(), texts.contains("Ann Smith"));
        assertFalse(texts.toString(), texts.contains("Bo Lee"));
    }

    /** Lets the member fetch (IO thread, then database callbacks on the main looper) and recomposition run. */
    private static List<String> settle(ViewRootForTest root, String until) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Runs at most 100 rounds; if the target text never appears, the last collected texts are
        // returned and the caller's assertion prints them.
        for (int i = 0; i < 100; i++) {
            // Each round advances the main looper by 50 ms of virtual time so that posted database
            // callbacks and recomposition frames run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The list is rebuilt on every round so that text removed by recomposition does not
            // linger from earlier passes.
            texts.clear();
            collect(root.getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
            // With no target, the loop breaks once i reaches 5, after six rounds, which gives a
            // recomposition after a text change time to settle.
            if (until == null ? i >= 5 : texts.contains(until)) break;
            // A real sleep lets the background IO thread make progress, which idling the virtual
            // main looper cannot do.
            Thread.sleep(20);
        }
        return texts;
    }

    /**
     * Collects every Text property in pre-order over the unmerged tree, so each child's own text
     * appears separately rather than merged into its parent.
     */
    private static void collect(SemanticsNode node, List<String> out) {
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getText())) {
            // The Text property is a list, since one node can hold several strings; each one is
            // added as plain text.
            for (AnnotatedString s : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) out.add(s.getText());
        }
        for (SemanticsNode child : node.getChildren()) collect(child, out);
    }

    /**
     * Returns the first node that has a SetText action, searching depth-first, or null when the
     * subtree has none.
     */
    private static SemanticsNode findTextField(SemanticsNode node) {
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getSetText())) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = findTextField(child);
            if (found != null) return found;
        }
        return null;
    }
}
