/*
 * Both lists are required and kept by reference rather than copied, and their sizes are never
 * checked against each other.
 */
package com.renrirel.knownuggetssdk.bus.events

import android.graphics.Bitmap
import android.net.Uri

data class MediaPickerEvent(var uriList: ArrayList<Uri>, var bitmapList: ArrayList<Bitmap>,var isSingleImage : Boolean = false)
