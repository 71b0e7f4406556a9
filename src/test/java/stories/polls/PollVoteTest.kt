/*
 * Robolectric tests that start a host activity, set a bare FrameLayout as its content to act as
 * the card, and hand a one-poll list to InteractionHelper.showInteractions. The first test taps an
 * option and checks two things: the value stored under the user's progress path and the analytics
 * callback's log. The second test gives image and card sizes and checks the width the poll view is
 * laid out with. The analytics callback is the method reference raisePollsAnalytics, which turns
 * each call into one string in raised, so a single assert can compare the whole call log.
 */
package stories.polls

import android.os.Looper
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.quiz.AnswerState
import app.quiz.Coordinates
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.SignedIn
import com.renrirel.knownuggetssdk.modelClasses.stories.CardInteractions
import com.renrirel.knownuggetssdk.modelClasses.stories.Dimension
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A poll on a story card writes the chosen option to the user's progress on that story. */
@RunWith(RobolectricTestRunner::class)
class PollVoteTest {

    /**
     * Holds one "key answer" string per analytics call. JUnit makes a new test instance for each
     * test, so the list starts empty in both tests.
     */
    private val raised = ArrayList<String>()

    /**
     * The expected "[p1 {1=Not yet}]" shows the call shape: key is the poll id, and answer maps
     * the chosen index to its option text.
     */
    private fun raisePollsAnalytics(answer: HashMap<String, Any>, key: String) {
        raised.add("$key $answer")
    }

    @Test
    fun aVoteIsWritten() {
        val host = Robolectric.buildActivity(RecyclerViewFeedTest.Host::class.java).setup().get()
        // The returned uid becomes part of the progress path read back in the final asserts.
        val uid = SignedIn.user(host, "orgD9p", "emp-d9p")
        val card = FrameLayout(host)
        host.setContentView(card)
        // The "ops" list puts "Yes" at position 0 and "Not yet" at position 1. The fourth argument
        // is null here, where the second test passes a Dimension.
        val poll = CardInteractions(
            "p1", null, hashMapOf("ques" to "Ready for the rush?", "ops" to arrayListOf("Yes", "Not yet")), null, "mcq"
        )

        // The card id "b1" appears in the progress path checked below. Both coordinate arguments
        // are null here, where the second test passes base and container sizes.
        InteractionHelper().showInteractions(host, listOf(poll), card, "b1", null, null, ::raisePollsAnalytics)
        // Runs the main looper's posted tasks before the options list is queried.
        // findViewHolderForAdapterPosition gives null for a position not yet laid out, and the !!
        // would then fail the test.
        shadowOf(Looper.getMainLooper()).idle()
        val options = card.findViewById<RecyclerView>(R.id.optionsRecycler)
        // Clicks the text view inside row 1 ("Not yet"), not the row's itemView.
        options.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.cardTextView).performClick()
        // Idles again so anything the click posted has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        // The stored value is the option's index as a string, not its text.
        assertEquals("1", SignedIn.read(host, "clientOrganizations/orgD9p/userFeed/$uid/bites/b1/IAProgress/p1"))
        assertEquals("[p1 {1=Not yet}]", raised.toString())
    }

    @Test
    fun aPollOnACroppedImageKeepsItsScaledWidth() {
        val host = Robolectric.buildActivity(RecyclerViewFeedTest.Host::class.java).setup().get()
        val card = FrameLayout(host)
        host.setContentView(card)
        val poll = CardInteractions(
            "p2", null, hashMapOf("ques" to "Ready?", "ops" to arrayListOf("Yes", "No")),
            Dimension(height = 200.0, width = 500.0, x = 250.0, y = 400.0), "mcq"
        )
        // A square image covering a 500x800 card is scaled by 0.8 and cropped 150 px on each side.
        val base = Coordinates(1000f, 1000f, AnswerState.NO_ANSWER, null)
        // The scale 0.8 is the larger of 500/1000 and 800/1000. The 1000x1000 image therefore
        // becomes 800x800, which overhangs the 500 px card width by 150 px on each side.
        val container = Coordinates(500f, 800f, AnswerState.NO_ANSWER, null)

        InteractionHelper().showInteractions(host, listOf(poll), card, "b2", base, container, ::raisePollsAnalytics)

        // The poll's width is 500 × 0.8 = 400, and the crop offset does not enter it. The assert
        // runs without idling the looper, so the layout params must be set inside showInteractions
        // itself.
        assertEquals(400, card.getChildAt(0).layoutParams.width)
    }
}
