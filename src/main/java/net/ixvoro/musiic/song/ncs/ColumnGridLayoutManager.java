package net.ixvoro.musiic.song.ncs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, once attached, widens the given column count so columns keep roughly
 * their portrait-screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(final Context context, final int colCount) {
        super(context, colCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Kept in a field because computeSpanCount is repeated later from this stored starting
        // value.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // The fitted count goes past setSpanCount above, so the stored count stays the given one
        // and a later reattach starts from it again.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared on detach so the listener path and computeSpanCount do not keep using a view
        // that is gone.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /*
     * Starting from the given span count, tries up to nine larger counts and returns the one whose
     * column width in the RecyclerView is closest to the column width the given count yields on the
     * portrait screen. Until the RecyclerView has been laid out, the given count is returned and the
     * computation is repeated on the next global layout.
     */
    protected final int computeSpanCount(final int spanCount) {

        final RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return spanCount;
        }

        if(recyclerView.getWidth() == 0) {
            // Width is 0 before the first layout; the listener recomputes once a real width is
            // known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdaptColumns(context)) {

            final int MAX_TRIES = 9;
            final int INVALID_DIFF = Integer.MAX_VALUE;

            final int width = recyclerView.getWidth();
            // Example: a portrait width of 1080 with spanCount 3 gives a target of 360 px; a 1920
            // px view then tries 1920/3=640, /4=480, /5=384, /6=320, and stops at 7 (274) because
            // the difference grew, returning 5.
            final int perfectItemWidth = ScreenUtils.getPortraitWidth(context) / spanCount;

            int fittedSpanCount = spanCount;
            int previousDiff = INVALID_DIFF;
            int closestDiff = INVALID_DIFF;

            for (int i = 0; i < MAX_TRIES; i++) {
                // Integer division, so widths are rounded down before being compared.
                final int itemWidth = width / (spanCount + i);
                final int currentDiff = Math.abs(itemWidth - perfectItemWidth);
                if (currentDiff < closestDiff) {
                    closestDiff = currentDiff;
                    fittedSpanCount = spanCount + i;

                } else if(currentDiff > previousDiff) {
                    break;
                }
                previousDiff = currentDiff;
            }

            return fittedSpanCount;

        } else {
            return spanCount;
        }
    }

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView view;

        public SpanCountLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16; older releases have only
                // the deprecated name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
