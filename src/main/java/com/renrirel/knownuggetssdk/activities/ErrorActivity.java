/*
 * Shows the text of the "error" extra, after installing CrashHandler as the default
 * uncaught-exception handler for every thread in the process.
 */
package com.renrirel.knownuggetssdk.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.utils.CrashHandler;

import base.BaseActivity;

public class ErrorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is installed before the window and layout are set up, so it is already in
        // place when the view is built.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setupWindow(this.getWindow());
        setContentView(ResourceIds2.activity_error);
        TextView errorTV = findViewById(ResourceIds.error_text);
        errorTV.setText(getIntent().getStringExtra("error"));
    }
}
