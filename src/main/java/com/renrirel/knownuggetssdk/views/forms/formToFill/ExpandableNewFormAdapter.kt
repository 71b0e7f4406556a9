/*
 * Backs an expandable list of forms to fill, in which each group carries action-on entries, user
 * forms or form category folders. getChild and getChildrenCount use the first non-empty list, in
 * the order user forms, action-on, folders, while getChildView gives the first group's action-on
 * entries precedence. setFormToFillList points both the shown list and the filter's source at the
 * caller's list. getFilter builds a narrowed list, and publishResults swaps it in as the shown
 * list, so each filter run starts again from the full source. Rows and headers are inflated fresh
 * on each call and bound through view holders, which pass taps to the registered
 * FormToFillClickListener.
 */
package com.renrirel.knownuggetssdk.views.forms.formToFill

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.Filter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.modelClasses.forms.FormActionOn
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder
import com.renrirel.knownuggetssdk.modelClasses.forms.NewFormExpandableData
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import app.forms.DraftFormViewHolder
import app.forms.FormCategoryFolderViewHolder
import app.forms.UserFormViewHolder
import forms.adapters.EditedFormsAdapter
import forms.adapters.FormsAdapter
import java.util.Locale

@Instrumented
class ExpandableNewFormAdapter(private val context: Context) : BaseExpandableListAdapter() {

    private var allItems = ArrayList<NewFormExpandableData>()
    /**
     * Groups the list currently shows. Every count, group and child lookup indexes into it, and
     * publishResults replaces it with each filter result.
     */
    private var displayedItems = ArrayList<NewFormExpandableData>()
    /**
     * Handed to each view holder at bind time. It stays null until setOnFormToFillFormClicked is
     * called, so rows bound before that carry a null listener.
     */
    private var clickListener: FormToFillClickListener? = null
    /**
     * The unfiltered groups the filter searches. An empty constraint hands this same list back.
     */
    private var sourceItems = ArrayList<NewFormExpandableData>()

    /**
     * Takes the child from the first non-empty list, in the order user forms, action-on, folders,
     * the same order getChildrenCount uses. The folder list holds nullable entries, so a null
     * folder throws at the !! below.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val group = displayedItems[groupPosition]
        return when {
            group.userForm.size > 0 -> group.userForm[childPosition]
            group.formActionOn.size > 0 -> group.formActionOn[childPosition]
            else -> group.formCategoryFolders[childPosition]!!
        }
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?,
    ): View {
        // convertView is not reused. Each branch below inflates a new row and overwrites view.
        var view = convertView
        LogInstrumentation.d("childPosition", childPosition.toString() + "")
        // Only group 0 is checked for action-on rows, and in that group they take precedence over
        // user forms.
        if (groupPosition == 0 && displayedItems.size  > 0 && displayedItems[groupPosition].formActionOn.size > 0) {
            // Entries with a non-empty responseId are shown as draft rows through
            // DraftFormViewHolder. The other entries are converted to a UserForm and shown in
            // action-on mode.
            if (displayedItems[groupPosition].formActionOn.size > childPosition && displayedItems[groupPosition].formActionOn[childPosition].responseId.isNotEmpty()) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(ResourceIds2.draftFormItem, parent, false)
                val holder = DraftFormViewHolder(view, false, false, true)
                val formActionOn = displayedItems[groupPosition].formActionOn[childPosition]
                // The draft holder reads timeStamp, so createdAt is copied into it as text before
                // binding. A null createdAt becomes the text "null".
                formActionOn?.timeStamp = formActionOn?.createdAt.toString()
                holder.bind(formActionOn, clickListener)
                holder.setFormName(formActionOn?.name)
                view.tag = holder
            } else if(displayedItems[groupPosition].formActionOn.size > childPosition){
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(ResourceIds2.userFormItem, parent, false)
                val holder = UserFormViewHolder(view)
                val formActionOn = displayedItems[groupPosition].formActionOn[childPosition]
                // A UserForm built only for display carries the entry's name, location flag and
                // reminder times, so the regular user form row can render it. key ends up holding
                // formId, because the second assignment wins.
                val userForm = UserForm()
                userForm.key = formActionOn?.key
                userForm.name = formActionOn?.name
                userForm.key = formActionOn?.formId
                userForm.isFromLocation = formActionOn?.isFromLocation ?: false
                // Both casts need non-null remindedAt and completeBy values, and a null in either
                // one throws here.
                userForm.remindedAt = formActionOn?.remindedAt as Long
                userForm.remindCompleteBy = formActionOn?.completeBy as Long
                holder.setActionOnMode()
                holder.bind(userForm, clickListener, false)
                view.tag = holder
            }
        } else if (displayedItems[groupPosition].userForm.size > childPosition) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(ResourceIds2.userFormItem, parent, false)
            val holder = UserFormViewHolder(view)
            val userForm = displayedItems[groupPosition].userForm[childPosition]
            holder.bind(userForm, clickListener, false)
            view.tag = holder
        } else if (displayedItems[groupPosition].formCategoryFolders.size > childPosition) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(ResourceIds2.formFolderItem, parent, false)
            val viewHolder = FormCategoryFolderViewHolder(view)
            val folder = displayedItems[groupPosition].formCategoryFolders[childPosition]
            viewHolder.bind(folder, clickListener)
            view.tag = viewHolder
        } else {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(ResourceIds2.emptyItem, null)
            view.visibility = View.GONE
        }
        return view!!
    }


    /**
     * Uses the same order as getChild. For a group with 3 user forms and 2 folders this returns 3,
     * and the folders get no rows.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        if (displayedItems[groupPosition].userForm.size> 0) {
            return displayedItems[groupPosition].userForm.size
        } else if (displayedItems[groupPosition].formActionOn.size > 0) {
            return displayedItems[groupPosition].formActionOn.size
        } else if (displayedItems[groupPosition].formCategoryFolders.size > 0) {
            return displayedItems[groupPosition].formCategoryFolders.size
        }
        return 0
    }

    /**
     * Matches form names by case-insensitive substring. Matches from all source groups are merged
     * into at most one action-on group, placed first, and one user form group after it.
     */
    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                // An empty constraint restores the unfiltered source list itself.
                if (constraint.length == 0) {
                    results.values = sourceItems
                    results.count = sourceItems.size
                    return results
                }
                val groupList = ArrayList<NewFormExpandableData>()
                val newActionOnList = ArrayList<FormActionOn>()
                val userFormList = ArrayList<UserForm>()
                // Single group objects whose lists grow with each match. Putting them back into
                // groupList only keeps one slot for each kind.
                val modifiedGroupData = NewFormExpandableData()
                val modelData = NewFormExpandableData()
                for (data in sourceItems) {
                    // Each matching action-on entry joins newActionOnList. The shared group then
                    // replaces slot 0 if that slot already holds action-on entries; otherwise it
                    // is inserted at the front.
                    if (data.formActionOn?.size ?: 0 > 0) {
                        var formActionOn = data.formActionOn
                        for (i in formActionOn) {
                            val formName = i.name
                            LogInstrumentation.d("formName", formName.toString() + "")
                            // Lowercasing both sides with Locale.ROOT makes the match
                            // case-insensitive regardless of the device locale. A null form name
                            // throws at the !!.
                            if (formName!!.lowercase(Locale.ROOT)
                                    .contains(constraint.toString().lowercase(Locale.ROOT))
                            ) {
                                newActionOnList.add(i)
                                modifiedGroupData.formActionOn = (newActionOnList)
                                if (groupList.isNotEmpty() && groupList[0] != null && groupList[0].formActionOn
                                        .isNotEmpty()
                                ) {
                                    LogInstrumentation.d("formName", "182$formName")
                                    groupList[0] = modifiedGroupData
                                } else {
                                    LogInstrumentation.d("formName", "185$formName")
                                    groupList.add(0, modifiedGroupData)
                                }
                            }
                        }
                    }
                    if (data.userForm.size > 0 || data.formCategoryFolderUserForms
                            .isNotEmpty()
                    ) {
                        val modifiedFormCategoryFolderUserForms =
                            ArrayList<UserForm>()
                        // Groups that have user forms are searched through allUserForms rather
                        // than the shown userForm list, and other groups through their folder user
                        // forms. Forms held in folders therefore surface as plain user form
                        // matches.
                        val iterable: Iterable<UserForm> =
                            if (data.userForm.isNotEmpty()) data.allUserForms else data.formCategoryFolderUserForms
                        for (j in iterable) {
                            val formName = j.name
                            LogInstrumentation.d("formName", formName.toString() + "")
                            if (formName!!.lowercase(Locale.ROOT)
                                    .contains(constraint.toString().lowercase(Locale.ROOT))
                            ) {
                                LogInstrumentation.d("formName", "195$formName")
                                userFormList.add(j)
                                modelData.userForm = userFormList
                                // the user form group follows the action-on group when both exist
                                if (groupList.size == 1) {
                                    // With one group present, the user group stays in place if
                                    // that slot already holds user forms; otherwise it goes after
                                    // the action-on group at index 1. With two groups, index 1 is
                                    // refreshed, and with none, the user group is added at index
                                    // 0.
                                    if (groupList[0].userForm.size > 0) {
                                        groupList[0] = modelData
                                    } else {
                                        groupList.add(1, modelData)
                                    }
                                } else if (groupList.size == 2) {
                                    groupList[1] = modelData
                                } else {
                                    groupList.add(0, modelData)
                                }
                            }
                        }
                    }
                }
                // Example: the constraint "aud", over action-on names "Site Audit" and "Daily Log"
                // and a user form "Audit Plan", gives the groups [action-on: Site Audit] and then
                // [user forms: Audit Plan], with a count of 2.
                results.values = groupList
                results.count = groupList.size
                LogInstrumentation.d("formName", results.count.toString() + "")
                return results
            }

            /**
             * Any non-null result replaces the shown list, including an empty one, which leaves no
             * groups. sourceItems is untouched, so the next filter still searches everything.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                if (results.values != null) {
                    if (results.count == 0) {
                        displayedItems = results.values as ArrayList<NewFormExpandableData>
                        notifyDataSetChanged()
                        return
                    }
                    displayedItems = results.values as ArrayList<NewFormExpandableData>
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getGroup(groupPosition: Int): Any {
        return displayedItems[groupPosition]
    }

    override fun getGroupCount(): Int {
        return displayedItems.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?,
    ): View {
        // A new header is inflated on each call. The user form group is forced open through the
        // parent list, while action-on and folder groups show an arrow that follows isExpanded.
        var view: View
        var groupView: TextView
        var img: ImageView
        var actionCount: TextView
        var subLayout: LinearLayout
        val infalInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = infalInflater.inflate(ResourceIds2.formGroupHeader, null)
        groupView = view.findViewById(ResourceIds.groupTitle) as TextView
        img = view.findViewById(ResourceIds.groupIndicator) as ImageView
        actionCount = view.findViewById(ResourceIds.actionCount) as TextView
        subLayout = view.findViewById(ResourceIds.subLayout) as LinearLayout
        var resultHeader = ""
        if (displayedItems[groupPosition].userForm.size > 0) {
            resultHeader = context.getString(ResourceIds3.userFormsTitle)
            parent?.let {
                if (it is ExpandableListView) {
                    (it as ExpandableListView).expandGroup(groupPosition)
                }
            }
        } else if (displayedItems[groupPosition].formActionOn.size > 0) {
            // Example: 3 action-on entries give the title string followed by "(3)".
            resultHeader = context.getString(ResourceIds3.actionOnTitle) +
                    "(" + displayedItems[groupPosition].formActionOn.size + ")"
            if (isExpanded) {
                img.setImageResource(DrawableIds.expandedArrow)
            } else {
                img.setImageResource(DrawableIds.collapsedArrow)
            }
        } else if (displayedItems[groupPosition].formCategoryFolders.size > 0) {
            resultHeader = context.getString(ResourceIds3.formFoldersTitle)
            if (isExpanded) {
                img.setImageResource(DrawableIds.expandedArrow)
            } else {
                img.setImageResource(DrawableIds.collapsedArrow)
            }
        } else {
            // A group with no entries gets a hidden placeholder instead of the header.
            view = infalInflater.inflate(ResourceIds2.emptyItem, null)
            view.visibility = View.GONE
        }
        groupView.text = resultHeader
        // The count badge is always hidden; the action-on count is shown in the title instead.
        actionCount.visibility = View.GONE
        return view
    }

    /**
     * Group and child ids are plain positions, which shift when filtering changes the list, so
     * they are not stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Both references point at the same list, so a later empty-constraint filter returns exactly
     * this list. No observers are notified here; the caller must call notifyDataSetChanged.
     */
    fun setFormToFillList(newFormExpandableDataList: ArrayList<NewFormExpandableData>) {
        displayedItems = newFormExpandableDataList
        sourceItems = newFormExpandableDataList
    }

    fun setOnFormToFillFormClicked(formToFillClickListener: FormToFillClickListener) {
        clickListener = formToFillClickListener
    }

    /**
     * Combines the user form and draft listeners with the action-on and folder callbacks, so one
     * object can serve every kind of row holder.
     */
    public interface FormToFillClickListener : FormsAdapter.UserFormListener, EditedFormsAdapter.DraftFormListener {

        fun onFormClicked(formActionOn: FormActionOn?, position: Int)

        fun onFormFolderClicked(formCategoryFolder: FormCategoryFolder?, position: Int)

    }
}
