/*
 * Robolectric tests of the certificate list and its detail screen. One test seeds two certificates
 * under the user's certificates/lms node, lays out the list, checks that the newest comes first
 * and checks that a tap starts CertificateViewActivity with that certificate. The other test
 * starts the activity with an empty CertificateData and expects it to finish.
 */
package com.renrirel.knownuggetssdk.lms.views.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The user's certificates, newest first; a tap opens one on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class CertificateListViewTest {

    @Test
    public void listsTheCertificatesAndOpensOne() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String uid = SignedIn.user(host, "orgK4", "emp-k4");
        // Keys join a course id and a share id with "||". Fire drill has the larger dt (30000
        // against 20000), so newest-first order puts it at position 0.
        SignedIn.root(host).child("clientOrganizations/orgK4/certificates/lms").child(uid)
                .setValue(Map.of("c1||s1", certificate("Food safety", 20000L, "https://example.org/c1.jpg"),
                        "c2||s2", certificate("Fire drill", 30000L, "https://example.org/c2.jpg")));

        CertificateListView view = new CertificateListView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.empty_recycler_view);
        // measure(0, 0) passes unspecified specs; the layout call then fixes the bounds so that
        // holders exist for the adapter positions read below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        assertEquals("Fire drill", ((TextView) newest.itemView.findViewById(R.id.header_count_view)).getText().toString());

        newest.itemView.findViewById(R.id.header_bottom_layout).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(CertificateViewActivity.class.getName(), opened.getComponent().getClassName());
        // The certificate travels as the Serializable extra "certificateData", and its CID is that
        // of the tapped certificate.
        assertEquals("c2", ((CertificateData) opened.getSerializableExtra("certificateData")).getCID());
    }

    /** A certificate with neither a stored image nor a template closes its screen at once. */
    @Test
    public void aCertificateWithoutImageClosesItsScreen() {
        Intent intent = new Intent().putExtra("certificateData", new CertificateData());
        CertificateViewActivity screen = Robolectric.buildActivity(CertificateViewActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
    }

    private static Map<String, Object> certificate(String title, long dt, String url) {
        Map<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("dt", dt);
        data.put("url", url);
        // The cID is chosen from the title, so Food safety gets c1 and Fire drill gets c2,
        // matching the keys above.
        data.put("cID", title.startsWith("Food") ? "c1" : "c2");
        return data;
    }
}
