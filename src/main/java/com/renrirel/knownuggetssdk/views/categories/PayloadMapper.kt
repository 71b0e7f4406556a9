/*
 * Converts a loosely typed payload map, as read from the database, into a Payload object. Each
 * field is serialized to JSON with Gson and parsed back into its target type, so nested maps
 * become typed lists of item classes, and a missing or null field yields null. The raw map is also
 * stored on the Payload as a copy.
 */
package com.renrirel.knownuggetssdk.views.categories

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrirel.knownuggetssdk.modelClasses.AudioItem
import com.renrirel.knownuggetssdk.modelClasses.ImageItem
import com.renrirel.knownuggetssdk.modelClasses.NuggetItem
import com.renrirel.knownuggetssdk.modelClasses.Payload
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem
import com.renrirel.knownuggetssdk.modelClasses.TaskItem
import com.renrirel.knownuggetssdk.modelClasses.VideoItem
import com.renrirel.knownuggetssdk.modelClasses.YoutubeItem

object PayloadMapper {
    private val gson = Gson()

    /**
     * The round trip through JSON is what converts nested untyped maps; under Gson's default
     * rules, numbers inside Any values come back as Double, e.g. 3 becomes 3.0.
     */
    private fun castListOfMap(obj: Any?): List<HashMap<String, Any>>? =
        if (obj == null) null else gson.fromJson(
            gson.toJson(obj),
            object : TypeToken<List<HashMap<String, Any>>>() {}.type
        )

    /**
     * TypeToken.getParameterized builds List<clazz> at runtime, so one helper serves every item
     * class.
     */
    private fun <T> castListOfType(obj: Any?, clazz: Class<T>): List<T>? =
        if (obj == null) null else gson.fromJson(
            gson.toJson(obj),
            TypeToken.getParameterized(List::class.java, clazz).type
        )

    private fun castListOfString(obj: Any?): List<String>? =
        if (obj == null) null else gson.fromJson(
            gson.toJson(obj),
            object : TypeToken<List<String>>() {}.type
        )

    private fun castMap(obj: Any?): kotlin.collections.HashMap<String, kotlin.Any>? =
        if (obj == null) null else gson.fromJson(
            gson.toJson(obj),
            object : TypeToken<kotlin.collections.HashMap<String, kotlin.Any>>() {}.type
        )
    fun fromMap(map: Map<String, Any?>): Payload = Payload().apply {
        audio = castListOfType(map["audio"], AudioItem::class.java)
        video = castListOfType(map["video"], VideoItem::class.java)
        images = castListOfType(map["images"], ImageItem::class.java)
        youtubeItems = castListOfType(map["youtubeItems"], YoutubeItem::class.java)
        questions = castListOfType(map["questions"], QuestionItem::class.java)
        nuggetIds = castListOfType(map["nuggetIds"], NuggetItem::class.java)
        tasks = castListOfString(map["tasks"])
        complexTasks = castListOfType(map["complexTasks"], TaskItem::class.java)
        commands = castListOfString(map["commands"])
        pdfAttachment = castListOfMap(map["pdfAttachment"])
        sections = castMap(map["sections"])
        // Scalar fields use toString, so a non-string value such as 5 becomes "5".
        url = map["url"]?.toString()
        filePath = map["filePath"]?.toString()
        launchFile = map["launchFile"]?.toString()
        // The copy keeps later top-level changes to the caller's map from reaching the stored
        // payload map.
        setPayloadMap(HashMap(map))
    }
}
