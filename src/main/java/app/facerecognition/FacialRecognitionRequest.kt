/*
 * Sends a facial recognition request through the Firebase Realtime Database and waits for the
 * answer. startRecognition pushes a request under a new key, then listens on the response path
 * with that same key. RecognitionResponseListener passes a non-null response map to the callback,
 * or reports cancellation. The companion holds only the latest reference and listener, which
 * removeListener detaches.
 */
package app.facerecognition

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils

abstract class FacialRecognitionRequest {
    companion object {
        /**
         * Stays uninitialized until the first startRecognition, which is why removeListener checks
         * both properties first.
         */
        private lateinit var responseRef: DatabaseReference
        private lateinit var responseListener: ValueEventListener

        fun startRecognition(
            imageURL: String,
            origin: String?,
            facialRecognitionCallback: FacialRecognitionCallback,
            context: Context
        ) {
            val organization = DataUtils.getOrganization(context)
            // A null or empty organization returns without writing a request or calling the
            // callback.
            if (organization == null || organization.isEmpty()) {
                return
            }
            val databaseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
            // push() creates a unique key that pairs this request with its response node.
            val firebaseRef = databaseRef.reference.child("RPC").child("facialRecognition").child("request").push()
            val key = firebaseRef.key
            // The write is not awaited, and the listener is attached right after it.
            firebaseRef.setValue(
                mapOf(
                    "createdAt" to ServerValue.TIMESTAMP,
                    "imgURL" to imageURL,
                    "organization" to organization,
                    "requesterId" to Helper.getUserUid(context),
                    "userId" to origin
                )
            )

            // The result is written under the same key in the response branch
            responseRef = FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).reference
                .child("RPC").child("facialRecognition").child("response").child(key as String)
            responseListener = RecognitionResponseListener(facialRecognitionCallback)
            // The listener fires once with the current value, possibly null, and again on every
            // change until removeListener runs.
            responseRef.addValueEventListener(responseListener)
        }

        fun removeListener() {
            if (::responseListener.isInitialized && ::responseRef.isInitialized)
                responseRef.removeEventListener(responseListener)
        }

    }

    internal class RecognitionResponseListener(private val callback: FacialRecognitionCallback?) :
        ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // A null value means no response has been written yet, so nothing is reported.
            if (snapshot.value != null) {
                // A response that is not a map makes this cast throw a ClassCastException.
                val response = (snapshot.value as HashMap<*, *>)

                callback?.onSuccess(response)
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // Called when the server rejects the listener, for example when read access is denied.
            callback?.onFailed()
        }
    }
}
