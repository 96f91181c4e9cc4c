/*
 * Tests what happens around app start: poster URL building after the app fetches its TMDb
 * configuration, the rating prompt and the premium offer. Both are driven by counters in shared
 * preferences ("apprater" and "config") that the tests write before an activity is created.
 * BillingStandIn's owned flag decides premium and is always reset in finally.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import ca.elnoren.catalogue.model.EntityType;
import ca.elnoren.catalogue.purchase.PremiumHelper;

import com.android.vending.billing.BillingStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {
	/**
	 * One day in milliseconds, used to place the first launch days in the past.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * The same application instance the activities use, so preferences written here are the ones
	 * they read.
	 */
	private final CatalogueApplication app = (CatalogueApplication) RuntimeEnvironment.getApplication();

	@Test
	public void startup() throws Exception {
		Device.network();
		app.onCreate(); // the app's process starting with the device's network up
		// getPoster needs the stored configuration, so nothing is checked until it is present.
		Device.waitFor("TMDb configuration", () -> app.getSharedPreferences("tmdbDefaults", 0).contains("configuration"));
		// The stand-in's poster sizes stop at w500: past it comes "original" (TMDb's usual list has w780).
		assertEquals("http://image.tmdb.org/t/p/original/a.png", app.getPoster("/a.png", 600, EntityType.MOVIE));
		// A width of 100 gives w154, the size chosen for it from the configuration.
		assertEquals("http://image.tmdb.org/t/p/w154/a.png", app.getPoster("/a.png", 100, EntityType.MOVIE));
		// A TV path that is not a full URL goes under the TV banners prefix; a full URL is
		// returned unchanged.
		assertEquals("https://www.thetvdb.com/banners/seasons/1.png", app.getPoster("seasons/1.png", 100, EntityType.TV));
		assertEquals("http://static.moviestore.example/a.jpg", app.getPoster("http://static.moviestore.example/a.jpg", 100, EntityType.TV));
		assertNull(app.getPoster(null, 100, EntityType.MOVIE));

		// A high launch count, a first launch 8 days back and 8 earlier creations make this
		// creation show both the rating prompt and the offer.
		rater().edit().putLong("launch_count", 19).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
		app.getSharedPreferences("config", 0).edit().putInt("timesCreated", 8).commit();
		CatalogueActivity a = Robolectric.buildActivity(CatalogueActivity.class).setup().get();
		Device.waitFor("premium offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade to Premium", shadowOf(offer).getTitle());
		// The rating prompt is the first dialog shown, before the offer.
		Dialog rate = ShadowDialog.getShownDialogs().get(0);
		assertEquals("Rate Movie Catalog", ((TextView) rate.findViewById(R.id.alertTitle)).getText().toString());
		shot(rate, "rate-prompt");
		// Unpaid: Buy tells that nothing was bought.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a third dialog, neither the offer nor the prompt.
		Device.waitFor("alert", () -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog() != rate);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("The upgrade was not purchased"));
	}

	@Test
	public void rateAndOfferRules() throws Exception {
		Device.network();
		AdvancedActivity a = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
		SharedPreferences p = rater();
		AppRater.app_launched(a);
		// The first call records now as the first launch.
		assertTrue(p.getLong("date_firstlaunch", 0) > System.currentTimeMillis() - DAY);
		// Each call below adds a launch, so the count passes 18 while the age decides: 8 days
		// gives no prompt, then 6 days neither, then 8 days again prompts.
		p.edit().putLong("launch_count", 18).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
		AppRater.app_launched(a);
		assertNull(ShadowDialog.getLatestDialog());
		p.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DAY).commit();
		AppRater.app_launched(a);
		assertNull(ShadowDialog.getLatestDialog());
		p.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8 * DAY).commit();
		AppRater.app_launched(a);
		button(DialogInterface.BUTTON_NEUTRAL);
		// The neutral answer leaves the count at 10.
		assertEquals(10, p.getLong("launch_count", 0));
		p.edit().putLong("launch_count", 30).commit();
		AppRater.app_launched(a);
		button(DialogInterface.BUTTON_NEGATIVE);
		AppRater.app_launched(a);
		// Over the prompting launch, its negative answer and one more launch, the count rises by
		// only one, from 30 to 31.
		assertEquals(31, p.getLong("launch_count", 0));

		// A premium user gets no offer on the 9th creation.
		app.getSharedPreferences("config", 0).edit().putInt("timesCreated", 8).commit();
		BillingStandIn.setOwnedForTest(PremiumHelper.SKU_PREMIUM, true);
		try {
			Robolectric.buildActivity(CatalogueActivity.class).setup();
			Device.waitFor("inventory", () -> true);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			BillingStandIn.setOwnedForTest(PremiumHelper.SKU_PREMIUM, false);
		}
		// The creation is counted even when the offer is skipped for a premium user.
		assertEquals(9, app.getSharedPreferences("config", 0).getInt("timesCreated", 0));
	}

	private SharedPreferences rater() {
		return app.getSharedPreferences("apprater", 0);
	}

	private static void button(int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Lets the click's posted work run before the next check.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Writes the dialog as a PNG into the directory given by the screenshot.dir property; the
	 * window must already have a size, since a zero-sized bitmap cannot be created.
	 */
	private static void shot(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot.dir") + "/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
