package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's GridLayoutManager: keeps the span count that it is given.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Counts below 1 are accepted here, while the support class throws.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
