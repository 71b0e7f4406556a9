/*
 * Builds an audio card by inflating the audio-image card layout into this view, passing it to the
 * base class setup and turning off the audio player's black button. On new card data the base
 * class stores it first, then setImage() runs with no arguments.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.renrirel.knownuggetssdk.R
import java.util.HashMap

class AudioCardView2(context: Context) : CourseCardBaseView(context) {

    init {
        inflateLayout(context, null)
    }

    private fun inflateLayout(context: Context, attrs: AttributeSet?) {
        // With a root and attachToRoot true, inflate returns this view itself, not the inflated
        // child.
        val view = LayoutInflater.from(context).inflate(R.layout.lms_audio_image_card, this, true)
        initBaseView(view)
        configureAudio()
    }

    private fun configureAudio() {
        cvAudioPlayView?.setBlackButton(false)
    }

    override fun setCardData(cardData: HashMap<String, Any>) {
        super.setCardData(cardData)
        setImage()
    }
}
