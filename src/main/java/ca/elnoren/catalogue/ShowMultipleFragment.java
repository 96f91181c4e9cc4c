/*
 * Edits a group of catalogue entries at once. The ids given to newInstance are read back from the
 * arguments in onActivityCreated, and display() then sets a count title and makes the format,
 * comment, rating and location fields open dialogs when tapped. Each dialog's Save button builds a
 * map of one field name to a JSON value, hands it with the id set to the parent
 * CatalogueFragment's updateEntities, and then refreshes the matching on-screen field. The delete
 * menu item asks for confirmation first and passes the ids as a list to the parent's
 * deleteEntities. Every save and delete casts getParentFragment to CatalogueFragment, so the
 * fragment must be nested in one.
 */
package ca.elnoren.catalogue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import ca.elnoren.catalogue.model.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShowMultipleFragment extends Fragment {
	/**
	 * Stays null until onActivityCreated reads the arguments, and display, getSetIds and the
	 * delete handler all read it, so they rely on that having run first.
	 */
	public String[] ids;

	public static ShowMultipleFragment newInstance(String[] ids) {
		ShowMultipleFragment f = new ShowMultipleFragment();
		Bundle args = new Bundle();
        // The key "ids" must match the one read back in onActivityCreated.
        args.putStringArray("ids", ids);
		f.setArguments(args);
		return f;
	}

	private void showCommentDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.comment_dialog, null);
		final EditText comment = (EditText) view.findViewById(R.id.comment);

		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setTitle("Comment")
			.setView(view)
			.setCancelable(true)
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String newComment = comment.getText().toString();
						Map<String, JsonNode> values = new HashMap<String, JsonNode>();
						// The same text, even an empty one, goes under "comment" for every
						// selected entry, replacing each entry's own comment.
						values.put("comment", new TextNode(newComment));
						((CatalogueFragment) getParentFragment()).updateEntities(getSetIds(), values);
						updateCommentDisplay(newComment);
					}
				})
			.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showFormatDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setTitle("Format")
			.setCancelable(true)
			.setSingleChoiceItems(Format.getStringList(), -1, null)
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The checked position is -1 when nothing was picked, so Save with no
						// choice writes nothing; picking the third entry gives 2, which
						// indexToFormat turns into a Format whose name() is stored.
						int which = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						if (which >= 0) {
							Format f = Format.indexToFormat(which);
							Map<String, JsonNode> values = new HashMap<String, JsonNode>();
							values.put("format", new TextNode(f.name()));
							((CatalogueFragment) getParentFragment()).updateEntities(getSetIds(), values);
							updateFormatDisplay(f);
						}
					}
				})
			.setNegativeButton("Cancel", null).show();
	}

	private void showLocationDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.location_dialog, null);
		final AutoCompleteTextView location = (AutoCompleteTextView) view.findViewById(R.id.location);

		CatalogueFragment f = (CatalogueFragment) getParentFragment();
		if (f != null) {
			// Suggestions come from the parent's getAllLocations; with no parent the field still
			// accepts typed text but offers no suggestions.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, f.getAllLocations());
			location.setAdapter(adapter);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setTitle("Lend")
			.setView(view)
			.setCancelable(true)
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String newLocation = location.getText().toString();
						Map<String, JsonNode> values = new HashMap<String, JsonNode>();
						values.put("location", new TextNode(newLocation));
						((CatalogueFragment) getParentFragment()).updateEntities(getSetIds(), values);
						updateLocationDisplay(newLocation);
					}
				})
			.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showRateDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.rate_dialog, null);
		final RatingBar rate = (RatingBar) view.findViewById(R.id.ratingBar);

		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		builder.setTitle("Rate")
			.setView(view)
			.setCancelable(true)
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The bar's float rating is rounded to an int before storing under
						// "myRating": 3.5 becomes 4 and 2.4 becomes 2.
						int newRate = Math.round(rate.getRating());
						Map<String, JsonNode> values = new HashMap<String, JsonNode>();
						values.put("myRating", new IntNode(newRate));
						((CatalogueFragment) getParentFragment()).updateEntities(getSetIds(), values);
						updateRatingDisplay(newRate);
					}
				})
			.setNegativeButton("Cancel", null).show();
	}

	private void updateCommentDisplay(String text) {
		TextView v = (TextView) getView().findViewById(R.id.comment);
		// A null value leaves the field as it was; otherwise the text is set and the typeface
		// switched to the default, replacing whatever style the layout gave it.
		if (v != null && text != null) {
			v.setText(text);
			v.setTypeface(Typeface.DEFAULT);
		}
	}

	private void updateFormatDisplay(Format format) {
		TextView v = (TextView) getView().findViewById(R.id.format);
		if (v != null && format != null) {
			v.setText(Format.formatToReadableString(format));
			v.setTypeface(Typeface.DEFAULT);
		}
	}

	private void updateLocationDisplay(String location) {
		TextView v = (TextView) getView().findViewById(R.id.location);
		if (v != null && location != null) {
			v.setText(location);
			v.setTypeface(Typeface.DEFAULT);
		}
	}

	private void updateRatingDisplay(int rate) {
		RatingBar rateBar = (RatingBar) getView().findViewById(R.id.yourRating);
		TextView noRate = (TextView) getView().findViewById(R.id.addRating);
		if (rateBar != null) {
			// A rating of 0 hides the bar and shows the addRating prompt instead, so an empty
			// rating saved from the dialog shows the prompt.
			if (rate > 0) {
				rateBar.setVisibility(View.VISIBLE);
				rateBar.setRating(rate);
				noRate.setVisibility(View.GONE);
			} else {
				rateBar.setVisibility(View.GONE);
				noRate.setVisibility(View.VISIBLE);
			}
		}
	}

	public void display() {
		TextView v = (TextView) this.getView().findViewById(R.id.titleLabel);
		if (v != null) {
			// One id gives "1 movie"; three give "3 movies".
			String newTitle = ids.length + " movie";
			if (ids.length > 1)
				newTitle += "s";
			v.setText(newTitle);
		}

		v = (TextView) getView().findViewById(R.id.format);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showFormatDialog();
					}
				});
		}

		v = (TextView) getView().findViewById(R.id.comment);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCommentDialog();
					}
				});
		}

		// The whole rating row takes the tap, not just the bar inside it.
		View row = getView().findViewById(R.id.ratingRow);
		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRateDialog();
					}
				});
		}

		row = getView().findViewById(R.id.location);
		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLocationDialog();
					}
				});
		}
	}

	public Context getDialogContext() {
		// Wraps the activity in DialogTheme so all dialogs built here share one style.
		return new ContextThemeWrapper(getActivity(), R.style.DialogTheme);
	}

	public Set<String> getSetIds() {
		// Repeated ids collapse into one and the array's order is lost.
		Set<String> s = new HashSet<String>();
		for (String id : ids)
			s.add(id);
		return s;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// ids are read here, and display runs only when a view exists, because onCreateView
		// returns none without a container.
		ids = this.getArguments().getStringArray("ids");
		if (getView() != null)
			display();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.show, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is made, and onActivityCreated then skips display.
		if (container == null)
			return null;

		return inflater.inflate(R.layout.show_multiple, null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		AlertDialog.Builder builder;

		switch(item.getItemId()) {
		case R.id.menu_delete:
			// Three ids give "Are you sure you want to delete 3 movies?".
			String message = "Are you sure you want to delete " + ids.length + " movie";
			if (ids.length > 1)
				message += "s";
			message += "?";

			builder = new AlertDialog.Builder(getDialogContext());
			builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The array is copied into a list because deleteEntities takes a List.
							List<String> l = new ArrayList<String>();
							for (String entityId : ids)
								l.add(entityId);
							((CatalogueFragment) getParentFragment()).deleteEntities(l);
						}
					})
				.setNegativeButton("No", null).show();
			break;
		default:
			// Any other item falls through to the superclass, whose result is returned.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
