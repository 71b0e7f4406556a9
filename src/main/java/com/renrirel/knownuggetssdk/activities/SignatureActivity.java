/*
 * Lets the user draw a signature on a SignatureView and returns it to the caller. Clear wipes the
 * canvas. Save passes the drawn bitmap to BitmapUtils.bitmapToBase64Scaled with 320 and 240, then
 * finishes with RESULT_OK and the resulting string in the "sign_str" extra. The toolbar's up arrow
 * is routed to onBackPressed.
 */
package com.renrirel.knownuggetssdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.views.signature.SignatureView;

import base.BaseActivity;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private SignatureView signatureView;
    private Button clearButton;
    private Button saveButton;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecureWindow(getWindow());
        setContentView(R.layout.activity_signature);
        // initViews must come before setupToolbar, which reads the toolbar field that initViews
        // sets.
        initViews();
        setupToolbar();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        clearButton = findViewById(R.id.clearButton);
        saveButton = findViewById(R.id.saveButton);
        signatureView = findViewById(R.id.signatureView);

        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        clearButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void clearSignature() {
        if (signatureView != null) {
            signatureView.clearCanvas();
        }
    }

        private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_text));
        // Setting the title and up arrow is skipped when no action bar was installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.signature_upper);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void onSaveClicked() {
        // If signatureView is missing, the screen stays open and no result is set.
        if (signatureView != null) {
            Bitmap bitmap = signatureView.getSignatureBitmap();
            // The encoded string, not the bitmap, is what travels back in the result intent.
            String sign_str = BitmapUtils.bitmapToBase64Scaled(bitmap,320,240);
            Intent signIntent = new Intent();
            signIntent.putExtra("sign_str", sign_str);
            setResult(Activity.RESULT_OK, signIntent);
            finish();
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId()== R.id.clearButton) {
            clearSignature();
        } else if (view.getId()==R.id.saveButton) {
            onSaveClicked();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in setupToolbar; any other item falls through
        // to the base class.
        if (id==android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
