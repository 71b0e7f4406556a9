/*
 * Checks that an ImageCarouselWithEffect built with useTouchImage set to true creates its single
 * page in the ViewPager as a TouchImageView and hands that page to the image listener. The Host
 * activity supplies an AppCompat theme, and the listener records each ImageView it is given. The
 * main looper is idled so the pager builds its page before the assertions.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The carousel's image pages are shown in the pager and filled by the image listener. */
@RunWith(RobolectricTestRunner.class)
public class ImageCarouselWithEffectTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the AppCompat views in the carousel can be
            // inflated.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** With the touch image attribute, each page is a zoomable image in the pager, filled by the listener. */
    @Test
    public void touchImagePagesAreShownAndFilled() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ImageCarouselWithEffect carousel = new ImageCarouselWithEffect(host,
                Robolectric.buildAttributeSet().addAttribute(R.attr.useTouchImage, "true").build());
        final List<ImageView> filled = new ArrayList<>();
        carousel.setImageListener(new ImageListener() {
            // Only this callback records anything; the test counts the views it receives.
            @Override public void setImageForPosition(int position, ImageView imageView, FrameLayout frameLayout) { filled.add(imageView); }
            @Override public void downloadImage(int position, ImageView imageView) { }
            @Override public void rotateImage(int position, float angle, ImageView imageView) { }
        }, false);
        host.setContentView(carousel);
        // One page, so the pager holds one child and the listener is called once for it.
        carousel.setPageCount(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = carousel.findViewById(R.id.viewPager);
        assertEquals(1, pager.getChildCount());
        assertEquals(1, filled.size());
        // The page's image is the zoomable subclass because of the attribute.
        assertTrue(filled.get(0) instanceof TouchImageView);
    }
}
