/*
 * Backs the drawer's RecyclerView of catalogue files. The activity pushes the file list, per-file
 * movie counts and the open file's id through setters, each of which rebinds every row. Bound rows
 * forward taps to the Listener with the file and an action: LIST for the row itself, and SHARE,
 * REVISIONS or DELETE for its buttons.
 */
package ca.elnoren.catalogue.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.elnoren.catalogue.R;
import ca.elnoren.catalogue.model.MovieDBFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer's catalogue rows: title, movie count, the open file highlighted, and the row's actions.
 */
public class CatalogueAdapter extends RecyclerView.Adapter<CatalogueAdapter.Holder> {

	public enum CatalogueActions { LIST, DELETE, SHARE, REVISIONS }

	public interface Listener {
		void onAction(MovieDBFile file, CatalogueActions action);
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView count;
		Holder(View v) {
			super(v);
			title = v.findViewById(R.id.catalogue_title);
			count = v.findViewById(R.id.catalogue_count);
		}
	}

	/**
	 * setDataset never leaves this null; the constructor stores the list as given.
	 */
	private List<MovieDBFile> files;
	private final Listener listener;
	/**
	 * Counts set during this run, by file id; they take precedence over the stored ones.
	 */
	private final Map<String, Integer> counts = new HashMap<>();
	private String selectedId;

	public CatalogueAdapter(List<MovieDBFile> files, Listener listener) {
		this.files = files;
		this.listener = listener;
	}

	public void setDataset(List<MovieDBFile> files) {
		this.files = files != null ? files : new ArrayList<MovieDBFile>();
		notifyDataSetChanged();
	}

	/** -1 means not loaded, which shows no count. */
	public void setFileCount(String fileId, int count) {
		// Kept only in memory here.
		counts.put(fileId, count);
		notifyDataSetChanged();
	}

	public void setSelected(String fileId) {
		selectedId = fileId;
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.catalogue_item, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		final MovieDBFile file = files.get(position);
		View v = holder.itemView;
		holder.title.setText(file.title);
		// Files not opened in this run show the count stored in "fileCounts" by an earlier one.
		Integer count = counts.get(file.id);
		// With no in-memory entry and no stored one this is -1 and the count is blank; 0 shows "0
		// movies".
		int n = count != null ? count : v.getContext().getSharedPreferences("fileCounts", Context.MODE_PRIVATE).getInt(file.id, -1);
		holder.count.setText(n >= 0 ? n + " movies" : "");
		// Activated marks the open file; a row with a null id never matches.
		v.setActivated(file.id != null && file.id.equals(selectedId));
		// Listeners are set on every bind, so a recycled row acts on the file it now shows.
		v.setOnClickListener(x -> listener.onAction(file, CatalogueActions.LIST));
		v.findViewById(R.id.catalogue_share).setOnClickListener(x -> listener.onAction(file, CatalogueActions.SHARE));
		v.findViewById(R.id.catalogue_revisions).setOnClickListener(x -> listener.onAction(file, CatalogueActions.REVISIONS));
		v.findViewById(R.id.catalogue_delete).setOnClickListener(x -> listener.onAction(file, CatalogueActions.DELETE));
	}

	@Override
	public int getItemCount() {
		return files.size();
	}
}
