/*
 * Robolectric tests of the drawer flows, each starting from Drive files that Device creates for
 * each account. A catalogue file is HEAD followed by movie lines, the layout
 * ListViewModel.readFile parses. The helpers start and sign in the activity and read the open file
 * from the activity's own ListViewModel. Others wait until a titled catalogue is open and shows a
 * movie, open the drawer for a screenshot, and tap buttons in a drawer row.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.elnoren.catalogue.model.ListViewModel;
import ca.elnoren.catalogue.model.MovieDBFile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer: sign in, the account's catalogues, open with, create, open existing, switch, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueActivityTest {
	/**
	 * The header line holds only a version, 2.
	 */
	static final String HEAD = "{\"version\":2}\n";

	static String movie(String id, String name, String format) {
		// Name and format go in unescaped, so they must contain no quote.
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"format\":\"" + format + "\"}\n";
	}

	static CatalogueActivity start(Intent intent, Account account) {
		// A null intent builds the activity as a plain launch.
		CatalogueActivity a = Robolectric.buildActivity(CatalogueActivity.class, intent).setup().get();
		Device.signIn(a, account);
		return a;
	}

	static MovieDBFile open(CatalogueActivity a) {
		// ViewModelProviders.of(a) gives the activity's own ListViewModel, so this is the file it
		// has open.
		return ViewModelProviders.of(a).get(ListViewModel.class).getFile().getValue();
	}

	/** Waits until the catalogue with this title is open and shows the movie. */
	static void waitOpen(CatalogueActivity a, String title, String movie) {
		// An empty movie matches any text, so only the title is checked, as for a new empty
		// catalogue.
		Device.waitFor(title + " open", () -> open(a) != null && title.equals(open(a).title) && Device.texts(a).contains(movie));
	}

	static String drawer(CatalogueActivity a, String shot) throws Exception {
		DrawerLayout d = a.findViewById(R.id.drawer_layout);
		// A closing animation the app started ends (it moves when drawn).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		d.computeScroll();
		d.openDrawer(GravityCompat.START, false);
		Device.waitFor("drawer", () -> a.findViewById(R.id.left_drawer).isShown());
		return Device.screenshot(a, shot);
	}

	/** Taps a button of the catalogue's drawer row. */
	static void row(CatalogueActivity a, String title, int button) {
		RecyclerView list = a.findViewById(R.id.DbsList);
		// Only rows the RecyclerView has laid out are children, so the title must be on screen;
		// every matching row is tapped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (title.contentEquals(((TextView) r.findViewById(R.id.catalogue_title)).getText())) r.findViewById(button).performClick();
		}
	}

	@Test
	public void signInListsCataloguesOpensFirstAndSwitchesAccount() throws Exception {
		Device.network();
		Account a = Device.addAccount("start"), b = Device.addAccount("other");
		Device.driveFile(a, "Shelf", HEAD + movie("m1", "Copper Sky", "DVD") + movie("m2", "A Quiet Orbit", "DVD"));
		Device.driveFile(a, "Attic", HEAD + movie("m3", "The Lantern Keeper", "DVD"));
		Device.driveFile(b, "Den", HEAD + movie("m4", "Harbor Lights at Midnight", "DVD"));
		CatalogueActivity act = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		// Back on the account chooser: nothing opens, the account row asks again.
		ShadowActivity s = shadowOf(act);
		Device.waitFor("chooser", () -> s.peekNextStartedActivityForResult() != null);
		// Answers the chooser, the first activity started for a result, with RESULT_CANCELED and
		// no data.
		s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Device.waitFor("idle", () -> true);
		assertNull(open(act));
		act.findViewById(R.id.accounts_spinner).performClick();
		Device.signIn(act, a);
		waitOpen(act, "Shelf", "A Quiet Orbit");
		String t = drawer(act, "start-drawer");
		// Shelf holds two movies, so its row reads "2 movies"; Attic is listed too.
		assertTrue(t, t.contains(a.name) && t.contains("Attic") && t.contains("2 movies"));
		act.findViewById(R.id.accounts_spinner).performClick();
		Device.signIn(act, b);
		waitOpen(act, "Den", "Harbor Lights at Midnight");
		t = drawer(act, "switch-account");
		// After the switch, b's catalogue Den is open and a's catalogues are gone from the drawer.
		assertTrue(t, t.contains(b.name) && !t.contains("Shelf"));
	}

	@Test
	public void firstRunGetsACatalogue() throws Exception {
		Device.network();
		CatalogueActivity act = start(null, Device.addAccount("new"));
		// The new account has no catalogue. Answering the picker with FILE_CREATED and no title
		// creates "My Movies".
		Device.answerPicker(act, CatalogueActivity.FILE_CREATED, null);
		waitOpen(act, "My Movies", "");
		assertTrue(drawer(act, "first-run").contains("My Movies"));
	}

	@Test
	public void driveOpenWithOpensThatCatalogue() throws Exception {
		Device.network();
		Account a = Device.addAccount("drive");
		Device.driveFile(a, "First", HEAD + movie("m1", "Copper Sky", "DVD"));
		// The handed file is the middle one, so it is neither the first nor the last of the
		// account's files.
		String id = Device.driveFile(a, "Handed", HEAD + movie("m2", "A Quiet Orbit", "DVD"));
		Device.driveFile(a, "Last", HEAD + movie("m3", "The Lantern Keeper", "DVD"));
		// The Drive app's open-with action carrying resourceId; the activity must open that id.
		CatalogueActivity act = start(new Intent(RuntimeEnvironment.getApplication(), CatalogueActivity.class)
				.setAction("com.google.android.apps.drive.DRIVE_OPEN").putExtra("resourceId", id), a);
		waitOpen(act, "Handed", "A Quiet Orbit");
		Device.screenshot(act, "drive-open-with");
	}

	@Test
	public void createNewThenOpenExisting() throws Exception {
		Device.network();
		Account a = Device.addAccount("create");
		Device.driveFile(a, "Shelf", HEAD + movie("m1", "Copper Sky", "DVD"));
		Device.driveFile(a, "Attic", HEAD + movie("m2", "A Quiet Orbit", "DVD"));
		CatalogueActivity act = start(null, a);
		waitOpen(act, "Shelf", "Copper Sky");
		ViewGroup sections = act.findViewById(R.id.settings_layout);
		// Settings rows by position: 0 creates a catalogue, and 1 opens an existing one through
		// the picker, answered here with Attic.
		sections.getChildAt(0).performClick();
		Device.answerPicker(act, CatalogueActivity.FILE_CREATED, null);
		waitOpen(act, "My Movies", "");
		assertTrue(drawer(act, "create-new").contains("My Movies"));
		sections.getChildAt(1).performClick();
		Device.answerPicker(act, CatalogueActivity.FILE_CREATED, "Attic");
		waitOpen(act, "Attic", "A Quiet Orbit");
		drawer(act, "open-existing");
	}

	@Test
	public void deleteTrashesTheCatalogue() throws Exception {
		Device.network();
		Account a = Device.addAccount("delete");
		Device.driveFile(a, "Shelf", HEAD + movie("m1", "Copper Sky", "DVD"));
		Device.driveFile(a, "Attic", HEAD + movie("m2", "A Quiet Orbit", "DVD"));
		CatalogueActivity act = start(null, a);
		waitOpen(act, "Shelf", "Copper Sky");
		row(act, "Shelf", R.id.catalogue_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitOpen(act, "Attic", "A Quiet Orbit");
		String t = drawer(act, "deleted");
		assertFalse(t, t.contains("Shelf"));
		// Every non-trashed Drive file of the account counts, so 1 means only Attic is left.
		assertEquals(1, ListViewModel.driveService(act, a).files().list().setQ("trashed = false").execute().getItems().size());
		assertEquals(View.GONE, act.findViewById(R.id.no_catalog).getVisibility());
		// Offline, the delete trashes nothing
		try {
			Device.offline(true);
			row(act, "Attic", R.id.catalogue_delete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// idle lets the failed delete finish; the count below shows Attic still untrashed.
			Device.idle();
		} finally {
			Device.offline(false);
		}
		assertEquals(1, ListViewModel.driveService(act, a).files().list().setQ("trashed = false").execute().getItems().size());
		// The last one deleted: none is open, the hint shows, and a refresh has no file to sync
		row(act, "Attic", R.id.catalogue_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor("none open", () -> open(act) == null && act.findViewById(R.id.no_catalog).getVisibility() == View.VISIBLE);
		((CatalogueFragment) act.getSupportFragmentManager().findFragmentByTag("catalogue")).refresh();
		// refresh with no file open must complete without error; idle runs whatever it queued.
		Device.idle();
	}
}
