package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and layout values read from resources.
 */
class ThemeUtils
{
	static boolean useAdaptiveGridColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_grid_columns);
	}

	static int getGridBaseWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.grid_base_width);
	}

	/**
	 * The resource a theme attribute points at (e.g. R.attr.toolbar_theme), or 0 when unset.
	 */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The primary text colour of a theme overlay style, as the toolbar's titles use it.
	 */
	static int resolveAttr(Context context, int resId) {
		TypedArray values = new ContextThemeWrapper(context, resId)
				.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, 0xffffffff);
		values.recycle();
		return color;
	}

	/**
	 * The colour at the screens' control opacity, alpha 0xdf (about 87%).
	 */
	static int resolveColor(int color) {
		return (color & 0x00ffffff) | 0xdf000000;
	}
}
