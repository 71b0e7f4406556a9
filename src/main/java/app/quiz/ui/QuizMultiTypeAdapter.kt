/*
 * Binds selectable quiz options, applies taps to their isSelected flags and reports the resulting
 * selection. A tap goes from the view holder's click callback to onSelectItemClicked. That method
 * drops the tap when read-only or locked, applies single- or multi-select rules and checks the
 * selection limit. It then either rolls back the tapped item and calls onLimitExceeded, or passes
 * the selected items to onSelectionChanged. Every tap that gets past the read-only and lock checks
 * redraws all rows, and a single-select tap also locks input for three seconds through a
 * main-thread Handler.
 */
package app.quiz.ui

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemQuizMultiTypeBinding
import app.quiz.QuizMultiTypeModel
import com.renrirel.knownuggetssdk.lms.views.coursecards.QuizOptionsView

class QuizMultiTypeAdapter(
    private val listQuizMultiTypeModel: List<QuizMultiTypeModel>,
    private val questionType: QuizOptionsView.QuestionType,
    private val onItemSelectedListener: SelectionListener,
    private val hasLimit: Boolean,
    private val selectionLimits: Array<String>?,
    private val readOnly: Boolean
) : RecyclerView.Adapter<QuizMultiTypeViewHolder>() {

    /**
     * Shared by all rows; only lockInput sets it and only the delayed unlockInput clears it.
     */
    private var inputLocked = false

    private fun lockInput() {
        inputLocked = true
        // The delay is 3000 ms. A tap during that time returns before lockInput runs, so locks
        // never stack.
        Handler(Looper.getMainLooper()).postDelayed({ unlockInput() }, 3000)
    }

    private fun unlockInput() {
        inputLocked = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuizMultiTypeViewHolder {
        val binding = ItemQuizMultiTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return QuizMultiTypeViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return listQuizMultiTypeModel.size
    }

    override fun onBindViewHolder(holder: QuizMultiTypeViewHolder, position: Int) {
        bindItem(holder, position)
    }

    fun bindItem(holder: QuizMultiTypeViewHolder, position: Int) {
        holder.bind(listQuizMultiTypeModel[position], { option: QuizMultiTypeModel, isSelected: Boolean ->
            this.onSelectItemClicked(option, isSelected)
        }, questionType)
    }

    fun onSelectItemClicked(quizMultiTypeModel: QuizMultiTypeModel, isSelected: Boolean) {
        if (readOnly) {
            return
        }

        if (inputLocked) {
            return
        }

        // Single-select ignores further taps for 3 seconds after a choice
        if (questionType == QuizOptionsView.QuestionType.SINGLE_SELECT) {
            lockInput()
        }

        // In single-select the isSelected argument is ignored and the tapped item becomes the only
        // selected one, so tapping the already selected option keeps it selected.
        applySelection(quizMultiTypeModel, isSelected)

        val selectedItems = listQuizMultiTypeModel.filter { it.isSelected }

        // Example: with hasLimit true and two entries in selectionLimits, a third selected item
        // gives 3 > 2. The tapped item is unselected again, onLimitExceeded fires and
        // onSelectionChanged is not called.
        if (isLimitReached(selectedItems)) {
            quizMultiTypeModel.isSelected = false
            onItemSelectedListener.onLimitExceeded()
            notifyDataSetChanged()
            return
        }

        onItemSelectedListener.onSelectionChanged(selectedItems)

        notifyDataSetChanged()
    }

    private fun applySelection(item: QuizMultiTypeModel, isSelected: Boolean) {
        if (questionType == QuizOptionsView.QuestionType.MULTI_SELECT) {
            item.isSelected = isSelected
        } else {
            listQuizMultiTypeModel.forEach { it.isSelected = it == item }
        }
    }

    private fun isLimitReached(selectedItems: List<QuizMultiTypeModel>): Boolean {
        // Only the number of entries in selectionLimits is compared; their string values are never
        // read.
        return hasLimit && selectionLimits != null && selectedItems.size > selectionLimits.size
    }

    interface SelectionListener {
        fun onSelectionChanged(selectedItems: List<QuizMultiTypeModel>)
        fun onLimitExceeded()
    }

}
