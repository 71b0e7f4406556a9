package decoration

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/** A thin line between the rows of a vertical list (the theme's list divider). */
class ItemDivider(context: Context) : DividerItemDecoration(context, RecyclerView.VERTICAL)
