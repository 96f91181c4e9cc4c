/*
 * Tests selecting several movies: a long press starts selection, clicks toggle more rows, and the
 * context bar's menu lends, edits or deletes them. Edits made in the several-movies view apply to
 * every selected movie, and synced checks this by running the sync and parsing the Drive file
 * back. Both helpers depend on MovieListTest.start, whose ids order equals the adapter positions
 * and whose fileId names the file read back.
 */
package ca.elnoren.catalogue;

import static ca.elnoren.catalogue.MovieListTest.dialog;
import static ca.elnoren.catalogue.MovieListTest.ids;
import static ca.elnoren.catalogue.MovieListTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import ca.elnoren.catalogue.model.Entity;
import ca.elnoren.catalogue.model.Format;
import ca.elnoren.catalogue.model.ListViewModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/** Long press, select several, lend, delete, and edit several (format, comment, rating, location, delete). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiSelectTest {
	/**
	 * The id's index in the current order is its adapter position; waiting until a holder is bound
	 * keeps the returned view from being null.
	 */
	static View row(CatalogueActivity act, String id) {
		RecyclerView rows = act.findViewById(R.id.recycler_view);
		int at = ids(act).indexOf(id);
		Device.waitFor("row " + id, () -> rows.findViewHolderForAdapterPosition(at) != null);
		return rows.findViewHolderForAdapterPosition(at).itemView;
	}

	/**
	 * The action mode's items live in an ActionMenuView somewhere inside the context bar, found by
	 * searching its view tree.
	 */
	static boolean action(CatalogueActivity act, int id) {
		View bar = act.findViewById(R.id.action_context_bar);
		boolean handled = MovieListTest.find(bar, ActionMenuView.class).getMenu().performIdentifierAction(id, 0);
		Device.waitFor("the action", () -> true);
		return handled;
	}

	static Dialog edit(CatalogueActivity act, int field) {
		act.findViewById(field).performClick();
		return dialog();
	}

	/** Runs the requested sync once the expected revisions are stored; the Drive file's entities by id. */
	static Map<String, Entity> synced(CatalogueActivity act, Account account, int revisions) throws Exception {
		// Sync requests are counted on this fixed sync account; the count is cumulative, so 5 here
		// means the lend plus the four edits and 7 later adds the two deletes.
		Account syncAccount = new Account(CatalogueFragment.ACCOUNT, CatalogueFragment.ACCOUNT_TYPE);
		Device.waitFor("revisions", () -> ShadowContentResolver.getStatus(syncAccount, CatalogueFragment.CONTENT_PROVIDER).syncRequests == revisions);
		Device.runSync(act);
		Map<String, Entity> byId = new HashMap<>();
		String[] lines = Device.driveContent(account, MovieListTest.fileId).split("\n");
		for (int i = 1; i < lines.length; i++) {
			Entity e = CatalogueApplication.mapper.readValue(lines[i], Entity.class);
			// When an id appears twice, the later line wins.
			byId.put(e.id, e);
		}
		return byId;
	}

	@Test
	public void lendDeleteAndEditSeveral() throws Exception {
		Account account = Device.addAccount("multi");
		CatalogueActivity act = MovieListTest.start(account);
		row(act, "a").performLongClick();
		row(act, "b").performClick();
		row(act, "c").performClick();
		Device.waitFor("the selected rows marked", () -> row(act, "a").isActivated() && row(act, "c").isActivated()
				&& !row(act, "d").isActivated());
		String shown = Device.screenshot(act, "multi-select");
		assertTrue(shown, shown.contains("3 selected"));
		assertTrue(action(act, R.id.menu_lend));
		Dialog d = dialog();
		((TextView) d.findViewById(R.id.location)).setText("Zoe");
		ok(d);
		for (Entity e : ViewModelProviders.of(act).get(ListViewModel.class).getListData().getValue()) {
			if ("abc".contains(e.id)) assertEquals("lent at once", "Zoe", e.location);
		}

		// Clicking c again deselects it, leaving a and b, hence "2 movies" below and c keeping
		// "Zoe".
		row(act, "c").performClick();
		assertTrue(action(act, R.id.menu_edit));
		d = edit(act, R.id.format);
		// Choices are found by position, so this relies on the list following Format's declaration
		// order.
		MovieListTest.find(d.getWindow().getDecorView(), ListView.class).setItemChecked(Format.DIGITAL.ordinal(), true);
		ok(d);
		d = edit(act, R.id.comment);
		((TextView) d.findViewById(R.id.comment)).setText("boxed");
		ok(d);
		d = edit(act, R.id.ratingRow);
		((RatingBar) d.findViewById(R.id.ratingBar)).setRating(4);
		ok(d);
		d = edit(act, R.id.location);
		((TextView) d.findViewById(R.id.location)).setText("Max");
		ok(d);
		shown = Device.screenshot(act, "multi-edit");
		assertTrue(shown, shown.contains("2 movies\n") && shown.contains("Digital\n") && shown.contains("boxed\nMax\n"));
		Map<String, Entity> drive = synced(act, account, 5);
		for (String id : new String[] {"a", "b"}) {
			Entity e = drive.get(id);
			assertEquals(Format.DIGITAL, e.format);
			assertEquals("boxed", e.comment);
			assertEquals(4, e.myRating);
			assertEquals("Max", e.location);
		}
		assertEquals("Zoe", drive.get("c").location);

		// Delete from the several-movies view's own menu, then from the action mode.
		assertTrue(MovieListTest.tap(act, R.id.menu_delete));
		ok(dialog());
		// The several-movies view closing leaves no titleLabel, proving the delete also left that
		// view.
		Device.waitFor("a and b gone", () -> ids(act).equals("cde") && act.findViewById(R.id.titleLabel) == null);
		row(act, "d").performLongClick();
		row(act, "e").performClick();
		assertTrue(action(act, R.id.menu_delete));
		ok(dialog());
		Device.waitFor("d and e gone", () -> ids(act).equals("c"));
		// Only c is left in the Drive file after both deletes have synced.
		assertEquals("c", String.join("", synced(act, account, 7).keySet()));
	}
}
