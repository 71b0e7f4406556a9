/*
 * Fluent builder interface that takes an Activity and builds an ActivityRouter.
 */
package app.navigation;

import android.app.Activity;

import routing.ActivityRouter;

public interface ActivityNavigator {
    ActivityRouter build();
    ActivityNavigator activity(Activity mActivity);
}
