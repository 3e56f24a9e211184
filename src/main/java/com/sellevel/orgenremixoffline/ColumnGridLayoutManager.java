package com.sellevel.orgenremixoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A subclass of GridLayoutManager which dynamically calculates the number of
 * columns, failing which it will set the column count to the span count
 * passed into the constructor or passed into setSpanCount, whichever is called
 * most recently.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * This mirrors the span count last passed to setSpanCount, so it serves as the default when
     * columns are recalculated.
     */
    protected int spanCount;

    /**
     * Creates a GridLayoutManager.
     *
     * @param context     Current context, will be used to access resources.
     * @param spanCount   The size of the span when dynamic calculation fails,
     *                    this value will be the one assigned to the layout manager.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow (RecyclerView rv){
        super.onAttachedToWindow(rv);
        recyclerViewRef = new WeakReference<>(rv);
        // The span count is recalculated each time the view is attached, starting from the count
        // last passed to setSpanCount. The result bypasses the override, so it never becomes the
        // default.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler){
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount (int spanCount){
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int calculateSpanCount(int defaultSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return defaultSpanCount;
        }
        int spanCount = defaultSpanCount;

        // The width is 0 before the first layout. The listener repeats the calculation once layout
        // has happened.
        if(recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
            return defaultSpanCount;
        }

        Context c = recyclerView.getContext();

        // The span count is only adjusted when DisplayUtils allows it for
        // this context.
        if(DisplayUtils.useAdaptiveColumns(c)){
            int width = recyclerView.getWidth();
            // Example: with a reference width of 1200 and a default of 3, the optimal width is
            // 400. With a view width of 1800, 3 columns give a delta of 200, 4 give 50 and 5 give
            // 40. 6 give 100, which stops the loop and keeps 5.
            int optimalColWidth = (DisplayUtils.getReferenceGridWidth(c)
                    / defaultSpanCount);
            int minDeltaImageSize = Integer.MAX_VALUE;
            int previousDeltaColWidth = Integer.MAX_VALUE;
            int spanCountForMinDeltaImageSize = defaultSpanCount;
            // Try the default span count and the next eight, keeping the one
            // whose column width is closest to the optimal width; stop once
            // the difference starts growing.
            for(int i = 0; i < 9; i++){
                int maybeSpanCount = defaultSpanCount + i;
                // maybeSpanCount is at least the default, so a default of 0 would divide by zero
                // here and in optimalColWidth.
                int maybeColWidth = width / maybeSpanCount;
                int maybeDeltaColWidth = Math.abs(maybeColWidth - optimalColWidth);

                if(maybeDeltaColWidth < minDeltaImageSize){
                    minDeltaImageSize = maybeDeltaColWidth;
                    spanCountForMinDeltaImageSize = maybeSpanCount;
                }
                else if(maybeDeltaColWidth > previousDeltaColWidth){
                    break;
                }
                previousDeltaColWidth = maybeDeltaColWidth;
            }
            spanCount = spanCountForMinDeltaImageSize;
        }
        return spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView){

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // Before Jelly Bean only the older method name exists. The listener removes itself so
            // it runs once per registration.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // As on attach, the result bypasses the override and leaves the spanCount field as the
            // default.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
