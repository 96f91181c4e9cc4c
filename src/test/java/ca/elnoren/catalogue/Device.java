/*
 * Static helpers that tests call in a fixed order: network first (graphics warm-up, server start,
 * factory reset), then addAccount and driveFile to seed Drive, then signIn and answerPicker to
 * answer activities the app started. waitFor and idle pump the main looper between steps, sleeping
 * briefly so background threads can progress. The proxy system properties are the shared state:
 * network reads http.proxyPort for the server, offline rewrites both http and https ports. runSync
 * performs a requested sync off the main thread, and screenshot and texts walk the shown view
 * tree.
 */
package ca.elnoren.catalogue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.elnoren.catalogue.model.ListViewModel;

import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.gms.drive.StandInPickerActivity;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Plays the device's part for the start and the tests: the network settings that reach the stand-in server, Google
 * accounts on the device and the choice at sign-in, a Drive picker's answer, and the sync manager running a requested
 * sync. No app logic lives here.
 */
public final class Device {
	private Device() {}

	/** Starts the stand-in server on the port that the proxy settings (surefire's) point at. */
	public static void network() {
		// Native graphics set up on this thread first, by a file decode as the poster threads do: the first such decode
		// racing on those threads can abort the JVM.
		try {
			// The embedded PNG is written to a temp file and decoded through
			// BitmapFactory.decodeFile, the same path the poster threads take, so this thread
			// completes the first decode.
			java.io.File png = java.io.File.createTempFile("warm", ".png");
			java.nio.file.Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
					"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
			android.graphics.BitmapFactory.decodeFile(png.getPath());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		// The keystore and store paths come from the standin.keystore and standin.store system
		// properties, and the port from http.proxyPort, so the app's proxied traffic reaches this
		// server.
		StandInServer.start(new java.io.File(System.getProperty("standin.keystore")),
				new java.io.File(System.getProperty("standin.store")), Integer.getInteger("http.proxyPort"));
		// A device has one Application; each test has its own, but the ViewModel factory keeps the first in a static.
		try {
			// Clearing sInstance makes the next AndroidViewModelFactory be built with this test's
			// Application; a reflection failure fails the test as an AssertionError.
			java.lang.reflect.Field factory = android.arch.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
			factory.setAccessible(true);
			factory.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A fresh Google account on the device, so each test sees only its own Drive files. */
	public static Account addAccount(String prefix) {
		// The nanoTime suffix makes each name unique, so two tests using the same prefix still get
		// separate accounts and Drive files.
		Account account = new Account(prefix + System.nanoTime() + "@example.com", "com.google");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		return account;
	}

	/** Runs the main looper, with short waits for background work, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// 750 rounds with a 20 ms sleep give about 15 seconds, plus idle time, before the
		// AssertionError naming what was awaited.
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The looper is idled before each check, so even a condition that is already true has
			// pending main-thread tasks run first.
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Once the background tasks have ended, what they posted to the main looper has run. */
	public static void idle() {
		// Work is done once no pool thread is active and the queue is empty; the final idle runs
		// whatever the finishing tasks posted to the main looper.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Captured at class load, before offline changes anything, so offline(false) restores the
	 * value the run started with.
	 */
	private static final String PROXY_PORT = System.getProperty("https.proxyPort");

	/** The device loses its network (the proxy settings point at a closed port), or gets it back. */
	public static void offline(boolean off) throws java.io.IOException {
		String port = PROXY_PORT;
		if (off) {
			// Port 0 binds any free port, which is closed when the try ends, so connections to it
			// are refused, as with no network.
			try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
				port = String.valueOf(closed.getLocalPort());
			}
		}
		// Both schemes are changed so plain and secure requests lose or regain the network
		// together.
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyPort", port);
	}

	/** Answers the activity's pending sign-in request by choosing the account in the chooser. */
	public static void signIn(Activity activity, Account account) {
		ShadowActivity shadow = shadowOf(activity);
		// The app starts the chooser for result; the wait ends once the next pending such request
		// targets StandInSignInActivity.
		waitFor("sign-in request", () -> peek(shadow, StandInSignInActivity.class.getName()) != null);
		// getNext consumes the request that peek only looked at.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		ActivityController<StandInSignInActivity> chooser =
				Robolectric.buildActivity(StandInSignInActivity.class, request.intent).setup();
		ListView list = (ListView) shadowOf(chooser.get()).getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared by their string form; clicking the match sets the chooser's
			// result.
			if (account.name.equals(String.valueOf(list.getAdapter().getItem(i)))) shadowOf(list).performItemClick(i);
		}
		// The original request intent is passed back so the result pairs with its request code.
		shadow.receiveResult(request.intent, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
		chooser.destroy();
	}

	private static Intent peek(ShadowActivity shadow, String className) {
		ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
		// Returns null when nothing is pending, the intent has no explicit component, or it is for
		// another class.
		return next != null && next.intent.getComponent() != null
				&& className.equals(next.intent.getComponent().getClassName()) ? next.intent : null;
	}

	/**
	 * Answers Drive's create or open picker that the activity started for requestCode: create finishes by itself,
	 * open picks the entry with the given title.
	 */
	public static void answerPicker(Activity activity, int requestCode, String title) {
		// The picker is started on the application context, not for result, so it is looked up on
		// the application's shadow and its result is delivered with the caller's requestCode.
		waitFor("picker", () -> String.valueOf(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
				.contains(StandInPickerActivity.class.getName()));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<StandInPickerActivity> picker = Robolectric.buildActivity(StandInPickerActivity.class, started).setup();
		// A null title means the create picker, which finishes by itself.
		if (title != null) {
			ListView list = (ListView) shadowOf(picker.get()).getContentView();
			// The picker fills its list after it starts, so the adapter may still be unset right
			// after setup.
			waitFor("picker list", () -> list.getAdapter() != null);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) shadowOf(list).performItemClick(i);
			}
		}
		// Once finishing, the result code and intent are final.
		waitFor("picker answer", () -> picker.get().isFinishing());
		shadowOf(activity).callOnActivityResult(requestCode, shadowOf(picker.get()).getResultCode(),
				shadowOf(picker.get()).getResultIntent());
		picker.destroy();
	}

	/** The sync manager running the sync that the app requested. */
	public static void runSync(Context context) {
		// The sync runs for the app's fixed sync account, not the signed-in user's; the assertion
		// fails unless the app requested at least one sync.
		Account syncAccount = new Account(CatalogueFragment.ACCOUNT, CatalogueFragment.ACCOUNT_TYPE);
		assertTrue("a sync was requested",
				org.robolectric.shadows.ShadowContentResolver.getStatus(syncAccount, CatalogueFragment.CONTENT_PROVIDER).syncRequests > 0);
		// The sync manager runs a sync on its own thread (Room refuses the main thread).
		java.util.concurrent.CompletableFuture.runAsync(() -> new SyncAdapter(context, true)
				.onPerformSync(syncAccount, new Bundle(), CatalogueFragment.CONTENT_PROVIDER, null, new SyncResult())).join();
	}

	/** A catalogue file already in the account's Drive, as another device of the user made it. */
	public static String driveFile(Account account, String title, String content) throws Exception {
		// The file is inserted with the app's MIME type through the app's own driveService, so the
		// app can find it; the new file's id is returned.
		File meta = new File().setTitle(title).setMimeType(ListViewModel.MIME_TYPE);
		return ListViewModel.driveService(RuntimeEnvironment.getApplication(), account).files()
				.insert(meta, new ByteArrayContent(ListViewModel.MIME_TYPE, content.getBytes("UTF-8"))).execute().getId();
	}

	/** The Drive file's current content. */
	public static String driveContent(Account account, String fileId) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ListViewModel.driveService(RuntimeEnvironment.getApplication(), account).files().get(fileId).executeMediaAndDownloadTo(out);
		return out.toString("UTF-8");
	}

	/** Draws the activity's window into target/screenshots/NAME.png and returns the texts shown on it. */
	public static String screenshot(Activity activity, String name) throws Exception {
		return screenshot(activity.getWindow(), name);
	}

	/** The same for any window, a dialog's too. */
	public static String screenshot(android.view.Window window, String name) throws Exception {
		View decor = window.getDecorView();
		// The bitmap takes the decor view's current size, so the window must already be laid out;
		// a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The directory can be set with the screenshot.dir property, otherwise target/screenshots.
		java.io.File dir = new java.io.File(System.getProperty("screenshot.dir", "target/screenshots"));
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new java.io.File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not shown is skipped with all its children, so the texts match what is
		// visible.
		if (!view.isShown()) return;
		// Depth-first order, one text per line and empty texts skipped; checks such as "Column
		// 3\nBlu-ray\nVHS\nDVD" depend on this order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The texts the activity's window shows. */
	public static String texts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}
}
