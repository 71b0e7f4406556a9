/*
 * Checks that a PDF nugget opened through NuggetNavigator starts PDFNuggetActivity, and that the
 * activity loads its first PDF attachment into the WebView through an embedded document-viewer
 * URL. A NuggetViewSurveyTest.Host activity stands in as the feed that launches the nugget. The
 * test takes the intent that was started and builds the PDF activity from it.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;
import com.renrirel.knownuggetssdk.views.nugget.NuggetViewSurveyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** A PDF nugget tapped in a feed shows its first attachment in the PDF view. */
@RunWith(RobolectricTestRunner.class)
public class PDFNuggetActivityTest {

    @Test
    public void pdfNuggetShowsItsFirstAttachment() {
        NuggetViewSurveyTest.Host host = Robolectric.buildActivity(NuggetViewSurveyTest.Host.class).setup().get();
        // Signs the host in under organization orgPdf before the nugget is opened.
        SignedIn.user(host, "orgPdf", "viewer@orgPdf");
        HashMap<String, Object> attachment = new HashMap<>();
        attachment.put("url", "https://files.example/policy.pdf");
        Nugget nugget = new Nugget();
        nugget.setKey("pdf1");
        nugget.setType("pdf-only");
        nugget.setClassificationType("general");
        // The attachment is a map whose "url" key holds the file address; only the first entry of
        // the list is used.
        nugget.getPayload().setPdfAttachment(new ArrayList<>(Collections.singletonList(attachment)));
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);

        // NuggetNavigator picks the screen from the type "pdf-only", so the intent it starts is
        // exactly what the feed would send.
        NuggetNavigator.openNugget(host, nugget.getType(), bundle);
        Intent started = shadowOf(host).getNextStartedActivity();
        PDFNuggetActivity activity = Robolectric.buildActivity(PDFNuggetActivity.class, started).setup().get();

        // The expected URL applies the same Uri.encode call to the attachment URL, so the encoding
        // has to match character for character.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + android.net.Uri.encode("https://files.example/policy.pdf", "UTF-8"),
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
