/*
 * Describes one delivery time slot: raw start and end time strings, parsed to Date on first use,
 * plus prices, order counts and UI flags. The static group_slots_by_day methods split a flat slot
 * list into per-day lists sorted by start time, and both remove the grouped slots from the list
 * passed in. The one-argument form keeps at most MAX_VISIBLE_DAYS days. The two-argument form
 * instead marks days past the configured online slot window as unavailable.
 */
package foodie.mock.foodie4mock.checkout;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DeliverySlot
{
    /**
     * The largest number of day groups the one-argument group_slots_by_day returns.
     */
    public static int MAX_VISIBLE_DAYS = 30;

    public String id;
    public String start_time = null;
    public String end_time = null;
    public int order_count = 0;
    public int order_quota = 0;
    /**
     * NaN until set. DeliverySlotCell adds the delivery and collection prices, so NaN in either
     * one shows as NaN.
     */
    public double delivery_price = Double.NaN;
    public double collection_price = Double.NaN;
    public boolean is_full = false;
    public boolean is_home_slot = false;
    public boolean is_discounted_slot = false;
    private Date parsed_start_time = null;
    private Date parsed_end_time = null;
    private boolean available = true;

    private boolean selected = false;

    public Date get_start_time()
    {
        // The parsed value is cached after the first call. A null result is not cached, so parsing
        // runs again on the next call.
        if(parsed_start_time == null)
            parsed_start_time = Util.parse_slot_time(start_time);

        return parsed_start_time;
    }

    public Date get_end_time()
    {
        if(parsed_end_time == null)
            parsed_end_time = Util.parse_slot_time(end_time);

        return parsed_end_time;
    }

    private static class SlotTimeComparator implements Comparator<DeliverySlot>
    {
        /**
         * Both slots' start times must parse to non-null values.
         */
        public int compare(DeliverySlot s1, DeliverySlot s2)
        {
            return Long.compare(s1.get_start_time().getTime(), s2.get_start_time().getTime());
        }
    }
    
    public boolean isAvailable() {
    	return this.available;
    }
    
    public void setAvailable(boolean available) {
    	this.available = available;
    }

    /**
     * Consumes do_slots: every grouped slot is removed from it. Each group starts from the first
     * remaining slot. A slot joins that group when it has the same weekday and its start lies less
     * than 86400000 ms (24 h) before or after the reference start.
     */
    public static ArrayList<ArrayList<DeliverySlot>> group_slots_by_day(List<DeliverySlot> do_slots)
    {
        ArrayList<ArrayList<DeliverySlot>> groups = new ArrayList<ArrayList<DeliverySlot>>();

        while(do_slots.size() > 0)
        {
            ArrayList<DeliverySlot> group = new ArrayList<DeliverySlot>();
            DeliverySlot reference_slot = do_slots.get(0);
            Date tr = reference_slot.get_start_time();
            // An unparsable reference start stops grouping and returns the groups built so far.
            // That slot and every later one stay in do_slots.
            if(tr == null)
                return groups;

            group.add(reference_slot);
            do_slots.remove(0);

            for(int i=0;i<do_slots.size();i++)
            {
                DeliverySlot slot = do_slots.get(i);
                Date ts = slot.get_start_time();
                // An early return here drops the group in progress: its slots were already removed
                // from do_slots but are never added to groups.
                if(ts == null)
                    return groups;
                long delta = ts.getTime() - tr.getTime();
                // getDay gives the weekday in the default time zone. Example: with a reference of
                // Mon 10:00, Mon 18:00 (8 h apart) joins the group, Tue 09:00 (23 h apart) has a
                // different weekday, and the next Monday is 7 days away, so neither of those
                // joins.
                if(ts.getDay() == tr.getDay() && Math.abs(delta) < 86400000)
                {
                    group.add(slot);
                    do_slots.remove(i);
                    // Stepping back re-examines index i, which now holds the element that followed
                    // the removed one.
                    i--;
                }
            }

            Collections.sort(group, new SlotTimeComparator());
            groups.add(group);
        }

        //limit number of days
        if(groups.size()>MAX_VISIBLE_DAYS) {
            // Groups follow the order in which their first remaining slot appears in the input, so
            // only sorted input keeps the earliest days here.
            groups = new ArrayList<>(groups.subList(0,MAX_VISIBLE_DAYS));
        }


        return groups;
    }
    
    /**
     * Groups exactly like the one-argument version, with no cap on the number of days. Afterwards,
     * every slot of a day that starts after now plus the configured online slot days is marked
     * unavailable.
     */
    public static ArrayList<ArrayList<DeliverySlot>> group_slots_by_day(List<DeliverySlot> do_slots, int slotsAmount)
    {
        ArrayList<ArrayList<DeliverySlot>> groups = new ArrayList<ArrayList<DeliverySlot>>();

        while(do_slots.size() > 0)
        {
            ArrayList<DeliverySlot> group = new ArrayList<DeliverySlot>();
            DeliverySlot reference_slot = do_slots.get(0);
            Date tr = reference_slot.get_start_time();
            if(tr == null)
                return groups;

            group.add(reference_slot);
            do_slots.remove(0);

            for(int i=0;i<do_slots.size();i++)
            {
                DeliverySlot slot = do_slots.get(i);
                Date ts = slot.get_start_time();
                if(ts == null)
                    return groups;
                long delta = ts.getTime() - tr.getTime();
                if(ts.getDay() == tr.getDay() && Math.abs(delta) < 86400000)
                {
                    group.add(slot);
                    do_slots.remove(i);
                    i--;
                }
            }

            Collections.sort(group, new SlotTimeComparator());
            groups.add(group);
        }
        
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, AppConfig.getInstance().getOnlineSlotDays());
        
        //Mark days out of range
        for(int i = 0; i < groups.size(); i++) {
        		List<DeliverySlot> daygroup = groups.get(i);	
        		if(daygroup.size() > 0)
        		{	
        			// A day is judged by its earliest slot, since the group was sorted. Example:
        			// with a 7-day window, a day whose first slot is 8 days ahead has all its
        			// slots set unavailable. Slots are never set back to available here.
        			if(daygroup.get(0).get_start_time().after(c.getTime()))		
        			{
        				for(int j=0;j<daygroup.size();j++){
        					daygroup.get(j).setAvailable(false);
        				}
        			}
        		}
        }

        return groups;
    }
    
    public double getAvailabilityRatio() {
    	// Example: quota 0 gives 1, shown as full; count 0 gives 0; count 5 of quota 20 gives
    	// 0.25. The quota check comes first, which rules out division by zero.
    	return (this.order_quota == 0 ? 1 : (this.order_count == 0 ? 0 : (double) this.order_count/this.order_quota));
    }

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
