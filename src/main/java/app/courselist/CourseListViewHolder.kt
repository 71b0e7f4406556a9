/*
 * Fills one course-list row from a loosely typed map, checking each value's type before using it.
 * bind stores the map and the flags in fields, sets the type caption, and looks up the language
 * chosen for this course under a preference key built from shareId and key. It then passes the
 * matching language entry to bindLanguage and wires the card click to the optional listeners.
 * bindLanguage sets the title and thumbnail, computes a completion percentage from finishedCount
 * and totalCount in the stored map, and picks between the progress bar, a completed or failed
 * icon, or no progress at all. It reads the fields that bind sets, so bind must run first.
 */
package app.courselist

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import carddata.CardDataAccessor
import CourseListEvents.CourseListCallbacks
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseMainList.LMSCourseListView
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.PrefsStore

class CourseListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val thumbnail: SimpleDraweeView = itemView.findViewById(R.id.imageView_course_thumbnail)
    private val titleText: TextView = itemView.findViewById(R.id.title)
    private val countText: TextView = itemView.findViewById(R.id.course_count)
    private val progressContainer: LinearLayout = itemView.findViewById(R.id.progress_container)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    private val percentText: TextView = itemView.findViewById(R.id.progress)
    private val typeText: TextView = itemView.findViewById(R.id.type_text)
    private val card: ConstraintLayout = itemView.findViewById(R.id.card)
    private val completedIcon : ImageView =  itemView.findViewById<ImageView>(R.id.completed_icon)
    /**
     * The layout's own background, captured once so that a recycled row that showed the failed
     * icon can be restored.
     */
    private val completedIconBackground = completedIcon.background
    private val divider : View = itemView.findViewById(R.id.divider)
    /**
     * The item of the current bind; bindLanguage reads the counts and the status from it.
     */
    private var courseData: HashMap<String?, Any?>? = null
    private var forceCompleted : Boolean = false

    private var hideProgress  = false


    fun bind(
        item: HashMap<String?, Any?>?,
        forceCompleted : Boolean,
        hideProgress: Boolean = false,
        onCourseClickListener: LMSCourseListView.OnCourseClickListener2? = null,
        clickCallback: CourseListCallbacks.CourseClickCallback? = null
    ) {
        // A null item leaves the row unchanged, including the data and click listener from the
        // previous bind.
        if (item == null) {
            return
        }
        this.courseData = item
        this.forceCompleted = forceCompleted
        this.hideProgress = hideProgress
        // A missing or non-String key becomes "", which still goes into the preference key.
        val key: String = if (item.containsKey("key") && item["key"] is String) {
            item["key"] as String
        } else {
            ""
        }

        val shareId: String? =
            CardDataAccessor.getString(item, "shareId")
        val defaultLangKey: String = CardDataAccessor.getStringOrDefault(item, "defaultLanguage", "eng")
        var sequence = false
        if (item.containsKey("isSequence") && item["isSequence"] is Boolean) {
            sequence = item["isSequence"] as Boolean
        }
        typeText.visibility = View.GONE
        if (item.containsKey("subType") && item["subType"] is String) {
            // Subtypes other than level-4 and level-3 keep the text from a previous bind.
            when (item["subType"] as String) {
                "level-4" -> {
                    typeText.text = "Learning Journey"
                }
                "level-3" -> {
                    typeText.text = "Course"
                }
            }
        }

        // Example: shareId "s1" and key "k9" give "s1||k9"; a null shareId becomes "null||k9"
        // through the string template.
        val sharedPrefKey = "$shareId||$key"


        // An empty string means no language has been chosen for this course.
        val selectedLangKey = PrefsStore.getStringPref(itemView.context, "KN_PREF", sharedPrefKey, "" )

        // Without a languages map bindLanguage is not called, so title, thumbnail, progress and
        // icon keep their earlier values on a recycled holder.
        if (item.containsKey("languages") && item["languages"] is HashMap<*, *>) {
            val languages = item["languages"] as HashMap<String, Any>
            if (selectedLangKey!!.isEmpty()) {
                bindLanguage(defaultLangKey, languages, selectedLangKey, defaultLangKey )
            } else {
                bindLanguage(selectedLangKey, languages, selectedLangKey, defaultLangKey )
            }
        }

        // Both listeners are optional and receive the same map; each bind replaces the earlier
        // click listener.
        card.setOnClickListener { v ->
            onCourseClickListener?.onCourseClicked(item as HashMap<String, Any>)
            clickCallback?.onLmsCourseClicked(item)
        }

    }

    /**
     * Falls back to the default language once when the requested one is absent; the recursion
     * stops because the second call passes the default code as langCode, selectedLangCode and defaultLangCode.
     */
    fun bindLanguage( langCode: String, languages: HashMap<String, Any>?, selectedLangCode: String, defaultLangCode: String) {

        if (languages != null && languages.containsKey(langCode) && languages[langCode] is HashMap<*, *>) {

            val selectedLanguage = languages[langCode] as HashMap<String, Any>
            val name =  selectedLanguage["title"] as String?
            name?.let {
                titleText.text = it
            }

            val url =  selectedLanguage["miniThumbnail"] as String?
            url?.let {
                ImageLoaderUtils.loadWithBorder(thumbnail, it, true)
            }

            /* Percentage Done */
            var total: Long? = null
            // Counts may arrive as Long or Double, and any other type gives null; toLong truncates
            // a Double, so 3.9 becomes 3.
            val finished: Long? = if (courseData?.get("finishedCount") is Long) {
                courseData?.get("finishedCount") as Long?
            } else {
                val t = courseData?.get("finishedCount")
                if (t is Double) {
                    t.toLong()
                } else {
                    null
                }
            }

            total = if (courseData?.get("totalCount") is Long) {

                (courseData?.get("totalCount") as Long?)
            } else {
                val t = courseData?.get("totalCount")
                if (t is Double) {
                    t.toLong()
                } else {
                    null
                }
            }

            // Example: 3 finished of 4 gives 75; the Int conversion truncates, so 2 of 3 gives 66,
            // and 0 of 0 gives NaN, which toInt turns into 0.
            val percent = if(total!=null && finished!= null) {
                ((finished.toDouble()/total.toDouble())*100).toInt()
            } else {
                0
            }

            // The count label is set only when totalCount is present and the subtype is level-4 or
            // level-3; otherwise it keeps its earlier text.
            if(total!= null) {
                courseData?.let { data->
                    if(data.containsKey("subType")) {
                        if(data["subType"] is String) {
                            val subType = data["subType"] as String

                            when(subType) {
                                "level-4" -> {
                                    countText.text = "$total Courses"
                                    typeText.text = "Learning Journey"
                                }
                                "level-3" -> {
                                    countText.text = "$total Lessons"
                                    typeText.text = "Course"
                                }
                            }
                        }
                    }
                }
            }


            // Progress is set before the hideProgress check, so the bar holds the value even while
            // its container is hidden.
            progressBar.progress = percent
            percentText.text = "$percent%"

            // Returning here skips the icon logic, so completedIcon keeps whatever visibility a
            // previous bind gave it.
            if(hideProgress) {
                progressContainer.visibility = View.GONE
                divider.visibility = View.GONE
                return
            }

            //if its 100% or completed , just the complete icon



            if(percent == 100 || forceCompleted) {

                // forceCompleted shows the completed icon whatever the computed percentage is.
                progressContainer.visibility = View.GONE
                completedIcon.visibility = View.VISIBLE
                completedIcon.background = completedIconBackground

                courseData?.let { data->
                    if(data.containsKey("courseStatus")) {
                        data["courseStatus"]?.let {
                            // courseStatus is compared by equality with the string "failed"; any
                            // other value keeps the completed background.
                            if(it == "failed") {
                                // The failed icon replaces the layout's background, which is
                                // restored above on every bind.
                                completedIcon.setBackgroundResource(R.drawable.ic_course_failed)
                            }
                        }
                    }
                }
        } else {

                // Showing the bar and hiding the icon keeps a recycled row that was complete from
                // still showing the icon.
                progressContainer.visibility = View.VISIBLE
                completedIcon.visibility = View.GONE
            }

        } else {

            // If the default language is missing as well, nothing about the language is bound.
            if(defaultLangCode!=selectedLangCode) {
                bindLanguage( defaultLangCode, languages, defaultLangCode, defaultLangCode )
            }
        }

    }

}
