/*
 * Shows a PDF in an inflated layout holding two web views, a progress bar and a download
 * container. loadPdf picks the path: Drive and OneDrive links load directly in the second web
 * view, and everything else goes through an embedded document viewer in the first. That viewer's
 * client hides the progress bar, strips viewer chrome and retries once on an empty page. Links
 * clicked inside the page go to an external browser instead of being followed, and downloadPdf
 * saves the current url after a storage permission check.
 */
package com.renrirel.knownuggetssdk.customViews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.utils.MediaSaver;
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

@Instrumented
public class PdfRenderView extends LinearLayout {

    WebView webView;
    AdvancedWebView advancedWebView;
    ProgressBar progressBar;
    private String url;
    /**
     * When true the download container is hidden, so a tap cannot start a download.
     */
    private boolean downloadOnly = false;
    /**
     * loadPdf resets this, and the retry in onPageFinished sets it right after calling loadPdf, so
     * an empty page is reloaded at most once per load.
     */
    private boolean reloadAttempted = false;
    private LinearLayout container;

    public PdfRenderView(Context context) {
        super(context);
        initViews();

    }

    public PdfRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    private void onContainerClicked(View v) {
        downloadPdf();
    }

    private void launchBrowser(String webURL) {
        if (!webURL.startsWith("www") && !webURL.startsWith("http") && !webURL.endsWith(".com")) {
            return;
        }
        String url = webURL.startsWith("http://") || webURL.startsWith("https://") ? webURL : "http://" + webURL;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The flag lets startActivity work even when the view's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void initViews() {
        LayoutInflater lay = LayoutInflater.from(getContext());
        lay.inflate(LayoutIds.pdfRenderView, this, true);
        webView = findViewById(ResourceIds.webView);
        advancedWebView = findViewById(ResourceIds.advancedWebView);
        container = findViewById(ResourceIds.downloadContainer);
        // Kept invisible until onPageFinished finds content with a non-zero height.
        webView.setVisibility(View.INVISIBLE);
        progressBar = findViewById(ResourceIds.progressBar);
        webView.setWebViewClient(new PdfRenderView.PdfWebViewClient());
        // JavaScript is needed for the script URLs injected in onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(100);
    }

    private void updateContainer() {
        if (downloadOnly) {
            if (container != null) {
                container.setVisibility(GONE);
            }
        } else {
            if (container != null) {
                container.setVisibility(VISIBLE);
                // The listener is reattached on every load, and each tap calls downloadPdf with
                // the url current at that moment.
                container.setOnClickListener(this::onContainerClicked);
            }
        }

    }

    private void showProgressBar() {
        if (progressBar != null) {
            if (progressBar.getVisibility() != VISIBLE) {
                progressBar.setVisibility(VISIBLE);
            }
        }
    }

    public void loadPdf(String pdfLoc, boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
        reloadAttempted = false;
        updateContainer();
        if (webView != null) {
            url = pdfLoc;
            // The viewer, the retry and downloadPdf all use this rewritten URL, while the Drive
            // branch below loads the original pdfLoc.
            this.url = MediaUrlResolver.INSTANCE.rewriteUrl(pdfLoc);
            showProgressBar();

            // Encoding lets the URL travel as the url query parameter of the viewer link.
            String encodedUrl = Uri.encode(this.url, "UTF-8");

            // Drive and OneDrive links open directly; other files go through the Google Docs viewer.
            if (encodedUrl.contains("drive") || encodedUrl.contains("1drv")) {
                // The progress bar is hidden at once here, since only the first web view's client
                // hides it when a page finishes.
                hideProgressBar();
                webView.setVisibility(GONE);
                advancedWebView.setVisibility(VISIBLE);
                WebViewInstrumentation.loadUrl(advancedWebView, pdfLoc);
            } else {
                WebViewInstrumentation.loadUrl(webView, "https://docs.google.com/gview?embedded=true&url=" + encodedUrl);
            }
        }
    }

    public void downloadPdf() {
        // With permission the download starts at once; without it a dialog asks for storage
        // permission and nothing downloads in this call, so the user has to tap again.
        if (PermissionDialogHelper.checkStoragePermission(getContext())) {

            MediaSaver.downloadPdf(getContext(), url);
            Toast.makeText(getContext(), StringIds.downloadMessage, Toast.LENGTH_SHORT).show();

        } else {

            PermissionDialogHelper permissionDialog = new PermissionDialogHelper.Builder(getContext())
                    .setStoragePermission(true)
                    .build();
            permissionDialog.showPermissionAlertDialog(getContext(), getContext().getString(StringIds.storagePermissionMessage));
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Check if back button was clicked AND our webView can go back one page
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack(); //Go back one page
            return true; //Yes we handled it
        }
        //Otherwise fall back to the default handling
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Client for the viewer web view: it never lets the web view navigate by itself, hides the
     * progress bar on finish or on any error, and runs the empty-page retry.
     */
    private class PdfWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogInstrumentation.d("PDFview", "" + url);
            if (url != null) {
                launchBrowser(url);
            }
            hideProgressBar();
            // Returning true cancels navigation inside the web view; the link opens outside only
            // if launchBrowser accepts it.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A request with no host, such as a data or javascript URL, is dropped without opening
            // anything.
            if (request != null && request.getUrl() != null && request.getUrl().getHost() != null) {
                launchBrowser(request.getUrl().toString());
            }
            hideProgressBar();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();

            // Removes the viewer's toolbar element from the loaded page.
            WebViewInstrumentation.loadUrl(webView, "javascript:(function() {document.querySelector('[role=\"toolbar\"]').remove();})()");
            // A content height of 0 means nothing rendered. The first time, the page reloads and
            // loadPdf runs again, and since that call resets reloadAttempted, the flag is set to
            // true only after it returns.
            if (view.getContentHeight() == 0 && !reloadAttempted) {
                view.reload();
                loadPdf(PdfRenderView.this.url, downloadOnly);
                reloadAttempted = true;
                LogInstrumentation.d("pdfviewer", "reload called");
            } else {
                webView.setVisibility(View.VISIBLE);
            }
            // Hides the first element carrying this fixed set of viewer class names.
            WebViewInstrumentation.loadUrl(webView, "javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-GSQQnc-LgbsSe ndfHFb-c4YZDc-to915-LgbsSe VIpgJd-TzA9Ye-eEGnhe ndfHFb-c4YZDc-LgbsSe')[0].style.display='none'; })()");
        }

        /**
         * On load, HTTP and SSL errors only the progress bar is hidden; the web view stays
         * invisible unless onPageFinished later shows it.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            hideProgressBar();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            hideProgressBar();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // The base call cancels the load, so a page with a certificate error is not shown.
            hideProgressBar();
        }
    }

}
