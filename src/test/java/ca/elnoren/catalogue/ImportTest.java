/*
 * Two Robolectric tests of CSV import into a new Drive catalogue. csv writes files to external
 * storage; pick drives Advanced's Import through the file browser, sign-in and the create picker
 * until an ImportFragment shows its guessed column mappings; runImport runs the started service on
 * the test thread and waits for the finish button; read decodes the resulting Drive file line by
 * line into entities keyed by name. importFromAdvanced also checks the About and What's New
 * dialogs and that the new file becomes current next to the old one; importRules checks the
 * required column, a delimiter change and lookup by IMDb id.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ca.elnoren.catalogue.adapters.ImportListAdapter;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.ListViewModel;
import ca.elnoren.catalogue.model.MovieDBFile;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
	@Test
	public void importFromAdvanced() throws Exception {
		Device.network();
		Account account = Device.addAccount("imp");
		// An existing catalogue is seeded so that after the import the account holds two files.
		Device.driveFile(account, "Old", "{\"version\":2}\n{\"id\":\"o1\",\"name\":\"A Quiet Orbit\",\"tmdbId\":91004}\n");
		csv("movies.csv", "Name,Year,Media,Notes\nCopper Sky,2014,Blu-ray,gift\nThe Orchard House: Season 2,,VHS,\n,,DVD,no title\n");
		CatalogueActivity main = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		Device.signIn(main, account);
		Device.waitFor("the old catalogue", () -> names(main).contains("A Quiet Orbit"));
		ViewGroup sections = main.findViewById(R.id.settings_layout);
		// The Advanced section is found by its label text; clicking it starts AdvancedActivity,
		// which is built below from that intent.
		for (int i = 0; i < sections.getChildCount(); i++) {
			View s = sections.getChildAt(i);
			if ("Advanced".equals(((TextView) s.findViewById(R.id.section_text)).getText().toString())) s.performClick();
		}
		AdvancedActivity adv = Robolectric.buildActivity(AdvancedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		adv.findViewById(R.id.about_button).performClick();
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(readable(ShadowAlertDialog.getLatestAlertDialog(), "about").contains("Email me at support@"));
		adv.findViewById(R.id.whatsnew_button).performClick();
		assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().startsWith("Version 3.5"));
		readable(ShadowAlertDialog.getLatestAlertDialog(), "whatsnew");

		ImportFragment f = pick(adv, "movies.csv", account);
		// The first row is taken as a header, and Name, Media and Notes map to Title, Format and
		// Comment.
		assertTrue(((CheckBox) f.getView().findViewById(R.id.checkbox_header)).isChecked());
		assertEquals("[Title, Year, Format, Comment]", mappings(f));
		assertTrue(Device.screenshot(f.getActivity(), "import-mapping").contains("Column 3\nBlu-ray\nVHS\nDVD"));
		runImport(f);
		String shown = Device.screenshot(f.getActivity(), "import-result");
		// Two rows added and one failed; the failure names its line in the file, header included.
		assertTrue(shown, shown.contains("Successfully Added: 2     Errors: 1") && shown.contains("Failed to add line 4"));
		f.getView().findViewById(R.id.finishedButton).performClick();
		assertTrue(f.getActivity().isFinishing());

		String id = f.getArguments().getString("fileId");
		// The imported file becomes the current file in the "config" preferences.
		assertEquals(id, main.getSharedPreferences("config", 0).getString("currentFile", null));
		Map<String, Entity> e = read(account, id);
		assertEquals(2, e.size());
		// The season suffix is stripped from the name, so "The Orchard House: Season 2" is stored
		// under "The Orchard House".
		Entity movie = e.get("Copper Sky"), tv = e.get("The Orchard House");
		assertEquals(91002, movie.tmdbId);
		assertEquals("BLURAY gift", movie.format.name() + " " + movie.comment);
		// The last season gets its own date and banner.
		assertEquals("300102 2 2016-03-03 seasons/300102-2.png OTHER", tv.tvdbId + " " + tv.season + " " + day(tv) + " " + tv.posterPath + " " + tv.format.name());

		CatalogueActivity again = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		Device.signIn(again, account);
		// A second activity signs in again and must load the imported catalogue, not the old one.
		Device.waitFor("the imported catalogue", () -> names(again).contains("Copper Sky") && names(again).contains("The Orchard House"));
		List<String> titles = new ArrayList<>();
		for (MovieDBFile file : ViewModelProviders.of(again).get(ListViewModel.class).getFilesData().getValue()) titles.add(file.title);
		// The import's file appears by the title "My Movies" next to the seeded "Old".
		assertEquals("[My Movies, Old]", titles.toString());
	}

	@Test
	public void importRules() throws Exception {
		Device.network();
		Account account = Device.addAccount("imp");
		csv("years.csv", "2014,DVD\n2009,Blu-ray\n");
		csv("ids.csv", "imdb;title\ntt9100101;\ntt9200201;Quarry Show: Season 2\ntt0000001;\n");
		AdvancedActivity adv = Robolectric.buildActivity(AdvancedActivity.class).setup().get();

		// Without a title or imdbid column the import does not start.
		ImportFragment f = pick(adv, "years.csv", account);
		// No header is detected because the first row already holds data, and the columns are
		// guessed from their values as Year and Format.
		assertFalse(((CheckBox) f.getView().findViewById(R.id.checkbox_header)).isChecked());
		assertEquals("[Year, Format]", mappings(f));
		f.getView().findViewById(R.id.import_button).performClick();
		assertEquals("Error: imdbid or title is required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The mapping view stays visible and no service is started, so the import never began.
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.mappingViewGroup).getVisibility());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		ImportFragment g = pick(adv, "ids.csv", account);
		// With the default delimiter "imdb;title" is one column; selection 2 is the semicolon that
		// splits it into two.
		assertEquals("[Title]", mappings(g));
		((Spinner) g.getView().findViewById(R.id.delimiter_spinner)).setSelection(2);
		Device.waitFor("semicolon", () -> mappings(g).equals("[ImdbId, Title]"));
		runImport(g);
		assertTrue(((TextView) g.getView().findViewById(R.id.errorsText)).getText().toString().endsWith("Failed to add line 4"));
		Map<String, Entity> e = read(account, g.getArguments().getString("fileId"));
		assertEquals(2, e.size());
		assertEquals("Paul Hart", e.get("The Lantern Keeper").crew.get(0).getName());
		// The series is found by its IMDb id, not by the name in the title; season 2 gets season 2's date.
		Entity tv = e.get("Ridgeway Station");
		assertEquals("2 2012-09-18 seasons/300101-2.png", tv.season + " " + day(tv) + " " + tv.posterPath);
	}

	private static void csv(String name, String text) throws Exception {
		// Files go in the external storage root, where the file browser lists them.
		try (FileWriter w = new FileWriter(new java.io.File(Environment.getExternalStorageDirectory(), name))) {
			w.write(text);
		}
	}

	/** The dialog's text stands out from the background of the dialog's theme; returns the texts shown. */
	private static String readable(android.app.AlertDialog dialog, String name) throws Exception {
		TypedValue background = new TypedValue();
		// The theme's colorBackground is resolved so it can be compared with the dialog's text
		// colour; on the 0 to 1 luminance scale black text on white differs by 1, well over the
		// required 0.5.
		dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		int text = ((TextView) shadowOf(dialog).getView()).getCurrentTextColor();
		assertTrue(name + " text on its background", Math.abs(Color.luminance(text) - Color.luminance(background.data)) > 0.5f);
		// Idling first lets the dialog lay out, so screenshot has a size to draw.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return Device.screenshot(dialog.getWindow(), name);
	}

	/** Advanced's Import: the file browser picks name, ImportActivity signs in and creates the Drive file. */
	private static ImportFragment pick(AdvancedActivity adv, String name, Account account) {
		adv.findViewById(R.id.import_button).performClick();
		// The file browser is started for result; its answer goes back with the same intent so the
		// request code matches.
		ShadowActivity.IntentForResult browse = shadowOf(adv).getNextStartedActivityForResult();
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent).setup().get();
		ListView files = browser.findViewById(R.id.file_list);
		for (int i = 0; i < files.getCount(); i++) {
			if (name.equals(files.getItemAtPosition(i))) shadowOf(files).performItemClick(i);
		}
		shadowOf(adv).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// AdvancedActivity then starts ImportActivity with a plain startActivity.
		ImportActivity imp = Robolectric.buildActivity(ImportActivity.class, shadowOf(adv).getNextStartedActivity()).setup().get();
		Device.signIn(imp, account);
		// The sign-in chooser's intent is still the latest started one until the create picker starts.
		Device.waitFor("create picker", () -> String.valueOf(shadowOf(imp.getApplication()).peekNextStartedActivity()).contains("StandInPicker"));
		// 12 is the request code the picker's answer is delivered with; a null title means the
		// create picker, which finishes by itself.
		Device.answerPicker(imp, 12, null);
		Device.waitFor("mappings", () -> {
			// The ImportFragment sits in android.R.id.content and is ready once its list adapter,
			// which holds the mappings, has been set.
			ImportFragment f = (ImportFragment) imp.getSupportFragmentManager().findFragmentById(android.R.id.content);
			return f != null && f.getListAdapter() != null;
		});
		return (ImportFragment) imp.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String mappings(ImportFragment f) {
		return ((ImportListAdapter) f.getListAdapter()).getMappings().toString();
	}

	/** Import pressed: the device runs the started TouchDBService. */
	private static void runImport(ImportFragment f) {
		f.getView().findViewById(R.id.import_button).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The started service's intent is consumed and handled synchronously on this thread, then
		// the service is destroyed.
		Robolectric.buildIntentService(TouchDBService.class, started).create().handleIntent().destroy();
		Device.waitFor("import done", () -> f.getView().findViewById(R.id.finishedButton).getVisibility() == View.VISIBLE);
	}

	/** The imported Drive file's entities by name; its header is version 1. */
	private static Map<String, Entity> read(Account account, String id) throws Exception {
		String[] lines = Device.driveContent(account, id).split("\n");
		// The imported file's header is version 1, not the version 2 used by the seeded file.
		assertEquals("{\"version\":1}", lines[0]);
		Map<String, Entity> m = new HashMap<>();
		for (int i = 1; i < lines.length; i++) {
			Entity e = CatalogueApplication.mapper.readValue(lines[i], Entity.class);
			// Entries with the same name overwrite earlier ones, so tests must keep names
			// distinct.
			m.put(e.name, e);
		}
		return m;
	}

	private static List<String> names(CatalogueActivity a) {
		List<String> names = new ArrayList<>();
		List<Entity> list = ViewModelProviders.of(a).get(ListViewModel.class).getListData().getValue();
		// The list data is null until the catalogue loads, giving an empty list so wait conditions
		// stay false.
		if (list != null) for (Entity e : list) names.add(e.name);
		return names;
	}

	private static String day(Entity e) {
		// Formatted in the JVM's default time zone, so the expected dates rely on it matching the
		// way the dates were stored.
		return new SimpleDateFormat("yyyy-MM-dd").format(e.releaseDate);
	}
}
