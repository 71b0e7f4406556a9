/*
 * Shows badges in a list, each row with the badge name, its avatar image and a donut progress of
 * the user's score against the badge's maximum. Rows are inflated once and their views cached in a
 * BadgeViewHolder stored in the view tag. getItem and getCount read the list passed to the
 * constructor directly.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.customViews.DonutProgress;
import com.renrirel.knownuggetssdk.modelClasses.Badge;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.List;

public class BadgeAdapter extends ArrayAdapter<Badge> {
    /**
     * The same list that is handed to the superclass, kept so getItem and getCount can read it.
     */
    private List<Badge> badges;

    public BadgeAdapter(Context context, int textViewResourceId, List<Badge> objects) {
        super(context, textViewResourceId, objects);
        this.badges = objects;
    }

    @Override
    public Badge getItem(int position) {
        return badges.get(position);
    }

    @Override
    public int getCount() {
        return badges.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Badge item = getItem(position);
        BadgeViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.badgeItem, parent, false);
            holder = new BadgeViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BadgeViewHolder) convertView.getTag();
        }

        if (item != null) {
            holder.nameView.setText(item.getName());
            try {
                // Image-loading failures are printed and swallowed, so the progress is still set
                // for the row.
                ImageLoaderUtils.loadImage(holder.avatarView, item.getAvatar());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Progress is myScore divided by maxScore as a percentage, truncated to an int: 3 of 4
            // gives 75, and 2 of 3 gives 66.66 and so 66. If either score is zero or negative the
            // progress is 0, which also keeps a zero maximum out of the division.
            if (item.getMaxScore() > 0 && item.getMyScore() > 0) {
                double p = (double) item.getMyScore() / item.getMaxScore() * 100.0d;
                holder.progressView.setProgress((int) p);
            } else {
                holder.progressView.setProgress(0.0f);
            }
        }

        return convertView;
    }

    private class BadgeViewHolder {
        SimpleDraweeView avatarView;
        TextView nameView;
        DonutProgress progressView;


        public BadgeViewHolder(View v) {
            avatarView = v.findViewById(ResourceIds.badgeAvatar);
            nameView = v.findViewById(ResourceIds.badgeName);
            progressView = v.findViewById(ResourceIds.badgeProgress);
        }


    }
}
