package foodie.mock.foodie4mock.models;

import foodie.mock.foodie4mock.ApiListener;

/**
 * Handles Foodie User API response.
 *
 */
public interface UserProfileListener extends ApiListener {

    /**
     * Called when Foodie API has fetched the data for specified user profile.
     *
     * @param success {@code true} if successful fetch operation.
     * @param user    Foodie user in question.
     */
    void onQueryComplete(boolean success, final User user);

    /**
     * Called if a network error occurred.
     */
    void onNetworkFailed();
}
