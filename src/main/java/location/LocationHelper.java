/*
 * A lazily created singleton. attach, or getInstance with a context, must run first to create the
 * fused client; without it startUpdates does nothing and requestLastLocation answers at once with
 * no location. startUpdates and the listener share the updates field, which marks a running
 * request. The first result, or a permission failure, clears both before the listener hears of it,
 * so the listener must be set again before the next start. getLastLocation wraps
 * requestLastLocation in a Bolts task.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * The device's location for the SDK screens (issue reports, attendance, forms), over the fused
 * location provider: the last known fix, or fresh updates of which the first is handed to the
 * listener. Without location permission or provider the answer is a null location.
 */
public class LocationHelper {

    public interface LocationCallback {
        void onLastLocation(Location location, boolean success);
    }

    public interface LastLocationListener {
        void onLastLocation(Location lastLocation, boolean acquiredNewLocation);
    }

    private static LocationHelper instance;

    /**
     * Null until attach runs.
     */
    private FusedLocationProviderClient client;
    private LastLocationListener lastLocationListener;
    private com.google.android.gms.location.LocationCallback updates;

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public static LocationHelper getInstance(Context context) {
        LocationHelper helper = getInstance();
        helper.attach(context);
        return helper;
    }

    /**
     * Built on the application context, so the singleton does not keep the passed activity.
     */
    public void attach(Context context) {
        client = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
    }

    /**
     * Only attaches; no fix is requested here.
     */
    public void requestLocation(Context context) {
        attach(context);
    }

    public void setLastLocationListener(LastLocationListener listener) {
        lastLocationListener = listener;
    }

    /** Stops the updates and forgets the listener. */
    public void clear() {
        if (client != null && updates != null) {
            client.removeLocationUpdates(updates);
        }
        updates = null;
        lastLocationListener = null;
    }

    public void start() {
        startUpdates();
    }

    /** Asks for fresh fixes; the first goes to the listener, then the updates stop. */
    public void startUpdates() {
        // Without a client nothing starts, and while a request is running a second call is ignored
        // instead of stacking callbacks.
        if (client == null || updates != null) {
            return;
        }
        updates = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                // Read before clear, which nulls the field.
                LastLocationListener listener = lastLocationListener;
                clear();
                if (listener != null) {
                    listener.onLastLocation(result.getLastLocation(), true);
                }
            }
        };
        try {
            // High-accuracy fixes every 1000 ms, delivered on the main thread; only the first one
            // is used.
            client.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build(),
                    updates, Looper.getMainLooper());
        } catch (SecurityException e) {
            LastLocationListener listener = lastLocationListener;
            clear();
            if (listener != null) {
                listener.onLastLocation(null, false);
            }
        }
    }

    /** The last known fix; success is false when there is none. */
    public void requestLastLocation(final LocationCallback callback) {
        if (client == null) {
            callback.onLastLocation(null, false);
            return;
        }
        try {
            client.getLastLocation().addOnCompleteListener(task -> {
                // A failed lookup and a device with no cached fix both give null with success
                // false.
                Location location = task.isSuccessful() ? task.getResult() : null;
                callback.onLastLocation(location, location != null);
            });
        } catch (SecurityException e) {
            callback.onLastLocation(null, false);
        }
    }

    /** The last known fix (or null) handed to the continuation on the main thread. */
    public void getLastLocation(Continuation<Location, Object> continuation) {
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        // The callback runs once and completes the task with the location or null; the
        // continuation then runs on the UI thread.
        requestLastLocation((location, success) -> source.trySetResult(location));
        source.getTask().continueWith(continuation, Task.UI_THREAD_EXECUTOR);
    }
}
