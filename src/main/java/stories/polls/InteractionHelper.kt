/*
 * Turns story-card interactions into tappable call-to-action areas and on-card polls. Interaction
 * rectangles are given in a base image size and are mapped into the container with a centre-crop
 * transform. hitTestInteraction uses that mapping to find which cta a touch falls in and returns
 * its url and key, and that url can then go to openClickUrl. showInteractions builds one PollsView
 * for each mcq interaction and restores the answer stored for the story. A new choice is stored by
 * position and reported to the analytics callback.
 */
package stories.polls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.quiz.AnswerState
import app.quiz.Coordinates
import app.quiz.PolygonUtils
import app.quiz.QuizHotSpotTypeModel
import app.redirect.NuggetRedirector
import com.renrirel.knownuggetssdk.lms.views.customviews.DottedPoints
import com.renrirel.knownuggetssdk.modelClasses.stories.CardInteractions
import com.renrirel.knownuggetssdk.modelClasses.stories.Dimension
import com.renrirel.knownuggetssdk.views.stories.data.StoriesDataHelper
import com.renrirel.knownuggetssdk.views.stories.data.StoryDataHolder
import kotlin.reflect.KFunction2

class InteractionHelper {
    private val mcqType = "mcq"
    private val ctaType = "cta"
    /**
     * Request code passed to startActivityForResult when openClickUrl falls back to an external
     * viewer.
     */
    private val requestCode = 102

    interface OptionCallback {
        fun onOptionSelected(position: Int, option: String)
    }
    /**
     * Traces the rectangle's edge as (x,y), (x,y+h), (x+w,y+h), (x+w,y). For example, x=10, y=20,
     * w=30, h=40 gives (10,20), (10,60), (40,60), (40,20). The corners are then mapped into
     * container space.
     */
    private fun createScaledCorners(dimension: Dimension, baseSize: Coordinates?,
                                    containerSize: Coordinates?): List<Coordinates> {
        val corners = ArrayList<Coordinates>()
        corners.add(Coordinates(dimension.x.toFloat(), dimension.y.toFloat(), AnswerState.NO_ANSWER, null))
        corners.add(Coordinates(dimension.x.toFloat(), dimension.y.toFloat() + dimension.height.toFloat(),
                AnswerState.NO_ANSWER, null))
        corners.add(Coordinates(dimension.x.toFloat() + dimension.width.toFloat(),
                dimension.y.toFloat() + dimension.height.toFloat(), AnswerState.NO_ANSWER, null))
        corners.add(Coordinates(dimension.x.toFloat() + dimension.width.toFloat(), dimension.y.toFloat(),
                AnswerState.NO_ANSWER, null))

        return scaleCoordinates(baseSize, containerSize, corners)
    }

    /**
     * Maps base points as a centre crop: the larger axis ratio is used for both axes, and half the
     * overflow on the other axis is subtracted. With base 100x200 and container 300x300, scaleX=3
     * and scaleY=1.5, so both become 3 and offsetY=(3*200-300)/2=150, and point (50,100) becomes
     * (150,150). Equal ratios take the else branch with zero offset. The points are changed in
     * place.
     */
    fun scaleCoordinates(
        baseSize: Coordinates?, imageSize: Coordinates?,
        coordinateList: ArrayList<Coordinates>
    ): List<Coordinates> {
        val containerHeight = imageSize?.y ?: 0f
        val containerWidth = imageSize?.x ?: 0f

        val baseHeight = baseSize?.y ?: 0f
        val baseWidth = baseSize?.x ?: 0f

        var scaleX = containerWidth.toDouble() / baseWidth.toDouble()
        var scaleY = containerHeight.toDouble() / baseHeight.toDouble()
        var offsetX = 0.0
        var offsetY = 0.0

        if (scaleX > scaleY) {
            scaleY = scaleX
            offsetY = (scaleY * baseHeight - containerHeight) / 2
        } else {
            scaleX = scaleY
            offsetX = (scaleX * baseWidth - containerWidth) / 2
        }

        for (coordinates in coordinateList) {
            coordinates.x = (coordinates.x * scaleX - offsetX).toFloat()
            coordinates.y = (coordinates.y * scaleY - offsetY).toFloat()
        }

        return coordinateList
    }

    /**
     * Later matches overwrite earlier ones, so the last overlapping cta in list order wins.
     * Returns two empty strings when nothing is hit, event is null or the list is null. The
     * overlay is refreshed for each cta even without a touch.
     */
    fun hitTestInteraction(
        event: MotionEvent?,
        cardIa: List<CardInteractions>?,
        dotPoints: DottedPoints?,
        baseSize: Coordinates?,
        containerSize: Coordinates?
    ): Pair<String, String> {
        var clickurl = ""
        var iId = ""

        cardIa?.filter { it.type == ctaType }?.forEach {
            val point = if (event != null) {
                Coordinates(event.x, event.y, AnswerState.NO_ANSWER, null)
            } else null

            it.dim?.let { dim ->
                // Create scaled corners for the interaction's dimension
                val normalizedCorners = createScaledCorners(dim, baseSize, containerSize)

                // Update dotted points
                updateDottedPoints(dotPoints, normalizedCorners)

                // Perform hit test
                if (point != null && PolygonUtils.isPointInPolygon(point, normalizedCorners)) {
                    clickurl = it.content["url"].toString()
                    iId = it.key
                }
            }
        }
        return Pair(clickurl, iId)
    }

    /**
     * Replaces the overlay's options with this one rectangle, and only while the overlay is
     * visible. Each call overwrites the previous one, so only the last cta's area stays drawn.
     */
    private fun updateDottedPoints(
        dingDottedGroup: DottedPoints?,
        normalizedCorners: List<Coordinates>,
    ) {
        if (dingDottedGroup != null) {
            if (dingDottedGroup.visibility == View.VISIBLE) {
                val options = ArrayList<QuizHotSpotTypeModel>()
                options.add(QuizHotSpotTypeModel(1, normalizedCorners, null))

                dingDottedGroup.setValidate(true)
                dingDottedGroup.options = options
                dingDottedGroup.invalidate()
            }
        }
    }

    /**
     * Progress is stored under the story id passed as poll; a null id saves nothing.
     */
    private fun saveInteractionProgress(poll: String?,data: HashMap<String,Any>,context: Context) {
        if(poll!=null) {
            val dataHelper = StoriesDataHelper()
            dataHelper.setInteractionProgress(context,poll,data)
        }
    }


    /**
     * Only a String stored under the interaction key counts as an earlier answer. A missing value
     * or any other type gives "", which leaves the poll open.
     */
    fun showInteractions(
        context: Context,
        iaList: List<CardInteractions>?,
        iaView: ViewGroup,
        storyId: String?,
        baseSize: Coordinates?,
        containerSize: Coordinates?,
        raisePollsAnalytics: KFunction2<HashMap<String, Any>, String, Unit>
    ) {
        val selectedStory = storyId?.let { StoryDataHolder.getStoryFeedById(it) }
        iaList?.filter { it.type == mcqType }?.forEach { cardInteractions ->
            val interactionPoll = selectedStory?.IAProgress?.get(cardInteractions.key)
            val pollView = PollsView(
                context, iaView, if (interactionPoll is String) interactionPoll else "",object : OptionCallback {
                    override fun onOptionSelected(position: Int, option: String) {
                        // Saved as interaction key to position text, for example "2", which
                        // PollOptionViewHolder later parses back with toInt.
                        val data= HashMap<String,Any>()
                        data[cardInteractions.key] = position.toString()
                        saveInteractionProgress(storyId, data,context)

                        raisePollsAnalytics.invoke(
                            hashMapOf(Pair(position.toString(), option)),
                            cardInteractions.key
                        )
                    }
                }
            )
            pollView.showPoll(cardInteractions,baseSize,containerSize)
        }
    }

    /**
     * The redirector gets the first chance and reports its failures to redirectionCallback. Only a
     * url it leaves unhandled goes to an external viewer.
     */
    fun openClickUrl(clickurl: String,activity: Activity,redirectionCallback: NuggetRedirector.RedirectionFailureListener) {

        val redirector = NuggetRedirector(activity, activity.window.decorView)
        redirector.setFailureListener(redirectionCallback)

        val isRedirectionHandled = redirector.processNotes(clickurl, true)
        if (!isRedirectionHandled) {
            try {
                var preparedUri = clickurl
                if ((!clickurl.startsWith("http://") && !clickurl.startsWith("https://"))) {
                    preparedUri = "http://$clickurl"
                }
                val uri = Uri.parse(preparedUri)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity.startActivityForResult(intent, requestCode)

            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }

    }
}
