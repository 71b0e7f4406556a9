/*
 * pageName must always be given; isFilterClicked defaults to true, unlike the other flags here.
 */
package com.renrirel.knownuggetssdk.bus.events

data class FilterClickEvent(var pageName : String,var isFilterClicked: Boolean = true)
