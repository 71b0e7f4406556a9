/*
 * Builds a vertical list of course-library sections, each with its own horizontal
 * CourseListAdapter of course cards. Nothing is cached: shown() recomputes the visible sections
 * and their matching courses from sections and filterText on every getItemCount and
 * onBindViewHolder call, so count and binding always agree. The filter only carries the query text
 * through performFiltering; the matching happens in shown() once publishResults has stored the
 * text.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ContentListBinding
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.lms.views.courseLibrary.modelclass.CourseLibrarySection
import courselist.CourseListAdapter

/**
 * The sections of CourseLibraryView: each one its name over a horizontal row of its course cards.
 * The adapter reads the list it was given, so the caller's changes show after notifyDataSetChanged;
 * a filter text keeps only the courses whose title contains it (and the sections that have one).
 */
class CourseLibraryAdapter : RecyclerView.Adapter<CourseLibraryAdapter.SectionViewHolder>(), Filterable {
    private var sections: List<CourseLibrarySection> = ArrayList()
    private var filterText = ""
    private var courseClickListener: LMSCourseListView.OnCourseClickListener2? = null

    fun setSections(sections: List<CourseLibrarySection>) {
        // The list is kept by reference and nothing is notified, so the caller calls
        // notifyDataSetChanged afterwards.
        this.sections = sections
    }

    fun setOnCourseClickListener(listener: LMSCourseListView.OnCourseClickListener2) {
        courseClickListener = listener
    }

    /**
     * With the filter "fire", a section holding "Fire drill" and "Ladders" keeps one course, and a
     * section with no match is dropped. With an empty filter, every section stays, even one with
     * no courses.
     */
    private fun shown(): List<Pair<CourseLibrarySection, List<HashMap<String, Any>>>> =
        sections.map { section -> section to section.sectionItems.map { it.courseMap }.filter { matches(it) } }
            .filter { filterText.isEmpty() || it.second.isNotEmpty() }

    /**
     * A course matches when any entry of its "languages" map is itself a map whose String "title",
     * lower-cased, contains filterText; filterText is used as stored. A missing languages map or a
     * non-String title gives false.
     */
    private fun matches(course: HashMap<String, Any>): Boolean = filterText.isEmpty() ||
        ((course["languages"] as? Map<*, *>)?.values?.any { ((it as? Map<*, *>)?.get("title") as? String)?.lowercase()?.contains(filterText) == true } ?: false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val binding: ContentListBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context), R.layout.view_course_library_section, parent, false
        )
        return SectionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        // Reads the same shown() list that getItemCount counted, so the position indexes the
        // filtered sections.
        val (section, courses) = shown()[position]
        holder.bind(section, courses, courseClickListener)
    }

    override fun getItemCount(): Int = shown().size

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults =
            FilterResults().apply { values = constraint?.toString() ?: "" }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The value is always the String that performFiltering stored.
            filterText = results.values as String
            notifyDataSetChanged()
        }
    }

    class SectionViewHolder(private val binding: ContentListBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Each holder owns one inner adapter and reuses it when the holder is rebound to another
         * section.
         */
        private val courseAdapter = CourseListAdapter()

        init {
            binding.recycler.layoutManager = LinearLayoutManager(binding.root.context, RecyclerView.HORIZONTAL, false)
            binding.recycler.adapter = courseAdapter
        }

        fun bind(
            section: CourseLibrarySection,
            courses: List<HashMap<String, Any>>,
            listener: LMSCourseListView.OnCourseClickListener2?
        ) {
            binding.title.text = section.name
            // A null listener leaves whatever listener the inner adapter already had.
            listener?.let { courseAdapter.setOnCourseClickListener(it) }
            courseAdapter.updateCourses(courses, false)
        }
    }
}
