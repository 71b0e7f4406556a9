/*
 * Holds the module list and display flags for a RecyclerView and passes them, with the click
 * listener, to CourseModuleViewHolder on each bind. The list and flags change only through
 * updateItems.
 */
package app.course

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseModules.LMSCourseModulesListView

class ModulesAdapter : RecyclerView.Adapter<CourseModuleViewHolder>() {
    private var items: ArrayList<HashMap<String, Any?>>? = null
    private var clickListener: LMSCourseModulesListView.OnModulesLoadedListener? = null
    private var allowAll = false
    private var showRemainingTime = false
    private var lockSequential = true

    fun setClickListener(lmsCourseClickListener: LMSCourseModulesListView.OnModulesLoadedListener) {
        clickListener = lmsCourseClickListener
    }

    /**
     * Replaces the list reference and every flag together, with lockSequential defaulting to true,
     * then notifyDataSetChanged rebinds all rows so lock states follow the new data.
     */
    fun updateItems(
        items: ArrayList<HashMap<String, Any?>>?,
        allowAll: Boolean,
        showRemainingTime: Boolean,
        lockSequential: Boolean = true
    ) {
        this.items = items
        this.lockSequential = lockSequential
        this.allowAll = allowAll
        this.showRemainingTime = showRemainingTime
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseModuleViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_course_module, parent, false)
        return CourseModuleViewHolder(view)
    }

    fun bindHolder(holder: CourseModuleViewHolder, position: Int) {
        // The full list goes along with the row's own map so the holder can look at the previous
        // module.
        holder.bind(items, items?.get(position), allowAll, lockSequential, showRemainingTime, clickListener)
    }

    override fun onBindViewHolder(holder: CourseModuleViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return if (items != null) items!!.size else 0
    }
}
