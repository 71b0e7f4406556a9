package com.renrirel.knownuggetssdk.views.forms.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renrirel.knownuggetssdk.views.forms.FormsListViewLive

/**
 * The forms list FormListActivity adds to its container: the user's shared forms
 * (FormsListViewLive), whose taps go to the hosting activity.
 */
class FormListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FormsListViewLive(requireActivity())
    }
}
