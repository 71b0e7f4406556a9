/*
 * Shows a horizontally paged carousel in which the leading pages are images or caller-supplied
 * views and the last pdfItems.size() pages render PDF items. Callers set listeners and optional
 * PDF items, then call setPageCount, which rebuilds the pager with a new ImagePagerAdapter and
 * moves to the start page. The adapter builds each page on demand. ImageListener fills image
 * views, ViewListener supplies whole views, and trailing PDF positions get a PdfRenderView. Page
 * changes update the "n/total" indicators, then either tell PdfCarouselListener which PDF index is
 * showing or post an ImageCarouselEvent on the default EventBus. Styled attributes read at
 * construction choose the layout, the scaling page transformer and how pages are sized.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.renrirel.knownuggetssdk.bus.events.ImageCarouselEvent;
import com.renrirel.knownuggetssdk.customViews.PdfRenderView;
import com.renrirel.knownuggetssdk.customViews.fresco.FrescoImageView;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.ExtendedViewPager;
import com.renrirel.knownuggetssdk.modelClasses.PdfItem;
import com.renrirel.knownuggetssdk.modelClasses.TouchImageView;
import com.renrirel.knownuggetssdk.StyleableAttrs;
import com.renrirel.knownuggetssdk.utils.GifImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageCarouselWithEffect extends FrameLayout {
    private TabLayout tabLayoutCv;
    private ViewListener viewListener = null;
    private ImageListener imageListener = null;
    private PdfCarouselListener pdfCarouselListener = null;
    private float zoomLevel = 0.0f;
    private int pageCount;
    private ExtendedViewPager viewPager;
    private TextView rotateDownloadIndicator;
    private TextView pageNumberIndicator;
    /**
     * Zero-based page last requested through setData or onSwipeClicked.
     */
    private int currentPosition;
    private boolean useTouchImage;
    private TabLayout tabLayout;
    /**
     * Image views built by the drawee and GIF-mode branches of instantiateItem, keyed by position;
     * building a position again replaces its entry.
     */
    private SparseArray cachedViews = new SparseArray();
    private boolean unusedFlag = false;
    /**
     * Set by setImageListener; when true, pages use FrescoImageView instead of SimpleDraweeView
     * and useTouchImage is ignored.
     */
    private boolean gifMode = false;
    private boolean isLms = false;
    /**
     * Flat pages skip the initial 0.6/0.8 scale and the page transformer, and hide the item image
     * view; compact pages skip only the scale and the transformer.
     */
    private boolean flat = false;
    private boolean compact = false;
    private LinearLayout rotateToolView;
    private FrameLayout leftArrow;
    private FrameLayout rightArrow;
    /**
     * PDF pages occupy the last pdfItems.size() positions of pageCount; for example, pageCount 5
     * with 2 items puts PDFs at positions 3 and 4, which are PDF indexes 0 and 1.
     */
    private ArrayList<PdfItem> pdfItems;

    /**
     * Handler hiding the page number indicator on message 1.
     */
    private final IndicatorHandler indicatorHandler = new IndicatorHandler(this);
    private final IndicatorRunnable indicatorRunnable = new IndicatorRunnable(this);
    /**
     * Maps a pager position either to a PDF index for PdfCarouselListener or to an image event
     * whose image count is pageCount minus the number of PDFs.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Only scroll callbacks whose leftmost page is 0 report anything, and ViewPager calls
            // this repeatedly while a drag moves, so the same report can be sent many times.
            if (position == 0) {
                // At position 0 the PDF branch is reached only when every page is a PDF, because
                // the first PDF sits at pageCount minus pdfItems.size().
                if (pdfItems != null && (pageCount - pdfItems.size()) <= position && pdfCarouselListener != null) {
                    pdfCarouselListener.onPdfLoaded(pdfItems.size() - (pageCount - position));
                } else {
                    int pdfCount = pdfItems != null ? pdfItems.size() : 0;
                    EventBus.getDefault().post(new ImageCarouselEvent(position, getPageCount() - pdfCount, ImageCarouselWithEffect.this));
                }
            }
        }

        public void onPageSelected(int position) {
            // The indicators are one-based, so position 2 shows "3/total".
            setPageNo(position + 1);


            // pdfItems.size() - (pageCount - position) equals position minus the number of image
            // pages; with 5 pages and 2 PDFs, position 4 gives 2 - 1 = 1.
            if (pdfItems != null && (pageCount - pdfItems.size()) <= position && pdfCarouselListener != null) {
                pdfCarouselListener.onPdfLoaded(pdfItems.size() - (pageCount - position));
            } else {
                int pdfCount = pdfItems != null ? pdfItems.size() : 0;
                // If no PDF listener is set, PDF positions also fall through to this post.
                EventBus.getDefault().post(new ImageCarouselEvent(position, getPageCount() - pdfCount, ImageCarouselWithEffect.this));
            }
        }
    };

    private static final class IndicatorRunnable implements Runnable {
        private WeakReference effectRef;

        public IndicatorRunnable(ImageCarouselWithEffect view) {
            this.effectRef = new WeakReference(view);
        }

        public void run() {
        }
    }

    private static final class IndicatorHandler extends Handler {
        /**
         * Weak, so pending messages do not keep the carousel alive; after it is collected, get
         * returns null and messages are ignored.
         */
        private WeakReference effectRef;

        public IndicatorHandler(ImageCarouselWithEffect view) {
            this.effectRef = new WeakReference(view);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageCarouselWithEffect view = (ImageCarouselWithEffect) this.effectRef.get();
            if (view != null && msg.what == 1) {
                view.pageNumberIndicator.setVisibility(View.GONE);
            }
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        /**
         * Copy of the outer flat flag taken at construction, whereas compact is read live from the
         * outer view.
         */
        private boolean flat;

        public ImagePagerAdapter(Context c, boolean flat) {
            this.context = c;
            this.flat = flat;
        }

        /**
         * Removes whatever instantiateItem returned, which in every branch is the page view it
         * added to the container.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public int getCount() {
            return getPageCount();
        }

        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a fresh inflation of the item layout; each branch below attaches it
            // with its own layout params.
            View view = LayoutInflater.from(this.context).inflate(ResourceIds2.carouselItemLayout, container, false);
            view.setTag(position);

            // Gives standard carousel pages a shrunken starting scale, which the transformer from
            // setupPageTransformer overwrites whenever it transforms the page.
            if (!compact && !flat) {
                view.setScaleX(0.6f);
                view.setScaleY(0.8f);
            }
            FrameLayout mainImageLayout = view.findViewById(ResourceIds.mainImageLayout);
            ImageView imageView = view.findViewById(ResourceIds.itemImageView);
            if (flat) {
                imageView.setVisibility(GONE);
            }
            // PDF pages come after the image pages
            if (pdfItems != null && (pageCount - pdfItems.size()) <= position) {
                // Uses the device display metrics rather than this view's; PDF pages take half the
                // screen height, so 1920 px gives 960 px.
                Resources resources = Resources.getSystem();

                float screenHeight = resources.getDisplayMetrics().heightPixels;

                // Converts the pager position to a PDF index by subtracting the number of image
                // pages.
                mainImageLayout.addView(createPdfPage(position - (pageCount - pdfItems.size()), imageView));

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) screenHeight / 2);
                mainImageLayout.setLayoutParams(layoutParams);
                container.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, (int) screenHeight / 2);
                return view;

            } else if (imageListener != null) {
                if (!gifMode) {
                    if (useTouchImage) {
                        // The zoomable TouchImageView takes the drawee's place in the inflated
                        // page, under a GIF view, and the listener fills it.
                        TouchImageView touchImage = new TouchImageView(context);
                        container.addView(view);
                        // The page is attached before its children are added. The image goes at
                        // index 0, under the GIF view at index 1, because a FrameLayout draws
                        // later children on top.
                        mainImageLayout.addView(touchImage, 0);
                        mainImageLayout.addView(new GifImageView(context), 1);
                        imageListener.setImageForPosition(position, touchImage, mainImageLayout);
                    } else {

                        SimpleDraweeView imageViewf = new com.facebook.drawee.view.SimpleDraweeView(context);
                        GifImageView gif = new GifImageView(context);
                        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        pageParams.gravity = Gravity.CENTER;
                        // Only the drawee branch and the GIF-mode branch cache their image view by
                        // position.
                        cachedViews.put(position, imageViewf);
                        container.addView(view, pageParams);
                        mainImageLayout.addView(imageViewf, 0);
                        FrameLayout.LayoutParams gifParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        gifParams.gravity = Gravity.CENTER;
                        mainImageLayout.addView(gif, 1, gifParams);
                        imageListener.setImageForPosition(position, imageViewf, mainImageLayout);
                    }
                } else {
                    // GIF mode always uses FrescoImageView, whatever useTouchImage says.
                    FrescoImageView imageViewf = new FrescoImageView(context);
                    GifImageView gif = new GifImageView(context);
                    FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    pageParams.gravity = Gravity.CENTER;
                    cachedViews.put(position, imageViewf);
                    // Unlike the drawee branch, the page is attached with plain MATCH_PARENT sizes
                    // and no centred gravity.
                    container.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                    mainImageLayout.addView(imageViewf, 0);
                    FrameLayout.LayoutParams gifParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    gifParams.gravity = Gravity.CENTER;
                    mainImageLayout.addView(gif, 1, gifParams);
                    imageListener.setImageForPosition(position, imageViewf, mainImageLayout);

                }
                // Flat and compact image pages are made to fill their parent; flat also hides the
                // inflated item image.
                if (flat || compact) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    mainImageLayout.setLayoutParams(layoutParams);
                    if (flat && imageView != null) {
                        imageView.setVisibility(GONE);
                    }
                }
                return view;
            } else if (viewListener != null) {
                // Used only when no ImageListener is set; the returned view replaces the inflated
                // item, which is neither attached nor returned.
                View newView = viewListener.setViewForPosition(position);
                if (newView == null) {
                    throw new RuntimeException("View can not be null for position " + position);
                }
                container.addView(newView);
                return newView;
            } else {
                // Every non-PDF page needs one of the two listeners, so building such a page
                // without either throws.
                throw new RuntimeException("View must set " + ImageListener.class.getSimpleName() + " or " + ViewListener.class.getSimpleName() + ".");
            }
        }

        private FrameLayout createPdfPage(final int position, ImageView imageView) {
            // Wraps the PDF view in its own FrameLayout, which instantiateItem adds into
            // mainImageLayout.
            FrameLayout root = new FrameLayout(context);
            PdfRenderView pdfRenderView = new PdfRenderView(context);
            // Loading starts as soon as the page is built, so PDF pages kept offscreen as
            // neighbours load early too.
            pdfRenderView.loadPdf(pdfItems.get(position).getUrl(), true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            root.addView(pdfRenderView, 0);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // Clicks are taken on the inflated item image view, not on the PDF view, and report
            // the URL at the captured PDF index.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pdfCarouselListener != null) {
                        pdfCarouselListener.onPdfClicked(pdfItems.get(position).getUrl());
                    }
                }
            });
            return root;
        }

        /**
         * Identity comparison works because instantiateItem returns the page view itself as the
         * key.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }

    public ImageCarouselWithEffect(Context context) {
        super(context);
        initView(context, null);
    }

    public ImageCarouselWithEffect(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ImageCarouselWithEffect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Chosen from isLms, so the styled attributes must be read before this is called.
     */
    private int getLayout() {
        if (isLms) {
            return ResourceIds2.lmsCarouselLayout;
        } else {
            return ResourceIds2.carouselLayout;
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        // In the layout editor nothing is inflated, so every view field stays null.
        if (isInEditMode()) {
            return;
        }
        // Missing attributes default to false, which gives the standard layout with drawee images
        // and the scaling transformer.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.styleableGroup, 0, 0);
        try {
                useTouchImage = typedArray.getBoolean(StyleableAttrs.styleableUseTouchImage, false);
                isLms = typedArray.getBoolean(StyleableAttrs.styleableIsLms, false);
                flat = typedArray.getBoolean(StyleableAttrs.styleableFlat, false);
                compact = typedArray.getBoolean(StyleableAttrs.styleableCompact, false);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if a read throws.
            typedArray.recycle();
        }
        // Inflates into this FrameLayout and attaches the result, so the findViewById calls below
        // search the inflated children.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        this.viewPager = (ExtendedViewPager) findViewById(ResourceIds.viewPager);
        // Flat mode turns the pager's isLms setting off even inside the LMS layout.
        this.viewPager.isLms(isLms && !flat);
        this.rotateDownloadIndicator = (TextView) findViewById(ResourceIds.rotateDownloadIndicator);
        this.pageNumberIndicator = (TextView) findViewById(ResourceIds.pageNumberIndicator);
        this.leftArrow = findViewById(ResourceIds.leftArrow);
        this.rightArrow = findViewById(ResourceIds.rightArrow);
        this.rotateToolView = (LinearLayout) findViewById(ResourceIds.rotateToolView);
        this.viewPager.addOnPageChangeListener(this.onPageChangeListener);
        this.tabLayout = (TabLayout) findViewById(ResourceIds.tabLayout);
        // tabLayoutCv is still null during construction, so here the layout's own tabLayout is
        // attached; setTabLayoutCv can attach an external one later.
        if ((this.tabLayoutCv != null) && (this.viewPager != null)) {
            this.tabLayoutCv.setupWithViewPager(this.viewPager, true);
        } else if ((this.tabLayout != null) && (this.viewPager != null)) {
            this.tabLayout.setupWithViewPager(this.viewPager, true);
        }
        // The arrows are optional in the layouts; when they are present, each one steps one page
        // through onSwipeClicked.
        if (this.rightArrow != null) {
            this.rightArrow.setOnClickListener(view -> {
                onNextClicked(view);
            });
        }
        if (this.leftArrow != null) {
            this.leftArrow.setOnClickListener(view -> {
                onPreviousClicked(view);
            });
        }
        // LMS layouts show the page-number indicator and hide the rotate/download one; other
        // layouts do the reverse.
        if (isLms) {
            this.rotateDownloadIndicator.setVisibility(View.GONE);
        } else {
            this.pageNumberIndicator.setVisibility(View.GONE);
        }
    }

    private void onNextClicked(View v) {
        onSwipeClicked(true);
    }

    private void onPreviousClicked(View v) {
        onSwipeClicked(false);
    }

    /**
     * Rebuilds the pager from scratch, because setting a new adapter drops the existing pages and
     * every page is created again.
     */
    private void setData(int position) {
        this.currentPosition = position;
        // The transformer is set before the adapter. It sets an offscreen limit of 5, which the
        // lines below lower to 1 whenever there are pages.
        setupPageTransformer();
        ImagePagerAdapter adapter = new ImagePagerAdapter(getContext(), flat);
        this.viewPager.setAdapter(adapter);
        if (getPageCount() > 0) {
            this.viewPager.setOffscreenPageLimit(1);
            this.viewPager.setCurrentItem(position);
            setPageNo(position + 1);
        }
        // With one page or none, the built-in tabs are hidden.
        if (this.pageCount < 2 && this.tabLayout != null) {
            this.tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the same "n/total" text, such as "2/7", to both indicators whichever one is visible.
     */
    private void setPageNo(int pageNumber) {
        rotateDownloadIndicator.setText(pageNumber + "/" + getPageCount());
        pageNumberIndicator.setText(pageNumber + "/" + getPageCount());
        if (getPageCount() < 2)
            pageNumberIndicator.setVisibility(View.GONE);
    }

    public int getPageCount() {
        return pageCount;
    }


    public ArrayList<PdfItem> getPdfItems() {
        return this.pdfItems;
    }

    public void hideLeftRightArrow() {
        if (rightArrow != null)
            leftArrow.setVisibility(GONE);
        if (rightArrow != null)
            rightArrow.setVisibility(GONE);
    }

    public void hideRotateDownloadIndicatorButton() {
        rotateDownloadIndicator.setVisibility(GONE);
    }


    void setupPageTransformer() {
        if (!compact && !flat) {
            double margin = -0.23;
            // A negative margin of 23% of the screen width lets neighbouring pages overlap; a 1080
            // px screen gives (int) -248.4 = -248 px.
            int pageMargin = (int) (getResources().getDisplayMetrics().widthPixels * margin);

            viewPager.setPageMargin(pageMargin);
            viewPager.setOffscreenPageLimit(5);
            viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    // At the centre (position 0) a page is 0.9 by 0.9 at full alpha; one page away
                    // it is 0.5 wide, 0.8 tall and half transparent.
                    view.setScaleX(0.9f - Math.abs(0.40f * position));
                    view.setScaleY(0.9f - Math.abs(0.10f * position));
                    view.setAlpha(1f - Math.abs(position * .5f));
                }
            });
        } else {
            // Flat and compact carousels get no margin or transform and always hide the page
            // number.
            pageNumberIndicator.setVisibility(View.GONE);
        }

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Starts from the pager's current item, so swipes count, and clamps to 0 through pageCount - 1.
     */
    public void onSwipeClicked(boolean isForward) {
        if (viewPager != null && getPageCount() > 0) {
            // Lowers the offscreen limit to 1 before moving, so pages farther than one step from
            // the current page can be destroyed.
            this.viewPager.setOffscreenPageLimit(1);
            this.currentPosition = this.viewPager.getCurrentItem();
            if (isForward) {
                // Going forward at the last page, for example position 3 of 4, keeps the position
                // and calls setCurrentItem with the same item.
                if (this.currentPosition < (getPageCount() - 1)) {
                    this.currentPosition++;
                }
            } else if (this.currentPosition == 0) {
                return;
            } else {
                this.currentPosition--;
            }
            this.viewPager.setCurrentItem(currentPosition);
        }
    }

    public void setHideRotateTool(boolean hideRotateTool) {
        if (hideRotateTool) {
            if (rotateToolView != null) {
                rotateToolView.setVisibility(GONE);
            }
        } else {
            if (rotateToolView != null) {
                rotateToolView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The adapter reads this listener and gifMode each time it builds a page, so set them before
     * setPageCount for them to apply to the first pages.
     */
    public void setImageListener(ImageListener imageListener, boolean isGif) {
        this.imageListener = imageListener;
        this.gifMode = isGif;
    }

    /**
     * pageCount covers image and PDF pages together, and position is zero-based; each call
     * rebuilds the pager through setData.
     */
    public void setPageCount(int pageCount, int position) {
        this.pageCount = pageCount;
        setData(position);
    }

    public void setPdfCarouselListener(PdfCarouselListener pdfCarouselListener) {
        this.pdfCarouselListener = pdfCarouselListener;
    }

    /**
     * The list is stored, not copied, and is read whenever a page is built or changed; the PDF
     * position mapping assumes its size is counted in pageCount.
     */
    public void setPdfItems(ArrayList<PdfItem> pdfItems) {
        this.pdfItems = pdfItems;
    }

    public void setTabLayoutCv(TabLayout tabLayoutCv) {
        this.tabLayoutCv = tabLayoutCv;
        if (tabLayoutCv != null && viewPager != null) {
            tabLayoutCv.setupWithViewPager(viewPager, true);
            // The external tabs take over from the built-in tabLayout, which is hidden.
            tabLayout.setVisibility(GONE);
        }
    }
}
