/*
 * Fills one recent-chat row from a RecentChatData item. The constructor stores the mode flags and
 * click listener and looks up the child views once. bind is then called for each item and sets the
 * mute icon, avatar, name, designation and department. When the row has extras, bind also sets the
 * last message, date and seen state through the private update helpers. Avatars fall back from a
 * user image to a group image, then to an initials drawable, then to a placeholder resource. The
 * extra views stay null unless addExtras was true, so the helpers check them before use.
 */
package chatlist;

import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapters.RecentChatAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.chat.RecentChatData;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.views.textDrawable.ColorGenerator;
import com.renrirel.knownuggetssdk.views.textDrawable.TextDrawable;

import ui.adapter.BaseViewHolder;

public class ChatItemViewHolder
  extends BaseViewHolder
{
  private TextView nameView;
  private TextView departmentView;
  private TextView designationView;
  private TextView messageView;
  private TextView statusView;
  private View indicatorView;
  private ImageView muteIcon;
  private SimpleDraweeView avatarView;
  private RelativeLayout relativeContainer;
  private LinearLayout linearContainer;
  /**
   * In compact mode the message, date and indicator views are hidden once at construction. User
   * rows then keep the designation view visible and skip the message, date and status updates.
   */
  private boolean compactMode;
  private RecentChatAdapter.OnChatItemClickListener listener;
  /**
   * Set from addExtras; user and group rows call the message, date and status helpers only when
   * this is true.
   */
  private boolean showExtras;
  
  public ChatItemViewHolder(View view, boolean addExtras, boolean compactMode, RecentChatAdapter.OnChatItemClickListener listener)
  {
    super(view);
    
    this.showExtras = addExtras;
    this.compactMode = compactMode;
    this.listener = listener;
    
    bindViews(view, addExtras);
  }
  
  private void bindViews(View view, boolean addExtras)
  {
    this.nameView = view.findViewById(ResourceIds.chatName);
    this.designationView = view.findViewById(ResourceIds.designation);
    this.departmentView = view.findViewById(ResourceIds.department);
    this.avatarView = view.findViewById(ResourceIds.avatar);
    this.muteIcon = view.findViewById(ResourceIds.muteIcon);
    // The container is found by one id and stored in whichever field matches its layout class, so
    // at most one of the two container fields is set. bind attaches its click handler only to a
    // non-null one.
    if ((view.findViewById(ResourceIds.itemContainer) instanceof LinearLayout)) {
      this.linearContainer = view.findViewById(ResourceIds.itemContainer);
    } else if ((view.findViewById(ResourceIds.itemContainer) instanceof RelativeLayout)) {
      this.relativeContainer = view.findViewById(ResourceIds.itemContainer);
    }
    // Without extras these three views are never looked up and stay null.
    if (addExtras)
    {
      this.statusView = view.findViewById(ResourceIds.chatDate);
      this.messageView = view.findViewById(ResourceIds.lastMessage);
      this.indicatorView = view.findViewById(ResourceIds.unseenIndicator);
    }
    if (this.compactMode)
    {
      this.statusView.setVisibility(View.GONE);
      this.messageView.setVisibility(View.GONE);
      this.indicatorView.setVisibility(View.GONE);
    }
  }
  
  /**
   * A status equal to "unseen", ignoring case, shows the indicator and gives the date text the
   * unseen color. Any other status, a null item, chat or status, or an empty status hides the
   * indicator and uses the regular color. Each path sets both views, so nothing from a previous
   * bind carries over.
   */
  private void updateStatus(RecentChatData item)
  {
    if ((item != null) && (item.getRecentChat() != null) && (item.getRecentChat().getStatus() != null) && (!item.getRecentChat().getStatus().isEmpty())) {
      if (item.getRecentChat().getStatus().equalsIgnoreCase("unseen"))
      {
        if (this.indicatorView != null) {
          this.indicatorView.setVisibility(View.VISIBLE);
        }
        if (this.statusView != null) {
          this.statusView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.unseenText));
        }
      }
      else
      {
        if (this.indicatorView != null) {
          this.indicatorView.setVisibility(View.GONE);
        }
        if (this.statusView != null) {
          this.statusView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.regularText));
        }
      }
    }
    else
    {
      if (this.indicatorView != null) {
        this.indicatorView.setVisibility(View.GONE);
      }
      if (this.statusView != null) {
        this.statusView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.regularText));
      }
    }
  }
  
  /**
   * Tries the user's avatar URL, then the group's, then an initials drawable, then
   * defaultImageResource. An exception from the image loader is caught and printed, leaving the
   * view as it was. A non-empty label from AppUtils.getInitials is drawn as a round TextDrawable
   * tinted with the color ColorGenerator.MATERIAL returns for that label.
   */
  private void loadAvatar(RecentChatData item, int defaultImageResource)
  {
    if (this.avatarView != null)
    {
      if ((item.getUser() != null) && (item.getUser().getOriginalAvatar() != null) && (!item.getUser().getOriginalAvatar().isEmpty())) {
        try
        {
          ImageLoaderUtils.loadWithPlaceholderResource(this.avatarView, item.getUser().getOriginalAvatar(), defaultImageResource);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      } else if ((item.getGroup() != null) && (item.getGroup().getOriginalAvatar() != null) && (!item.getGroup().getOriginalAvatar().isEmpty())) {
        try
        {
          ImageLoaderUtils.loadWithPlaceholderResource(this.avatarView, item.getGroup().getOriginalAvatar(), defaultImageResource);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      } else {
        String label = "";
        if (item.getUser() != null) {
          label = AppUtils.getInitials(item.getUser().getFullName());
        } else if (item.getGroup() != null) {
          label = AppUtils.getInitials(item.getGroup().getName());
        }
        // Empty initials, including when the item has neither user nor group, fall back to the
        // placeholder resource.
        if (label.equals(""))
        {
          this.avatarView.setImageResource(defaultImageResource);
        }
        else
        {
          int color = ColorGenerator.MATERIAL.getColor(label);
          
          TextDrawable drawable = TextDrawable.builder().buildRound(label, color);
          this.avatarView.setImageDrawable(drawable);
        }
      }
    }
  }
  
  /**
   * Forwards the bound item to the listener; does nothing when no listener was given.
   */
  private void onPrimaryClick(RecentChatData item, View v)
  {
    if (this.listener != null) {
      this.listener.onChatItemClicked(item);
    }
  }
  
  /**
   * Shows the creation time through DateTimeUtils.formatRelativeDate. If that throws, for instance
   * on a null recent chat, the catch uses the fixed "dd/MM/yy" pattern instead. The catch skips
   * the text when the recent chat is null, so the view keeps its previous text.
   */
  private void updateDate(RecentChatData item)
  {
    try
    {
      if (this.statusView != null) {
        this.statusView.setText(DateTimeUtils.formatRelativeDate(getContext(), item.getRecentChat().getCreatedAt()));
      }
    }
    catch (Exception e)
    {
      if ((this.statusView != null) && (item.getRecentChat() != null)) {
        this.statusView.setText(DateFormat.format("dd/MM/yy", item.getRecentChat().getCreatedAt()).toString());
      }
    }
  }
  
  /**
   * Same effect as onPrimaryClick; bind uses it for the relative-layout container.
   */
  private void onSecondaryClick(RecentChatData item, View v)
  {
    if (this.listener != null) {
      this.listener.onChatItemClicked(item);
    }
  }
  
  /**
   * Acts only when the recent chat has a non-null message. A non-empty message first resets the
   * color and the regular typeface, undoing the italic style set for empty messages. It then gets
   * the sender name prefixed with ": " when one is present, so sender "Sam" with message "hi"
   * shows "Sam: hi".
   */
  private void updateMessage(RecentChatData item)
  {
    if ((item != null) && (item.getRecentChat() != null) && (item.getRecentChat().getMessage() != null)) {
      // An empty message shows the localized empty-message text with a ⊘ prefix, in italics.
      if (item.getRecentChat().getMessage().equals("")) {
        if (this.messageView != null)
        {
          this.messageView.setText(String.format("⊘ %s", new Object[] { getContext().getString(StringIds.emptyMessage) }));
          this.messageView.setTypeface(null, Typeface.ITALIC);
        }
      } else {
        // Style failures are swallowed so the message text below is still set.
        try
        {
          this.messageView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.regularText));
          this.messageView.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
        }
        catch (Exception ignored) {}
        if ((item.getRecentChat().getSenderName() != null) && (!item.getRecentChat().getSenderName().isEmpty())) {
          if (this.messageView != null) {
            this.messageView.setText(String.format("%s: %s", new Object[] { item.getRecentChat().getSenderName(), item.getRecentChat().getMessage() }));
          }
        } else if (this.messageView != null) {
          this.messageView.setText(item.getRecentChat().getMessage());
        }
      }
    }
  }
  
  /**
   * Called for each item shown. Type "user", ignoring case, takes the user branch and any other
   * type takes the group branch. Click handlers are set last so they capture this item.
   */
  public void bind(RecentChatData item)
  {
    if (item.isMuted()) {
      this.muteIcon.setVisibility(View.VISIBLE);
    } else {
      this.muteIcon.setVisibility(View.GONE);
    }
    if (item.getType().equalsIgnoreCase("user"))
    {
      loadAvatar(item, DrawableIds.userAvatarPlaceholder);
      if (this.compactMode) {
        this.designationView.setVisibility(View.VISIBLE);
      } else {
        this.designationView.setVisibility(View.GONE);
      }
      String location = item.getUser().getLocation();
      String des = "";
      // The designation gets ", location" appended when the location is non-empty, so designation
      // "Engineer" with location "Pune" gives "Engineer, Pune". With no designation the view keeps
      // its old text.
      if ((item.getUser().getDesignation() != null) && (!item.getUser().getDesignation().isEmpty()))
      {
        des = item.getUser().getDesignation();
        if (!location.isEmpty()) {
          des = des + ", " + location;
        }
        this.designationView.setText(des);
      }
      if ((item.getUser().getDepartment() != null) && (!item.getUser().getDepartment().isEmpty()))
      {
        String department = item.getUser().getDepartment();
        if (this.departmentView != null) {
          this.departmentView.setText(department);
        }
      }
      // Non-compact rows with a designation show the designation view; otherwise it keeps the
      // visibility chosen above. The name is first and last name joined by a space and trimmed, so
      // an empty last name leaves no trailing space.
      if ((!des.equals("")) && (!this.compactMode))
      {
        this.nameView.setText(String.format("%s %s", new Object[] { item.getUser().getFirstName(), item.getUser().getLastName() }).trim());
        if (this.designationView != null)
        {
          this.designationView.setVisibility(View.VISIBLE);
          String designation = item.getUser().getDesignation();
          if (!location.isEmpty()) {
            designation = designation + ", " + location;
          }
          this.designationView.setText(designation);
        }
      }
      else
      {
        this.nameView.setText(String.format("%s %s", new Object[] { item.getUser().getFirstName(), item.getUser().getLastName() }).trim());
      }
      // Only non-compact user rows with extras update message, date and status.
      if ((this.showExtras) && (!this.compactMode))
      {
        updateMessage(item);
        updateDate(item);
        updateStatus(item);
      }
    }
    else
    {
      // Group rows show the trimmed group name.
      if (item.getGroup() != null) {
        this.nameView.setText(String.format("%s", new Object[] { item.getGroup().getName().trim() }));
      }
      loadAvatar(item, DrawableIds.groupAvatarPlaceholder);
      if (this.showExtras)
      {
        if (item.getRecentChat() != null)
        {
          this.designationView.setVisibility(View.VISIBLE);
          this.designationView.setText(item.getRecentChat().getSenderName());
        }
        else
        {
          this.designationView.setVisibility(View.GONE);
        }
        this.designationView.setVisibility(View.GONE);
        // Group rows with extras update message, date and status whatever the compact flag.
        updateMessage(item);
        updateDate(item);
        updateStatus(item);
      }
    }
    // Each bind replaces the previous click listener, so clicks report the current item.
    if (this.linearContainer != null) {
      this.linearContainer.setOnClickListener(v -> onPrimaryClick(item, v));
    }
    if (this.relativeContainer != null) {
      this.relativeContainer.setOnClickListener(v -> onSecondaryClick(item, v));
    }
  }
}
