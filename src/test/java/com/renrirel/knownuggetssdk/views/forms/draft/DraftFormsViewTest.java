/*
 * Robolectric tests of DraftFormsView. open() signs in, shares form f1 with two drafts and adds a
 * draft of a form that is never shared. It then builds the view and calls onDraftFormViewResumed,
 * idling after each step. Drafts live under UserDrafts/<user>/<form>/<response> with a timestamp
 * as the value. The view joins them with user_forms to get the form name and to drop drafts of
 * unshared forms. Two tests change the database while the view is open, showing that the list
 * follows later additions and deletions.
 */
package com.renrirel.knownuggetssdk.views.forms.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import forms.FormDraftStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The drafts screen lists the user's drafts of forms shared with them, newest first, and resumes one in the form screen. */
@RunWith(RobolectricTestRunner.class)
public class DraftFormsViewTest {

    private AppCompatActivity host;
    /**
     * The forms node of org1, kept so tests can write drafts and forms after open().
     */
    private DatabaseReference forms;

    private DraftFormsView open() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DataUtils.savePrimaryOrganization(host, "org1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(host);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("u1"));
        forms = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("org1").child("forms");
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Site audit");
        form.put("isShared", true);
        form.put("createdAt", 1700000000000L);
        forms.child("user_forms").child("u1").child("f1").setValue(form);
        forms.child("UserDrafts").child("u1").child("f1").child("r1").setValue(1700000100000L);
        forms.child("UserDrafts").child("u1").child("f1").child("r2").setValue(1700000200000L);
        // a draft of a form no longer shared with the user is not listed
        forms.child("UserDrafts").child("u1").child("gone").child("r3").setValue(1700000300000L);

        DraftFormsView view = new DraftFormsView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The resume call comes after the view is attached and idled; the list is read only after
        // it and the next idle.
        view.onDraftFormViewResumed();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void listsDraftsAndResumesOne() {
        DraftFormsView view = open();

        // r1 and r2 of f1 are listed; r3 is dropped because its form is not in user_forms.
        assertEquals(2, view.draftForms.size());
        // Newest first: r2's timestamp is higher than r1's.
        DraftForm newest = (DraftForm) view.draftForms.get(0);
        assertEquals("r2", newest.getResponseKey());
        assertEquals("Site audit", newest.getFormName());

        view.onEditFormClicked(newest);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("f1", started.getStringExtra("form_id"));
        assertEquals("r2", started.getStringExtra("editedFormResponseKey"));
        // The draft's timestamp is passed as a string.
        assertEquals("1700000200000", started.getStringExtra("form_timestamp"));
    }

    /** A draft read before its form is shared with the user is listed once the form arrives. */
    @Test
    public void aDraftIsListedWhenItsFormArrivesLater() {
        DraftFormsView view = open();
        // A draft of f2 written while f2 is not yet shared, so it is not listed yet.
        forms.child("UserDrafts").child("u1").child("f2").child("r4").setValue(1700000400000L);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Leave note");
        form.put("isShared", true);
        form.put("createdAt", 1700000050000L);
        forms.child("user_forms").child("u1").child("f2").setValue(form);
        shadowOf(Looper.getMainLooper()).idle();

        // r4 joins r1 and r2 once f2 arrives. It sorts first by its draft timestamp, even though
        // f2's createdAt is older than f1's.
        assertEquals(3, view.draftForms.size());
        assertEquals("r4", ((DraftForm) view.draftForms.get(0)).getResponseKey());
    }

    @Test
    public void aDeletedDraftLeavesTheList() {
        DraftFormsView view = open();

        // Takes the form id, the draft timestamp as text and the response key.
        FormDraftStore.removeDraftResponse(host, "f1", "1700000200000", "r2");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, view.draftForms.size());
        assertEquals("r1", ((DraftForm) view.draftForms.get(0)).getResponseKey());
        // The draft is gone from the database as well as from the list.
        assertFalse(forms.child("UserDrafts").child("u1").child("f1").child("r2").get().getResult().exists());
    }
}
