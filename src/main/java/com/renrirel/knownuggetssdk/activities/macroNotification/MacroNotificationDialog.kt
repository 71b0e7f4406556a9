package com.renrirel.knownuggetssdk.activities.macroNotification

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.modelClasses.gamification.MacroNotificationData

/**
 * Shows one macro notification (a compliment from ComplimentMacroHelper): its image, title and body.
 * Extras: "macro_notification_data" (MacroNotificationData), "is_random" (no image to show),
 * "isCompliment".
 */
class MacroNotificationDialog : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.macroNotificationDialog)
        val data = intent.getSerializableExtra("macro_notification_data") as? MacroNotificationData
        val isRandom = intent.getBooleanExtra("is_random", true)
        findViewById<TextView>(ResourceIds.macroTitle).text = data?.title
        findViewById<TextView>(ResourceIds.macroBody).text = data?.body
        val image = findViewById<SimpleDraweeView>(ResourceIds.macroImage)
        if (isRandom || data?.imgUrl.isNullOrEmpty()) {
            image.visibility = View.GONE
        } else {
            image.setImageURI(Uri.parse(data?.imgUrl))
        }
        findViewById<View>(ResourceIds.macroClose).setOnClickListener { finish() }
    }
}
