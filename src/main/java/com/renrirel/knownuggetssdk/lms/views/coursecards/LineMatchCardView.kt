/*
 * Shows a matching quiz where the user drags a line from an option in the top list to one in the
 * bottom list to pair them. loadOptions splits a map of keyed entries into source and destination
 * models and hands the destination list to the StraightLine view. populate then builds both
 * recyclers, and the line listener turns touches into hit tests on those recyclers. Each finished
 * line writes the chosen source into the destination model's sourceValue, and the host hears about
 * drawing and completion through updateListener. evaluateAnswers later reads the pairs back,
 * marking each destination right or wrong when validate is set.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.CourseCardBinding
import app.quiz.AnswerState
import app.quiz.QuizDragNMatchModel
import app.quiz.ui.DragNMatchOptionAdapter
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.lms.views.customviews.StraightLine
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class LineMatchCardView(context: Context) : RelativeLayout(context),
    DragNMatchOptionAdapter.ItemSelectListener {
    lateinit var binding: CourseCardBinding

    /**
     * Host callbacks: onDrawingChanged(false) is sent after every touch release, and
     * onConnectionsChanged carries the destination models, with isCompleted true once none of them
     * lacks a source.
     */
    interface LineUpdateListener {
        fun onDrawingChanged(isDrawing: Boolean)
        fun onConnectionsChanged(coordinates: List<QuizDragNMatchModel>, isCompleted: Boolean)
    }

    var updateListener: LineUpdateListener? = null
    val optionSourceList: ArrayList<QuizDragNMatchModel> = ArrayList()
    val optionDestinationList: ArrayList<QuizDragNMatchModel> = ArrayList()
    /**
     * Read when populate builds the adapters and again in evaluateAnswers, so it must be set
     * before populate to affect the lists.
     */
    var validate = false
    /**
     * Stays 0 in left-to-right layout; onTouchDown sets it under RTL, and it is then subtracted
     * from touch x before the source-list hit test.
     */
    var rtlXAxisClearence = 0
    /**
     * Subtracted from touch y in both the source and destination hit tests before a recycler is
     * asked for the child under the point.
     */
    val boxClearance = 50

    init {
        initView(context)
    }

    // The option id is stored as the tag of the item's first child
    private fun readTag(view: View?): String {
        return (view as ViewGroup).getChildAt(0).tag.toString()
    }

    private fun initView(context: Context) {
        // Needed so onDraw is called on this layout.
        setWillNotDraw(false)
        binding = CourseCardBinding.inflate(LayoutInflater.from(context), this, true)


        binding.message.text = context?.getString(ResourceIds3.matchInstruction)
        setupLineListener()
    }

    private fun setupRecycler(
        recyclerView: RecyclerView,
        data: ArrayList<QuizDragNMatchModel>,
        fillFirst: Boolean
    ) {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
            // Each recycler gets a new adapter over the given list, with this view as the listener
            // that receives selected ids.
            adapter = DragNMatchOptionAdapter(data, fillFirst, this@LineMatchCardView, validate)
        }
    }

    /**
     * Entries whose value is not a map are ignored; "text" and "imgUrl" may be missing and become
     * null.
     */
    private fun addOption(value: Any?, fillFirst: Boolean, id: String) {
        if (value is HashMap<*, *>) {
            val quizDragNMatchModel = QuizDragNMatchModel(
                id, value["text"] as String?,
                value["imgUrl"] as String?, fillFirst,
                null, AnswerState.NO_ANSWER, false, null, false
            )
            if (fillFirst) {
                optionSourceList.add(quizDragNMatchModel)
            } else {
                optionDestinationList.add(quizDragNMatchModel)
            }

        }
    }

    /**
     * currentTag and selectedView are shared by the callbacks below: onTouchDown records the
     * source that was picked, and onLineDrawn later uses currentTag to attach that source to the
     * destination the line ended on.
     */
    private fun setupLineListener() {
        var currentTag = ""
        var selectedView: ImageView? = null
        binding.line.lineDrawnListener = object : StraightLine.LineDrawnListener {
            // isCompleted is true when every destination has a sourceValue; an empty list also
            // counts as complete, since the filter then finds nothing.
            override fun onCoordinatesUpdated(coordinateList: List<QuizDragNMatchModel>) {
                updateListener?.let { listener ->
                    listener.onConnectionsChanged(
                        coordinateList,
                        coordinateList.filter { it.sourceValue == null }.isEmpty()
                    )
                }
            }

            override fun onTouchReleased(x: Float, y: Float) {
                // The x is shifted by the bottom list's own x so the point is in that recycler's
                // coordinates.
                val view =
                    binding.listBottom.findChildViewUnder(
                        x - binding.listBottom.x,
                        y - boxClearance
                    )
                // When no destination row is under the finger the line is reset; when a row is
                // found but has no destinationDot, nothing is dropped and the line is left as it
                // is.
                view?.apply {
                    val imageView = findViewById<ImageView?>(ResourceIds.destinationDot)
                    if (imageView != null) {
                        binding.line.handleViewDrop(
                            imageView,
                            false,
                            readTag(view)
                        )
                    }

                } ?: kotlin.run { binding.line.reset() }
                updateListener?.onDrawingChanged(false)
            }

            override fun onTouchDown(x: Float, y: Float): Boolean? {
                // In RTL the source list sits on the right, so its hit test is shifted by the
                // destination recycler's right edge.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    rtlXAxisClearence = binding.listBottom.right
                }
                //disable finger drawing on selected options recycler
                if (isOutsideRecycler(x)) {
                    // A touch beyond the source list's edge clears any line and returns false
                    // without looking for a source.
                    binding.line.reset()
                    LogInstrumentation.e("Match--", "xp=$x false")
                    return false
                } else LogInstrumentation.e("Match--", "xp=$x true")
                val view =
                    binding.listTop.findChildViewUnder(
                        x - rtlXAxisClearence,
                        y - boxClearance
                    )
                if (view != null) {
                    currentTag = readTag(view)
                    selectedView = view.findViewById(ResourceIds.sourceDot)
                    // Returns whatever handleViewDrop gives for the source dot, or null when the
                    // row has no sourceDot view.
                    return selectedView?.let { binding.line.handleViewDrop(it, true, currentTag) }
                }
                return false
            }

            override fun onLineDrawn(
                sourceCoordinate: FloatArray,
                destinationCoordinate: FloatArray,
                tag: String
            ) {
                // The tag names the destination; currentTag, set on touch down, names the source
                // that was dragged from.
                val matchmodel = binding.line.coordinateList.filter { it.id == tag }.firstOrNull()
                // If no destination carries the tag, these steps all do nothing because matchmodel
                // is null.
                matchmodel?.coordinates = destinationCoordinate
                matchmodel?.sourceValue = optionSourceList.filter { it.id == currentTag }.firstOrNull()
                matchmodel?.sourceValue?.coordinates = sourceCoordinate
                binding.line.invalidate()
            }
        }

    }

    /**
     * Tells whether touch x lies beyond the source list on the side where the destinations are:
     * right of its right edge in LTR, left of its left edge in RTL. For example, with
     * listTop.right at 400 in LTR, x 450 is outside and x 300 is not.
     */
    fun isOutsideRecycler(x: Float): Boolean {
        LogInstrumentation.e("Match--", "xp=$x recyc1L =${binding.listTop.left}")
        return if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            x < binding.listTop.left
        } else {
            x > binding.listTop.right

        }
    }

    override fun onItemSelected(id: String?) {
        // A null id returns before reaching the line view.
        binding.line.takeCoordinate(id ?: return)

    }

    fun populate() {
        // Must run after loadOptions and after validate is set, since the adapters take the lists
        // and the flag when built.
        setupRecycler(binding.listTop, optionSourceList, true)
        setupRecycler(binding.listBottom, optionDestinationList, false)
        // With validation the instruction switches to the validated message; otherwise the text
        // set in initView stays.
        if (validate) {
            binding.message.text = context.resources.getString(ResourceIds3.matchValidatedInstruction)
        }
    }

    fun loadOptions(values: HashMap<String?, Any?>) {

        values.forEach {

            // Entries whose value is not a map are skipped; a map lacking source or dest adds only
            // the half it has.
            if (it.value is HashMap<*, *>) {
                val value = it.value as HashMap<*, *>
                // Each entry key becomes the id of both its source and its dest option, which is
                // how matches are later checked.
                value["source"]?.let { option -> addOption(option, true, it.key as String) }
                value["dest"]?.let { option -> addOption(option, false, it.key as String) }
            }
        }
        // Shuffled so destinations do not line up with their matching sources, since both lists
        // are built in the same map order.
        optionDestinationList.shuffle()
        // The line view keeps a reference to the destination list itself, so connections it
        // records land on these same models and evaluateAnswers reads them back.
        binding.line.coordinateList = optionDestinationList

    }

    /**
     * Reads each destination's sourceValue that onLineDrawn filled in, so it is meant to run after
     * the user has drawn lines.
     */
    fun evaluateAnswers() {
        if (validate) {
            // Taken before the loop rewrites sourceValue, so wrong pairs can be given back the
            // right source from what was connected. Example: dest A linked to source B and dest B
            // linked to source A gives uList [B, A]; both are WRONG, and A then holds source A
            // while B holds source B.
            val uList = optionDestinationList.mapNotNull { it.sourceValue }
            optionDestinationList.forEach { oDl ->
                val sourceModel = optionSourceList.filter { oSl -> oSl.id == oDl.id }.firstOrNull()
                // A pairing is right when the destination and its attached source share an id.
                oDl.answerType = if (oDl.id == oDl.sourceValue?.id) {
                    AnswerState.CORRECT

                } else {
                    // On a wrong pair the destination is given the source with its own id, taken
                    // from the sources the user had connected; if that source was never connected
                    // it becomes null.
                    oDl.sourceValue = uList.filter { it.id==oDl.id }.firstOrNull()
                    AnswerState.WRONG
                }
                // In validate mode the source sharing each destination's id is marked answered,
                // whether or not it was connected.
                sourceModel?.isAnswered = true
            }
            binding.line.resetPaintColor()
        } else {
            // Without validation only sources that were connected are marked answered, with no
            // right or wrong state set.
            optionDestinationList.filter { it.sourceValue != null }
                .forEach { oDl ->
                    val sourceModel =
                        optionSourceList.filter { oSl -> oSl.id == oDl.sourceValue?.id }
                            .firstOrNull()
                    sourceModel?.isAnswered = true
                }
        }
    }
}
