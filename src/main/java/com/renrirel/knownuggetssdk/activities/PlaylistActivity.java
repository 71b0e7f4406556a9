/*
 * Holds a playlist's items and authors in memory and opens them one at a time. onCreate reads the
 * extras: it uses a course response at once, or resolves a playlist nugget through
 * Helper.getPlaylist, and then onPlaylistLoaded opens the start item. navigateTo passes each item
 * its position as the "Pos" and "Count" extras. The direction it records stays readable through
 * isMovingForward and isMovingBackward until onNavigated clears it. The mark methods change only
 * the item held in nuggets, so the next time that item opens it carries the update.
 */
package com.renrirel.knownuggetssdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.QuizNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.SurveyNuggetActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.TaskNuggetActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.PlaylistResponse;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.NuggetNavigator;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import bolts.Continuation;
import bolts.Task;

/**
 * Steps through the nuggets of a playlist or a course. It stays open behind the item screens
 * (quiz, survey and task nuggets, or the detail screen of the item's type), which move on through
 * the shared {@link #instance}: {@link #navigateTo} opens the neighbouring item, and going past the
 * last one closes the playlist.
 * Started with a "nugget" extra (a playlist nugget, whose items are fetched with
 * Helper.getPlaylist), or with "isFromCourse" and a "coursesResponse" (PlaylistResponse) plus
 * "position", "sequence" and "courseType".
 */
public class PlaylistActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the first activity is created
     * and after the last one is destroyed; callers must check it before use.
     */
    public static PlaylistActivity instance;

    /**
     * Filled only by onPlaylistLoaded. While it is empty, navigateTo finishes the activity for any
     * position of 0 or more.
     */
    private final List<Nugget> nuggets = new ArrayList<>();
    private final List<User> authors = new ArrayList<>();
    private Nugget playlistNugget;
    private boolean isFromCourse;
    private boolean isSequential;
    private String courseType = "";
    /**
     * Stays -1 until the first item opens; the mark methods ignore calls while it is out of range.
     */
    private int currentPosition = -1;
    /**
     * The direction of the latest navigateTo call, kept until onNavigated clears it.
     */
    private boolean movingForward;
    private boolean movingBackward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setupWindow(getWindow());
        // The only content is a centred spinner, which is what shows while the playlist loads.
        FrameLayout root = new FrameLayout(this);
        ProgressBar progressBar = new ProgressBar(this);
        root.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(root);

        Bundle extras = getIntent().getExtras();
        // Without extras there is neither a course nor a playlist to show, so the activity closes
        // at once.
        if (extras == null) {
            finish();
            return;
        }
        isFromCourse = extras.getBoolean("isFromCourse", false);
        isSequential = extras.getBoolean("sequence", false);
        courseType = extras.getString("courseType", "");
        PlaylistResponse response = (PlaylistResponse) extras.getSerializable("coursesResponse");
        // A course response takes precedence over a "nugget" extra; the start item comes from
        // "position" and defaults to 0.
        if (response != null) {
            // A course is its own playlist: the items carry the course id as the playlist key.
            playlistNugget = new Nugget();
            playlistNugget.setKey(response.getCourseId());
            playlistNugget.setCourseId(response.getCourseId());
            onPlaylistLoaded(response, extras.getInt("position", 0));
            return;
        }
        playlistNugget = (Nugget) extras.getSerializable("nugget");
        if (playlistNugget == null) {
            finish();
            return;
        }
        Helper.getPlaylist(this, playlistNugget.getKey(), null).continueWith(new Continuation<Object, Void>() {
            @Override
            public Void then(Task<Object> task) {
                // The result arrives on the UI thread, possibly after the user has left; the
                // isFinishing check keeps a closing activity from opening an item screen. A null
                // result closes the activity in onPlaylistLoaded.
                if (!isFinishing()) {
                    onPlaylistLoaded((PlaylistResponse) task.getResult(), 0);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void onPlaylistLoaded(PlaylistResponse response, int startPosition) {
        // There is nothing to play if the response is null, its list is null, or its list is
        // empty; all three close the activity.
        if (response == null || response.getNuggets() == null || response.getNuggets().isEmpty()) {
            finish();
            return;
        }
        // The lists are cleared first, so they always mirror this response alone.
        nuggets.clear();
        nuggets.addAll(response.getNuggets());
        authors.clear();
        if (response.getAuthors() != null) {
            authors.addAll(response.getAuthors());
        }
        // The first item opens as a forward move. For example, position 2 of a course opens its
        // third item with movingForward set to true.
        navigateTo(startPosition, true, false);
    }

    /**
     * Opens the item at the position, remembering the direction for the next screen's transition.
     * A position past the last item ends the playlist; one before the first is ignored.
     */
    public void navigateTo(int position, boolean forward, boolean backward) {
        // The flags are stored before the bounds checks, so they reflect even a call that opens
        // nothing.
        movingForward = forward;
        movingBackward = backward;
        if (position < 0) {
            return;
        }
        // Stepping past the end closes the playlist. With 3 items, moving on from position 2 calls
        // navigateTo(3), which finishes the activity.
        if (position >= nuggets.size()) {
            finish();
            return;
        }
        currentPosition = position;
        Nugget nugget = nuggets.get(position);
        // Course items are tagged with the playlist key, which for a course is the course id set
        // in onCreate.
        if (isFromCourse) nugget.setCourseId(playlistNugget.getKey());
        Bundle bundle = new Bundle();
        bundle.putSerializable("nugget", nugget);
        bundle.putSerializable("author", authorOf(nugget));
        bundle.putSerializable("pl_nugget", playlistNugget);
        bundle.putBoolean("is_from_playlist", true);
        bundle.putBoolean("is_from_course", isFromCourse);
        bundle.putString("courseType", courseType);
        bundle.putBoolean("sequence", isSequential);
        // The position and total travel together. For example, Pos 2 with Count 3 marks the last
        // item, because navigateTo(3) would finish.
        bundle.putInt("Count", nuggets.size());
        bundle.putInt("Pos", position);
        // Read from the item held in nuggets, so an earlier markNuggetCompleted call shows up here
        // when the item is reopened.
        bundle.putBoolean("isConsumed", nugget.isNuggetInCourseCompleted());
        if (playlistNugget.getName() != null) {
            bundle.putString("playlist_name", playlistNugget.getName());
        }
        // A missing type becomes an empty string and falls through to NuggetNavigator.
        String type = nugget.getType() == null ? "" : nugget.getType();
        switch (type) {
            case "quiz":
                startActivity(new Intent(this, QuizNuggetActivity.class).putExtras(bundle));
                break;
            case "survey":
                startActivity(new Intent(this, SurveyNuggetActivity.class).putExtras(bundle));
                break;
            // Both task list types open the same screen.
            case "tasklist":
            case "tasklist_shared":
                startActivity(new Intent(this, TaskNuggetActivity.class).putExtras(bundle));
                break;
            default:
                NuggetNavigator.openNugget(this, type, bundle);
                break;
        }
    }

    /**
     * A linear search of the authors by key; entries with a null key never match.
     */
    private User authorOf(Nugget nugget) {
        for (User user : authors) {
            if (user != null && user.getKey() != null && user.getKey().equals(nugget.getAuthor())) {
                return user;
            }
        }
        // When no author matches, a placeholder User carries only the nugget's author id as both
        // key and user id, which is null when the item has none.
        User user = new User();
        user.setKey(nugget.getAuthor());
        user.setUserId(nugget.getAuthor());
        return user;
    }

    /** The item screen that opened has taken over: the direction is spent. */
    public void onNavigated() {
        movingForward = false;
        movingBackward = false;
    }

    public boolean isMovingForward() {
        return movingForward;
    }

    public boolean isMovingBackward() {
        return movingBackward;
    }

    /** The current item is done: opening it again shows it completed (sequential next enabled). */
    public void markNuggetCompleted() {
        // Guards against calls made before any item has opened, while currentPosition is still -1.
        if (currentPosition >= 0 && currentPosition < nuggets.size()) {
            nuggets.get(currentPosition).setNuggetInCourseCompleted(true);
        }
    }

    /**
     * Stores the quiz attempt count on the item held in nuggets, and the next navigateTo to this
     * position passes it along.
     */
    public void markQuizAttempted(long attempts) {
        if (currentPosition >= 0 && currentPosition < nuggets.size()) {
            nuggets.get(currentPosition).setAttempts(attempts);
        }
    }

    public void markFeedAgreed() {
        if (currentPosition >= 0 && currentPosition < nuggets.size()) {
            // Stamps the agreement time in epoch milliseconds from the device clock.
            nuggets.get(currentPosition).setFeedAgreedAt(System.currentTimeMillis());
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference only if it still points here, so a newer PlaylistActivity
        // created before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
