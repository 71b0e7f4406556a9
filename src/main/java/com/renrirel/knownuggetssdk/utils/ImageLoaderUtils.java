/*
 * Static helpers that point Fresco drawee views at an image source and start the load. Most string
 * URLs first go through MediaUrlResolver.INSTANCE.rewriteUrl. Each loader follows the same path:
 * it sets placeholder, failure, retry or background drawables and a scale type on the view's
 * hierarchy. It then builds an ImageRequest, usually with progressive rendering plus optional
 * resize, rotation, blur or request-level options, and installs a new controller that reuses the
 * view's old one. Some loaders add a controller listener that logs decode quality, passes
 * ImageInfo to an ImageLoadListener, hands a Bitmap to a BitmapCallback, or resizes views once
 * layout has measured them. initFresco has to run before any loader builds a controller or uses
 * the image pipeline.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.datasource.DataSource;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.customViews.fresco.FrescoImageView;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor;
import com.facebook.drawee.drawable.ScalingUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for loading images into Fresco drawee views.
 */
public abstract class ImageLoaderUtils {

    /**
     * Load image with default settings
     */
    public static void loadImage(SimpleDraweeView imageView, String imageUrl) {
        // The raw URL is rewritten before parsing, as in most loaders here; only
        // loadImageWithRetry checks the rewritten value for null before Uri.parse.
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(imageUrl));
        // The placeholder is centre-cropped so it fills the view, while the final image is
        // fit-centred so its whole frame stays visible, letterboxed if the aspect ratios differ.
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER_CROP);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // Progressive rendering lets a progressive JPEG appear scan by scan as intermediate images
        // before the final one.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // Passing the current controller as the old controller lets Fresco reuse it rather than
        // allocate a new one; the new request replaces whatever the view showed before.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Load image with resize
     */
    public static void loadImageResized(SimpleDraweeView imageView, String imageUrl, int width, int height) {
        String url = MediaUrlResolver.INSTANCE.rewriteUrl(imageUrl);
        // Debug log of the requested decode size; the message has no separator before "h", e.g.
        // "w: 300h: 200".
        LogInstrumentation.d("imageUtils", "w: " + width + "h: " + height);
        Uri uri = Uri.parse(url);
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER_CROP);
        // Centre-crop fills the view, so parts of the image outside the view's aspect ratio are
        // cut off.
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        // ResizeOptions makes the pipeline decode at about the requested size instead of the
        // source size; a 4000x3000 source requested at 400x300 is decoded near 400x300, which
        // saves memory for small views.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .setProgressiveRenderingEnabled(true)
                .build();
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Load image with callback
     */
    public static void loadImageWithCallback(SimpleDraweeView imageView, String imageUrl,
                                              ImageLoadListener listener) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(imageUrl));
        // No placeholder is set here, so the view keeps whatever placeholder its hierarchy already
        // had.
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // The listener only acts on the final image; submit, intermediate, failure and release
        // callbacks are empty, so a failed load never reaches the caller's listener.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                        // The info is forwarded without a null check, so the listener must accept
                        // a null ImageInfo; intermediate progressive scans do not trigger it.
                        listener.onImageRenderSuccess((ImageInfo) imageInfo);
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .setAutoPlayAnimations(true)
                .build());
    }

    /**
     * Load image maybe resolved
     */
    public static void loadImageMaybeResolved(SimpleDraweeView imageView, String url, boolean shouldResolve) {
        // With shouldResolve false the string is parsed exactly as given, which suits URIs that
        // are already final.
        Uri uri = Uri.parse(shouldResolve ? MediaUrlResolver.INSTANCE.rewriteUrl(url) : url);
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER_CROP);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // Auto-play starts animated images such as GIF or animated WebP as soon as they are set,
        // with no further call from the caller.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Load image with URL resolved
     */
    public static void loadResolvedImage(SimpleDraweeView imageView, String url) {
        // Same as loadImageMaybeResolved with shouldResolve true: rewrite, default placeholder,
        // centre-crop, animations auto-play.
        loadImageMaybeResolved(imageView, url, true);
    }

    /**
     * Load placeholder resized
     */
    public static void loadPlaceholderResized(SimpleDraweeView placeHolder, String url, int width, int height) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        // Uses the media placeholder and leaves the placeholder's scale type as the hierarchy
        // already has it, unlike the loaders that pass CENTER_CROP.
        placeHolder.getHierarchy().setPlaceholderImage(DrawableIds.placeholderMedia);
        placeHolder.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // The decode is sized to width x height, and FIT_CENTER then scales that smaller bitmap to
        // fit the view without cropping.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        placeHolder.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(placeHolder.getController())
                .build());
    }

    /**
     * Load small thumbnail
     */
    public static void loadThumbnail(SimpleDraweeView thumbnail, String url) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        thumbnail.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER_CROP);
        thumbnail.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        // A fixed 50-pixel box: the image is decoded at about 50x50 and centre-cropped, so
        // thumbnails stay square and cheap in memory whatever the source size.
        final int LARGE_WH = 50;
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(LARGE_WH, LARGE_WH))
                .setProgressiveRenderingEnabled(true)
                .build();
        thumbnail.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(thumbnail.getController())
                .build());
    }

    /**
     * Load image with placeholder, failure and retry images; does nothing if the URL resolves to null
     */
    public static void loadImageWithRetry(SimpleDraweeView imageView, String url) {
        // The result is checked before parsing because Uri.parse does not accept null.
        String resolvedUrl = MediaUrlResolver.INSTANCE.rewriteUrl(url);
        if (resolvedUrl == null) {
            // An early return leaves the view untouched, so it keeps its previous image, hierarchy
            // drawables and controller.
            return;
        }
        Uri uri = Uri.parse(resolvedUrl);
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault);
        // The failure drawable replaces the placeholder when the load fails; the retry drawable is
        // shown instead while tap-to-retry is enabled.
        imageView.getHierarchy().setFailureImage(DrawableIds.failureDefault);
        imageView.getHierarchy().setRetryImage(DrawableIds.retryDefault);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // Tap-to-retry lets the user tap the retry image to submit the request again without
        // calling this method again.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .setTapToRetryEnabled(true)
                .build());
    }

    /**
     * Load URI
     */
    public static void loadUri(Uri uri, SimpleDraweeView image) {
        // The Uri is used exactly as passed, with no rewrite, so local content or file URIs work
        // as well as remote ones.
        image.getHierarchy().setPlaceholderImage(DrawableIds.placeholderMedia);
        image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        image.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(image.getController())
                .build());
    }

    /**
     * Initialize Fresco
     */
    public static void initFresco(Context context) {
        // Every exception from building the configs or initialising is printed and swallowed, so a
        // failure here leaves Fresco uninitialised and surfaces only when a later loader or
        // prefetch touches it.
        try {
            // The main disk cache is capped at 50,000,000 bytes, about 47.7 MiB; older entries are
            // evicted once that size is reached.
            DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                    .setMaxCacheSize(50000000L)
                    .build();

            // Downsampling lets ResizeOptions shrink images during decoding, which the resized
            // loaders and thumbnails rely on to keep decoded bitmaps small.
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                    .setDownsampleEnabled(true)
                    .setMainDiskCacheConfig(diskCacheConfig)
                    .build();

            // The guard makes repeated calls harmless: after the first successful call, later
            // configs are built and then discarded.
            if (!Fresco.hasBeenInitialized()) {
                Fresco.initialize(context, config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear image
     */
    public static void clearImage(SimpleDraweeView imageView) {
        // A null URI sets a request with no source, so the drawee shows only what its hierarchy
        // provides, such as the placeholder.
        imageView.setImageURI((Uri) null);
    }

    /**
     * Set resource image
     */
    public static void setResourceImage(SimpleDraweeView imageView, int drawableId) {
        // A res-scheme URI whose path is the decimal resource id is read by Fresco as a local
        // Android resource, so a drawable goes through the normal drawee pipeline.
        Uri resourceUri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(drawableId))
                .build();
        imageView.setImageURI(resourceUri);
    }

    /**
     * Resize SimpleDraweeView to match aspect ratio
     */
    public static void resizeToAspectRatio(SimpleDraweeView draweeView, int width, int height) {
        // Starting from MATCH_PARENT in both directions lets the next layout pass report the full
        // width the parent offers; the params are of ConstraintLayout type, which suits a
        // ConstraintLayout parent.
        draweeView.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The listener fires after each layout pass until it removes itself, which happens only
        // once the view has a positive measured width.
        draweeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with zero width are skipped and the listener stays registered, so
                // the resize waits until the view is actually measured.
                if (draweeView.getMeasuredWidth() > 0) {
                    // To ensure this listener is only called once
                    draweeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Calculate aspect ratio
                    float ratio = (float) width / (float) draweeView.getMeasuredWidth();
                    // Both branches set the height to height divided by ratio, which keeps the
                    // source aspect ratio at the measured width; e.g. width 1200, height 800,
                    // measured 600 gives ratio 2.0 and height 400.
                    if (width >= height) {
                        int h = Math.round(height / ratio);
                        // Set new height
                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                h
                        );
                        draweeView.setLayoutParams(params);
                        // FIT_CENTER keeps the whole image inside the newly sized box; when the
                        // box matches the aspect ratio it fills the box exactly.
                        draweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                        return;
                    }
                    // Portrait sources go through the same formula; e.g. width 600, height 900,
                    // measured 300 gives ratio 2.0 and height 450, so tall images can become
                    // taller than the screen.
                    int h = Math.round(height / ratio);
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            h
                    );
                    draweeView.setLayoutParams(params);
                    draweeView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                }
            }
        });
    }

    /**
     * Load image from URI; width and height are not applied
     */
    public static void loadUriResized(SimpleDraweeView imageView, Uri uri, int width, int height) {
        // The Uri is used as given, without rewriting, and the request carries no ResizeOptions,
        // so the image decodes at its source size.
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER_CROP);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Load image with blur background
     */
    public static void loadWithBlurBackground(SimpleDraweeView imageView, SimpleDraweeView backgroundImageView, String url, Boolean shouldResolve, ImageLoadListener listener) {
        // The URL is rewritten once, and the same string feeds both the blurred background request
        // and the main image request, so both fetch the same image.
        String resolvedUrl = MediaUrlResolver.INSTANCE.rewriteUrl(url);

        // Background blur effect
        ImageRequest backgroundRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(resolvedUrl))
                .setPostprocessor(new BlurPostProcessor(25, imageView.getContext(), 3))
                .build();
        // The background request runs the decoded bitmap through BlurPostProcessor with blur
        // radius 25 and 3 iterations before display; this controller's listener sizes the
        // background and, for portrait images, the main view too.
        backgroundImageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(backgroundRequest)
                .setOldController(backgroundImageView.getController())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                        // The final-image info supplies the source pixel width and height that all
                        // sizing below depends on.
                        ImageInfo image = (ImageInfo) imageInfo;
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        // Alpha 0 keeps the blurred background laid out but invisible; nothing in
                        // this method makes it visible again.
                        backgroundImageView.setAlpha(0.00f);
                        backgroundImageView.setLayoutParams(layoutParams);
                        // Sizing is deferred to a global layout listener because the measured
                        // width is only known after the MATCH_PARENT params have been applied and
                        // laid out.
                        backgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself only once the width is positive, but
                                // the sizing below runs on every pass, including passes made
                                // before that removal.
                                if (backgroundImageView.getMeasuredWidth() > 0) {
                                    backgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                LogInstrumentation.d("IMAGEINFOHEIGHT", "w: " + image.getWidth() + " mw: " + imageView.getMeasuredWidth() + " h: " + image.getHeight());
                                // Landscape or square images get a height derived from the
                                // background's measured width; e.g. 1600x900 at measured width 800
                                // gives ratio 2.0 and height 450.
                                if (image.getWidth() >= image.getHeight()) {
                                    int w = backgroundImageView.getMeasuredWidth();
                                    float ratio = (float) image.getWidth() / (float) w;
                                    int h = Math.round(image.getHeight() / ratio);
                                    // Set new height
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            (h)
                                    );
                                    backgroundImageView.setLayoutParams(params);
                                    // FIT_XY stretches the blurred bitmap to the computed box, so
                                    // any small rounding difference in height is absorbed by
                                    // stretching rather than by a gap.
                                    backgroundImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                                } else {
                                    // Resources.getSystem gives the full display height in pixels,
                                    // not the app window height.
                                    float screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                                    float halfScreenHeight = (screenHeight * 1.0f) / 2.0f;
                                    int newHeight = image.getHeight();
                                    // Heights are kept only between 1000 and half the screen; e.g.
                                    // with a 2400-pixel screen (half 1200), a height of 1100 stays
                                    // 1100, while 900 or 1500 becomes 1200.
                                    if ((newHeight > halfScreenHeight) || newHeight < 1000) {
                                        newHeight = (int) halfScreenHeight;
                                    }
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            newHeight
                                    );
                                    // A single centred FrameLayout params object is applied to
                                    // both views below, so the main image and its blurred
                                    // background share the same box.
                                    params.gravity = Gravity.CENTER;
                                    imageView.setLayoutParams(params);
                                    // FIT_CENTER keeps the whole portrait image visible inside the
                                    // clamped height, while FIT_XY stretches the background under
                                    // it.
                                    imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                                    backgroundImageView.setLayoutParams(params);
                                    backgroundImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                                }
                            }
                        });
                        // The caller is notified right after the layout listener is registered,
                        // before any layout pass runs, so view sizes may not yet be final when the
                        // listener fires.
                        listener.onImageRenderSuccess(image);
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .build());

        // Main image with dynamic size
        Uri uri = Uri.parse(resolvedUrl);
        // The loading placeholder is fit-centred, like the final image, so the placeholder is not
        // cropped while the main request runs.
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderLoading, ScalingUtils.ScaleType.FIT_CENTER);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        ImageRequest mainRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // This listener only resizes imageView; the caller's ImageLoadListener is reached only
        // through the background controller.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(mainRequest)
                .setOldController(imageView.getController())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                        ImageInfo image = (ImageInfo) imageInfo;
                        // Resetting to MATCH_PARENT first makes the next layout measure the full
                        // parent width, whatever height an earlier call set.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        imageView.setLayoutParams(layoutParams);
                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Unlike the background listener, sizing runs only after a
                                // positive width is measured, which avoids dividing by a zero
                                // width.
                                if (imageView.getMeasuredWidth() > 0) {
                                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    LogInstrumentation.d("IMAGEINFOHEIGHT", "w: " + image.getWidth() + " mw: " + imageView.getMeasuredWidth() + " h: " + image.getHeight());
                                    // Same sizing rule as the background: landscape or square
                                    // keeps the aspect ratio at the measured width, while portrait
                                    // clamps as in the background branch.
                                    if (image.getWidth() >= image.getHeight()) {
                                        int w = imageView.getMeasuredWidth();
                                        float ratio = (float) image.getWidth() / (float) w;
                                        int h = Math.round(image.getHeight() / ratio);
                                        // Set new height
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT,
                                                h
                                        );
                                        imageView.setLayoutParams(params);
                                        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                                    } else {
                                        float screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                                        float halfScreenHeight = (screenHeight * 1.0f) / 2.0f;
                                        int newHeight = image.getHeight();
                                        // With half the screen at 1200, a 1100-pixel image keeps
                                        // its height, and anything under 1000 or over 1200 becomes
                                        // 1200.
                                        if ((newHeight > halfScreenHeight) || newHeight < 1000) {
                                            newHeight = (int) halfScreenHeight;
                                        }
                                        // Set new height
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT,
                                                newHeight
                                        );
                                        imageView.setLayoutParams(params);
                                        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .build());
    }

    /**
     * Formats one line per decoded result: the wall-clock time, whether the result is final or
     * intermediate, and the three QualityInfo values.
     */
    private static void logImageDetails(QualityInfo qualityInfo, boolean isFinal) {
        // The pattern gives hours, minutes, seconds and milliseconds in the default time zone,
        // which is enough to order progressive scans of one load.
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

        // The quality value is the integer Fresco reports for the result; for progressive JPEGs it
        // rises with each intermediate scan until the final image.
        LogInstrumentation.d(
                "FRESO_IMAGE_TEST",
                String.format(
                        Locale.getDefault(),
                        "%s: %s, goodEnough=%b, fullQuality=%b, quality=%d\n\n",
                        dateFormat.format(new Date(System.currentTimeMillis())),
                        isFinal ? "final" : "intermediate",
                        qualityInfo.isOfGoodEnoughQuality(),
                        qualityInfo.isOfFullQuality(),
                        qualityInfo.getQuality()
                )
        );
    }

    /**
     * Load FrescoImageView with logging
     */
    public static void loadFrescoWithLogging(FrescoImageView frescoImageView, String media) {
        // This loader sets up the view the same way as loadWithQualityLog, but takes a
        // FrescoImageView instead of any drawee.
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(media));
        frescoImageView.getHierarchy()
                .setPlaceholderImage(DrawableIds.placeholderLoading);
        frescoImageView.getHierarchy()
                .setFailureImage(DrawableIds.failureLoading);
        frescoImageView.getHierarchy()
                .setRetryImage(DrawableIds.retryLoading);
        frescoImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // Tap-to-retry and the retry drawable work together: after a failure the retry image is
        // shown, and a tap submits the request again.
        frescoImageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(frescoImageView.getController())
                .setTapToRetryEnabled(true)
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id,
                                                @Nullable Object imageInfo,
                                                @Nullable Animatable animatable) {
                        // The null check guards the cast and getQualityInfo; a null info skips
                        // logging instead of throwing.
                        if (imageInfo != null) {
                            logImageQuality(((ImageInfo) imageInfo).getQualityInfo(), true);
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                        if (imageInfo != null) {
                            // Each progressive scan that reaches the view logs one intermediate
                            // line, so a single load can log several lines before its one final
                            // line.
                            logImageQuality(((ImageInfo) imageInfo).getQualityInfo(), false);
                        }
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .build());
    }

    /**
     * Package-private entry point used by the three quality-logging loaders; it forwards to the
     * private formatter unchanged.
     */
    static void logImageQuality(QualityInfo qualityInfo, boolean isFinal) {
        logImageDetails(qualityInfo, isFinal);
    }

    /**
     * Load rotated image
     */
    public static void loadRotatedImage(FrescoImageView imageView, String media, float rotation, boolean shouldResolve) {
        // shouldResolve chooses between the rewritten URL and the raw string, as in
        // loadImageMaybeResolved.
        Uri uri = Uri.parse(shouldResolve ? MediaUrlResolver.INSTANCE.rewriteUrl(media) : media);
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER_CROP);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // The float angle is truncated to int, e.g. 90.9 becomes 90, and forceRotation applies
        // that angle instead of any rotation taken from image metadata.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setRotationOptions(com.facebook.imagepipeline.common.RotationOptions.forceRotation((int) rotation))
                .setProgressiveRenderingEnabled(true)
                .build();
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Load base64 or URL image
     */
    public static void loadBase64OrUrl(FrescoImageView imageView, String urlString, boolean shouldResolve) {
        // The optional rewrite happens before the base64 check, so a rewritten URL is what gets
        // inspected.
        String url = shouldResolve ? MediaUrlResolver.INSTANCE.rewriteUrl(urlString) : urlString;
        Uri requestUri;
        // Any string containing "base64" counts as inline data; the payload is the text after the
        // first comma, e.g. "data:image/png;base64,AAAA" yields "AAAA", and with no comma indexOf
        // returns -1 so the whole string is kept.
        if (url.contains("base64")) {
            url = url.substring(url.indexOf(",") + 1);
            // The payload is written to a file by FileUtils.saveBase64Image using the view's
            // context, and the image is then loaded from that file's URI.
            File file = FileUtils.saveBase64Image(imageView.getContext(), url);
            requestUri = Uri.fromFile(file);
        } else {
            requestUri = Uri.parse(url);
        }
        // The request is built before the hierarchy is set, which is harmless because nothing
        // loads until the controller is installed at the end.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(requestUri)
                .setProgressiveRenderingEnabled(true)
                .build();
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderLoading, ScalingUtils.ScaleType.FIT_CENTER);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Load image from File
     */
    public static void loadImageFile(File file, SimpleDraweeView holder) {
        // A file URI lets the pipeline read the local file directly, with no URL rewrite.
        Uri uri = Uri.fromFile(file);
        holder.getHierarchy().setPlaceholderImage(DrawableIds.placeholderMedia);
        // FIT_XY stretches the image to the holder's bounds, so the aspect ratio is not kept.
        holder.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        holder.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(holder.getController())
                .build());
    }

    /**
     * Prefetch image to disk cache
     */
    public static void prefetchImage(String url, Context context) {
        // The rewritten URL is fetched into the disk cache only, with no view and no decoded
        // bitmap, so a later load of the same URL can be served from disk.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url)))
                .setProgressiveRenderingEnabled(true)
                .build();
        // Fresco.getImagePipeline relies on initFresco having already run.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.prefetchToDiskCache(request, context);
    }

    /**
     * Set default drawable
     */
    public static void setDefaultDrawable(SimpleDraweeView imageView) {
        // Same res-scheme URI form as setResourceImage, fixed to the default placeholder drawable.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(DrawableIds.placeholderDefault))
                .build();
        imageView.setImageURI(uri);
    }

    /**
     * Set default resource image
     */
    public static void setDefaultResourceImage(ImageView imageView) {
        // The ImageView parameter must actually be a SimpleDraweeView; any other ImageView fails
        // on the cast.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(DrawableIds.placeholderDefault))
                .build();
        ((SimpleDraweeView) imageView).setImageURI(uri);
    }

    /**
     * Load by resource
     */
    public static void loadResourceImage(SimpleDraweeView imageView, int resource) {
        // The builder is used only to produce the resource's source URI; setImageURI then builds
        // its own request, so no options on this request carry over.
        ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(resource).build();
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        imageView.setImageURI(request.getSourceUri());
    }

    /**
     * Load image with quality logging, tap to retry disabled
     */
    public static void loadWithQualityLogNoFade(SimpleDraweeView imageView, String url) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        // The placeholder is set from ColorIds.placeholderColor through the resource-id overload,
        // so the value must be a valid resource id.
        imageView.getHierarchy().setPlaceholderImage(ColorIds.placeholderColor);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        
        // Tap-to-retry is off and no failure or retry drawable is set, so a failed load shows
        // whatever the hierarchy falls back to.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(imageView.getController())
                .setTapToRetryEnabled(false)
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {}
                    
                    @Override
                    public void onFinalImageSet(String id,
                                                @Nullable Object imageInfo,
                                                @Nullable Animatable animatable) {
                        if (imageInfo != null) {
                            logImageQuality(((ImageInfo) imageInfo).getQualityInfo(), true);
                        }
                    }
                    
                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                        if (imageInfo != null) {
                            logImageQuality(((ImageInfo) imageInfo).getQualityInfo(), false);
                        }
                    }
                    
                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {}
                    
                    @Override
                    public void onFailure(String id, Throwable throwable) {}
                    
                    @Override
                    public void onRelease(String id) {}
                })
                .build());
    }
    
    /**
     * Load image with placeholder resource
     */
    public static void loadWithPlaceholderResource(SimpleDraweeView imageView, String url, int placeholderResId) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        // Any drawable resource id can be passed as the placeholder, and the final image is
        // stretched to the view by FIT_XY.
        imageView.getHierarchy().setPlaceholderImage(placeholderResId);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build());
    }

    /**
     * Load image with background drawable and a low resolution request
     */
    public static void loadWithFallback(SimpleDraweeView imageView, String url) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER);
        // The background drawable sits behind the placeholder and the image, so it shows through
        // transparent or letterboxed areas under FIT_CENTER.
        imageView.getHierarchy().setBackgroundImage(imageView.getContext().getResources().getDrawable(DrawableIds.backgroundDefault));
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();

        // The controller also issues a low-resolution request for the same URI and shows its
        // result until the main request's image arrives.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setLowResImageRequest(ImageRequest.fromUri(uri))
                .setOldController(imageView.getController())
                .build());
    }
    
    /**
     * Load image with resize and background drawable
     */
    public static void loadWithFallbackAndResize(SimpleDraweeView imageView, String url, int width, int height) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER);
        // Same background and placeholder setup as loadWithFallback; only the main request below
        // is resized.
        imageView.getHierarchy().setBackgroundImage(imageView.getContext().getResources().getDrawable(DrawableIds.backgroundDefault));
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        
        // The low-res request carries no ResizeOptions, while the main request is decoded at about
        // width x height.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setLowResImageRequest(ImageRequest.fromUri(uri))
                .setOldController(imageView.getController())
                .setAutoPlayAnimations(true)
                .build());
    }
    
    /**
     * Load rounded corner image; the placeholder depends on cornerRadius being zero
     */
    public static void loadRoundedImage(SimpleDraweeView imageView, String url, int cornerRadius, Context context) {
        String resolvedUrl = MediaUrlResolver.INSTANCE.rewriteUrl(url);
        // cornerRadius only selects the placeholder: 0 gives the media placeholder and any other
        // value gives the default one.
        int roundedCornerDrawable = (cornerRadius == 0) ? DrawableIds.placeholderMedia : DrawableIds.placeholderDefault;
        
        // Corners are rounded with a fixed radius of 6 pixels.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(6f);
        // A new hierarchy replaces the view's existing one, dropping any earlier placeholder,
        // failure image or rounding; the drawables set below apply to this new hierarchy.
        imageView.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).setRoundingParams(roundingParams).build());
        
        Uri uri = Uri.parse(resolvedUrl);
        imageView.getHierarchy().setPlaceholderImage(roundedCornerDrawable);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build());
    }
    
    /**
     * Load image with delayed bitmap callback
     */
    public static void loadWithDelayedBitmap(SimpleDraweeView imageView, String url, 
                                              BitmapCallback bitmapCallback, Context context) {
        // Only the scale type is set, so the view keeps its existing placeholder.
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // HIGH priority and the FULL_FETCH lowest level allow a network fetch; the same request
        // object serves both the direct pipeline fetch and the controller.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build();
        
        // This fetch starts right away and runs alongside the controller's own load of the same
        // request, giving a DataSource that is read later for the Bitmap.
        final DataSource dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);
        
        // The controller shows the image in the view, and its final-image callback triggers
        // reading the separately fetched bitmap.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(imageView.getController())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {}
                    
                    @Override
                    public void onFinalImageSet(final String id,
                                                @Nullable final Object imageInfo,
                                                @Nullable Animatable animatable) {
                        // The read is posted 300 ms after the final image is set, on the main
                        // looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // CallerThreadExecutor delivers the subscriber callbacks on
                                    // the posting thread, the main thread, and the callback is
                                    // reached only for a non-null bitmap.
                                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                        @Override
                                        public void onNewResultImpl(@Nullable Bitmap bitmap) {
                                            if (bitmap != null) {
                                                bitmapCallback.onBitmap(bitmap);
                                            }
                                        }
                                        
                                        @Override
                                        public void onFailureImpl(DataSource source) {
                                        }
                                    }, com.facebook.common.executors.CallerThreadExecutor.getInstance());
                                } finally {
                                    // The DataSource is closed in the finally block once subscribe
                                    // returns, whether or not subscribe threw.
                                    if (dataSource != null) {
                                        dataSource.close();
                                    }
                                }
                            }
                        }, 300L);
                    }
                    
                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {}
                    
                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {}
                    
                    @Override
                    public void onFailure(String id, Throwable throwable) {}
                    
                    @Override
                    public void onRelease(String id) {}
                })
                .setAutoPlayAnimations(true)
                .build());
    }

    /**
     * Load image with callback and centered placeholder
     */
    public static void loadCenteredImageWithCallback(SimpleDraweeView imageView, String imageUrl,
                                                     ImageLoadListener listener) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(imageUrl));
        // The placeholder is drawn unscaled and centred, and the final image is fit-centred;
        // otherwise this matches loadImageWithCallback.
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                        // Only the final image reaches the listener, cast without a null check, as
                        // in loadImageWithCallback.
                        listener.onImageRenderSuccess((ImageInfo) imageInfo);
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .setAutoPlayAnimations(true)
                .build());
    }
    
    /**
     * Load thumbnail with different scale type
     */
    public static void loadSmallThumbnail(SimpleDraweeView thumbnail, String url) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        thumbnail.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER);
        thumbnail.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        // An 80-pixel box decodes at about 80x80 and FIT_XY stretches that to the view, so a
        // non-square source is distorted rather than cropped.
        final int LARGE_WH = 80;
        
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(LARGE_WH, LARGE_WH))
                .setProgressiveRenderingEnabled(true)
                .build();
        
        thumbnail.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(thumbnail.getController())
                .build());
    }
    
    /**
     * Load image with border
     */
    public static void loadWithBorder(SimpleDraweeView imageView, String url, boolean roundRectangle) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        imageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.CENTER);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        
        // A 4 dp corner radius is converted to pixels by UIUtils.dp2px, so the rounding looks the
        // same across screen densities.
        RoundingParams params = RoundingParams.fromCornersRadius(UIUtils.dp2px(imageView.getResources(), 4.0F));
        // A 2-pixel border in the fixed colour #D9DDDD is drawn along the rounded outline.
        params.setBorder(Color.parseColor("#D9DDDD"), 2.0F);
        // Turning off circle rounding makes the corner radius, not a full circle, shape the
        // border.
        params.setRoundAsCircle(false);
        // The rounding is set on the existing hierarchy, so previously configured drawables stay
        // in place, unlike loadRoundedImage.
        imageView.getHierarchy().setRoundingParams(params);
        
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build());
    }
    
    /**
     * Load image fill parent
     */
    public static void loadImageFillParent(SimpleDraweeView previewImageView, String previewUrl, Boolean shouldResolve) {
        // The preview URL is always rewritten, and loading uses the loading placeholder with
        // fit-centre scaling.
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(previewUrl));
        previewImageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderLoading, ScalingUtils.ScaleType.FIT_CENTER);
        previewImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        previewImageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(previewImageView.getController())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                        // Once the final image is set, the view gets MATCH_PARENT FrameLayout
                        // params, which assume a FrameLayout parent and undo any fixed size
                        // applied earlier.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        previewImageView.setLayoutParams(layoutParams);
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .build());
    }
    
    /**
     * Load image with optional size
     */
    public static void loadWithOptionalSize(SimpleDraweeView previewImageView, String previewUrl, Long previewWidth, Long previewHeight) {
        // The rewritten URL is parsed before the optional sizing step.
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(previewUrl));
        // Both sizes must be present for a pre-sizing pass; Math.toIntExact throws
        // ArithmeticException if either value falls outside the int range.
        if (previewWidth != null && previewHeight != null) {
            resizeToAspectRatio(previewImageView, Math.toIntExact(previewWidth), Math.toIntExact(previewHeight));
        }
        // The loading placeholder is stretched with FIT_XY so it fills the pre-sized box while the
        // image loads.
        previewImageView.getHierarchy().setPlaceholderImage(DrawableIds.placeholderLoading, ScalingUtils.ScaleType.FIT_XY);
        previewImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        previewImageView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(previewImageView.getController())
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                        // The decoded ImageInfo supplies the actual pixel size, which may differ
                        // from the supplied preview size.
                        ImageInfo image = (ImageInfo) imageInfo;
                        // The second resize runs only when sizes were supplied, so views without
                        // them keep the params they already had.
                        if (previewWidth != null && previewHeight != null) {
                            // Re-running resizeToAspectRatio with the decoded width and height
                            // corrects the box if the supplied preview sizes were inaccurate.
                            resizeToAspectRatio(previewImageView, image.getWidth(), image.getHeight());
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .build());
    }
    
    /**
     * Load image with quality logging
     */
    public static void loadWithQualityLog(SimpleDraweeView holder, String url) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        // The loading-set placeholder, failure and retry drawables match loadFrescoWithLogging, so
        // both loaders look the same on failure.
        holder.getHierarchy().setPlaceholderImage(DrawableIds.placeholderLoading);
        holder.getHierarchy().setFailureImage(DrawableIds.failureLoading);
        holder.getHierarchy().setRetryImage(DrawableIds.retryLoading);
        holder.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // Tap-to-retry, auto-played animations and quality logging for every intermediate and
        // final result are combined here.
        holder.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(true)
                .setOldController(holder.getController())
                .setTapToRetryEnabled(true)
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id,
                                                @Nullable Object imageInfo,
                                                @Nullable Animatable animatable) {
                        // The null check guards the cast before the final quality line is logged.
                        if (imageInfo != null) {
                            logImageQuality(((ImageInfo) imageInfo).getQualityInfo(), true);
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                        if (imageInfo != null) {
                            // Each progressive scan that reaches the view logs one intermediate
                            // line with isFinal false.
                            logImageQuality(((ImageInfo) imageInfo).getQualityInfo(), false);
                        }
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .build());
    }
    
    /**
     * Load image with placeholder and FIT_XY scaling, tap to retry enabled
     */
    public static void loadImageWithFade(SimpleDraweeView image, String url) {
        Uri uri = Uri.parse(MediaUrlResolver.INSTANCE.rewriteUrl(url));
        // The placeholder is fit-centred, while the final image is stretched with FIT_XY to the
        // view's bounds.
        image.getHierarchy().setPlaceholderImage(DrawableIds.placeholderDefault, ScalingUtils.ScaleType.FIT_CENTER);
        image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        
        // Tap-to-retry is on, but no retry drawable is set here, so the retry visual comes from
        // whatever the hierarchy already has.
        image.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(image.getController())
                .setTapToRetryEnabled(true)
                .setAutoPlayAnimations(true)
                .build());
    }

    /**
     * Interface for image render callback
     */
    public interface ImageLoadListener {
        /**
         * Called from onFinalImageSet by loadImageWithCallback, loadCenteredImageWithCallback and
         * the background controller of loadWithBlurBackground; the argument can be null, and
         * failures never call it.
         */
        void onImageRenderSuccess(ImageInfo imageInfo);
    }
    
    /**
     * Interface for bitmap callback
     */
    public interface BitmapCallback {
        /**
         * loadWithDelayedBitmap calls this only with a non-null bitmap, on the main thread, about
         * 300 ms after the final image is set.
         */
        void onBitmap(@Nullable Bitmap bitmap);
    }
}
