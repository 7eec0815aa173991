/*
 * One callback interface is shared by the family and invitation tasks, and each task calls only
 * its own method. Implementers must still supply every method.
 */
package foodie.mock.foodie4mock.profile;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.Child;
import foodie.mock.foodie4mock.models.Invitation;
import foodie.mock.foodie4mock.models.SubCustomer;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener to family and invitation tasks.
 *
 */
public interface FamilyTaskListener extends ApiListener {

    void onInviteFinish(boolean success);

    void onSubCustomerImage(boolean success, String image_url, String person_id);

    /**
     * msg is null on success and a localized error text on failure.
     */
    void onInvitationSendFinish(boolean success, String msg);

	/**
	 * res can be null even when success is true, if the server lists no external invitations.
	 */
	void onInvitationQueryFinish(boolean success, List<Invitation> res);

    void onChildQueryFinish(boolean success, List<Child> ret, JSONObject family);

    void onSubTaskQueryFinish(boolean success, List<SubCustomer> res);
    
    void onSubUpdateFinish(boolean success);

    void onUpdate();

    void onMainTaskQueryFinish(boolean success, boolean isMaintainer, SubCustomer res);
    
    void onChildUpdateFinish(boolean success);

}
