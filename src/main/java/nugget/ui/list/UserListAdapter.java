/*
 * Binds a list of users into rows, each showing a name and an optional avatar. The name can
 * highlight the first match of a lowercased filter. Rows are created from a fixed layout, and
 * onBindViewHolder casts each holder to UserViewHolder before bindItem reads the user at that
 * position. The filter is set separately and applies at the next bind.
 */
package nugget.ui.list;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.Colors;
import com.renrirel.knownuggetssdk.Layouts;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.Locale;

import views.ViewFinder;

public class UserListAdapter extends ItemListAdapter {

    private final Context context;

    /**
     * One span object is created in the constructor and reused for every highlighted name.
     */
    private final ForegroundColorSpan highlightSpan;

    private String filter;

    public UserListAdapter(Context context) {
        this.context = context;
        int color = ContextCompat.getColor(context, Colors.searchHighlight);
        highlightSpan = new ForegroundColorSpan(color);
    }

    /**
     * Only the first match is marked. For filter "an" and name "Ann Lee", the lowercased text is
     * "ann lee", begin is 0, and the span covers positions 0 to 2.
     */
    private void highlightMatch(CharSequence string) {
        if (filter != null && !filter.isEmpty()) {
            String lcString = string.toString().toLowerCase(Locale.US);
            int begin = lcString.indexOf(filter);
            if (begin != -1) {
                ((Spannable) string).setSpan(highlightSpan, begin, begin + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * A null or empty filter is ignored, so an earlier filter stays in force. This method doesn't
     * refresh rows that are already bound.
     */
    public void setFilter(String filter) {
        if (filter != null && !filter.isEmpty()) {
            this.filter = filter.toLowerCase(Locale.US);
        }
    }

    public void bindItem(UserViewHolder holder, int position) {
        User user = (User) getItem(position);
        // The row is cleared, with no name and no avatar, when the user is null or has an empty
        // first name.
        if (user == null || user.getFirstName().isEmpty()) {
            holder.nameView.setText("");
            holder.avatarView.setVisibility(View.GONE);
            return;
        }
        // SPANNABLE makes getText return a Spannable, which is what highlightMatch casts to.
        holder.nameView.setText(user.getFirstName() + " " + user.getLastName(), TextView.BufferType.SPANNABLE);
        highlightMatch(holder.nameView.getText());
        if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
            holder.avatarView.setVisibility(View.VISIBLE);
            ImageLoaderUtils.loadResolvedImage(holder.avatarView, user.getAvatar());
        } else {
            holder.avatarView.setVisibility(View.GONE);
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false applies its layout params without attaching the view.
        // RecyclerView attaches it later.
        View view = LayoutInflater.from(context).inflate(Layouts.userListItem, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((UserViewHolder) holder, position);
    }

    /**
     * Looks up the name and avatar views once per inflated row, so each bind can reuse them.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final SimpleDraweeView avatarView;

        public UserViewHolder(View item) {
            super(item);
            nameView = (TextView) ViewFinder.find(item, ResourceIds.userName);
            avatarView = (SimpleDraweeView) ViewFinder.find(item, ResourceIds.userAvatar);
        }
    }
}
