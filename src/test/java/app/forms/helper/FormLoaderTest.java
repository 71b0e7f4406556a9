/*
 * Seeds two of the user's forms under org1, one shared and one not, and loads both through
 * FormLoader.loadUserForm. The unshared form must come back as null.
 */
package app.forms.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import bolts.Task;

/** A form to fill is loaded from the user's forms only while it is shared with them. */
@RunWith(RobolectricTestRunner.class)
public class FormLoaderTest {

    @Test
    public void loadsASharedFormAndNotAnUnsharedOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "org1");
        // Path: the client organization, then org1, forms, user_forms and the user's uid.
        DatabaseReference userForms = Helper.clientOrgRef(ctx).child("org1").child("forms").child("user_forms")
                .child(Helper.getUserUid(ctx));
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Site audit");
        form.put("isShared", true);
        userForms.child("f1").setValue(form);
        // A copy of the first form that differs only in isShared.
        Map<String, Object> withdrawn = new HashMap<>(form);
        withdrawn.put("isShared", false);
        userForms.child("f2").setValue(withdrawn);

        // Both loads start before the looper is idled, so both reads finish in that single idle.
        Task shared = FormLoader.loadUserForm(ctx, "f1");
        Task unshared = FormLoader.loadUserForm(ctx, "f2");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Site audit", ((UserForm) shared.getResult()).getName());
        assertNull(unshared.getResult());
    }
}
