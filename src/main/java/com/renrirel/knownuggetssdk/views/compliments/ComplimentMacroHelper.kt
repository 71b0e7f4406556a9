/*
 * Shows a compliment macro notification: it first fetches and decodes the notification's image
 * through the shared image pipeline, then starts MacroNotificationDialog. showMacroNotification is
 * the entry point. showWithImage either skips the fetch when there is no image URL or subscribes
 * to the decoded-image data source, and both of its callbacks end in
 * startMacroNotificationActivity. The is_random extra is false only when the image decoded, and
 * true when the URL is missing or the fetch failed. The context passed in must be an Activity,
 * because the launch casts it and starts the dialog from it.
 */
package com.renrirel.knownuggetssdk.views.compliments

import imageloading.ImagePipelineHolder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.renrirel.knownuggetssdk.AttrIds
import com.renrirel.knownuggetssdk.activities.macroNotification.MacroNotificationDialog
import com.renrirel.knownuggetssdk.modelClasses.gamification.MacroNotificationData
import com.renrirel.knownuggetssdk.utils.LogHelper
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class ComplimentMacroHelper {

    companion object{

        private val handler: Handler = Handler()

        private fun showWithImage(
            context: Context,
            macroNotificationData: MacroNotificationData
        ) {

            // A null or zero-length URL skips the fetch and launches at once with is_random set to
            // true.
            if (macroNotificationData.imgUrl == null || macroNotificationData.imgUrl?.length == 0) {
                startMacroNotificationActivity(context, macroNotificationData, true)
                return
            }

            val imageUrl = macroNotificationData.imgUrl
            val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(false)
                .build()

            val imagePipeline = ImagePipelineHolder.getImagePipeline()
            // The companion object is passed as the caller context of the fetch.
            val dataSource = imagePipeline.fetchDecodedImage(imageRequest, this)

            val dataSubscriber =
                object : BaseDataSubscriber<CloseableReference<CloseableImage?>?>() {
                    override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage?>?>) {
                        // A null result returns without launching, so that callback shows no
                        // dialog.
                        val imageReference = dataSource.result ?: return

                        // The image is decoded only so the pipeline holds it for the dialog; the
                        // reference is closed at once to release this holder's claim on it, and
                        // the dialog opens with is_random false.
                        CloseableReference.closeSafely(imageReference)
                        startMacroNotificationActivity(context, macroNotificationData, false)
                    }

                    // On failure the data source is closed and the error logged, but the dialog
                    // still opens, with is_random true.
                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage?>?>) {
                        dataSource.close()
                        LogInstrumentation.d("imageFailure", dataSource.toString())
                        startMacroNotificationActivity(context, macroNotificationData, true)
                    }
                }

            try {
                // CallerThreadExecutor runs the callbacks on whichever thread delivers the result,
                // with no switch to the main thread.
                dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance())
            } catch (e: Exception) {
                // If subscribing throws, only a log entry is written and no dialog is started.
                LogHelper.logError("complimentMacroHelper", "Exception in image loading " + e.localizedMessage)
            }
        }

        /**
         * Starts the [MacroNotificationDialog] activity with the provided parameters.
         *
         * @param context The context from which the activity is started.
         * @param macroNotificationData The data for the macro notification.
         * @param isRandom A boolean indicating whether the macro is random.
         */
        private fun startMacroNotificationActivity(context: Context, macroNotificationData: MacroNotificationData, isRandom: Boolean) {
            // Any context that is not an Activity makes this cast throw ClassCastException.
            val activity = context as Activity
            // A finishing activity gets no launch, only a log entry.
            if (!activity.isFinishing) {
                val intent = Intent(context, MacroNotificationDialog::class.java)
                val bundle = Bundle()
                // The dialog receives the data as a Serializable along with is_random and a fixed
                // isCompliment flag of true.
                bundle.putSerializable("macro_notification_data", macroNotificationData)
                bundle.putBoolean("is_random", isRandom)
                bundle.putBoolean("isCompliment", true)
                intent.putExtras(bundle)
                activity.startActivity(intent)
                activity.overridePendingTransition(AttrIds.enterAnim, AttrIds.exitAnim)
            }
            else
                LogHelper.logError("complimentMacroHelper", "Activity is entering finished state")
        }

        fun showMacroNotification(
            context: Context,
            macroNotificationData: MacroNotificationData,
        ) {
            showWithImage(context, macroNotificationData)
        }

    }
}
