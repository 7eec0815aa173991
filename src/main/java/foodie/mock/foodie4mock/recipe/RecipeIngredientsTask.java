/*
 * Converts a recipe-ingredients response into a list of ProductItem objects and hands it to a
 * RecipeIngredientsListener. Entries with an ean are parsed by ProductItem.parseFromJson. Entries
 * without one become user items labelled through the hosting MasterFragmentActivity. Success is
 * reported only for status 200 with at least one ingredient, every other outcome including any
 * exception reports (false, null), and nothing is reported when the listener is null.
 */
package foodie.mock.foodie4mock.recipe;

import android.app.Activity;
import android.os.Bundle;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecipeIngredientsTask extends ApiTask {

    /**
     * Both casts throw ClassCastException here if the activity is not a MasterFragmentActivity or
     * the listener does not implement RecipeIngredientsListener.
     */
    public RecipeIngredientsTask(Activity context, String function, Bundle params, ApiListener listener) throws Exception {
        super(context, function, params, listener);
        root = (MasterFragmentActivity) context;
        this.listener = (RecipeIngredientsListener)listener;
    }

    MasterFragmentActivity root;
    RecipeIngredientsListener listener;

    @Override
    protected void onPostExecute(String result) {
        List<ProductItem> ingList = new ArrayList<>();

        if (listener != null) {
            if (result == null) {
                listener.onRecipeIngredients(false, null);
            }
            else {
                try
                {
                    JSONTokener jtok = new JSONTokener(result);
                    Object val = jtok.nextValue();

                    if (!(val instanceof JSONObject))
                        throw new JSONException("Invalid response. Response: " + result);

                    JSONObject object = (JSONObject)val;
                    int status = object.getInt("status");

                    if (status == 200) {

                        JSONObject message = object.getJSONObject("message");
                        JSONArray array = message.getJSONArray("recipe_ingredients");

                        if (array.length() > 0) {
                            int i = 0;

                            for (; i < array.length(); i++) {

                                JSONObject ing = array.getJSONObject(i);

                                // optString returns the null fallback when ean is absent, which
                                // marks the entry as a user-added item rather than a product.
                                if (ing.optString("ean", null) == null) {
                                    // user item
                                    ProductItem userItem = new ProductItem();

                                    userItem.setAisle(root.getString(R.string.user_item_note));
                                    // User items get the fixed aisle number "1000" and an aisle
                                    // note read from the activity's string resources.
                                    userItem.setAisleNumber("1000");
                                    userItem.setName(ing.optString("name", ""));
                                    userItem.setUserItem(true, root);

                                    ingList.add(userItem);
                                }
                                else
                                    ingList.add(ProductItem.parseFromJson(ing));
                            }

                            // Each array entry adds one item, so a non-empty array always reaches
                            // this return.
                            if (ingList.size() > 0) {
                                listener.onRecipeIngredients(true, ingList);
                                return;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached for a non-200 status, an empty ingredient array or any caught exception.
                listener.onRecipeIngredients(false, null);
            }
        }
    }

    /**
     * Interface implemented to receive notifications about operation statuses
     */
    public interface RecipeIngredientsListener extends ApiListener {

        /**
         * Called when a recipe ingredients request has finished.
         * @param success Parameter that indicates if the request was successful.
         *                The results are contained in the ingredients list, if this parameter is
         *                <code>true</code> otherwise the list is <code>null</code>.
         */
        public abstract void onRecipeIngredients(boolean success, List<ProductItem> ingredients);

    }
}
