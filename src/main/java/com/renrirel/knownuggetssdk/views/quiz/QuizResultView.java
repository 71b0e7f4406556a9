/*
 * Shows a quiz's result summary in a WebView with OK and Retry buttons, reporting taps to an
 * OnQuizResultListener. renderQuizResultWebView starts the flow: it fetches the quiz report,
 * serializes it with the nugget to JSON, and passes both to fetchResult, which resolves the
 * summary page URL with a bundled-page fallback on a 10 second timer. When the page finishes
 * loading, both JSON strings are handed to the page's renderResultsOverview function as Base64.
 * The page can call back through the KnowJSInterface bridge to request an image. That image is
 * fetched with Fresco, returned to the page through setImage and written to Fresco's disk cache.
 */
package com.renrirel.knownuggetssdk.views.quiz;

import bolts.Continuation;
import bolts.Task;
import com.facebook.common.executors.CallerThreadExecutor;

import com.facebook.drawee.backends.pipeline.Fresco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.common.util.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.quiz.QuizResponse;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

import analytics.AnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import com.facebook.cache.common.WriterCallback;
import com.facebook.cache.common.SimpleCacheKey;

@Instrumented
public class QuizResultView extends LinearLayout implements View.OnClickListener {


    /**
     * Registered with the JavaScript bridge and a fresh WebViewClient on each loadWebView call.
     */
    private WebView webView;
    /**
     * Loading overlay, shown when rendering starts and hidden once a page finishes or a timeout
     * fires.
     */
    private CardView cardView;
    private CloseableReference imageReference;
    private TextView retryButton,okButton, messageText;
    private LinearLayout resultsLayout;

    private OnQuizResultListener resultListener;

    /**
     * Both handlers are built with the no-argument constructor, so they post to the looper of the
     * thread that creates the view.
     */
    private Handler initialTimeoutHandler = new Handler();
    private Handler summaryHandler = new Handler();
    /**
     * Elapsed time passed to the page's renderResultsOverview; it keeps its previous value (0
     * initially) when the report nugget was consumed in the feed.
     */
    private long timeSpent = 0;

    public QuizResultView(Context context) {
        super(context);
        initViews();
    }

    public QuizResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public QuizResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Starts the 10 second fallback before asking for the summary URL, so a slow lookup still ends
     * with a page. The first argument is the nugget JSON and the second is the report JSON,
     * matching the order used by renderQuizResultWebView.
     */
    private void fetchResult(String json, String nuggetReportJson) {
        scheduleSummaryLoad(json, nuggetReportJson);

        AnalyticsTracker.getQuizSummaryUrl(getContext())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(@NonNull Task task) {
                        // Cancelled before the failure check, so a failed or cancelled lookup
                        // shows only a toast and loads no page. If the fallback already fired,
                        // this removes nothing and the page below replaces the bundled summary.
                        cancelSummaryLoad();
                        if (task.isCancelled() || task.isFaulted()) {
                            showToast(getContext().getString(R.string.unknown_err_gen));
                            return null;
                        }

                        // A null result selects the bundled know_form.html; any other result is
                        // cast to String and used as the page URL.
                        if (task.getResult() == null) {
                            loadWebView(json, nuggetReportJson,"file:///android_asset/know_form.html");
                        } else {
                            loadWebView(json, nuggetReportJson, (String) task.getResult());
                        }

                        return null;
                    }

                });


    }


    private void initViews() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout.
        View parent = inflater.inflate(R.layout.quiz_result_webview, this, true);

        webView = parent.findViewById(R.id.knowWebview);
        cardView = parent.findViewById(R.id.messages);
        retryButton = parent.findViewById(R.id.retry);
        okButton = parent.findViewById(R.id.ok);
        messageText = parent.findViewById(R.id.message);
        resultsLayout = parent.findViewById(R.id.earnedPointsText);

        okButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }



    /**
     * Shows the "content not available" toast and hides the overlay if the report has not arrived
     * within time milliseconds, for example 10000 for 10 seconds.
     */
    private void setInitialTimeOut(int time) {
        initialTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelInitialTimeout();
                if (cardView != null) {
                    cardView.setVisibility(GONE);
                }
                showToast(getContext().getString(R.string.content_not_available));

            }
        }, time);
    }

    /**
     * Removing all callbacks with a null token clears every pending runnable on this handler.
     */
    private void cancelInitialTimeout() {
        if (initialTimeoutHandler != null) {
            initialTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    private void cancelSummaryLoad() {
        if (summaryHandler != null) {
            summaryHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * JavaScript must be enabled before the page loads, because onPageFinished calls into page
     * functions and the page calls KnowJSInterface.
     */
    private void loadWebView(final String json, final String report, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new QuizResultJavaScriptInterface(getContext()), "KnowJSInterface");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                handleErrorCode(error.getErrorCode(), String.valueOf(error.getDescription()));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleErrorCode(errorCode, description);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for whichever page finished, either the bundled fallback or the resolved
                // URL, so the overview render is attempted for each.
                hideCardView();
                if (json == null || json.isEmpty()) {
                    showToast(getContext().getString(R.string.unknown_err_gen));
                } else {
                    // Base64.DEFAULT wraps its output with newlines, and escapeString makes those
                    // characters legal inside the single-quoted JavaScript literals. timeSpent is
                    // appended as a bare number.
                    webView.evaluateJavascript("javascript:renderResultsOverview('" + JsonUtils.escapeString(encodeBase64(json)) + "', '" + JsonUtils.escapeString(encodeBase64(report)) + "'," + timeSpent + ")", null);
                }


            }
        });

        if (webView == null) webView.loadUrl(url);
        else WebViewInstrumentation.loadUrl(webView, url);
    }


    /**
     * Uses the platform default charset for the bytes and the same value passed through
     * loadWebView.
     */
    private String encodeBase64(String value) {

        return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
    }

    /**
     * Both buttons share this listener; taps are ignored until renderQuizResultWebView has stored
     * a listener.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ok && resultListener != null) {
            resultListener.onOkClicked();
        } else if (v.getId() == R.id.retry && resultListener != null) {
            resultListener.onRetryClicked();
        }
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void showToastResource(int messageRes) {
        Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a WebView load error code to a fixed title and message for the dialog. Codes without a
     * branch, including any non-negative code, show no dialog.
     */
    private void handleErrorCode(int code, String description) {
        final String title = getContext().getString(R.string.k_serv_err);
        final String message = getContext().getString(R.string.unknown_err_gen);
        if (code == -4) {
            showErrorDialog("Auth Error", "User authentication failed on server");
        } else if (code == -8) {
            showErrorDialog("Connection Timeout", "The server is taking too much time to communicate. Try again later.");
        } else if (code == -15) {
            showErrorDialog("Too Many Requests", "Too many requests during this load");
        } else if (code == -1) {
            showErrorDialog("Unknown Error", "Generic error");

        } else if (code == -12) {
            showErrorDialog("Malformed URL", "Check entered URL..");
        } else if (code == -6) {
            showErrorDialog("Connection", "Failed to connect to the server");

        } else if (code == -11) {
            showErrorDialog("SSL Handshake Failed", "Failed to perform SSL handshake");
        } else if (code == -5) {
            showErrorDialog("Proxy Auth Error", "User authentication failed on proxy");

        } else if (code == -9) {
            showErrorDialog("Redirect Loop Error", "Too many redirects");

        } else if (code == -3) {
            showErrorDialog("Auth Scheme Error", "Unsupported authentication scheme (not basic or digest)");

        } else if (code == -10) {
            showErrorDialog("URI Scheme Error", "Unsupported URI scheme");

        } else if (code == -13) {
            showErrorDialog("File", "Generic file error");

        } else if (code == -14) {
            showErrorDialog("File", "File not found");

        } else if (code == -7) {
            showErrorDialog("IO Error", "The server failed to communicate. Try again later.");

        }
    }

    /**
     * The Activity cast fails for a non-Activity context. The empty catch then swallows the
     * exception and no dialog appears. Pressing OK finishes the host Activity.
     */
    private void showErrorDialog(final String title, final String message) {
        try {
            Activity activity = (Activity) getContext();
            if (!activity.isFinishing())
                AlertDialogHelper.showTitleMessageDialog(getContext(), title, message, false, false, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                        ((Activity) getContext()).finish();
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
        } catch (Exception e) {
        }
    }

    /**
     * Entry point; the listener is stored before any asynchronous work so button taps can be
     * delivered once the buttons become visible.
     */
    public void renderQuizResultWebView(final @Nullable Nugget quiz, final @NonNull Nugget reportNugget, final boolean needsRetry, final long timeSpent, final boolean isQuizInProgress, final OnQuizResultListener listener) {

        resultListener = listener;


        if (!reportNugget.isConsumedInFeed()) {
            this.timeSpent = timeSpent;
        }
        showCardView();
        // The 10 second report timer runs alongside the report request and is cancelled when that
        // request completes, whether it succeeded or failed.
        setInitialTimeOut(10000);


        // A null quiz sends a null quiz key, so only the report nugget's key is required.
        AnalyticsTracker.getQuizReport(getContext(),quiz == null ? null : quiz.getKey(), reportNugget.getKey())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(@NonNull Task task) {
                        cancelInitialTimeout();
                        if (task.isCancelled() || task.isFaulted()) {
                            showToast(getContext().getString(R.string.unknown_err_gen));
                            return null;
                        }


                        HashMap report = (HashMap) task.getResult();

                        // n is the report map's JSON and r is the nugget's JSON, and fetchResult
                        // receives them as (r, n).
                        String n = GsonWrapper.createGson().toJson(report);
                        String r = GsonWrapper.createGson().toJson(reportNugget);
                        LogInstrumentation.d("quizresult", "n: " + n + " r: " + r);

                        fetchResult(r, n);


                        // && binds tighter than ||. For example, timeSpent -1 with no quiz in
                        // progress shows all three views, and timeSpent 0 hides Retry. Positive
                        // timeSpent for a nugget consumed in the feed matches neither branch and
                        // leaves visibility unchanged.
                        if (timeSpent > 0 && !isQuizInProgress && !reportNugget.isConsumedInFeed() && !reportNugget.isNuggetInCourseCompleted() || (timeSpent == -1 && !isQuizInProgress)) {
                            resultsLayout.setVisibility(VISIBLE);
                            retryButton.setVisibility(VISIBLE);
                            okButton.setVisibility(VISIBLE);
                        } else if (timeSpent == 0 || isQuizInProgress) {
                            resultsLayout.setVisibility(VISIBLE);
                            retryButton.setVisibility(GONE);
                            okButton.setVisibility(VISIBLE);
                        }

                        return null;
                    }

                });


    }


    /**
     * Receives a decoded bitmap and the bridge JSON that requested it, and pushes the image into
     * the page as a JPEG data URI.
     */
    private void setImageResponse(Bitmap bitmap, String json) {

        if (json.isEmpty()) {
            showToastResource(R.string.error_loading_content);
            return;

        }

        // This parse only checks that the answer has a non-empty id. The runnable below parses
        // json again and reuses the encoded bitmap.
        final QuizResponse answer = GsonWrapper.createGson().fromJson(json, QuizResponse.class);


        // WebView work is posted to the view's thread because this runs on whatever thread Fresco
        // delivered the bitmap on.
        if (answer == null || answer.getId() == null || answer.getId().isEmpty()) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    showToastResource(R.string.error_loading_content);
                }
            });

        } else {
            // JPEG quality 35, the same quality cacheBitmap uses for the disk cache copy.
            final String encodedImage = BitmapUtils.bitmapToBase64(bitmap, 35);
            answer.setResponse("data:image/jpeg;base64," + encodedImage);

            try {
                webView.post(new Runnable() {
                    @Override
                    public void run() {

                        QuizResponse answer = GsonWrapper.createGson().fromJson(json, QuizResponse.class);
                        String data = encodedImage;
                        answer.setResponse("data:image/jpeg;base64," + data);

                        // HTML escaping is disabled so characters in the data URI, such as '='
                        // padding, are not turned into unicode escapes.
                        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                        String response = gson.toJson(answer);

                        // The response JSON is serialized a second time so it reaches setImage as
                        // one quoted JavaScript string literal.
                        webView.evaluateJavascript("javascript:setImage(" + gson.toJson(response) + ")", null);
                        LogInstrumentation.d("QuizSummaryResult", answer.getId() + data);

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    private void showCardView() {
        if (cardView != null) cardView.setVisibility(VISIBLE);
    }

    private void hideCardView() {
        if (cardView != null) cardView.setVisibility(GONE);
    }


    // Falls back to the bundled summary page if the page URL does not arrive in time.
    private void scheduleSummaryLoad(final String nugget, final String report) {
        // Hides the overlay before loading, since the bundled summary replaces whatever the
        // overlay was covering.
        summaryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelSummaryLoad();
                hideCardView();
                loadWebView(nugget, report,"file:///android_asset/know_quiz_summary.html");
            }
        }, 10000);
    }

    /**
     * Implemented by the host to react to the OK and Retry buttons.
     */
    public interface OnQuizResultListener {
        void onOkClicked();

        void onRetryClicked();
    }


    /**
     * Exposed to page JavaScript as KnowJSInterface; its methods run on the WebView's bridge
     * thread, not the UI thread.
     */
    @Instrumented
    class QuizResultJavaScriptInterface {


        private Context context;

        public QuizResultJavaScriptInterface(Context context) {
            this.context = context;
        }


        /**
         * The page passes a QuizResponse JSON string. A null parse result or a missing or empty
         * url does nothing, and the original string is kept so setImageResponse can rebuild the
         * answer from it.
         */
        @JavascriptInterface
        public void loadImage(String response) {
            final QuizResponse answer = GsonWrapper.createGson().fromJson(response, QuizResponse.class);
            if (answer != null) {
                String url = answer.getUrl();
                if (url == null || url.isEmpty()) return;
                loadImageFromUrl(url, response);
                LogInstrumentation.d("QuizSummary", "Url " + url + " ID: " + answer.getId());
            }

        }


        private void loadImageFromUrl(final String url, final String json) {
            // Progressive rendering is off, so only the final decoded image reaches the
            // subscriber.
            final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setProgressiveRenderingEnabled(false)
                    .build();

            DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context);

            // The outer subscriber only waits for a result and then attaches a bitmap subscriber
            // to the same data source. CallerThreadExecutor runs both callbacks on the thread that
            // delivers the result.
            dataSource.subscribe(new BaseDataSubscriber() {
                @Override
                public void onNewResultImpl(DataSource dataSource) {
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        protected void onNewResultImpl(
                                Bitmap bitmap) {
                            // A null bitmap is skipped, so neither setImage nor the cache write
                            // happens.
                            if (bitmap == null) return;
                            setImageResponse(bitmap, json);
                            cacheBitmap(bitmap, url);

                        }

                        @Override
                        protected void onFailureImpl(DataSource dataSource) {

                        }
                    }, CallerThreadExecutor.getInstance());
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {

                    LogInstrumentation.d("imageFailure", "" + dataSource);

                }
            }, CallerThreadExecutor.getInstance());


        }


    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the held image reference on detach and nulls the field so a later detach does not
        // close it twice.
        if (imageReference != null) {
            CloseableReference.closeSafely(imageReference);
            imageReference = null;
        }
    }

    /**
     * Stores the bitmap as JPEG bytes in Fresco's main disk cache under a SimpleCacheKey built
     * from the image URL. The bytes are compressed before the insert so the WriterCallback only
     * copies them; an IOException from the insert is ignored.
     */
    private void cacheBitmap(Bitmap bitmap, String url) {
        try {
            final SimpleCacheKey cacheKey = new SimpleCacheKey(url);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 35, baos);
            final byte[] bytes = baos.toByteArray();

            Fresco.getImagePipelineFactory().getMainFileCache().insert(cacheKey, new WriterCallback() {
                @Override
                public void write(OutputStream os) throws IOException {
                    os.write(bytes);

                }
            });


        } catch (IOException e) {
        }
    }

}
