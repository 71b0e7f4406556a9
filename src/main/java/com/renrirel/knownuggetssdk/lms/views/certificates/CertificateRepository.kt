/*
 * Stores and reads LMS certificates in Firebase for the signed-in user. A write runs saveBitmap,
 * which JPEG-encodes the image, then uploadImage, which sends the bytes through either a custom
 * uploader or Firebase Storage. On success, saveCertificate writes the record under the user's
 * certificates node and flags the course in the completed feed. fetchCertificates reads the list
 * once, while observeCertificate keeps a listener attached; that listener and its reference stay
 * in the object's shared fields until removeListener detaches them.
 */
package com.renrirel.knownuggetssdk.lms.views.certificates

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.storage.FirebaseStorage
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.renrirel.knownuggetssdk.utils.FileUploader
import config.UploadConfig
import java.io.ByteArrayOutputStream

object CertificateRepository {

    /**
     * Only observeCertificate sets these two fields, and each new call replaces both.
     * removeListener can therefore detach only the latest listener.
     */
    private var reference: DatabaseReference? = null
    private var valueListener: ValueEventListener? = null

    interface CertificatesCallback {
        fun onResult(certificates: List<CertificateData>?)
    }

    interface CertificateCallback {
        fun onResult(certificate: CertificateData?)
    }


    fun saveBitmap(context: Context, certificateData: CertificateData, bitmap: Bitmap) {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val bytes = baos.toByteArray()

        uploadImage(context, certificateData, bytes)
    }

    /**
     * With isUploaded true, the record keeps the given url and drops templateURL, so later
     * displays load the finished image. With false, the url is cleared and the template stays. The
     * certificateData passed in is changed in place, and nothing is written when there is no user.
     */
    fun saveCertificate(context: Context, certificateData: CertificateData, url: String, isUploaded: Boolean) {
        val organization = DataUtils.getOrganization(context)

        val user = Helper.getUser(context)

        if (user == null) {
            return
        }

        if (isUploaded) {
            certificateData.apply {
                this.url = url
                this.templateURL = null
            }
        } else {
            certificateData.apply {
                this.url = null
            }
        }

        certificateData.apply {
            // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time
            // on write.
            st = ServerValue.TIMESTAMP
            userId = Helper.getUserUid(context)
        }

        // Save to Firebase Realtime Database
        val reference = Helper.clientOrgRef(
            context
        ).child(organization).child("certificates")
            .child("lms")
            .child(
                Helper.getUserUid(context)
            )
            .child(certificateData.cID + "||" + certificateData.sID)

        // The node key joins the course and section ids: cID "c1" and sID "s2" give "c1||s2", and
        // a null id becomes the text "null". setValue replaces the whole node, so saving again for
        // the same pair overwrites the earlier record.
        reference.setValue(certificateData)

        // updateChildren sets only isCertificate and leaves the rest of the course's
        // completed-feed entry as it is. It is skipped when cID is null.
        val updates = mapOf("isCertificate" to true)

        val courseId = certificateData.cID

        if (courseId != null) {
            FirebaseDatabase.getInstance(
                KnowNuggetsSDK.getInstance().getAppInstance(context)
            ).reference.child("clientOrganizations")
                .child(organization)
                .child("completedFeed")
                .child(Helper.getUserUid(context))
                .child("courses")
                .child(courseId)
                .updateChildren(updates)
        }
    }

    /**
     * Nothing is uploaded when there is no user. Both branches end in saveCertificate with
     * isUploaded true, and only their success callbacks continue, so an upload that fails writes
     * no record.
     */
    fun uploadImage(context: Context, certificateData: CertificateData, image: ByteArray) {

        val firebaseFileModel =
            KnowNuggetsSDK.getInstance().getAppInstance(context).options

        val user = Helper.getUser(context)

        if (user == null) {
            return
        }

        // The custom path needs the storageBucket from the Firebase options and throws if it is
        // null. Its result map must hold a String under "url" before the record is saved.
        if (UploadConfig.useCustomUploader()) {
            FileUploader.startUpload(
                context,
                0,
                image,
                firebaseFileModel.storageBucket!!,
                object : FileUploader.UploadSuccessListener {
                    override fun onDataSuccess(map: HashMap<*, *>) {
                        if (map!!.containsKey("url") && map["url"] is String) {
                            map["url"]?.let {
                                val url = map["url"] as String

                                saveCertificate(context, certificateData, url, true)
                            }
                        }
                    }
                },
                ".jpeg",
                "image",
                "image/jpeg"
            )
        } else {
            val fileRef =
                FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + firebaseFileModel.storageBucket)
                    .child(
                        Helper.currentUser.organization
                    )
                    .child(
                        Helper.getUserUid(context)
                    )
                    .child(
                        certificateData.cID.toString()
                    )
                    .child(
                        certificateData.sID.toString()
                    )
                    .child(
                        System.currentTimeMillis().toString() + ".jpeg"
                    )

            val uploadTask = fileRef.putBytes(image)

            uploadTask.addOnSuccessListener { taskSnapshot ->
                val urlTask = fileRef.downloadUrl

                urlTask.addOnSuccessListener {
                    saveUploadedUrl(context, certificateData, it)
                }

            }
        }
    }

    fun fetchCertificates(
        context: Context,
        certificateListHelperListener: CertificatesCallback
    ) {
        val organization = DataUtils.getOrganization(context)

        // The query keeps only children whose dt is at least 10000.0, sorted ascending by dt.
        // limitToLast(50) then takes the 50 highest, and the reversal below puts the largest dt
        // first.
        val reference: Query = Helper.clientOrgRef(
            context
        ).child(organization)
            .child("certificates")
            .child("lms")
            .child(Helper.getUserUid(context))
            .orderByChild("dt").startAt(10000.0).limitToLast(50)

        // keepSynced keeps this location cached locally and updated, even after the single read
        // has finished.
        reference.keepSynced(true)


        reference.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onCancelled(error: DatabaseError){
                certificateListHelperListener.onResult(null)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // An empty node yields null, not an empty list. Entries that cannot be read as
                // CertificateData are dropped, and each kept one gets its database key as id.
                if (snapshot.value != null) {
                    val certificates = snapshot.children
                        .mapNotNull { dataSnapshot ->
                            dataSnapshot.getValue(CertificateData::class.java)?.apply {
                                id = dataSnapshot.key
                            }
                        }
                        .reversed()
                    certificateListHelperListener.onResult(certificates)
                } else {
                    certificateListHelperListener.onResult(null)
                }
            }
        })
    }


    fun observeCertificate(
        context: Context,
        id: String,
        certificateHelperListener: CertificateCallback
    ) {
        val organization = DataUtils.getOrganization(context)

        val user = Helper.getUser(context)

        if (user == null) {
            return
        }

        reference = Helper.clientOrgRef(
            context
        ).child(organization)
            .child("certificates")
            .child("lms")
            .child(Helper.getUserUid(context))
            .child(id)

        reference?.keepSynced(true)


        // This listener fires on every change to this one certificate until it is removed. A
        // missing node and a cancelled read both report null.
        valueListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                certificateHelperListener.onResult(
                    null
                )
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value != null) {
                    val certificate = snapshot.getValue(CertificateData::class.java)

                    certificateHelperListener.onResult(certificate)
                } else {
                    certificateHelperListener.onResult(null)
                }
            }
        }

        reference?.addValueEventListener(valueListener as ValueEventListener)
    }

    private fun saveUploadedUrl(
        context: Context,
        certificateData: CertificateData,
        uri: Uri
    ) {
        saveCertificate(
            context,
            certificateData,
            uri.toString(),
            true
        )
    }

    fun removeListener() {
        valueListener?.let {
            reference?.removeEventListener(it)
        }
    }

}
