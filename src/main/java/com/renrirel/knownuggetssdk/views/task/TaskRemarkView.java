/*
 * Form view for entering progress and a remark on one task of a nugget. The two-argument
 * constructor reads the user, nugget, task title, image url and task index from the hosting
 * activity's intent extras. It fills the header, loads any saved remark into the two edit fields
 * behind a progress dialog, and wires the save and cancel buttons to the activity. Saving requires
 * non-empty progress and reports back through OnSaveCancelButtonClickListener only after the
 * update task succeeds.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TaskRemark;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

public class TaskRemarkView extends LinearLayout {

    ImageView thumbnail;
    TextView userNameView, titleView, timeView;
    Nugget nugget;
    EditText progressEdit, remarkEdit;
    User user;
    Button saveButton, cancelButton;
    String taskTitle, url;
    int index;
    OnSaveCancelButtonClickListener listener;
    View rootView;

    public TaskRemarkView(Context context) {
        super(context);
    }

    /**
     * Only this constructor, the one the framework calls when inflating from XML, builds the
     * layout and binds data. The context must be an Activity whose intent carries the extras read
     * below, and it becomes the listener when it implements OnSaveCancelButtonClickListener.
     */
    public TaskRemarkView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof OnSaveCancelButtonClickListener) {
            listener = (OnSaveCancelButtonClickListener) context;
        }
        // Inflated with this view as root and attached, so bindViews can look up the children from
        // rootView.
        rootView = LayoutInflater.from(getContext()).inflate(ResourceIds2.task_remark_view, this, true);

        /**
         * Binding all views and all data received from the activity's intent
         */
        bindViews(rootView);
        Intent intent = ((Activity) context).getIntent();


        Bundle extras = intent.getExtras();
        // The keys must match what the launching code put into the intent. user, nugget and
        // taskTitle are dereferenced below, so they must be present; a missing index reads as 0
        // because getInt defaults to 0.
        user = (User) extras.getSerializable("user");
        nugget = (Nugget) extras.getSerializable("nugget");
        taskTitle = extras.getString("taskTitle");
        url = extras.getString("url");
        index = extras.getInt("index");

        userNameView.setTypeface(Typefaces.get(getContext(), Config.FONT_LIGHT));
        timeView.setTypeface(Typefaces.get(getContext(), Config.FONT_LIGHT));
        userNameView.setText(user.getFirstName() + " " + user.getLastName());

        // The time shown is the nugget's creation time, not the remark's.
        timeView.setText(TimeAgo.getTimeAgo(getContext(), nugget.getCreatedAt()));

        titleView.setText(taskTitle.toString());

        setThumbnail(url);

        // Get existing remark data
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getContext().getString(ResourceIds3.loading_message));
        dialog.show();
        // Fetches the remark saved for this nugget and task index. The dialog is dismissed in
        // every outcome, and on cancellation or failure both fields stay empty, so the user starts
        // from a blank form.
        Helper.getRemark(getContext(), nugget, index).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                dialog.dismiss();
                if (task.isCancelled() || task.isFaulted()) {
                    return null;
                } else {
                    TaskRemark remark = (TaskRemark) task.getResult();
                    progressEdit.setText(remark.getProgress());
                    remarkEdit.setText(remark.getRemark());
                }
                return null;
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String progress = progressEdit.getText().toString();
                String remark = remarkEdit.getText().toString();
                // Progress is required and remark text is optional; an empty progress field only
                // shows a toast and nothing is sent.
                if (!progress.equals("")) {
                    // The save callback fires only when the update succeeded; on failure or
                    // cancellation the form stays open with the entered text.
                    Helper.updateRemark(getContext(), nugget, index, progress, remark).continueWith(new Continuation() {
                        @Override
                        public Object then(Task task) {
                            if (task.isCancelled() || task.isFaulted()) {
                                return null;
                            }
                            listener.OnSaveButtonIsClicked();
                            return null;
                        }
                    });
                } else {
                    Toast.makeText(getContext(), ResourceIds3.progress_required, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports straight to the listener, with no save and no check of the
                // fields.
                listener.OnCancelButtonIsClicked();
            }
        });


    }

    public TaskRemarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up each widget in the inflated layout; an id missing from the layout leaves its field
     * null.
     */
    private void bindViews(View rootView) {
        thumbnail = (ImageView) rootView.findViewById(ResourceIds.task_remark_thumbnail);
        userNameView = (TextView) rootView.findViewById(ResourceIds.task_remark_user_name);
        timeView = (TextView) rootView.findViewById(ResourceIds.task_remark_time);
        titleView = (TextView) rootView.findViewById(ResourceIds.task_remark_title);
        progressEdit = (EditText) rootView.findViewById(ResourceIds.task_remark_progress);
        remarkEdit = (EditText) rootView.findViewById(ResourceIds.task_remark_remark);
        saveButton = (Button) rootView.findViewById(ResourceIds.task_remark_save);
        cancelButton = (Button) rootView.findViewById(ResourceIds.task_remark_cancel);
    }


    /**
     * Loads the given url; if it is empty, falls back to the nugget's placeholder and then to its thumbnail
     */
    public void setThumbnail(String url) {
        thumbnail.setVisibility(VISIBLE);
        String placeholder = nugget.getPlaceholder();
        // Example: url "" and placeholder "" loads nugget.getThumbnail(), and any non-empty url
        // wins over both fallbacks. Each branch casts the thumbnail, so it must be a
        // SimpleDraweeView in the layout. An IllegalArgumentException raised here is swallowed,
        // which leaves the thumbnail visible but without an image.
        try {
            if (url.equals("")) {
                if (!placeholder.equals("")) {
                    ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnail, placeholder);
                } else {
                    ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnail, nugget.getThumbnail());
                }
            } else {
                ImageLoaderUtils.loadImage((SimpleDraweeView) thumbnail, url);
            }
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Implemented by the hosting activity: the save callback fires after a successful update and
     * the cancel callback on each cancel click.
     */
    public interface OnSaveCancelButtonClickListener {
        void OnSaveButtonIsClicked();

        void OnCancelButtonIsClicked();
    }
}
