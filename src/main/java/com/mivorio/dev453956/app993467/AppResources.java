package com.mivorio.dev453956.app993467;

import android.content.Context;

/**
 * Resource ids and names the screens use for share texts and analytics labels.
 */
class AppResources
{
	static int getDefaultTitleResId(Context context) {
		return R.string.app_name;
	}

	/**
	 * The string of the given id, or the application's label when the id is not a string.
	 */
	static String getAppName(Context context, int resId) {
		if (resId > 0 && "string".equals(context.getResources().getResourceTypeName(resId))) {
			return context.getString(resId);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/**
	 * The title string of the screen class, "&lt;SimpleName&gt;_activity_title", or 0.
	 */
	static int getAnalyticsId(Context context, String className) {
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		return context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
	}

	/**
	 * The string of the given id, or "" for 0 or -1.
	 */
	static String getResourceName(Context context, int resId) {
		return resId > 0 ? context.getString(resId) : "";
	}
}
