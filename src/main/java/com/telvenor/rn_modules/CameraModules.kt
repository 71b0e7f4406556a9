/*
 * Lets JavaScript open the camera screen, make sure a "Camera" folder exists under the app cache
 * directory, and empty cached files. Each method reports back through a Promise that is settled
 * once per path. Failures are also sent to NewRelic as custom events so they show up outside the
 * app. Opening the camera and creating the folder run on the bridge thread. Emptying the cache
 * runs on an IO coroutine and records the Camera folder's size before and after.
 */
package com.telvenor.rn_modules

import utils.CacheFolderUtils
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.newrelic.agent.android.NewRelic
import com.telvenor.feature.camera.CameraActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

class CameraModules(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Used only by emptyCacheFolder, whose file walking and deleting would block the bridge
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun getName(): String {
        return "CameraModules"
    }

    @ReactMethod
    fun openCameraActivity(promise: Promise) {
        // Read once, so the null check and the launch use the same activity.
        val currActivity = currentActivity

        try {
            if (currActivity != null) {
                val intent = Intent(currActivity, CameraActivity::class.java)
                // Request code 3 sends the camera result to the host activity's onActivityResult,
                // not to this promise.
                currActivity.startActivityForResult(intent, 3)
                // Resolves as soon as the launch is requested, before the user has taken a photo.
                promise.resolve("Camera activity launched successfully")
            } else {
                // Records the failure under the custom metrics event type so it can be queried
                // alongside the exception case below.
                NewRelic.recordCustomEvent(
                    "im_retails_tasks_app_custom_metrics",
                    "camera_activity",
                    mapOf(
                        "title" to "openCameraActivity",
                        "error_message" to "Current activity is null"
                    )
                )
                promise.reject("error_message", "Current activity is null")
            }
        } catch (e: Exception) {
            NewRelic.recordCustomEvent(
                "im_retails_tasks_app_custom_metrics",
                "camera_activity",
                mapOf(
                    "title" to "openCameraActivity",
                    "error_message" to "openCameraActivity exception: ${e.message}"
                )
            )
            promise.reject("error_message", "Error opening camera activity: ${e.message}")
        }
    }

    @ReactMethod
    fun createCameraDir(promise: Promise) {
        try {
            // Same path that emptyCacheFolder measures, so both methods work on one folder.
            val cameraCacheDir = File(reactApplicationContext.cacheDir, "Camera")
            if (!cameraCacheDir.exists()) {
                // mkdirs also creates any missing parent folders and returns false if the folder
                // could not be made.
                if (cameraCacheDir.mkdirs()) {
                    promise.resolve(cameraCacheDir.path)
                } else {
                    promise.reject(cameraCacheDir.path)
                }
            } else {
                // A folder that already exists resolves with the same path, so calling this
                // repeatedly gives the same result.
                promise.resolve(cameraCacheDir.path)
            }
        } catch (e: Exception) {
            promise.reject("error_message", "Error creating camera directory: ${e.message}")
        }
    }

    @ReactMethod fun emptyCacheFolder(orderId: String, promise: Promise) {
        scope.launch {
            try {
                val folder: File = File(reactApplicationContext.cacheDir, "Camera")
                // Measuring before and after shows in the event how much was freed, for example
                // sizeBefore 5000 and sizeAfter 0.
                val sizeBefore = CacheFolderUtils.folderSize(folder)
                val result = CacheFolderUtils.emptyFolder(reactApplicationContext)
                val sizeAfter = CacheFolderUtils.folderSize(folder)
                // Success means an exact match with this string; any other returned text takes the
                // error branch and is passed back in the rejection.
                if (result == "Folder emptied successfully") {
                    NewRelic.recordCustomEvent(
                        "im_retails_tasks_app_custom_metrics",
                        "empty_folder",
                        mapOf(
                            "result" to result,
                            "error" to false,
                            "orderId" to orderId,
                            "sizeBefore" to sizeBefore,
                            "sizeAfter" to sizeAfter,
                        )
                    )
                    promise.resolve(result)
                } else {
                    NewRelic.recordCustomEvent(
                        "im_retails_tasks_app_custom_metrics",
                        "empty_folder",
                        mapOf(
                            "result" to result,
                            "error" to true,
                            "orderId" to orderId,
                            "sizeBefore" to sizeBefore,
                            "sizeAfter" to sizeAfter,
                        )
                    )
                    promise.reject("error_message", "result: $result")
                }
            }
            catch(e: Exception){
                // Sizes are left out because the exception may have been thrown before they were
                // computed.
                NewRelic.recordCustomEvent(
                    "im_retails_tasks_app_custom_metrics",
                    "empty_folder",
                    mapOf(
                        "error" to true,
                        "orderId" to orderId,
                    )
                )
                // Only the message is carried over; the new exception has no cause, so the
                // original stack trace is not sent.
                NewRelic.recordHandledException(Exception(e.message, null))
                promise.reject("error_message", "An error occurred: ${e.message}")
            }

        }
    }

}
