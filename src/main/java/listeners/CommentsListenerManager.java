/*
 * A lazily created singleton holding one child listener at a time on the query the screen passes
 * in, plus a copy of the comments already shown. Each child the query delivers becomes a Comment;
 * it is skipped if its key is already in that list, otherwise recorded there and posted on the
 * default EventBus. setComments should run before attachListener, because the query first replays
 * its existing children and only the list tells which of them are new.
 */
package listeners;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.bus.events.NewCommentEvent;
import com.renrirel.knownuggetssdk.modelClasses.Comment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Watches the newest comments of the open comments screen (CommentsActivity) and posts a
 * NewCommentEvent for each comment that is not among those the screen already shows.
 */
public class CommentsListenerManager {

    private static CommentsListenerManager instance;

    private ArrayList<Comment> comments = new ArrayList<>();
    private Query query;
    private ChildEventListener listener;

    public static synchronized CommentsListenerManager getInstance() {
        if (instance == null) {
            instance = new CommentsListenerManager();
        }
        return instance;
    }

    public void setComments(ArrayList<Comment> comments) {
        // Copied, so the screen's later changes are not seen here and additions made here do not
        // reach the screen.
        this.comments = new ArrayList<>(comments);
    }

    public void attachListener(Query query) {
        // Any earlier listener is detached first, so only one query is ever watched.
        removeListener();
        this.query = query;
        listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                Comment comment = snapshot.getValue(Comment.class);
                // Unreadable children are ignored; isShown compares by key, so comments the screen
                // already listed are not posted again.
                if (comment == null || isShown(snapshot.getKey())) {
                    return;
                }
                // The key comes from the snapshot rather than the stored value, so isShown can
                // match it later.
                comment.setKey(snapshot.getKey());
                // Recorded before posting, so a repeated delivery of the same key is dropped.
                comments.add(comment);
                EventBus.getDefault().post(new NewCommentEvent(comment));
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        query.addChildEventListener(listener);
    }

    public void removeListener() {
        if (query != null && listener != null) {
            query.removeEventListener(listener);
        }
        query = null;
        listener = null;
    }

    /**
     * Linear scan by key; a null key never counts as shown.
     */
    private boolean isShown(String key) {
        for (Comment comment : comments) {
            if (key != null && key.equals(comment.getKey())) {
                return true;
            }
        }
        return false;
    }
}
