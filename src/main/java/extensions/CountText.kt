package extensions

import android.widget.TextView

/** Puts a count on a summary card of the super-home header (tasks, forms): the number as given. */
fun TextView.setCountText(count: String) {
    text = count
}
