/*
 * Checks DraftsFormHelper's two lookups. getDraftForms takes a draft list and the user's forms and
 * returns the drafts regrouped by form, in the order of the forms list, while getUserForm picks
 * one form out of the list by key and gives null when no form has that key.
 */
package com.renrirel.knownuggetssdk.views.forms.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drafts are listed in the order of the user's forms, and drafts of forms the user no longer has are dropped. */
public class DraftsFormHelperTest {

    /**
     * Ties a draft to a form through formId; the response key only tells drafts of the same form
     * apart, so their order can be checked.
     */
    private static DraftForm draft(String formId, String key) {
        DraftForm draft = new DraftForm();
        draft.setFormId(formId);
        draft.setResponseKey(key);
        return draft;
    }

    private static UserForm form(String key) {
        UserForm form = new UserForm();
        form.setKey(key);
        return form;
    }

    @Test
    public void draftsFollowTheFormsAndOrphansAreDropped() {
        // a1 and a2 share form "a" but sit apart in the input, and "gone" points at a form the
        // list below lacks.
        DraftForm a1 = draft("a", "a1"), b1 = draft("b", "b1"), gone = draft("removed", "x"), a2 = draft("a", "a2");
        ArrayList<UserForm> forms = new ArrayList<>(Arrays.asList(form("b"), form("a")));

        List<DraftForm> listed = DraftsFormHelper.Companion.getDraftForms(new ArrayList<>(Arrays.asList(a1, b1, gone, a2)), forms);

        // Forms run b then a, so b1 comes first and the two "a" drafts follow in their input order
        // (a1, a2). The "removed" draft matches no form and is left out.
        assertEquals(Arrays.asList(b1, a1, a2), listed);
        // assertSame requires the very instance held in the list, not an equal copy.
        assertSame(forms.get(1), DraftsFormHelper.Companion.getUserForm(forms, "a"));
        assertNull(DraftsFormHelper.Companion.getUserForm(forms, "removed"));
    }
}
