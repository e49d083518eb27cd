/*
 * Builds each row in code as a bare padded TextView and binds it from the shared Playlist.
 * setPlaylist swaps the playlist and forces a full rebind. The row listeners are made once per
 * holder and read the holder's adapter position only when the event fires, so a recycled or moved
 * row still reports its current index to the activity. The highlight colour is looked up from the
 * theme once, at construction.
 */
package com.jaldevio.babycrying;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of the playlist, with the current track in bold and the primary
 * colour. A tap plays the row's track; a long press opens the row's context menu, whose choice
 * reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * May be null, in which case getItemCount reports no rows and nothing is bound; replace it
     * through setPlaylist so the list redraws.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Holds colorPrimary as ARGB, or 0 when the theme does not resolve it; 0 makes the current
     * track keep the row's default colours, only in bold.
     */
    private final int currentColor;

    public PlaylistAdapter(final Context context, final OnTrackClickListener clickListener,
                           final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        final TypedValue value = new TypedValue();
        // Passing true for resolveRefs follows a reference down to the final value, so data holds
        // the colour itself. A resolved colour of exactly 0 (fully transparent) is treated the
        // same as an unresolved one.
        currentColor = context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : 0;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final TextView row = new TextView(context);
        // Converts 16dp to pixels: at density 2.0 this gives 32 px, and at 1.5 it gives 24.
        final int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextAppearance(context, android.R.style.TextAppearance_Material_Subhead);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final TrackHolder holder = new TrackHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read at tap time because holders are reused. During a pending
                // layout change it can be RecyclerView.NO_POSITION (-1), which is passed on
                // unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // Setting the listener also makes the row long-clickable; the menu goes to the activity.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // Like the click, this reads the row's index when the menu is built, not when the
                // holder was made.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        // An item without a title shows its file name instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : AudioItem.getFileName(item.uri));
        // Typeface and colour are set in both branches because holders are recycled; otherwise a
        // row that was once current would stay bold and coloured.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current && currentColor != 0) {
            holder.title.setTextColor(currentColor);
        } else {
            // Restores the colours the row had before any bind, undoing an earlier highlight.
            holder.title.setTextColor(holder.defaultColors);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    static class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final ColorStateList defaultColors;

        TrackHolder(final TextView row) {
            super(row);
            title = row;
            // These colours are captured at creation, before onBindViewHolder can change them, so
            // they are the text appearance's own colours.
            defaultColors = row.getTextColors();
        }
    }
}
