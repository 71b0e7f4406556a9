/*
 * Callback contract through which a connector hands over its provider once available.
 */
package analytics.connector;

public interface AnalyticsConnector {

    interface AvailabilityCallback {
        void onProviderAvailable(ConnectorProvider provider);
    }

    void registerCallback(AvailabilityCallback listener);
}
