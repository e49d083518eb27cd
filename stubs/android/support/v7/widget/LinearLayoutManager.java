// Stand-in for the support library's LinearLayoutManager: positions are worked out from the
// RecyclerView stand-in's rows and its scroll offset.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(final Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recycler != null) {
            recycler.scrollToRow(position);
        }
    }

    /**
     * The first row whose top and bottom both lie within the visible part of the list, or
     * {@link RecyclerView#NO_POSITION} when none does (also before the list is laid out).
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recycler == null || recycler.getHeight() == 0) {
            return RecyclerView.NO_POSITION;
        }
        final int top = recycler.getScrollY() + recycler.getPaddingTop();
        final int bottom = recycler.getScrollY() + recycler.getHeight() - recycler.getPaddingBottom();
        for (int i = 0; i < recycler.rows.getChildCount(); i++) {
            final View row = recycler.rows.getChildAt(i);
            final int rowTop = recycler.rows.getTop() + row.getTop();
            final int rowBottom = recycler.rows.getTop() + row.getBottom();
            if (rowTop >= top && rowBottom <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
