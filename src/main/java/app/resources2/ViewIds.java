package app.resources2;

/**
 * Holds fifteen static int view ids, viewId1 to viewId15, in ascending value order; none are
 * final, so callers may reassign them.
 */
public abstract class ViewIds {
    public static int viewId1 = 2131362199;
    public static int viewId2 = 2131362231;
    public static int viewId3 = 2131362232;
    public static int viewId4 = 2131362477;
    public static int viewId5 = 2131362552;
    public static int viewId6 = 2131362890;
    public static int viewId7 = 2131363147;
    public static int viewId8 = 2131363273;
    public static int viewId9 = 2131363324;
    public static int viewId10 = 2131363347;
    public static int viewId11 = 2131363409;
    public static int viewId12 = 2131363771;
    public static int viewId13 = 2131364440;
    public static int viewId14 = 2131364497;
    public static int viewId15 = 2131364500;
}
