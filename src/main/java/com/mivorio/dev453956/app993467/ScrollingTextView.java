/*
 * TextView that always reports itself focused, which keeps focus-dependent TextView behaviour such
 * as a marquee active.
 */
package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Passing on only the gained-focus case keeps TextView from reacting to losing focus.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Same rule for window focus: losing it never reaches TextView.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
