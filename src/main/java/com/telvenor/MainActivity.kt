/*
 * Hosts the React Native root component and creates a high-importance notification channel before
 * the activity starts. From onStart until onDestroy, a listener kept in the companion object
 * forwards native events to JavaScript through the device event emitter. onActivityResult turns
 * announcement reload results and camera results into such events.
 */
package com.telvenor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telvenor.constants.Constants
import com.telvenor.feature.knowSDK.ui.KnowAnnouncementActivity

import app.EventListener
import app.StringIds
import app.StyleIds

import splash.SplashScreen

class MainActivity : BaseReactActivity() {
    override fun getMainComponentName(): String? {
        return "SwiggyPodExecutiveApp"
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared across instances; it is set in onStart
         * and cleared in onDestroy, and events raised while it is null are dropped.
         */
        private var eventListener: EventListener? = null
    }

    private fun createNotificationChannel() {
        val descriptionText: String = getString(StringIds.channelDescription)
        val importance: Int = NotificationManager.IMPORTANCE_HIGH
        // The channel id and name come from string resources, and the channel's importance is
        // high.
        val channel: NotificationChannel = NotificationChannel(getString(StringIds.channelId), getString(StringIds.channelName), importance)

        channel.setShowBadge(true)
        channel.setDescription(descriptionText)
        channel.enableVibration(true)
        channel.setVibrationPattern(longArrayOf(300))

        // The sound is a raw resource addressed by name inside this app's package.
        val soundUri = Uri.parse("android.resource://${packageName}/raw/tring_ringtone")

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        channel.setSound(soundUri, audioAttributes)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)

        // Register the channel with the system
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Runs on every onCreate; re-creating an existing channel id does not change its sound or
        // vibration settings.
        notificationManager?.createNotificationChannel(channel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        createNotificationChannel()
        SplashScreen.init(this, StyleIds.splashTheme)
        // Passing null means no saved instance state is handed to the superclass.
        super.onCreate(null)
    }

    override fun onStart() {
        super.onStart()
        registerEventListener(true)
    }

    override fun onDestroy() {
        registerEventListener(false)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The announcement list's result asks JavaScript to fetch announcements again, and only on
        // success.
        if (requestCode == KnowAnnouncementActivity.REQUEST_RELOAD && resultCode == RESULT_OK) {
            eventListener?.onEvent(Constants.EventType.RE_FETCH_KNOW_ANNOUNCEMENT, "Success", "")
        }
        // Request code 3 carries camera results: the "imageData" extra on success, otherwise
        // "error_message", and either is null when no data intent came back.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                val result = data?.getStringExtra("imageData")
                eventListener?.onEvent(Constants.EventType.CAMERA_CAPTURE, "Success", result)
            } else {
                val error = data?.getStringExtra("error_message")
                eventListener?.onEvent(Constants.EventType.CAMERA_CAPTURE, "Failure", error)
            }
        }
        // The superclass still receives every result, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun registerEventListener(isStart: Boolean) {
        // A fresh anonymous listener is built on each onStart.
        eventListener = if (isStart) object : EventListener {
            override fun onEvent(eventType: Constants.EventType, eventName: String, eventValue: String?) {
                val event: WritableMap = Arguments.createMap()
                event.putString("eventName", eventName)
                event.putString("eventValue", eventValue)
                // The React context can be null before React has started, and the safe calls then
                // drop the event.
                val context = reactInstanceManager.currentReactContext
                // The event is emitted under the enum constant's name, with a map holding
                // eventName and eventValue.
                context?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventType.name, event)
            }
        } else null
    }

    /**
     * Returns the activity delegate for the [getMainComponentName] component.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        // The !! cannot throw here, because getMainComponentName returns a constant string.
        return DefaultReactActivityDelegate(this, getMainComponentName()!!, fabricEnabled)
    }
}
