/*
 * Fragment that only inflates the completed-courses layout and returns its root; it adds no
 * behaviour of its own.
 */
package com.telvenor.feature.knowSDK.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import st.FragmentKnowCompletedCoursesBinding

class KnowCompletedCourses : Fragment() {

    private lateinit var binding: FragmentKnowCompletedCoursesBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned view itself.
        binding = FragmentKnowCompletedCoursesBinding.inflate(inflater, container, false)
        val view = binding.root
        return view
    }
}
