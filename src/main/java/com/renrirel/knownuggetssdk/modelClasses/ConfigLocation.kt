/*
 * Holds a location's id and name, both empty by default.
 */
package com.renrirel.knownuggetssdk.modelClasses

data class ConfigLocation(var id: String = "",
                          var name: String = "")
