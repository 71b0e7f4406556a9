/*
 * Pairs one header with one event as a single request.
 */
package com.telvenor.model

data class AnalyticsAPIRequest(
    val header: AnalyticsAPIHeader,
    val event: AnalyticsAPIEvent
)
