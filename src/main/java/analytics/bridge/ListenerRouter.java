/*
 * Receives raw messages from the measurement connector, takes an event name and a param bundle
 * from each, and forwards them to one of two receivers chosen by the "_o" param. Both receivers
 * start as null and are set by AnalyticsBridge; until then, events meant for them are dropped.
 */
package analytics.bridge;

import android.os.Bundle;

import java.util.Locale;

import measurement.MeasurementConnector;

import logging.Logger;

import events.EventReceiver;

class ListenerRouter implements MeasurementConnector.Listener {
    private EventReceiver crashListener;
    private EventReceiver clxListener;

    @Override
    public void onMessage(int origin, Bundle extras) {

        Logger.getLogger().verbose(String.format(Locale.US,
                "Analytics listener received message. ID: %d, Extras: %s", origin, extras));

        // Messages with no extras or no "name" string are dropped; the integer origin is only
        // logged.
        if (extras == null) {
            return;
        }

        String eventName = extras.getString("name");
        if (eventName == null) {
            return;
        }
        Bundle params = extras.getBundle("params");
        if (params == null) {
            // Missing params become an empty Bundle, so dispatchToListener can read "_o" safely;
            // such an event has no "_o" and so goes to crashListener.
            params = new Bundle();
        }
        dispatchToListener(eventName, params);
    }

    private void dispatchToListener(String eventName, Bundle params) {
        EventReceiver listener;
        String origin = params.getString("_o");

        // Only an exact "clx" match picks clxListener; a null or any other origin picks
        // crashListener.
        if ("clx".equals(origin)) {
            listener = clxListener;
        } else {
            listener = crashListener;
        }

        notifyListener(listener, eventName, params);
    }

    private static void notifyListener(
            EventReceiver listener, String eventName, Bundle params) {
        if (listener == null) {
            return;
        }

        listener.onEvent(eventName, params);
    }

    public void setCrashListener(EventReceiver listener) {
        crashListener = listener;
    }

    public void setClxListener(EventReceiver listener) {
        clxListener = listener;
    }
}
