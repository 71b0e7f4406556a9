/*
 * Shows a single badge. The attribute constructor binds the hosting Context as its listener,
 * inflates the dialog layout and looks up the image, title, description and dismiss views.
 * initBadgeView then fills those views, and tapping dismiss calls badgeDismiss on the host, which
 * handles closing the dialog.
 */
package com.renrirel.knownuggetssdk.views.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutResources;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

public class BadgeDialogView extends RelativeLayout {


    /**
     * The hosting Context itself, cast to the callback interface; only the two-argument
     * constructor sets it.
     */
    private OnInteractionListener listener;

    private SimpleDraweeView badgeImage;
    private TextView titleView;
    private TextView descriptionView;
    private TextView dismissButton;


    /**
     * Inflates no layout and binds no listener, so the view fields stay null and initBadgeView
     * needs an instance built through the attribute constructor.
     */
    public BadgeDialogView(Context context) {
        super(context);
    }

    public BadgeDialogView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any host Context that does not implement OnInteractionListener fails during construction
        // with a RuntimeException.
        if (context instanceof BadgeDialogView.OnInteractionListener) {
            listener = (BadgeDialogView.OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFeedInteractionListener");
        }

        LayoutInflater.from(getContext()).inflate(LayoutResources.badge_dialog_view, this, true);


        badgeImage = (SimpleDraweeView) findViewById(ResourceIds.badge_image);
        titleView = (TextView) findViewById(ResourceIds.badge_title);
        descriptionView = (TextView) findViewById(ResourceIds.badge_description);
        dismissButton = (TextView) findViewById(ResourceIds.badge_dismiss);


        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.badgeDismiss();
            }
        });


    }


    /**
     * Expects the layout to be inflated already; the image download and display are left to
     * ImageLoaderUtils.
     */
    public void initBadgeView(String imageUrl, String title, String description) {
        ImageLoaderUtils.loadImage(badgeImage, imageUrl);
        descriptionView.setText(description);
        titleView.setText(title);
    }


    public interface OnInteractionListener {
        void badgeDismiss();
    }
}
