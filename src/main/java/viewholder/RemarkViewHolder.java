/*
 * The holder looks up its views once, then bind fills them for whichever remark the adapter hands
 * it, and clicks on the text or on a thumbnail go to the adapter's listener with the row's
 * position. Because holders are reused, bind resets every view it touches, including removing old
 * thumbnails.
 */
package viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import app.remark.RemarkAdapter;

/**
 * One remark row: who wrote it, when, its progress and text, and a thumbnail per image. The
 * alternate layout (shared task lists) names the remark's own poster; the other names the user
 * the list belongs to.
 */
public class RemarkViewHolder extends RecyclerView.ViewHolder {

    private final boolean alternate;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView progressView;
    private final TextView remarkView;
    private final LinearLayout imagesView;

    public RemarkViewHolder(View itemView, boolean alternate) {
        super(itemView);
        this.alternate = alternate;
        nameView = itemView.findViewById(ResourceIds.remark_user_name);
        timeView = itemView.findViewById(ResourceIds.remark_time);
        progressView = itemView.findViewById(ResourceIds.remark_progress);
        remarkView = itemView.findViewById(ResourceIds.remark_text);
        imagesView = itemView.findViewById(ResourceIds.remark_images);
    }

    public void bind(User user, final HistoryRemark remark, final RemarkAdapter.OnRemarkClickListener listener) {
        // The passed user is used only in the non-alternate layout and only when not null;
        // otherwise the remark's own user is shown, and an empty name when that is null too.
        User author = alternate || user == null ? remark.getUser() : user;
        nameView.setText(author != null ? author.getFullName() : "");
        timeView.setText(DateTimeUtils.formatTimeDayMonth(remark.getCreatedAt()));
        progressView.setVisibility(remark.getProgress() != null ? View.VISIBLE : View.GONE);
        // A progress of 75 shows as "75%"; a null progress hides the view and clears its text.
        progressView.setText(remark.getProgress() != null ? remark.getProgress() + "%" : "");
        remarkView.setText(remark.getRemarks());
        remarkView.setOnClickListener(v -> {
            // The position is read at click time, so it stays right after rows move; it is the
            // adapter's NO_POSITION while the row is being removed.
            if (listener != null) listener.onRemarkTextClicked(remark, getAdapterPosition());
        });
        imagesView.removeAllViews();
        if (remark.getImages() == null) return;
        // Thumbnails are 64 dp squares turned into pixels, e.g. 128 px at density 2.0.
        int size = (int) (64 * itemView.getResources().getDisplayMetrics().density);
        for (int i = 0; i < remark.getImages().size(); i++) {
            final int imagePos = i;
            SimpleDraweeView image = new SimpleDraweeView(itemView.getContext());
            image.setLayoutParams(new ViewGroup.MarginLayoutParams(size, size));
            ImageLoaderUtils.loadImage(image, remark.getImages().get(i));
            image.setOnClickListener(v -> {
                if (listener != null) listener.onRemarkImageClicked(remark, getAdapterPosition(), imagePos);
            });
            imagesView.addView(image);
        }
    }
}
