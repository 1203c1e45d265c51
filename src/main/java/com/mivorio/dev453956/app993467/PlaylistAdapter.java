/*
 * Adapts a Playlist to RecyclerView rows. Each row reads its item by position and looks up that
 * item's cache state in a CacheStore, keyed by the item's URL. The playlist and the store can each
 * be replaced later, and either setter rebinds every row through notifyDataSetChanged. Each row
 * holder passes taps and context-menu requests to the adapter's listeners, along with the row's
 * current adapter position.
 */
package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode rows of a list screen: each shows the item's title and its cache state. A tap goes
 * to the item-click listener; a long press builds the row's context menu through the
 * context-menu listener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	interface ItemClickListener
	{
		void onItemClick(int position);
	}

	interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * One row; the layout has the TextViews title_text and status_text.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView statusView;

		RowHolder(View row) {
			super(row);
			titleView = (TextView) row.findViewById(R.id.title_text);
			statusView = (TextView) row.findViewById(R.id.status_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
			// removed or rebound, and the listener receives that value unchanged.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;
	private CacheStore cacheStore;

	PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, CacheStore cacheStore, @LayoutRes int rowLayout) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null shows no cache state.
	 */
	void setCacheStore(CacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		// With no playlist set, every position yields null, which onBindViewHolder shows as a
		// blank title.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist means zero rows, so onBindViewHolder is not called.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		// A null item or a null store gives no state, which leaves the status blank.
		CacheItem.CacheState state = (item != null && cacheStore != null) ? cacheStore.getEntry(item.url) : null;
		// Both null and NONE set empty text, so a recycled row loses the label of the item it
		// showed before.
		holder.statusView.setText(state != null && state != CacheItem.CacheState.NONE ? state.getLabel(context) : "");
	}
}
