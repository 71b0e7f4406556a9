/*
 * Connects an activity's LoaderManager to a MediaCursorListener for the media collection, in the
 * same way as AlbumMediaLoader but under loader id 1 with no arguments. attach stores the activity
 * weakly with its manager and listener, start hands this object to the manager, and onCreateLoader
 * builds a CollectionCursorLoader. A delivered flag lets only the first cursor from each created
 * loader reach the listener. A selection index is kept alongside and persisted through saveState
 * and restoreState under one shared key.
 */
package app.album;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.cursor.CollectionCursorLoader;
import app.loader.DataLoader;

import java.lang.ref.WeakReference;

public class MediaCursorLoader implements LoaderManager.LoaderCallbacks {
    private MediaCursorListener listener;
    private WeakReference contextRef;
    private LoaderManager loaderManager;
    /**
     * Reset to false in onCreateLoader and set true on the first delivery, so later cursors from
     * the same loader are dropped until a new loader is created.
     */
    private boolean delivered;
    /**
     * Only stored and restored here; it starts at 0 until set or restored.
     */
    private int selection;

    public int getSelection() {
        return this.selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public void deliverCursor(DataLoader loader, Cursor cursor) {
        Context context = (Context)this.contextRef.get();
        // Only the first cursor after each loader creation is passed on.
        if (context != null && !this.delivered) {
            this.delivered = true;
            this.listener.onCursorLoaded(cursor);
        }

    }

    /**
     * A null state, as on a fresh start, leaves the current selection unchanged.
     */
    public void restoreState(Bundle state) {
        if (state != null) {
            this.selection = state.getInt("state_current_selection");
        }

    }

    public void attach(FragmentActivity activity, MediaCursorLoader.MediaCursorListener listener) {
        this.contextRef = new WeakReference(activity);
        this.loaderManager = activity.getSupportLoaderManager();
        this.listener = listener;
    }

    /**
     * No arguments are passed; onCreateLoader ignores its Bundle.
     */
    public void start() {
        int loaderId = 1;
        this.loaderManager.d(loaderId, (Bundle)null, this);
    }

    /**
     * state must be non-null; the key matches the one restoreState reads.
     */
    public void saveState(Bundle state) {
        state.putInt("state_current_selection", this.selection);
    }

    public void detach() {
        LoaderManager manager = this.loaderManager;
        if (manager != null) {
            int loaderId = 1;
            manager.a(loaderId);
        }

        this.listener = null;
    }

    @Override
    public DataLoader onCreateLoader(int id, final Bundle args) {
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            return null;
        } else {
            // Cleared before the new loader exists so that its first result is delivered.
            this.delivered = false;
            return CollectionCursorLoader.newInstance(context);
        }
    }

    @Override
    public void onLoadFinished(DataLoader loader, Object data) {
        this.deliverCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(DataLoader loader) {
        Context context = (Context)this.contextRef.get();
        if (context != null) {
            this.listener.onReset();
        }

    }

    public MediaCursorLoader(){}

    public interface MediaCursorListener {
        void onReset();

        void onCursorLoaded(Cursor cursor);
    }
}
