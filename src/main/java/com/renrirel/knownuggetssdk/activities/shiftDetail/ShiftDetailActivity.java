/*
 * Shows one shift's details and runs the photo capture for clocking in and out. The detail view
 * calls onCheckInClicked or onCheckOutClicked with a callback. The activity stores that callback
 * and opens either the system camera or AttendanceCameraActivity, under request code 101 for in or
 * 201 for out. In onActivityResult it turns a returned thumbnail into JPEG bytes in the static
 * pendingImage, then hands those bytes to the callback inside a start or end event. Back presses
 * set a result for the caller and are passed to the detail view.
 */
package com.renrirel.knownuggetssdk.activities.shiftDetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.activities.attendance.AttendanceCameraActivity;
import com.renrirel.knownuggetssdk.bus.events.EndShiftImageEvent;
import com.renrirel.knownuggetssdk.bus.events.StartShiftImageEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.views.attendance.ShiftCameraCallback;
import com.renrirel.knownuggetssdk.views.attendance.view.ShiftAttendanceView;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail.ShiftDetailView;

import java.io.ByteArrayOutputStream;

import app.shift.adapter.ShiftItemViewHolder;
import base.BaseActivity;

public class ShiftDetailActivity extends BaseActivity implements ShiftDetailView.ShiftDetailViewListener, ShiftAttendanceView.AttendanceViewListener, ShiftAttendanceView.AttendanceViewPermCallbacks, ShiftAttendanceView.ShiftSuccessMessageListener {
    /**
     * Static, so it is shared by all instances and outlives this activity. It starts as an empty
     * array, and within this class it is replaced only when a result carries a Bitmap. Otherwise
     * the previous bytes stay, and those are what the callbacks receive.
     */
    public static byte[] pendingImage = new byte[0];
    /**
     * Set by the latest check-in or check-out click and read in onActivityResult. One field serves
     * both directions, so a later click replaces the earlier callback.
     */
    private ShiftCameraCallback cameraCallback;
    private ShiftDetailView shiftDetailView;
    private String pageType = "";
    public boolean isFromShiftList = false;
    public boolean isFromSuperHome = false;
    private String userId;
    private boolean isKiosk;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds2.c0);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ShiftListItem shiftListItem = (ShiftListItem) bundle.getSerializable("shiftListItem");
            // getString yields null when the key is absent, which replaces the empty default. Both
            // getBoolean calls fall back to false.
            pageType = bundle.getString("pageType");
            isFromShiftList = bundle.getBoolean("isFromShiftList");
            isFromSuperHome = bundle.getBoolean("isFromSuperHome", false);
            userId = bundle.getString("userId");
            isKiosk = bundle.getBoolean("isKiosk", false);
            // The flags and ids are read first because bindShiftDetail passes them to the view.
            // With no extras none of this runs and the view stays unbound.
            bindShiftDetail(shiftListItem);
            ShiftItemViewHolder.detachAllAttendanceViews();
        }
    }

    private void bindShiftDetail(ShiftListItem shiftDetail) {
        shiftDetailView = (ShiftDetailView) findViewById(ResourceIds.ti);
        if (shiftDetailView != null) {
            shiftDetailView.setShiftDetail(shiftDetail, pageType, isFromShiftList, userId, isKiosk);
        }
    }

    public void onCheckInClicked(Context context, boolean isCheckIn, ShiftCameraCallback callback) {
        cameraCallback = callback;
        // One shared preference flag picks the camera for both directions. When true, the system
        // capture intent is used, which returns a small thumbnail Bitmap in the "data" extra.
        // Otherwise the in-app camera screen opens with is_check_in set to true.
        if (PrefsStore.getBooleanPref(this, "KNOW_CAM_PREF", "isNativeCamera", false)) {
            startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), 101);
        } else {
            Intent cameraIntent = new Intent(this, AttendanceCameraActivity.class);
            cameraIntent.putExtra("is_check_in", true);
            startActivityForResult(cameraIntent, 101);
        }
    }

    public void onCheckOutClicked(Context context, boolean isCheckOut, ShiftCameraCallback callback) {
        cameraCallback = callback;
        if (PrefsStore.getBooleanPref(this, "KNOW_CAM_PREF", "isNativeCamera", false)) {
            startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), 201);
            return;
        }
        Intent cameraIntent = new Intent(this, AttendanceCameraActivity.class);
        cameraIntent.putExtra("is_check_in", false);
        startActivityForResult(cameraIntent, 201);
    }

    public String getApiKey() {
        // Returns an empty string when no key is stored under KNOW_SDK/apikey.
        return PrefsStore.getStringPref(getApplicationContext(), "KNOW_SDK", "apikey", "");
    }

    public void openPermSettings() {
        // Opens the system app-details page for this package, where the user can grant permissions
        // by hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
        intent.addCategory("android.intent.category.DEFAULT");
        startActivity(intent);
    }

    public void requestCamPerm() {
        // Codes 113 (camera), 112 (location) and 114 (both) let a permission result handler tell
        // the requests apart. Location requests ask for fine and coarse together.
        requestPermissions(new String[]{"android.permission.CAMERA"}, 113);
    }

    public void requestLocPerm() {
        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 112);
    }

    public void requestLocCamPerm() {
        requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 114);
    }

    public void onCloseClicked() {
        finish();
    }

    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Only RESULT_OK is handled, so a cancelled capture neither shows the toast nor calls
        // back.
        if (responseCode == RESULT_OK) {
            if (intent != null) {
                // Runs before the direction handlers so they pass on the bytes from this result
                // when it holds a Bitmap. A null intent skips it, and the handler then shows its
                // toast instead.
                readCapturedImage(intent);
            }
            // The request code picks the direction: 101 comes from onCheckInClicked and 201 from
            // onCheckOutClicked. Any other code with RESULT_OK only refreshes pendingImage.
            if (requestCode == 101) {
                handleCheckInResult(intent, 101);
            } else if (requestCode == 201) {
                handleCheckOutResult(intent, 201);
            }
        }
    }

    private static void readCapturedImage(Intent result) {
        Bundle extras = result.getExtras();
        Object data = extras != null ? extras.get("data") : null;
        if (data instanceof Bitmap) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) data).compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Compressed at quality 100; the whole output buffer becomes the new shared
            // pendingImage.
            pendingImage = out.toByteArray();
        }
    }

    private void handleCheckInResult(Intent shiftImage, int requestCode) {
        if (shiftImage == null) {
            Toast.makeText(getApplicationContext(), "Take picture to checkin", Toast.LENGTH_SHORT).show();
        } else if (pendingImage != null && requestCode == 101 && cameraCallback != null) {
            cameraCallback.onShiftClockIn(new StartShiftImageEvent(pendingImage));
        }
    }

    private void handleCheckOutResult(Intent shiftImage, int requestCode) {
        if (shiftImage != null) {
            if (pendingImage != null && requestCode == 201 && cameraCallback != null) {
                cameraCallback.onShiftClockOut(new EndShiftImageEvent(pendingImage));
            }
            return;
        }
        Toast.makeText(getApplicationContext(), "Take picture to checkout", Toast.LENGTH_SHORT).show();
    }

    /**
     * Callers that did not open this screen from the super home get RESULT_OK, which they can
     * use to refresh.
     */
    public void onBackPressed() {
        if (!isFromSuperHome) {
            setResult(RESULT_OK);
        }
        // When the detail view exists it handles the back press and super.onBackPressed is not
        // called here, so whether the activity finishes depends on that view. The result set above
        // is in place either way.
        if (shiftDetailView != null) {
            shiftDetailView.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public void onViewHistoryClicked(User user, boolean isKiosk, boolean isAttendanceText, String pageType) {
    }

    public void onMyShiftDrop() {
        // Both list actions leave through onBackPressed, so callers that did not come from the
        // super home still receive RESULT_OK.
        onBackPressed();
    }

    public void onOpenShiftAccept() {
        onBackPressed();
    }
}
