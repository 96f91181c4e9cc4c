/*
 * Tests the two actions on a catalogue's drawer row, each of which starts another activity.
 * fromRow signs in, opens the row's action and builds whatever activity the catalogue screen asked
 * to start, from the recorded intent. Sharing uses Drive permissions set up directly through
 * drive(), and revisions come from uploading new contents to the same file, with premium ownership
 * toggled through BillingStandIn and always reset afterwards.
 */
package ca.elnoren.catalogue;

import static ca.elnoren.catalogue.CatalogueActivityTest.HEAD;
import static ca.elnoren.catalogue.CatalogueActivityTest.movie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ca.elnoren.catalogue.model.Converters;
import ca.elnoren.catalogue.model.ListViewModel;
import ca.elnoren.catalogue.purchase.PremiumHelper;

import com.android.vending.billing.BillingStandIn;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.model.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Share a catalogue, and its revisions (premium only) from the drawer row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RevisionsAndShareTest {
	/** Signs in, opens the drawer row's action and starts the activity it asked for. */
	static <T extends Activity> T fromRow(Account account, String title, int button, Class<T> type) {
		// Every fixture here includes "Copper Sky", which waitOpen uses to know the catalogue has
		// loaded.
		CatalogueActivity act = CatalogueActivityTest.start(null, account);
		CatalogueActivityTest.waitOpen(act, title, "Copper Sky");
		CatalogueActivityTest.row(act, title, button);
		// The intent the catalogue screen started is replayed to build the target activity.
		return Robolectric.buildActivity(type, shadowOf(act).getNextStartedActivity()).setup().get();
	}

	static com.google.api.services.drive.Drive drive(Account account) {
		return ListViewModel.driveService(RuntimeEnvironment.getApplication(), account);
	}

	@Test
	public void shareListsWhoHasItAndSharesWhenEditable() throws Exception {
		Device.network();
		Account a = Device.addAccount("owner"), r = Device.addAccount("reader");
		String id = Device.driveFile(a, "Shelf", HEAD + movie("m1", "Copper Sky", "DVD"));
		// With the reader added, the owner's list shows two people before anything is shared.
		drive(a).permissions().insert(id, new Permission().setType("user").setRole("reader").setValue(r.name)).execute();
		ShareActivity share = fromRow(a, "Shelf", R.id.catalogue_share, ShareActivity.class);
		ListView list = share.findViewById(R.id.share_list);
		Device.waitFor("who has it", () -> list.getCount() == 2);
		((EditText) share.findViewById(R.id.share_email)).setText("friend@example.com");
		share.findViewById(R.id.share_button).performClick();
		// Sharing adds a third person, shown as writer.
		Device.waitFor("shared", () -> list.getCount() == 3);
		String t = Device.screenshot(share, "share");
		assertTrue(t, t.contains(a.name + " (owner)") && t.contains("friend@example.com (writer)"));
		// The reader's copy is read-only: who has it, and no sharing.
		ShareActivity ro = fromRow(r, "Shelf", R.id.catalogue_share, ShareActivity.class);
		ListView roList = ro.findViewById(R.id.share_list);
		Device.waitFor("who has it", () -> roList.getCount() == 3);
		assertTrue(Device.screenshot(ro, "share-read-only").contains(r.name + " (reader)"));
		// A reader sees the same three people but the sharing controls are hidden.
		assertEquals(View.GONE, ro.findViewById(R.id.share_controls).getVisibility());
	}

	@Test
	public void revisionsAskForPremiumThenShowWhatEachChanged() throws Exception {
		Device.network();
		Account a = Device.addAccount("revs");
		// The text stops after "myRating": so appending "4}" or "5}" completes the line with that
		// rating.
		String m1 = "{\"id\":\"m1\",\"name\":\"The Lantern Keeper\",\"releaseDate\":1236902400000,\"otherRating\":7.5,\"genres\":[{\"id\":18,\"name\":\"Drama\"}],\"myRating\":";
		String id = Device.driveFile(a, "Shelf", HEAD + m1 + "4}\n" + movie("m2", "A Quiet Orbit", "DVD"));
		// Against the first upload, m1's rating goes 4 to 5, m2 is dropped, m3 is added, and a
		// line that is not JSON is appended.
		String next = HEAD + m1 + "5}\n" + movie("m3", "Copper Sky", "DVD") + "not json\n";
		// Uploading identical content twice gives three revisions in all: the first, one with
		// those changes and one with none.
		for (int i = 0; i < 2; i++) {
			drive(a).files().update(id, null, new ByteArrayContent(ListViewModel.MIME_TYPE, next.getBytes("UTF-8"))).execute();
		}
		fromRow(a, "Shelf", R.id.catalogue_revisions, RevisionActivity.class);
		Device.waitFor("register dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Without premium, opening revisions shows the upgrade offer instead of the list.
		assertEquals("Upgrade to Premium", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Buy: billing answers unpaid, so an alert tells so.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor("alert", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not purchased"));
		// The revision list reads the account extra as an account, the downloads as a name.
		assertEquals(a, Converters.accountFromString(Converters.accountToString(a)));
		// Reset in finally so later tests start unpaid even if an assertion fails.
		BillingStandIn.setOwnedForTest(PremiumHelper.SKU_PREMIUM, true);
		try {
			RevisionActivity rev = fromRow(a, "Shelf", R.id.catalogue_revisions, RevisionActivity.class);
			ListView list = rev.findViewById(R.id.list);
			Device.waitFor("revisions", () -> list.getCount() == 3 && Device.texts(rev).contains("Initial"));
			String t = Device.screenshot(rev, "revisions");
			assertTrue(t, t.contains("No Changes") && t.contains("Deleted A Quiet Orbit") && t.contains("Added Copper Sky")
					&& t.contains("The Lantern Keeper myRating 4 5"));
		} finally {
			BillingStandIn.setOwnedForTest(PremiumHelper.SKU_PREMIUM, false);
		}
	}
}
