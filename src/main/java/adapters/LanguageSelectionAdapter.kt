/*
 * Binds each language row's name and selected state. A tap marks only the tapped LanguageSelection
 * as selected across the list, then tells the listener.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.languageSelection.LanguageSelection
import com.renrirel.knownuggetssdk.views.course.coursedetail.view.CourseDetailView

/** The languages of a course to choose from; the tapped one becomes the only one selected. */
class LanguageSelectionAdapter : RecyclerView.Adapter<LanguageSelectionAdapter.LanguageViewHolder>() {
    private var languages: List<LanguageSelection> = ArrayList()
    private var listener: CourseDetailView.OnLanguageSelectedListener? = null

    fun setLanguages(languages: List<LanguageSelection>, listener: CourseDetailView.OnLanguageSelectedListener?) {
        // The list is kept by reference, so the selected flags changed by taps show in the
        // caller's objects too.
        this.languages = languages
        this.listener = listener
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder =
        LanguageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_lms_language, parent, false))

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val language = languages[position]
        // An empty name falls back to langId.
        holder.name.text = language.name.ifEmpty { language.langId }
        // The row's selected state follows the flag only when the row is bound.
        holder.itemView.isSelected = language.selected
        holder.itemView.setOnClickListener {
            // The check is by identity, so of two equal-valued entries only the tapped one becomes
            // selected.
            languages.forEach { it.selected = it === language }
            listener?.onLanguageSelected(language)
        }
    }

    override fun getItemCount(): Int = languages.size

    class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_lms_language_name)
    }
}
