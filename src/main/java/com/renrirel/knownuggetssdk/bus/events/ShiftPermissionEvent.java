package com.renrirel.knownuggetssdk.bus.events;

/**
 * A permission result for the shift list's attendance flow: the host activity posts what
 * onRequestPermissionsResult received, and the shift rows hand it to their open attendance view.
 */
public class ShiftPermissionEvent {
    private final int requestCode;
    private final String[] permissions;
    private final int[] grantResults;

    public ShiftPermissionEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}
