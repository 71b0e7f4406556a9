/*
 * Turns PDF attachment data from the database into PdfItem objects by serializing it to JSON with
 * Gson and parsing it back, for either a list or a single entry; null input returns null.
 */
package com.renrirel.knownuggetssdk.views.categories

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrirel.knownuggetssdk.modelClasses.PdfItem

object PdfItemMapper {
    private val gson = Gson()

    fun fromMapList(obj: Any?): List<PdfItem>? =
        if (obj == null) null else gson.fromJson(
            gson.toJson(obj),
            object : TypeToken<List<PdfItem>>() {}.type
        )

    fun fromSingleMap(obj: Any?): PdfItem? =
        if (obj == null) null else gson.fromJson(
            gson.toJson(obj),
            object : TypeToken<PdfItem>() {}.type
        )
}
