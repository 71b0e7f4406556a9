/*
 * Fluent builder interface that takes a K_2 owner and builds a LifecycleRouter.
 */
package app.navigation;

import androidx.lifecycle.K_2;

import routing.LifecycleRouter;

public interface LifecycleNavigator {
    LifecycleRouter build();
    LifecycleNavigator owner(K_2 owner);
}
