package foodie.mock.foodie4mock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image cache's limit is in kilobytes of bitmap memory: past it the least recently used go. */
@RunWith(RobolectricTestRunner.class)
public class ImageMemoryCacheTest {

	@Test
	public void dropsLeastRecentlyUsedPastItsKilobytes() {
		ImageMemoryCache cache = new ImageMemoryCache(100);
		// 80 x 80 x 4 bytes = 25 KB each: four fit, the fifth pushes out the oldest untouched.
		for (int i = 0; i < 4; i++)
			cache.put("u" + i, Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
		cache.get("u0");
		cache.put("u4", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
		assertNotNull(cache.get("u0"));
		assertNull(cache.get("u1"));
		assertNotNull(cache.get("u4"));
	}
}
