package foodie.mock.foodie4mock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in ImageViews. The download and decoding run off the main thread; the
 * view shows the loader placeholder meanwhile, and the no-image resource when there is no URL or
 * the image can't be had. A fetched image file stays in the disk cache (FileCache namespace
 * "images") and the decoded bitmap in the memory cache given, if any, so a URL shown again is
 * not fetched again. A view reused for another URL shows only the image asked for last.
 */
public class ImageLoader {

	/**
	 * The owner of a loader: it calls the loader's clean() when its screen or view goes away.
	 */
	public interface ImageLoaderListener {
		public void clean();
	}

	/**
	 * Told the decoded size, in pixels, of each image the loader shows.
	 */
	public interface ImageSizeListener {
		public void imageDownloaded(int width, int height);
	}

	private static final String CACHE_NAMESPACE = "images";

	private final Context context;
	private final ImageMemoryCache memoryCache;
	/** The URL each view was asked to show last. */
	private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();
	private final List<ImageTask> tasks = new ArrayList<ImageTask>();
	private Drawable loaderDrawable = null;
	private int loaderResource = 0;
	private int noImageResource = 0;
	private int animationResource = 0;
	private ImageSizeListener sizeListener = null;

	/**
	 * memoryCache may be null: decoded images are then not kept in memory.
	 */
	public ImageLoader(Context context, ImageLoaderListener listener, ImageMemoryCache memoryCache) {
		this.context = context;
		this.memoryCache = memoryCache;
	}

	public void setLoaderDrawable(Drawable loader) {
		loaderDrawable = loader;
	}

	public void setLoaderResource(int resource) {
		loaderResource = resource;
	}

	public void setNoImageResource(int resource) {
		noImageResource = resource;
	}

	/**
	 * The animation played when a fetched image appears.
	 */
	public void setAnimationResource(int resource) {
		animationResource = resource;
	}

	public void setImageSizeListener(ImageSizeListener listener) {
		sizeListener = listener;
	}

	/**
	 * Shows the image of url in view, decoded at no less than width x height where the image is
	 * that large (0 x 0: full size).
	 */
	public void DisplayImage(String url, Context context, ImageView view, int width, int height) {
		if (url == null || url.length() == 0) {
			requested.remove(view);
			showNoImage(view);
			return;
		}
		requested.put(view, url);
		Bitmap bitmap = memoryCache != null ? memoryCache.get(url) : null;
		if (bitmap != null) {
			show(view, bitmap, null);
			return;
		}
		if (loaderDrawable != null)
			view.setImageDrawable(loaderDrawable);
		else if (loaderResource != 0)
			view.setImageResource(loaderResource);
		else
			view.setImageDrawable(null);
		ImageTask task = new ImageTask(url, context, view, width, height);
		tasks.add(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Stops the loads still running; their views are left as they are.
	 */
	public void clean() {
		for (ImageTask task : tasks)
			task.cancel(false);
		tasks.clear();
		requested.clear();
	}

	private void show(ImageView view, Bitmap bitmap, Context animationContext) {
		view.setImageBitmap(bitmap);
		if (animationContext != null && animationResource != 0)
			view.startAnimation(AnimationUtils.loadAnimation(animationContext, animationResource));
		if (sizeListener != null)
			sizeListener.imageDownloaded(bitmap.getWidth(), bitmap.getHeight());
	}

	private void showNoImage(ImageView view) {
		if (noImageResource != 0)
			view.setImageResource(noImageResource);
		else
			view.setImageDrawable(null);
	}

	/**
	 * The cached file of url, fetched first when the disk cache has none.
	 */
	private File getFile(String url) throws Exception {
		FileCache cache = new FileCache(context, CACHE_NAMESPACE);
		File file = cache.getFile(url);
		if (file != null && file.length() > 0)
			return file;
		file = cache.resolveCacheFile(url);
		// Written beside it and renamed, so a load of the same URL at the same time never reads
		// a half-written file.
		File part = new File(file.getPath() + "." + Thread.currentThread().getId());
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		if (!part.renameTo(file)) {
			part.delete();
			return null;
		}
		return file;
	}

	/**
	 * Decodes file at the largest power-of-two reduction that keeps it at least width x height.
	 */
	private static Bitmap decode(File file, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (width > 0 && height > 0) {
			while (bounds.outWidth / (options.inSampleSize * 2) >= width
					&& bounds.outHeight / (options.inSampleSize * 2) >= height)
				options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private class ImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final Context viewContext;
		private final ImageView view;
		private final int width, height;

		ImageTask(String url, Context viewContext, ImageView view, int width, int height) {
			this.url = url;
			this.viewContext = viewContext;
			this.view = view;
			this.width = width;
			this.height = height;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				File file = getFile(url);
				return file != null ? decode(file, width, height) : null;
			} catch (Exception e) {
				Log.w("image", "loading " + url + " fails: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			tasks.remove(this);
			if (bitmap != null && memoryCache != null)
				memoryCache.put(url, bitmap);
			// The view may have been given another URL meanwhile.
			if (!url.equals(requested.get(view)))
				return;
			if (bitmap != null)
				show(view, bitmap, viewContext);
			else
				showNoImage(view);
		}
	}
}
