/*
 * Both fields are optional: isFiltered defaults to true and pageType may be left out.
 */
package com.renrirel.knownuggetssdk.bus.events

data class FilterHighlightEvent(var isFiltered : Boolean = true,var pageType : String = "")
