/*
 * Robolectric tests that drive CatalogueActivity through the add flows and check what those flows
 * stored. open() prepares an account with one catalogue, starts the activity, registers ZXing's
 * scan activity with the shadow package manager and waits for the list. The helpers then follow
 * started activities with next and started, hand results back with answer and scan, and wait for
 * dialogs and result lists. Results are checked through pending and shown, which rebuild entities
 * from the file's stored revisions rather than from the screen.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ca.elnoren.catalogue.model.AppDatabase;
import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.FileRevision;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Adding by title (Movie and TV tabs, language, manual entry then edit) and by barcode scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddMovieTest {
	/**
	 * The intent action for the scanner; next matches started intents against it.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	private CatalogueActivity main;
	private String fileId;

	/** A fresh account whose one catalogue holds one movie, shown in the list; the device has ZXing's scanner. */
	private void open() throws Exception {
		Device.network();
		Account account = Device.addAccount("add");
		// One header line with version 2, then one entity line: the layout readFile expects.
		fileId = Device.driveFile(account, "Shelf", "{\"version\":2}\n{\"id\":\"m4\",\"name\":\"A Quiet Orbit\",\"tmdbId\":91004}\n");
		main = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		// A DEFAULT-category filter for SCAN on the capture activity lets an implicit SCAN intent
		// resolve to it, so the app can start the scanner.
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);
		Device.signIn(main, account);
		listShows("A Quiet Orbit");
	}

	private void listShows(String text) {
		// Waits until the recycler view's collected text contains the given title.
		Device.waitFor(text, () -> texts(main.findViewById(R.id.recycler_view)).contains(text));
	}

	private static String texts(View v) {
		// Collects, depth-first, the text of every TextView under v, one per line. EditTexts and
		// Buttons count too, because they are TextViews.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The activity the catalogue started last, once it is an activity of the given class or action. */
	private Intent next(String what) {
		Device.waitFor(what, () -> {
			Intent i = shadowOf(main).peekNextStartedActivity();
			// An intent with an action is matched by that action, otherwise by its component's
			// class name. Only the next started activity is looked at.
			return i != null && what.equals(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
		});
		// getNextStartedActivity consumes the intent that peek only inspected, so a later call
		// sees the activity started after it.
		return shadowOf(main).getNextStartedActivity();
	}

	private <T extends Activity> T started(Class<T> type) {
		// Builds the activity from the intent the app started it with, so the app's extras reach
		// it.
		return Robolectric.buildActivity(type, next(type.getName())).setup().get();
	}

	/** Types the title into the add dialog and opens the search it starts. */
	private AddMovieActivity search(String title) {
		main.findViewById(R.id.fab).performClick();
		EditText t = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextTitle);
		t.setText(title);
		// Imitates pressing search on the keyboard, which must start AddMovieActivity for started
		// to return.
		t.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return started(AddMovieActivity.class);
	}

	/** The scanner app, started by the app, reads the code. */
	private void scan(String code) {
		// The reply carries the code in SCAN_RESULT with format EAN_13, and answers the scanner
		// intent the app started.
		shadowOf(main).receiveResult(next(SCAN), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
	}

	private void scanFromDialog(int button, String code) {
		main.findViewById(R.id.fab).performClick();
		// button is the add dialog's single or bulk barcode button.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		scan(code);
	}

	/** The results list of the search tab (movie or TV), once its search has ended. */
	private static ListView results(AddMovieActivity add, boolean movie) {
		List<ListView> lists = new ArrayList<>();
		Device.waitFor("results", () -> {
			lists.clear();
			for (Fragment f : add.getSupportFragmentManager().getFragments()) {
				// A tab counts once its progress view is gone. Exactly one fragment with the
				// wanted isMovie argument must match.
				if (f.getArguments().getBoolean("isMovie") == movie && f.getView() != null
						&& f.getView().findViewById(R.id.progress).getVisibility() == View.GONE) lists.add(((AddMovieListFragment) f).getListView());
			}
			return lists.size() == 1;
		});
		return lists.get(0);
	}

	private static AlertDialog dialog(String title) {
		Device.waitFor(title, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Waits until the latest dialog is showing with exactly this title.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The activity's answer reaches the catalogue. */
	private void answer(Activity a) {
		// Waits for the activity to finish, then passes its result code and data to the catalogue
		// as the reply to the intent that started it.
		Device.waitFor("answer", a::isFinishing);
		shadowOf(main).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** Once the serial tasks (revision inserts, barcode reports) are done: the file's entities as its pending revisions make them. */
	private List<Entity> pending() {
		// An empty task on the serial executor ends only after every task queued before it,
		// because that executor runs tasks one at a time in order.
		CompletableFuture.runAsync(() -> {}, AsyncTask.SERIAL_EXECUTOR).join();
		// The revisions are read on a common-pool thread and applied in loadByFile order to an
		// empty list. Only entities the revisions create appear, so A Quiet Orbit from the
		// downloaded file does not.
		return CompletableFuture.supplyAsync(() -> {
			List<Entity> l = new ArrayList<>();
			for (FileRevision r : AppDatabase.getAppDatabase(main).fileRevisionDao().loadByFile(fileId)) r.apply(l);
			return l;
		}).join();
	}

	private String shown(String name) {
		String s = "";
		for (Entity e : pending()) {
			// The format prints as its label, and a missing date or poster prints as null, e.g.
			// "Summer 1998 Blu-ray 1998-07-01 null".
			if (e.getDisplayName().startsWith(name)) s += e.getDisplayName() + " " + e.format + " "
					+ (e.releaseDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(e.releaseDate)) + " " + e.posterPath + "\n";
		}
		return s;
	}

	@Test
	public void addByTitle() throws Exception {
		open();
		// An empty title opens an empty search
		AddMovieActivity empty = search("");
		assertEquals(0, results(empty, true).getCount());
		assertEquals(View.VISIBLE, ((View) results(empty, true).getParent()).findViewById(R.id.textEmpty).getVisibility());
		empty.cancelClicked(null);

		AddMovieActivity add = search("copper sky");
		ListView found = results(add, true);
		assertEquals(2, found.getCount());
		assertEquals(View.GONE, ((View) found.getParent()).findViewById(R.id.textEmpty).getVisibility());
		// A row reused for a result without a poster drops the poster it showed
		MovieAdapter adapter = (MovieAdapter) found.getAdapter();
		// Row 0 shows a poster once its image loads. Reusing that row view for the added entry at
		// index 2, which has no poster, must clear the image.
		View row = adapter.getView(0, null, found);
		ImageView poster = row.findViewById(R.id.posterView);
		Device.waitFor("poster", () -> poster.getDrawable() != null);
		Entity plain = new Entity();
		plain.name = "Copper Sky (fan cut)";
		adapter.add(plain);
		adapter.getView(2, row, found);
		assertNull(poster.getDrawable());
		// Removed again so the adapter holds only the two search results.
		adapter.remove(plain);
		System.out.println(Device.screenshot(add, "add-movie-results"));
		// The language chosen is stored and the pages search again in it
		((Spinner) add.getSupportActionBar().getCustomView().findViewById(R.id.spinner)).setSelection(2);
		// Item 2 of the language spinner should store "de"; results waits for the search it runs
		// again.
		ListView list = results(add, true);
		assertEquals("de", add.getSharedPreferences("settings", 0).getString("language", null));
		shadowOf(list).performItemClick(0);
		// Item 1 is DVD in Format's order (Blu-ray, DVD, Digital, Other), as the final Copper Sky
		// assertion expects.
		shadowOf(dialog("Select Format")).clickOnItem(1);
		answer(add);
		listShows("Copper Sky");

		// " season N" opens the TV tab; seasons 3 and 1 (2 checked, then unchecked)
		AddMovieActivity tv = search("ridgeway Season 2");
		// Page 1 of the view pager is the TV tab, and the language chosen earlier is still
		// selected.
		assertEquals(1, ((ViewPager) tv.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals("de", ((Spinner) tv.getSupportActionBar().getCustomView().findViewById(R.id.spinner)).getSelectedItem());
		shadowOf(results(tv, false)).performItemClick(0);
		System.out.println(Device.screenshot(tv, "add-tv-results"));
		shadowOf(dialog("Select Format")).clickOnItem(0);
		AlertDialog seasons = dialog("Select Season");
		assertEquals(3, seasons.getListView().getCount());
		// Each tap toggles a season: items 2, 1 and 0 are checked, then 1 is unchecked, leaving
		// the first and third, which are added as Season 3 and Season 1.
		for (int i : new int[] {2, 1, 0, 1}) shadowOf(seasons).clickOnItem(i);
		seasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		answer(tv);
		listShows("Ridgeway Station: Season 3");

		// Manual entry, then its edit
		AddMovieActivity manual = search("Home video");
		((ViewGroup) ((ViewGroup) manual.findViewById(R.id.viewpager).getParent()).getChildAt(2)).getChildAt(1).performClick();
		// The button tapped above, found by its position in the layout rather than by id, is the
		// manual entry. Its answer makes the catalogue start EditActivity with the typed title.
		answer(manual);
		Activity edit = started(EditActivity.class);
		EditText name = edit.findViewById(R.id.edit_name);
		assertEquals("Home video", name.getText().toString());
		name.setText("Summer 1998");
		((EditText) edit.findViewById(R.id.edit_release_date)).setText("1998-07-01");
		edit.findViewById(R.id.edit_save).performClick();
		answer(edit);
		listShows("Summer 1998");
		System.out.println(Device.screenshot(main, "add-title-list"));
		assertEquals("Copper Sky DVD 2014-07-04 /copper_sky.png\n", shown("Copper Sky"));
		// Each season copy gets its own number, first air date and season poster
		assertEquals("Ridgeway Station: Season 3 Blu-ray 2013-09-17 seasons/300101-3.png\n"
				+ "Ridgeway Station: Season 1 Blu-ray 2011-09-20 seasons/300101-1.png\n", shown("Ridgeway"));
		assertEquals("Summer 1998 Blu-ray 1998-07-01 null\n", shown("Summer"));
		// Four pending entities: Copper Sky, two Ridgeway seasons and Summer 1998.
		assertEquals(4, pending().size());
	}

	@Test
	public void addByBarcode() throws Exception {
		open();
		// tmdbid and format known: added at once; tvdbid, format and season: that season added at once
		scanFromDialog(R.id.barcodeButton, "088517000010");
		listShows("The Lantern Keeper");
		scanFromDialog(R.id.barcodeButton, "088517000027");
		listShows("Ridgeway Station: Season 2");
		assertEquals("Ridgeway Station: Season 2 DVD 2012-09-18 seasons/300101-2.png\n", shown("Ridgeway"));
		// Only a title: the search opens with it
		scanFromDialog(R.id.barcodeButton, "088517000034");
		AddMovieActivity titled = started(AddMovieActivity.class);
		assertEquals(2, results(titled, true).getCount());
		System.out.println(Device.screenshot(titled, "barcode-title-search"));
		titled.cancelClicked(null);
		// Bulk scanning, the scanner opening again after each add: an unknown code opens an empty search, the pick is
		// reported and answers the code's next lookup
		String code = "2" + System.nanoTime() % 100000000000L;
		scanFromDialog(R.id.multiBarcodeButton, code);
		AddMovieActivity unknown = started(AddMovieActivity.class);
		assertEquals(0, results(unknown, true).getCount());
		EditText query = unknown.getSupportActionBar().getCustomView().findViewById(R.id.query);
		query.setText("harbor lights");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(results(unknown, true)).performItemClick(0);
		shadowOf(dialog("Select Format")).clickOnItem(2);
		answer(unknown);
		listShows("Harbor Lights at Midnight");
		// Waits for the queued report of the pick before the same code is scanned again.
		pending(); // the choice reported
		scan(code);
		// In bulk mode the scanner starts again after the second add.
		next(SCAN);
		System.out.println(Device.screenshot(main, "barcode-list"));
		// Two identical lines: the pick from the search and the add answered by the reported pick.
		assertEquals("Harbor Lights at Midnight Digital 2012-12-07 /harbor_lights.png\n".repeat(2), shown("Harbor"));
	}

	@Test
	public void addAfterAFailedLookup() throws Exception {
		open();
		CatalogueFragment catalogue = (CatalogueFragment) main.getSupportFragmentManager().findFragmentByTag("catalogue");
		try {
			// The lookup started with the dialog fails, offline; the add looks up again
			Device.offline(true);
			catalogue.AddFromBarcode("5", new JSONObject("{\"tmdbid\":\"91003\"}"));
			AlertDialog format = dialog("Select Format");
			Device.idle();
			Device.offline(false);
			shadowOf(format).clickOnItem(1);
			listShows("Copper Sky Returns");
			// No season chosen: nothing is added
			catalogue.AddFromBarcode("6", new JSONObject("{\"tvdbid\":\"300102\",\"format\":\"DVD\"}"));
			// Confirmed by the final assertion, where only one Orchard House entry exists.
			shadowOf(dialog("Select Format")).clickOnItem(1);
			dialog("Select Season").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Device.idle();
			// The same for a show
			Device.offline(true);
			catalogue.AddFromBarcode("7", new JSONObject("{\"tvdbid\":\"300102\",\"format\":\"DVD\"}"));
			shadowOf(dialog("Select Format")).clickOnItem(1);
			AlertDialog season = dialog("Select Season");
			Device.idle();
			Device.offline(false);
			shadowOf(season).clickOnItem(0);
			season.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			listShows("The Orchard House: Season 1");
		} finally {
			// Restores the network even if a step above throws.
			Device.offline(false);
		}
		assertEquals("The Orchard House: Season 1 DVD 2015-01-08 seasons/300102-1.png\n", shown("The Orchard"));
	}

	@Test
	public void barcodeAnswerFields() throws Exception {
		open();
		CatalogueFragment catalogue = (CatalogueFragment) main.getSupportFragmentManager().findFragmentByTag("catalogue");
		// An unknown format name is asked for
		catalogue.AddFromBarcode("1" + System.nanoTime(), new JSONObject("{\"tmdbid\":\"91003\",\"format\":\"VHS\"}"));
		// A clock-based code, so the barcode is new on each run. Item 3 is Other, as the assertion
		// below shows.
		shadowOf(dialog("Select Format")).clickOnItem(3);
		listShows("Copper Sky Returns");
		assertEquals("Copper Sky Returns Other 2017-11-10 /copper_sky_returns.png\n", shown("Copper"));
		// A show without a season: the format, then one season; that season is reported and answers the next scan
		String code = "3" + System.nanoTime() % 100000000000L;
		catalogue.AddFromBarcode(code, new JSONObject("{\"tvdbid\":\"300102\",\"format\":\"DVD\"}"));
		shadowOf(dialog("Select Format")).clickOnItem(1);
		AlertDialog season = dialog("Select Season");
		// Show 300102 offers two seasons; item 1 is Season 2.
		assertEquals(2, season.getListView().getCount());
		shadowOf(season).clickOnItem(1);
		season.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		listShows("The Orchard House: Season 2");
		pending(); // the choice reported
		scanFromDialog(R.id.barcodeButton, code);
		String orchard = "The Orchard House: Season 2 DVD 2016-03-03 seasons/300102-2.png\n";
		// The scan adds a second identical entry, so the line appears twice.
		Device.waitFor("season 2 again", () -> shown("The Orchard").equals(orchard + orchard));
		// An unreadable season of a show TheTVDB doesn't know: any season 1 to 99 may be chosen
		catalogue.AddFromBarcode("4", new JSONObject("{\"tvdbid\":\"999999\",\"format\":\"DVD\",\"season\":\"two\"}"));
		shadowOf(dialog("Select Format")).clickOnItem(1);
		assertEquals(99, dialog("Select Season").getListView().getCount());
	}
}
