/*
 * Full-screen image pager fed by intent extras: image URLs or base64 data strings, optional MIME
 * types per page, a gif flag, a start position and toggles for the rotate and download controls.
 * onCreate fills imageUrls and mediaTypes and hands ImageCarousel an ImageListener. The carousel
 * then calls back per page to load, rotate or download the image at that index. Saving first
 * checks storage permission, then decodes base64 data straight into Downloads/Know or passes a URL
 * to MediaSaver. A denied storage request with code 1235 triggers a follow-up permission alert.
 */
package com.renrirel.knownuggetssdk.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrirel.knownuggetssdk.customViews.fresco.FrescoImageView;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.GifImageView;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.MediaSaver;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarousel;
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener;
import com.renrirel.knownuggetssdk.views.forms.FormView;

import base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CarouselActivity extends BaseActivity {
    /**
     * Indices line up with carousel pages; mediaTypes is a parallel list of MIME types, and
     * positions it does not cover show as static images.
     */
    ArrayList imageUrls = new ArrayList();
    ArrayList mediaTypes=new ArrayList();

    // Base64 data is written straight to Downloads/Know, anything else is handed to MediaSaver
    private void saveImage(Context context, String dataString) {
        // Without storage permission the dialog is shown and nothing is saved, so the user has to
        // tap download again after granting.
        if (!PermissionDialogHelper.checkStoragePermission(context)) {
            new PermissionDialogHelper.Builder(context)
                    .setStoragePermission(true)
                    .build().showPermissionAlertDialog(context, context.getString(ResourceIds3.storage_permission_message));
            return;
        }
        // Any string containing "base64" is treated as a data URI, and only the part after the
        // first comma is decoded, e.g. "data:image/jpeg;base64,<payload>" gives <payload>.
        if (dataString != null && dataString.contains("base64")) {
            // The millisecond timestamp keeps names distinct; the extension is .jpg whatever the
            // decoded bytes are.
            String fileName = "/" + Environment.DIRECTORY_DOWNLOADS + "/Know/" + "image" + System.currentTimeMillis() + ".jpg";
            try {
                File root = Environment.getExternalStorageDirectory();
                File mediaFile = new File(root + fileName);
                // Creates Downloads/Know when it is missing; the mkdirs result is not checked.
                mediaFile.getParentFile().mkdirs();
                if (mediaFile.exists()) {
                    mediaFile.delete();
                }
                FileOutputStream fOutputStream = new FileOutputStream(mediaFile);
                String inmg = dataString.substring(dataString.indexOf(",") + 1);
                // Flag 0 is Base64.DEFAULT.
                byte[] b = Base64.decode(inmg, 0);
                fOutputStream.write(b);
                fOutputStream.close();
                Toast.makeText(context, ResourceIds3.image_saved, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (dataString != null) {
            MediaSaver.downloadImage(context, dataString);
            // The toast announces that the download started, not that it finished.
            Toast.makeText(context, ResourceIds3.downloading, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow(getWindow());
        setContentView(ResourceIds2.activity_carousel);

        // Without a "urls" extra the layout stays empty and the carousel is never configured.
        if (getIntent() == null || getIntent().getStringArrayListExtra("urls") == null) {
            return;
        }
        // Starts from the form holder's list and replaces it only with a non-empty "urls" extra,
        // so an empty extra keeps the holder's images.
        imageUrls = FormView.FormDataHolder.getImageUrls();
        if (getIntent().getStringArrayListExtra("urls") != null &&
                getIntent().getStringArrayListExtra("urls").size() > 0) {
            imageUrls = getIntent().getStringArrayListExtra("urls");
        }
        if (getIntent().getStringArrayListExtra("type") != null &&
                getIntent().getStringArrayListExtra("type").size() > 0) {
            mediaTypes = getIntent().getStringArrayListExtra("type");
        }
        // isGif is passed negated to both loaders below.
        final boolean isGif=getIntent().getBooleanExtra("isGif",false);
        ImageCarousel carousel =
                findViewById(ResourceIds.image_carousel);
        // hideRotateTool hides the rotation and download controller, while disableDownload below
        // hides only the download control.
        boolean hideTool = getIntent().getBooleanExtra("hideRotateTool", false);
        if (hideTool) {
            carousel.hideRotationDonwloadController();
        }

        carousel.setImageListener(new ImageListener() {
            @Override
            public void downloadImage(int pos, ImageView img) {
                if (NetworkUtils.isNetworkConnected(img.getContext())) {
                    // A null entry at pos, or an empty list, shows "not available" instead of
                    // saving.
                    if ((imageUrls != null && imageUrls.get(pos) == null) || imageUrls.isEmpty()) {
                        Toast.makeText(img.getContext(), ResourceIds3.image_not_available, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    saveImage(img.getContext(), (String) imageUrls.get(pos));
                } else {
                    Toast.makeText(img.getContext(), ResourceIds3.no_internet, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void rotateImage(int pos, float rotation, ImageView img) {
                try {
                    // A failed cast or load is logged, and that rotation simply does not apply.
                    ImageLoaderUtils.loadRotatedImage((FrescoImageView) img, (String) imageUrls.get(pos), rotation,!isGif);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void setImageForPosition(int pos, ImageView imageView, FrameLayout frameLayout) {
                // Child 1 of the page frame is the gif view; it is shown for image/gif and hidden
                // otherwise so a reused page does not keep a previous gif on top.
                if (mediaTypes != null && mediaTypes.size() > pos && mediaTypes.get(pos).equals("image/gif")) {
                    frameLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    ((GifImageView) frameLayout.getChildAt(1)).loadGif((String) imageUrls.get(pos), CarouselActivity.this);

                } else {
                    frameLayout.getChildAt(1).setVisibility(View.GONE);
                    ImageLoaderUtils.loadBase64OrUrl((FrescoImageView) imageView, (String) imageUrls.get(pos),!isGif);
                }
            }
        }, true);

        carousel.hideDownLoad(getIntent().getBooleanExtra("disableDownload", false));
        // The page count comes from the list size, and paging starts at "POS", which defaults to
        // 0.
        if (imageUrls != null)
            carousel.setPageCount(imageUrls.size(), getIntent().getIntExtra("POS", 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from a cancelled request, also counts as a denial and
        // triggers the alert.
        if (requestCode == 1235 && !(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            PermissionDialogHelper.alertUserForPermission(this, 1235);
        }
    }
}
