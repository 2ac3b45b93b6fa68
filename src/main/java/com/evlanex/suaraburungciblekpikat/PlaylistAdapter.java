/*
 * Binds a playlist's tracks to the rows of a RecyclerView. Each row shows the track's title and
 * description, and the current track's row also shows a play or pause icon taken from the
 * playlist's player state. A holder is built once for each inflated row. Its tap and context-menu
 * listeners forward to the screen's listeners. A null playlist gives zero rows, and setPlaylist
 * swaps the data and rebinds every row.
 */
package com.evlanex.suaraburungciblekpikat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with a mark on the current track that tells whether it
 * is playing. A tap on a row and a long press (its context menu) go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int trackIndex);
    }

    public interface ContextMenuListener {
        /** Fills a row's context menu; the screen's onContextItemSelected gets the choice. */
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Looks up a row's three views once, when the row is inflated, so that binding does no view
     * lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            state = row.findViewById(R.id.row_state);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, which getItem turns into null
     * and getItemCount into zero.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in length and in its current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int trackIndex) {
        return (playlist != null) ? playlist.getItem(trackIndex) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so that the row's layout params are built for it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at creation, because the
                // same holder is later bound to other rows.
                itemClickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Reads the position at menu time for the same reason, so the menu is built for
                // the row the holder shows now.
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here: with a null playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        if (playlist.isCurrentIndex(position)) {
            // Preparing counts as playing, so the play icon shows while a track is still loading.
            // Every other state shows the pause icon.
            boolean playing = (playlist.playerState == AudioService.State.Playing) || (playlist.playerState == AudioService.State.Preparing);
            holder.state.setImageResource(playing ? R.drawable.ic_play_black_24dp : R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            // A recycled holder may still carry the mark from an earlier current row, so the mark
            // is hidden on every other row. INVISIBLE keeps the icon's space, so the titles stay
            // aligned.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
