/*
 * Declares the callbacks that receive fetched delivery slots and pickup locations, each with a
 * success flag, on top of the general API listener.
 */
package foodie.slots;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.ArrayList;
import java.util.List;

public interface SlotPreviewListener extends ApiListener {
	void onDeliverySlots(boolean success, ArrayList<DeliverySlot> slots);
	void onPickupLocations(boolean success, List<StoreItem> locations);
}
