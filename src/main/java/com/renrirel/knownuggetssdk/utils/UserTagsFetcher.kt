/*
 * Reads the current user's record once from the organization's users node in Firebase Realtime
 * Database and passes its userTags map to the callback. The listener removes itself on the first
 * snapshot, so later changes don't call back again. These cases report onTagsFailed: the record is
 * missing, the record is not a map, the record has no userTags key, or the read is cancelled. When
 * the callback is null, the result is dropped.
 */
package com.renrirel.knownuggetssdk.utils

import android.content.Context
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK

abstract class UserTagsFetcher {
  companion object {
      fun fetchTags(context: Context, callback: KnowNuggetsSDK.TagsCallback?) {

          val organization = DataUtils.getOrganization(context)
          val ref: DatabaseReference =
              Helper.clientOrgRef(context).child(organization).child("users").child(Helper.getUserUid(context))
          ref.addValueEventListener(object : ValueEventListener {
              override fun onDataChange(snapshot: DataSnapshot) {
                  // Removing the listener before handling the snapshot turns the live listener
                  // into a single read.
                  ref.removeEventListener(this)
                  if (snapshot.getValue() != null && snapshot.getValue() is HashMap<*, *>) {
                      val value = snapshot.getValue() as? HashMap<*, *>


                      // If the user record exists but has no userTags, it is reported as a failure.
                      if (value != null && value.containsKey("userTags")) {
                          if (callback != null) {
                              // The value under userTags is cast straight to a map and passed on
                              // without copying its entries.
                              callback.onTagsSuccess(value.get("userTags") as HashMap<String, Any>)
                          }
                      } else {
                          if (callback != null) {
                              callback.onTagsFailed()
                          }
                      }

                  } else {
                      if (callback != null) {
                          callback.onTagsFailed()
                      }
                  }
              }

              override fun onCancelled(error: DatabaseError) {
                  if (callback != null) {
                      callback.onTagsFailed()
                  }
              }
          })
      }
  }
}
