/*
 * Feeds canned JSON answers straight into TenantListTask's onPostExecute, so no request is made,
 * and records what its listener receives. The listener appends the success flag and then the
 * tenant list to one shared list, so each answer adds two entries in that order, and the test
 * clears the list between answers.
 */
package foodie.multitenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.models.Tenant;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tenant list as InitDataLoader gets it from /api/tenant/list. */
@RunWith(RobolectricTestRunner.class)
public class TenantListTaskTest {
	/**
	 * Holds the flag at index 0 and the tenant list at index 1 after a single answer.
	 */
	private final List<Object> delivered = new ArrayList<>();

	private void answer(String json) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// onPostExecute is called on the test's own thread, so the listener has run before answer
		// returns; onQueryStart is ignored.
		new TenantListTask(activity, "/api/tenant/list", new Bundle(), new TenantListTask.TenantListListener() {
			public void onQueryStart(boolean start) {}
			public void onTenantList(boolean success, List<Tenant> tenants) {
				delivered.add(success);
				delivered.add(tenants);
			}
		}).onPostExecute(json);
	}

	@Test
	public void tenantsAreReadFromTheMessageAndAFailedAnswerGivesNone() throws Exception {
		answer("{\"status\":200,\"message\":{\"tenants\":[{\"id\":2,\"name\":\"North\",\"id_name\":\"north\"}]}}");
		@SuppressWarnings("unchecked")
		Tenant tenant = ((List<Tenant>) delivered.get(1)).get(0);
		assertEquals(true, delivered.get(0));
		assertEquals(2, tenant.getId());
		assertEquals("North", tenant.getName());
		assertEquals("north", tenant.getId_name());

		// Clearing puts the failed answer's flag and list back at indices 0 and 1.
		delivered.clear();
		answer("{\"status\":500,\"message\":{}}");
		assertEquals(false, delivered.get(0));
		// A status of 500 yields a null list, not an empty one.
		assertNull(delivered.get(1));
	}
}
