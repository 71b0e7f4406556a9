/*
 * Declares three callbacks that report a disabled location permission, a Play services error or
 * disabled location.
 */
package com.renrirel.knownuggetssdk.geofencingApi;

public interface GeofencingHelperCallbacks {
    void onLocationPermissionDisabled();

    void onPlayServicesError();

    void onLocationDisabled();
}
