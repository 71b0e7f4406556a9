/*
 * Returns the view with the given id from parent's hierarchy through findViewById, or null when no
 * view has it.
 */
package views;

import android.view.View;

/**
 * Looks a child view up by id (written from its caller, UserListAdapter).
 */
public final class ViewFinder {
    private ViewFinder() {
    }

    public static View find(View parent, int id) {
        return parent.findViewById(id);
    }
}
