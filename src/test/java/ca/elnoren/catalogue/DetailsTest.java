/*
 * Robolectric test that drives the catalogue's details pager from end to end. open signs in a
 * fresh account whose Drive already holds a catalogue, waits for the list, and tap opens one row's
 * page. page finds the visible ShowFragment through the "details" fragment's adapter and current
 * item; the other helpers click, press dialog buttons or pick menu items and then idle the main
 * looper so that posted work has run. detailsPager takes one page through update, rating, comment,
 * format and lending, refreshes, checks the reloaded view, then swipes, renames, picks a poster
 * with premium owned and finally makes the file read-only. Each step reads the latest dialog, so a
 * dialog must be shown before press or a dialog lookup.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import ca.elnoren.catalogue.model.ListViewModel;
import ca.elnoren.catalogue.model.MovieDBFile;
import ca.elnoren.catalogue.purchase.PremiumHelper;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The details pager: swipe and title, each edit of a movie, update from TMDb, posters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
public class DetailsTest {
	/**
	 * setup() runs create, start and resume, so the sign-in request is already pending when signIn
	 * answers it; the wait needs at least one bound row, not just the RecyclerView.
	 */
	static CatalogueActivity open(Account account) {
		CatalogueActivity a = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		Device.signIn(a, account);
		Device.waitFor("the list", () -> list(a) != null && list(a).getChildCount() > 0);
		return a;
	}

	static RecyclerView list(CatalogueActivity a) {
		return a.findViewById(R.id.recycler_view);
	}

	static CatalogueFragment cat(CatalogueActivity a) {
		return (CatalogueFragment) a.getSupportFragmentManager().findFragmentByTag("catalogue");
	}

	/**
	 * Clicks every visible row whose name matches, not just the first; with no match nothing is
	 * clicked and the wait below times out with the name as its message.
	 */
	static void tap(CatalogueActivity a, String name) {
		for (int i = 0; i < list(a).getChildCount(); i++) {
			View row = list(a).getChildAt(i);
			if (name.equals(text(row, R.id.entity_name))) row.performClick();
		}
		// Waits on the page's title label rather than the action bar, which changes only after a
		// later layout (see title).
		Device.waitFor(name, () -> page(a) != null && name.equals(text(page(a).getView(), R.id.titleLabel)));
	}

	/** The action bar shows the title once the pager has been laid out again (as the next frames do on a device). */
	static void title(CatalogueActivity a, String title) {
		// Each try requests a layout and advances the looper by one 16 ms frame, so the pager's
		// page-change work reaches the action bar; Device.waitFor gives up after its 750 tries.
		Device.waitFor("title " + title, () -> {
			pager(a).requestLayout();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			return title.equals(String.valueOf(a.getSupportActionBar().getTitle()));
		});
	}

	static ViewPager pager(CatalogueActivity a) {
		// The "details" fragment's root view is the ViewPager itself; this throws while that
		// fragment is missing, so wait conditions go through page, which checks first.
		return (ViewPager) cat(a).getChildFragmentManager().findFragmentByTag("details").getView();
	}

	/** The page shown. */
	static ShowFragment page(CatalogueActivity a) {
		Fragment p = cat(a).getChildFragmentManager().findFragmentByTag("details");
		// Null until the details fragment exists, has a view and its adapter has pages; the wait
		// conditions that call page rely on this null instead of an exception.
		if (p == null || p.getView() == null || pager(a).getAdapter().getCount() == 0) return null;
		// The pager keeps neighbouring pages alive, so the current page is found by matching the
		// adapter's id at the current item against each child ShowFragment's movie id; a fragment
		// without a view yet does not count.
		String id = ((ShowPagerFragment.ShowAdapter) pager(a).getAdapter()).idAt(pager(a).getCurrentItem());
		for (Fragment f : p.getChildFragmentManager().getFragments()) {
			if (f instanceof ShowFragment && id.equals(((ShowFragment) f).getMovieId()) && f.getView() != null) return (ShowFragment) f;
		}
		return null;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static View view(CatalogueActivity a, int id) {
		return page(a).getView().findViewById(id);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling lets the work the button posted, such as saving and rebinding, run before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(CatalogueActivity a, int id) {
		// clickMenuItem goes through the activity's options menu, so the item must exist for the
		// page shown.
		shadowOf(a).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void swipeTo(CatalogueActivity a, String name) {
		ViewPager vp = pager(a);
		int i = 0;
		while (!name.equals(cat(a).getEntity(((ShowPagerFragment.ShowAdapter) vp.getAdapter()).idAt(i)).name)) i++;
		// false skips the scroll animation, so the page switch completes while the looper idles.
		vp.setCurrentItem(i, false);
		Device.waitFor(name, () -> page(a) != null && name.equals(text(page(a).getView(), R.id.titleLabel)));
	}

	/** Answers the EditActivity that the app started with a new name. */
	static void edit(CatalogueActivity a, String name) {
		// startActivityForResult is only recorded; this takes that intent, builds the real
		// EditActivity from it and returns its result through receiveResult with the same intent,
		// so the request code matches.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class, started.intent).setup();
		((EditText) edit.get().findViewById(R.id.edit_name)).setText(name);
		edit.get().findViewById(R.id.edit_save).performClick();
		shadowOf(a).receiveResult(started.intent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
		// The edit activity is destroyed before idling, so its teardown is not interleaved with
		// applying the result.
		edit.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailsPager() throws Exception {
		// network must run first: it starts the server that driveFile and sign-in reach and resets
		// the ViewModel factory for this test.
		Device.network();
		Account account = Device.addAccount("details");
		// The three entries differ on purpose: one has a TMDb id and a format, one has a TMDb id
		// and a poster path, one has neither.
		Device.driveFile(account, "Shelf", "{\"version\":2}\n"
				+ "{\"id\":\"a\",\"name\":\"Lantern\",\"tmdbId\":91001,\"format\":\"DVD\",\"dateAdded\":3}\n"
				+ "{\"id\":\"b\",\"name\":\"Copper Sky\",\"tmdbId\":91002,\"posterPath\":\"/copper_sky.png\",\"dateAdded\":2}\n"
				+ "{\"id\":\"c\",\"name\":\"Home Video\",\"dateAdded\":1}\n");
		CatalogueActivity a = open(account);
		tap(a, "Lantern");
		title(a, "Lantern");

		menu(a, R.id.menu_update);
		// The update for tmdbId 91001 replaces the name, so the wait is on the new title rather
		// than on the old one disappearing.
		Device.waitFor("update", () -> text(page(a).getView(), R.id.titleLabel).equals("The Lantern Keeper"));
		assertEquals("112 min", text(page(a).getView(), R.id.runtime));
		assertTrue("runtime shown", view(a, R.id.runtime).isShown());
		view(a, R.id.ratingRow).performClick();
		((RatingBar) dialog().findViewById(R.id.ratingBar)).setRating(4);
		press(AlertDialog.BUTTON_POSITIVE);
		view(a, R.id.comment).performClick();
		((EditText) dialog().findViewById(R.id.comment)).setText("Signed copy");
		press(AlertDialog.BUTTON_POSITIVE);
		view(a, R.id.format).performClick();
		// Format choice 0 is checked; after the reload it reads "Blu-ray".
		dialog().getListView().setItemChecked(0, true);
		press(AlertDialog.BUTTON_POSITIVE);
		menu(a, R.id.menu_lend);
		((EditText) dialog().findViewById(R.id.location)).setText("Ann");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Ann", text(page(a).getView(), R.id.location));
		menu(a, R.id.menu_lend);
		// The lend dialog's neutral button ends the loan, which hides the location row.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.GONE, view(a, R.id.location).getVisibility());

		// Pull to refresh: the list is reloaded with the pending changes applied.
		cat(a).refresh();
		// The directors row is shown only once the reloaded page carries crew data, so it marks a
		// finished reload.
		Device.waitFor("reload", () -> page(a) != null && page(a).getView().findViewById(R.id.directors).isShown());
		View v = page(a).getView();
		title(a, "The Lantern Keeper");
		assertEquals("Paul Hart", text(v, R.id.directors));
		assertEquals("Iris Vane", text(v, R.id.writers));
		assertEquals(4, ((RatingBar) v.findViewById(R.id.yourRating)).getRating(), 0);
		assertEquals("Signed copy", text(v, R.id.comment));
		assertEquals("Blu-ray", text(v, R.id.format));
		assertEquals(View.GONE, v.findViewById(R.id.location).getVisibility());
		assertEquals(3, ((TableLayout) v.findViewById(R.id.cast)).getChildCount());
		String shown = Device.screenshot(a, "details");
		// The screenshot's texts, one per line, must include a cast row's actor and character and
		// the trailer link.
		assertTrue(shown, shown.contains("Mara Ellison\nas Ada Finch") && shown.contains("watch?v=lkTrailer01&hd=1"));

		menu(a, R.id.menu_poster);
		// Without premium ownership the poster menu opens the upgrade dialog; its negative button
		// closes it.
		Device.waitFor("register dialog", () -> dialog() != null && dialog().isShowing()
				&& "Upgrade to Premium".contentEquals(shadowOf(dialog()).getTitle()));
		press(AlertDialog.BUTTON_NEGATIVE);

		// A swipe shows the next page and its title.
		pager(a).setCurrentItem(pager(a).getCurrentItem() + 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The expected title is read from the new page's own fragment after the looper has run the
		// page change.
		title(a, page(a).getActionbarTitle());

		swipeTo(a, "Home Video");
		menu(a, R.id.menu_edit);
		edit(a, "Home Video II");
		assertEquals("Home Video II", text(page(a).getView(), R.id.titleLabel));

		swipeTo(a, "Copper Sky");
		// Ownership is reset in finally, so a failed assertion does not leave premium owned for
		// later tests in the same JVM.
		BillingStandIn.setOwnedForTest(PremiumHelper.SKU_PREMIUM, true);
		try {
			menu(a, R.id.menu_poster);
			// The poster chooser is a child fragment tagged "dialog" of the page; the wait ends
			// once both candidate posters are bound.
			Device.waitFor("posters", () -> page(a).getChildFragmentManager().findFragmentByTag("dialog") != null
					&& ((RecyclerView) page(a).getChildFragmentManager().findFragmentByTag("dialog").getView()).getChildCount() == 2);
			((RecyclerView) page(a).getChildFragmentManager().findFragmentByTag("dialog").getView()).getChildAt(1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Clicking the second candidate stores its path on entity "b" straight away.
			assertEquals("/copper_sky_dust.png", cat(a).getEntity("b").posterPath);
			// Closed before its posters arrive
			Device.idle();
			shadowOf(a).clickMenuItem(R.id.menu_poster);
			// executePendingTransactions makes the dialog fragment exist so it can be dismissed at
			// once, before its posters load.
			page(a).getChildFragmentManager().executePendingTransactions();
			((DialogFragment) page(a).getChildFragmentManager().findFragmentByTag("dialog")).dismiss();
			page(a).getChildFragmentManager().executePendingTransactions();
			// Device.idle lets the still-running poster tasks finish and post their results
			// against the dismissed dialog.
			Device.idle();
		} finally {
			BillingStandIn.setOwnedForTest(PremiumHelper.SKU_PREMIUM, false);
		}

		// The catalogue turns read-only: while it loads again, the page's rows open no dialogs
		MovieDBFile file = ViewModelProviders.of(a).get(ListViewModel.class).getFile().getValue();
		// The same MovieDBFile object is changed and set again, so the LiveData observers run with
		// isEditable false.
		file.isEditable = false;
		ViewModelProviders.of(a).get(ListViewModel.class).getFile().setValue(file);
		AlertDialog last = dialog();
		for (int id : new int[] {R.id.format, R.id.comment, R.id.ratingRow}) view(a, id).performClick();
		// assertSame shows none of the three clicks opened a new dialog.
		assertSame(last, dialog());
	}
}
