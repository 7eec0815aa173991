/*
 * Receives a success flag, campaigns and product items in one list, and the request's ad_type.
 */
package foodie.mock.foodie4mock.home;

import foodie.mock.foodie4mock.ApiListener;

import java.util.List;

public interface CampaignsAndOffersListener extends ApiListener {

	public void onQueryComplete(boolean result, List<Object> items, String adType);
}
