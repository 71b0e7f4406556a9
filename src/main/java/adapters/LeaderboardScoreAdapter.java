/*
 * Shows leaderboard rows of rank, name, designation, avatar and bare score. It uses the same
 * item_leaderboard layout and view ids as LeaderboardAdapter. getView inflates or reuses a row and
 * caches the five child views in a holder kept as the row's tag. The rank comes from the row
 * position, and the score is shown without any maximum.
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

public class LeaderboardScoreAdapter  extends ArrayAdapter{

    private List items;

    public LeaderboardScoreAdapter(Context context, int resourceId, List items) {
        // The same list object is handed to ArrayAdapter and kept in the field; count and item
        // lookups read the field.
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

        LeaderboardScoreViewHolder holder = null;

        // A new row is inflated only when no recycled view is offered; the holder tag set here is
        // read back by the else branch.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(ResourceIds2.item_leaderboard, parent, false);
            holder = new LeaderboardScoreViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (LeaderboardScoreViewHolder) convertView.getTag();
        }

        // The rank is written even when the item is null, with position 0 shown as "1".
        holder.getRankView().setText(String.valueOf(position + 1));

        if (item != null) {
            // String.format with %s renders a null name part as "null".
            holder.getNameView().setText(String.format("%s %s", item.getUser().getFirstName(), item.getUser().getLastName()));
            holder.getDesignationView().setText(item.getUser().getDesignation());

            // A failure loading the avatar is only printed, and binding continues.
            try {
                ImageLoaderUtils.loadSmallThumbnail(holder.getAvatarView(), item.getUser().getAvatar());
            }catch (Exception e){
                e.printStackTrace();
            }

            // Only the score is shown; a score of 40 appears as "40", with no badge maximum.
            holder.getScoreView().setText(String.valueOf(item.getScore()));
        }

        return convertView;
    }

    /**
     * Holds the five child views found once when a row is inflated, so rebinding a recycled row
     * needs no lookups.
     */
    private class LeaderboardScoreViewHolder {

        private SimpleDraweeView avatarView;
        private TextView nameView;
        private TextView designationView;
        private TextView scoreView;
        private TextView rankView;

        public LeaderboardScoreViewHolder(View item) {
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
