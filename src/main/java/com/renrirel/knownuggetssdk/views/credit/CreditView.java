/*
 * Shows a credits page in a WebView with a spinner that stays up until the page finishes loading.
 * Each constructor inflates the layout, finds the WebView and spinner, and calls setmWebView,
 * which shows the spinner, loads the fixed page and installs a client that hides the spinner in
 * onPageFinished. onKeyDown sends the back key into the WebView's history first. The nested client
 * subclass reaches the outer view through its creditView field to hide the spinner and toast a
 * load-error message on network, HTTP or SSL errors.
 */
package com.renrirel.knownuggetssdk.views.credit;

import android.content.Context;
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

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

@Instrumented
public class CreditView extends LinearLayout {
    ProgressBar progressBar;
    WebView webView;


    public CreditView(Context context) {
        super(context);
        initView();
    }

    public CreditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CreditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(ResourceIds2.creditViewLayout, this, true);
        webView = findViewById(ResourceIds.creditWebView);
        progressBar = findViewById(ResourceIds.creditProgress);
        setmWebView();
    }

    /**
     * Does nothing when the layout has no WebView; otherwise the spinner stays visible until
     * onPageFinished hides it.
     */
    public void setmWebView() {

        if (webView != null) {
            showProgress();
            Uri.encode("UTF-8");
            webView.loadUrl("https://app-host.example/assets/credits.html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while the WebView has history and the event is consumed;
        // otherwise the default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Instrumented
    private class CustomClient extends WebViewClient {
        CreditView creditView;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            creditView.hideProgressBar();
            WebViewInstrumentation.loadUrl(view, url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            creditView.hideProgressBar();
            String url = request.getUrl().getHost();
            WebViewInstrumentation.loadUrl(view, url);
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            creditView.hideProgressBar();
            creditView.webView.loadUrl("https://app-host.example/assets/credits.html");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            creditView.hideProgressBar();
            creditView.showToast(creditView.getContext().getString(ResourceIds3.loadErrorMessage));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            creditView.hideProgressBar();
            creditView.showToast(creditView.getContext().getString(ResourceIds3.loadErrorMessage));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            creditView.hideProgressBar();
            creditView.showToast(creditView.getContext().getString(ResourceIds3.loadErrorMessage));
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The null check lets this run even when the layout has no spinner.
     */
    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showToast(String msg) {
        // A short toast shown on this view's context.
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

}
