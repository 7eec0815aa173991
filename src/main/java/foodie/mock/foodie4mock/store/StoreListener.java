/*
 * Receives one parsed store from StoreTask, or false with null on failure.
 */
package foodie.mock.foodie4mock.store;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.StoreItem;

public interface StoreListener extends ApiListener
{
    void onQueryComplete(boolean success, StoreItem store);
}
