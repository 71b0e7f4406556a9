/*
 * Robolectric test of CreditView. Right after construction, the WebView's last loaded URL must be
 * the credits page and the progress spinner must be visible. The test then calls the WebView
 * client's onPageFinished by hand and expects the spinner to be gone.
 */
package com.renrirel.knownuggetssdk.views.credit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.renrirel.knownuggetssdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The credits page loads into the WebView with the spinner up until the page has finished. */
@RunWith(RobolectricTestRunner.class)
public class CreditViewJobTest {

    @Test
    public void creditsPageLoadsAndTheSpinnerGoesWhenItIsDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page load starts inside the constructor, so the assertions need neither attachment
        // to a window nor looper idling.
        CreditView view = new CreditView(activity);
        WebView web = view.findViewById(R.id.creditWebView);
        View spinner = view.findViewById(R.id.creditProgress);

        assertEquals("https://app-host.example/assets/credits.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Robolectric's WebView does not actually load pages, so the client's page-finished
        // callback is invoked directly to stand for the end of the load.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://app-host.example/assets/credits.html");
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
