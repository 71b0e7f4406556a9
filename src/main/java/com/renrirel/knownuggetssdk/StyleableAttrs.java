/*
 * Republishes entries of the generated R.styleable class, along with literal id arrays and runs of
 * small int values, as public static fields. An array field names an attribute set. An int field
 * gives a position in one such array, as used with obtainStyledAttributes and the TypedArray it
 * returns. No field is final, so each value is set at class load but any caller can reassign it
 * later.
 */
package com.renrirel.knownuggetssdk;

public abstract class StyleableAttrs {
    // Read by name in BitesView (stories); the attributes are in res/values/attrs_stories.xml.
    public static int[] bitesViewAttrs = com.renrirel.knownuggetssdk.R.styleable.BitesView;
    /**
     * itemHeightAttr through itemTextColorAttr are positions inside bitesViewAttrs, so read them
     * from a TypedArray built with that array; against any other array they hit unrelated slots.
     */
    public static int itemHeightAttr = com.renrirel.knownuggetssdk.R.styleable.BitesView_bitesItemHeight;
    public static int itemWidthAttr = com.renrirel.knownuggetssdk.R.styleable.BitesView_bitesItemWidth;
    public static int circularAttr = com.renrirel.knownuggetssdk.R.styleable.BitesView_bitesCircular;
    public static int itemTextColorAttr = com.renrirel.knownuggetssdk.R.styleable.BitesView_bitesItemTextColor;
    // Read by name in the nugget detail screens (video, YouTube, text-image; s3 nuggetdetail).
    public static int[] ImageCarousel = com.renrirel.knownuggetssdk.R.styleable.ImageCarousel;
    /**
     * This and styleableIsLms both refer to an isLms attribute but index different arrays. This
     * one pairs only with ImageCarousel, the other only with styleableGroup.
     */
    public static int ImageCarousel_touchEnabled = com.renrirel.knownuggetssdk.R.styleable.ImageCarousel_touchEnabled;
    public static int ImageCarousel_isLms = com.renrirel.knownuggetssdk.R.styleable.ImageCarousel_isLms;
    /**
     * This array is the ImageCarouselWithEffect set; the four styleable* ints after it index into
     * it.
     */
    public static int[] styleableGroup = com.renrirel.knownuggetssdk.R.styleable.ImageCarouselWithEffect;
    public static int styleableUseTouchImage = com.renrirel.knownuggetssdk.R.styleable.ImageCarouselWithEffect_useTouchImage;
    public static int styleableIsLms = com.renrirel.knownuggetssdk.R.styleable.ImageCarouselWithEffect_isLms;
    public static int styleableFlat = com.renrirel.knownuggetssdk.R.styleable.ImageCarouselWithEffect_flat;
    public static int styleableCompact = com.renrirel.knownuggetssdk.R.styleable.ImageCarouselWithEffect_compact;

    // Read by name in the nugget detail part; the resources are in res/ (layouts, *_detail.xml).
    public static int[] cardButton = com.renrirel.knownuggetssdk.R.styleable.CardButton;
    /**
     * The four cardButton* ints index cardButton, so the colour, text, text size and text colour
     * come from one TypedArray.
     */
    public static int cardButtonBackgroundColor = com.renrirel.knownuggetssdk.R.styleable.CardButton_cardButtonBackgroundColor;
    public static int cardButtonText = com.renrirel.knownuggetssdk.R.styleable.CardButton_cardButtonText;
    public static int cardButtonTextSize = com.renrirel.knownuggetssdk.R.styleable.CardButton_cardButtonTextSize;
    public static int cardButtonTextColor = com.renrirel.knownuggetssdk.R.styleable.CardButton_cardButtonTextColor;
    public static int[] chatAudioPlayerView = com.renrirel.knownuggetssdk.R.styleable.ChatAudioPlayerView;
    /**
     * Indexes chatAudioPlayerView, not cardButton.
     */
    public static int chatAudioPlayerViewCompact = com.renrirel.knownuggetssdk.R.styleable.ChatAudioPlayerView_chatCompact;

    /**
     * Four literal ids in a mutable array; writing an element changes it for every reader of this
     * field.
     */
    public static int[] a = {2130968770, 2130969772, 2130969834, 2130969835};
    /**
     * With no initializer this starts at 0, so b through e form the run 0 to 3.
     */
    public static int b;
    public static int c = 1;
    public static int d = 2;
    public static int e = 3;

    /**
     * g is 0 by default and h through v count up from 1 to 15, sixteen consecutive values.
     */
    public static int g;
    public static int h = 1;
    public static int i = 2;
    public static int j = 3;
    public static int k = 4;
    public static int l = 5;
    public static int m = 6;
    public static int n = 7;
    public static int o = 8;
    public static int p = 9;
    public static int q = 10;
    public static int r = 11;
    public static int s = 12;
    public static int t = 13;
    public static int u = 14;
    public static int v = 15;
    /**
     * Sixteen ids; six of them also appear in styleableGroupD.
     */
    public static int[] styleableGroupF = {2130968638, 2130968670, 2130968992, 2130969105, 2130969212, 2130969214,
            2130969215, 2130969216, 2130969517, 2130969518, 2130969519, 2130969581, 2130969681, 2130969686, 2130969715,
            2130969716};
    public static int[] styleableGroupW = {2130969222};
    public static int[] styleableGroupY = {2130968834, 2130968835, 2130968836, 2130968837};
    public static int[] styleableGroupD = {16842948, 16842964, 2130968789, 2130969105, 2130969517, 2130969581,
            2130969686, 2130969715, 2130969716};
    public static int[] styleableGroupN = {2130968954};
    public static int[] styleableGroupP = {2130969230};
    /**
     * Because this field is named R, a bare R inside this class resolves to this int[] rather than
     * the generated resource class. That is why every lookup here spells out
     * com.renrirel.knownuggetssdk.R in full.
     */
    public static int[] R = {2130969176, 2130969652, 2130969655, 2130969659};
    public static int[] styleableGroupS = {2130969917};
    public static int[] styleableGroupT = {2130968578, 2130968684, 2130969566, 2130969567, 2130969568, 2130969634,
            2130969635};
    public static int[] styleableGroupU = {2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007,
            2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016,
            2130969017, 2130969018, 2130969019};
    /**
     * styleableGroupN0 and styleableGroupO0 start with the same two ids, but each array literal
     * creates its own array, so editing one leaves the other unchanged.
     */
    public static int[] styleableGroupN0 = {16843091, 16843104, 2130969103, 2130969104, 2130969226};
    public static int[] styleableGroupO0 = {16843091, 16843104, 16843110, 16843296, 2130969042, 2130969159,
            2130969177, 2130969863};
    public static int[] styleableGroupP0 = {2130969221, 2130969223, 2130969224, 2130969233};
    public static int[] styleableGroupU0b = {2130969232};
    public static int[] styleableGroupV0 = {2130968973, 2130968977, 2130968978, 2130968979, 2130969171, 2130969495,
            2130969640, 2130969877, 2130969878, 2130969954, 2130969955, 2130969956};
    public static int[] styleableGroupI0 = {2130968953};
    public static int[] styleableGroupK0 = {2130968952};
    public static int[] styleableGroupM0 = {2130969229};
    public static int[] styleableGroupO0b = {2130968868, 2130969661, 2130969911, 2130969912, 2130969913, 2130969914,
            2130969915};
    public static int[] styleableGroupP0b = {2130968838, 2130969231};
    public static int[] styleableGroupS0 = {2130969520};
    public static int[] styleableGroupU0b2 = {2130968827, 2130969240, 2130969265, 2130969267};
    public static int[] styleableGroupZ0 = {2130969946};
    public static int[] styleableGroupA1 = {2130969595};
    public static int[] styleableGroupC1 = {2130969051, 2130969531, 2130969532, 2130969674};
    /**
     * w0, x and z start at the default 0, then A, B and C take 1 to 3.
     */
    public static int w0;
    public static int x;
    public static int z;
    public static int A = 1;
    public static int B = 2;
    public static int C = 3;
    /**
     * E is 0 by default and F through M run 1 to 8.
     */
    public static int E;
    public static int F = 1;
    public static int G = 2;
    public static int H = 3;
    public static int I = 4;
    public static int J = 5;
    public static int K = 6;
    public static int L = 7;
    public static int M = 8;
    /**
     * x0 through H0 run 1 to 11, and unlike the runs above none of them is 0.
     */
    public static int x0 = 1;
    public static int y0 = 2;
    public static int z0 = 3;
    public static int A0 = 4;
    public static int B0 = 5;
    public static int C0 = 6;
    public static int D0 = 7;
    public static int E0 = 8;
    public static int F0 = 9;
    public static int G0 = 10;
    public static int H0 = 11;
    /**
     * Set to 0 explicitly, the same value that L0, N0, O, Q and T0 get by default.
     */
    public static int J0 = 0;
    public static int L0;
    public static int N0;
    public static int O;
    public static int Q;
    public static int Q0 = 0;
    public static int R0 = 1;
    public static int T0;
    /**
     * V is 0 by default and W through m0 count 1 to 17, eighteen values in all.
     */
    public static int V;
    public static int W = 1;
    public static int X = 2;
    public static int Y = 3;
    public static int Z = 4;
    public static int a0 = 5;
    public static int b0 = 6;
    public static int c0 = 7;
    public static int d0 = 8;
    public static int e0 = 9;
    public static int f0 = 10;
    public static int g0 = 11;
    public static int h0 = 12;
    public static int i0 = 13;
    public static int j0 = 14;
    public static int k0 = 15;
    public static int l0 = 16;
    public static int m0 = 17;
    /**
     * q0 to t0 run 0 to 3, and V0 to Y0 repeat 0 to 3.
     */
    public static int q0;
    public static int r0 = 1;
    public static int s0 = 2;
    public static int t0 = 3;
    public static int V0;
    public static int W0 = 1;
    public static int X0 = 2;
    public static int Y0 = 3;
    /**
     * b1 and d1 are both 0, and e1 to g1 follow at 1 to 3.
     */
    public static int b1 = 0;
    public static int d1 = 0;
    public static int e1 = 1;
    public static int f1 = 2;
    public static int g1 = 3;

    // Read by name in the feed part; the resources are in res/ (*_feed.xml, layouts, drawables).
    public static int NewPinnedView_isNewPinnedView = com.renrirel.knownuggetssdk.R.styleable.NewPinnedView_isNewPinnedView;
    /**
     * The RecyclerViewFeed_* values index RecyclerViewFeed and NewPinnedView_isNewPinnedView
     * indexes NewPinnedView. Declaring the arrays afterwards is harmless because each initializer
     * reads the generated R class, not these fields.
     */
    public static int RecyclerViewFeed_classification = com.renrirel.knownuggetssdk.R.styleable.RecyclerViewFeed_classification;
    public static int RecyclerViewFeed_isCompact = com.renrirel.knownuggetssdk.R.styleable.RecyclerViewFeed_isCompact;
    public static int[] NewPinnedView = com.renrirel.knownuggetssdk.R.styleable.NewPinnedView;
    public static int[] RecyclerViewFeed = com.renrirel.knownuggetssdk.R.styleable.RecyclerViewFeed;

    // Read by name in MyCoursesView (views/course/mycourses); the attribute is in res/values/strings_courses.xml.
    public static int[] myCoursesView = com.renrirel.knownuggetssdk.R.styleable.MyCoursesView;
    /**
     * Position of the course type attribute within myCoursesView.
     */
    public static int myCoursesViewCourseType = com.renrirel.knownuggetssdk.R.styleable.MyCoursesView_myCoursesCourseType;
    // Read by name in ComplimentListView (s4 compl).
    public static int[] complimentListView = com.renrirel.knownuggetssdk.R.styleable.ComplimentListView;
    /**
     * Position within complimentListView only; it is meaningless against any other array.
     */
    public static int complimentListViewIsReceived = com.renrirel.knownuggetssdk.R.styleable.ComplimentListView_isReceived;
}
