/*
 * Shows a focusable drop-down PopupWindow that holds a vertical RecyclerView of menu entries. Each
 * show call builds a fresh window and adapter over the same menuItems list and replaces the
 * popupWindow reference. It then places the window next to the anchor and logs an error when the
 * list is empty.
 */
package app.popupmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources2.Dimens
import app.resources2.Layouts
import app.resources2.ViewIds
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import app.menu.MenuShowable

class PopupMenu(private val context: Context) : MenuShowable {

    private var popupWindow: PopupWindow? = null
    private val menuItems = mutableListOf<Any>()

    private fun createPopupWindow(): PopupWindow {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(Layouts.popupMenuLayout, null)
        val recyclerView = popupView.findViewById<RecyclerView>(ViewIds.menuRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter gets menuItems by reference, so the popup lists whatever the list holds when
        // rows are bound.
        recyclerView.adapter = MenuAdapter(context, menuItems)
        recyclerView.setHasFixedSize(true)

        return PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            contentView = popupView
            // Focusable lets the window take key input, so the Back key can dismiss it.
            isFocusable = true
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Show popupMenu
     * @param anchorView the view which popupMenu shown on its location
     */
    override fun show(anchorView: View) {
        popupWindow = createPopupWindow()
        // Both offsets are 12 dimension units negated. For example, a unit of 4px gives -48px,
        // which moves the popup 48px left of and 48px up from the anchor's bottom-left corner.
        popupWindow?.showAsDropDown(anchorView, -context.resources.getDimensionPixelSize(Dimens.menuOffsetUnit) * 12, -context.resources.getDimensionPixelSize(Dimens.menuOffsetUnit) * 12)
        if (menuItems.size == 0) LogInstrumentation.e(MenuShowable::class.java.name, "The menu is empty")
    }
}
