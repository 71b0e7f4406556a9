/*
 * Shows leaderboard rows, followed by one progress-bar row while loadingFooter is set.
 * getItemCount adds one for the footer, and getItemViewType returns FOOTER exactly at position
 * items.size(), which exists only while the flag is set. onBindViewHolder skips any holder that is
 * not a RowHolder. addItems replaces the whole list, so each page call passes the full list
 * gathered so far.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.LeaderboardItem;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged leaderboard rows for LeaderBoardViewV2: the rows of LeaderboardAdapter in a
 * RecyclerView, plus a loading footer row shown while another page may follow. The footer is a
 * flag, not an entry of the list, so the list's size stays the count of users fetched.
 */
public class LeaderboardPagedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids: ITEM for user rows, FOOTER for the progress row.
     */
    private static final int ITEM = 0;
    private static final int FOOTER = 1;

    private List<LeaderboardItem> items = new ArrayList<>();
    private boolean loadingFooter;

    public void setItems(List<LeaderboardItem> items) {
        // Unlike addItems, this does not notify, so the caller refreshes the view.
        this.items = items;
    }

    public void addItems(List<LeaderboardItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addLoadingFooter() {
        loadingFooter = true;
        notifyDataSetChanged();
    }

    public void removeLoadingFooter() {
        loadingFooter = false;
        notifyDataSetChanged();
    }

    public LeaderboardItem getItem(int position) {
        // There is no range check: the footer position throws IndexOutOfBoundsException, which is
        // why binding skips non-row holders first.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size() + (loadingFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 20 users and the footer on, the count is 21: positions 0 to 19 are ITEM and 20 is
        // FOOTER.
        return position == items.size() ? FOOTER : ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER)
            return new RecyclerView.ViewHolder(new ProgressBar(parent.getContext())) {};
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.item_leaderboard, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof RowHolder))
            return;
        RowHolder row = (RowHolder) holder;
        LeaderboardItem item = getItem(position);
        // The rank is the list position plus one, so it follows list order.
        row.rankView.setText(String.valueOf(position + 1));
        row.nameView.setText(item.getUser().getFirstName() + " " + item.getUser().getLastName());
        row.designationView.setText(item.getUser().getDesignation());
        // A failed avatar load is caught so the score still gets bound.
        try {
            ImageLoaderUtils.loadSmallThumbnail(row.avatarView, item.getUser().getAvatar());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example, score 45 with a badge max of 100 shows "45 / 100". With no badge the text
        // is cleared so a recycled row shows no stale score.
        if (item.get_badge() != null)
            row.scoreView.setText(item.getScore() + " / " + item.get_badge().getMaxScore());
        else
            row.scoreView.setText("");
    }

    /** A leaderboard row (item_leaderboard), also the live board's RankAdapter rows. */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView avatarView;
        public final TextView nameView, designationView, scoreView, rankView;

        public RowHolder(View item) {
            super(item);
            avatarView = item.findViewById(ResourceIds.leaderboard_avatar);
            nameView = item.findViewById(ResourceIds.leaderboard_name);
            designationView = item.findViewById(ResourceIds.leaderboard_designation);
            scoreView = item.findViewById(ResourceIds.leaderboard_score);
            rankView = item.findViewById(ResourceIds.leaderboard_rank);
        }
    }
}
