/*
 * Callback for the loyalty request; on failure the info argument is null.
 */
package foodie.konto.bonus;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.LoyaltyInfo;

public interface LoyaltyListener extends ApiListener{

	public void onLoyaltyFinish(boolean success, LoyaltyInfo loyaltyInfo);

}
