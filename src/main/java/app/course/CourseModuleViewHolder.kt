/*
 * Fills one course-module row from a map of module data and decides whether the row shows as
 * locked, completed or in progress. Each bind gets the whole module list as well as the row's own
 * map, so the row can check the module before it. A module or card counts as done when its map has
 * a "consumedAt" key. Progress is the share of entries under "cards" that are done. A click passes
 * the row's module map to the listener's onModuleClick.
 */
package app.course

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import carddata.CardDataAccessor
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseModules.LMSCourseModulesListView
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils

class CourseModuleViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Root of the row; it receives the click, and its alpha and clickability show whether the
     * module is locked.
     */
    private val container: ConstraintLayout = itemView.findViewById(R.id.module_item_container)
    private val thumbnail: SimpleDraweeView
    private val lessonLabel: TextView
    private val titleText: TextView
    private val cardsCountText: TextView
    private val progressContainer: LinearLayout
    private val progressBar: ProgressBar
    private val percentText: TextView
    private val completedText: TextView
    private val completedIcon: ImageView
    private val lockIcon: ImageView
    private val remainingContainer: LinearLayout
    private val remainingTimeText: TextView

    init {
        thumbnail = itemView.findViewById(R.id.module_item_thumbnail)
        lessonLabel = itemView.findViewById(R.id.module_item_lesson_label)
        titleText = itemView.findViewById(R.id.module_item_title)
        cardsCountText = itemView.findViewById(R.id.module_item_cards_count)
        progressContainer = itemView.findViewById(R.id.module_item_progress_container)
        progressBar = itemView.findViewById(R.id.module_item_progress_bar)
        percentText = itemView.findViewById(R.id.module_item_percent)
        completedText = itemView.findViewById(R.id.module_item_completed_text)
        completedIcon = itemView.findViewById(R.id.module_item_checkmark)
        lockIcon = itemView.findViewById(R.id.module_item_lock)
        remainingContainer = itemView.findViewById(R.id.module_item_remaining_time_container)
        remainingTimeText = itemView.findViewById(R.id.module_item_remaining_time)
    }

    private fun invokeClick(clickListener: LMSCourseModulesListView.OnModulesLoadedListener?, module: HashMap<String, Any?>?, view: View) {
        clickListener?.onModuleClick(module)
    }

    fun bind(items: ArrayList<HashMap<String, Any?>>?, module: HashMap<String, Any?>?, allowAll: Boolean, lockSequential: Boolean, showRemainingTime: Boolean, clickListener: LMSCourseModulesListView.OnModulesLoadedListener?) {
        // Android's setOnClickListener makes the view clickable again, so this call has to come
        // before the lock step, which may turn clickability back off.
        container.setOnClickListener { v -> invokeClick(clickListener, module, v) }

        val currentPosition = absoluteAdapterPosition

        // With sequential locking, a row after the first is open only if allowAll is set or the
        // module before it has "consumedAt". For example, row 2 stays at half alpha and
        // unclickable until row 1 is consumed.
        if (lockSequential && currentPosition > 0) {
            // When items is null or too short, the lock views are not touched and keep their state
            // from this holder's last bind.
            if (items != null && items!!.size > currentPosition - 1) {
                val previousModule = items!![currentPosition - 1]
                if (allowAll || previousModule.containsKey("consumedAt")) {
                    container.alpha = 1f
                    lockIcon.visibility = View.GONE
                    container.isClickable = true
                } else {
                    container.alpha = 0.5f
                    lockIcon.visibility = View.VISIBLE
                    container.isClickable = false
                }
            }
        } else {
            container.alpha = 1f
            lockIcon.visibility = View.GONE
            container.isClickable = true
        }

        val title = module?.get("title")
        if (title != null) {
            titleText.text = title as String
        }

        val thumbUrl = module?.get("miniThumbnail")
        if (thumbUrl != null) {
            ImageLoaderUtils.loadWithBorder(thumbnail, thumbUrl as String, true)
        }

        // absoluteAdapterPosition is RecyclerView.NO_POSITION (-1) when the holder has no
        // position, giving 0 here and leaving the label as it was; position 0 shows "Lesson 1".
        val lessonNumber = absoluteAdapterPosition + 1
        if (lessonNumber > 0) {
            lessonLabel.text = "Lesson ${lessonNumber}"
        }

        var totalCards = 0
        val cardsObj = module?.get("cards")
        if (cardsObj is HashMap<*, *>) {
            totalCards = cardsObj.size
        }
        // Only card entries that are themselves maps with a "consumedAt" key count as consumed; a
        // missing or non-map "cards" value gives zero totals.
        var consumedCards = 0
        if (module != null && module.containsKey("cards")) {
            val cardsAny = module.get("cards")
            if (cardsAny is HashMap<*, *>) {
                for (entry in cardsAny.entries) {
                    val card = entry.value
                    if (card is HashMap<*, *> && card.containsKey("consumedAt")) {
                        consumedCards++
                    }
                }
            }
        }
        // The percent is truncated: 2 of 3 cards gives 66, 3 of 4 gives 75, and a module with no
        // cards gives 0.
        val percent = if (totalCards != 0) (consumedCards.toDouble() / totalCards * 100).toInt() else 0

        // allowAll marks every module completed regardless of its cards.
        if (percent == 100 || allowAll) {
            completedText.visibility = View.VISIBLE
            completedIcon.visibility = View.VISIBLE
            progressContainer.visibility = View.GONE
            remainingContainer.visibility = View.GONE
        } else {
            completedText.visibility = View.GONE
            completedIcon.visibility = View.GONE
            progressContainer.visibility = View.VISIBLE
            remainingContainer.visibility = View.VISIBLE

            // Remaining time needs the flag and a non-zero "remainingTime" (read with default 0);
            // otherwise the container shown just above is hidden again.
            if (showRemainingTime && module != null && CardDataAccessor.getInt(module, "remainingTime", 0) != 0) {
                remainingTimeText.text = DateTimeUtils.formatMinutesLeft(CardDataAccessor.getInt(module, "remainingTime", 0))
            } else {
                remainingContainer.visibility = View.GONE
            }

            progressBar.progress = percent
            percentText.text = "${percent}%"
        }

        cardsCountText.text = "$totalCards Cards"
        cardsCountText.visibility = View.GONE
    }
}
