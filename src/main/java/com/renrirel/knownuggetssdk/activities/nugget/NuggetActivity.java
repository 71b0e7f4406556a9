package com.renrirel.knownuggetssdk.activities.nugget;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.nugget.NuggetView;
import com.renrirel.knownuggetssdk.views.task.TaskDetailView;

/**
 * Hosts a NuggetView for the nugget its extras carry ("nugget", "author" and the flags the feed,
 * search and road-block screens put): NuggetView shows quizzes, surveys and task lists inline and
 * hands other types to their detail screens. Results and back presses go to the view.
 */
public class NuggetActivity extends AppCompatActivity implements TaskDetailView.TaskDetailViewListener {

    private NuggetView nuggetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        nuggetView = new NuggetView(this);
        setContentView(nuggetView);
        boolean shown = nuggetView.initialize((Nugget) args.getSerializable("nugget"), (User) args.getSerializable("author"),
                args.getBoolean("isFav"), args.getBoolean("isLiked"), args.getBoolean("isTaskCompleted"),
                args.getBoolean("isTaskShared"), args.getBoolean("isFromFeed"), args.getString("pageType", ""),
                args.getBoolean("shouldShowMicroNot"), args.getBoolean("isConsumed"),
                args.getBoolean("isFromCompletedTask"), args.getBoolean("fromOB"), this);
        if (!shown) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        nuggetView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        nuggetView.onBackPress();
        super.onBackPressed();
    }

    /** Remark and labor requests are ignored here, as on TaskNuggetActivity. */
    @Override
    public void onAddRemarkClicked(User user, Nugget nugget, String taskUserKey, String taskMemberKey, int orgRole) {
    }

    @Override
    public void onAddLaborClicked(User user, Nugget nugget, String taskUserKey, String taskMemberKey, int orgRole) {
    }
}
