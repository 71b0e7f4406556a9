/*
 * Displays roles from RolesRepository in a vertical RecyclerView with dividers, and lets callers
 * read or clear the adapter's selected roles. The fetch starts during construction, and the result
 * is shown sorted by name. While attached to a window, the view listens on EventBus for filter
 * text events of the teammates tasklist page and passes the lowercased text to the adapter's
 * filter.
 */
package com.renrirel.knownuggetssdk.views.share

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.bus.events.FilterOnAfterTextChangeEvent
import com.renrirel.knownuggetssdk.bus.events.FilterOnEditorActionEvent
import com.renrirel.knownuggetssdk.views.share.adpaters.RolesListAdapter
import com.renrirel.knownuggetssdk.views.share.model.Roles
import com.renrirel.knownuggetssdk.views.share.repository.RolesRepository

import app.databinding.ConstraintRecyclerBinding

import org.greenrobot.eventbus.ThreadMode

import java.util.Locale

class RolesListView : RelativeLayout {

    /**
     * The adapter is created at declaration so it already exists when the init block runs
     * setupRecyclerView.
     */
    private val rolesAdapter = RolesListAdapter()

    private var isSingleSelect = false

    private var rolesList: List<Roles> = emptyList()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * The init block runs after the superclass constructor in every constructor, so each
     * construction path inflates the layout and starts a roles fetch.
     */
    init {
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Inflating with attachToParent true adds the layout as a child of this view.
        val binding =
            ConstraintRecyclerBinding.inflate(LayoutInflater.from(context), this, true)

        binding.recyclerView.adapter = rolesAdapter
        binding.recyclerView.layoutManager = LinearLayoutManager(context)

        val itemDecor = DividerItemDecoration(context, LinearLayout.VERTICAL)
        binding.recyclerView.addItemDecoration(itemDecor)
        // Results arrive through onRolesFetched, while a fetch failure is dropped without changing
        // the list.
        RolesRepository().fetchRoles(context, ::onRolesFetched, ::onRolesFetchError)
    }

    private fun onRolesFetched(rolesList: List<Roles>) {
        setRolesListInRV(rolesList = rolesList)
    }

    private fun onRolesFetchError(e: Exception) {
    }

    fun clearSelectedRoles() {
        rolesAdapter.clearSelectedRoles()
    }

    fun getSelectedRoles(): List<Roles> {
        return rolesAdapter.getSelectedRoles()
    }

    fun getSelectedRolesId(): List<String> {
        return rolesAdapter.getSelectedRolesId()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAfterTextChange(filterOnAfterTextChangeEvent: FilterOnAfterTextChangeEvent) {
        // Reacts only when the event's pageType matches the teammates_tasklist_list string,
        // ignoring case. The text is lowercased with the default locale before Filter.filter,
        // which filters off the main thread and publishes the result back on it.
        if (filterOnAfterTextChangeEvent.pageType.equals(
                context.getString(R.string.teammates_tasklist_list),
                ignoreCase = true
            )
        ) {
            val textToSearch = filterOnAfterTextChangeEvent.text.lowercase(Locale.getDefault())
            rolesAdapter.filter.filter(textToSearch)
        }
    }

    /**
     * Registration follows window attachment, so events reach this view only while it is attached
     * and the bus releases it on detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditorAction(filterOnEditorActionEvent: FilterOnEditorActionEvent) {
        // Uses the same page check and filtering as onAfterTextChange, but is triggered by the
        // keyboard editor action.
        if (filterOnEditorActionEvent.pageType.equals(
                context.getString(R.string.teammates_tasklist_list),
                ignoreCase = true
            )
        ) {
            val textToSearch = filterOnEditorActionEvent.text.lowercase(Locale.getDefault())
            rolesAdapter.filter.filter(textToSearch)
        }
    }

    fun setRolesListInRV(rolesList: List<Roles>) {
        this.rolesList = rolesList
        // The field keeps the list in the order it was given, while the adapter receives a new
        // copy sorted by name. Every item click calls notifyDataSetChanged, so all rows rebind.
        rolesAdapter.setRolesList(rolesList.sortedBy { it.name },
            object : RolesListAdapter.OnItemClickListener {
                override fun onItemClick(role: Roles) {
                    rolesAdapter.notifyDataSetChanged()
                }
            })
    }

    fun singleSelect(isSingleSelectForm: Boolean) {
        isSingleSelect = isSingleSelectForm
    }
}
