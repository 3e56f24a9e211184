package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's RecyclerView: a ViewGroup that holds a layout manager and
 * tells it when the view is attached to and detached from a window. It lays out no children.
 */
public class RecyclerView extends ViewGroup {
    private LayoutManager layout;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * Unlike the support class, swapping managers while attached notifies neither of them.
     */
    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }
}
