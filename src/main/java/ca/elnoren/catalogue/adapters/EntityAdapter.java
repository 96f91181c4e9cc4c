/*
 * Binds a caller-owned list of entities to poster rows for the movie list. Each bind sets the
 * name, a detail line picked by the sort option, the poster through the app's ImageLoader at the
 * small width, and the activated state. Clicks pass the entity id and poster view to the listener.
 * setShowing, setSelectable and setSelected change what is highlighted and rebind every row.
 */
package ca.elnoren.catalogue.adapters;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.elnoren.catalogue.CatalogueApplication;
import ca.elnoren.catalogue.R;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.SortOption;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The movie list's rows: poster, name and the detail the sort option is about. The shown entity
 * (dual pane) or the multi-selected ones are highlighted.
 */
public class EntityAdapter extends RecyclerView.Adapter<EntityAdapter.Holder> {

	public interface ListClickListener {
		void onClick(String id, View view);
		void onLongClick(String id);
	}

	static class Holder extends RecyclerView.ViewHolder {
		final ImageView poster;
		final TextView name;
		final TextView detail;
		Holder(View v) {
			super(v);
			poster = v.findViewById(R.id.entity_poster);
			name = v.findViewById(R.id.entity_name);
			detail = v.findViewById(R.id.entity_detail);
		}
	}

	/**
	 * Held by reference, so the owner's changes show after a notify.
	 */
	private final List<Entity> entities;
	private final SortOption sort;
	private final CatalogueApplication app;
	private final ListClickListener listener;
	private final boolean dualPane;
	private String showing;
	private boolean selectable;
	/**
	 * setSelected replaces this set; the adapter only reads it.
	 */
	private Set<String> selected = new HashSet<>();

	public EntityAdapter(List<Entity> entities, SortOption sort, CatalogueApplication app, ListClickListener listener, boolean dualPane, String searchFilter) {
		this.entities = entities;
		this.sort = sort;
		this.app = app;
		this.listener = listener;
		this.dualPane = dualPane;
	}

	/** Returns the position of the shown entity, or -1 when it is not in the list. */
	public int setShowing(String id) {
		showing = id;
		// The notify comes before the search, so the highlight moves even when the id is not in
		// the list.
		notifyDataSetChanged();
		for (int i = 0; i < entities.size(); i++) {
			// Linear search by id, first match wins; a null id matches nothing and gives -1.
			if (entities.get(i).id.equals(id)) return i;
		}
		return -1;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		notifyDataSetChanged();
	}

	public void setSelected(Set<String> ids) {
		selected = ids;
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.entity_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final Holder holder, int position) {
		final Entity e = entities.get(position);
		holder.name.setText(e.getDisplayName());
		holder.detail.setText(detail(e));
		// The poster is the shared element of the details transition, named by the entity id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) holder.poster.setTransitionName(e.id);
		// A null posterPath skips getPoster; an empty path still goes through it and comes back
		// null.
		String url = e.posterPath != null ? app.getPoster(e, app.smallPosterWidth) : null;
		if (url != null) {
			app.getImageLoader().DisplayImage(url, holder.poster, app.smallPosterWidth);
		} else {
			// A reused row drops its old poster; clearing the tag stops a pending load landing here.
			holder.poster.setTag(null);
			// A row with no poster is cleared so a recycled row does not show another entity's
			// poster.
			holder.poster.setImageDrawable(null);
		}
		// Selection mode wins: while selectable, only selected ids are highlighted; otherwise only
		// the shown entity, and only in dual pane.
		holder.itemView.setActivated(selectable ? selected.contains(e.id) : dualPane && e.id.equals(showing));
		// The poster view passed here is the one named by setTransitionName above.
		holder.itemView.setOnClickListener(v -> listener.onClick(e.id, holder.poster));
		holder.itemView.setOnLongClickListener(v -> {
			listener.onLongClick(e.id);
			// Returning true consumes the long click so it does not also fire a click.
			return true;
		});
	}

	/** The secondary line: the value the list is sorted by. */
	private String detail(Entity e) {
		// Any sort option not listed shows getDateString.
		switch (sort) {
			case DATEADDED:
				return e.dateAdded != null ? DateFormat.getDateInstance().format(e.dateAdded) : "";
			case BUDGET:
				return e.budgetString();
			case RUNTIME:
				return e.runtimeString();
			case REVENUE:
				return e.revenueString();
			case MYRATING:
				// Zero or below counts as unrated and shows nothing; 4 shows "4 ★".
				return e.myRating > 0 ? e.myRating + " ★" : "";
			case OTHERRATING:
				return e.otherRating > 0 ? String.valueOf(e.otherRating) : "";
			case LOCATION:
				return e.locationString();
			default:
				return e.getDateString();
		}
	}

	@Override
	public int getItemCount() {
		return entities.size();
	}
}
