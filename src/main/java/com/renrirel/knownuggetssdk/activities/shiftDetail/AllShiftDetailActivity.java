/*
 * Shows one shift item passed in the launch intent under "shiftItem". The item is handed to the
 * detail view in onCreate and again in each onResume whenever both exist. Only successful activity
 * results are forwarded to that view.
 */
package com.renrirel.knownuggetssdk.activities.shiftDetail;

import android.content.Intent;
import android.os.Bundle;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.AllShiftItem;
import com.renrirel.knownuggetssdk.views.shiftSchedule.allShift.detailview.AllShiftDetailView;

import base.BaseActivity;

public class AllShiftDetailActivity extends BaseActivity {
    AllShiftDetailView allShiftDetailView;
    AllShiftItem allShiftItem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.a);
        allShiftDetailView = (AllShiftDetailView) findViewById(ResourceIds.A);
        allShiftItem = (AllShiftItem) getIntent().getExtras().get("shiftItem");
        if (!(allShiftItem == null || allShiftDetailView == null)) {
            allShiftDetailView.setShiftItem(allShiftItem);
        }
        setupBaseActivity();
    }

    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Cancelled or failed results never reach the detail view.
        if (allShiftDetailView != null && responseCode == RESULT_OK) {
            allShiftDetailView.onActivityResult(requestCode, responseCode, intent);
        }
    }

    protected void onResume() {
        super.onResume();
        // On first launch onResume follows onCreate, so setShiftItem runs twice. Later resumes,
        // such as coming back from a screen the view opened, redraw the same stored item.
        if (!(allShiftDetailView == null || allShiftItem == null)) {
            allShiftDetailView.setShiftItem(allShiftItem);
        }
    }
}
