/*
 * Requests a recipe list from the given endpoint and parses the JSON reply into RecipeItem objects
 * for a RecipeListListener. In onPostExecute, a null result or any exception from parseResult
 * reports failure with null and 0; otherwise the collected recipes and num_results are reported.
 * FavoriteRecipesTask reuses parseResult and these recipes and num_results fields in its own
 * onPostExecute.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.RecipeItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecipeListTask
        extends ApiTask {

    /**
     * parseResult appends parsed entries here, so running it twice on one task would add
     * duplicates.
     */
    protected List<RecipeItem> recipes = new ArrayList<RecipeItem>();

    /**
     * The total from "num_results" when present, otherwise the number of entries in this reply.
     */
    protected int num_results;

    public RecipeListListener listener;

    protected String filterId;

    public JSONObject body = null;

    protected Activity activity;

    protected Bundle params;

    protected String function;

    protected String DOMAIN = "Category_entries";

    public RecipeListTask(Activity context,
                          String function,
                          Bundle params,
                          ApiListener listener)
            throws Exception {
        super(context, function, params, listener);

        this.activity = context;
        this.function = function;
        this.listener = (RecipeListListener) listener;
        // Bundle.getString returns null for a missing key, so requests without "filters", such as
        // favorites and popular, leave filterId null.
        this.filterId = params.getString("filters");
        this.params = params;

    }

    protected void parseResult(String result)
            throws Exception {

        JSONTokener jtok = new JSONTokener(result);
        Object val = jtok.nextValue();

        if (!(val instanceof JSONObject)) {
            // A non-object reply throws here, and onPostExecute turns the exception into a failure
            // callback.
            throw new JSONException("Invalid response");
        }

        JSONObject object = (JSONObject) val;

        int status = object.getInt("status");

        if (status != 200) {
            throw new JSONException("Invalid status " + status);
        } else {

            JSONObject message = object.getJSONObject("message");
            JSONArray recipesJSON = message.getJSONArray("recipe_list");

            // Example: a reply with 24 entries and num_results 130 reports 130; without that key
            // it reports 24.
            num_results = object.has("num_results") ? object.getInt("num_results") : recipesJSON.length();

            for (int i = 0; i < recipesJSON.length(); i++) {

                JSONObject obj = recipesJSON.getJSONObject(i);

                RecipeItem recipe = new RecipeItem(obj.getString("guid"));

                recipe.setName(obj.getString("name"));
                // Missing optional fields get defaults: "portions" for yield_desc, and empty
                // strings for easiness and cooking time.
                recipe.setYieldDesc(obj.has("yield_desc") ? obj.getString("yield_desc") : "portions");
                recipe.setEasiness(obj.has("easiness") ? obj.getString("easiness") : "");
                recipe.setCookingTime(obj.has("cooking_time") ? obj.getString("cooking_time") : "");
                // cooking_time_tag, when present, replaces the cooking_time value set just above.
                if (obj.has("cooking_time_tag"))
                    recipe.setCookingTime(obj.getString("cooking_time_tag"));
                // foodie_meter is required. It is read as text and rounded, so "3.6" becomes 4.
                recipe.setFoodiemeter(Math.round(Float.parseFloat(obj.getString("foodie_meter"))));
                if (obj.has("yield")) {
                    // The yield is set only when the key is present.
                    recipe.setYield(Integer.parseInt(obj.getString("yield")));
                }
                recipe.setImages(obj.has("images") ? Integer.parseInt(obj.getString("images")) : 0);
                recipe.setImageGuid(obj.has("image_guid") ? obj.getString("image_guid") : null);
                // hack to show images if there is an image guid but image count
                // is zero
                if (recipe.getImageGuid() != null && recipe.getImages() == 0) {
                    recipe.setImages(1);
                }
                recipes.add(recipe);

            }

        }

    }

    @Override
    protected void onPostExecute(String result) {
        // Signals the end of the query before either outcome is reported.
        listener.onQueryStart(false);

        if (result == null) {
            listener.onQueryComplete(false, null, 0);
        } else {
            try {
                parseResult(result);
                listener.onQueryComplete(true, recipes, num_results);

            } catch (Exception e) {
                Log.e("recipes", Log.getStackTraceString(e));
                listener.onQueryComplete(false, null, 0);
            }
        }
    }
}
