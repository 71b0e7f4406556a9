/*
 * Binds LeaderBoardResult items to rows built with LeaderboardPagedAdapter's RowHolder, sharing
 * that adapter's row layout and views. updateResults replaces the backing list, and each bind
 * fills in rank, name, designation, overall score and avatar.
 */
package rank;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.leaderBoard.LeaderBoardResult;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

import adapters.LeaderboardPagedAdapter;

/** The leaderboard's ranks below the top three, one item_leaderboard row each. */
public class RankAdapter extends RecyclerView.Adapter<LeaderboardPagedAdapter.RowHolder> {

    private final List<LeaderBoardResult> results = new ArrayList<>();

    /**
     * The results are copied into this adapter's own list, so later changes to newResults don't
     * show. No change is signalled here, and a null list throws.
     */
    public void updateResults(List<LeaderBoardResult> newResults) {
        results.clear();
        results.addAll(newResults);
    }

    @Override
    public LeaderboardPagedAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeaderboardPagedAdapter.RowHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.item_leaderboard, parent, false));
    }

    @Override
    public void onBindViewHolder(LeaderboardPagedAdapter.RowHolder holder, int position) {
        LeaderBoardResult result = results.get(position);
        holder.rankView.setText(String.valueOf(result.getRank()));
        holder.nameView.setText(result.getName());
        holder.designationView.setText(result.getDesignation());
        // Missing points show an empty score rather than 0.
        holder.scoreView.setText(result.getPoints() == null ? "" : String.valueOf(result.getPoints().getOverall()));
        // A null or empty avatar skips the image load.
        if (result.getAvatar() != null && !result.getAvatar().isEmpty()) {
            ImageLoaderUtils.loadSmallThumbnail(holder.avatarView, result.getAvatar());
        }
    }

    @Override
    public int getItemCount() {
        return results.size();
    }
}
