/*
 * Robolectric tests for TaskRemarkAddView, each hosted in a Host activity that counts save
 * callbacks. open(key) saves "org1" as the primary organization and builds a Host whose intent
 * carries a "tasklist_shared" Nugget and index 1. It then attaches a new view and drains the main
 * looper. Tests act on the view's widgets, drain the looper again and read the database back
 * through sharedProgress, whose path must match what open set up. The photo tests initialise
 * Fresco once, write a tiny PNG to the cache directory and hand it to onActivityResult as a picked
 * image.
 */
package com.renrirel.knownuggetssdk.views.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** A remark on a shared task: a tap on the progress bar snaps to the 5% step, and Submit writes the remark and that progress under the shared task's progress. */
@RunWith(RobolectricTestRunner.class)
public class TaskRemarkAddViewTest {

    /**
     * Test activity that serves as the view's listener; saved lets a test assert exactly one save
     * or none, and cancel is ignored.
     */
    public static class Host extends AppCompatActivity implements TaskRemarkAddView.TaskRemarkAddListener {
        int saved;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is applied before super.onCreate so it is already in force when the
            // activity is created and when the view is later inflated into it.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveBtnClicked() {
            saved++;
        }

        @Override
        public void onCancelBtnClicked() {
        }
    }

    private Host host;
    private TaskRemarkAddView view;

    /**
     * The "org1" segment mirrors the organization saved in open, and "1" mirrors the "index"
     * extra, so changing either there means changing it here too.
     */
    private DatabaseReference sharedProgress(String key) {
        return Helper.clientOrgRef(host).child("org1").child("sharedTaskProgress").child(key).child("1");
    }

    private void open(String key) {
        DataUtils.savePrimaryOrganization(RuntimeEnvironment.getApplication(), "org1");
        Nugget nugget = new Nugget();
        nugget.setKey(key);
        nugget.setType("tasklist_shared");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("nugget", nugget).putExtra("index", 1);
        // setup() runs the activity through create, start and resume, so the view built next sees
        // an activity whose intent already holds the nugget and index extras.
        host = Robolectric.buildActivity(Host.class, intent).setup().get();
        view = new TaskRemarkAddView(host);
        host.setContentView(view);
        // Drains tasks posted during construction so the view has settled before a test touches
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remarkWithTappedProgressIsWritten() {
        open("s1");
        SeekBar bar = view.findViewById(ViewIds.progress_bar);
        // The registered listener is called by hand around setProgress to imitate a drag; 37 ends
        // up stored as "35", a multiple of 5, in all three places checked below.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(37);
        seek.onStopTrackingTouch(bar);
        ((EditText) view.findViewById(ViewIds.remark_input)).setText("pump fixed");
        view.findViewById(ViewIds.submit).performClick();
        // Lets the submit's writes and callbacks finish before the database is read back.
        shadowOf(Looper.getMainLooper()).idle();

        // historyRemarks is keyed by generated keys, so the test checks the count and takes the
        // single value without knowing its key.
        Map<String, Object> remarks = (Map<String, Object>) sharedProgress("s1").child("historyRemarks").get().getResult().getValue();
        assertEquals(1, remarks.size());
        Map<String, Object> remark = (Map<String, Object>) remarks.values().iterator().next();
        assertEquals("35", remark.get("progress"));
        assertEquals("pump fixed", remark.get("remarks"));
        assertEquals("35", sharedProgress("s1").child("progress").get().getResult().getValue());
        // The progress also lands on the task nugget under nuggets/tasklist, not under the
        // nugget's "tasklist_shared" type.
        assertEquals("35", Helper.clientOrgRef(host).child("org1").child("nuggets").child("tasklist").child("s1")
                .child("progress").get().getResult().getValue());
        assertEquals(1, host.saved);
    }

    @Test
    public void blankRemarkWritesNothing() {
        // Uses a separate key so no other test's writes show up here; a whitespace-only remark
        // counts as blank.
        open("s2");
        ((EditText) view.findViewById(ViewIds.remark_input)).setText("   ");
        view.findViewById(ViewIds.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reading the whole shared-progress node as null proves that neither a remark nor a
        // progress value was written.
        assertNull(sharedProgress("s2").get().getResult().getValue());
        assertEquals(host.getString(StringIds.enter_remark), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.saved);
    }

    /** A screen recreated with a gallery photo attached, and no camera photo taken, keeps it. */
    @Test
    public void galleryAttachmentSurvivesRecreation() throws Exception {
        // Guarded so a later test in the same process does not initialise Fresco a second time.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        open("s4");
        File photo = new File(host.getCacheDir(), "gauge.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 4 by 4 PNG is enough to give the view a real, decodable image file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 10 with RESULT_OK and a file Uri is delivered as the picked image, with no
        // camera photo involved.
        view.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The state goes straight from the old view to a new one on the same host, without
        // recreating the activity.
        TaskRemarkAddView recreated = new TaskRemarkAddView(host);
        recreated.onRestoreInstanceState(view.onSaveInstanceState());

        RecyclerView media = recreated.findViewById(ViewIds.media_list);
        assertEquals(1, media.getAdapter().getItemCount());
    }

    @Test
    public void removedAttachmentIsNotUploaded() throws Exception {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        open("s3");
        File photo = new File(host.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        RecyclerView media = view.findViewById(ViewIds.media_list);
        // The RecyclerView only creates its child rows during layout; without measuring and laying
        // out, getChildAt(0) would have no row to click.
        media.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        media.layout(0, 0, 480, 200);
        // Removing the only attachment leaves nothing to upload before submit.
        media.getChildAt(0).findViewById(ResourceIds.removeImage).performClick();
        ((EditText) view.findViewById(ViewIds.remark_input)).setText("photo was blurred");
        view.findViewById(ViewIds.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // with no image left the remark is saved at once instead of going to the upload
        Map<String, Object> remarks = (Map<String, Object>) sharedProgress("s3").child("historyRemarks").get().getResult().getValue();
        Map<String, Object> remark = (Map<String, Object>) remarks.values().iterator().next();
        assertEquals("photo was blurred", remark.get("remarks"));
        // No images field and an activity that is not finishing show that the remark went through
        // the save path with no upload.
        assertNull(remark.get("images"));
        assertFalse(host.isFinishing());
        assertEquals(1, host.saved);
    }
}
