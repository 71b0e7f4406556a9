/*
 * Interface whose single method builds and returns a RouterProvider.
 */
package app.navigation;

import routing.RouterProvider;

public interface NavigatorProvider {
    RouterProvider build();
}
