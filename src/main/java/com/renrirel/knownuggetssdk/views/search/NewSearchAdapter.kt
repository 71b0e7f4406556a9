/*
 * Reuses the inherited course list callbacks and swaps in only the item layout resource.
 */
package com.renrirel.knownuggetssdk.views.search

import com.renrirel.knownuggetssdk.ResourceIds2

class NewSearchAdapter : CourseListEvents.CourseListCallbacks() {
    override fun getLayoutResId(): Int {
        return ResourceIds2.newSearchItemLayout
    }
}
