/*
 * Fetches the current user's sub customers, turns each entry of message.subcustomers into a
 * SubCustomer and hands the list to a FamilyTaskListener. For each entry that carries a
 * client_user_id, it also starts a UserSearchTask on the same listener. Those avatar lookups come
 * back separately through onSubCustomerImage, keyed by that uid.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.SubCustomer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubCustomerTask extends ApiTask{

	FamilyTaskListener listener;
	public SubCustomerTask(Activity context, String function,
			FamilyTaskListener listener) throws Exception {
		// The request takes no parameters, so an empty Bundle is passed.
		super(context, function, new Bundle(), listener);
		this.listener = listener;
	}
	
	 @Override
     protected void onPostExecute(String result) {
         if (result == null || listener == null) {
             return;
         }

         try {
         	JSONParser parser = new JSONParser();
        	 JSONObject object = parser.resultToObject(result);
        	 int status = Integer.parseInt(object.getString("status"));
        	 // A non-200 status reports failure with a null list and skips parsing.
        	 if (status != 200) {
            	 listener.onSubTaskQueryFinish(false, null);
            	 return;
			}
        	 
        	 JSONArray subcustomersarray = object.getJSONObject("message").getJSONArray("subcustomers");
        	 List<SubCustomer> subCustomerList = new ArrayList<SubCustomer>();
        	 for (int i = 0; i < subcustomersarray.length(); i++) {
        		 JSONObject obj = subcustomersarray.getJSONObject(i);
        		 SubCustomer subCustomer = new SubCustomer();
        		 
        		 // A missing name, email or account field becomes an empty string, so
        		 // SubUserListAdapter shows a blank instead of the text "null".
        		 subCustomer.setFirst_name(obj.has("first_name") ? obj.getString("first_name") : "");
        		 subCustomer.setLast_name(obj.has("last_name") ? obj.getString("last_name") : "");
        		 subCustomer.setEmail(obj.has("email") ? obj.getString("email") : "");
        		 subCustomer.setAccount_num(obj.has("account_num") ? obj.getString("account_num") : "");
        		 // Entries without client_user_id keep no id and get no avatar lookup.
        		 if (obj.has("client_user_id")) {
        			 String client_user_id = obj.getString("client_user_id");
        			 subCustomer.setClient_user_id(obj.getString("client_user_id"));
        			 
        			 // look up the sub customer's avatar image
        			 Bundle searchParams = new Bundle();
        			 searchParams.putString("uid", client_user_id);
        			 // Each search starts before the list callback below. If parsing throws on a
        			 // later entry, the searches already started still run even though the
        			 // listener is told the query failed.
        			 UserSearchTask task = new UserSearchTask(context, "/api/user/search", searchParams, listener);
        			 task.execute(new Void[0]);
					
				}
        		 subCustomerList.add(subCustomer);
			}
        	 
        	 listener.onSubTaskQueryFinish(true, subCustomerList);

         } catch (Exception e) {
        	 e.printStackTrace();
        	 listener.onSubTaskQueryFinish(false, null);
         }	        
     }
}
