/*
 * Shows one incident's details in a scrolling view and opens the incident's media when the action
 * button is tapped. init inflates the layout, binds the text views, then reads a serialized Nugget
 * and User from the hosting activity's starter intent. Only a present nugget triggers populateAll,
 * so every populate method and openPayload rely on nugget being set. Most fields get either the
 * nugget's value or a placeholder string. The nugget's type string drives both the button's label
 * and visibility and which payload a click opens: audio in a dialog, images in a carousel
 * activity, or video in a player activity, with audio and video first requiring a network
 * connection.
 */
package com.renrirel.knownuggetssdk.views.incidentReporting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.activities.VideoPlayerActivity;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.StringResourceIds;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import app.audio.AudioPlayerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class IncidentDetailView extends ScrollView implements View.OnClickListener {

    private TextView incidentTypeView;
    private TextView nameView;
    private TextView createdAtView;
    private TextView statusView;
    private TextView notesView;
    private TextView locationView;
    private TextView resolvedByView;
    private TextView commentView;
    private Nugget nugget;
    private User user;
    private IncidentDetailViewListener listener;
    private TextView actionButton;

    /**
     * These four values are compared case-insensitively against nugget.getType() in both
     * updateActionButton and openPayload, so a type matching none of them gets no button change
     * and no click action.
     */
    private final String textOnlyType = "incident-text-only";
    private final String audioOnlyType = "incident-audio-only";
    private final String videoOnlyType = "incident-video-only";
    private final String imageTextType = "incident-image-text";

    /**
     * init casts the context to this interface, so the hosting context must implement it or
     * construction throws ClassCastException.
     */
    public interface IncidentDetailViewListener {

    }

    public IncidentDetailView(Context context) {
        super(context);
        init(context, null);
    }

    public IncidentDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IncidentDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Both this cast and the later cast of getContext() to Activity tie the view to an
        // activity context that implements the listener.
        listener = (IncidentDetailViewListener) context;
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.incident_detail_view, this, true);
        if (view != null) {
            bindViews(view);
            // get nugget from activity starter intent.
            Intent starterIntent = ((Activity) getContext()).getIntent();
            // getExtras() returns null when the intent carries no extras, and then no field is
            // populated.
            Bundle bundle = starterIntent.getExtras();
            if (bundle != null) {
                // The keys "nugget" and "user" must match those the starting code put in the
                // bundle, or these reads give null.
                nugget = (Nugget) bundle.getSerializable("nugget");
                user = (User) bundle.getSerializable("user");
                if (nugget != null) {
                    populateAll();
                }
            }
        }
    }

    private void bindViews(View view) {
        incidentTypeView = view.findViewById(ViewIds.text_incidenttype);
        nameView = view.findViewById(ViewIds.text_name);
        statusView = view.findViewById(ViewIds.text_status);
        notesView = view.findViewById(ViewIds.text_incidentnotes);
        createdAtView = view.findViewById(ViewIds.text_createdat);
        locationView = view.findViewById(ViewIds.text_location);
        resolvedByView = view.findViewById(ViewIds.text_resolvedby);
        commentView = view.findViewById(ViewIds.text_comment);
        actionButton = view.findViewById(ViewIds.button_action);
        // The view itself is the listener, and onClick filters on the button's id.
        actionButton.setOnClickListener(this);
    }

    private void populateComment() {
        if (nugget.getComment() != null && !nugget.getComment().isEmpty()) {
            commentView.setText(nugget.getComment());
        } else {
            commentView.setText(StringResourceIds.empty_field_placeholder);
        }
    }

    private void populateCreatedAt() {
        // A timestamp of zero or less leaves createdAtView untouched rather than showing the
        // placeholder.
        if (nugget.getCreatedAt() > 0) {
            try {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTimeInMillis(nugget.getCreatedAt());
                String date = DateFormat.format("MMM dd, yyyy", calendar).toString();
                // hh is a 12-hour clock and a is the AM/PM marker; where the locale yields
                // lowercase markers, 14:05:09 formats as "02:05:09 pm" and is turned into
                // "02:05:09 PM".
                String time = DateFormat.format("hh:mm:ss a", calendar).toString().replace("am", "AM").replace("pm", "PM");
                createdAtView.setText(String.format("%s at %s", date, time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void populateNotes() {
        if (nugget.getNotes() != null && !nugget.getNotes().isEmpty()) {
            notesView.setText(nugget.getNotes());
        } else {
            notesView.setText(StringResourceIds.empty_field_placeholder);
        }
    }

    private void populateAll() {
        populateIncidentType();
        // The name is set directly, with no placeholder for a null or empty value.
        nameView.setText(nugget.getName());
        populateCreatedAt();
        populateStatus();
        populateNotes();
        populateLocation();
        populateResolvedBy();
        populateComment();
        // The button is updated last, after the text fields.
        updateActionButton();
    }

    private void populateIncidentType() {
        if (nugget.getIncidentType() != null && !nugget.getIncidentType().isEmpty()) {
            incidentTypeView.setText(nugget.getIncidentType());
        } else {
            incidentTypeView.setText(StringResourceIds.empty_field_placeholder);
        }
    }

    private void populateLocation() {
        if (nugget.getIncidentLocation() != null && !nugget.getIncidentLocation().isEmpty()) {
            locationView.setText(nugget.getIncidentLocation());
        } else {
            locationView.setText(StringResourceIds.empty_field_placeholder);
        }
    }

    private void updateActionButton() {
        // getType() must be non-null here and in openPayload, or equalsIgnoreCase throws
        // NullPointerException.
        if (nugget.getType().equalsIgnoreCase(textOnlyType)) {
            actionButton.setVisibility(GONE);
        } else if (nugget.getType().equalsIgnoreCase(audioOnlyType)) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setText(StringResourceIds.audio_action_label);
        } else if (nugget.getType().equalsIgnoreCase(imageTextType)) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setText(StringResourceIds.image_action_label);
        } else if (nugget.getType().equalsIgnoreCase(videoOnlyType)) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setText(StringResourceIds.video_action_label);
        }
    }

    private void populateResolvedBy() {
        // A resolver name and a positive resolvedAt are both required; otherwise the placeholder
        // is shown. A full result reads "<name> on <date> at 02:05:09 PM".
        if (nugget.getResolvedByUserName() != null && !nugget.getResolvedByUserName().isEmpty() && nugget.getResolvedAt() > 0) {
            try {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTimeInMillis(nugget.getResolvedAt());
                String date = DateFormat.format("MMM dd, yyyy", calendar).toString();
                String time = DateFormat.format("hh:mm:ss a", calendar).toString().replace("am", "AM").replace("pm", "PM");
                resolvedByView.setText(String.format("%s on %s", nugget.getResolvedByUserName(), String.format("%s at %s", date, time)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            resolvedByView.setText(StringResourceIds.empty_field_placeholder);
        }
    }

    private void populateStatus() {
        if (nugget.getStatus() != null && !nugget.getStatus().isEmpty()) {
            // A null or empty status leaves the layout's text, since this method has no
            // placeholder branch.
            statusView.setText(nugget.getStatus().toUpperCase());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.button_action) {
            openPayload();
        }
    }

    private void openPayload() {
        // The branches mirror updateActionButton, so a text-only nugget, whose button is hidden,
        // does nothing here.
        if (nugget.getType().equalsIgnoreCase(audioOnlyType)) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                if (nugget.getPayload() != null && nugget.getPayload().getAudio() != null && !nugget.getPayload().getAudio().isEmpty()) {
                    // Only the first audio item is played; a missing payload, an empty list or an
                    // empty URL silently does nothing.
                    String url = nugget.getPayload().getAudio().get(0).getUrl();
                    if (url != null && !url.isEmpty()) {
                        double audioLength = nugget.getPayload().getAudio().get(0).getLength();
                        // The dialog is created with the given style, loaded with the URL and
                        // length, then shown.
                        AudioPlayerDialog audioPlayerDialog = AudioPlayerDialog.create(getContext(), ResourceIds.audio_player_dialog_style);
                        audioPlayerDialog.playAudio(url, audioLength);
                        audioPlayerDialog.show();
                        audioPlayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                    }
                }
            } else {
                // Without a connection the user sees the no-network alert and no dialog opens.
                AlertDialogHelper.showTitleMessageDialog(getContext(), StringResourceIds.no_network_title, StringResourceIds.no_network_message, false, true, null);
            }
        } else if (nugget.getType().equalsIgnoreCase(imageTextType)) {
            Intent carouselIntent = new Intent(getContext(), CarouselActivity.class);
            ArrayList<String> urls = new ArrayList<>();
            // Like the audio and video branches, the image branch skips a missing payload or
            // image list. Each URL is added even when it is null.
            if (nugget.getPayload() != null && nugget.getPayload().getImages() != null) {
                for (ImageItem item : nugget.getPayload().getImages()) {
                    urls.add(item.getUrl());
                }
            }
            // When no URLs were collected, no carousel is started; otherwise the list travels
            // under the "urls" key.
            if (!urls.isEmpty()) {
                carouselIntent.putStringArrayListExtra("urls", urls);
                getContext().startActivity(carouselIntent);
            }
        } else if (nugget.getType().equalsIgnoreCase(videoOnlyType)) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                if (nugget.getPayload() != null && nugget.getPayload().getVideo() != null && !nugget.getPayload().getVideo().isEmpty()) {
                    // Only the first video item is used, and the player activity receives it as
                    // "media_url" and "media_length" in a bundle.
                    String url = nugget.getPayload().getVideo().get(0).getUrl();
                    if (url != null && !url.isEmpty()) {
                        double mediaLength = nugget.getPayload().getVideo().get(0).getLength();
                        Intent videoPlayerActivityIntent = new Intent(getContext(), VideoPlayerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("media_url", url);
                        bundle.putDouble("media_length", mediaLength);
                        videoPlayerActivityIntent.putExtras(bundle);
                        getContext().startActivity(videoPlayerActivityIntent);
                    }
                }
            } else {
                // As with audio, a missing connection shows the alert instead of starting the
                // player.
                AlertDialogHelper.showTitleMessageDialog(getContext(), StringResourceIds.no_network_title, StringResourceIds.no_network_message, false, true, null);
            }
        }
    }
}
