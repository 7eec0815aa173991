/*
 * Turns the search-filter response into RecipeGroup objects, each holding its RecipeFilter list,
 * and hands them to a RecipeFilterListener. The response must be a JSON object with status 200 and
 * message.search_filters.groups. A status other than 200 and any JSON parse error report failure
 * with a null list. The listener given to the constructor must implement RecipeFilterListener,
 * because it is cast there.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.RecipeFilter;
import foodie.mock.foodie4mock.models.RecipeGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecipeFilterTask extends ApiTask {

    protected RecipeFilterListener listener;

    public RecipeFilterTask(Activity context,
                            String function,
                            Bundle params,
                            ApiListener listener)
            throws Exception {
        super(context, function, params, listener);
        // A listener of another type throws ClassCastException here, before the task can run.
        this.listener = (RecipeFilterListener) listener;

    }

    @Override
    protected void onPostExecute(String result) {
        // Signals the end of the query before either outcome is reported.
        listener.onQueryStart(false);

        if (result == null) {
            listener.onQueryComplete(false, null);
        } else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                Object val = jtok.nextValue();

                // nextValue can return an array, a string or another plain value for input that is
                // not an object; these are rejected as invalid.
                if (!(val instanceof JSONObject)) {
                    throw new JSONException("Invalid response. Response: "
                            + result);
                }

                JSONObject object = (JSONObject) val;
                int status = object.getInt("status");

                // A status other than 200 reports failure without throwing, so nothing is logged.
                if (status != 200) {
                    listener.onQueryComplete(false, null);
                } else {
                    JSONObject message = object.getJSONObject("message");
                    JSONObject searchFilter = message
                            .getJSONObject("search_filters");
                    JSONArray groupsJson = searchFilter.getJSONArray("groups");
                    List<RecipeGroup> groups = new ArrayList<RecipeGroup>();
                    for (int i = 0; i < groupsJson.length(); i++) {
                        JSONObject obj = groupsJson.getJSONObject(i);
                        JSONArray filtersJson = obj.getJSONArray("filters");
                        RecipeGroup group = new RecipeGroup();
                        group.setName(obj.getString("name"));
                        List<RecipeFilter> filters = new ArrayList<RecipeFilter>();
                        for (int j = 0; j < filtersJson.length(); j++) {
                            JSONObject o = filtersJson
                                    .getJSONObject(j);
                            // getString also accepts a numeric id and returns its text, so both 12
                            // and "12" parse to 12.
                            RecipeFilter filter = new RecipeFilter(Integer.parseInt(o.getString("id")));
                            filter.setName(o.getString("name"));
                            filters.add(filter);
                        }
                        group.setFilters(filters);
                        groups.add(group);
                    }

                    listener.onQueryComplete(true, groups);
                }

            } catch (JSONException e) {
                // Any missing key or wrong JSON type in the groups structure ends up here as a
                // failure.
                Log.e("recipes filter parsing error", e.toString());
                listener.onQueryComplete(false, null);
            }

        }

    }
}
