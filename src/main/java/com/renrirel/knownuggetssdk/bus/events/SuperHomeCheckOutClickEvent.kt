/*
 * Checkout click event; its private swipeToHome flag still counts in data class equality.
 */
package com.renrirel.knownuggetssdk.bus.events

data class SuperHomeCheckOutClickEvent(
    private var swipeToHome: Boolean = false
)
