/*
 * Holds the single running Application in a static field set in onCreate.
 */
package app;

import android.app.Application;

/**
 * Base of the app's Application: keeps the running instance so that code without a Context at
 * hand (view-model factories) can reach it.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so getInstance returns null before this point, for example
        // from a content provider created earlier.
        instance = this;
    }
}
