/*
 * One language choice: id, name, locale, sort order and selected flag.
 */
package com.renrirel.knownuggetssdk.modelClasses.languageSelection

data class LanguageSelection(
    var langId: String = "",
    var name: String = "",
    var locale: String = "",
    var order : Long = 0,
    var selected : Boolean = false
)
