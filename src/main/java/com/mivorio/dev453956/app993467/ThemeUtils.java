package com.mivorio.dev453956.app993467;

import android.content.Context;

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
}
