package com.renrirel.knownuggetssdk.views.share.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Default values give the no-argument constructor Firebase needs to map snapshot children. The two
 * stored flags are plain fields, so they map to the database's "isActive" and "isDefault" keys.
 */
@Parcelize
data class Roles(
    var id: String = "",
    @JvmField var isActive: Boolean = false,
    @JvmField var isDefault: Boolean = false,
    var isSelected : Boolean = false,
    var name: String = "",
) : Parcelable
