/*
 * Lays the options out as square images in a two-column grid, each view paired with its original
 * option position from displayedOptions. A tap stores that zero-based position on the question and
 * reframes every image through the local showSelection. When the question has a condition map, the
 * tap also reports the one-based position. An earlier answer is applied only after all images
 * exist, so it can be framed.
 */
package com.renrirel.knownuggetssdk.views.survey

import android.graphics.Color
import android.widget.GridLayout
import android.widget.LinearLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils

/**
 * A single-choice survey page whose options are images ("mcq-image"): each option is an image
 * URL shown in a two-column grid; the chosen one is framed. The answer is kept like a
 * multiple-choice one (zero-based userOptionIndex, one-based position to the listener).
 */
class ImageChoiceFragment : SurveyQuestionFragment<ImageChoiceFragment>() {

    override fun addAnswerViews(container: LinearLayout, question: QuestionItem) {
        val grid = GridLayout(requireContext())
        grid.columnCount = 2
        // Each cell is half the screen width less 48dp of margins: a screen 1080px wide at density
        // 3 gives (1080 - 144) / 2 = 468px.
        val size = (resources.displayMetrics.widthPixels - dp(48)) / 2
        val frame = dp(4)
        val images = ArrayList<Pair<Int, SimpleDraweeView>>()
        // The stored answer is one-based, so a stored 3 becomes "2"; a stored answer that is not a
        // number is ignored.
        val earlier = question.userOptionIndex
            ?: storedAnswer(question)?.toString()?.toIntOrNull()?.let { (it - 1).toString() }

        fun showSelection(selectedPosition: String?) {
            for ((position, image) in images) {
                image.setBackgroundColor(if (position.toString() == selectedPosition) Color.parseColor("#1E88E5") else Color.TRANSPARENT)
            }
        }

        for ((position, url) in displayedOptions(question)) {
            val image = SimpleDraweeView(requireContext())
            // The padding lets the view's background show as a frame around the image, and that
            // background is what showSelection colours.
            image.setPadding(frame, frame, frame, frame)
            val params = GridLayout.LayoutParams()
            params.width = size
            params.height = size
            params.setMargins(frame, frame, frame, frame)
            grid.addView(image, params)
            ImageLoaderUtils.loadImage(image, url)
            images.add(Pair(position, image))
            image.setOnClickListener {
                question.userOptionIndex = position.toString()
                showSelection(question.userOptionIndex)
                question.conditionMap?.let {
                    itemSelectionListener?.onMcqSelected(it, (position + 1).toString())
                }
            }
        }
        // Restoring frames the image but does not report the choice to the listener.
        if (earlier != null) {
            question.userOptionIndex = earlier
            showSelection(earlier)
        }
        container.addView(grid)
    }
}
