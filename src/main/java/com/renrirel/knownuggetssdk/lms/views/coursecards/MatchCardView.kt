/*
 * Builds a drag-and-match quiz card. loadOptions splits a keyed map into source and destination
 * QuizDragNMatchModel lists and shuffles the destinations. refreshLists then binds the sources to
 * the top RecyclerView and the destinations to the bottom one through DragNMatchAdapter. This view
 * is the adapter's ItemSelectListener, and every change sends the destination list to
 * updateListener. The validate flag decides whether drag listeners are attached and which branch
 * of validateAnswers runs, so it must be set before refreshLists.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import app.quiz.ui.DragNMatchAdapter
import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ResourceIds3
import app.databinding.CourseCardBinding
import app.quiz.AnswerState
import app.quiz.QuizDragNMatchModel

class MatchCardView(context: Context) :
    RelativeLayout(context),
    DragNMatchAdapter.ItemSelectListener {

    lateinit var binding: CourseCardBinding
    private var validate = false
    var updateListener: MatchUpdateListener? = null
    /**
     * Sources and destinations take their option's map key as id, so the two halves of a correct
     * pair have equal ids.
     */
    val optionSourceList = ArrayList<QuizDragNMatchModel>()
    val optionDestinationList = ArrayList<QuizDragNMatchModel>()

    interface MatchUpdateListener {
        fun onOptionsUpdated(optionList: ArrayList<QuizDragNMatchModel>)
    }

    fun setValidate(validate: Boolean) {
        this.validate = validate
    }

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        binding = CourseCardBinding.inflate(layoutInflater, this, true)
        binding.line.visibility = GONE
    }

    /**
     * Each call builds a new adapter over the given list, with flag true for the source side. Drag
     * listeners are attached only outside validation mode.
     */
    private fun setupRecycler(recyclerView: RecyclerView, items: List<QuizDragNMatchModel>, flag: Boolean) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        val adapter = DragNMatchAdapter(items, flag, this, validate)
        recyclerView.adapter = adapter
        if (!validate) {
            recyclerView.setOnDragListener(adapter.getDragListener())
        }
    }

    private fun addOption(option: Any?, flag: Boolean, key: String, removeValue: Boolean) {
        // Values that are not maps are ignored. Text comes from "text" and the image from
        // "imgUrl". removeValue is true when the same key also has the opposite side.
        if (option is HashMap<*, *>) {
            val hashMap: HashMap<String, String> = option as HashMap<String, String>

            val optionModel = QuizDragNMatchModel(
                key,
                text = hashMap["text"],
                imageUrl = hashMap["imgUrl"],
                isSource = flag,
                null,
                AnswerState.NO_ANSWER,
                false,
                null,
                removeValue
            )
            when (flag) {
                true -> optionSourceList.add(optionModel)
                false -> optionDestinationList.add(optionModel)
            }
        }
    }

    override fun onItemsUpdated() {
        if (updateListener != null) {
            updateListener?.onOptionsUpdated(optionDestinationList)
        }
    }

    /**
     * An id that is null or unknown finds nothing, but the lists are still rebound and the
     * listener still notified.
     */
    override fun onItemSelected(id: String?) {
        optionSourceList.find { it.id == id }?.isAnswered = false
        refreshLists()
        onItemsUpdated()
    }

    fun loadOptions(options: HashMap<String, Any?>) {
        for ((key, value) in options) {
            if (value is HashMap<*, *>) {
                // Key "a" with both sides adds a source and a destination, each with removeValue
                // true. Key "b" with only "dest" adds one destination with removeValue false.
                if (value["source"] != null) addOption(value["source"], true, key, value.containsKey("dest"))
                if (value["dest"] != null) addOption(value["dest"], false, key, value.containsKey("source"))
            }
        }
        // Only destinations are shuffled. Sources keep the HashMap's iteration order, which is
        // unspecified.
        optionDestinationList.shuffle()
    }

    fun refreshLists() {
        setupRecycler(binding.listTop, optionSourceList, true)
        setupRecycler(binding.listBottom, optionDestinationList, false)
        if (validate) {
            binding.message.text = resources.getString(ResourceIds3.validationSubtitle)
        }
    }

    /**
     * In validation mode each destination (named sourceModel here) is graded. If nothing was
     * placed on it, it is WRONG when a source with the same key exists and NO_ANSWER when none
     * does. If something was placed, it is CORRECT when the placed item's id matches and WRONG
     * otherwise. The placed item is then replaced by the matching source, and that source is
     * marked answered. Outside validation, every source already placed on a destination is marked
     * answered.
     */
    fun validateAnswers() {
        if (validate) {
            optionDestinationList.forEach { sourceModel ->
                val destModel = optionSourceList.find { it.id == sourceModel.id }
                if (sourceModel.sourceValue == null) {
                    if (destModel != null) {
                        sourceModel.answerType = AnswerState.WRONG
                    } else {
                        sourceModel.answerType = AnswerState.NO_ANSWER
                    }
                } else {
                    if (sourceModel.id == sourceModel.sourceValue?.id) {
                        sourceModel.answerType = AnswerState.CORRECT
                    } else {
                        sourceModel.answerType = AnswerState.WRONG
                    }
                }
                sourceModel.sourceValue = destModel
                destModel?.isAnswered = true
            }
        } else {
            optionDestinationList.filter { it.sourceValue != null }.forEach { model ->
                optionSourceList.find { model.sourceValue?.id == it.id }?.isAnswered = true
            }
        }
    }
}
