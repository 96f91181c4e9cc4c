/*
 * Shows each ImportColumn as a row with its sample lines and a spinner of ImportMapping.values,
 * writing the chosen mapping straight into the column object. The same columns list backs the
 * ArrayAdapter base class, and getMappings reads the choices back in column order. setHasHeader
 * rebinds the rows so each column's first line is hidden or shown.
 */
package ca.elnoren.catalogue.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ca.elnoren.catalogue.ImportColumn;
import ca.elnoren.catalogue.ImportMapping;
import ca.elnoren.catalogue.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One row per CSV column: its preview lines (without the header line when there is one) and a
 * chooser over ImportMapping.values that sets the column's mapping.
 */
public class ImportListAdapter extends ArrayAdapter<ImportColumn> {

	private final List<ImportColumn> columns;
	/**
	 * When true, each column's first entry in lines is the header and is left out of the preview.
	 */
	private boolean hasHeader;

	public ImportListAdapter(Context context, List<ImportColumn> columns, boolean hasHeader) {
		super(context, R.layout.import_item, columns);
		this.columns = columns;
		this.hasHeader = hasHeader;
	}

	/** One mapping per column in column order; an unmapped column gives the blank values[0]. */
	public ArrayList<ImportMapping> getMappings() {
		ArrayList<ImportMapping> mappings = new ArrayList<>();
		for (ImportColumn ic : columns) {
			// An unset column gives values[0] rather than null, so the list has exactly one entry
			// per column.
			mappings.add(ic.mapping != null ? ic.mapping : ImportMapping.values[0]);
		}
		return mappings;
	}

	public boolean hasHeader() {
		return hasHeader;
	}

	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view arrives with its spinner already holding the choices adapter.
		View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.import_item, parent, false);
		final ImportColumn ic = getItem(position);

		StringBuilder text = new StringBuilder("Column " + ic.number);
		// With a header and lines "Title", "Alien", "Heat", the row shows its column label
		// followed by Alien and Heat.
		for (int i = hasHeader ? 1 : 0; i < ic.lines.size(); i++) {
			text.append('\n').append(ic.lines.get(i));
		}
		((TextView) v.findViewById(R.id.import_lines)).setText(text);

		Spinner spinner = v.findViewById(R.id.import_mapping);
		// The choices adapter is set once per row view and kept when the view is recycled.
		if (spinner.getAdapter() == null) {
			ArrayAdapter<ImportMapping> choices = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, ImportMapping.values);
			choices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(choices);
		}
		// The listener is bound to this row's column before the selection is set, so a recycled
		// view never writes into the column it showed before.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				ic.mapping = ImportMapping.values[pos];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// indexOf gives -1 for an unset mapping, which is clamped to position 0.
		spinner.setSelection(Math.max(0, Arrays.asList(ImportMapping.values).indexOf(ic.mapping)));
		return v;
	}
}
