/*
 * Robolectric tests drive the movie list through its toolbar menu, filter dialogs, search action
 * view and pull to refresh, against a Drive file seeded from SHELF. start writes that file, signs
 * in and waits for five rows; list and ids then read the child fragment's current order as a
 * string of one-letter ids, which every assertion compares. tap, dialog and ok each wait through
 * Device after acting, so the effect has landed before the check. fileId is static state set by
 * start and read again by MultiSelectTest and by the refresh step.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.elnoren.catalogue.model.ListViewModel;

import com.google.api.client.http.ByteArrayContent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The movie list's sort, filters, search, pull to refresh and posters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieListTest {
	/**
	 * Builds one JSON line of the shelf: year becomes a June 1 release date and added becomes the
	 * month of 2023, so it must be one digit (5 gives "2023-05-01"); posterPath reuses the id
	 * through %1$s, and more is pasted raw before the closing brace, so it is empty or starts with
	 * a comma.
	 */
	static String row(String id, String name, int year, int added, int budget, int runtime, int revenue, int mine,
			String other, String location, String genre, String format, String more) {
		// otherRating goes in unquoted, so the caller passes number text such as "6.5".
		return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"releaseDate\":\"%d-06-01\",\"dateAdded\":\"2023-0%d-01\","
				+ "\"budget\":%d,\"runtime\":%d,\"revenue\":%d,\"myRating\":%d,\"otherRating\":%s,\"location\":\"%s\","
				+ "\"genres\":[{\"id\":1,\"name\":\"%s\"}],\"format\":\"%s\",\"posterPath\":\"/%1$s.png\"%s}\n",
				id, name, year, added, budget, runtime, revenue, mine, other, location, genre, format, more);
	}

	/** a..e: newest added first, so the list starts as abcde. */
	static final String SHELF = "{\"version\":2}\n"
			+ row("a", "Alpha", 2001, 5, 30, 90, 200, 2, "6.5", "Ann", "Drama", "BLURAY", "")
			+ row("b", "Bravo", 1999, 4, 50, 120, 100, 5, "7.9", "", "Comedy", "DVD", "")
			+ row("c", "Charlie", 2010, 3, 10, 100, 300, 1, "5.0", "Bob", "Mystery", "DIGITAL",
					",\"cast\":[{\"id\":7,\"name\":\"Mara Ellison\"}]")
			+ row("d", "Delta", 2015, 2, 40, 45, 0, 4, "8.2", "Cy", "Drama", "DVD", ",\"entityType\":\"TV\",\"season\":1")
			+ row("e", "Echo", 1990, 1, 20, 130, 50, 3, "3.1", "Eve", "Comedy", "OTHER", "");

	/**
	 * Written by every start call, so it names the file of the most recent test that started.
	 */
	static String fileId;

	/**
	 * Seeds the Drive file and signs in, returning only once the list holds all five movies, so
	 * callers can rely on the starting order abcde.
	 */
	static CatalogueActivity start(Account account) throws Exception {
		Device.network();
		fileId = Device.driveFile(account, "Shelf", SHELF);
		CatalogueActivity act = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		Device.signIn(act, account);
		// Checking list first keeps ids from being called before the fragment exists.
		Device.waitFor("the list", () -> list(act) != null && ids(act).length() == 5);
		return act;
	}

	static MovieListFragment list(CatalogueActivity act) {
		// The list fragment lives in the "catalogue" fragment's child manager; before sign-in
		// either may be missing, and null is returned.
		CatalogueFragment c = (CatalogueFragment) act.getSupportFragmentManager().findFragmentByTag("catalogue");
		return c == null ? null : (MovieListFragment) c.getChildFragmentManager().findFragmentByTag("list");
	}

	static String ids(CatalogueActivity act) {
		String[] ids = list(act).getList();
		// A list not yet loaded reads as "", so waiting conditions can compare strings without a
		// null check.
		return ids == null ? "" : String.join("", ids);
	}

	/** Taps a menu item (sub-menu items too); false when no menu has it or no one handles it. */
	static boolean tap(CatalogueActivity act, int id) {
		boolean handled = ((Toolbar) act.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		Device.waitFor("the tap", () -> true);
		return handled;
	}

	static Dialog dialog() {
		Device.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	static void ok(Dialog d) {
		d.findViewById(android.R.id.button1).performClick();
		Device.waitFor("the answer", () -> true);
	}

	/**
	 * Depth-first: the view itself if it matches, otherwise the first match among its descendants
	 * in child order, or null when none does.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void eachSortOptionAndAgainReversesWithPosters() throws Exception {
		CatalogueActivity act = start(Device.addAccount("sort"));
		int[] items = {R.id.menu_sort_by_name, R.id.menu_sort_by_added, R.id.menu_sort_by_release, R.id.menu_sort_by_budget,
				R.id.menu_sort_by_runtime, R.id.menu_sort_by_revenue, R.id.menu_sort_by_your_rating,
				R.id.menu_sort_by_other_rating, R.id.menu_sort_by_location};
		// Ascending orders from SHELF's values, for example budget 10 (c), 20 (e), 30 (a), 40 (d),
		// 50 (b) gives "ceadb", and location puts b's empty value before Ann, Bob, Cy and Eve,
		// giving "bacde".
		String[] ascending = {"abcde", "edcba", "ebacd", "ceadb", "dacbe", "debac", "caedb", "ecabd", "bacde"};
		for (int i = 0; i < items.length; i++) {
			// Any later tap on the same item flips the order, so the second assertion expects the
			// opposite of the first, e.g. budget goes "bdaec" then "ceadb".
			String descending = new StringBuilder(ascending[i]).reverse().toString();
			// A new option starts reversed, but for the name.
			assertTrue(tap(act, items[i]));
			assertEquals(i == 0 ? ascending[i] : descending, ids(act));
			tap(act, items[i]);
			assertEquals(i == 0 ? descending : ascending[i], ids(act));
		}
		RecyclerView rows = act.findViewById(R.id.recycler_view);
		// Ready only when at least one row is shown and every shown row's poster has a drawable.
		Device.waitFor("posters", () -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				if (((ImageView) rows.getChildAt(i).findViewById(R.id.entity_poster)).getDrawable() == null) return false;
			}
			return rows.getChildCount() > 0;
		});
		String shown = Device.screenshot(act, "list-sorted-by-location");
		// The loop ends on location ascending, so Bravo, with no location line, comes first, then
		// each title followed by its location.
		assertTrue(shown, shown.contains("Bravo\nAlpha\nAnn\nCharlie\nBob\n"));
	}

	/**
	 * One value means a list of choices where every item with that text is clicked; two values
	 * fill the lower and upper fields, and "" leaves that bound empty. The result is confirmed
	 * with OK and compared with expected.
	 */
	static void filter(CatalogueActivity act, int item, String expected, String... values) {
		assertTrue(tap(act, item));
		Dialog d = dialog();
		if (values.length == 1) {
			ListView boxes = find(d.getWindow().getDecorView(), ListView.class);
			for (int i = 0; i < boxes.getCount(); i++) {
				if (values[0].equals(boxes.getItemAtPosition(i).toString())) shadowOf(boxes).performItemClick(i);
			}
		} else {
			((TextView) d.findViewById(R.id.less_value)).setText(values[0]);
			((TextView) d.findViewById(R.id.greater_value)).setText(values[1]);
		}
		ok(d);
		assertEquals(expected, ids(act));
	}

	@Test
	public void eachFilterAndClear() throws Exception {
		CatalogueActivity act = start(Device.addAccount("filter"));
		// Clicking Drama leaves b, c and e, the movies without that genre; the format filter then
		// applies on top, so DVD removes b and leaves "ce".
		filter(act, R.id.menu_filter_by_genre, "bce", "Drama");
		filter(act, R.id.menu_filter_by_format, "ce", "DVD");
		Device.screenshot(act, "list-filtered");
		// The clear item is checked only after filters are set and the filter menu has been
		// opened.
		tap(act, R.id.menu_filter);
		assertTrue(((Toolbar) act.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_clear_filters).isVisible());
		tap(act, R.id.menu_clear_filters);
		assertEquals("abcde", ids(act));
		// Each row is item, expected order, then values: runtime 95 to 125 keeps b (120) and c
		// (100); budget from 25 keeps a, b and d; revenue up to 100 keeps b (100), d (0) and e
		// (50); other rating 6 to 8 keeps a (6.5) and b (7.9) but not d (8.2).
		Object[][] each = {{R.id.menu_filter_by_type, "abce", "TV"}, {R.id.menu_filter_by_location, "acde", ""},
				{R.id.menu_filter_by_runtime, "bc", "95", "125"}, {R.id.menu_filter_by_budget, "abd", "25", ""},
				{R.id.menu_filter_by_revenue, "bde", "", "100"}, {R.id.menu_filter_by_your_rating, "de", "3", "4"},
				{R.id.menu_filter_by_other_rating, "ab", "6", "8"}};
		for (Object[] f : each) {
			// Cells from index 2 onward are the dialog values.
			String[] values = new String[f.length - 2];
			System.arraycopy(f, 2, values, 0, values.length);
			filter(act, (Integer) f[0], (String) f[1], values);
			// Clearing after each filter keeps them from stacking as the genre and format filters
			// did above.
			tap(act, R.id.menu_clear_filters);
		}
		assertEquals("abcde", ids(act));
	}

	@Test
	public void searchByNameGenreAndActorThenPullToRefresh() throws Exception {
		Account account = Device.addAccount("search");
		CatalogueActivity act = start(account);
		MenuItem search = ((Toolbar) act.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_search);
		search.expandActionView();
		EditText term = (EditText) search.getActionView();
		// Name equal, then starts with, contains (ties keep the list's order), genre; actor.
		for (String[] q : new String[][] {{"echo", "e"}, {"e", "ecdb"}, {"drama", "ad"}, {"ellison", "c"}}) {
			term.setText(q[0]);
			term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			Device.waitFor("the search", () -> true);
			// The term is the failure message, naming which search went wrong.
			assertEquals(q[0], q[1], ids(act));
		}
		Device.screenshot(act, "list-searched");
		search.collapseActionView();
		Device.waitFor("the search closed", () -> true);
		// Closing the search view restores the whole list in its first order.
		assertEquals("abcde", ids(act));

		// Another device adds a movie; the user pulls the list down.
		ListViewModel.driveService(RuntimeEnvironment.getApplication(), account).files().update(fileId, new com.google.api.services.drive.model.File(),
				new ByteArrayContent(ListViewModel.MIME_TYPE, (SHELF + row("f", "Foxtrot", 2020, 6, 1, 1, 1, 1, "1", "",
						"Drama", "DVD", "")).getBytes("UTF-8"))).execute();
		// The widget recognises the pull and calls its listener.
		SwipeRefreshLayout pull = act.findViewById(R.id.swiperefresh);
		// The pull gesture is not simulated: the private listener is read by reflection and called
		// directly after setting the spinner on.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		pull.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		// Foxtrot's added month 6 makes it the newest, so it leads; the spinner must also be off,
		// showing the refresh finished.
		Device.waitFor("the refreshed list", () -> ids(act).equals("fabcde") && !pull.isRefreshing());
	}
}
