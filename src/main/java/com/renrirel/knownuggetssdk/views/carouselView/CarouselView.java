/*
 * Stacks a ViewPager and a centered row of dots in one frame and builds both from a page count.
 * Image loading is left to the ImageListener, which receives each page's SimpleDraweeView and
 * frame as the pager creates them. The page-change listener, setPageCount and the colour setters
 * all lead to updateIndicator, which redraws every dot from the selected index. setPageCount can
 * come before or after setImageListener; a late listener triggers a rebuild of the pages already
 * made.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A swipeable row of images with a dot per page below them (TaskView's nugget images). Each page
 * is a frame holding a SimpleDraweeView that the ImageListener fills; the dot of the page shown
 * is filled, the others are outlined.
 */
public class CarouselView extends FrameLayout {

    private final ViewPager pager;
    private final LinearLayout indicator;
    private ImageListener imageListener;
    private int pageCount;
    /**
     * Both dot colours are opaque white until a colour resource is set.
     */
    private int fillColor = 0xFFFFFFFF;
    private int strokeColor = 0xFFFFFFFF;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // A generated id lets the pager's current page be saved and restored with the view
        // hierarchy.
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Lifts the dots 8dp above the bottom edge, over the images.
        indicatorParams.bottomMargin = dp(8);
        addView(indicator, indicatorParams);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
    }

    /** Number of images; (re)builds the pages, which the ImageListener fills as they are created. */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // A fresh adapter on every call discards all pages built for the old count.
        pager.setAdapter(new ImagePagerAdapter());
        buildIndicator();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        // With no adapter yet there are no pages; the listener is simply used once setPageCount
        // creates them.
        if (pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    /** @param colorRes colour resource of the current page's dot */
    public void setFillColor(int colorRes) {
        fillColor = ContextCompat.getColor(getContext(), colorRes);
        updateIndicator(pager.getCurrentItem());
    }

    /** @param colorRes colour resource of the outline of the other pages' dots */
    public void setStrokeColor(int colorRes) {
        strokeColor = ContextCompat.getColor(getContext(), colorRes);
        updateIndicator(pager.getCurrentItem());
    }

    private void buildIndicator() {
        indicator.removeAllViews();
        // A single image needs no page dots.
        if (pageCount < 2) {
            return;
        }
        for (int i = 0; i < pageCount; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicator.addView(dot, params);
        }
        // Colours the new dots at once, from the page the pager currently reports.
        updateIndicator(pager.getCurrentItem());
    }

    /**
     * Every dot gets a fresh oval. The selected one is filled and outlined in fillColor; the rest
     * are transparent with a 1dp strokeColor ring. With three pages and 1 selected this gives
     * outlined, filled, outlined. With fewer than two pages there are no dots and nothing happens.
     */
    private void updateIndicator(int selected) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(dp(1), i == selected ? fillColor : strokeColor);
            dot.setColor(i == selected ? fillColor : 0x00000000);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, rounding; at density 2.75, dp(8) is 22 and
        // dp(3) is 8.25 rounded to 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Zero pages until setPageCount is called.
            return pageCount;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages built before the ImageListener was set are rebuilt by notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page frame itself is the key returned by instantiateItem, so identity decides.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(container.getContext());
            SimpleDraweeView image = new SimpleDraweeView(container.getContext());
            page.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Without a listener the page stays blank until a later setImageListener rebuilds it.
            if (imageListener != null) {
                imageListener.setImageForPosition(position, image, page);
            }
            // PagerAdapter expects instantiateItem to add the page to the container itself.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
