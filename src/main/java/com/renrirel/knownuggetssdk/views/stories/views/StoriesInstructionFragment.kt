/*
 * Fills one instruction page from three resource ids: setInstructionDataModel copies the model's
 * drawable, title and message ids into the fragment's arguments, and onCreateView reads them back
 * into the inflated layout's image and two texts. The setter has to run before the view is
 * created, because the ids are read only there.
 */
package com.renrirel.knownuggetssdk.views.stories.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.stories.InstructionDataModel

/**
 * One page of the stories how-to pager (StoriesInstructionPageAdapter): the page's image, title
 * and message, all resource ids of its InstructionDataModel. The ids are kept in the arguments so
 * a page the pager recreates shows the same content.
 */
class StoriesInstructionFragment : Fragment() {

    companion object {
        private const val ARG_DRAWABLE = "instruction_drawable"
        private const val ARG_TITLE = "instruction_title"
        private const val ARG_MESSAGE = "instruction_message"
    }

    /**
     * Replaces any earlier arguments with a new Bundle and returns the fragment, so it can be
     * created and filled in one expression.
     */
    fun setInstructionDataModel(instructionDataModel: InstructionDataModel): StoriesInstructionFragment {
        arguments = Bundle().apply {
            putInt(ARG_DRAWABLE, instructionDataModel.drawable)
            putInt(ARG_TITLE, instructionDataModel.title)
            putInt(ARG_MESSAGE, instructionDataModel.message)
        }
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.view_instruction_item_view, container, false)
        // Without arguments the layout is returned as inflated, with nothing set.
        val args = arguments ?: return view
        view.findViewById<ImageView>(R.id.stories_instruction_image)
            .setImageResource(args.getInt(ARG_DRAWABLE))
        view.findViewById<TextView>(R.id.stories_instruction_title).setText(args.getInt(ARG_TITLE))
        view.findViewById<TextView>(R.id.stories_instruction_message).setText(args.getInt(ARG_MESSAGE))
        return view
    }
}
