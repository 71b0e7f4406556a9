/*
 * Shows the signed-in user's action-on forms as one expandable group, fed live from the Firebase
 * Realtime Database. Construction inflates the layout, connects ExpandableNewFormAdapter to a
 * click listener that opens FormViewActivity, and then subscribes to the user's actionOn lookup.
 * Each data change rebuilds the adapter's list and expands that group. The same listener is
 * removed on detach and added again on attach, with listening recording whether it is currently
 * registered.
 */
package com.renrirel.knownuggetssdk.views.forms.formToFill

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.renrirel.knownuggetssdk.views.forms.NewFormListView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ExpandableListView
import android.widget.RelativeLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.activities.form.FormViewActivity
import com.renrirel.knownuggetssdk.modelClasses.DraftForm
import com.renrirel.knownuggetssdk.modelClasses.forms.FormActionOn
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder
import com.renrirel.knownuggetssdk.modelClasses.forms.NewFormExpandableData
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm
import com.renrirel.knownuggetssdk.utils.DataUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class FormToFillView : RelativeLayout {

    private var listView: ExpandableListView? = null
    /**
     * Property initializers run after the superclass constructor and before each constructor body.
     * context is therefore already set here, and the adapter exists by the time initView connects
     * it.
     */
    private val adapter = ExpandableNewFormAdapter(context)
    private var actionOnList =
        ArrayList<FormActionOn>()
    private var actionOnRef: DatabaseReference? = null
    private var actionOnListener: ValueEventListener? = null
    /**
     * True while actionOnListener is registered on actionOnRef. It prevents the listener from
     * being added twice.
     */
    private var listening = false

    constructor(context: Context?) : super(context) {
        initView(context, null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    // Taps open the form as NewFormListView's do: a form to start fresh, an action-on response for editing.
    private fun setupListeners() {
        listView?.setAdapter(adapter)
        adapter.setOnFormToFillFormClicked(object : ExpandableNewFormAdapter.FormToFillClickListener {
            override fun onFormClicked(userForm: UserForm?, position: Int) {
                // New forms open with is_new set, and the result returns to the host with request
                // code 301. The cast requires the view's context to be an Activity.
                val formIntent = Intent(context, FormViewActivity::class.java)
                formIntent.putExtra("user_form", userForm)
                formIntent.putExtra("form_id", userForm?.key)
                formIntent.putExtra("is_new", true)
                (context as Activity).startActivityForResult(formIntent, 301)
            }

            override fun onEditFormClicked(draftForm: DraftForm) {
                (context as Activity).startActivityForResult(NewFormListView.editFormIntent(context, draftForm), 301)
            }

            override fun onFormClicked(formActionOn: FormActionOn?, position: Int) {}
            override fun onFormFolderClicked(formCategoryFolder: FormCategoryFolder?, position: Int) {}
            override fun onInfoClicked(userForm: UserForm?, position: Int) {}
            override fun onViewAllClicked(userForm: UserForm?) {}
            override fun onEditFormLongClicked(draftForm: DraftForm?) {}
        })
    }

    private fun initView(context: Context?, attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(ResourceIds2.formToFillView, this, true)
        listView = findViewById(ResourceIds.formsListView)
        setupListeners()
        loadActionOnForms()
    }

    private fun loadActionOnForms() {
        // Subscribes only when an organization id is stored and a user is signed in. Otherwise
        // actionOnRef stays null and attach and detach do nothing.
        val organization = DataUtils.getOrganization(context)
        if (organization != null && organization.isNotEmpty() && Helper.getUser(
            context
        ) != null
        ) {
            // The reference points at forms/Lookups/<user uid>/actionOn under the organization.
            // keepSynced keeps this node cached and current locally even while no listener is
            // attached.
            val reference: DatabaseReference = Helper.clientOrgRef(context)
                .child(organization).child("forms").child("Lookups")
                .child(Helper.getUserUid(context)).child("actionOn")
            reference.keepSynced(true)
            val listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing node gives a null value, and the previous list then stays on
                    // screen. Otherwise the list is rebuilt from scratch, skipping children that
                    // map to null.
                    if (dataSnapshot.getValue() != null) {
                        actionOnList.clear()
                        for (childSnapshot in dataSnapshot.children) {
                            val formActionOn =
                                childSnapshot.getValue(FormActionOn::class.java)
                            formActionOn?.let {
                                actionOnList.add(it)
                            }
                        }
                        refreshList()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    LogInstrumentation.d("formCountError", databaseError.message)
                }
            }
            actionOnRef = reference
            actionOnListener = listener
            reference.addValueEventListener(listener)
            // The listener is registered during construction, so the first onAttachedToWindow
            // finds listening already true and adds nothing.
            listening = true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!listening) {
            actionOnListener?.let {
                actionOnRef?.addValueEventListener(it)
                listening = true
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Removing the listener stops updates while the view is off screen. When
        // onAttachedToWindow registers the same listener again, it receives the current value
        // again.
        actionOnListener?.let { actionOnRef?.removeEventListener(it) }
        listening = false
        super.onDetachedFromWindow()
    }

    private fun refreshList() {
        // Replaces the adapter's data with one action-on group, which also discards any active
        // filter, and then expands that group. Group 0 always exists, because the list has exactly
        // one group.
        adapter.setFormToFillList(arrayListOf(NewFormExpandableData(formActionOn = actionOnList)))
        adapter.notifyDataSetChanged()
        listView?.expandGroup(0)
    }

}
