package com.ixdato.roqya.alatfal;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets this grid picks the span count whose column width comes closest to screen width
 * divided by the given count. Elsewhere it keeps the given count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {


    /** Span count last set, used as start value for recalculation */
    protected int spanCount;


    /** Stores the RecyclerView, necessary for span calculation*/
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);



    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

    }


    /**
     * Finds the span count whose column width comes closest to the screen width
     * divided by the given span count.
     * @param multiColumnSpecifier span count to start from
     */
    protected final int computeSpanCount(final int multiColumnSpecifier) {
        // The reference is empty before attach and after detach. In those cases the count is left
        // unchanged.
        RecyclerView recyclerView =
                recyclerViewRef.get();

        if (recyclerView==null)  {
            // Don't change anything
            return multiColumnSpecifier;
        }

        // A width of 0 means no layout pass yet. The listener recomputes once after layout and
        // then removes itself.
        int recViewWidth = recyclerView.getWidth();

        // not laid out yet
        if (recyclerView.getWidth() == 0) {
            // add listener to calculate layout after the layout pass
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView)
            );
            return multiColumnSpecifier;
        }

        Context recyclerViewContext = recyclerView.getContext();

        if (DisplayHelper.isTablet(recyclerViewContext)) {

            // Example: with a screen width of 800 and a specifier of 2, the target is 400. A view
            // 1600 wide gives diffs of 400, 133, 0 and 80 for 2 to 5 columns, so the result is 4.
            int screenDpWidth = DisplayHelper.getScreenWidth(recyclerViewContext);

            // desired column width
            int dpColWidth = screenDpWidth /
                    multiColumnSpecifier;

            // stays unchanged
            final int startOffset =
                    multiColumnSpecifier;

            // number of span counts to try
            int maxOffset = 9;

            // Only counts from the specifier up to specifier+8 are tried, so the result is never
            // below the given count.
            int spanCount = multiColumnSpecifier;

            // smallest difference found so far
            int globalDifference = Integer.MAX_VALUE;

            // difference of the previous span count
            int previousDifference = Integer.MAX_VALUE;

            // Finds the best fitting columnCount (spancount)
            for (int i = startOffset; i < startOffset + maxOffset; i++) {

                int calculatedDpColWidth =
                        recViewWidth / i;

                // Unterschied zwischen berechneter und gewünschter Spaltenbreite
                int calculatedDifference =
                        Math.abs(calculatedDpColWidth - dpColWidth);

                // The comparison is strict, so on a tie the smaller count is kept.
                if (calculatedDifference < globalDifference) {
                    globalDifference = calculatedDifference;
                    spanCount = i;
                }
                else if (calculatedDifference > previousDifference) {
                    // difference grows again, stop searching
                    return spanCount;
                }

                previousDifference = calculatedDifference;
            }

            return spanCount;

        } else {
            // Just keep the given span count
            return multiColumnSpecifier;
        }

    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // spanCount has no initializer, so the value stored by setSpanCount during the super
        // constructor stays.
        super.onAttachedToWindow(view);

        // keep a reference to the RecyclerView
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);

        // compute span count then
        this.setSpanCount(
                this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // remove the view reference from spanCalculation
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Override param 'spanCount' to support changes of columns
     * after construction of the class (eg based on orientation changed)
     */
    @Override
    public void setSpanCount(int spanCount) {
        // Calling super first keeps the field in line with the count the grid really uses.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * OnGlobalLayoutListener needed to wait for the RecyclerView layouted,
     * before span count calculation can be made
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 only removeGlobalOnLayoutListener exists. The listener is removed
            // first so that the layout caused by setSpanCount does not call it again. The layout
            // manager must be a GridLayoutManager for the cast below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation // fallback for older versions
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount)
            );
        }
    }
}
