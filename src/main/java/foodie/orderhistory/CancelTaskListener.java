/*
 * Receives a cancel request's outcome and the list position it concerns.
 */
package foodie.orderhistory;

import foodie.mock.foodie4mock.ApiListener;

public interface CancelTaskListener extends ApiListener {
    void onCancelRequestComplete(boolean success, int position);
}
