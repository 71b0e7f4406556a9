/*
 * Drives ExpandableNewFormAdapter, and the FormToFillView that uses it, under Robolectric. The
 * first test hands the adapter three hand-built NewFormExpandableData groups (action-on forms,
 * plain forms, category folders). It inflates group and child rows against a detached FrameLayout
 * and records which listener callback each click reaches. The other two tests write action-on
 * lookups to the database for a signed-in user and let the view load them on the main looper. They
 * then read the rows the list lays out and the FormViewActivity intent a tap starts.
 * signedInActionOn runs before the view is built, so the organization and user it reads are
 * already set.
 */
package com.renrirel.knownuggetssdk.views.forms.formToFill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormActionOn;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder;
import com.renrirel.knownuggetssdk.modelClasses.forms.NewFormExpandableData;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The forms to fill: action-on forms (drafts or forms to start), forms, folders; a row opens its form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class ExpandableNewFormAdapterTest {

    /**
     * A key and a display name are all a form row needs here.
     */
    private static UserForm form(String key, String name) {
        UserForm form = new UserForm();
        form.setKey(key);
        form.setName(name);
        return form;
    }

    @Test
    public void groupsRowsAndOpensForms() {
        // setup() takes the activity through its lifecycle, so the views the adapter inflates with
        // it get a live, themed context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passed only as the parent for inflation in getGroupView and getChildView; it is never
        // attached to the window.
        FrameLayout parent = new FrameLayout(activity);

        FormActionOn started = new FormActionOn();
        started.setFormId("audit");
        started.setName("Audit");
        started.setResponseId("resp1");
        FormActionOn toStart = new FormActionOn();
        toStart.setFormId("safety");
        toStart.setName("Safety walk");
        // Only toStart gets a completeBy value; its row is later expected to show the complete-by
        // field, while a plain form row hides it.
        toStart.setCompleteBy(1700000000000L);
        NewFormExpandableData actionOn = new NewFormExpandableData();
        actionOn.setFormActionOn(new ArrayList<>(Arrays.asList(started, toStart)));
        NewFormExpandableData forms = new NewFormExpandableData();
        forms.setUserForm(new ArrayList<>(Arrays.asList(form("f1", "Inspection"), form("f2", "Leave note"))));
        // The same list serves as both the visible and the full form list of the second group.
        forms.setAllUserForms(forms.getUserForm());
        NewFormExpandableData folders = new NewFormExpandableData();
        FormCategoryFolder folder = new FormCategoryFolder();
        folder.setCategoryName("HR");
        folder.setUserForms(new ArrayList<>(Arrays.asList(form("f3", "Onboarding"), form("f4", "Exit"))));
        folders.setFormCategoryFolders(new ArrayList<>(Arrays.asList(folder)));

        ExpandableNewFormAdapter adapter = new ExpandableNewFormAdapter(activity);
        // Groups follow list order: 0 is action-on, 1 is plain forms, 2 is folders.
        adapter.setFormToFillList(new ArrayList<>(Arrays.asList(actionOn, forms, folders)));
        // Gathers what the listener receives in click order, so clicked.get(n) is the object from
        // the n-th recorded click.
        final List<Object> clicked = new ArrayList<>();
        adapter.setOnFormToFillFormClicked(new ExpandableNewFormAdapter.FormToFillClickListener() {
            @Override public void onFormClicked(FormActionOn formActionOn, int position) { clicked.add(formActionOn); }
            @Override public void onFormFolderClicked(FormCategoryFolder formCategoryFolder, int position) { clicked.add(formCategoryFolder); }
            // The info, view-all and long-click callbacks record nothing. A click that reached one
            // of them would leave clicked short and shift the indexed asserts below.
            @Override public void onInfoClicked(UserForm userForm, int position) { }
            @Override public void onFormClicked(UserForm userForm, int position) { clicked.add(userForm); }
            @Override public void onEditFormClicked(DraftForm draftForm) { clicked.add(draftForm); }
            @Override public void onViewAllClicked(UserForm userForm) { }
            @Override public void onEditFormLongClicked(DraftForm draftForm) { }
        });

        assertEquals(3, adapter.getGroupCount());
        // The group title carries its child count in parentheses: two action-on forms give "(2)".
        assertEquals("Waiting for you(2)", text(adapter.getGroupView(0, false, null, parent), R.id.groupTitle));

        // An action-on form with a response is a draft row: it opens that response.
        View draftRow = adapter.getChildView(0, 0, false, null, parent);
        // The draft row reacts on its cardLayout, not on the row itself, and hands the listener
        // the FormActionOn object unchanged.
        draftRow.findViewById(R.id.cardLayout).performClick();
        assertSame(started, clicked.get(0));
        // One without a response is a form to start, with its complete-by date.
        View toStartRow = adapter.getChildView(0, 1, false, null, parent);
        assertEquals("Safety walk", text(toStartRow, R.id.userFormName));
        assertEquals(View.VISIBLE, toStartRow.findViewById(R.id.userFormCompleteBy).getVisibility());
        // This row is clicked as a whole. The listener gets a UserForm built from the action-on
        // entry's formId, hence the cast and the key check.
        toStartRow.performClick();
        assertEquals("safety", ((UserForm) clicked.get(1)).getKey());

        // Child 1 of group 1 is the second plain form.
        View formRow = adapter.getChildView(1, 1, false, null, parent);
        assertEquals("Leave note", text(formRow, R.id.userFormName));
        assertEquals(View.GONE, formRow.findViewById(R.id.userFormCompleteBy).getVisibility());

        View folderRow = adapter.getChildView(2, 0, false, null, parent);
        // The folder row counts the forms inside the folder: two user forms give "2 Forms".
        assertEquals("2 Forms", text(folderRow, R.id.formCategoryCount));
        folderRow.findViewById(R.id.formCategoryContainer).performClick();
        assertSame(folder, clicked.get(2));
    }

    /** FormToFillView lists the signed-in user's action-on forms through this adapter, one row each; a tap opens the form. */
    @Test
    public void formToFillViewListsTheActionOnFormsAndOpensOne() {
        // Each test passes its own organization name, so its lookups sit under a path no other
        // test here writes.
        DatabaseReference actionOn = signedInActionOn("orgF2");
        // Neither entry has a responseId, so both are listed as forms to start, not as drafts.
        actionOn.child("a1").setValue(Map.of("formId", "audit", "name", "Audit", "completeBy", 1700000000000L));
        actionOn.child("a2").setValue(Map.of("formId", "safety", "name", "Safety walk", "completeBy", 1700000000000L));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FormToFillView view = new FormToFillView(activity);
        activity.setContentView(view);
        // Runs the queued main-looper tasks, which include delivering the database load to the
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = view.findViewById(R.id.formsListView);
        // The list only creates child views once measured and laid out; before that, getChildAt
        // has nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);

        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // Position 0 is the group header, so the two action-on rows sit at positions 1 and 2.
        assertEquals("Audit", text(list.getChildAt(1), R.id.userFormName));
        assertEquals("Safety walk", text(list.getChildAt(2), R.id.userFormName));
        // Tapping the second row should start FormViewActivity with that entry's formId in the
        // "form_id" extra.
        list.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("safety", started.getStringExtra("form_id"));
    }

    /** A change to the action-on lookups relists them: each form shows once. */
    @Test
    public void anActionOnChangeListsEachFormOnce() {
        DatabaseReference actionOn = signedInActionOn("orgF2b");
        actionOn.child("a1").setValue(Map.of("formId", "audit", "name", "Audit", "completeBy", 1700000000000L));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FormToFillView view = new FormToFillView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // This entry is written after the first load was delivered, so the view receives a change.
        // A count of two, not three, shows the relist replaced the rows instead of appending to
        // them.
        actionOn.child("a2").setValue(Map.of("formId", "safety", "name", "Safety walk", "completeBy", 1700000000000L));
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = view.findViewById(R.id.formsListView);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    }

    /** Signs f2user of the organization in and returns the user's action-on lookups. */
    private static DatabaseReference signedInActionOn(String org) {
        // The primary organization saved on the application context picks the organization the SDK
        // app instance reads.
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, org);
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        // The uid minted here must match the uid segment of the path returned below, or the view
        // reads an empty lookup.
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("f2user"));
        // The path is clientOrganizations/<org>/forms/Lookups/<uid>/actionOn.
        return FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations/" + org + "/forms/Lookups/f2user/actionOn");
    }

    /**
     * Casts without a check, so an absent id or a view that is not a TextView fails with an
     * exception rather than an assertion.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
