/*
 * Draws the theme's list divider before RecyclerView items whose view holder opts in through
 * Dividable, for a vertical or horizontal list. getItemOffsets reserves room for the divider plus
 * padding ahead of each such item, and extra space at the list ends. onDraw then paints the
 * divider into that gap, just before the item's leading edge. Both use shouldDrawDivider and skip
 * position 0, so the first item never gets a divider.
 */
package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Taken from android.R.attr.listDivider; its intrinsic height or width is the divider
     * thickness.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Both start as R.dimen.material_padding: padding goes before every divided item, and
     * dividerOffset is the extra space at the list ends.
     */
    private int padding, dividerOffset;

    /**
     * When true, the leading end space goes to position 1 instead of position 0.
     */
    private boolean skipFirstDivider = true;
    /**
     * Used for holders that don't implement Dividable.
     */
    private boolean defaultDivider = false;

    public interface Dividable {
        boolean isEnabled();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        skipFirstDivider = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerOffset = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Dividable) {
            return ((Dividable) holder).isEnabled();
        } else {
            return defaultDivider;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        int before = 0;
        int after = 0;
        // With skipFirstDivider true, position 1 gets dividerOffset before it and the last
        // position gets it after. In a two-item list, position 1 is both, but this branch wins, so
        // it gets no trailing space.
        if (position == (skipFirstDivider ? 1 : 0)) {
            before = dividerOffset;
            after = 0;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            after = dividerOffset;
            before = 0;
        }


        // A divided item's leading edge gets thickness plus padding plus any end offset. For
        // example, in a vertical list with a 2px divider and 16px padding, position 1 gets a top
        // of 2 + 16 + 16 = 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            int totalOffset = before + padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + totalOffset, 0, after);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + totalOffset, 0, after, 0);
            }
        } else {
            // Undivided items, including position 0, get only the end offsets.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }

        }
    }

    // we use the theme's default divider.

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int top;
        int bottom;
        int left;
        int right;
        // Both branches set the same bounds; the loop below replaces the leading pair for each
        // child while the cross-axis pair spans the padded parent.
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        }

        int childCount = parent.getChildCount();
        int thickness = orientation == LinearLayoutManager.VERTICAL
                ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // Only attached children are visited, so only visible items get dividers.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                if (orientation == LinearLayoutManager.VERTICAL) {
                    // Adding 0.5 before the int cast rounds a non-negative translation to the
                    // nearest pixel, so the divider moves with an item that is being translated.
                    int offset = (int) (child.getTranslationY() + 0.5f);

                    // The divider ends at the child's outer edge, margin included, and is
                    // thickness pixels deep.
                    bottom = child.getTop() - params.topMargin + offset;
                    top = bottom - thickness;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                } else {
                    int offset = (int) (child.getTranslationX() + 0.5f);

                    // Horizontal case: the divider's right edge sits at the child's left margin
                    // edge and it is thickness pixels wide.
                    right = child.getLeft() - params.leftMargin + offset;
                    left = right - thickness;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
