/*
 * Lets the user edit one entity in a form. onCreate fills the fields from the Serializable
 * "entity" extra on a fresh start only, and save parses the fields back into that same object
 * before returning it. A date that does not parse keeps the activity open with an error on the
 * date field and leaves the entity unchanged.
 */
package ca.elnoren.catalogue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.Format;

import com.omertron.themoviedbapi.model.Genre;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the name, release date, format, genres and summary of the "entity" extra and returns it
 * (same id) in the "entity" extra with RESULT_OK; Cancel returns RESULT_CANCELED.
 */
public class EditActivity extends AppCompatActivity {

	/**
	 * One format both shows and parses the date, so a shown date always parses back;
	 * SimpleDateFormat is lenient by default, so for example 2020-13-01 is read as January 2021.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Entity entity;
	private EditText name, releaseDate, genres, summary;
	private Spinner format;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_activity);
		setTitle("Edit");
		entity = (Entity) getIntent().getSerializableExtra("entity");

		name = findViewById(R.id.edit_name);
		releaseDate = findViewById(R.id.edit_release_date);
		format = findViewById(R.id.edit_format);
		genres = findViewById(R.id.edit_genres);
		summary = findViewById(R.id.edit_summary);

		ArrayAdapter<CharSequence> formats = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Format.getStringList());
		formats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		format.setAdapter(formats);

		// Skipped after recreation, because the views restore their own text and selection and
		// this would overwrite the user's edits with the original values.
		if (savedInstanceState == null) {
			name.setText(entity.name);
			if (entity.releaseDate != null) releaseDate.setText(dateFormat.format(entity.releaseDate));
			if (entity.format != null) format.setSelection(Format.formatToIndex(entity.format));
			// Genre names are joined with ", ", for example Drama and Comedy become "Drama,
			// Comedy"; save splits them back on commas.
			StringBuilder names = new StringBuilder();
			if (entity.genres != null) {
				for (Genre g : entity.genres) {
					if (names.length() > 0) names.append(", ");
					names.append(g.getName());
				}
			}
			genres.setText(names);
			summary.setText(entity.summary);
		}

		findViewById(R.id.edit_cancel).setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		findViewById(R.id.edit_save).setOnClickListener(v -> save());
	}

	private void save() {
		String date = releaseDate.getText().toString().trim();
		try {
			entity.releaseDate = date.isEmpty() ? null : dateFormat.parse(date);
		} catch (ParseException e) {
			releaseDate.setError("yyyy-MM-dd");
			return;
		}
		entity.name = name.getText().toString().trim();
		entity.format = Format.indexToFormat(format.getSelectedItemPosition());
		List<Genre> list = new ArrayList<>();
		// Pieces are trimmed and blanks dropped, so " Drama,, Comedy " gives two genres; each
		// Genre is new, with only its name set.
		for (String s : genres.getText().toString().split(",")) {
			if (s.trim().isEmpty()) continue;
			Genre g = new Genre();
			g.setName(s.trim());
			list.add(g);
		}
		entity.genres = list;
		// Unlike the name, the summary is kept untrimmed.
		entity.summary = summary.getText().toString();
		// The whole edited entity goes back; its id is untouched so the caller can match it to its
		// list entry.
		setResult(RESULT_OK, new Intent().putExtra("entity", entity));
		finish();
	}
}
