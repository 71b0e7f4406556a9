/*
 * Holds one category as mapped by Firestore; PropertyName on both accessors stores isActive under
 * that exact field name rather than "active".
 */
package com.renrirel.knownuggetssdk.views.categories.model

import com.google.firebase.firestore.PropertyName

data class CategoriesData(
    var expAt: Long? = 0,
    var id: String? = null,
    var name: String = "",
    var icon: String? = null,
    @set:PropertyName("isActive")
    @get:PropertyName("isActive")
    var isActive: Boolean = true,
    var isSelected: Boolean = false,
    var createdAt: Long? = 0
    )
