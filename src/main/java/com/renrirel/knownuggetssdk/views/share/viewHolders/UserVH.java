/*
 * Binds one user row in a people list: setUser fills the name, a combined designation and location
 * line, the department and an avatar, and keeps the user for click handling. Taps on either the
 * row container or the clickable row pass the holder's adapter position and the stored user to
 * UsersListAdapter.onSelected. The checkbox does not react to taps itself; its checked state is
 * set from outside through setCheckBoxState or the public field.
 */
package com.renrirel.knownuggetssdk.views.share.viewHolders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.share.adpaters.UsersListAdapter;
import com.renrirel.knownuggetssdk.views.textDrawable.ColorGenerator;
import com.renrirel.knownuggetssdk.views.textDrawable.TextDrawable;

import ui.adapter.BaseViewHolder;

public class UserVH extends BaseViewHolder implements View.OnClickListener {
    public CheckBox checkBox;
    public LinearLayout rowContainer;
    public RelativeLayout clickableRow;
    private SimpleDraweeView avatar;
    private TextView nameText, designationText, departmentText;

    private UsersListAdapter adapter;
    private User user;
    private boolean selectable;

    public UserVH(View itemView, boolean selectable, UsersListAdapter adapter) {
        super(itemView);
        this.selectable = selectable;
        this.adapter = adapter;

        initViews(itemView);
    }

    private void initViews(View itemView) {
        avatar = itemView.findViewById(ResourceIds.user_avatar);
        nameText = itemView.findViewById(ResourceIds.user_name);
        designationText = itemView.findViewById(ResourceIds.user_designation);
        departmentText = itemView.findViewById(ResourceIds.user_department);
        checkBox = itemView.findViewById(ResourceIds.user_check_box);
        rowContainer = itemView.findViewById(ResourceIds.user_row_container);
        clickableRow = itemView.findViewById(ResourceIds.user_clickable_row);

        // With the checkbox non-clickable, a tap on it does not toggle it locally, so the tick
        // only changes when setCheckBoxState is called.
        checkBox.setClickable(false);

        rowContainer.setOnClickListener(this);
        clickableRow.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Both row views report the same selection. The user is null if a click arrives before
        // setUser has run, and getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the
        // holder is being removed.
        if (v.getId() == ResourceIds.user_row_container) {
            if (adapter != null) {
                adapter.onSelected(getAdapterPosition(), user);
            }
        } else if (v.getId() == ResourceIds.user_clickable_row) {
            if (adapter != null) {
                adapter.onSelected(getAdapterPosition(), user);

            }
        }
    }

    public void setCheckBoxState(boolean value) {
        checkBox.setChecked(value);
    }


    public void setUser(User user) {
        this.user = user;
        // Trimming drops the separator space when a part is empty: first name "X" with last name
        // "" formats to "X " and trims to "X". A null part would be printed as the text null.
        String name = String.format("%s %s", user.getFirstName(), user.getLastName()).trim();
        nameText.setText(name);
        String position = user.getLocation();

        // A present designation leads and the location follows after a comma, so "Engineer" and
        // "Remote" give "Engineer, Remote". With no designation, the location alone is shown, and
        // the line is hidden when both are empty. getLocation is called without a null check here,
        // so it must return a non-null string.
        if (user.getDesignation() != null && !user.getDesignation().isEmpty()) {
            designationText.setVisibility(View.VISIBLE);
            position = user.getDesignation();

            if (!user.getLocation().isEmpty()) {
                position += ", " + user.getLocation();
            }

            designationText.setText(position);

        } else {
            if (!user.getLocation().isEmpty()) {
                designationText.setVisibility(View.VISIBLE);
                designationText.setText(position);
            } else {
                designationText.setVisibility(View.GONE);
            }
        }


        // A null or empty department hides its line instead of leaving a blank gap.
        if (user.getDepartment() != null && !user.getDepartment().isEmpty()) {
            departmentText.setVisibility(View.VISIBLE);
            departmentText.setText(user.getDepartment());
        } else {
            departmentText.setVisibility(View.GONE);
        }

        // A remote avatar URL takes priority. Any exception thrown by the loader is printed and
        // swallowed, so the rest of the row still binds.
        if ((user.getOriginalAvatar() != null) && !user.getOriginalAvatar().isEmpty()) {
            try {
                ImageLoaderUtils.loadWithPlaceholderResource(avatar, user.getOriginalAvatar(), DrawableIds.default_avatar);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //generate initials
            String initial = AppUtils.getInitials(user.getFullName());
            // With no URL and no initials, the default avatar is shown. Otherwise the initials are
            // drawn on a round badge whose color comes from ColorGenerator for those initials.
            if (initial.equals("")) {
                avatar.setImageResource(DrawableIds.default_avatar);
            } else {
                int color = ColorGenerator.d.getColor(initial);
                TextDrawable drawable = TextDrawable.builder().buildRound(initial, color);
                avatar.setImageDrawable(drawable);
            }

        }
    }
}
