/*
 * Feeds PurchaseHistoryTask one reply whose status is the string "200". The reply carries the
 * monthly summary under the key "k" and two receipts, the second with no double_bonus flag and an
 * empty item list. The test checks that the listener gets the summary figures and both receipts in
 * their order, including the first receipt's single line.
 */
package foodie.konto.bonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.models.BonusReceipt;
import foodie.mock.foodie4mock.models.PurchaseSummary;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bonus history: the month's totals and each receipt with its lines. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTaskTest {
	private PurchaseSummary summary;
	private List<BonusReceipt> receipts;

	@Test
	public void summaryAndReceiptsComeFromTheirKeys() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// The empty Bundle passes no query parameters; onPostExecute is called directly, so the
		// fields are set before the assertions.
		new PurchaseHistoryTask(activity, "/api/loyalty/purchase_history", new Bundle(), new PurchaseListener() {
			public void onQueryStart(boolean start) {}
			public void onPurchaseFinish(boolean success, PurchaseSummary s, List<BonusReceipt> r) { summary = s; receipts = r; }
		}).onPostExecute("{\"status\":\"200\",\"message\":{\"purchase_history_summary\":{\"k\":"
				+ "{\"amount\":120.5,\"bonus\":3.6,\"bonus_level\":3}},\"receipts\":["
				+ "{\"amount\":20.25,\"date\":\"2024-05-01 10:00:00\",\"store\":\"Centre\",\"double_bonus\":true,"
				+ "\"items\":[{\"name\":\"milk\",\"amount\":1.2}]},"
				+ "{\"amount\":4,\"date\":\"2024-05-02 10:00:00\",\"store\":\"Harbour\",\"items\":[]}]}}");

		assertEquals(120.5, summary.getAmount(), 0.001);
		assertEquals(3.6, summary.getBonus(), 0.001);
		// The level 3 is compared with a delta, so an integer value widened to double also passes.
		assertEquals(3, summary.getBonus_level(), 0.001);
		BonusReceipt first = receipts.get(0);
		assertEquals(20.25, first.getAmount(), 0.001);
		assertEquals("Centre", first.getStore());
		// The date is expected back as the raw string from the reply.
		assertEquals("2024-05-01 10:00:00", first.getDate());
		assertTrue(first.getDoubleBonusStatus());
		assertEquals("milk", first.getItemList().get(0).getName());
		assertEquals(1.2, first.getItemList().get(0).getAmount(), 0.001);
		// A receipt with no double_bonus key reads as false.
		assertFalse(receipts.get(1).getDoubleBonusStatus());
	}
}
