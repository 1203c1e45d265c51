/*
 * LinearLayout that reads a slide duration from its XML attributes and loads the R.anim.fade
 * animation when it is constructed. It also defines a parcelable SavedState that carries one
 * visibility int. A listener sets the panel to GONE when an animation it is attached to ends.
 */
package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Overwritten in the constructor from slideDuration.
	 */
	private int duration = 300;
	private boolean hidden = false;
	private Animation animation = null;

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray values = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// Falls back to 300 when the slideDuration attribute is absent.
		this.duration = values.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		values.recycle();

		this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The parcel constructor reads savedVisibility right after the base state, the same order
	 * writeToParcel writes it; changing one side alone corrupts restored state.
	 */
	static class SavedState extends BaseSavedState {
		int savedVisibility;

		private SavedState(Parcel in) {
			super(in);
			savedVisibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedVisibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}

	/**
	 * Hiding happens only when the animation ends, so the panel stays visible while the animation
	 * plays.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart(Animation animation)
		{

		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{

		}
	};
}
