/*
 * Holds one analytics event's fields. client_time_stamp defaults to the current epoch milliseconds
 * at construction.
 */
package com.telvenor.model

data class AnalyticsAPIEvent(
    val object_name: String,
    val object_value: String,
    val object_position: Double,
    val user_id: String,
    val store_id: String,
    val s_id: String,
    val event: String,
    val screen_name: String,
    val context: String,
    val device_id: String,
    val client_time_stamp: Long = System.currentTimeMillis(),
    val app_version: String
)
