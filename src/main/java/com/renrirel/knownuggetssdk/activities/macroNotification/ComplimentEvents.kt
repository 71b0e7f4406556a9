package com.renrirel.knownuggetssdk.activities.macroNotification

import android.content.Context
import com.google.firebase.database.ServerValue
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.utils.DataUtils

/**
 * Records that a received compliment reached the user (receivedAt) or was opened (consumedAt), the
 * two keys ComplimentListView checks on each received compliment.
 */
object ComplimentEvents {

    @JvmStatic
    fun recordCompliment(context: Context, key: String?, isConsumed: Boolean, extra: String?) {
        val org = DataUtils.getOrganization(context) ?: return
        if (org.isEmpty() || key.isNullOrEmpty()) return
        Helper.clientOrgRef(context).child(org)
            .child("compliments").child(Helper.getUserUid(context))
            .child("received").child(key)
            .child(if (isConsumed) "consumedAt" else "receivedAt")
            .setValue(ServerValue.TIMESTAMP)
    }
}
