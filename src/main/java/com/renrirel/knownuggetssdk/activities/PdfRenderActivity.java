/*
 * Shows a PDF, whose address comes in the launching intent's "url" extra, inside a PdfRenderView,
 * and reacts to the permission results this screen receives. onCreate reads the
 * "isDisableDownload" extra and passes it with the URL to the view. It then either adds
 * FLAG_SECURE to the window, when download is disabled, or runs the base activity's default view
 * setup. A result batch containing any denied permission leads to one explanatory dialog.
 */
package com.renrirel.knownuggetssdk.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.customViews.PdfRenderView;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;

import base.BaseActivity;

public class PdfRenderActivity extends BaseActivity {

    PdfRenderView renderView;
    ProgressBar progressBar;

    /**
     * Intent extra key read in onCreate. When its boolean is true the window also gets FLAG_SECURE
     * and initDefaultViews is skipped; a missing extra counts as false.
     */
    public static String disableDownloadKey = "isDisableDownload";

    /**
     * Must run after setContentView, since both lookups search the inflated layout.
     */
    private void initViews() {
        renderView = (PdfRenderView) findViewById(R.id.pdf_render_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * Marks the window as secure (FLAG_SECURE) so its content can't be captured in screenshots or recordings.
     */
    protected void applySecureFlag(Window window) {
        if (window != null) {
            try {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } catch (Exception e) {
                // If setting the flag fails, the failure is only logged and the screen still
                // opens.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecureWindow(getWindow());

        setContentView(R.layout.activity_pdf_render);
        initViews();

        Intent intent = getIntent();

        boolean disableDownload = intent.getBooleanExtra(disableDownloadKey, false);

        // With no "url" extra the view gets no document, but the download flag below is still
        // honoured.
        if (intent.getStringExtra("url") != null) {
            renderView.loadPdf(intent.getStringExtra("url"), disableDownload);
        }
        if(disableDownload) {
            applySecureFlag(getWindow());
        }
        else {
            initDefaultViews();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the first denied entry, so the user sees at most one dialog per result, with
        // the request code passed along. An empty grantResults array shows nothing.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                PermissionDialogHelper.alertUserForPermission(PdfRenderActivity.this, requestCode);
                break;
            }
        }
    }
}
