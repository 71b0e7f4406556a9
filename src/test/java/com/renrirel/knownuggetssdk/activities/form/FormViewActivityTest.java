/*
 * Runs FormViewActivity against Firebase data that each test seeds under
 * clientOrganizations/<org>/forms, with the user signed in first. Tests then drive the page's
 * bridge, registered as KnowJSInterface on the shadow WebView, by reflection and with JSON strings
 * as the page would. Answers then come back from forms/UserResponses/<uid>/<formId>. Some answers
 * come back to the page by evaluated JavaScript, such as a signature or an uploaded file. For
 * those, runPage executes the bundled know_form.html script in Rhino so the page's own code
 * returns the answer to the bridge. openFresh, signedInWithForm and listed hold the shared setup
 * and the list counting.
 */
package com.renrirel.knownuggetssdk.activities.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.CustomTokens;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.userSearch.UserSearchActivity;
import com.renrirel.knownuggetssdk.mediaUploadService.OtherFileUploadService;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** launchFormView opens the form screen, whose FormView resolves the alias to its form and shows it. */
@RunWith(RobolectricTestRunner.class)
public class FormViewActivityTest {

    /**
     * The alias "fridge-check" is stored under forms/aliasFormId and maps to the form id fB13,
     * whose definition lives under forms/nuggets/fB13; only the shown name is asserted.
     */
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
        // launchFormView only starts an intent from the host, so the test reads that intent back
        // from the host's shadow and builds FormViewActivity from it itself.
        Intent started = shadowOf(host).getNextStartedActivity();
        FormViewActivity screen = Robolectric.buildActivity(FormViewActivity.class, started).setup().get();
        // Two simulated seconds let the alias lookup, the form load and any delayed UI updates
        // finish before the name is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Fridge check", ((TextView) screen.findViewById(R.id.formNameText)).getText().toString());
    }

    /** A form opened from a list loads into the page; the page answers and submits through the JS bridge: the answer is written to the response, and the submission clears the form's action-on entry. */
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
        // The action-on flag sits at forms/Lookups/<uid>/actionOn/<formId> and is set to true, so
        // the submit has an entry to remove.
        DatabaseReference actionOn = forms.child("Lookups").child("f1user").child("actionOn").child("fF1");
        actionOn.setValue(true);

        UserForm userForm = new UserForm();
        userForm.setKey("fF1");
        // The intent carries both form_id and a UserForm keyed with the same id; openFresh below
        // builds the identical intent.
        Intent intent = new Intent(ctx, FormViewActivity.class).putExtra("form_id", "fF1").putExtra("user_form", userForm);
        FormViewActivity screen = Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Closing duties", ((TextView) screen.findViewById(R.id.formNameText)).getText().toString());
        // The entry still exists after opening, so the later assertFalse shows the submit removed
        // it and not the screen's start.
        assertTrue(actionOn.get().getResult().exists());

        // the page it loads (no org form page configured) is the bundled asset, which defines what FormView calls
        String url = shadowOf((WebView) screen.findViewById(R.id.formWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/know_form.html", url);
        try (InputStream page = screen.getAssets().open("know_form.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("function updateFormDefinitionBase64("));
        }

        // getJavascriptInterface returns the object registered under that name. Its class is not
        // referenced here, so its methods are looked up and invoked by reflection.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.formWebView)).getJavascriptInterface("KnowJSInterface");
        // postMessage records "yes" for question q1 before the submit, so the response written on
        // submit carries it.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"id\":\"q1\",\"response\":\"yes\"}");
        Method submit = bridge.getClass().getMethod("submitButton", String.class);
        submit.invoke(bridge, "{}");
        // Idling runs the database writes and callbacks that the submit posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(actionOn.get().getResult().exists());
        // the page's answer was written to the fresh form's own response
        DataSnapshot response = forms.child("UserResponses").child("f1user").child("fF1").get().getResult().getChildren().iterator().next();
        assertEquals("yes", response.child("responses").child("q1").getValue());
    }

    /** Opens form formId as a fresh form from a list; returns the screen's page. */
    private static WebView openFresh(Context ctx, String formId) {
        UserForm userForm = new UserForm();
        userForm.setKey(formId);
        Intent intent = new Intent(ctx, FormViewActivity.class).putExtra("form_id", formId).putExtra("user_form", userForm);
        FormViewActivity screen = Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The page's context is the built FormViewActivity, which is why callers can cast
        // web.getContext() to Activity.
        return screen.findViewById(R.id.formWebView);
    }

    /** A signature drawn on the pad that the page's captureImage opens comes back to the bundled page, which hands it back as the question's answer. */
    @Test
    public void aDrawnSignatureIsStoredAsTheAnswer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "orgF6");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        FirebaseAuth.getInstance(app).signInWithCustomToken(CustomTokens.mint("f6user"));
        DatabaseReference forms = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("orgF6").child("forms");
        // Form fF6 has one question, "sign", so the page's captureImage call below names it.
        forms.child("nuggets").child("fF6").setValue(new HashMap<>(Map.of("name", "Delivery", "questions", new HashMap<>(Map.of("sign", new HashMap<>(Map.of("title", "Signature")))))));
        WebView web = openFresh(ctx, "fF6");
        Object bridge = shadowOf(web).getJavascriptInterface("KnowJSInterface");

        // captureImage for "sign" opens a dialog holding the signature pad, which the next lines
        // read as the latest dialog.
        bridge.getClass().getMethod("captureImage", String.class).invoke(bridge, "{\"id\":\"sign\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pad = ShadowDialog.getLatestDialog();
        View signature = pad.findViewById(R.id.signatureView);
        // The pad is laid out to 300x200 by hand so the touch points below fall inside it.
        signature.layout(0, 0, 300, 200);
        // A DOWN at (10, 10) and an UP at (200, 120), with the same down time, draw one line;
        // there are no MOVE events.
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 120, 0));
        pad.findViewById(R.id.saveText).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The saved signature reaches the page through evaluated JavaScript, which the shadow
        // WebView does not run, so runPage executes it; the page then passes it back through the
        // bridge.
        runPage(web, bridge);

        DataSnapshot response = forms.child("UserResponses").child("f6user").child("fF6").get().getResult().getChildren().iterator().next();
        // The stored answer is a list whose element 0 is a JPEG data URL.
        assertTrue(String.valueOf(response.child("responses").child("sign").child("0").getValue()).startsWith("data:image/jpeg;base64,"));
    }

    /** The bundled page's script runs what FormView last evaluated, with the screen's bridge as KnowJSInterface. */
    private static void runPage(WebView web, Object bridge) throws Exception {
        String page;
        try (InputStream in = web.getContext().getAssets().open("know_form.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Keeps the body of the last script block; the +8 skips the eight characters of "<script>"
        // itself.
        page = page.substring(page.lastIndexOf("<script>") + 8, page.lastIndexOf("</script>"));
        // enter binds a Rhino context to this thread, and the finally block exits it even if
        // evaluation throws.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Scriptable scope = js.initStandardObjects();
            // The Java bridge is wrapped for JavaScript and bound as the global "bridge" so the
            // prefix below can expose it on window.
            ScriptableObject.putProperty(scope, "bridge", org.mozilla.javascript.Context.javaToJS(bridge, scope));
            // A prefix defines a minimal document whose lookups and element creation all return an
            // object with a no-op appendChild and an empty style. It also sets
            // window.KnowJSInterface to the bridge and defines atob, which decodes Base64 through
            // java.util.Base64 into a Latin-1 string. The page script and the last evaluated call,
            // with its "javascript:" prefix removed, follow in the same evaluation, so the call
            // can use the page's functions.
            js.evaluateString(scope, "var el = function () { return {appendChild: function () {}, style: {}}; };"
                    + "var document = {getElementById: el, createElement: el, createTextNode: el}, window = {KnowJSInterface: bridge};"
                    + "function atob(s) { return String(new java.lang.String(java.util.Base64.getDecoder().decode(s), 'ISO-8859-1')); }"
                    + page + shadowOf(web).getLastEvaluatedJavascript().replaceFirst("^javascript:", ""), "know_form.html", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // Idling runs any main-thread work the bridge posted while the script called it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a user of org in through the SDK; returns the org's forms, holding form formId with one question qId. */
    private static DatabaseReference signedInWithForm(String org, String formId, String qId) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SignedIn.user(host, org, "emp-" + org);
        DatabaseReference forms = SignedIn.root(host).child("clientOrganizations").child(org).child("forms");
        // The form is named "Menu" and has one question, titled "Attachment", under the given qId.
        forms.child("nuggets").child(formId).setValue(new HashMap<>(Map.of("name", "Menu", "questions", new HashMap<>(Map.of(qId, new HashMap<>(Map.of("title", "Attachment")))))));
        return forms;
    }

    /** The page's otherFileUpload opens the system file picker (request 28) for the question, and its uploadImage the media picker. */
    @Test
    public void attachingAFileOpensTheFilePicker() throws Exception {
        signedInWithForm("orgF7", "fF7", "menu");
        WebView web = openFresh(RuntimeEnvironment.getApplication(), "fF7");
        Object bridge = shadowOf(web).getJavascriptInterface("KnowJSInterface");
        // otherFileUpload for question "menu" starts the picker for a result; the shadow records
        // it for the next line.
        bridge.getClass().getMethod("otherFileUpload", String.class).invoke(bridge, "{\"id\":\"menu\"}");

        ShadowActivity.IntentForResult picker = shadowOf((Activity) web.getContext()).getNextStartedActivityForResult();
        assertEquals(28, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // uploadImage reads back the question it keeps (imgResponseStr) and the form's captureLocation: no NullPointerException
        bridge.getClass().getMethod("uploadImage", String.class).invoke(bridge, "{\"id\":\"photo\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Only checks that uploadImage started some activity, not which one.
        assertNotNull(shadowOf((Activity) web.getContext()).getNextStartedActivity());
    }

    /** The page's pickContact opens the user search to pick who gets the form next. */
    @Test
    public void pickingAContactOpensTheUserSearch() throws Exception {
        signedInWithForm("orgF1c", "fF1c", "next");
        WebView web = openFresh(RuntimeEnvironment.getApplication(), "fF1c");
        Object bridge = shadowOf(web).getJavascriptInterface("KnowJSInterface");
        bridge.getClass().getMethod("pickContact", String.class).invoke(bridge, "{\"id\":\"next\"}");

        ShadowActivity.IntentForResult search = shadowOf((Activity) web.getContext()).getNextStartedActivityForResult();
        // The user search is started for a result with request code 121, which the activity uses
        // to match the chosen user on return.
        assertEquals(121, search.requestCode);
        assertEquals(UserSearchActivity.class.getName(), search.intent.getComponent().getClassName());
    }

    /** The PDF picked for otherFileUpload goes up to Storage through OtherFileUploadService, and its address becomes the question's answer. */
    @Test
    public void aPickedPdfIsUploadedAndItsAddressIsTheAnswer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseReference forms = signedInWithForm("orgF7b", "fF7b", "menu");
        WebView web = openFresh(ctx, "fF7b");
        Activity screen = (Activity) web.getContext();
        Object bridge = shadowOf(web).getJavascriptInterface("KnowJSInterface");
        bridge.getClass().getMethod("otherFileUpload", String.class).invoke(bridge, "{\"id\":\"menu\"}");
        File pdf = new File(ctx.getCacheDir(), "menu.pdf");
        // The PDF is written to the cache folder so FileProvider can give it a content URI like
        // the one a picker returns.
        Files.write(pdf.toPath(), "%PDF-1.4 menu".getBytes(StandardCharsets.UTF_8));
        // the picker hands back a content URI; FileProvider keeps each authority's folders in a static cache, which may hold an earlier test's
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Intent picked = new Intent().setData(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", pdf));
        // getNextStartedActivity returns the picker intent that otherFileUpload started.
        // receiveResult then delivers RESULT_OK with the content URI, as if the user had picked
        // the file.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The screen hands the upload to OtherFileUploadService by starting it, and the shadow
        // records that service intent.
        Intent upload = shadowOf(screen).getNextStartedService();
        assertEquals(OtherFileUploadService.class.getName(), upload.getComponent().getClassName());
        // The recorded intent is run by building the service by hand and calling startCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(OtherFileUploadService.class, upload).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The uploaded address returns to the page by evaluated JavaScript, so runPage executes it
        // and the page stores it as the answer.
        runPage(web, bridge);

        // The uid comes from Helper.getUserUid, since this test signed in through SignedIn and not
        // with a minted token.
        DataSnapshot response = forms.child("UserResponses").child(Helper.getUserUid(ctx)).child("fF7b").get().getResult().getChildren().iterator().next();
        String url = String.valueOf(response.child("responses").child("menu").child("0").child("url").getValue());
        // The answer's url is parsed and its path opened as a local file, whose bytes must equal
        // the PDF written above.
        assertEquals("%PDF-1.4 menu", new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8));
    }

    /** Each opening of a fresh form is its own response; the page's submit marks it submitted and shows the submit dialog; the two responses stand in the user's sent list and in the form author's received list. */
    @Test
    public void twoSubmissionsStandAsTwoSentAndReceivedResponses() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DataUtils.savePrimaryOrganization(ctx, "orgF5");
        FirebaseApp app = KnowNuggetsSDK.getInstance().getAppInstance(ctx);
        FirebaseAuth auth = FirebaseAuth.getInstance(app);
        auth.signInWithCustomToken(CustomTokens.mint("f5user"));
        DatabaseReference forms = FirebaseDatabase.getInstance(app).getReference().child("clientOrganizations").child("orgF5").child("forms");
        // The form's "author" is f5lead, the user whose received list is counted at the end.
        forms.child("nuggets").child("fF5").setValue(new HashMap<>(Map.of("name", "Shift report", "author", "f5lead", "questions", new HashMap<>(Map.of("q1", new HashMap<>(Map.of("title", "Notes")))))));

        // Each pass builds a new screen through openFresh, so the two submits create two separate
        // responses and do not update one.
        for (String answer : new String[]{"first", "second"}) {
            Object bridge = shadowOf(openFresh(ctx, "fF5")).getJavascriptInterface("KnowJSInterface");
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"id\":\"q1\",\"response\":\"" + answer + "\"}");
            bridge.getClass().getMethod("submitButton", String.class).invoke(bridge, "{}");
            shadowOf(Looper.getMainLooper()).idle();
            // The latest dialog after the submit is the submit dialog, and it must be showing.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }

        DataSnapshot responses = forms.child("UserResponses").child("f5user").child("fF5").get().getResult();
        // Two children, one per opening, each marked isSubmitted true by the check below.
        assertEquals(2, responses.getChildrenCount());
        for (DataSnapshot response : responses.getChildren()) assertEquals(true, response.child("isSubmitted").getValue());
        UserForm userForm = new UserForm();
        userForm.setKey("fF5");
        assertEquals(2, listed(ctx, userForm, "isSentForm"));
        // Signing in as f5lead switches the current user, so the second listed call reads the
        // author's received list.
        auth.signInWithCustomToken(CustomTokens.mint("f5lead"));
        assertEquals(2, listed(ctx, userForm, "isReceivedForm"));
    }

    /**
     * Builds ResponsesFormsListActivity for the form with the boolean extra named by list set to
     * true. After the main looper drains, it returns how many rows the responses RecyclerView's
     * adapter holds.
     */
    private static int listed(Context ctx, UserForm userForm, String list) {
        Intent intent = new Intent(ctx, ResponsesFormsListActivity.class).putExtra("user_form", userForm).putExtra(list, true);
        ResponsesFormsListActivity screen = Robolectric.buildActivity(ResponsesFormsListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(ResourceIds.responsesList)).getAdapter().getItemCount();
    }
}
