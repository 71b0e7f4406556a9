/*
 * Opens AudioPlayerDialog on a bare AppCompatActivity and checks the duration text and which
 * controls show after playAudio.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The audio dialog that incident and message screens open on a recorded clip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class AudioPlayerDialogTest {

    /**
     * The dialog is shown before each test so its views exist for findViewById.
     */
    private AudioPlayerDialog open() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AudioPlayerDialog dialog = AudioPlayerDialog.create(activity, 0);
        dialog.show();
        return dialog;
    }

    @Test
    public void aClipLoadsWithItsLengthShown() {
        AudioPlayerDialog dialog = open();

        // 125000 ms is 125 s, which is 2 minutes and 5 seconds, shown as "02:05".
        dialog.playAudio("file:///clips/note.mp3", 125000);

        assertEquals("02:05", ((TextView) dialog.findViewById(R.id.durationText)).getText().toString());
        // While the clip loads, the progress bar shows and the play button is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.playButton).getVisibility());
    }

    @Test
    public void noUrlLeavesThePlayerIdle() {
        AudioPlayerDialog dialog = open();

        // An empty URL leaves the duration at "00:00" and the play button visible, with no loading
        // state.
        dialog.playAudio("", 125000);

        assertEquals("00:00", ((TextView) dialog.findViewById(R.id.durationText)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.playButton).getVisibility());
    }
}
