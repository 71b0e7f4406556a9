/*
 * Shows one list row per comment, reading rows straight from the list given to the constructor
 * rather than from ArrayAdapter's own storage. getView inflates a row layout, or reuses a recycled
 * one, and caches its four child views in a CommentViewHolder stored as the row's tag. Each bind
 * first sets the light typeface on the three text views. It then fills in the message, a relative
 * time, the author's full name and the avatar thumbnail.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.List;

public class CommentListAdapter extends ArrayAdapter {

    private List items;

    public CommentListAdapter(Context context, int layoutResourceId, List items) {
        // Only the layout id goes to super, so ArrayAdapter's internal list stays empty and the
        // getItem and getCount overrides below are what the list view reads.
        super(context, layoutResourceId);
        this.items = items;
    }
    @Override
    public CommentListItem getItem(int index) {
        // There is no bounds or type check, so an index past the end throws from List.get and a
        // non-CommentListItem element throws ClassCastException.
        return (CommentListItem) items.get(index);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never asked for a position.
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommentListItem comment = getItem(position);

        CommentViewHolder holder = null;

        // Inflating happens only when no recycled row is offered; the tag set here is what the
        // else branch reads back, so it avoids repeating findViewById.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResourceIds2.item_comment, parent, false);
            holder = new CommentViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (CommentViewHolder) convertView.getTag();
        }

        // Typefaces are applied on every bind, recycled rows included, before the null check.
        holder.getNameView().setTypeface(Typefaces.get(parent.getContext(),Config.FONT_LIGHT));
        holder.getTimeView().setTypeface(Typefaces.get(parent.getContext(),Config.FONT_LIGHT));
        holder.getMessageView().setTypeface(Typefaces.get(parent.getContext(),Config.FONT_LIGHT));

        // A null item skips all text and image updates, so a recycled row keeps whatever the
        // previous item put there.
        if (comment != null) {

            holder.getMessageView().setText(comment.getComment().getComment());

            String timeAgo = TimeAgo.getTimeAgo(parent.getContext(), comment.getComment().getCreatedAt());

            // A null or empty relative time falls back to the comment_time_fallback string
            // resource instead of leaving the time blank.
            if(timeAgo != null && !timeAgo.isEmpty()){
                holder.getTimeView().setText(timeAgo);
            }else{
                holder.getTimeView().setText(ResourceIds3.comment_time_fallback);
            }

            holder.getNameView().setText(String.format("%s %s", comment.getUser().getFirstName(), comment.getUser().getLastName()));

            // An image-loading exception is only printed, so the row is still returned with the
            // texts already set.
            try {
                ImageLoaderUtils.loadSmallThumbnail(holder.getAvatarView(), comment.getUser().getAvatar());
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        return convertView;
    }

    private class CommentViewHolder {

        private TextView messageView;
        private TextView timeView;
        private TextView nameView;
        private SimpleDraweeView avatarView;

        public CommentViewHolder(View item) {
            messageView = (TextView) item.findViewById(ResourceIds.comment_message);
            timeView = (TextView) item.findViewById(ResourceIds.comment_time);
            nameView = (TextView) item.findViewById(ResourceIds.comment_user_name);
            avatarView = (SimpleDraweeView) item.findViewById(ResourceIds.comment_avatar);
        }

        public TextView getMessageView() {
            return messageView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public SimpleDraweeView getAvatarView() {
            return avatarView;
        }
    }
}
