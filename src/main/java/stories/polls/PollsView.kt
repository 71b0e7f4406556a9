/*
 * Draws one multiple-choice poll on a story card and reports the pick. showPoll reads the question
 * and options, inflates a poll layout into the given ViewGroup and places it with the same
 * centre-crop mapping used for cta areas. Each option row either shows a stored answer as selected
 * and stays read-only, or accepts a tap. A flag shared by all instances blocks further taps after
 * a choice until showPoll clears it.
 */
package stories.polls

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.CardTextBinding
import app.databinding.InteractionPollBinding
import app.quiz.Coordinates
import com.renrirel.knownuggetssdk.modelClasses.stories.CardInteractions
import com.renrirel.knownuggetssdk.modelClasses.stories.Dimension

class PollsView(
    private val context: Context,
    private val viewGroup: ViewGroup,
    private val interActionPoll: String,
    private val interActionCallback: InteractionHelper.OptionCallback
) {
    /**
     * There is one flag for the whole process, not one per poll. A tap on any poll sets it, and
     * taps on every poll are then ignored until the next showPoll.
     */
    companion object {
        private var interactionInProgress = false

        fun setInteracting(inProgress: Boolean) {
            interactionInProgress = inProgress
        }

        fun isInteracting(): Boolean {
            return interactionInProgress
        }
    }


    /**
     * With base 100x200, container 300x300 and dim x=50, y=100, the view goes to (150,150) and its
     * width is dim.width times 3. Height is left to the layout.
     */
    private fun positionView(baseSize: Coordinates?, dim: Dimension, containerSize: Coordinates?, view: View) {
        val containerHeight = containerSize?.y ?: 0f
        val containerWidth = containerSize?.x ?: 0f

        val baseHeight = baseSize?.y ?: 0f
        val baseWidth = baseSize?.x ?: 0f

        var scaleX = containerWidth.toDouble() / baseWidth.toDouble()
        var scaleY = containerHeight.toDouble() / baseHeight.toDouble()
        var offsetX = 0.0
        var offsetY = 0.0

        if (scaleX > scaleY) {
            scaleY = scaleX
            offsetY = (scaleY * baseHeight - containerHeight) / 2
        } else {
            scaleX = scaleY
            offsetX = (scaleX * baseWidth - containerWidth) / 2
        }

        view.x = (dim.x * scaleX - offsetX).toFloat()
        view.y = (dim.y * scaleY - offsetY).toFloat()
        // The width is scaled only; the crop offset applies to positions, not sizes. The fractional
        // part of dim.width is dropped before scaling.
        view.layoutParams.width = (dim.width.toInt() * scaleX).toInt()

    }

    /**
     * The view is added before positioning because a binding inflated without a parent has no
     * layout params. addView supplies defaults, and positionView then writes its width into them.
     * A null or empty question hides the question text.
     */
    private fun addPollView(
        ques: String?,
        options: ArrayList<String>,
        dim: Dimension?,
        baseSize: Coordinates?,
        containerSize: Coordinates?
    ) {

        val binding = InteractionPollBinding.inflate(LayoutInflater.from(context))

        binding.questionText.text = ques
        if (ques.isNullOrEmpty()) {
            binding.questionText.visibility = View.GONE
        }
        binding.optionsRecycler.adapter = PollOptionsAdapter(options, interActionPoll, interActionCallback)

        viewGroup.addView(binding.root)

        dim?.let {
            positionView(baseSize, it, containerSize, binding.root)
        }
    }

    /**
     * content must hold a String under "ques" and an ArrayList of Strings under "ops", otherwise
     * the casts throw. Clearing the flag here re-enables taps on every poll already shown.
     */
    fun showPoll(cardInteractions: CardInteractions, baseSize: Coordinates?, containerSize: Coordinates?) {
        val ques = cardInteractions.content["ques"] as String
        val ops = cardInteractions.content["ops"] as ArrayList<String>
        addPollView(ques, ops, cardInteractions.dim, baseSize, containerSize)
        setInteracting(false)
    }

    class PollOptionsAdapter(
        private val options: ArrayList<String>,
        private val interActionPoll: String,
        private val interActionCallback: InteractionHelper.OptionCallback
    ) : RecyclerView.Adapter<PollOptionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PollOptionViewHolder {
            val viewBinding = CardTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return PollOptionViewHolder(viewBinding)
        }

        override fun onBindViewHolder(holder: PollOptionViewHolder, position: Int) {
            val option = options[position]
            holder.bind(option, position, interActionPoll, interActionCallback)
        }

        override fun getItemCount(): Int {
            return options.size
        }

    }

    class PollOptionViewHolder(private val viewBinding: CardTextBinding) :
        RecyclerView.ViewHolder(viewBinding.root) {

        /**
         * A non-empty interActionPoll is a stored answer, for example "2" selects the third
         * option. In that case no row gets a listener. Text that is not a number is printed and
         * leaves every row unselected. An empty value lets a row take a tap while no interaction
         * is in progress. That tap marks the row selected, sets the flag and reports its index and
         * text.
         */
        fun bind(option: String, i: Int, interActionPoll: String, interActionCallback: InteractionHelper.OptionCallback) {
            viewBinding.textView.text = option
            if (interActionPoll.isNotEmpty()) {
                try {
                    if (interActionPoll.toInt() == i) {
                        viewBinding.textView.isSelected = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                viewBinding.textView.setOnClickListener {
                    if (!isInteracting()) {
                        viewBinding.textView.isSelected = true
                        setInteracting(true)
                        interActionCallback.onOptionSelected(i, option)
                    }
                }
            }

        }

    }

}
