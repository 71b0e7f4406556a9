/*
 * Shows a modal bottom sheet that holds either a title, message and confirm button, or a list of
 * strings to pick from. show stores the caller's ActionCallback and hands off to present, which
 * inflates a fresh layout into a new dialog each time. The confirm click forwards to that callback
 * and then closes the sheet. For a list, call present with shouldShowList true first, then
 * showList, because showList only fills the RecyclerView that present found.
 */
package app.sheets

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.StringResourceIds

class ActionSheet(private val context: Context) {

  interface ActionCallback {
    fun onConfirm()
    fun onCancelClicked()
  }

  /**
   * Set only by show, so a sheet opened by calling present directly keeps whatever callback an
   * earlier show left, or none.
   */
  private var callback: ActionCallback? = null
  private var dialog: BottomSheetDialog? = null
  private var extraButtonText: String? = null


  fun show(title: String, message: String, button: String, buttonCallBack: ActionCallback) {
    callback = buttonCallBack
    present(title, message, button)
  }

  /**
   * Null until present runs; showList does nothing while it is null.
   */
  private var recyclerView: RecyclerView? = null

  /**
   * The callback runs before the dialog closes, so it still sees the sheet on screen.
   */
  private fun onConfirmClicked(view: View) {
    callback?.onConfirm()
    dialog?.dismiss()
  }

  private fun onExtraClicked(view: View) {
    dialog?.dismiss()
    callback?.onCancelClicked()
  }

  /**
   * Dismissing any previous dialog first keeps one sheet per instance open. The cast below throws
   * ClassCastException unless the context is an Activity.
   */
  fun present(title: String, message: String, button: String, shouldShowList: Boolean = false) {
    dialog?.dismiss()
    dialog = BottomSheetDialog(context, StringResourceIds.bottomSheetDialogTheme)
    val layoutInflater: LayoutInflater = (context as Activity).layoutInflater
    val view: View = layoutInflater.inflate(ResourceIds2.actionSheet, null)
    val buttonConfirm: TextView = view.findViewById(ResourceIds.confirmButton)
    buttonConfirm.text = button
    val tvTitle: TextView = view.findViewById(ResourceIds.titleText)
    val tvMessage: TextView = view.findViewById(ResourceIds.messageText)
    recyclerView = view.findViewById(ResourceIds.itemList)
    // With an empty title, the message moves into the title view and the message view is hidden,
    // so the text appears once.
    if (title.isEmpty()) {
      tvMessage.visibility = View.GONE
      tvTitle.text = message
    } else tvTitle.text = title
    tvMessage.text = message
    buttonConfirm.setOnClickListener { onConfirmClicked(view = it) }

    val extraText = extraButtonText
    if (extraText != null) {
      val buttonExtra: TextView = view.findViewById(ResourceIds.extraButton)
      buttonExtra.text = extraText
      buttonExtra.visibility = View.VISIBLE
      buttonExtra.setOnClickListener { onExtraClicked(view = it) }
    }

    // List mode hides all text and the confirm button, leaving only the list visible.
    if (shouldShowList) {
      tvTitle.visibility = View.GONE
      tvMessage.visibility = View.GONE
      buttonConfirm.visibility = View.GONE
      recyclerView?.visibility = View.VISIBLE
    }
    // Not cancelable, so back or an outside tap cannot close it; only a button or a list pick
    // does.
    dialog?.setCancelable(false)
    dialog?.setContentView(view)
    dialog?.show()
  }


  class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(title: String, itemCallback: ItemCallback) {
      val titleView = itemView.findViewById<TextView>(ResourceIds.titleText)
      titleView?.let {
        it.text = title
      }
      titleView.setOnClickListener { onItemClicked(itemCallback, title, it) }
    }

    private fun onItemClicked(listItemCallBack: ItemCallback, title: String, view: View) {
      listItemCallBack.onItemSelected(title)
    }

  }

  /**
   * Wraps the caller's item callback so that a pick also closes whichever dialog the sheet holds
   * at click time.
   */
  class DismissingItemCallback(
          private val listItemCallBack: ItemCallback,
          private val actionSheet: ActionSheet) :
    ItemCallback {
    override fun onItemSelected(item: String) {
      listItemCallBack.onItemSelected(item)
      actionSheet.getDialog()?.dismiss()
    }

  }

  class ItemAdapter(private val items: List<String>, private val itemCallback: ItemCallback) :
    RecyclerView.Adapter<ItemViewHolder>() {

    /**
     * Looks up the string at the adapter position and binds it with the shared callback.
     */
    fun bindItem(holder: ItemViewHolder, position: Int) {
      val item: String = items[position]
      holder.bind(item, itemCallback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
      val view = LayoutInflater.from(parent.context)
        .inflate(ResourceIds2.actionSheetItem, parent, false)
      return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
      return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
      val itemViewHolder: ItemViewHolder = holder
      bindItem(itemViewHolder, position)
    }
  }


  /**
   * Each call installs a new adapter, replacing any earlier list.
   */
  fun showList(list: List<String>, listItemCallBack: ItemCallback) {
    val itemCallback = DismissingItemCallback(listItemCallBack, this)
    recyclerView?.adapter = ItemAdapter(list, itemCallback)

  }

  interface ItemCallback {
    fun onItemSelected(item: String)
  }

  fun getDialog(): BottomSheetDialog? {
    return dialog
  }

}
