/*
 * Holds one list row that shows a group's name, mute state and avatar, in one of two layouts
 * chosen once by selectable. In selectable mode the row has a checkbox, a member icon and a
 * clickable container. A click on the container reports the adapter position to the
 * GroupClickListener, and a click on the member icon opens the group's member list. Otherwise only
 * a plain avatar is looked up. bind stores the group that onClick later reads, and
 * setCheckBoxState is the only way the checkbox changes, since the checkbox ignores taps.
 */
package groups;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.activities.chat.GroupMemberListActivity;
import com.renrirel.knownuggetssdk.modelClasses.Group;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.views.textDrawable.ColorGenerator;
import com.renrirel.knownuggetssdk.views.textDrawable.TextDrawable;

import listeners.GroupClickListener;
import ui.adapter.BaseViewHolder;

public class GroupViewHolder extends BaseViewHolder implements View.OnClickListener {

    /**
     * Only one of these two is looked up, depending on selectable; the other stays null.
     */
    private SimpleDraweeView avatarView,plainAvatarView;
    private TextView nameView;
    private boolean selectable;
    private CheckBox checkBox;
    private LinearLayout selectContainer;
    /**
     * Last group that bind accepted, read by onClick for the member-list intent; a later group
     * with a null or empty name leaves the previous one in place.
     */
    private Group group;
    private GroupClickListener clickListener;
    private ImageView memberIcon, muteIcon;

    public GroupViewHolder(View itemView, boolean selectable, GroupClickListener clickListener) {
        super(itemView);
        this.selectable = selectable;
        this.clickListener = clickListener;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        nameView = itemView.findViewById(ResourceIds.groupName);
        muteIcon = itemView.findViewById(ResourceIds.muteIcon);
        if (selectable) {
            avatarView = itemView.findViewById(ResourceIds.selectableAvatar);
            // The checkbox is found under the descriptionView id and made non-clickable, so
            // tapping it does not toggle it on its own.
            checkBox = itemView.findViewById(ResourceIds.descriptionView);
            selectContainer = itemView.findViewById(ResourceIds.selectContainer);
            memberIcon = itemView.findViewById(ResourceIds.membersIcon);
            memberIcon.setOnClickListener(this);
            checkBox.setClickable(false);
            selectContainer.setOnClickListener(this);
        } else {
            plainAvatarView = itemView.findViewById(ResourceIds.groupAvatar);
        }
    }

    /**
     * Loads the group's original avatar URL, with the group placeholder, when that URL is
     * non-empty. Otherwise it draws the initials of the group name as a round badge, whose color
     * comes from passing the initials to ColorGenerator. It shows the plain placeholder when the
     * group is null or the initials are empty. Any exception is caught, so binding carries on.
     */
    private void loadAvatar(SimpleDraweeView avatar,Group group) {
        try {
            if (group != null && group.getOriginalAvatar() != null && !group.getOriginalAvatar().isEmpty()) {
                try {
                    ImageLoaderUtils.loadWithPlaceholderResource(avatar, group.getOriginalAvatar() , DrawableIds.groupAvatarPlaceholder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String displayText = "";
                if (group != null) {
                    displayText = AppUtils.getInitials(group.getName());
                }
                if (displayText.equals("")) {
                    avatar.setImageResource(DrawableIds.groupAvatarPlaceholder);
                } else {
                    int color = ColorGenerator.d.getColor(displayText);
                    TextDrawable drawable = TextDrawable.builder().buildRound(displayText, color);
                    avatar.setImageDrawable(drawable);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Name and mute icon change only for a group with a non-empty name, otherwise the row keeps
     * what it showed before; the avatar is still loaded, and a null group yields the placeholder.
     */
    public void bind(Group group) {
        try {
            if (group != null) {
                if (group.getName() != null && !group.getName().isEmpty()) {
                    this.group = group;
                    nameView.setText(group.getName().trim());
                    if(group.isMuted()) {
                        // muteIcon is looked up in both layouts but findViewById returns null when
                        // a layout lacks it, hence the checks.
                        if(muteIcon!=null) muteIcon.setVisibility(View.VISIBLE);
                    } else {
                        if(muteIcon!=null) muteIcon.setVisibility(View.GONE);
                    }
                }
            }
            if (selectable) {
                if(avatarView!=null) loadAvatar(avatarView,group);
            } else {
                if(plainAvatarView!=null) loadAvatar(plainAvatarView,group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id; only the selectable layout registers this handler, on these
        // two views.
        if (view.getId() == ResourceIds.selectContainer) {
            if (clickListener != null) {
                // Only the holder's adapter position is passed, not the Group.
                clickListener.onGroupClick(getAdapterPosition());
            }
        } else if (view.getId() == ResourceIds.membersIcon) {
            if (group != null) {
                // Identifies the group by its key and sets the extras disableUserClick and
                // isFromSharePage to true for the member list screen.
                Intent membersIntent = new Intent(getContext(), GroupMemberListActivity.class);
                membersIntent.putExtra("page_title", group.getName());
                membersIntent.putExtra("disableUserClick", true);
                membersIntent.putExtra("isFromSharePage", true);
                membersIntent.putExtra("groupKey", group.getKey());
                getContext().startActivity(membersIntent);
            }
        }
    }

    /**
     * No effect on non-selectable rows, whose checkbox is never looked up.
     */
    public void setCheckBoxState(boolean checked) {
        if (selectable) {
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
        }
    }
}
