/*
 * Fills one comment row in a list. The constructor looks up the text, time, name and avatar views
 * once and gives the three text views a light typeface. bind then fills those views from a
 * CommentListItem each time the row shows a comment. The context field is set after bindViews,
 * which reads the context from the view directly, so the lookup does not depend on that field.
 */
package app.comments;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import ui.adapter.BaseViewHolder;

public class CommentViewHolder extends BaseViewHolder {

    private TextView contentView,timeView,nameView;
    private SimpleDraweeView avatarView;
    private Context context;

    public CommentViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        context = itemView.getContext();
    }

    private void bindViews(View view){
        contentView = (TextView) view.findViewById(ResourceIds.commentText);
        timeView = (TextView) view.findViewById(ResourceIds.commentTime);
        nameView = (TextView) view.findViewById(ResourceIds.commentUserName);
        avatarView = (SimpleDraweeView) view.findViewById(ResourceIds.commentAvatar);
        nameView.setTypeface(Typefaces.get(view.getContext(), Config.FONT_LIGHT));
        timeView.setTypeface(Typefaces.get(view.getContext(), Config.FONT_LIGHT));
        contentView.setTypeface(Typefaces.get(view.getContext(), Config.FONT_LIGHT));
    }

    public void bind(CommentListItem item){

        // A null item returns without touching the views, so they keep whatever text and image
        // they held before.
        if (item != null){
            contentView.setText(item.getComment().getComment());

            String time = TimeAgo.getTimeAgo(getContext(), item.getComment().getCreatedAt());
            // getTimeAgo can return null; the row then shows a fixed fallback string resource
            // instead of leaving the old time.
            timeView.setText(time == null ? getContext().getString(ResourceIds3.timeAgoFallback) : time);

            // Joins the first and last name with one space, e.g. "A" and "B" give "A B"; a null
            // name part is printed as the text "null".
            nameView.setText(String.format("%s %s",item.getUser().getFirstName(), item.getUser().getLastName()));
            // Avatar load errors are caught and only printed, so the text fields set above still
            // show.
            try {
                ImageLoaderUtils.loadSmallThumbnail(avatarView,item.getUser().getAvatar());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
