/*
 * Header values where every field has a default, and timestamp is captured at construction.
 */
package com.telvenor.model

data class AnalyticsAPIHeader(
    val appName: String = "PickerApp",
    val schemaVersion: String = "1.0.0",
    val name: String = "StoresVendor",
    val timestamp: Long = System.currentTimeMillis()
)
