/*
 * Fetches the user's groups, finds the family entry among them and turns its children into Child
 * objects for onChildQueryFinish. A non-200 status, a reply without a family and any parse error
 * are all reported as failure with a null list and a null family. Success always comes with a
 * list, possibly empty, and the raw family JSON.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.JSONParser;
import foodie.mock.foodie4mock.models.Child;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyChildrenTask extends ApiTask {

    FamilyTaskListener listener;

    public FamilyChildrenTask(Activity context, String function, ApiListener listener) throws Exception {
        // No query parameters are sent, so the function path alone selects the data.
        super(context, function, new Bundle(), listener);
        this.listener = (FamilyTaskListener) listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result or a missing listener produces no callback.
        if (result != null && listener != null) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject object = parser.resultToObject(result);
                if (Integer.parseInt(object.getString("status"))!= 200){
                    listener.onChildQueryFinish(false, null, null);
                } else {
                    JSONObject message = object.getJSONObject("message");

                    // message.group is an array of wrappers, and only the first element that has a
                    // family key is used. For example, [{other}, {family:{...}}, {family:{...}}]
                    // takes index 1 and ignores index 2.
                    if (message.has("group")) {
                        JSONArray array = message.getJSONArray("group");
                        JSONObject family = null;
                        int i;
                        for (i = 0; i < array.length(); i++) {
                            if (array.getJSONObject(i).has("family")) {
                                family = array.getJSONObject(i).getJSONObject("family");
                                break;
                            }
                        }
                        if (family == null) {
                            listener.onChildQueryFinish(false, null, null);
                            return;
                        }

                        // A family without a children key is a valid empty family. It is reported
                        // as success with an empty list, not null.
                        if (!family.has("children")) {
                            listener.onChildQueryFinish(true, new ArrayList<Child>(), family);
                            return;
                        } else {
                            JSONArray children = family.getJSONArray("children");
                            List<Child> retList = new ArrayList<Child>();
                            for (i = 0; i < children.length(); i++) {
                                // Each array element must wrap its data in a child object. One
                                // malformed element throws and fails the whole query through the
                                // catch.
                                JSONObject child = children.getJSONObject(i).getJSONObject("child");
                                Child childObject = new Child();
                                // Missing fields become empty strings. Names and person_id come
                                // only from the nested external object and are not set when that
                                // object is absent.
                                childObject.setBorn(child.has("born") ? child.getString("born") : "");
                                if (child.has("external")) {
                                    JSONObject external = child.getJSONObject("external");
                                    childObject.setFirst_name(external.has("first_name") ? external.getString("first_name") : "");
                                    childObject.setLast_name(external.has("last_name") ? external.getString("last_name") : "");
                                    childObject.setPerson_id(external.has("person_id") ? external.getString("person_id") : "");
                                }
                                retList.add(childObject);
                            }

                            listener.onChildQueryFinish(true, retList, family);
                            return;
                        }
                    } else {
                        // A message without group counts as failure, unlike a family that merely
                        // has no children.
                        listener.onChildQueryFinish(false, null, null);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                listener.onChildQueryFinish(false, null, null);
            }
        }
    }
}
