/*
 * Shows a quiz question's options as a recycler list and works out each option's answer state.
 * buildQuizModels turns mListOptions into numbered models on the first call and re-evaluates them
 * on later calls, comparing ids with answerList when validate is set. setQuestionAdapter then
 * binds that same list to a QuizMultiTypeAdapter and relays selection changes to the caller.
 * answerList and validate must be set before buildQuizModels for any state other than NO_ANSWER to
 * appear.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RecyclerTextBinding
import app.quiz.AnswerState
import app.quiz.QuizMultiTypeModel
import app.quiz.ui.QuizMultiTypeAdapter
import app.sheets.ActionSheet
import com.renrirel.knownuggetssdk.ResourceIds3

class QuizOptionsView(context: Context) : RelativeLayout(context) {
    var mListOptions: List<String>?=null
    var mListQuizMultiTypeModel: ArrayList<QuizMultiTypeModel> = ArrayList()
    lateinit var binding: RecyclerTextBinding
    var answerList: Array<String>?=null
    var validate=false

    init {
        initView(context)
    }
     enum class QuestionType{
        SINGLE_SELECT, MULTI_SELECT
    }
    /**
     * Without validation, or with no answer list, every option is reset to NO_ANSWER.
     */
    private fun evaluateAnswer(model: QuizMultiTypeModel):QuizMultiTypeModel{
        var answer= AnswerState.NO_ANSWER
        answerList?.let {
            if (validate){
                // answerList was checked non-null by the enclosing let; ids are compared as
                // strings, e.g. option 2 matches "2".
                answer = if (answerList?.contains(model.id.toString())!!){
                    AnswerState.CORRECT
                }else if(model.isSelected){
                    model.isSelected=false
                    AnswerState.WRONG
                }else AnswerState.NO_ANSWER
            }
        }
        model.isAnswer=answer
        return model
    }

    private fun initView(context: Context) {
        binding = RecyclerTextBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun buildQuizModels():List<QuizMultiTypeModel>{
        // Models are built once from mListOptions with ids starting at 1; later calls only
        // re-evaluate the existing models.
        if (mListQuizMultiTypeModel.size<1){
            // A null mListOptions leaves the list empty, so the next call tries to build it again.
            mListOptions?.let {
                for (i in it.indices){
                    val quizOptionModel=QuizMultiTypeModel(i+1,it[i], false, AnswerState.NO_ANSWER)
                    mListQuizMultiTypeModel.add(evaluateAnswer(quizOptionModel))
                }
            }
        }else{
            mListQuizMultiTypeModel.forEach {
                it.also { listItem->
                    evaluateAnswer(listItem)
                }

            }
        }
        return mListQuizMultiTypeModel
    }

    /**
     * The validate parameter and the validate field are both passed to the adapter; only the field
     * decides whether validationLayout is shown.
     */
    fun setQuestionAdapter(
        questionType: QuestionType,
        validate: Boolean,
        selectedItem: (List<QuizMultiTypeModel>) -> Unit
    ) {
        binding.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter =
            QuizMultiTypeAdapter(
                mListQuizMultiTypeModel,
                questionType,
                object : QuizMultiTypeAdapter.SelectionListener {
                    override fun onSelectionChanged(selectedList: List<QuizMultiTypeModel>) {
                        selectedItem(selectedList)
                    }

                    // Shows a one-button sheet when the adapter reports too many selections.
                    override fun onLimitExceeded() {
                        ActionSheet(context).present(
                            context.getString(ResourceIds3.selectionLimitTitle),
                            context.getString(ResourceIds3.selectionLimitMessage),
                            context.getString(ResourceIds3.okay)
                        )
                    }
                }, validate, answerList, this.validate
            )
        if (this.validate){
            binding.validationLayout.visibility= View.VISIBLE
        }
    }
}
