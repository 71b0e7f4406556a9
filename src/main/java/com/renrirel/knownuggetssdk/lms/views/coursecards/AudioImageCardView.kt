/*
 * Builds an audio card on the same layout as AudioCardView2: the layout is inflated into this
 * view, handed to the base class setup, and the audio player's black button is turned off. When
 * card data arrives, the base class handles it before setImage(true) runs.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.renrirel.knownuggetssdk.R
import java.util.HashMap

class AudioImageCardView(context: Context) : CourseCardBaseView(context) {

    init {
        inflateLayout(context, null)
    }

    private fun inflateLayout(context: Context, attrs: AttributeSet?) {
        // attachToRoot is true, so the returned view is this layout, and that is what initBaseView
        // receives.
        val inflaterView = LayoutInflater.from(context).inflate(R.layout.lms_audio_image_card, this, true)
        initBaseLayout(inflaterView)
    }

    private fun initBaseLayout(view: View) {
        initBaseView(view)
        configureAudio()
    }

    private fun configureAudio() {
        // The ?. call does nothing while cvAudioPlayView is null.
        cvAudioPlayView?.setBlackButton(false)
    }

    override fun setCardData(cardData: HashMap<String, Any>) {
        super.setCardData(cardData)
        setImage(true)
    }
}
