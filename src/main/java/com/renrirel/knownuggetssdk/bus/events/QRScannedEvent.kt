/*
 * Only scannedQrString has a default, so the three booleans must be passed on every construction.
 */
package com.renrirel.knownuggetssdk.bus.events

data class QRScannedEvent(

    var scannedQrString: String = "",
    var isCheckIn: Boolean,
    var qrTimeAttendance: Boolean,
    var qrShiftAttendance: Boolean
)
