package foodie.orderhistory;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.OrderHistoryItem;

import java.util.List;

/** 

 * Interface for communication between OrderHistoryFragment and the task
 * that retrieves the list of orderhistory items to be displayed. Used in classes 
 * implementing this interface.
 * 
 */

public interface OrderHistoryListener extends ApiListener {
    /**
     * totalItems is the total across all pages. The fragment compares it with the loaded count to
     * stop paging.
     */
    void onQueryComplete(Boolean success, List<OrderHistoryItem> orders, int totalItems);
    /**
     * Delivers a later page, which is appended to the list from onQueryComplete.
     */
    void onLoadMoreItems(Boolean success, List<OrderHistoryItem> orders, int totalItems);
}
