/*
 * Process-wide cache of comment and like counts, keyed by Nugget.getKey(). The save methods copy
 * the nugget's current counts in, and the getters return them, or 0 for a key never saved. Every
 * method is synchronized on the single INSTANCE.
 */
package comments;

import com.renrirel.knownuggetssdk.modelClasses.Nugget;

import java.util.HashMap;
import java.util.Map;

/**
 * Comment and like counts that the detail screens raised on this device, by nugget key, so that a
 * screen opened again shows them before the server's counts catch up. 0 means "not known here".
 */
public class CommentCounter {

    /**
     * The private constructor prevents any other instance, so every screen reads and writes the
     * same two maps.
     */
    public static final CommentCounter INSTANCE = new CommentCounter();

    private final Map<String, Double> comments = new HashMap<>();
    private final Map<String, Double> likes = new HashMap<>();

    private CommentCounter() {
    }

    public synchronized double getCommentCount(Nugget nugget) {
        Double count = comments.get(nugget.getKey());
        return count == null ? 0d : count;
    }

    /** Keeps the nugget's current comment count. */
    public synchronized void saveCommentCount(Nugget nugget) {
        comments.put(nugget.getKey(), nugget.getComments());
    }

    public synchronized double getLikeCount(Nugget nugget) {
        Double count = likes.get(nugget.getKey());
        return count == null ? 0d : count;
    }

    /** Keeps the nugget's current like count. */
    public synchronized void count(Nugget nugget) {
        // This is the like-count counterpart of saveCommentCount. A later call for the same key
        // overwrites the earlier value, so only the latest count is kept.
        likes.put(nugget.getKey(), nugget.getLikes());
    }
}
