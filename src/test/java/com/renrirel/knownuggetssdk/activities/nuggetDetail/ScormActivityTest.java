/*
 * Checks that a SCORM nugget opened through NuggetNavigator loads in ScormActivity's WebView. It
 * has two cases: a nugget with a payload URL, and a downloaded package whose launch file is read
 * from its imsmanifest.xml. In the course case, the test drives the page lifecycle by hand: it
 * calls onPageFinished, then invokes the page's JavaScript bridge with a completion payload. It
 * then reads the progress the activity wrote to the database under the course and nugget keys.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** A SCORM nugget of a course runs in the WebView; the progress its page reports goes to RPC/courseProgressLMS. */
@RunWith(RobolectricTestRunner.class)
public class ScormActivityTest {

    @Test
    public void completedScormIsSentAsCourseProgress() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        // The returned uid is part of each progress path read below.
        String uid = SignedIn.user(host, "org1", "learner@org1");
        Nugget course = new Nugget();
        course.setKey("course1");
        course.setType("course");
        Nugget nugget = new Nugget();
        nugget.setKey("sc1");
        nugget.setType("scorm");
        nugget.setClassificationType("general");
        nugget.getPayload().setUrl("https://lms.example/sc1/index.html");
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        // The course nugget is passed as pl_nugget together with is_from_course, and its key
        // course1 becomes a segment of the progress paths.
        bundle.putSerializable("pl_nugget", course);
        bundle.putBoolean("is_from_course", true);

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        Intent started = shadowOf(host).getNextStartedActivity();
        ScormActivity activity = Robolectric.buildActivity(ScormActivity.class, started).setup().get();
        // Draining the looper lets the activity finish its setup and load the URL before the
        // shadow is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(activity.webView);
        // With a payload URL, the page loads straight from that URL.
        assertEquals("https://lms.example/sc1/index.html", web.getLastLoadedUrl());

        // The page loads, then the SCORM player in it reports completion through the JS bridge.
        web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());
        // Runs any work that onPageFinished posted before the bridge is called.
        shadowOf(Looper.getMainLooper()).idle();
        ((ScormActivity.JsBridge) web.getJavascriptInterface("KnowJSInterface"))
                .SetSCORMCompleted("{\"cmi.core.lesson_status\":\"completed\",\"cmi.core.score.raw\":\"90\"}");
        shadowOf(Looper.getMainLooper()).idle();

        // Progress is stored per user, then per course, then per nugget; event holds the lesson
        // status and progress holds the whole map.
        Map<?, ?> progress = (Map<?, ?>) SignedIn.read(host, "clientOrganizations/org1/progressLMS/" + uid + "/course1/sc1");
        assertEquals("completed", progress.get("event"));
        assertEquals("completed", ((Map<?, ?>) progress.get("progress")).get("cmi.core.lesson_status"));
        // The raw score is also stored in distinctScormResponses, this time keyed course, then
        // nugget, then user.
        assertEquals("90", ((Map<?, ?>) SignedIn.read(host,
                "clientOrganizations/org1/distinctScormResponses/course1/sc1/" + uid)).get("cmi.core.score.raw"));
    }

    /** A downloaded package without a launch file starts at the first resource of its manifest. */
    @Test
    public void packageWithoutLaunchFileStartsAtItsManifestResource() throws Exception {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        SignedIn.user(host, "org1", "learner2@org1");
        Nugget nugget = new Nugget();
        nugget.setKey("sc2");
        nugget.setType("scorm");
        nugget.setClassificationType("general");
        nugget.getPayload().setFilePath("https://lms.example/files/pkg7.zip");
        // The package folder is pre-created where the screen expects an unpacked download: the
        // nugget key sc2 joined to the zip's base name pkg7, which avoids any download.
        File folder = new File(host.getFilesDir(), "knowScorm/sc2pkg7");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "imsmanifest.xml"))) {
            // The manifest declares one resource, start.html, and no launch file is set, so the
            // screen has to fall back to this href.
            out.write("<manifest><resources><resource href=\"start.html\"/></resources></manifest>".getBytes("UTF-8"));
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);

        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        Intent started = shadowOf(host).getNextStartedActivity();
        ScormActivity activity = Robolectric.buildActivity(ScormActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("file://" + folder.getPath() + "/start.html", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
