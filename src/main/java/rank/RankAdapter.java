package rank;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.leaderBoard.LeaderBoardResult;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

/** The leaderboard's ranks below the top three, one item_leaderboard row each. */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.RankViewHolder> {

    private final List<LeaderBoardResult> results = new ArrayList<>();

    public void updateResults(List<LeaderBoardResult> newResults) {
        results.clear();
        results.addAll(newResults);
    }

    @Override
    public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RankViewHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.item_leaderboard, parent, false));
    }

    @Override
    public void onBindViewHolder(RankViewHolder holder, int position) {
        LeaderBoardResult result = results.get(position);
        holder.rank.setText(String.valueOf(result.getRank()));
        holder.name.setText(result.getName());
        holder.designation.setText(result.getDesignation());
        holder.score.setText(result.getPoints() == null ? "" : String.valueOf(result.getPoints().getOverall()));
        if (result.getAvatar() != null && !result.getAvatar().isEmpty()) {
            ImageLoaderUtils.loadSmallThumbnail(holder.avatar, result.getAvatar());
        }
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class RankViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView name, designation, score, rank;

        RankViewHolder(View item) {
            super(item);
            avatar = item.findViewById(ResourceIds.leaderboard_avatar);
            name = item.findViewById(ResourceIds.leaderboard_name);
            designation = item.findViewById(ResourceIds.leaderboard_designation);
            score = item.findViewById(ResourceIds.leaderboard_score);
            rank = item.findViewById(ResourceIds.leaderboard_rank);
        }
    }
}
