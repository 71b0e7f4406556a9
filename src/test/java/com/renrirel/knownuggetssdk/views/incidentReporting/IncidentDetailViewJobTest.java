/*
 * Builds IncidentDetailView inside a host activity opened with a Nugget in its "nugget" extra. It
 * checks what the view renders from that nugget and what its action button starts. The nugget
 * reaches the view only through the host's intent, since the constructor is given the host and
 * null. One test gives the image incident a payload with one picture and expects a
 * CarouselActivity carrying its URL. The other leaves the payload out and expects nothing to
 * start.
 */
package com.renrirel.knownuggetssdk.views.incidentReporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Payload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Incident detail: IncidentDetailView shows the incident its screen was opened with (status in
 * capitals, a placeholder for empty fields), and the image incident's action opens its pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidentDetailViewJobTest {

    /**
     * The view is given this activity, which implements IncidentDetailViewListener and adds
     * nothing else.
     */
    public static class Host extends Activity implements IncidentDetailView.IncidentDetailViewListener {
    }

    @Test
    public void showsTheIncidentAndOpensItsImages() {
        Nugget incident = new Nugget();
        incident.setName("Broken door");
        incident.setType("incident-image-text");
        incident.setStatus("open");
        ImageItem image = new ImageItem();
        image.setUrl("https://example.test/door.jpg");
        Payload payload = new Payload();
        payload.setImages(Collections.singletonList(image));
        incident.setPayload(payload);
        // The view reads the nugget from this extra on the host's intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("nugget", incident);
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();

        IncidentDetailView view = new IncidentDetailView(host, null);
        assertEquals("Broken door", text(view, R.id.text_name));
        // Status "open" is shown in capitals as "OPEN".
        assertEquals("OPEN", text(view, R.id.text_status));
        // For the incident-image-text type the action button shows the image-action string.
        assertEquals(host.getString(R.string.incident_detail_image_action), text(view, R.id.button_action));
        // Neither the comment nor the notes are set, so both show the same placeholder. The test
        // compares the two fields instead of hard-coding the placeholder text.
        assertEquals(text(view, R.id.text_comment), text(view, R.id.text_incidentnotes));

        view.findViewById(R.id.button_action).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CarouselActivity.class.getName(), started.getComponent().getClassName());
        // The picture URLs travel as a string array list under "urls", one entry per payload
        // image.
        assertEquals(Collections.singletonList("https://example.test/door.jpg"), started.getStringArrayListExtra("urls"));
    }

    @Test
    public void anImageIncidentWithoutPicturesOpensNothing() {
        Nugget incident = new Nugget();
        incident.setName("Broken door");
        incident.setType("incident-image-text");
        incident.setStatus("open");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("nugget", incident);
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();

        IncidentDetailView view = new IncidentDetailView(host, null);
        view.findViewById(R.id.button_action).performClick();
        // With no payload the click starts no activity, so getNextStartedActivity returns null.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Reads a TextView's text by id from the view.
     */
    private static String text(IncidentDetailView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
