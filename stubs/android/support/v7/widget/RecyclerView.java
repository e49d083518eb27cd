// Stand-in for the support library's RecyclerView: a small working list that holds a row for
// every adapter position in a vertical LinearLayout inside a framework ScrollView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's RecyclerView extends ViewGroup and keeps views only for rows near the screen,
 * while this one is a ScrollView holding a view for every item.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private Adapter<?> adapter;
    /** Row to scroll to once the rows have been laid out. */
    private int pendingRow = NO_POSITION;

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(final Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recycler = null;
            this.adapter.holders.clear();
        }
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recycler = this;
            // Rows are made and bound at once here, for every item, where the library binds them
            // during layout.
            adapter.bindRows();
        }
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Every row is laid out anyway, so the hint changes nothing. */
    public void setHasFixedSize(final boolean hasFixedSize) {
    }

    public void setLayoutManager(final LayoutManager layout) {
        layout.recycler = this;
    }

    void scrollToRow(final int position) {
        if (isLaidOut() && !isLayoutRequested()) {
            scrollTo(0, rowTop(position));
        } else {
            pendingRow = position;
        }
    }

    int rowTop(final int position) {
        return position >= 0 && position < rows.getChildCount() ? rows.getChildAt(position).getTop() : 0;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingRow != NO_POSITION) {
            scrollTo(0, rowTop(pendingRow));
            pendingRow = NO_POSITION;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recycler;
        final List<VH> holders = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recycler != null) {
                bindRows();
            }
        }

        /** Makes one row per item, reusing the rows already there, and binds each. */
        final void bindRows() {
            final LinearLayout rows = recycler.rows;
            final int count = getItemCount();
            while (holders.size() > count) {
                final VH holder = holders.remove(holders.size() - 1);
                holder.position = NO_POSITION;
                rows.removeView(holder.itemView);
            }
            while (holders.size() < count) {
                // Each holder is asked for with view type 0, since this stub has no
                // getItemViewType, where the library passes each position's type.
                final VH holder = onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            for (int i = 0; i < count; i++) {
                final VH holder = holders.get(i);
                holder.position = i;
                onBindViewHolder(holder, i);
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recycler;
    }
}
