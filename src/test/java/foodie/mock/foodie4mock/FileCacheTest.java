/*
 * Tests that cached files count only while they are younger than a limit. For ApiTask, saveCache
 * stores a response, then isCacheValid and getCachedRequest read it back against cachedHours. For
 * FileCache, getCachedFileContent reads a JSON copy against a limit in seconds. Each test
 * backdates the file with setLastModified to push it past that limit.
 */
package foodie.mock.foodie4mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.app.Activity;

import foodie.mock.foodie4mock.models.CacheInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The response cache as ApiTask (saveCache, getCacheFile with 3600 * cachedHours) and InitDataLoader
 * (the offline copies, one week) use it: a file counts only while it is younger than the limit.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void apiResponseCacheExpiresAfterItsHours() throws Exception {
		ApiTask task = new ApiTask();
		task.context = Robolectric.buildActivity(Activity.class).get();
		CacheInfo info = new CacheInfo();
		info.namespace = "stores";
		info.cacheKey = "_api_store_listcityTallinn";
		info.cachedHours = 2;
		task.saveCache(info, "{\"status\":200}");
		assertTrue(task.isCacheValid(info));
		assertEquals("{\"status\":200}", task.getCachedRequest(info));

		// Backdating by 3 * 3600 * 1000 = 10,800,000 ms puts the file past the 2-hour limit but
		// within 4 hours.
		task.getCacheFile(info).setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L);
		assertFalse(task.isCacheValid(info));
		info.cachedHours = 4;
		assertTrue(task.isCacheValid(info));
		// The same key under another namespace is not valid, so entries are told apart by
		// namespace as well as key.
		info.namespace = "recipes";
		assertFalse(task.isCacheValid(info));
	}

	@Test
	public void offlineProfileCopyLastsAWeekAndGoesOnLogout() throws Exception {
		// 604800 seconds is 7 * 24 * 3600, one week, the limit getCachedFileContent takes in
		// seconds.
		int week = 604800;
		FileCache fc = new FileCache(context, "userdata");
		fc.writeJSONToCache(new JSONObject().put("profile", new JSONObject().put("uid", "u1")), "user_profile");
		assertEquals("u1", new JSONObject(fc.getCachedFileContent("user_profile", week))
			.getJSONObject("profile").getString("uid"));

		// One minute past the week (604,860 s) makes the copy too old, so the read returns null.
		fc.resolveCacheFile("user_profile").setLastModified(System.currentTimeMillis() - (week + 60) * 1000L);
		assertNull(fc.getCachedFileContent("user_profile", week));

		fc.writeJSONToCache(new JSONObject(), "user_profile");
		Util.clearAllObjects(context);
		// A fresh FileCache shows the clear removed the file itself, not just what fc held.
		assertNull(new FileCache(context, "userdata").getCachedFileContent("user_profile", week));
	}
}
