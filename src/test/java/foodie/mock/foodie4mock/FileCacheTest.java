package foodie.mock.foodie4mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The response cache as ApiTask (saveCache, getCacheFile with 3600 * cachedHours) and InitDataLoader
 * (the offline copies, one week) use it: a file counts only while it is younger than the limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileCacheTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void apiResponseCacheExpiresAfterItsHours() throws Exception {
		String key = "_api_store_listcityTallinn";
		File f = new FileCache(context, "stores").resolveCacheFile(key);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject("{\"status\":200}");
		}
		f.setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L);

		FileCache fc = new FileCache(context, "stores");
		assertNull(fc.getCachedFile(key, 3600 * 2));
		File fresh = fc.getCachedFile(key, 3600 * 4);
		assertNotNull(fresh);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fresh))) {
			assertEquals("{\"status\":200}", in.readObject());
		}
		assertNull(new FileCache(context, "recipes").getCachedFile(key, 3600 * 4));
	}

	@Test
	public void offlineProfileCopyLastsAWeekAndGoesOnLogout() throws Exception {
		int week = 604800;
		FileCache fc = new FileCache(context, "userdata");
		fc.writeJSONToCache(new JSONObject().put("profile", new JSONObject().put("uid", "u1")), "user_profile");
		assertEquals("u1", new JSONObject(fc.getCachedFileContent("user_profile", week))
			.getJSONObject("profile").getString("uid"));

		fc.resolveCacheFile("user_profile").setLastModified(System.currentTimeMillis() - (week + 60) * 1000L);
		assertNull(fc.getCachedFileContent("user_profile", week));

		fc.writeJSONToCache(new JSONObject(), "user_profile");
		Util.clearAllObjects(context);
		assertNull(new FileCache(context, "userdata").getCachedFileContent("user_profile", week));
	}
}
