package app.view

import android.view.View
import android.view.ViewGroup

fun View.getParentView(): View? {
    // Null when detached or when the parent is a ViewParent that is not itself a View.
    return this.parent as? View
}

fun View.getParentViewGroup(): ViewGroup? {
    return this.parent as? ViewGroup
}

/**
 * Detach this from its parent, if it has one, and make it visible.
 */
fun View.detachFromParent(): View {
    val viewGroup: ViewGroup? = this.getParentViewGroup()
    if (viewGroup != null) {

        // End any running transition before removing the view.
        viewGroup.endViewTransition(this)
        viewGroup.removeView(this)
    }

    // Visibility is reset even when the view had no parent.
    this.visibility = View.VISIBLE
    return this
}
