/*
 * Opens PdfRenderActivity with a "url" and the disable-download flag and checks what each web view
 * loads. A PDF address is loaded through a viewer page in webView, carried encoded in its url=
 * parameter, while a drive link loads as it is in advancedWebView. Allowing downloads shows the
 * download container and leaves the window unsecured; disabling them hides it and sets
 * FLAG_SECURE, which blocks screenshots of the window. The last test replays page finishes to
 * check the blank-page reload fires only once.
 */
package com.renrirel.knownuggetssdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrirel.knownuggetssdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The PDF viewer that quiz, survey, chat and issue screens open with a "url". */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class PdfRenderActivityTest {

    /**
     * Builds and fully sets up the screen with the two extras every test varies.
     */
    private PdfRenderActivity open(String url, boolean disableDownload) {
        Intent intent = new Intent().putExtra("url", url).putExtra(PdfRenderActivity.disableDownloadKey, disableDownload);
        return Robolectric.buildActivity(PdfRenderActivity.class, intent).setup().get();
    }

    @Test
    public void aPdfOpensInTheViewerWithItsDownloadButton() {
        PdfRenderActivity activity = open("https://files.example/guide.pdf", false);

        WebView webView = activity.findViewById(R.id.webView);
        // endsWith, because the viewer's own address comes before the url= parameter holding the
        // encoded PDF address.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("url=" + android.net.Uri.encode("https://files.example/guide.pdf", "UTF-8")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadContainer).getVisibility());
        // Masking the flags leaves 0 when FLAG_SECURE is not set.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void aDriveLinkOpensAsItsOwnPage() {
        PdfRenderActivity activity = open("https://drive.example/file/d/1", false);

        assertEquals("https://drive.example/file/d/1", shadowOf((WebView) activity.findViewById(R.id.advancedWebView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.advancedWebView).getVisibility());
    }

    @Test
    public void downloadDisabledHidesTheButtonAndSecuresTheWindow() {
        PdfRenderActivity activity = open("https://files.example/guide.pdf", true);

        assertEquals(View.GONE, activity.findViewById(R.id.downloadContainer).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    /** A viewer page that keeps finishing blank is reloaded once, not again on every finish. */
    @Test
    public void aBlankViewerPageIsReloadedOnce() {
        PdfRenderActivity activity = open("https://files.example/guide.pdf", false);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client and viewer address are the ones the activity installed itself, so the
        // finishes below go through its own handler.
        String viewer = shadowOf(webView).getLastLoadedUrl();

        // Three finishes in a row: reloading on each would give 3, so 1 shows the once-only guard.
        for (int i = 0; i < 3; i++) {
            client.onPageFinished(webView, viewer);
        }

        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
