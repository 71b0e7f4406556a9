package com.renrirel.knownuggetssdk.views.forms;

import formhelper.FormViewHelper;

import resources.StringIds;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import dialog.ImageDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import bolts.Continuation;
import bolts.Task;

@Instrumented
public class FormView extends RelativeLayout implements View.OnClickListener {

    private boolean auditForm;
    private String auditTaskId;
    private String auditQuestionId;
    private boolean canSave;
    private Boolean shouldUpload;
    private String errorMessage;
    private Boolean captureLocation;
    private Boolean hasLocationQuestion;
    private Boolean isWorkflowEnabled;
    private Boolean isAutoSave;
    private Timer timeoutTimer;
    private HashMap fieldMap;

    private ImageDialog formImageDialog;
    private boolean hasSubmitted;
    private boolean isDirty;
    private Toolbar toolbar;
    private TextView statusText;
    private TextView subtitleView;
    private boolean isReceivedForm;
    private boolean isLoading;
    private boolean isOpenedFromResponse;
    private boolean isEdit;
    private String formAliasId;
    private String formSource;
    private String editedResponseId;
    private String formStatus;
    private WebView webView;
    private boolean isDetached;
    private Runnable pendingRunnable;
    private String contentStoragePath;
    private String editedFormTimestamp;

    private double longitude;
    private boolean isUploadDone;
    private String contentTypeLabel;

    private boolean hasChanges;
    private Timer refreshTimer;
    private long startTime;

    public interface FormContentType {

    }

    public enum FormDataHolder {
        INSTANCE;

        private String previewData; // Store the passed data here
        private ArrayList<User> userList = new ArrayList<User>();
        private ArrayList<String> groups = new ArrayList<String>();
        private ArrayList<String> imageUrls = new ArrayList<String>();

        private ArrayList<User> sharingMobileUsers;

        // Getter
        public static String getFormPreviewData() {
            String data = INSTANCE.previewData;
            // Each getter is read-once: it returns the held value and clears it, so a second call
            // returns null until the matching setter runs again.
            INSTANCE.previewData = null; // Reset it after returning
            return data;

        }

        public static ArrayList<User> getFormSharingMobileUsers() {
            ArrayList<User> data = INSTANCE.sharingMobileUsers;
            INSTANCE.sharingMobileUsers = null; // Reset it after returning
            return data;
        }

        public static ArrayList<String> getGroups() {
            ArrayList<String> data = INSTANCE.groups;
            // The lists start out non-null, but after the first read they stay null, so every
            // caller must handle a null result.
            INSTANCE.groups = null; // Reset it after returning
            return data;
        }

        public static ArrayList<String> getImageUrls() {
            ArrayList<String> data = INSTANCE.imageUrls;
            INSTANCE.imageUrls = null; // Reset it after returning
            return data;
        }

        public static ArrayList<User> getUsers() {
            ArrayList<User> data = INSTANCE.userList;
            INSTANCE.userList = null; // Reset it after returning
            return data;
        }

        /**
         * Only the preview data is checked here, so this can be false while users, groups or image
         * URLs are still held.
         */
        public static boolean hasData() {
            return INSTANCE.previewData != null;
        }

        // Setter
        public static void setFormPreviewData(String data) {
            INSTANCE.previewData = data;
        }

        public static void setFormSharingMobilelUsersData(ArrayList<User> data) {
            INSTANCE.sharingMobileUsers = data;
        }

        public static void setGroups(ArrayList<String> data) {
            INSTANCE.groups = data;
        }

        public static void setImageUrls(ArrayList<String> data) {
            INSTANCE.imageUrls = data;
        }

        public static void setUsers(ArrayList<User> data) {
            INSTANCE.userList = data;
        }

    }

    public enum FormViewBitMapHolder {

        INSTANCE;
        private HashMap<Uri, Bitmap> tempBitmaps = new HashMap<Uri, Bitmap>();

        /**
         * This sets the map to null rather than emptying it, so getTempBitmap returns null after a
         * clear until setTempBitmap is called.
         */
        public static void clearBitmap() {
            INSTANCE.tempBitmaps = null;

        }

        public static HashMap<Uri, Bitmap> getTempBitmap() {
            return INSTANCE.tempBitmaps;
        }

        public static void setTempBitmap(HashMap<Uri, Bitmap> tempBitmaps) {
            INSTANCE.tempBitmaps = tempBitmaps;
        }


    }

    /**
     * Keeps the form page in place. It cancels navigation, saves the response once the page loads,
     * reports load errors, and rebuilds the WebView if its renderer dies.
     */
    @Instrumented
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is cancelled
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logError(getContext(), "on PageFinished");
            LogInstrumentation.d("checkEvaluate", " init called on page" + url);
            LogInstrumentation.d("responseJson", "isEditingSubmittedForm " + isViewRestored(FormView.this));

            // A restored view already has its state, so the response is saved only on a fresh
            // load.
            if (!isViewRestored(FormView.this)) {
                saveResponseFor(FormView.this, getFormTitle2(FormView.this), isEditing(FormView.this), getCachedUrl(FormView.this));

            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            callUpdateStep(FormView.this,error.getErrorCode(),String.valueOf(error.getDescription()));
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Only a crash of this view's own renderer is handled. Returning false hands it to the
            // system, which ends the app process.
            if(getWebView(FormView.this).equals(view))
            {
                logError(getContext(), "on render process");
                LogInstrumentation.d("formview.txt","1527 on render process");
                recreateWebView();
                // The crash of our own renderer was handled here
                return true;
            } else {
                // Not handled here, so the system deals with it
                return false;
            }

        }

        // Replaces the crashed WebView with a fresh one and reloads the form
        private void recreateWebView() {
            // Find the parent layout
            ViewGroup container = getContainerLayout(FormView.this);

            // Safely remove and destroy the dead instance
            if (container != null) {
                // The dead view is detached from the layout before it is destroyed, so the
                // hierarchy never holds a destroyed WebView.
                View oldWebView = getWebView(FormView.this);
                if (oldWebView != null) {
                    container.removeView(oldWebView);
                   getWebView(FormView.this).removeAllViews();
                    getWebView(FormView.this).destroy();
                }
            }

            // Create the brand-new instance
            setWebView(FormView.this,new WebView(getContext()));
            // Add it back to the layout hierarchy
            container = getContainerLayout(FormView.this);
            // The container is looked up again after the swap, and the new view is added only if a
            // parent exists.
            if (container != null) {
                container.addView(getWebView(FormView.this));
            }

            // Re-apply the settings, bridge interface and client
            getWebView(FormView.this).getSettings().setJavaScriptEnabled(true);
            // The page's scripts call in through this name, so it must match the name the form
            // page uses.
            getWebView(FormView.this).addJavascriptInterface(new FormJavaScriptInterface(getContext()), "KnowJSInterface");
            // The replacement client cancels navigation the same way. If this renderer also
            // crashes, it marks the form as uploading and calls callLoadForm instead of rebuilding
            // the view again.
            getWebView(FormView.this).setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        reloadForm2(FormView.this);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        callUpdateStep(FormView.this,error.getErrorCode(),error.getDescription().toString());


                    }
                    @Override
                    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                        // The null check matters here because the view may already have been
                        // replaced when this fires.
                        if(getWebView(FormView.this) !=null && getWebView(FormView.this).equals(view))
                        {
                            logError(getContext(), "on render process");
                            LogInstrumentation.d("formview.txt","1561 on render process");
                            setUploading(FormView.this,true);
                            FileLogger.log("on render process", "formview.txt");
                            callLoadForm(FormView.this);

                            return true;
                        } else {
                            return false;
                        }

                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every navigation is cancelled
                        return true;
                    }
                });
            // The form is fetched again for the same key, share message and response id, so the
            // new view shows the same form it had before the crash.
            getFormViewHelper().loadForm(getContext(), getFormKey(FormView.this),getShareMessage(FormView.this),getResponseId(FormView.this)).i(new Continuation() {
                @Override
                public Object then(Task task) {
                    // The bridge is set up and the form reloaded before the task result is
                    // checked, so they run on both success and failure.
                    callInitBridge(FormView.this);
                    reloadForm2(FormView.this);
                    // A task that is either faulted or cancelled only shows the load error toast.
                    // The form key and name are left unchanged.
                    if (task.u() || task.w()) {
                        showToast(getContext().getString(StringIds.form_load_error));
                    } else {
                        setFormKey(FormView.this);
                        setCurrentFormName(FormView.this,(String) task.s());
                        String cachedUrl = getCachedUrl(FormView.this);
                        // Both branches make the same call. A missing cached URL is passed on as
                        // null.
                        if(cachedUrl!= null){
                            callShowResult(FormView.this,getFormTitle2(FormView.this),cachedUrl,getResponseKey(FormView.this),isNewFlow(FormView.this));
                        }
                        else{
                            callShowResult(FormView.this,getFormTitle2(FormView.this),null,getResponseKey(FormView.this),isNewFlow(FormView.this));

                        }
                    }
                    return null;
                }
            });



        }
        /**
         * This older callback form still reports errors through callUpdateStep, using the raw code
         * and description.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            callUpdateStep(FormView.this,errorCode,description);


        }
    }

    @Instrumented
    public class PdfUploadReceiver extends ResultReceiver {

        public PdfUploadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // A missing bundle is ignored. The "failed" flag picks the path, and it reads as false
            // when absent.
            if (resultData != null) {

                if (resultData.getBoolean("failed")) {
                    // failed
                    String responseId = resultData.getString("pdfResponseId");
                    LogInstrumentation.d("formview.txt","Id "+responseId);
                    // On failure no URL is passed, only the response id and a failed flag of true.
                    markPdfUploadFailed(FormView.this,responseId,true);

                } else {
                    // success
                    String responseId = resultData.getString("pdfResponseId");
                    LogInstrumentation.d("formview.txt","Id "+responseId);

                    String fileUrl = resultData.getString("pdfUrl");
                    LogInstrumentation.d("formview.txt","videoUrl "+fileUrl);
                    updatePdfResponseState(FormView.this,fileUrl,responseId,false);

                }
            }
        }
    }


    @Instrumented
    public class ContentUploadReceiver extends ResultReceiver {

        public ContentUploadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Results that arrive while recording are dropped and not queued.
            if(isRecording(FormView.this)){
                return;
            }

            if (resultData != null) {

                if (resultData.getBoolean("failed")) {
                    // failed
                    String responseId = resultData.getString("responseId");
                    String contentType = resultData.getString("contentType");
                    String mimeType = resultData.getString("mimeType","");
                    String fileName = resultData.getString("fileName","");
                    String md5 = resultData.getString("md5","");
                    LogInstrumentation.d("md5string", "receiver: "+md5);
                    LogInstrumentation.d("formview.txt","responseId "+responseId);
                    LogInstrumentation.d("formview.txt","contentType "+contentType);
                    // Without a WebView there is nowhere to deliver the result, so it is
                    // discarded.
                    if(getWebView(FormView.this) ==null){ return;}
                    // A non-empty MIME type with a content type other than "imageType" goes to the
                    // content path. Everything else, including a missing MIME type (read as ""),
                    // is treated as an image.
                    if(mimeType!=null && !mimeType.isEmpty() && contentType!=null && !contentType.equalsIgnoreCase("imageType")){
                        // On failure the URL is null and the failed flag is true. The translated
                        // content type is passed along for display.
                        saveContentResponseFor(FormView.this,null,responseId,true,contentType,translateString(FormView.this,contentType),mimeType,fileName);

                    }
                    else{
                        saveImageResponseFor(FormView.this,null,null,responseId,true,contentType,translateString(FormView.this,contentType), md5);
                    }

                } else {
                    // success
                    String responseId = resultData.getString("responseId");
                    String contentType = resultData.getString("contentType");
                    String mimeType = resultData.getString("mimeType","");
                    String fileName = resultData.getString("fileName","");
                    String md5 = resultData.getString("md5","");
                    LogInstrumentation.d("md5string", "receiver: "+md5);
                    LogInstrumentation.d("formview.txt","responseId "+responseId);
                    LogInstrumentation.d("formview.txt","contentType "+contentType);
                    if(getWebView(FormView.this) ==null){ return;}
                    if(mimeType!=null && !mimeType.isEmpty() && contentType!=null && !contentType.equalsIgnoreCase("imageType")){
                        // The URL is read only on success, and it may be null if the bundle lacks
                        // "url".
                        String imageUrl = resultData.getString("url");
                        LogInstrumentation.d("formview.txt","contentUrl "+imageUrl);
                        saveContentResponseFor(FormView.this,imageUrl,responseId,false,contentType,translateString(FormView.this,contentType),mimeType,fileName);
                    }else{
                        String imageUrl = resultData.getString("url");
                        LogInstrumentation.d("formview.txt","contentUrl "+imageUrl);
                        saveImageResponseFor(FormView.this,imageUrl,null,responseId,false,contentType,translateString(FormView.this,contentType), md5);

                    }

                }
            }
        }
    }

    @Instrumented
    public class VideoUploadReceiver extends ResultReceiver {

        public VideoUploadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Video results that arrive while uploading is set are dropped. The WebView check that
            // follows also drops them if no view exists.
            if(isUploading(FormView.this)){ return; }

            if(getWebView(FormView.this) ==null){ return;}

            if (resultData != null) {

                if (resultData.getBoolean("failed")) {
                    // failed
                    String responseId = resultData.getString("videoResponseId");
                    // The md5 value is read but not used on either path.
                    resultData.getString("md5");
                    LogInstrumentation.d("formview.txt","videoId "+responseId);
                    // A failed upload clears the URL by passing null with a failed flag of true.
                    updateVideoResponseState(FormView.this,null,responseId,true);

                } else {
                    // success
                    String responseId = resultData.getString("videoResponseId");
                    resultData.getString("md5");
                    LogInstrumentation.d("formview.txt","videoId "+responseId);

                    // The video URL key differs from the content receiver's "url" key, so senders
                    // must use "videoUrl".
                    String fileUrl = resultData.getString("videoUrl");
                    LogInstrumentation.d("formview.txt","videoUrl "+fileUrl);

                    updateVideoResponseState(FormView.this,fileUrl,responseId,false);

                }
            }
        }
    }

    @Instrumented
    class LoadListener {
        /**
         * Exposed to page scripts. The HTML it receives is only written to the log.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            LogInstrumentation.e("result", html);

        }
    }




}
