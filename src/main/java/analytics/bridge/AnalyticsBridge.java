/*
 * Sits between callers and an analytics connector that may become available later, and swaps its
 * event logger and handler registry once it does. The constructor registers an availability
 * callback. Until that callback fires, events go to the starting EventLogger and handlers go to
 * the starting HandlerRegistry, and handlers are also queued. When the provider arrives,
 * onConnectorAvailable registers a ListenerRouter, replays the queued handlers into a
 * HandlerEventReceiver and, under the object's lock, replaces both fields. The wrappers from
 * getAnalyticsListener and getListenerRegistrar read those fields on each call, so callers holding
 * a wrapper follow the swap.
 */
package analytics.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.connector.AnalyticsConnector;
import analytics.connector.ConnectorProvider;

import events.ConnectorEventLogger;
import events.DefaultEventLogger;
import events.EventLogger;
import events.HandlerEventReceiver;
import events.TimeoutEventLogger;

import handlers.DefaultHandlerRegistry;
import handlers.EventHandler;
import handlers.HandlerRegistry;

import logging.Logger;

import measurement.MeasurementConnector;

public class AnalyticsBridge {
    private final AnalyticsConnector connector;

    /**
     * Volatile because onConnectorAvailable replaces it, possibly on another thread, while
     * addListener reads it.
     */
    private volatile HandlerRegistry listener;
    /**
     * Raw list of EventHandler objects, guarded by synchronized(this); it is replayed into the new
     * registry when the connector becomes available.
     */
    private final List pendingListeners;

    /**
     * Volatile so that dispatchEvent sees the throttled logger installed by onConnectorAvailable
     * without taking the lock.
     */
    private volatile EventLogger analyticsListener;

    public AnalyticsBridge(AnalyticsConnector connector) {
        this(
                connector,
                new DefaultHandlerRegistry(),
                new DefaultEventLogger());
    }

    public AnalyticsBridge(
            AnalyticsConnector connector,
            HandlerRegistry listener,
            EventLogger analyticsListener) {
        this.connector = connector;
        this.listener = listener;
        this.pendingListeners = new ArrayList();

        this.analyticsListener = analyticsListener;
        // Called last, so a callback delivered during registration finds every field already
        // assigned.
        subscribeToConnector();
    }

    private void subscribeToConnector() {
        AnalyticsConnector.AvailabilityCallback callback = new AnalyticsConnector.AvailabilityCallback() {
            @Override
            public void onProviderAvailable(final ConnectorProvider provider) {
                onConnectorAvailable(provider);
            }
        };
        connector.registerCallback(callback);
    }

    public EventLogger getAnalyticsListener() {
        // A fresh delegating wrapper is returned instead of the field itself, so each logEvent
        // call uses the logger current at that moment, not the one current when this method ran.
        EventLogger callback = new EventLogger() {
            @Override
            public void logEvent(final String eventName, final Bundle params) {
                dispatchEvent(eventName, params);
            }
        };

        return callback;
    }

    public HandlerRegistry getListenerRegistrar() {
        // Same delegation as getAnalyticsListener: each register call goes to whichever registry
        // is current.
        HandlerRegistry callback = new HandlerRegistry() {
            @Override
            public void register(final EventHandler handler) {
                addListener(handler);
            }
        };

        return callback;
    }

    private void dispatchEvent(String eventName, Bundle params) {
        analyticsListener.logEvent(eventName, params);
    }

    private void addListener(final EventHandler arg) {
        // The lock pairs with the swap in onConnectorAvailable. A handler added before the swap is
        // queued and replayed, and one added after it goes straight to the new registry, so none
        // falls between the two.
        synchronized (this) {
            // Handlers added before the connector is available are kept so they can be re-registered later.
            if (listener instanceof DefaultHandlerRegistry) {
                pendingListeners.add(arg);
            }
            listener.register(arg);
        }
    }

    private void onConnectorAvailable(final ConnectorProvider provider) {
        Logger.getLogger().debug("AnalyticsConnector now available.");
        // The cast assumes the provider yields a MeasurementConnector; any other type throws
        // ClassCastException here.
        MeasurementConnector connector = (MeasurementConnector) provider.get();
        ConnectorEventLogger logger = new ConnectorEventLogger(connector);
        ListenerRouter listener = new ListenerRouter();
        // Fields are swapped only on a successful registration. If both origins are refused, the
        // starting logger and registry stay in use and handlers keep being queued.
        if (registerCrashlyticsListener(connector, listener) != null) {
            Logger.getLogger().debug("Registered Firebase Analytics listener.");

            HandlerEventReceiver subscriber = new HandlerEventReceiver();
            // After the swap, events logged through the bridge pass through this wrapper around
            // the connector logger, built with 500 milliseconds.
            TimeoutEventLogger throttler = new TimeoutEventLogger(logger, 500, TimeUnit.MILLISECONDS);
            synchronized (this) {
                for (EventHandler pending : (List<EventHandler>) pendingListeners) {
                    subscriber.register(pending);
                }

                // The router sends events whose "_o" param is "clx" to the throttler and all other
                // events to the subscriber that holds the replayed handlers.
                listener.setCrashListener(subscriber);
                listener.setClxListener(throttler);

                this.listener = subscriber;
                this.analyticsListener = throttler;
            }
        } else {
            Logger.getLogger().warn("Could not register Firebase Analytics listener; a listener is already registered.");
        }
    }

    private static MeasurementConnector.ListenerHandle registerCrashlyticsListener
            (MeasurementConnector connector, ListenerRouter listener) {
        // Tries the "clx" origin first and falls back to "crash"; the result is null only if the
        // connector refused both.
        MeasurementConnector.ListenerHandle handle =
                connector.registerListener("clx", listener);
        if (handle != null) return handle;

        Logger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");

        handle = connector.registerListener("crash", listener);
        if (handle != null) {
            Logger.getLogger().warn("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
        }

        return handle;
    }
}
