/*
 * Tests that adding, editing and deleting movies are stored as pending revisions for the file,
 * shown in the list at once and after reopening, until a sync writes them into the Drive file and
 * clears them. pending counts those revisions in the app database, and names reads the list's rows
 * so shows can wait for an exact order.
 */
package ca.elnoren.catalogue;

import static ca.elnoren.catalogue.DetailsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ca.elnoren.catalogue.model.AppDatabase;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Changes are pending revisions, shown at once and after a reload, until the sync writes them into the Drive file. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * The DAO query runs on a separate thread and join blocks until its count is back.
	 */
	static int pending(String file) {
		return CompletableFuture.supplyAsync(() -> AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication())
				.fileRevisionDao().loadByFile(file).size()).join();
	}

	static String names(CatalogueActivity a) {
		StringBuilder b = new StringBuilder();
		// Each visible row's name followed by ';', in on-screen order.
		for (int i = 0; i < list(a).getChildCount(); i++) b.append(text(list(a).getChildAt(i), R.id.entity_name)).append(';');
		return b.toString();
	}

	static void shows(CatalogueActivity a, String names) {
		Device.waitFor(names, () -> names.equals(names(a)));
	}

	@Test
	public void changesSyncToDrive() throws Exception {
		Device.network();
		Account account = Device.addAccount("sync");
		// Copper Sky has the larger dateAdded, so it lists before A Quiet Orbit.
		String file = Device.driveFile(account, "Sync", "{\"version\":2}\n"
				+ "{\"id\":\"a\",\"name\":\"Copper Sky\",\"tmdbId\":91002,\"dateAdded\":2}\n"
				+ "{\"id\":\"b\",\"name\":\"A Quiet Orbit\",\"tmdbId\":91004,\"dateAdded\":1}\n");
		CatalogueActivity a = open(account);
		// Added: a manual entry, which the app then opens in Edit (changed keys).
		a.findViewById(R.id.fab).performClick();
		EditText title = dialog().findViewById(R.id.editTextTitle);
		title.setText("Home Video");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The add-movie screen is built from the recorded intent, and its result is handed back to
		// the catalogue as if it had finished.
		ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<AddMovieActivity> search = Robolectric.buildActivity(AddMovieActivity.class, add.intent).setup();
		search.get().manualEntryClicked(null);
		shadowOf(a).receiveResult(add.intent, shadowOf(search.get()).getResultCode(), shadowOf(search.get()).getResultIntent());
		search.destroy();
		edit(a, "Home Movie");
		// Deleted.
		tap(a, "A Quiet Orbit");
		menu(a, R.id.menu_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		shows(a, "Home Movie;Copper Sky;");
		// Three pending revisions: the addition, the edit and the deletion.
		Device.waitFor("pending revisions", () -> pending(file) == 3);

		// A freshly opened screen shows the same list before any sync has run.
		shows(open(account), "Home Movie;Copper Sky;");
		Device.runSync(a);
		String[] lines = Device.driveContent(account, file).split("\n");
		assertEquals("{\"version\":2}", lines[0]);
		// The header plus two movies, since A Quiet Orbit was deleted.
		assertEquals(3, lines.length);
		// The manual entry has the edited name and BLURAY format, in whichever of the two lines it
		// landed.
		assertTrue(lines[1] + lines[2], (lines[1] + lines[2]).matches(".*\"name\":\"Home Movie\".*\"format\":\"BLURAY\".*"));
		assertEquals(0, pending(file));
		// After the sync the list still reads the same, now from the Drive file with nothing
		// pending.
		shows(open(account), "Home Movie;Copper Sky;");
	}
}
