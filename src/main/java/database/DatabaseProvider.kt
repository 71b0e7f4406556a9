/*
 * The three methods are interchangeable. Each looks up the FirebaseDatabase bound to the SDK's
 * FirebaseApp on every call and returns that database's root reference.
 */
package database

import android.content.Context
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.renrirel.knownuggetssdk.KnowNuggetsSDK

/**
 * The root of the signed-in SDK instance's Realtime Database (the FirebaseApp that KnowNuggetsSDK
 * set up), as Helper reads it; callers go on to clientOrganizations/<org>/...
 */
object DatabaseProvider {

    @JvmStatic
    fun getRootReference(context: Context): DatabaseReference =
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference

    @JvmStatic
    fun reference(context: Context): DatabaseReference = getRootReference(context)

    @JvmStatic
    fun getDatabaseReference(context: Context): DatabaseReference = getRootReference(context)
}
