package com.renrirel.knownuggetssdk.activities.form;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.views.forms.FormView;

import java.io.File;

import base.BaseActivity;

/**
 * Shares a form as a PDF (written from its callers: FormView's htmlPreview, PdfPageClient and
 * PdfSaveCallback). The page that FormView hands over in FormDataHolder is loaded into a web view;
 * once it has rendered, PdfPageClient prints it to a PDF file and PdfSaveCallback brings the file
 * back here, where it goes to the share sheet.
 */
public class FormPdfShareActivity extends BaseActivity {

    public WebView webView;
    public Activity hostActivity;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_pdf_share);
        setupWindow(getWindow());
        hostActivity = this;
        webView = findViewById(R.id.pdfWebView);
        progressBar = findViewById(R.id.pdfProgress);
        String page = FormView.FormDataHolder.getFormPreviewData();
        if (page == null) {
            finish();
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PdfPageClient(this));
        webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    }

    public void dismissProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /** Offers the printed PDF to the apps that can receive it, then closes. */
    public void onPdfReady(File pdfFile) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", pdfFile);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, null));
        finish();
    }
}
