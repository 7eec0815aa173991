package foodie.mock.foodie4mock.stores;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.List;

public interface StoreListListener extends ApiListener {
    /**
     * On failure stores is null, so check success first.
     */
    void onQueryFinish(boolean success, List<StoreItem> stores);
}
