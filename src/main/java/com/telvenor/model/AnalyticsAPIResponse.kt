/*
 * Holds a status code, a message and an error, each as a non-null String.
 */
package com.telvenor.model

data class AnalyticsAPIResponse(
    val statusCode: String,
    val message: String,
    val error: String
)
