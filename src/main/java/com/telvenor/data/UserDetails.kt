/*
 * A Parcelable user record in which every field defaults to an empty string, so calling
 * UserDetails() with no arguments is valid.
 */
package com.telvenor.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserDetails(
    val userId: String = "",
    val name: String = "",
    val phone: String = "",
    val role: String = "",
    val storeId: String = "",
    val city: String = "",
    val tid: String = "",
    val deviceId: String = "",
    val appVersion: String = "",
) : Parcelable
