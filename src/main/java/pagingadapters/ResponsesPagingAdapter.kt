/*
 * Adapts a paged stream of ResponsesForm items to draft-form rows. setup stores the form identity,
 * the direction and the listener. onCreateViewHolder fixes each row's mode from the direction, and
 * onBindViewHolder copies each response into a new DraftForm for DraftFormViewHolder. The DiffUtil
 * callback lets paging updates touch only the rows that changed.
 */
package pagingadapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import app.forms.DraftFormViewHolder
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.modelClasses.DraftForm
import com.renrirel.knownuggetssdk.modelClasses.ResponsesForm
import com.renrirel.knownuggetssdk.views.forms.SentReceivedFormResponseHelper
import forms.adapters.EditedFormsAdapter

/**
 * Rows of one form's searched responses (ResponsesDetailListView): each ResponsesForm is shown as
 * a DraftForm of that form, the way the screen's live list shows it (received: names and details;
 * sent: edit labels).
 */
class ResponsesPagingAdapter : PagingDataAdapter<ResponsesForm, DraftFormViewHolder>(DIFF) {

    private var formKey: String? = null
    private var formName: String? = null
    private var isReceived = false
    private var listener: EditedFormsAdapter.DraftFormListener? = null

    /**
     * Call this before the first rows are created: isReceived is read when holders are made, so
     * holders built earlier keep the old mode.
     */
    fun setup(formKey: String?, formName: String?, isReceived: Boolean, listener: EditedFormsAdapter.DraftFormListener?) {
        this.formKey = formKey
        this.formName = formName
        this.isReceived = isReceived
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftFormViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(ResourceIds2.editedFormItem, parent, false)
        // The last two flags are always opposite: one is on for sent rows, the other for received
        // rows.
        return DraftFormViewHolder(view, false, !isReceived, isReceived)
    }

    override fun onBindViewHolder(holder: DraftFormViewHolder, position: Int) {
        // getItem returns null for placeholders not yet loaded; such rows are left as they were.
        val r = getItem(position) ?: return
        val draftForm = DraftForm()
        draftForm.formId = formKey
        draftForm.formName = formName
        draftForm.timeStamp = r.createdAt.toString()
        draftForm.name = r.name
        draftForm.userId = r.userId
        draftForm.senderId = r.senderId
        draftForm.editStatus = r.editStatus
        draftForm.setIsEdited(r.isIsEdited())
        draftForm.responseKey = r.responseId
        draftForm.sno = r.sno
        // Location and receiver roles go through the helper's resolve methods rather than being
        // copied as they are.
        draftForm.locName = SentReceivedFormResponseHelper.resolveLocationName(r.locationId)
        draftForm.receiverRoles = SentReceivedFormResponseHelper.resolveRolesName(r.receiverRoles)
        draftForm.senderName = r.senderName
        draftForm.status = r.status
        draftForm.receiverName = r.receiverName
        holder.bind(draftForm, listener)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ResponsesForm>() {
            // Two rows are the same item when their responseId matches; their contents count as
            // unchanged when ResponsesForm equality holds.
            override fun areItemsTheSame(oldItem: ResponsesForm, newItem: ResponsesForm) =
                oldItem.responseId == newItem.responseId
            override fun areContentsTheSame(oldItem: ResponsesForm, newItem: ResponsesForm) =
                oldItem == newItem
        }
    }
}
