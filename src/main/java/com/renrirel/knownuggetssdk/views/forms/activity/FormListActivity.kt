package com.renrirel.knownuggetssdk.views.forms.activity

import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import base.BaseActivity
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.views.forms.Fragment.FormListFragment
import app.databinding.FrameLayoutBinding
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity
import com.renrirel.knownuggetssdk.activities.form.ResponsesFormsListActivity
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm
import com.renrirel.knownuggetssdk.views.forms.FormsListView

class FormListActivity : BaseActivity(), FormsListView.FormsListViewListener {

    lateinit var binding: FrameLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is typed as FrameLayoutBinding and inflated from activity_form_list, whose
        // root is R.id.fragment_container for the transaction below.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_form_list)

        if (savedInstanceState == null) {
            val fragment = FormListFragment()
            // Adds a fresh fragment on first creation only, with an empty tag; a recreated activity keeps the restored one.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "").commit()
        }
    }

    // The fragment's FormsListViewLive hands its taps to this host: a form opens to be filled.
    override fun onFormClicked(userForm: UserForm) {
        val intent = Intent(this, FormViewActivity::class.java)
        intent.putExtra("user_form", userForm)
        intent.putExtra("form_id", userForm.key)
        intent.putExtra("is_new", true)
        startActivityForResult(intent, 301)
    }

    // A form with drafts opens its responses screen, where a new response can also be started.
    override fun onInfoIconClicked(userForm: UserForm) {
        val intent = Intent(this, ResponsesFormsListActivity::class.java)
        intent.putExtra("user_form", userForm)
        startActivity(intent)
    }

}
