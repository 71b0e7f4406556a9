package com.renrirel.knownuggetssdk;

/**
 * Attribute resource ids, read as plain ints by the rest of the SDK.
 */
public abstract class AttrIds {
    // Read by name in the tasks part (TaskDetailView's add menu button).
    public static int fabOpen = com.renrirel.knownuggetssdk.R.anim.task_fab_open;
    public static int fabClose = com.renrirel.knownuggetssdk.R.anim.task_fab_close;
    // Read by name in the nugget detail part; the resources are in res/ (layouts, *_detail.xml).
    public static int forwardEnter = com.renrirel.knownuggetssdk.R.anim.detail_forward_enter;
    public static int forwardExit = com.renrirel.knownuggetssdk.R.anim.detail_forward_exit;
    public static int backwardEnter = com.renrirel.knownuggetssdk.R.anim.detail_backward_enter;
    public static int backwardExit = com.renrirel.knownuggetssdk.R.anim.detail_backward_exit;
    public static int forward_enter = com.renrirel.knownuggetssdk.R.anim.detail_forward_enter;
    public static int forward_exit = com.renrirel.knownuggetssdk.R.anim.detail_forward_exit;
    public static int backward_enter = com.renrirel.knownuggetssdk.R.anim.detail_backward_enter;
    public static int backward_exit = com.renrirel.knownuggetssdk.R.anim.detail_backward_exit;

    /**
     * Fields are static but not final, so any code can reassign them at runtime.
     */
    public static int attrA = 2130772008;
    public static int attrB = 2130772009;
    public static int attrC = 2130772046;
    public static int attrD = 2130772047;
    public static int attrE = 2130772048;
    public static int attrF = 2130772049;
    public static int attrG = 2130772050;
    public static int attrH = 2130772051;

    // Read by name in ComplimentMacroHelper (s4 compl): the dialog's open transition.
    public static int enterAnim = android.R.anim.fade_in;
    public static int exitAnim = android.R.anim.fade_out;
}
