/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist
 * field, and setPlaylist swaps it and rebinds every row. Each RowHolder registers itself on its
 * row. A tap sends the adapter position to clickListener. A long press first lets menuListener
 * fill the context menu, then adds the cache items when that listener is an Audio553630 or
 * Audio596156. The indicator reads the current index and playerState only at bind time, so a new
 * state shows once the rows are rebound.
 */
package com.calvinix.nattinatasha.karolg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given and marks the current track. A tap on a
 * row goes to the ItemClickListener, a long press opens the row's context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** Context-menu groups of the cache actions that Audio553630 and Audio596156 handle, with their labels. */
    private static final int[] CACHE_GROUPS = {11, 12, 13, 14, 16, 17, 18, 19};

    /**
     * Paired by index with CACHE_GROUPS, so both arrays must keep the same length and order; the
     * menu loop runs over CACHE_GROUPS.length and reads this array at the same index.
     */
    private static final int[] CACHE_LABELS = {R.string.cache_download_and_play, R.string.cache_download,
            R.string.cache_cancel_download, R.string.cache_play, R.string.cache_pause, R.string.cache_stop,
            R.string.cache_restart, R.string.cache_delete_download};

    private final LayoutInflater inflater;

    private final ItemClickListener clickListener;

    private final ItemContextMenuListener menuListener;

    private final int rowLayout;

    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or an invalid position, which the context-menu code needs.
     * getAdapterPosition can give RecyclerView.NO_POSITION (-1) there.
     */
    AudioItem getItem(int position) {
        return this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies the row layout's layout params.
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // An item whose title is null or "" shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // The current track shows the player's state: paused, stopped, or else playing.
        boolean current = this.playlist.isCurrentIndex(position);
        AudioService.State state = this.playlist.playerState;
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Every row gets an icon, but only the current row is visible; any state but Paused or
        // Stopped, Playing included, gets the play arrow.
        holder.indicator.setImageResource(state == AudioService.State.Paused ? R.drawable.ic_pause_black_24dp
                : state == AudioService.State.Stopped ? R.drawable.ic_stop_black_24dp : R.drawable.ic_play_arrow_black_24dp);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        final TextView description;

        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            this.indicator = (ImageView) row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition accounts for pending adapter changes, so the listener gets the
            // item's index now rather than at bind time.
            PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = PlaylistAdapter.this.getItem(position);
            // Only the screens that bind the cache handle its groups.
            boolean cacheScreen = PlaylistAdapter.this.menuListener instanceof Audio553630
                    || PlaylistAdapter.this.menuListener instanceof Audio596156;
            // Each cache item carries the row position as its item id, so whoever handles the
            // selection can tell which track it targets.
            if (cacheScreen && item != null && item.isCacheable() && !item.type.isLiveStream()) {
                for (int i = 0; i < CACHE_GROUPS.length; i++) {
                    menu.add(CACHE_GROUPS[i], position, 0, CACHE_LABELS[i]);
                }
            }
        }
    }
}
