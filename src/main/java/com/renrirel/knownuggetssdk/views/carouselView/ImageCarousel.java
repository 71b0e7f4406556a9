/*
 * Shows a paged image carousel inside a FrameLayout, with a page counter, indicator tabs, arrows,
 * and rotate and download buttons. Construction reads the touch and LMS attributes, inflates a
 * layout chosen by the LMS flag and wires the controls. Callers then register an ImageListener or
 * ViewListener, set SCORM mode if needed, and call setPageCount, which installs a fresh adapter on
 * either the swipeable pager or the SCORM pager. The inner adapter builds pages on demand, asks
 * the listener to fill each one and records its image view by position. One shared page-change
 * listener keeps currentPage and the "n/total" text in sync and posts an ImageCarouselEvent on the
 * default EventBus while pages scroll.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.renrirel.knownuggetssdk.bus.events.ImageCarouselEvent;
import com.renrirel.knownuggetssdk.customViewPager.NonSwipeViewPager;
import com.renrirel.knownuggetssdk.customViews.fresco.FrescoImageView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ExtendedViewPager;
import com.renrirel.knownuggetssdk.modelClasses.TouchImageView;
import com.renrirel.knownuggetssdk.StyleableAttrs;
import com.renrirel.knownuggetssdk.utils.GifImageView;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.lang.ref.WeakReference;

public class ImageCarousel extends FrameLayout {
    private ExtendedViewPager viewPager;
    private NonSwipeViewPager scormPager;
    private TextView pageText;
    private LinearLayout rotateTools;
    private ImageView rotateLeftView;
    private ImageView rotateRightView;
    private ImageView downloadView;
    private TabLayout indicatorTabs;
    /**
     * Fallback page source, used by the adapter only when imageListener is null; it supplies a
     * whole page view for each position.
     */
    private ViewListener viewListener = null;
    private ImageListener imageListener = null;
    private boolean lms;
    /**
     * Absolute angle in degrees for the current image. It only ever holds 0, 90, 180 or 270, and
     * all pages share it, so it is not reset when the user moves to another page.
     */
    private float rotation;
    /**
     * Maps page position to the image view the adapter created for it, so the rotate and download
     * buttons can pass the listener the view on screen. destroyItem leaves entries in place, and
     * they are replaced when a position is instantiated again.
     */
    private SparseArray<ImageView> views;
    /**
     * Chooses FrescoImageView over SimpleDraweeView, but only for pages instantiated after it is
     * set.
     */
    private boolean useFresco;
    private FrameLayout leftArrow, rightArrow;

    /**
     * Each constructor resets state and then calls initView. Field initializers such as
     * pageChangeListener and scorm have already run by then, so the listener is non-null when
     * initView registers it.
     */
    public ImageCarousel(Context context) {
        super(context);
        lms = false;
        rotation = 0;
        views = new SparseArray();
        useFresco = false;
        initView(context, null);
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }
    public void setImageListener(ImageListener imageListener, boolean useFresco) {
        this.imageListener = imageListener;
        this.useFresco = useFresco;
    }

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        lms = false;
        rotation = 0;
        views = new SparseArray();
        useFresco = false;
        initView(context, attrs);
    }

    public ImageCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lms = false;
        rotation = 0;
        views = new SparseArray();
        useFresco = false;
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // In the layout editor nothing is inflated or wired, so the preview is an empty frame.
        if (isInEditMode()) {
            return;
        }

        // attrs is null from the one-argument constructor; obtainStyledAttributes accepts that and
        // returns defaults, so both flags stay false.
        TypedArray arr = context.obtainStyledAttributes(attrs, StyleableAttrs.ImageCarousel, 0, 0);
        try {
            touchEnabled = arr.getBoolean(StyleableAttrs.ImageCarousel_touchEnabled, false);
            // lms must be read before inflating, because getLayout picks the layout from it.
            lms = arr.getBoolean(StyleableAttrs.ImageCarousel_isLms, false);
        } finally {
            arr.recycle();
        }

        View view = LayoutInflater.from(context).inflate(getLayout(), this, true);

        viewPager = view.findViewById(ResourceIds.view_pager);
        viewPager.isLms(lms);
        scormPager = view.findViewById(ResourceIds.scorm_view_pager);

        pageText = view.findViewById(ResourceIds.tv_page_no);
        rotateTools = view.findViewById(ResourceIds.ll_rotate_tools);
        rotateLeftView = view.findViewById(ResourceIds.iv_rotate_left);
        rotateRightView = view.findViewById(ResourceIds.iv_rotate_right);
        downloadView = view.findViewById(ResourceIds.iv_download);
        indicatorTabs = view.findViewById(ResourceIds.tab_indicator);
        leftArrow = view.findViewById(ResourceIds.fl_left_arrow);
        rightArrow = view.findViewById(ResourceIds.fl_right_arrow);
        rotateTools = view.findViewById(ResourceIds.ll_rotate_tools);

        // Both pagers share one listener, so currentPage and the page text follow whichever pager
        // is visible.
        viewPager.addOnPageChangeListener(pageChangeListener);
        scormPager.addOnPageChangeListener(pageChangeListener);

        if (indicatorTabs != null && viewPager != null) {
            // The tabs are bound only to the swipeable pager. With autoRefresh set to true they
            // rebuild whenever setData installs a new adapter.
            indicatorTabs.setupWithViewPager(viewPager,true);
        }

        if (rightArrow != null) {
            rightArrow.setOnClickListener(v -> onNextClicked(v));
        }
        if (leftArrow != null) {
            leftArrow.setOnClickListener(v -> onPrevClicked(v));
        }
        if (lms) {
            pageText.setVisibility(GONE);
        }
        // Steps the angle back by 90 degrees and wraps 0 to 270; for example, 90 becomes 0. The
        // listener gets the new absolute angle, the current position and that page's recorded
        // view, which is null for pages built by the ViewListener.
        rotateLeftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageCarousel carousel = ImageCarousel.this;
                if (rotation == 0) {
                    rotation = 270f;
                } else if (rotation == 90f) {
                    rotation = 0f;
                } else if (rotation == 180f) {
                    rotation = 90f;
                } else if (rotation == 270f) {
                    rotation = 180f;
                }

                ImageListener imageListener = carousel.imageListener;
                if (imageListener != null) {
                    imageListener.rotateImage(viewPager.getCurrentItem(), rotation, views.get(viewPager.getCurrentItem()));
                }
            }
        });

        // Steps the angle forward by 90 degrees and wraps 270 back to 0; for example, 180 becomes
        // 270.
        rotateRightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageCarousel carousel = ImageCarousel.this;
                if (rotation == 0) {
                    rotation = 90f;
                } else if (rotation == 90f) {
                    rotation = 180f;
                } else if (rotation == 180f) {
                    rotation = 270f;
                } else if (rotation == 270f) {
                    rotation = 0;
                }

                ImageListener imageListener = carousel.imageListener;
                if (imageListener != null) {
                    imageListener.rotateImage(viewPager.getCurrentItem(), rotation, views.get(viewPager.getCurrentItem()));
                }
            }
        });

        downloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the current position and its recorded image view, which may be
                // null as described for rotation.
                ImageListener imageListener = ImageCarousel.this.imageListener;
                if (imageListener != null) {
                    imageListener.downloadImage(viewPager.getCurrentItem(), views.get(viewPager.getCurrentItem()));
                }
            }
        });
    }
    private void onNextClicked(View view) {
        onSwipeClicked(true);
    }
    private void onPrevClicked(View view) {
        onSwipeClicked(false);
    }
    /**
     * Installs a new adapter on each call, so every page is instantiated again from the listeners.
     * currentPage is set first so the arrows and swipeNext start from the requested page. Internal
     * pages are zero-based: setPageCount(5, 2) shows "3/5".
     */
    private void setData(int pageNo) {

        currentPage = pageNo;
        ImagePagerAdapter adapter = new ImagePagerAdapter(getContext());

        if (scorm) {
            viewPager.setVisibility(View.GONE);
            scormPager.setVisibility(View.VISIBLE);
            scormPager.setAdapter(adapter);
            scormPager.setCurrentItem(pageNo);
        } else {
            viewPager.setAdapter(adapter);
            // Setting the current item is skipped when there are zero pages. The scorm branch
            // sets the start page without that check.
            if (getPageCount() > 0) {
                viewPager.setOffscreenPageLimit(1);
                viewPager.setCurrentItem(pageNo);
            }
        }
        setPageNo(pageNo + 1);

        if (indicatorTabs != null) {
            // The indicators appear only when there are at least two pages.
            if (pageCount > 1) {
                indicatorTabs.setVisibility(VISIBLE);
            } else {
                indicatorTabs.setVisibility(GONE);
            }

        }
    }

    /**
     * Takes a one-based page number. The text shows only outside SCORM mode with more than one
     * page, e.g. "2/4"; otherwise it is hidden.
     */
    private void setPageNo(int pageNo) {

        if (!scorm) {
            if (getPageCount() > 1) {
                pageText.setVisibility(View.VISIBLE);
                pageText.setText(pageNo + "/" + getPageCount());
            } else {
                pageText.setVisibility(View.GONE);
            }
        } else {
            pageText.setVisibility(View.GONE);
        }
    }

    /**
     * On a message with what == 1, hides the page text. The weak reference lets the carousel be
     * collected while messages are queued; a message handled after that is ignored.
     */
    private static final class IndicatorHandler extends Handler {
        private WeakReference<ImageCarousel> carouselRef;

        public IndicatorHandler(ImageCarousel carousel) {
            carouselRef = new WeakReference(carousel);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ImageCarousel carousel = carouselRef.get();
            if (carousel != null && msg.what == 1) {
                    carousel.pageText.setVisibility(GONE);
            }
        }
    }

    /**
     * Created in field initializers, so both exist before any constructor body runs.
     */
    private final IndicatorHandler indicatorHandler = new IndicatorHandler(this);
    private final IndicatorRunnable indicatorRunnable = new IndicatorRunnable(this);

    private static final class IndicatorRunnable implements Runnable {
        private WeakReference<ImageCarousel> carouselRef;

        public IndicatorRunnable(ImageCarousel carousel) {
            carouselRef = new WeakReference(carousel);
        }

        @Override
        public void run() {
        }

    }

    /**
     * getCount reads pageCount live from the carousel, which setPageCount updates before the
     * adapter is installed.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;

        public ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * An ImageListener takes priority. With one set, each page is a FrameLayout holding the
         * image view at index 0 and a full-size, centered GifImageView above it at index 1. The
         * frame itself is returned as the page key that isViewFromObject and destroyItem compare
         * against.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageCarousel carousel = ImageCarousel.this;
            if (imageListener != null) {
                boolean useFresco = carousel.useFresco;
                View imageView;
                View rootView;
                FrameLayout gifContainer;

                if (!useFresco) {
                    // never true here, since useFresco is false in this branch
                    if (touchEnabled && useFresco) {
                        return new TouchImageView(context);
                    } else {
                        gifContainer = new FrameLayout(context);
                        imageView = new SimpleDraweeView(context);
                        rootView = new GifImageView(context);
                        FrameLayout.LayoutParams params = new LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        params.gravity = Gravity.CENTER;


                        // Recorded before the listener fills the page, so the rotate and download
                        // buttons can reach this position's view. The listener gets both the image
                        // view and the frame with its GIF layer.
                        views.put(position, (ImageView) imageView);
                        container.addView(gifContainer, params);
                        gifContainer.addView(imageView, 0);
                        FrameLayout.LayoutParams params2 = new LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        params2.gravity = Gravity.CENTER;
                        gifContainer.addView(rootView, 1, params2);
                        imageListener.setImageForPosition(position, (ImageView) imageView, gifContainer);

                        return gifContainer;
                    }

                } else {

                    gifContainer = new FrameLayout(context);
                    imageView = new FrescoImageView(context);
                    rootView = new GifImageView(context);
                    FrameLayout.LayoutParams params = new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;


                    views.put(position, (ImageView) imageView);
                    // This branch adds the frame with plain match-parent width and height rather
                    // than through a LayoutParams object.
                    container.addView(gifContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    gifContainer.addView(imageView, 0);
                    FrameLayout.LayoutParams params2 = new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    params2.gravity = Gravity.CENTER;
                    gifContainer.addView(rootView, 1, params2);
                    imageListener.setImageForPosition(position, (ImageView) imageView, gifContainer);

                    return gifContainer;
                }
            } else {
                // Without an ImageListener, the ViewListener supplies the whole page. With neither
                // listener, or with a null page, a RuntimeException is thrown as soon as the pager
                // instantiates that position.
                ViewListener viewListener = carousel.viewListener;
                if (viewListener == null) {
                    throw new RuntimeException("View must set " + ImageListener.class.getSimpleName() + " or " + ViewListener.class.getSimpleName() + ".");
                } else {
                    View view = viewListener.setViewForPosition(position);
                    if (view == null) {
                        throw new RuntimeException("View can not be null for position " + position);
                    } else {
                        container.addView(view);
                        return view;
                    }
                }
            }
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
        }

        // This fires repeatedly during each drag or animated scroll, so the log line and an
        // ImageCarouselEvent with the position and page count are posted many times per page
        // change.
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            LogInstrumentation.d("imageCarousel", "" + position);
            EventBus.getDefault().post(new ImageCarouselEvent(position, getPageCount()));
        }

        // Keeps currentPage aligned with swipes, so the arrows and swipeNext continue from the
        // page the user reached. The counter gets the one-based number.
        public void onPageSelected(int position) {
            currentPage = position;
            updatePageNo(position + 1);
        }
    };

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Fills the carousel. Call isScorm first, because setData picks the pager from that flag.
     * Register a listener before the pager lays out its pages.
     */
    public void setPageCount(int pageCount, int pageNo) {
        this.pageCount = pageCount;
        setData(pageNo);
    }

    private int getLayout() {
        return lms ? ResourceIds2.lms_carousel_view_pager : ResourceIds2.carousel_view_pager;
    }

    /**
     * true hides the download button and sets FLAG_SECURE on the hosting window, which blocks
     * screenshots and display on non-secure screens. false only shows the button and leaves any
     * flag set earlier in place. getContext() is cast to Activity here.
     */
    public void hideDownLoad(boolean isDownloadable) {

        if (isDownloadable) {
            if (downloadView != null) {
                downloadView.setVisibility(GONE);
                setSecureFlag((Activity) getContext());
            }
        } else {
            if (downloadView != null) {
                downloadView.setVisibility(VISIBLE);
            }
        }
    }

    public void hideLeftRightArrow() {

        if (rightArrow != null) {
            leftArrow.setVisibility(GONE);
        }
        if (rightArrow != null) {
            rightArrow.setVisibility(GONE);
        }
    }

    /**
     * Hides only the two rotate buttons, and only when both exist. The download button and the
     * rest of the rotate row are left as they are.
     */
    public void hideRotationDonwloadController() {

        if (rotateLeftView != null && rotateRightView != null) {
            rotateRightView.setVisibility(GONE);
            rotateLeftView.setVisibility(GONE);
        }
    }

    public void isScorm(boolean isScorm) {
        this.scorm = isScorm;
    }

    /**
     * Any exception from the window call is printed and swallowed, so the carousel keeps working
     * when the flag cannot be set.
     */
    protected void setSecureFlag(Activity context) {
        try {
            if (context != null)
                context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Number of pages the adapter reports; set only through setPageCount.
     */
    private int pageCount;

    /**
     * Zero-based index of the shown page, mirrored from the pager by onPageSelected and moved by
     * the arrow and swipe methods.
     */
    private int currentPage;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Moves only the swipeable pager, clamped to 0 through count-1. With 3 pages and currentPage
     * 2, next keeps 2 and reselects it. At page 0, previous returns without touching the pager.
     * With zero pages nothing happens.
     */
    public void onSwipeClicked(boolean isNext) {
        if (viewPager == null)
            return;

        if (getPageCount() > 0) {
            viewPager.setOffscreenPageLimit(1);

            if (isNext) {
                if (currentPage < (getPageCount() - 1)) {
                    currentPage++;
                }
            } else {
                if (currentPage == 0) {
                    return;
                }
                currentPage--;
            }

            viewPager.setCurrentItem(currentPage);
        }

    }

    public void setHideRotateTool(boolean hideTool) {

        // Shows or hides the whole rotate row, including the download button when the layout
        // places it there.
        if (hideTool) {
            if (rotateTools != null) {
                rotateTools.setVisibility(GONE);
            }
        } else {
            if (rotateTools != null) {
                rotateTools.setVisibility(VISIBLE);
            }
        }
    }


    private void updatePageNo(int currentPage) {
        setPageNo(currentPage);
    }

    private boolean touchEnabled;
    private boolean scorm = false;

    /**
     * Works only in SCORM mode: it refreshes the SCORM adapter, advances one page and returns the
     * index that was current before the move. For example, from page 0 it shows page 1 and returns
     * 0. Returns -1 outside SCORM mode or with zero pages. It reads the adapter set by setData, so
     * setPageCount must already have run in SCORM mode.
     */
    public int swipeNext() {
        if (scorm && scormPager != null) {
            scormPager.getAdapter().notifyDataSetChanged();
            if (getPageCount() > 0) {

                scormPager.setOffscreenPageLimit(1);
                currentPage++;
                scormPager.setCurrentItem(currentPage);
                return currentPage - 1;
            }
        }
        return -1;
    }
}
