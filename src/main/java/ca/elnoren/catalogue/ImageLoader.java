/*
 * Shows remote images in ImageViews using two caches: an in-memory LruCache keyed by URL, and
 * files in the app cache's "images" folder named from the URL. DisplayImage runs on the main
 * thread and tags the view with the URL; when memory has no image wide enough, load runs on
 * AsyncTask's thread pool. The result goes into memory and is posted back to the main thread,
 * where it is set only if the view's tag still matches.
 */
package ca.elnoren.catalogue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images into views off the main thread, kept in memory and as files in the cache folder.
 * A view shows the image of the last URL asked for it (kept as its tag).
 */
public class ImageLoader {
	/**
	 * The budget is one eighth of the VM's maximum heap, counted in bitmap bytes; a 256 MB heap
	 * allows 32 MB of bitmaps.
	 */
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private final File cacheDir;
	private final Handler main = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		// An existing folder is left as it is.
		cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView view, int width) {
		DisplayImage(url, view, width, null);
	}

	/**
	 * Until url's image is ready the view shows smallerUrl's image when it is in memory, else
	 * nothing (so a reused row drops its old image).
	 */
	public void DisplayImage(final String url, final ImageView view, final int width, String smallerUrl) {
		view.setTag(url);
		Bitmap bitmap = memory.get(url);
		// A cached bitmap narrower than width, such as one decoded for a small row, is shown below
		// while a wider one loads and then replaces it in memory.
		if (bitmap != null && bitmap.getWidth() >= width) {
			view.setImageBitmap(bitmap);
			return;
		}
		if (bitmap == null && smallerUrl != null) {
			bitmap = memory.get(smallerUrl);
		}
		// Null clears the view, so a recycled row does not keep an image from another URL.
		view.setImageBitmap(bitmap);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url, width);
				// A failed load leaves the placeholder and is tried again on the next DisplayImage
				// for that URL, since nothing is cached.
				if (loaded == null) return;
				memory.put(url, loaded);
				main.post(new Runnable() {
					public void run() {
						// The tag check drops results for views that have since been bound to
						// another URL.
						if (url.equals(view.getTag())) view.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/** From the file cache, downloaded there first if missing; decoded at about width. Null on failure. */
	private Bitmap load(String url, int width) {
		// The file name is the URL's String.hashCode in hex, so the same URL always finds the same
		// file.
		File file = new File(cacheDir, Integer.toHexString(url.hashCode()));
		try {
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(10000);
				// Written aside first (a file of its own, as two views may load one URL at once), so a
				// broken download leaves no half file behind.
				File part = File.createTempFile(file.getName(), ".part", cacheDir);
				OutputStream out = new FileOutputStream(part);
				try {
					IOUtils.copy(conn.getInputStream(), out);
				} finally {
					out.close();
				}
				part.renameTo(file);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode reads only the image's dimensions, without pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			// The sample size doubles while halving once more still leaves at least width pixels;
			// for a 780-wide image and width 184: 780/2=390 gives 2, 780/4=195 gives 4, and
			// 780/8=97 stops, so the bitmap is 195 wide.
			int scale = 1;
			while (options.outWidth / (scale * 2) >= width) scale *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
