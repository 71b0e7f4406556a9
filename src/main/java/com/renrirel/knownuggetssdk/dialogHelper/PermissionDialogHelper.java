/*
 * Shows permission dialogs built from one shared custom layout and asks Android for runtime
 * permissions through ActivityCompat. A caller sets flags for location, audio, storage, camera and
 * Bluetooth, plus a one-time flag, on Builder and gets a helper. showPermissionAlertDialog shows a
 * row for each flag; its button requests the matching permissions under a request code picked by
 * getPermissionCode. The static alertUserForPermission takes one of those codes and shows the same
 * layout with a button that opens the app's settings page. A one-time request that is declined
 * stores a boolean through PrefsStore, and while it is set that helper's dialog is not shown
 * again.
 */
package com.renrirel.knownuggetssdk.dialogHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class PermissionDialogHelper {

    /**
     * Copied from the Builder at construction. These flags decide which rows the dialog shows,
     * which permissions its button requests, and which code getPermissionCode returns.
     */
    private boolean mLocationPermission, mAudioPermission, mStoragePermission, mCameraPermission, mBlueToothPermission;
    /**
     * When true, showPermissionAlertDialog does nothing once the stored one-time flag is set, and
     * the cancel button sets that flag. The check does not look at which permission flags are set,
     * so it also blocks dialogs that do not ask for location.
     */
    private boolean oneTimeRequest;

    /**
     * Returns true only when both the scan and connect permissions are granted; below API 31 they
     * do not exist, so it always returns true there.
     */
    public static boolean checkBluetoothPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < 31;
    }

    /**
     * Copies each Builder flag, so changing the Builder after build() does not affect this
     * instance.
     */
    private PermissionDialogHelper(Builder builder) {
        this.mAudioPermission = builder.audioPermission;
        this.mCameraPermission = builder.cameraPermission;
        this.mStoragePermission = builder.storagePermission;
        this.mLocationPermission = builder.locationPermissionSet;
        this.mBlueToothPermission = builder.bluetoothPermission;
        this.oneTimeRequest = builder.oneTimeRequest;
    }

    /**
     * Every flag starts false, so only the permissions a caller turns on are shown and requested.
     */
    public static class Builder {
        private Context context;
        private boolean locationPermissionSet = false;
        private boolean audioPermission = false;
        private boolean storagePermission = false;
        private boolean cameraPermission = false;
        private boolean bluetoothPermission = false;
        private boolean oneTimeRequest = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOneTimeRequest(boolean oneTimeRequest) {
            this.oneTimeRequest = oneTimeRequest;
            return this;
        }

        public Builder setLocationPermission(boolean locationPermissionSet) {
            this.locationPermissionSet = locationPermissionSet;
            return this;
        }

        public Builder setAudioPermission(boolean audioPermission) {
            this.audioPermission = audioPermission;
            return this;
        }

        public Builder setStoragePermission(boolean storagePermission) {
            this.storagePermission = storagePermission;
            return this;
        }

        public Builder setCameraPermission(boolean cameraPermission) {
            this.cameraPermission = cameraPermission;
            return this;
        }

        public Builder setBluetoothPermission(boolean bluetoothPermission) {
            this.bluetoothPermission = bluetoothPermission;
            return this;
        }

        /**
         * Each call returns a new helper holding the Builder's flags as they are at that moment.
         */
        public PermissionDialogHelper build() {
            return new PermissionDialogHelper(this);
        }
    }

    /**
     * Request codes passed to requestPermissions and handed back to alertUserForPermission, which
     * matches them by equality, so they must stay distinct. The three paired codes (1238 to 1240)
     * make the settings dialog list only the permissions of the pair that are still missing.
     */
    public interface PermissionConstants {
        int LOCATION_PERMISSION_CODE = 1234;
        /**
         * Returned by getPermissionCode only for a one-time location request;
         * alertUserForPermission answers it by storing the flag instead of showing a dialog.
         */
        int LOCATION_PERMISSION_ONE_TIME_CODE=12341;
        int STORAGE_PERMISSION_CODE = 1235;
        int AUDIO_PERMISSION_CODE = 1236;
        int CAMERA_PERMISSION_CODE = 1237;
        int CAMERA_STORAGE_CODE = 1238;
        int AUDIO_STORAGE_CODE = 1239;
        int LOCATION_CAERMA_CODE = 1240;
        int BLUETOOTH_PERMISSION_CODE=1250;
    }

    /**
     * Shows a settings dialog whose visible rows depend on permissioncode. A code that matches no
     * constant makes no row visible here, but the dialog is still shown.
     */
    public static void alertUserForPermission(Context context, int permissioncode) {

        // Stores the one-time flag and shows nothing, so any later showPermissionAlertDialog call
        // with oneTimeRequest set is skipped.
        if (permissioncode== PermissionConstants.LOCATION_PERMISSION_ONE_TIME_CODE){
            setOnetimeLocationPref(context);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with a null parent because the AlertDialog supplies the parent when the view is
        // passed to setView.
        @SuppressLint("InflateParams") View deleteDialogView = factory.inflate(R.layout.t_s_permission_alert_dialog, null);

        TextView mCancelText = deleteDialogView.findViewById(R.id.cancel_text);
        TextView mMessageText = deleteDialogView.findViewById(R.id.message_text);
        LinearLayout mPermissionLocation = deleteDialogView.findViewById(R.id.location_permission);
        LinearLayout mPermissionCamera = deleteDialogView.findViewById(R.id.camera_permission);
        LinearLayout mPermissionStorage = deleteDialogView.findViewById(R.id.storage_permission);
        LinearLayout mPermissionAudio = deleteDialogView.findViewById(R.id.audio_permission);
        LinearLayout mPermissionBluetooth = deleteDialogView.findViewById(R.id.bluetooth_permission);
        Button mSetting = deleteDialogView.findViewById(R.id.settings);

        mSetting.setText(context.getString(R.string.settings));
        mCancelText.setText(context.getString(R.string.cancel));
        mMessageText.setText(R.string.permission_settings_message);

        // A single-permission code shows its row without checking whether the permission is now
        // granted. The paired codes check each permission first: for CAMERA_STORAGE_CODE with
        // camera granted and storage denied, only the storage row is shown. On API 33 and above
        // checkStoragePermission returns true, so paired codes never show the storage row there.
        if (permissioncode == PermissionConstants.LOCATION_PERMISSION_CODE) {

            mPermissionLocation.setVisibility(View.VISIBLE);
        } else if (permissioncode == PermissionConstants.CAMERA_PERMISSION_CODE) {

            mPermissionCamera.setVisibility(View.VISIBLE);
        } else if (permissioncode == PermissionConstants.STORAGE_PERMISSION_CODE) {

            mPermissionStorage.setVisibility(View.VISIBLE);
        } else if (permissioncode == PermissionConstants.AUDIO_PERMISSION_CODE) {

            mPermissionAudio.setVisibility(View.VISIBLE);
        } else if (permissioncode == PermissionConstants.BLUETOOTH_PERMISSION_CODE) {

            mPermissionBluetooth.setVisibility(View.VISIBLE);
        } else if (permissioncode == PermissionConstants.CAMERA_STORAGE_CODE) {
            if (!checkCameraPermission(context)) {
                mPermissionCamera.setVisibility(View.VISIBLE);
            }
            if (!checkStoragePermission(context)) {
                mPermissionStorage.setVisibility(View.VISIBLE);
            }
        } else if (permissioncode == PermissionConstants.AUDIO_STORAGE_CODE) {
            if (!checkAudioPermission(context)) {
                mPermissionAudio.setVisibility(View.VISIBLE);
            }
            if (!checkStoragePermission(context)) {
                mPermissionStorage.setVisibility(View.VISIBLE);
            }
        } else if (permissioncode == PermissionConstants.LOCATION_CAERMA_CODE) {
            if (!checkLocationPermission(context)) {
                mPermissionLocation.setVisibility(View.VISIBLE);
            }
            if (!checkCameraPermission(context)) {
                mPermissionCamera.setVisibility(View.VISIBLE);
            }
        }

        builder.setView(deleteDialogView);
        AlertDialog dialog = builder.create();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The no-title feature is requested before show(), because a window feature cannot
                // be requested after the dialog's content is installed. Listeners and show() sit
                // inside the window null check, so nothing is displayed if the window is null.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                // Opens this app's system settings page so the user can grant the permission there
                mSetting.setOnClickListener(v -> {
                    if (context != null) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        context.startActivity(intent);
                    }
                    // Dismissed after the settings intent is started, so the dialog does not stay
                    // open underneath the settings screen.
                    dialog.dismiss();
                });
                mCancelText.setOnClickListener(v -> dialog.dismiss());
                dialog.show();
            }
        }


    }

    /**
     * Casts the context to Activity, so a non-Activity context throws ClassCastException here. The
     * result comes back to that activity's onRequestPermissionsResult with the same
     * permissioncode.
     */
    private static void askPermission(Context context, String[] permissiontype, int permissioncode) {

        ActivityCompat.requestPermissions((Activity) context, permissiontype, permissioncode);

    }

    /**
     * Requests the write and read storage pair together under STORAGE_PERMISSION_CODE.
     */
    private static void askStoragePermission(Context context) {

        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PermissionConstants.STORAGE_PERMISSION_CODE);

    }

    private static void askAudioPermission(Context context) {

        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, PermissionConstants.AUDIO_PERMISSION_CODE);

    }

    private static void askCameraPermission(Context context) {

        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, PermissionConstants.CAMERA_PERMISSION_CODE);

    }

    private static void askLocationPermission(Context context) {

        // Asks for both fine and coarse location because checkLocationPermission needs both to be
        // granted.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionConstants.LOCATION_PERMISSION_CODE);

    }

    /**
     * Returns true only when RECORD_AUDIO is granted.
     */
    public static boolean checkAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCameraPermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA);
    }

    /**
     * Requires both fine and coarse location. If a user grants only approximate location, this
     * returns false.
     */
    public static boolean checkLocationPermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // On API 33 and above the storage permissions are always treated as granted
    public static boolean checkStoragePermission(Context context) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) || Build.VERSION.SDK_INT >= 33;
    }

    /**
     * Maps the instance flags to one request code, and the first matching branch wins. For
     * example, camera plus storage plus location gives CAMERA_STORAGE_CODE, and location plus
     * camera gives CAMERA_PERMISSION_CODE; LOCATION_CAERMA_CODE is never produced here. With no
     * flags set it returns 0.
     */
    private int getPermissionCode() {

        if (mCameraPermission && mStoragePermission) {
            return PermissionDialogHelper.PermissionConstants.CAMERA_STORAGE_CODE;
        } else if (mAudioPermission && mStoragePermission) {
            return PermissionDialogHelper.PermissionConstants.AUDIO_STORAGE_CODE;
        } else if (mAudioPermission) {
            return PermissionDialogHelper.PermissionConstants.AUDIO_PERMISSION_CODE;
        } else if (mCameraPermission) {
            return PermissionDialogHelper.PermissionConstants.CAMERA_PERMISSION_CODE;
        } else if (mStoragePermission) {
            return PermissionDialogHelper.PermissionConstants.STORAGE_PERMISSION_CODE;
        } else if (mLocationPermission&&oneTimeRequest) {
            return PermissionDialogHelper.PermissionConstants.LOCATION_PERMISSION_ONE_TIME_CODE;
        }  else if (mLocationPermission) {
            return PermissionDialogHelper.PermissionConstants.LOCATION_PERMISSION_CODE;
        } else if (mBlueToothPermission) {
            return PermissionDialogHelper.PermissionConstants.BLUETOOTH_PERMISSION_CODE;
        } else {
            return 0;
        }
    }

    public static boolean getOnetimeLocationPref(Context context){
        // Reads the stored one-time flag, which defaults to false until setOnetimeLocationPref has
        // run.
        return PrefsStore.getBooleanPref(context,"KNOW_SDK","LOCATION_REQUEST_DISABLE",false);
    }

    public static void setOnetimeLocationPref(Context context){
        // Always writes true; this class never sets it back to false.
        PrefsStore.putBooleanPref(context,"KNOW_SDK","LOCATION_REQUEST_DISABLE",true);
    }

    /**
     * Shows the request dialog unless this is a one-time request that was already declined or
     * answered through alertUserForPermission. The message is supplied by the caller, and rows
     * follow the instance flags.
     */
    public void showPermissionAlertDialog(Context context, String message) {
        if(!(oneTimeRequest&&getOnetimeLocationPref(context))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater factory = LayoutInflater.from(context);
            @SuppressLint("InflateParams") View deleteDialogView = factory.inflate(R.layout.t_s_permission_alert_dialog, null);

            TextView mMessageText = deleteDialogView.findViewById(R.id.message_text);
            TextView mCancelText = deleteDialogView.findViewById(R.id.cancel_text);
            LinearLayout mPermissionLocation = deleteDialogView.findViewById(R.id.location_permission);
            LinearLayout mPermissionStorage = deleteDialogView.findViewById(R.id.storage_permission);
            LinearLayout mPermissionAudio = deleteDialogView.findViewById(R.id.audio_permission);
            LinearLayout mPermissionCamera = deleteDialogView.findViewById(R.id.camera_permission);
            LinearLayout mPermissionBluetooth = deleteDialogView.findViewById(R.id.bluetooth_permission);
            Button mAllow = deleteDialogView.findViewById(R.id.settings);

            mMessageText.setText(message);

            // Each flag shows its own row on its own, so several rows can be visible at once,
            // unlike the single-row codes in alertUserForPermission.
            if (mLocationPermission) {
                mPermissionLocation.setVisibility(View.VISIBLE);
            }
            if (mStoragePermission) {
                mPermissionStorage.setVisibility(View.VISIBLE);
            }
            if (mAudioPermission) {
                mPermissionAudio.setVisibility(View.VISIBLE);
            }
            if (mCameraPermission) {
                mPermissionCamera.setVisibility(View.VISIBLE);
            }
            if (mBlueToothPermission) {
                mPermissionBluetooth.setVisibility(View.VISIBLE);
            }

            builder.setView(deleteDialogView);
            AlertDialog dialog = builder.create();
            if (dialog != null) {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // Back presses and taps outside do not dismiss the dialog, so the user has to
                    // press one of the two buttons. That keeps the cancel button, which stores the
                    // one-time flag, as the only way to decline.
                    dialog.setCancelable(false);
                    // Dismisses first, then builds the permission list in a fixed order: location
                    // (two), camera, storage (two), audio, Bluetooth (two). For example, location
                    // plus camera requests [COARSE, FINE, CAMERA] under CAMERA_PERMISSION_CODE.
                    // With no flags set, an empty array is requested with code 0.
                    mAllow.setOnClickListener(v -> {
                        dialog.dismiss();
                        List<String> permissions = new ArrayList<>();
                        if (mLocationPermission) {
                            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

                        }
                        if (mCameraPermission) {
                            permissions.add(Manifest.permission.CAMERA);
                        }
                        if (mStoragePermission) {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (mAudioPermission) {
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                        }
                        if (mBlueToothPermission) {
                            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                        }
                        String[] permissionArray = permissions.toArray(new String[0]);
                        // Sends the code from getPermissionCode, so the activity's result callback
                        // can pass it on to alertUserForPermission when a permission is denied.
                        PermissionDialogHelper.requestPermissions(context, permissionArray, getPermissionCode());
                    });
                    // Declining a one-time request stores a flag so the dialog is not shown again
                    mCancelText.setOnClickListener(v ->  {
                        dialog.dismiss();
                        if(oneTimeRequest)
                            setOnetimeLocationPref(context);
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Gives other classes in this package the Activity-based request that askPermission performs.
     */
    static void requestPermissions(Context context, String[] permissions, int requestCode) {
        PermissionDialogHelper.askPermission(context, permissions, requestCode);
    }

}
