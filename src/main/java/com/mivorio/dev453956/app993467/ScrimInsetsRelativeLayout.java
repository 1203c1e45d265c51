package com.mivorio.dev453956.app993467;

import android.support.v4.view.ViewCompat;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Rect scrimBounds = new Rect();
    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so all three scrim layouts share the same
        // attribute. The scrim comes from scrimInsetForeground, and drawing stays off until
        // fitSystemWindows supplies insets.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_scrimInsetForeground);
        a.recycle();
        // Drawing is enabled once insets arrive in fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // For a 1080x1920 view with top 63 and bottom 126, the bands are 0..63 and 1794..1920. The
        // side bands span 63..1794, so corners are painted only once.
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrimDrawable != null)) {
            int saved = canvas.save();
            // Offsetting by the scroll keeps the bands on the visible edges when the content is
            // scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translation so later drawing is not shifted.
            canvas.restoreToCount(saved);
            }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the argument do not alter the stored insets.
        this.insets = new Rect(insets);
        // Drawing is enabled only when a scrim drawable exists.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;  // consume insets
    }

    /**
     * Pass thru to the scrim drawable.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view while attached. The callback is cleared on
            // detach so the drawable no longer references the view.
            scrimDrawable.setCallback(this);
        }
    }

    /**
     * Pass thru to scrim drawable.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores a callback for inset changes.
     *
     * @param insetsCallback The insets callback.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback type accepted by {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    public static interface InsetsCallback {

    }

}
