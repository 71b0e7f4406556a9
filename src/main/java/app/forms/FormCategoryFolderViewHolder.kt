/*
 * Shows one form category folder as a RecyclerView row, with its name and a form count followed by
 * a localized label, and reports taps on the row's container as a folder click. Each call to bind
 * overwrites the texts and the click handler, so a recycled holder always reflects its latest
 * folder.
 */
package app.forms

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringResources
import com.renrirel.knownuggetssdk.modelClasses.forms.FormCategoryFolder
import com.renrirel.knownuggetssdk.views.forms.formToFill.ExpandableNewFormAdapter

/**
 * View holder for a form category folder.
 */
class FormCategoryFolderViewHolder(
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Views are looked up once, when the holder is created, and reused on every bind.
     */
    private val categoryNameView: TextView = itemView.findViewById(ResourceIds.formCategoryName)
    private val formCountView: TextView = itemView.findViewById(ResourceIds.formCategoryCount)
    private val container: ConstraintLayout = itemView.findViewById(ResourceIds.formCategoryContainer)
    fun bind(
        formCategoryFolder: FormCategoryFolder,
        listener: ExpandableNewFormAdapter.FormToFillClickListener?,
    ) {
        categoryNameView.text = formCategoryFolder.categoryName
        // With three user forms, the text is the number 3, a space, then the label.
        formCountView.text = """${formCategoryFolder.userForms.size} ${
            itemView.context.getString(
                StringResources.formsLabel
            )
        }"""
        container.setOnClickListener { view: View? ->
            notifyFolderClicked(
                listener,
                formCategoryFolder,
                this,
                view
            )
        }
    }

    private fun notifyFolderClicked(
        listener: ExpandableNewFormAdapter.FormToFillClickListener?,
        folder: FormCategoryFolder, holder: FormCategoryFolderViewHolder, view: View?,
    ) {
        // A null listener makes the tap do nothing. The position is read when the tap happens, not
        // when the row was bound, and is NO_POSITION if the item has already left the adapter.
        listener?.onFormFolderClicked(folder, holder.bindingAdapterPosition)
    }
}
