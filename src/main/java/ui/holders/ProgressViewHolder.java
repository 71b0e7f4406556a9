/*
 * Shows either a loading spinner or an error message with a retry control in a list cell.
 * showError stores the adapter and the retry listener and flips between the two states. A tap on
 * the retry button or its surrounding layout clears the adapter's load error and asks the listener
 * to reload the page.
 */
package ui.holders;

import notifications.NotificationAdapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.customViews.CardButton;

import ui.adapter.BaseViewHolder;

public class ProgressViewHolder extends BaseViewHolder implements View.OnClickListener{
    private ProgressBar progressBar;
    private TextView messageView;
    private LinearLayout retryLayout;
    private NotificationAdapter.NotificationClickListener retryCallback;
    private NotificationAdapter loadCallback;


    public ProgressViewHolder(View view) {
        super(view);
        progressBar = view.findViewById(ResourceIds.progressBar);
        // The button is only needed to attach the listener; onClick tells both click sources apart
        // by view id.
        CardButton retryButton = view.findViewById(ResourceIds.retryButton);
        messageView = view.findViewById(ResourceIds.messageText);
        retryLayout = view.findViewById(ResourceIds.retryLayout);

        retryButton.setOnClickListener(this);
        retryLayout.setOnClickListener(this);

    }

    public void showError(boolean show, String message, NotificationAdapter callback,
                          NotificationAdapter.NotificationClickListener retry){

        // Both callbacks are replaced on every call, even with null, so onClick uses whichever
        // pair the latest call supplied.
        loadCallback = callback;
        retryCallback = retry;

        if (show){
            retryLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // A null message falls back to the default error string. When show is false the old
            // text stays in place, hidden along with the retry layout.
            messageView.setText(message == null ? getContext().getString(StringIds.defaultErrorMessage) : message);
        }else {
            retryLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.retryButton || id == ResourceIds.retryLayout){
            if (loadCallback != null){
                // The adapter is told to drop its load error before the reload starts, and each
                // callback is skipped when it is null.
                loadCallback.showLoadError(false, null);
            }
            if (retryCallback != null){
                retryCallback.retryPageLoad();
            }
        }
    }
}
