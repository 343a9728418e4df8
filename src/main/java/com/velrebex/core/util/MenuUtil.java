/*
 * Turns the menu id constants into menu labels from the app's string resources, read through the
 * given context so they follow its locale. An id outside 0 to 7 gives an empty string.
 */
package com.velrebex.core.util;

import android.content.Context;

import com.velrebex.core.R;

public class MenuUtil {

	/**
	 * These ids 0 to 7 are the only values getMenuText recognizes; a new entry needs both a
	 * constant here and a case in that switch.
	 */
	public static final int MENU_VISITORS_LIST = 0;
	public static final int MENU_INVITE = 1;
	public static final int MENU_ABOUT = 2;
	public static final int MENU_AVAILABILITY = 3;
	public static final int MENU_PROBLEM = 4;
	public static final int MENU_LOGOUT = 5;
	public static final int MENU_DASHBOARD = 6;
	public static final int MENU_MY_INFO = 7;

	public static String getMenuText(Context context, int menuType) {
		String menuText = "";
		// Unmatched ids fall through with the initial empty string rather than throwing.
		switch (menuType) {
			case MENU_VISITORS_LIST:
				menuText = context.getString(R.string.visitors_list);
				break;
			case MENU_INVITE:
				menuText = context.getString(R.string.integration);
				break;
			case MENU_ABOUT:
				menuText = context.getString(R.string.about);
				break;
			case MENU_AVAILABILITY:
				menuText = context.getString(R.string.configure_availability);
				break;
			case MENU_PROBLEM:
				menuText = context.getString(R.string.report_a_problem);
				break;
			case MENU_LOGOUT:
				menuText = context.getString(R.string.logout);
				break;
			case MENU_DASHBOARD:
				menuText = context.getString(R.string.dashboard_list);
				break;
			case MENU_MY_INFO:
				menuText = context.getString(R.string.my_info);
				break;
		}
		return menuText;
	}
}
