/*
 * ImageView that tints its drawable from a tintColor attribute. initTint reads the attribute as a
 * color state list. applyTint turns the entry for the current drawable state into a color filter,
 * and drawableStateChanged reapplies it when the list varies by state. A view built with the
 * context-only constructor gets no tint.
 */
package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * Fixed at SRC_IN, so the tint color replaces the drawable's color while keeping its alpha.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context)
	{
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initTint(context, attrs, defStyle);
	}
	
	private void initTint(Context context, AttributeSet attrs, int defStyle)
	{
		if (context != null)
		{
			// A missing color resource leaves the view untinted instead of failing construction.
			try
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(
						context, attrs, R.styleable.TintableImageView, defStyle, 0);

				// A resource reference is resolved through AppCompatResources so color state lists
				// also work on older API levels; otherwise an inline color is read.
				int resourceId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
				this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_tintColor);

				a.recycle();

				this.applyTint();
			}
			catch (Resources.NotFoundException exception)
			{
			}
		}
	}

	private void applyTint()
	{
		if (this.tintList != null) {
			// A state with no matching color falls back to 0, which is fully transparent.
			setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		if (this.tintList != null && this.tintList.isStateful())
		{
			this.applyTint();
		}
	}
}
