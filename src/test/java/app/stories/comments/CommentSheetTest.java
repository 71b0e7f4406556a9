/*
 * Opens the sheet in a bare activity, types into its text box and presses send. It then reads the
 * written data back through SignedIn.read.
 */
package app.stories.comments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.modelClasses.stories.StoryNugget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** A comment sent from a story's comment sheet is written under the story and counted on it. */
@RunWith(RobolectricTestRunner.class)
public class CommentSheetTest {

    @Test
    public void aSentCommentIsWrittenAndCounted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // Signs in an employee of orgD9c and keeps the returned uid, which the comment must carry.
        String uid = SignedIn.user(activity, "orgD9c", "emp-d9c");
        StoryNugget story = new StoryNugget();
        story.setKey("st1");
        story.setClassificationType("bites");

        new CommentSheet(activity).show(story);
        // Idling the main looper lets the dialog appear before it is looked up. The second idle,
        // after the click, lets the writes finish before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editText)).setText("Loved this one");
        sheet.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> comments = (Map<?, ?>) SignedIn.read(activity, "clientOrganizations/orgD9c/comments/st1");
        // The comment sits under a key the sheet generates, so the test takes the only child
        // instead of naming it.
        Map<?, ?> comment = (Map<?, ?>) comments.values().iterator().next();
        assertEquals("Loved this one", comment.get("comment"));
        assertEquals(uid, comment.get("userId"));
        // The count lives under nuggets/bites, matching the story's classification type, and is 1
        // after a single comment.
        assertEquals(1L, ((Number) SignedIn.read(activity, "clientOrganizations/orgD9c/nuggets/bites/st1/comments")).longValue());
    }
}
