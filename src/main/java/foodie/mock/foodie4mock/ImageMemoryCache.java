package foodie.mock.foodie4mock;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images kept in memory by URL. The size is in kilobytes (callers pass a share of
 * Runtime.maxMemory() / 1024); when the bitmaps held pass it, the least recently used go first.
 */
public class ImageMemoryCache extends LruCache<String, Bitmap> {

	public ImageMemoryCache(int maxKilobytes) {
		super(maxKilobytes);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap) {
		// At least 1, so that even tiny images count against the limit.
		return Math.max(1, bitmap.getByteCount() / 1024);
	}
}
