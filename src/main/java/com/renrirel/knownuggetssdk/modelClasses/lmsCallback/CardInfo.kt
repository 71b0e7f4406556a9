/*
 * Describes one card within a lesson. Its toString prints the lesson serial number, lesson name,
 * card serial number, type and title, but not the ids or the ETA.
 */
package com.renrirel.knownuggetssdk.modelClasses.lmsCallback

class CardInfo {
    var lessonId: String? = null
    var lessonName: String? = null
    var cardId: String? = null
    var cardType: String? = null
    var lessonSerialNo: Int = -1
    var cardSerialNo: Int = -1
    var cardTitle: String? = null
    var cardETA: Int? = 0

    override fun toString(): String {
        return "LessonSerialNo: $lessonSerialNo LessonName: $lessonName CardSerialNo: $cardSerialNo CardType: $cardType CardTitle: $cardTitle"
    }
}
