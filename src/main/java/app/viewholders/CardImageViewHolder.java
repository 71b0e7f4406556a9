/*
 * Shows one task image card with its date and, when known, the uploader's name. The constructor
 * derives a target image width from the parent width and routes card taps to this holder. bind
 * stores the image and the listener, loads a resized image and fills the text views. A card tap
 * then reports the bound image and this holder's adapter position to the listener.
 */
package app.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import tasks.TaskImageAdapter;

public class CardImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CardView cardView;
    private SimpleDraweeView imageView;
    private TextView userView;
    private TextView dateView;
    private TaskImage taskImage;
    private TaskImageAdapter.OnImageClickListener listener;
    private Context context;
    private int imageWidth;

    public CardImageViewHolder(View itemView,int parentWidth) {
        super(itemView);
        context = itemView.getContext();
        // Example: parentWidth 1080 gives (1080 - 60) / 2 = 510; integer division drops any half,
        // and a parent narrower than 60 gives a negative width.
        imageWidth = (parentWidth - 60) / 2;
        bindViews(itemView);
    }

    private void bindViews(View view){
        cardView = (CardView) view.findViewById(ResourceIds.imageCard);
        imageView = (SimpleDraweeView) view.findViewById(ResourceIds.taskImage);
        userView = (TextView) view.findViewById(ResourceIds.imageUserName);
        dateView = (TextView) view.findViewById(ResourceIds.imageDate);
        // The listener is only set in bind, so a tap before the first bind is ignored by the null
        // check in onClick.
        cardView.setOnClickListener(this);
    }

    public void bind(TaskImage taskImage,TaskImageAdapter.OnImageClickListener listener){
        this.taskImage = taskImage;
        this.listener = listener;
        try {
            // The height is fixed at 450 whatever the width; load errors are printed and binding
            // carries on.
            ImageLoaderUtils.loadPlaceholderResized(imageView,taskImage.getUrl(),imageWidth,450);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String timeDay = DateTimeUtils.formatTimeDayMonth(taskImage.getCreatedAt());
        dateView.setText(timeDay);
        // Hiding the name view when there is no user keeps a reused row from showing the name of
        // an earlier image.
        if(taskImage.getUser()!=null) {
            userView.setVisibility(View.VISIBLE);
            userView.setText(String.format("%s %s",taskImage.getUser().getFirstName(),taskImage.getUser().getLastName()));
        }
        else {
            userView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == ResourceIds.imageCard){
            if(listener!=null){
                // getAdapterPosition can return NO_POSITION (-1) if the item was removed before
                // layout caught up.
                listener.onImageClicked(taskImage,getAdapterPosition());
            }
        }
    }
}
