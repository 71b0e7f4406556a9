/*
 * Bundles a drawable Int with title and message Ints; only title and message can be reassigned.
 */
package com.renrirel.knownuggetssdk.modelClasses.stories

data class InstructionDataModel(
    val drawable: Int,
    var title: Int,
    var message : Int
)
