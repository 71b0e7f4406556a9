/*
 * Shows course cards from a list of maps. courses keeps the full feed, shown is what the rows
 * display, and completed is passed to every row's bind. updateCourses resets both lists,
 * updateSearchResults swaps only shown, and getFilter narrows shown to the feed courses whose
 * title in any language contains the typed text.
 */
package courselist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import app.courselist.CourseListViewHolder
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView

/**
 * The course cards of LMSCourseListView: the feed's courses, a local filter over their titles, or
 * the results of a remote search.
 */
class CourseListAdapter : RecyclerView.Adapter<CourseListViewHolder>(), Filterable {
    /**
     * The full feed from the last updateCourses. Filtering always starts from this list, never
     * from search results.
     */
    private var courses: List<HashMap<String, Any>> = ArrayList()
    private var shown: List<HashMap<String, Any>> = ArrayList()
    private var completed = false
    private var bottomReachedListener: LMSCourseListView.OnBottomReachedListener? = null
    private var courseClickListener: LMSCourseListView.OnCourseClickListener2? = null

    fun setOnBottomReachedListener(listener: LMSCourseListView.OnBottomReachedListener) {
        bottomReachedListener = listener
    }

    fun setOnCourseClickListener(listener: LMSCourseListView.OnCourseClickListener2) {
        courseClickListener = listener
    }

    fun updateCourses(courses: List<HashMap<String, Any>>?, completed: Boolean) {
        // A null list becomes empty. shown is reset to the full feed, which drops any filter or
        // search results.
        this.courses = courses ?: ArrayList()
        this.shown = this.courses
        this.completed = completed
        notifyDataSetChanged()
    }

    fun updateSearchResults(results: List<HashMap<String, Any>>, completed: Boolean) {
        // courses stays untouched, so a later filter works on the feed rather than on these
        // results.
        this.shown = results
        this.completed = completed
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_lms_course_list, parent, false)
        return CourseListViewHolder(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: CourseListViewHolder, position: Int) {
        // The map is cast to nullable key and value types for CourseListViewHolder.bind. The third
        // argument is always false here.
        holder.bind(shown[position] as HashMap<String?, Any?>, completed, false, courseClickListener)
        // The last row reports the count of rows reached, e.g. position 9 reports 10.
        if (position == shown.size - 1) {
            bottomReachedListener?.onBottomReached(position + 1)
        }
    }

    override fun getItemCount(): Int = shown.size

    override fun getFilter(): Filter = object : Filter() {
        // Filter runs this off the main thread and passes the result to publishResults on the main
        // thread, so only publishResults touches shown.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val text = constraint?.toString()?.lowercase() ?: ""
            // The match is a case-insensitive substring match over every language's title; for
            // example, "sa" matches "Safety". A null or empty constraint restores the whole feed.
            // A course with no languages map, or with no string titles, never matches typed text.
            val matches = if (text.isEmpty()) courses else courses.filter { titlesOf(it).any { title -> title.lowercase().contains(text) } }
            return FilterResults().apply { values = matches; count = matches.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The filter's list replaces shown even while search results are showing.
            shown = results.values as List<HashMap<String, Any>>
            notifyDataSetChanged()
        }
    }

    /** A course's titles, one for each of its languages. */
    private fun titlesOf(course: HashMap<String, Any>): List<String> =
        (course["languages"] as? Map<*, *>)?.values?.mapNotNull { (it as? Map<*, *>)?.get("title") as? String } ?: emptyList()
}
