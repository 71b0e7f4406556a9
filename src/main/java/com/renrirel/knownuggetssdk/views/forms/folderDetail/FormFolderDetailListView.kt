/*
 * Shows one form folder's forms in a titled vertical list and opens a tapped form for filling.
 * During construction, the view inflates its layout into itself, binds the list and title, and
 * attaches the adapter. It then reads the folder from the shared
 * NewFormListView.FormFolderDataHolder, so that holder must be filled before this view is created.
 * Tapping a form starts FormViewActivity for a result from the hosting activity.
 */
package com.renrirel.knownuggetssdk.views.forms.folderDetail

import forms.adapters.FormsAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm
import com.renrirel.knownuggetssdk.views.forms.NewFormListView
import decoration.ItemDivider

class FormFolderDetailListView @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var titleView: TextView? = null

    /**
     * Declared above the init block, so it already exists when inflateAndBind attaches it to the
     * list; Kotlin runs property initializers and init blocks in source order.
     */
    private var adapter = FormsAdapter()

    init {
        inflateAndBind(context, attrs)
    }

    private fun setupRecyclerView() {
        recyclerView?.adapter = adapter
        // Each row gets a divider, and the default LinearLayoutManager stacks the forms
        // vertically.
        recyclerView?.addItemDecoration(ItemDivider(context))
        recyclerView?.layoutManager = LinearLayoutManager(context)
    }

    private fun inflateAndBind(context: Context?, attrs: AttributeSet?) {
        bindViews(LayoutInflater.from(context).inflate(R.layout.view_user_folder_list, this, true))

        val formFolderData: FormCategoryFolder? = NewFormListView.FormFolderDataHolder.getFormCategoryFolder()
        // If no folder is stored, or the folder has no forms, the title stays as inflated and the
        // list stays empty.
        if (formFolderData?.userForms != null) {
            titleView?.text = formFolderData?.categoryName
            setUserFormList(formFolderData?.userForms)
        }


    }

    private fun bindViews(rootView: View?) {
        recyclerView = rootView?.findViewById(R.id.recycler_view)
        titleView = rootView?.findViewById(R.id.title)

        setupRecyclerView()
    }

    /**
     * Opens the form as a new response with request code 301, the same request FormListActivity
     * uses. The form must be non-null and the view's context must be an Activity, or the call
     * throws.
     */
    private fun openForm(form: UserForm?) {
        val intent = Intent(context, FormViewActivity::class.java)
        intent.putExtra("user_form", form)
        intent.putExtra("is_new", true)
        intent.putExtra("form_id", form!!.key)
        (context as Activity).startActivityForResult(intent, 301)
    }

    private fun setUserFormList(userForms: ArrayList<UserForm>?) {
        adapter.setUserForms(userForms)
        // Only form taps act, and each call to setUserFormList replaces the previous listener.
        adapter.setListener(object : FormsAdapter.UserFormListener {
            fun onFormFolderClicked(formCategoryFolder: FormCategoryFolder?, position: Int) {

            }

            override fun onFormClicked(form: UserForm?, position: Int) {
                openForm(form)
            }

            override fun onInfoClicked(form: UserForm?, position: Int) {

            }
        })
    }

}
