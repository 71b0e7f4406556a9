/*
 * Connects an activity's LoaderManager to an AlbumCursorListener for one album's media. attach
 * stores a weak reference to the activity, its loader manager and the listener; load or
 * loadWithCapture then packs the album and a capture flag into a Bundle and hands it to the
 * manager under id 2. onCreateLoader reads that Bundle back to build an AlbumCursorLoader, and
 * finished cursors and resets go to the listener only while the activity is still reachable.
 * attach must run before load, since load and the callbacks use the stored fields without null
 * checks.
 */
package app.album;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.cursor.AlbumCursorLoader;
import app.loader.DataLoader;

import java.lang.ref.WeakReference;

public class AlbumMediaLoader implements LoaderManager.LoaderCallbacks {
    private AlbumCursorListener listener;
    /**
     * Held weakly; each callback calls get() and does nothing once the activity has been
     * collected.
     */
    private WeakReference contextRef;
    private LoaderManager loaderManager;

    public void detach() {
        // The local copy and null check let detach run safely even if attach was never called.
        LoaderManager loaderManager = this.loaderManager;
        if (loaderManager != null) {
            loaderManager.a(2);
        }

        this.listener = null;
    }

    public void deliverCursor(DataLoader loader, Cursor cursor) {
        Context context = (Context) this.contextRef.get();
        if (context != null) {
            this.listener.onCursorLoaded(cursor);
        }

    }

    public void attach(FragmentActivity activity, AlbumMediaLoader.AlbumCursorListener listener) {
        this.contextRef = new WeakReference(activity);
        this.loaderManager = activity.getSupportLoaderManager();
        this.listener = listener;
    }

    /**
     * Plain loads always ask for no capture item.
     */
    public void load(commentCountView.Album album) {
        this.loadWithCapture(album, false);
    }

    public void loadWithCapture(commentCountView.Album album, boolean enableCapture) {
        Bundle args = new Bundle();
        args.putParcelable("args_album", album);
        args.putBoolean("args_enable_capture", enableCapture);
        // The same id 2 is passed in detach, so both must change together; MediaCursorLoader uses
        // id 1, keeping the two apart in one manager.
        int loaderId = 2;
        this.loaderManager.d(loaderId, args, this);
    }

    @Override
    public DataLoader onCreateLoader(int id, Bundle bundle) {
        // Returns null when the activity is gone or the Bundle carries no album.
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            return null;
        } else {
            commentCountView.Album album = (commentCountView.Album)bundle.getParcelable("args_album");
            if (album == null) {
                return null;
            } else {
                // Capture needs both the album's permission and the caller's request; for example
                // allowsCapture false with enableCapture true gives false, and a missing flag
                // defaults to false.
                boolean enableCapture = album.allowsCapture() && bundle.getBoolean("args_enable_capture", false);
                return AlbumCursorLoader.newInstance(context, album, enableCapture);
            }
        }
    }

    @Override
    public void onLoadFinished(DataLoader loader, Object data) {
        // The cast assumes the loader's result is a Cursor.
        this.deliverCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(DataLoader loader) {
        Context context = (Context)this.contextRef.get();
        if (context != null) {
            this.listener.onReset();

        }
    }
    public AlbumMediaLoader(){}

    public interface AlbumCursorListener {
        void onReset();
        void onCursorLoaded(Cursor cursor);
    }
}
