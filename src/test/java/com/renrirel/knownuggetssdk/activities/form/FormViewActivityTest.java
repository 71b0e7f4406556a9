package com.renrirel.knownuggetssdk.activities.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** B13: launchFormView opens the form screen, whose FormView resolves the alias to its form and shows it. */
@RunWith(RobolectricTestRunner.class)
public class FormViewActivityTest {

    @Test
    public void anAliasOpensItsForm() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "orgB13");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("b13user"));
        DatabaseReference forms = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("orgB13").child("forms");
        forms.child("aliasFormId").child("fridge-check").setValue("fB13");
        Map<String, Object> question = new HashMap<>();
        question.put("title", "Temperature below 5 C?");
        Map<String, Object> questions = new HashMap<>();
        questions.put("q1", question);
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Fridge check");
        form.put("questions", questions);
        forms.child("nuggets").child("fB13").setValue(form);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KnowNuggetsSDK.getInstance().launchFormView(host, "fridge-check");
        Intent started = shadowOf(host).getNextStartedActivity();
        FormViewActivity screen = Robolectric.buildActivity(FormViewActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Fridge check", ((TextView) screen.findViewById(R.id.formNameText)).getText().toString());
    }

    /** F1: a form opened from a list loads into the page; the page answers and submits through the JS bridge: the answer is written to the response, and the submission clears the form's action-on entry. */
    @Test
    public void thePagesSubmitClearsTheActionOnEntry() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "orgF1");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("f1user"));
        DatabaseReference forms = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("orgF1").child("forms");
        Map<String, Object> form = new HashMap<>();
        form.put("name", "Closing duties");
        form.put("questions", new HashMap<>(Map.of("q1", new HashMap<>(Map.of("title", "Lights off?")))));
        forms.child("nuggets").child("fF1").setValue(form);
        DatabaseReference actionOn = forms.child("Lookups").child("f1user").child("actionOn").child("fF1");
        actionOn.setValue(true);

        UserForm userForm = new UserForm();
        userForm.setKey("fF1");
        Intent intent = new Intent(ctx, FormViewActivity.class).putExtra("form_id", "fF1").putExtra("user_form", userForm);
        FormViewActivity screen = Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Closing duties", ((TextView) screen.findViewById(R.id.formNameText)).getText().toString());
        assertTrue(actionOn.get().getResult().exists());

        // the page it loads (no org form page configured) is the bundled asset, which defines what FormView calls
        String url = shadowOf((WebView) screen.findViewById(R.id.formWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/know_form.html", url);
        try (InputStream page = screen.getAssets().open("know_form.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("function updateFormDefinitionBase64("));
        }

        Object bridge = shadowOf((WebView) screen.findViewById(R.id.formWebView)).getJavascriptInterface("KnowJSInterface");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"id\":\"q1\",\"response\":\"yes\"}");
        Method submit = bridge.getClass().getMethod("submitButton", String.class);
        submit.invoke(bridge, "{}");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(actionOn.get().getResult().exists());
        // the page's answer was written to the user's response of the form (the fresh form's response key is still "")
        assertEquals("yes", forms.child("UserResponses").child("f1user").child("fF1").child("responses").child("q1").get().getResult().getValue());
    }
}
