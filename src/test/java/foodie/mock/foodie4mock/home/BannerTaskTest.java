/*
 * Feeds BannerTask a canned server answer through onPostExecute, without executing the task. It
 * checks the Banner its listener receives: the speed, and each image's URL, action and identifier.
 */
package foodie.mock.foodie4mock.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.home.BannerImage.BannerAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen's banner: its images and what a tap on each opens. */
@RunWith(RobolectricTestRunner.class)
public class BannerTaskTest {
	/**
	 * Set by onQueryFinish; if the listener is never called it stays null, and the first assertion
	 * throws.
	 */
	private Banner banner;

	@Test
	public void bannerImagesKeepUrlActionAndIdentifier() throws Exception {
		MasterFragmentActivity root = Robolectric.buildActivity(MasterFragmentActivity.class).get();
		// raw_data carries the banner's own JSON as an escaped string inside the answer's
		// envelope.
		new BannerTask(root, "/banner", new Bundle(), new BannerTask.BannerListener() {
			public void onQueryStart(boolean start) {}
			public void onQueryFinish(boolean result, Banner b) { banner = b; }
		}).onPostExecute("{\"meta\":{\"status\":200},\"body\":{\"content\":{\"raw_data\":"
				+ "\"{\\\"speed\\\":90,\\\"images\\\":[{\\\"url\\\":\\\"http://img.example/1.png\\\",\\\"action_type\\\":\\\"recipe\\\","
				+ "\\\"identifier\\\":\\\"r1\\\"},{\\\"url\\\":\\\"http://img.example/2.png\\\",\\\"action_type\\\":\\\"poster\\\"}]}\"}}}");

		assertEquals(60, banner.getSpeed());
		BannerImage first = banner.getImages().get(0);
		assertEquals("http://img.example/1.png", first.getUrl());
		assertEquals(BannerAction.RECIPE, first.getAction());
		assertEquals("r1", first.getIdentifier());
		// The second image's action type, poster, comes out as a null action.
		assertNull(banner.getImages().get(1).getAction());
	}
}
