/*
 * Holds a printer's name, IP address and port, all as strings, and writes them to a Parcel and
 * reads them back in that same order.
 */
package com.telvenor.feature.printer.thermalprinter.model

import android.os.Parcel
import android.os.Parcelable

data class Printer(val name: String, val ipAddress: String, val port: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(ipAddress)
        dest.writeString(port)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Printer> {
        override fun createFromParcel(parcel: Parcel): Printer {
            // Reads must follow the order used in writeToParcel; the !! throws
            // NullPointerException if any string reads back as null.
            return Printer(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Printer?> {
            return arrayOfNulls(size)
        }
    }
}
