/*
 * Launches the catalogue screen against the local server set by Device.network, signs in a fixed
 * account and saves two screenshots, printing the text read from each. A catalogue file is created
 * only when the account's Drive has none, so repeated runs keep the same file. The movie list is
 * shot first, then the drawer is opened and shot.
 */
package ca.elnoren.catalogue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import ca.elnoren.catalogue.model.ListViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches CatalogueActivity under Robolectric with the stand-in server reached through the
 * network settings, signs in with the device's account, and leaves target/screenshots/start.png (the first
 * catalogue's movies) and start-drawer.png (the account's catalogues), printing the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device.network();
		Account account = new Account("reader@example.com", "com.google");
		// The account must be known to AccountManager before signing in.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		// The user's Drive already holds a catalogue (made on another device) the first time.
		if (ListViewModel.driveService(RuntimeEnvironment.getApplication(), account).files().list()
				.setQ("mimeType = '" + ListViewModel.MIME_TYPE + "' and trashed = false").execute().getItems().isEmpty()) {
			// Movie ids, dates and poster paths are fixed so the screenshots come out the same
			// each run.
			Device.driveFile(account, "Movies at home", "{\"version\":2}\n"
					+ "{\"id\":\"m1\",\"name\":\"The Lantern Keeper\",\"tmdbId\":91001,\"posterPath\":\"/lantern_keeper.png\",\"releaseDate\":1236902400000,\"dateAdded\":1700000000000,\"format\":\"BLURAY\"}\n"
					+ "{\"id\":\"m2\",\"name\":\"Copper Sky\",\"tmdbId\":91002,\"posterPath\":\"/copper_sky.png\",\"releaseDate\":1404432000000,\"dateAdded\":1700000100000,\"format\":\"DVD\"}\n"
					+ "{\"id\":\"m3\",\"name\":\"A Quiet Orbit\",\"tmdbId\":91004,\"posterPath\":\"/quiet_orbit.png\",\"releaseDate\":1582243200000,\"dateAdded\":1700000200000,\"format\":\"DIGITAL\"}\n");
		}
		ActivityController<CatalogueActivity> controller = Robolectric.buildActivity(CatalogueActivity.class).setup();
		CatalogueActivity activity = controller.get();
		Device.signIn(activity, account);
		// Waits until the list view exists and has at least one row.
		Device.waitFor("the movie list", () -> {
			RecyclerView list = activity.findViewById(R.id.recycler_view);
			return list != null && list.getChildCount() > 0;
		});
		// A fixed half-second pause, then a pass through Device.waitFor, before the first
		// screenshot.
		Thread.sleep(500);
		Device.waitFor("posters", () -> true);
		System.out.println("=== start.png ===\n" + Device.screenshot(activity, "start"));
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// The false argument opens the drawer without animating, so the wait below sees it open at
		// once.
		drawer.openDrawer(GravityCompat.START, false);
		Device.waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
		System.out.println("=== start-drawer.png ===\n" + Device.screenshot(activity, "start-drawer"));
	}
}
