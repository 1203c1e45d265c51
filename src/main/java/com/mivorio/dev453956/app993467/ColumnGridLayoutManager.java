/*
 * Chooses the grid's column count from the RecyclerView's width once the manager is attached to a
 * window. Attaching stores a weak reference to the view and runs the width search from the
 * constructor's count. If the view has no width yet, a one-shot layout listener repeats the search
 * after layout. Every chosen count goes through setSpanCount, which keeps the spanCount field in
 * step with the superclass.
 */
package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks a span count from the RecyclerView's measured width when
 * attached. spanCount is the current span count; the width search starts from the count given
 * to the constructor.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak so the manager does not keep the view alive. It is empty until attached and again after
     * detaching, and while it is empty calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /** Span count given to the constructor; each width search starts from it. */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.baseSpanCount = spanCount;
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A zero width means the view is not laid out yet, so the search is put off until the next
        // global layout; each such call registers one more listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveGridColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // The target is the theme's base grid width split over the starting count; the
            // candidates run from spanCount to spanCount + 8.
            int targetColumnWidth = ThemeUtils.getGridBaseWidth(context) / spanCount;
            int columnWidth;
            int bestDistance = Integer.MAX_VALUE;
            int columnWidthDistance = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            // Pick the span count whose column width is closest to the target width.
            for (int i=0; i < 9; i++) {
                // With a width of 1080 and a target of 300 from a start of 2: 2 gives 540
                // (distance 240), 3 gives 360 (60), 4 gives 270 (30), 5 gives 216 (84). Since 84
                // is larger than the previous 30, the loop stops and 4 is chosen.
                int candidateSpanCount = spanCount + i;
                columnWidth = recyclerViewWidth / candidateSpanCount;
                int distance = Math.abs(columnWidth - targetColumnWidth);
                if (distance < bestDistance) {
                    bestSpanCount = candidateSpanCount;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                    }
                } else if (distance > columnWidthDistance) {
                    break;
                }
                columnWidthDistance = distance;
            }
            spanCount = bestSpanCount;
        } else {
            recyclerView.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field follows every change and holds the last chosen count.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; below API level 16 the framework offers
            // only removeGlobalOnLayoutListener, hence the version check.
            RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Re-runs the search from the constructor's count now that the view has a width; if
            // the width is still zero, another updater is registered.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.baseSpanCount));
        }
    }
}
