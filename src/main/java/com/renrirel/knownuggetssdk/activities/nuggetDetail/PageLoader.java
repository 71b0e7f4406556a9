/*
 * Configures the activity's WebView on the UI thread and picks what it first loads. It enables
 * JavaScript, DOM storage and file access, exposes JsBridge to the page as KnowJSInterface, and
 * installs QuotaChromeClient and ScormWebViewClient. For a nugget with a launch file, it loads
 * that file from the unpacked folder under knowScorm, or the payload URL when the downloaded
 * scorm.zip is absent. Without a launch file, it loads the payload URL, or parses the manifest and
 * lets LaunchUrlCallback choose.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.view.View;
import android.webkit.WebSettings;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

import java.io.File;
import java.net.URI;

class PageLoader implements Runnable {

    final ScormActivity host;

    /**
     * The nugget whose payload URL is used when no local launch file is loaded. Every shown call
     * of ScormActivity.loadNuggetOnUi passes the activity's own nugget.
     */
    final Nugget fallbackNugget;

    PageLoader(ScormActivity host, Nugget fallbackNugget) {
        this.host = host;
        this.fallbackNugget = fallbackNugget;
    }

    @Override
    public void run() {
        // Page script reaches the JsBridge methods through a global object of this name.
        host.webView.addJavascriptInterface(host.new JsBridge(host), "KnowJSInterface");
        host.webView.getSettings().setDomStorageEnabled(true);
        host.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pages loaded from file URLs may read other file URLs, such as the course's own scripts
        // and data, but universal access for file pages stays off.
        host.webView.getSettings().setAllowFileAccess(true);
        host.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        host.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        host.webView.getSettings().setBuiltInZoomControls(false);
        host.webView.getSettings().setSupportZoom(false);
        host.webView.getSettings().setLoadsImagesAutomatically(true);
        host.webView.getSettings().setUseWideViewPort(false);
        host.webView.getSettings().setDomStorageEnabled(true);
        host.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        host.webView.getSettings().setJavaScriptEnabled(true);
        host.webView.getSettings().setGeolocationEnabled(false);
        host.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Lets course audio and video start without a tap.
        host.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        host.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        host.webView.getSettings().setDatabaseEnabled(true);
        // Mode 0 is Context.MODE_PRIVATE, so WebView database files go into a private app
        // directory.
        String databasePath = host.getApplicationContext().getDir("database",
                0).getPath();
        host.webView.getSettings().setDatabasePath(databasePath);
        // Grows the storage quota whenever the course's database outgrows it.
        host.webView.setWebChromeClient(new QuotaChromeClient(this));
        if (ScormActivity.getNugget(host) != null && ScormActivity.getNugget(host).getPayload() != null && ScormActivity.getNugget(host).getPayload().getLaunchFile() != null && !ScormActivity.getNugget(host).getPayload().getLaunchFile().isEmpty()) {
            LogInstrumentation.d("firstIndexFNameIndex", "from fb");
            URI uri = null;

            try {
                uri = new URI(ScormActivity.getNugget(host).getPayload().getFilePath());
            } catch (Exception e) {
                e.printStackTrace();

            }
            // If the file path did not parse, the path is empty and idStr is empty, giving folder
            // knowScorm/<key>/. Otherwise, for example, /x/abc.zip gives abc and folder
            // knowScorm/<key>abc/.
            String[] pathParts = (uri != null && uri.getPath() != null ? uri.getPath() : "").split("/");
            String idStr = pathParts[pathParts.length - 1];
            if (idStr.contains(".")) {
                idStr = idStr.split("\\.")[0];
            }
            LogInstrumentation.d("idStr", "" + idStr);
            String url = "file://" + host.getFilesDir() + "/knowScorm/" + ScormActivity.getNugget(host).getKey() + idStr + "/" + ScormActivity.getNugget(host).getPayload().getLaunchFile();
            // The presence of the downloaded archive, not of the launch file, decides between the
            // local launch file and the payload URL.
            File f = new File(host.getFilesDir() + "/knowScorm/" + ScormActivity.getNugget(host).getKey() + idStr + "/scorm.zip");
            LogInstrumentation.d("firstIndexFNameIndex", "" + url);
            if (f.exists()) {
                LogInstrumentation.d("firstIndexFNameIndex", "exist");

                if (host.webView == null) {
                    host.webView.loadUrl(url);
                } else {
                    WebViewInstrumentation.loadUrl(host.webView, url);
                }
            } else {
                LogInstrumentation.d("firstIndexFNameIndex", "not exist");
                // With neither the archive nor a payload URL, nothing is loaded here.
                if (this.fallbackNugget != null && this.fallbackNugget.getPayload() != null && this.fallbackNugget.getPayload().getUrl() != null) {
                    if (host.webView == null) {
                        host.webView.loadUrl(this.fallbackNugget.getPayload().getUrl());
                    } else {
                        WebViewInstrumentation.loadUrl(host.webView, this.fallbackNugget.getPayload().getUrl());
                    }
                }
            }
        } else {
            if (this.fallbackNugget != null && this.fallbackNugget.getPayload() != null && this.fallbackNugget.getPayload().getUrl() != null) {

                LogInstrumentation.d("firstIndexFNameIndex", "from url");
                if (host.webView == null) {
                    host.webView.loadUrl(this.fallbackNugget.getPayload().getUrl());
                } else {
                    WebViewInstrumentation.loadUrl(host.webView, this.fallbackNugget.getPayload().getUrl());
                }
            } else {
                // No launch file and no URL: the launch file name is read from imsmanifest.xml,
                // and LaunchUrlCallback loads it or shows a toast.
                ScormActivity.loadManifestTask(host).continueWith(new LaunchUrlCallback(this));
            }
        }
        // Set on every path, including the manifest one, so a finished page starts the SCORM
        // player and asset requests go through the asset loader.
        host.webView.setWebViewClient(new ScormWebViewClient(this));
    }
}
