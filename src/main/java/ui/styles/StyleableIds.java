/*
 * Holds int constants and int arrays in public static fields, each set by a static initializer
 * block; the blocks run in textual order when the class is first initialized. The three mode
 * fields get 1, 2 and 3. Every array lists its values in strictly ascending order, so a new value
 * belongs at its sorted place. Several arrays repeat values found in others, so changing one
 * number may call for the same change elsewhere. No field is final, so any code can replace an
 * array or write into one.
 */
package ui.styles;

public abstract class StyleableIds {

    /**
     * modeOne, modeTwo and modeThree hold 1, 2 and 3 once the static block below has run.
     * unsetMode is never assigned, so it keeps Java's default of 0, which differs from all three.
     */
    public static int modeOne;
    public static int modeTwo;
    public static int modeThree;
    public static int unsetMode;

    static {
        modeOne = 1;
        modeTwo = 2;
        modeThree = 3;
    }

    /**
     * Holds 29 values. Six of them, 2130968917 through 2130968922, also appear in animAttrs, and
     * five appear again in toolbarAttrs, so an edit here may need matching edits there.
     */
    public static int[] themeAttrs;

    static {
        themeAttrs = new int[]{
                2130968683,
                2130968691,
                2130968692,
                2130968917,
                2130968918,
                2130968919,
                2130968920,
                2130968921,
                2130968922,
                2130968965,
                2130968993,
                2130968994,
                2130969044,
                2130969164,
                2130969172,
                2130969182,
                2130969183,
                2130969187,
                2130969208,
                2130969248,
                2130969381,
                2130969488,
                2130969555,
                2130969572,
                2130969573,
                2130969723,
                2130969727,
                2130969863,
                2130969876,
        };
    }

    ;

    /**
     * A single-value array; the same value, 16842931, also opens chipAttrs and menuAttrs.
     */
    public static int[] widthAttrs;

    static {
        widthAttrs = new int[]{
                16842931
        };
    }

    /**
     * Another single-value array; 16843071 appears in no other array here.
     */
    public static int[] heightAttrs;

    static {
        heightAttrs = new int[]{
                16843071
        };
    }

    /**
     * A zero-length array rather than null, so a caller can read its length of 0 or loop over it
     * without a null check.
     */
    public static int[] emptyAttrs;

    static {
        emptyAttrs = new int[]{};
    }

    /**
     * Six values; all but 2130968852 also occur in themeAttrs, in the same ascending order.
     */
    public static int[] toolbarAttrs;

    static {
        toolbarAttrs = new int[]{
                2130968683,
                2130968691,
                2130968852,
                2130969164,
                2130969727,
                2130969876,
        };
    }

    ;

    public static int[] tabAttrs;

    static {
        tabAttrs = new int[]{
                2130969070,
                2130969218,
        };
    }

    ;

    /**
     * Eight values. The first, 16842994, also sits in fontAttrs between 16842960 and 16842995.
     */
    public static int[] marginAttrs;

    static {
        marginAttrs = new int[]{
                16842994,
                2130968754,
                2130968755,
                2130969369,
                2130969370,
                2130969483,
                2130969660,
                2130969677
        };
    }

    ;

    /**
     * Six values. snackbarAttrs holds the same six in the same order, but as a separate array, so
     * writing into one leaves the other unchanged.
     */
    public static int[] paddingAttrs;

    static {
        paddingAttrs = new int[]{
                16843036,
                16843156,
                16843157,
                16843158,
                16843532,
                16843533
        };
    }

    ;

    /**
     * 16842960 recurs in searchAttrs, listAttrs and fontAttrs, and 16843161 recurs in insetAttrs
     * and avatarAttrs.
     */
    public static int[] gravityAttrs;

    static {
        gravityAttrs = new int[]{
                16842960,
                16843161
        };
    }

    ;


    /**
     * Four values. The first is the second value of gravityAttrs, and the other three run
     * consecutively from 16843849 to 16843851.
     */
    public static int[] insetAttrs;

    static {
        insetAttrs = new int[]{
                16843161,
                16843849,
                16843850,
                16843851
        };
    }

    ;

    /**
     * Four values: one small value followed by three large ones, the last two of which, 2130969861
     * and 2130969862, are consecutive.
     */
    public static int[] colorAttrs;

    static {
        colorAttrs = new int[]{
                16843033,
                2130969697,
                2130969861,
                2130969862
        };
    }

    ;


    /**
     * 16843074 also appears in titleAttrs at index 2; the other three run from 2130969856 to
     * 2130969858.
     */
    public static int[] textAttrs;

    static {
        textAttrs = new int[]{
                16843074,
                2130969856,
                2130969857,
                2130969858
        };
    }

    ;


    /**
     * Seven values. The first, 16842804, is also the first value of layoutAttrs.
     */
    public static int[] iconAttrs;

    static {
        iconAttrs = new int[]{
                16842804,
                16843117,
                16843118,
                16843119,
                16843120,
                16843666,
                16843667
        };
    }

    ;

    /**
     * Holds 22 values. Four of them, 2130969138, 2130969149, 2130969773 and 2130969828, are also
     * the last four values of stateAttrs.
     */
    public static int[] layoutAttrs;

    static {
        layoutAttrs = new int[]{
                16842804,
                2130968671,
                2130968672,
                2130968673,
                2130968674,
                2130968675,
                2130969024,
                2130969025,
                2130969026,
                2130969027,
                2130969029,
                2130969030,
                2130969031,
                2130969032,
                2130969048,
                2130969107,
                2130969138,
                2130969149,
                2130969279,
                2130969362,
                2130969773,
                2130969828

        };
    }

    ;



    /**
     * By far the longest array here. Runs such as 2130968580 to 2130968592 and 2130969957 to
     * 2130969966 are consecutive, but 2130968593 is skipped and appears in listAttrs instead.
     * 16842926 is shared with pickerAttrs, and 2130969182 with themeAttrs.
     */
    public static int[] buttonAttrs;

    static {
        buttonAttrs = new int[]{
                16842839,
                16842926,
                2130968580,
                2130968581,
                2130968582,
                2130968583,
                2130968584,
                2130968585,
                2130968586,
                2130968587,
                2130968588,
                2130968589,
                2130968590,
                2130968591,
                2130968592,
                2130968594,
                2130968595,
                2130968596,
                2130968597,
                2130968598,
                2130968599,
                2130968600,
                2130968601,
                2130968602,
                2130968603,
                2130968604,
                2130968605,
                2130968606,
                2130968607,
                2130968608,
                2130968609,
                2130968610,
                2130968611,
                2130968612,
                2130968616,
                2130968628,
                2130968629,
                2130968630,
                2130968631,
                2130968669,
                2130968725,
                2130968747,
                2130968748,
                2130968749,
                2130968750,
                2130968751,
                2130968757,
                2130968758,
                2130968794,
                2130968804,
                2130968865,
                2130968866,
                2130968867,
                2130968870,
                2130968871,
                2130968872,
                2130968873,
                2130968890,
                2130968892,
                2130968903,
                2130968932,
                2130968989,
                2130968990,
                2130968991,
                2130968996,
                2130969001,
                2130969036,
                2130969037,
                2130969040,
                2130969041,
                2130969043,
                2130969182,
                2130969201,
                2130969365,
                2130969366,
                2130969367,
                2130969368,
                2130969371,
                2130969372,
                2130969373,
                2130969374,
                2130969375,
                2130969376,
                2130969377,
                2130969378,
                2130969379,
                2130969521,
                2130969522,
                2130969523,
                2130969554,
                2130969556,
                2130969580,
                2130969583,
                2130969584,
                2130969585,
                2130969633,
                2130969636,
                2130969638,
                2130969639,
                2130969689,
                2130969690,
                2130969736,
                2130969796,
                2130969798,
                2130969799,
                2130969800,
                2130969802,
                2130969803,
                2130969804,
                2130969805,
                2130969816,
                2130969817,
                2130969881,
                2130969882,
                2130969884,
                2130969885,
                2130969939,
                2130969957,
                2130969958,
                2130969959,
                2130969960,
                2130969961,
                2130969962,
                2130969963,
                2130969964,
                2130969965,
                2130969966
        };
    }

    ;


    /**
     * One value, 2130968632, which no other array here holds.
     */
    public static int[] badgeAttrs;

    static {
        badgeAttrs = new int[]{
                2130968632
        };
    }

    ;

    /**
     * Five values; 16843173 also opens switchAttrs.
     */
    public static int[] dividerAttrs;

    static {
        dividerAttrs = new int[]{
                16843173,
                16843551,
                16844359,
                2130968633,
                2130969272
        };
    }

    ;

    /**
     * Four values; 2130968752 is here, while its neighbour 2130968753 sits in animAttrs.
     */
    public static int[] scrollAttrs;

    static {
        scrollAttrs = new int[]{
                16843015,
                2130968752,
                2130968759,
                2130968760,
        };
    }

    ;

    public static int[] cardAttrs;

    static {
        cardAttrs = new int[]{
                2130969271,
                2130969712
        };
    }

    ;


    /**
     * Seven values, led by the same 16842931 that widthAttrs holds alone.
     */
    public static int[] chipAttrs;

    static {
        chipAttrs = new int[]{
                16842931,
                2130969290,
                2130969291,
                2130969292,
                2130969341,
                2130969351,
                2130969352
        };
    }

    ;


    public static int[] sheetAttrs;

    static {
        sheetAttrs = new int[]{
                2130968646,
                2130968647,
                2130968701,
                2130968864,
                2130969028,
                2130969154,
                2130969688,
                2130969844
        };
    }

    ;

    /**
     * Eight consecutive values, 2130969139 through 2130969146.
     */
    public static int[] dialogAttrs;

    static {
        dialogAttrs = new int[]{
                2130969139,
                2130969140,
                2130969141,
                2130969142,
                2130969143,
                2130969144,
                2130969145,
                2130969146
        };
    }

    ;

    /**
     * Ten values; 2130969149 also appears in layoutAttrs and stateAttrs.
     */
    public static int[] progressAttrs;

    static {
        progressAttrs = new int[]{
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130969137,
                2130969148,
                2130969149,
                2130969150,
                2130969916
        };
    }

    ;


    /**
     * Twelve values, ending in the consecutive run 16844048 through 16844051.
     */
    public static int[] sliderAttrs;

    static {
        sliderAttrs = new int[]{
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };
    }

    ;


    /**
     * Two values; the first is shared with dividerAttrs.
     */
    public static int[] switchAttrs;

    static {
        switchAttrs = new int[]{
                16843173,
                16844052
        };
    }

    ;


    /**
     * Nine values. 16842927 also opens animAttrs, and 2130968994 also occurs in themeAttrs.
     */
    public static int[] tooltipAttrs;

    static {
        tooltipAttrs = new int[]{
                16842927,
                16842948,
                16843046,
                16843047,
                16843048,
                2130968994,
                2130968999,
                2130969438,
                2130969654
        };
    }

    ;

    /**
     * Four values, starting with the value that widthAttrs holds alone.
     */
    public static int[] menuAttrs;

    static {
        menuAttrs = new int[]{
                16842931,
                16842996,
                16842997,
                16843137
        };
    }

    ;


    /**
     * Two consecutive values, 16843436 and 16843437.
     */
    public static int[] spinnerAttrs;

    static {
        spinnerAttrs = new int[]{
                16843436,
                16843437
        };
    }

    ;


    /**
     * Six values; five of them, all but 16843232, also appear in listAttrs.
     */
    public static int[] searchAttrs;

    static {
        searchAttrs = new int[]{
                16842766,
                16842960,
                16843156,
                16843230,
                16843231,
                16843232
        };
    }

    ;


    /**
     * Holds 23 values. Its run 16843230 to 16843237 skips 16843232, the one value of searchAttrs
     * it lacks.
     */
    public static int[] listAttrs;

    static {
        listAttrs = new int[]{
                16842754,
                16842766,
                16842960,
                16843014,
                16843156,
                16843230,
                16843231,
                16843233,
                16843234,
                16843235,
                16843236,
                16843237,
                16843375,
                2130968593,
                2130968613,
                2130968615,
                2130968634,
                2130968916,
                2130969193,
                2130969194,
                2130969497,
                2130969651,
                2130969887
        };
    }

    ;



    /**
     * Nine values. 16842926 is shared with buttonAttrs, and 16843052 through 16843057 are
     * consecutive.
     */
    public static int[] pickerAttrs;

    static {
        pickerAttrs = new int[]{
                16842926,
                16843052,
                16843053,
                16843054,
                16843055,
                16843056,
                16843057,
                2130969561,
                2130969717
        };
    }

    ;


    /**
     * Three values; 16843126 is shared with fabAttrs.
     */
    public static int[] ratingAttrs;

    static {
        ratingAttrs = new int[]{
                16843126,
                16843465,
                2130969505
        };
    }

    ;


    /**
     * One value, 2130969706, which no other array here holds.
     */
    public static int[] stepperAttrs;

    static {
        stepperAttrs = new int[]{
                2130969706
        };
    }

    ;


    public static int[] carouselAttrs;

    static {
        carouselAttrs = new int[]{
                2130969508,
                2130969514
        };
    }

    ;


    /**
     * Seventeen values; 16842970 also appears in tintAttrs.
     */
    public static int[] navAttrs;

    static {
        navAttrs = new int[]{
                16842970,
                16843039,
                16843296,
                16843364,
                2130968845,
                2130968906,
                2130968982,
                2130969157,
                2130969196,
                2130969286,
                2130969577,
                2130969578,
                2130969631,
                2130969632,
                2130969722,
                2130969731,
                2130969945
        };
    }

    ;


    public static int[] headerAttrs;

    static {
        headerAttrs = new int[]{
                2130968914,
                2130969106,
                2130969155,
                2130969637
        };
    }

    ;


    /**
     * Five values; 2130969555 also appears in themeAttrs and animAttrs.
     */
    public static int[] fabAttrs;

    static {
        fabAttrs = new int[]{
                16842930,
                16843126,
                16843131,
                16843362,
                2130969555
        };
    }

    ;


    /**
     * Same six values, in the same order, as paddingAttrs; a change to either array does not reach
     * the other.
     */
    public static int[] snackbarAttrs;

    static {
        snackbarAttrs = new int[]{
                16843036,
                16843156,
                16843157,
                16843158,
                16843532,
                16843533
        };
    }

    ;


    /**
     * Holds only 16843161, the value shared by gravityAttrs and insetAttrs.
     */
    public static int[] avatarAttrs;

    static {
        avatarAttrs = new int[]{
                16843161
        };
    }

    ;



    /**
     * Fourteen values; 16843074 is shared with textAttrs.
     */
    public static int[] titleAttrs;

    static {
        titleAttrs = new int[]{
                16843044,
                16843045,
                16843074,
                2130969658,
                2130969691,
                2130969734,
                2130969735,
                2130969737,
                2130969850,
                2130969851,
                2130969852,
                2130969893,
                2130969900,
                2130969901
        };
    }

    ;


    /**
     * Sixteen values. 16842905 is absent from the run 16842901 to 16842907, and the last four
     * values are shared with layoutAttrs.
     */
    public static int[] stateAttrs;

    static {
        stateAttrs = new int[]{
                16842901,
                16842902,
                16842903,
                16842904,
                16842906,
                16842907,
                16843105,
                16843106,
                16843107,
                16843108,
                16843692,
                16844165,
                2130969138,
                2130969149,
                2130969773,
                2130969828
        };
    }

    ;


    /**
     * Thirty values, the most after buttonAttrs. 2130968917 through 2130968922 are shared with
     * themeAttrs.
     */
    public static int[] animAttrs;

    static {
        animAttrs = new int[]{
                16842927,
                16843072,
                2130968753,
                2130968853,
                2130968854,
                2130968917,
                2130968918,
                2130968919,
                2130968920,
                2130968921,
                2130968922,
                2130969381,
                2130969383,
                2130969430,
                2130969439,
                2130969485,
                2130969486,
                2130969555,
                2130969723,
                2130969725,
                2130969726,
                2130969863,
                2130969867,
                2130969868,
                2130969869,
                2130969870,
                2130969871,
                2130969872,
                2130969874,
                2130969875
        };
    }

    ;


    /**
     * Five values; 16842970 is shared with navAttrs.
     */
    public static int[] tintAttrs;

    static {
        tintAttrs = new int[]{
                16842752,
                16842970,
                2130969510,
                2130969513,
                2130969842
        };
    }

    ;


    public static int[] rippleAttrs;

    static {
        rippleAttrs = new int[]{
                16842964,
                2130968693,
                2130968694
        };
    }

    ;


    /**
     * Three values. 16842994 and 16842995 are consecutive, and 16842960 is shared with
     * gravityAttrs, searchAttrs and listAttrs.
     */
    public static int[] fontAttrs;

    static {
        fontAttrs = new int[]{
                16842960,
                16842994,
                16842995
        };
    }

    ;


}
