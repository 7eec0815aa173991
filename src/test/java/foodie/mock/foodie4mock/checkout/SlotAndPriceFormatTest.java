package foodie.mock.foodie4mock.checkout;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import foodie.mock.foodie4mock.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Times and prices as the checkout and order screens show them: slot days grouped and headed by
 * name or date, slot times as HH:mm in the store's zone, order dates in the Estonian format and
 * euro prices with a decimal comma.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotAndPriceFormatTest {
	private TimeZone saved;

	@Before
	public void tallinnWinterTime() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	private static DeliverySlot slot(int daysAhead, String clock) {
		// as GetDeliverySlotsTask stores it: "+0000" replaced by the store's zone
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + daysAhead * 86400000L));
		DeliverySlot s = new DeliverySlot();
		s.start_time = (day + "T" + clock + ":00+0000").replace("+0000", "+0200");
		return s;
	}

	@Test
	public void slotDaysAreNamedOrDatedAndTimesShowInTheStoreZone() {
		Context context = RuntimeEnvironment.getApplication();
		List<DeliverySlot> slots = new ArrayList<>(Arrays.asList(slot(1, "14:00"), slot(5, "09:00"), slot(1, "10:30")));
		ArrayList<ArrayList<DeliverySlot>> days = DeliverySlot.group_slots_by_day(slots, 30);

		List<String> shown = new ArrayList<>();
		for (List<DeliverySlot> day : days) {
			shown.add(Util.capitalize(Util.format_time_with_intervals(context, day.get(0).get_start_time(), true, false)));
			for (DeliverySlot s : day)
				shown.add(Util.format_time(s.get_start_time(), false, true));
		}
		String fifthDay = new SimpleDateFormat("dd.MM.yyyy").format(days.get(1).get(0).get_start_time());
		assertEquals(Arrays.asList("Tomorrow", "10:30", "14:00", fifthDay, "09:00"), shown);
	}

	@Test
	public void orderDatesAndPricesUseTheEstonianFormats() {
		assertEquals("03.05.2024", Util.format_time("2024-05-03", true, false));
		assertEquals("03.05.2024 10:15", Util.format_time(Util.parse_time("2024-05-03T08:15:00Z"), true, true));
		assertEquals("10:15", Util.format_time("2024-05-03T10:15:00+02:00", false, true));
		assertEquals("12,50\u20ac", Util.formatCurrency(12.5f));
		assertEquals(0.45f, Util.round(0.35f + 0.1f, 2), 0f);
	}
}
