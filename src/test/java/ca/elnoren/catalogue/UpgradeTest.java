/*
 * Checks the catalogue upgrade path from start to finish. A version-1 file is created for an
 * account, and the activity is signed in. The service intent the activity then starts is caught
 * and run by hand through TouchDBService. The rewritten content must begin with a version-2
 * header, and the one movie with a TMDb id must gain companies, directors and writers.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;

import ca.elnoren.catalogue.model.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@Test
	public void openingAVersion1CatalogueUpgradesIt() throws Exception {
		Device.network();
		Account account = Device.addAccount("upg");
		String id = Device.driveFile(account, "Version one", "{\"version\":1}\n"
				+ "{\"id\":\"u1\",\"name\":\"The Lantern Keeper\",\"tmdbId\":91001,\"format\":\"DVD\"}\n"
				+ "{\"id\":\"u2\",\"name\":\"Home Video\",\"format\":\"OTHER\"}\n"
				+ "{\"id\":\"u3\",\"name\":\"Ridgeway Station\",\"tvdbId\":\"300101\",\"season\":2,\"entityType\":\"TV\"}\n");
		CatalogueActivity a = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		Device.signIn(a, account);
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric records started services instead of running them, so the test polls until
		// the activity has queued one and then takes it.
		Device.waitFor("upgrade sent", () -> shadowOf(app).peekNextStartedService() != null);
		Intent upgrade = shadowOf(app).getNextStartedService();
		// The action must be "upgrade", and the extras must carry the file id and the old version,
		// 1; the default of 0 makes a missing extra fail.
		assertEquals("upgrade " + id + " 1", upgrade.getAction() + " " + upgrade.getStringExtra("fileId") + " " + upgrade.getIntExtra("version", 0));
		// Runs the queued intent synchronously (create, handle, destroy), so the Drive content is
		// final before it is read back.
		Robolectric.buildIntentService(TouchDBService.class, upgrade).create().handleIntent().destroy();

		String[] lines = Device.driveContent(account, id).split("\n");
		// Header plus the three entries, so no row was dropped or added.
		assertEquals(4, lines.length);
		assertEquals("{\"version\":2}", lines[0]);
		Entity movie = CatalogueApplication.mapper.readValue(lines[1], Entity.class);
		// Only u1 has a tmdbId (91001), so its companies, directors and writers can only have come
		// from the lookup the upgrade made for that id, since none of them are in the file.
		assertEquals("DVD Northlight Pictures [Paul Hart][Iris Vane]", movie.format.name() + " " + movie.companies.get(0).getName()
				+ " " + movie.directors() + movie.writers());
		// Manual entries and TV seasons have no TMDb id and are kept as they were.
		assertNull(CatalogueApplication.mapper.readValue(lines[2], Entity.class).companies);
		Entity tv = CatalogueApplication.mapper.readValue(lines[3], Entity.class);
		assertEquals("300101 2 null", tv.tvdbId + " " + tv.season + " " + tv.companies);
	}
}
