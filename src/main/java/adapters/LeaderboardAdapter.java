/*
 * Shows leaderboard rows of rank, name, designation, avatar and score, taken from the list given
 * to the constructor. getView inflates or reuses a row and caches its five child views in a holder
 * kept as the row's tag. The rank comes from the row position, so the list order is the ranking.
 * The score is shown against the badge's maximum when the item has a badge.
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
import com.renrirel.knownuggetssdk.modelClasses.LeaderboardItem;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.List;

public class LeaderboardAdapter extends ArrayAdapter{

    private List items;


    public LeaderboardAdapter(Context context, int resourceId, List items) {
        // The list is passed to super as well as kept in the field, so ArrayAdapter and this class
        // hold the same list object, while getItem and getCount read the field.
        super(context, resourceId, items);
        this.items = items;
    }
    @Override
    public LeaderboardItem getItem(int index) {
        // There is no bounds check, and an element that is not a LeaderboardItem throws
        // ClassCastException.
        return (LeaderboardItem) items.get(index);
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }


        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LeaderboardItem item = getItem(position);

        LeaderboardViewHolder holder = null;

        // Inflating happens only without a recycled row; the holder tag saved here lets the else
        // branch skip the findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResourceIds2.item_leaderboard, parent, false);
            holder = new LeaderboardViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (LeaderboardViewHolder) convertView.getTag();
        }

        // The rank is set before the null check, so even a null item gets one; position 0 shows
        // "1", position 4 shows "5".
        holder.getRankView().setText(String.valueOf(position + 1));

        if (item != null) {
            // Plain concatenation, so a null first or last name appears as the text "null".
            holder.getNameView().setText(item.getUser().getFirstName() + " " + item.getUser().getLastName());
            holder.getDesignationView().setText(item.getUser().getDesignation());

            // A failure loading the avatar is only printed, so the rest of the row is still
            // filled.
            try {
                ImageLoaderUtils.loadSmallThumbnail(holder.getAvatarView(), item.getUser().getAvatar());
            }catch (Exception e){
                e.printStackTrace();
            }

            // With no badge the score text is cleared. With a badge, a score of 40 and a
            // maximum of 50 show "40 / 50".
            if(item.get_badge() != null) {
                holder.getScoreView().setText(item.getScore() + " / " + String.valueOf(item.get_badge().getMaxScore()));
            } else {
                // The text is cleared rather than left alone, because a recycled row would
                // otherwise keep the previous item's score.
                holder.getScoreView().setText("");
            }

        }

        return convertView;
    }

    /**
     * Holds the five child views found once when a row is inflated.
     */
    private class LeaderboardViewHolder {

        private SimpleDraweeView avatarView;
        private TextView nameView;
        private TextView designationView;
        private TextView scoreView;
        private TextView rankView;

        public LeaderboardViewHolder(View item) {
            avatarView = (SimpleDraweeView) item.findViewById(ResourceIds.leaderboard_avatar);
            nameView = (TextView) item.findViewById(ResourceIds.leaderboard_name);
            designationView = (TextView) item.findViewById(ResourceIds.leaderboard_designation);
            scoreView = (TextView) item.findViewById(ResourceIds.leaderboard_score);
            rankView = (TextView) item.findViewById(ResourceIds.leaderboard_rank);
        }

        public SimpleDraweeView getAvatarView() {
            return avatarView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getDesignationView() {
            return designationView;
        }

        public TextView getScoreView() {
            return scoreView;
        }

        public TextView getRankView() {
            return rankView;
        }
    }
}
