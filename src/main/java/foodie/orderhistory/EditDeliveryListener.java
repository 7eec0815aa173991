/*
 * Receives whether an order's delivery slot update succeeded.
 */
package foodie.orderhistory;

import foodie.mock.foodie4mock.ApiListener;

public interface EditDeliveryListener extends ApiListener {
    void onDeliverySlotChanged(boolean isSucc);
}
