package com.renrirel.knownuggetssdk.views.forms.activity

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import base.BaseActivity
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.views.forms.Fragment.FormListFragment
import app.databinding.FrameLayoutBinding

class FormListActivity : BaseActivity() {

    lateinit var binding: FrameLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is typed as FrameLayoutBinding and inflated from activity_form_list, whose
        // root is R.id.fragment_container for the transaction below.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_form_list)

        val fragment = FormListFragment()
        // Adds a fresh fragment on every onCreate, including after recreation, with an empty tag.
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "").commit()
    }

}
