package com.renrirel.knownuggetssdk;

/**
 * Resource ids from a second range, starting 2131623936. They follow the same non-final static int
 * pattern as ResourceIds2.
 */
public abstract class ResourceIdsGroupB {

	public static int a = 2131623936;
	public static int b = 2131623937;
	public static int c = 2131623939;

	// Read by name in AllShiftDetailView: its sort menu.
	public static int sort_menu = com.renrirel.knownuggetssdk.R.menu.all_shift_sort_menu;
}
