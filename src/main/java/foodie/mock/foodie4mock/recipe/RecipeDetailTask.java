/*
 * Turns the detail-query response string into one fully populated RecipeItem and reports it to a
 * RecipeDetailListener. The constructor keeps the listener under its narrower type, and
 * onPostExecute does all the parsing. It checks the envelope (status, num_results) and reads the
 * first entry of message.recipe_list. It then builds ingredient, instruction-part, nutrient, tag
 * and ingredient-group arrays from that entry and attaches them to the recipe. The listener hears
 * onQueryStart(false) first, and each outcome the method handles ends in one onQueryComplete call,
 * carrying a recipe only when every section parsed.
 */
package foodie.mock.foodie4mock.recipe;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.models.InstructionPart;
import foodie.mock.foodie4mock.models.RecipeItem;
import foodie.mock.foodie4mock.recipes.RecipeIngredient;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses all the details of the recipe into objects available in a RecipeItem-object which is
 * sent as a RecipeDetailListener parameter
 * 
 */
public class RecipeDetailTask extends ApiTask {

	/**
	 * Same listener object that is passed to ApiTask, kept under the RecipeDetailListener type so
	 * onQueryComplete can be called without a cast.
	 */
	protected RecipeDetailListener listener;

	RecipeDetailTask(Activity context, String function, Bundle params,	ApiListener listener) throws Exception {
		super(context, function, params, listener);
		// The cast throws ClassCastException at construction if the listener does not implement
		// RecipeDetailListener.
		this.listener = (RecipeDetailListener) listener;
	}

	@Override
    protected void onPostExecute(String result) {
        // Called before any branching, so the listener receives onQueryStart(false) on every path,
        // including a null result and parse failures.
        listener.onQueryStart(false);
        
        // A null result counts as a failed request and no parsing is attempted.
        if (result == null) {
            listener.onQueryComplete(false, null);
        }
        else {
            try {
                JSONTokener jtok = new JSONTokener(result);
                // nextValue reads only the first JSON value, so a top-level array or plain string
                // is rejected below and ends in the JSONException handler.
                Object val = jtok.nextValue();
                
                if (!(val instanceof JSONObject)) {
                    throw new JSONException("Invalid response. Response: " + result);
                }
                
                // The ingredient loop relies on i starting at 0 here; i, j and len are reset
                // before each later loop.
                int i = 0, j = 0, len = 0;
                
                JSONObject object = (JSONObject)val;
                
                // getInt throws JSONException when status or num_results is missing, and the catch
                // below turns that into a failure.
                int status = object.getInt("status");
                int num_results = object.getInt("num_results");
                
                // Any status other than 200 is a failure, even if the body also holds a recipe.
                if (status != 200) {
                    listener.onQueryComplete(false, null);
                }
                else {
                    if (num_results > 0) {
                        // A single matching recipe
                        JSONObject message = object.getJSONObject("message");
                        // If recipe_list is empty although num_results is positive,
                        // getJSONObject(0) throws and the request fails.
                        JSONArray recipesJSON = message.getJSONArray("recipe_list");
                        
                        // only the first recipe in the list is used
                        JSONObject obj = recipesJSON.getJSONObject(0); {
                            // Init recipe object
                            RecipeItem recipe = new RecipeItem(obj.getString("guid"));
                            
                            // name, foodie_meter, in_shopping_list and favourite are required
                            // keys; the other scalar fields fall back to defaults when absent.
                            recipe.setName(obj.getString("name"));
                            recipe.setYieldDesc((obj.has("yield_desc"))? obj.getString("yield_desc") : "portions");
                            recipe.setDescription((obj.has("description"))? obj.getString("description") : "");
                            recipe.setEasiness((obj.has("easiness"))? obj.getString("easiness") : "");
                            // foodie_meter arrives as a string and is rounded to the nearest
                            // integer, e.g. "3.6" gives 4 and "3.4" gives 3; a non-numeric value
                            // throws NumberFormatException.
                            recipe.setFoodiemeter(Math.round(Float.parseFloat(obj.getString("foodie_meter"))));
                            // Without a yield key the setter is skipped, leaving whatever value
                            // RecipeItem already holds.
                            if (obj.has("yield"))
                                recipe.setYield(Integer.parseInt(obj.getString("yield")));
                            recipe.setImageGuid((obj.has("image_guid"))? obj.getString("image_guid") : null);
                            recipe.setImages((obj.has("images"))? Integer.parseInt(obj.getString("images")) : 0);
                            recipe.setCopyright((obj.has("copyright"))? obj.getString("copyright") : null);
                            recipe.setCopyrightImage((obj.has("copyright_image"))? obj.getString("copyright_image") : null);
                            recipe.setInCart(obj.getBoolean("in_shopping_list"));
                            recipe.setFavorite(obj.getBoolean("favourite"));
                            
                            // An image guid combined with an images count of 0 or a missing images
                            // key is counted as one image, e.g. image_guid set and images absent
                            // gives images = 1.
                            if (recipe.getImageGuid() != null && recipe.getImages() == 0)
                                // In effect using image as thumbnail.
                                recipe.setImages(1);
                            
                            // Ingredients
                            JSONArray ingredientsJson;
                            // A missing section becomes an empty array, so the loop runs zero
                            // times and the recipe gets a zero-length array rather than null; the
                            // other sections below follow the same pattern.
                            if (obj.has("recipe_ingredients")) {
	                            ingredientsJson = obj.getJSONArray("recipe_ingredients");
                            } else {
                            	ingredientsJson = new JSONArray();
                            }
                            
                            len = ingredientsJson.length();
                            
                            RecipeIngredient[] ingredients = new RecipeIngredient[len];
                            
                            for (; i<len; ++i) {
                                JSONObject o = ingredientsJson.getJSONObject(i);
                                
                                ingredients[i] = new RecipeIngredient();
                                ingredients[i].name = o.getString("name");
                                ingredients[i].amountType = o.optString("amount_type", "");
                                // The amount fields are strings parsed to float and default to 0
                                // when missing, while group_order and order must be present as
                                // integer strings.
                                ingredients[i].amount = (o.has("amount"))? Float.parseFloat(o.getString("amount")) : 0;
                                ingredients[i].maxAmount = (o.has("max_amount"))? Float.parseFloat(o.getString("max_amount")) : 0;
                                ingredients[i].minAmount = (o.has("min_amount"))? Float.parseFloat(o.getString("min_amount")) : 0;
                                ingredients[i].groupOrder = Integer.parseInt(o.getString("group_order"));
                                ingredients[i].order = Integer.parseInt(o.getString("order"));
                            }
                            
                            // Instruction parts
                            JSONArray partsJson;
                            if (obj.has("recipe_parts")) {
	                            partsJson = obj.getJSONArray("recipe_parts");
                            } else {
                            	partsJson = new JSONArray();
                            }
                            
                            // Instructions
                            JSONArray instructionsJson;
                            if (obj.has("recipe_instructions")) {
                            	instructionsJson = obj.getJSONArray("recipe_instructions");
                            } else {
                            	instructionsJson = new JSONArray();
                            }
                            
                            // len now holds the number of parts and len2 the number of
                            // instructions.
                            j=0;
                            len = partsJson.length();
                            int len2 = instructionsJson.length();
                            
                            InstructionPart[] parts = new InstructionPart[len];
                            
                            // Each part scans the whole instruction list and keeps the entries
                            // whose part_order equals its order, so the cost is parts times
                            // instructions. For example, parts with order 1 and 2 and instructions
                            // with part_order 1, 2, 1 give part 1 two steps and part 2 one step.
                            for (; j<len; ++j) {
                                JSONObject o = partsJson.getJSONObject(j);
                                
                                parts[j] = new InstructionPart();
                                parts[j].order = Integer.parseInt(o.getString("order"));
                                parts[j].title = (o.has("title"))? o.getString("title") : "";
                                parts[j].instructions = new ArrayList<InstructionPart.Instruction>();
                                
                                int k = 0;
                                
                                for (; k<len2; ++k) {
                                    JSONObject instrObj = instructionsJson.getJSONObject(k);
                                    int partOrder = Integer.parseInt(instrObj.getString("part_order"));
                                    
                                    // Instructions whose part_order matches no part are dropped.
                                    // Parts that share an order each receive their own copies of
                                    // the same instructions. Steps keep their array order, not the
                                    // order of their step numbers.
                                    if (partOrder == parts[j].order) {
                                        // Instruction is an inner class, so each one is created
                                        // through the part it belongs to.
                                        InstructionPart.Instruction instr = parts[j].new Instruction();
                                        
                                        instr.step = Integer.parseInt(instrObj.getString("step"));
                                        instr.content = instrObj.getString("instructions");
                                        
                                        parts[j].instructions.add(instr);
                                    }
                                }
                            }
                            
                            // Nutritions
                            JSONArray nutrientsJson;
                            if (obj.has("recipe_nutrients")) {
	                            nutrientsJson = obj.getJSONArray("recipe_nutrients");
                            } else {
                            	nutrientsJson = new JSONArray();
                            }
                            len = nutrientsJson.length();
                            
                            // Every nutrient must carry amount, id, name and unit; amount and id
                            // are strings parsed to numbers.
                            RecipeItem.Nutrition[] nutrients = new RecipeItem.Nutrition[len];
                            i = 0;
                            
                            for (; i < len; i++) {
                                JSONObject o = nutrientsJson.getJSONObject(i);
                                
                                // Nutrition, Tag, IngredientGroup and ClientUser are inner classes
                                // of RecipeItem and are created on this recipe instance.
                                nutrients[i] = recipe.new Nutrition();
                                nutrients[i].amount = Float.parseFloat(o.getString("amount"));
                                nutrients[i].id = Integer.parseInt(o.getString("id"));
                                nutrients[i].name = o.getString("name");
                                nutrients[i].unit = o.getString("unit");
                            }
                            
                            // Tags
                            JSONArray tagsJson;
                            if (obj.has("recipetags")) {
	                            tagsJson = obj.getJSONArray("recipetags");
                            } else {
                            	tagsJson = new JSONArray();
                            }
                            len = tagsJson.length();
                            
                            RecipeItem.Tag[] tags = new RecipeItem.Tag[len];
                            i = 0;
                            
                            for (; i<len; i++) {
                                JSONObject o = tagsJson.getJSONObject(i);
                                
                                tags[i] = recipe.new Tag();
                                tags[i].id = Integer.parseInt(o.getString("id"));
                                tags[i].name = o.getString("name");
                                tags[i].kind = o.getString("kind");
                            }
                            i = 0;
                            
                            // Only the first tag whose kind matches COOKING_TIME_TAG, ignoring
                            // case, sets the cooking time.
                            for (; i<tags.length; i++) {
                                if (tags[i].kind.equalsIgnoreCase(RecipeItem.COOKING_TIME_TAG)) {
                                    recipe.setCookingTime(tags[i].name);
                                    break;
                                }
                            }

                            // A cooking_time_tag field, when present, overrides the cooking time
                            // taken from the tags.
                            if(obj.has("cooking_time_tag")){
                                recipe.setCookingTime(obj.getString("cooking_time_tag"));
                            }
                            
                            i = 0;
                            
                            // A difficulty tag replaces the easiness read from the easiness field
                            // earlier, so the tag wins when both exist.
                            for (; i<tags.length; i++) {
                                if (tags[i].kind.equalsIgnoreCase(RecipeItem.DIFFICULTY_TAG)) {
                                    recipe.setEasiness(tags[i].name);
                                    break;
                                }
                            }
                            
                            // Ingredient groups
                            JSONArray groupsJson;

                            if (obj.has("ingredient_groups")) {
                            	groupsJson = obj.getJSONArray("ingredient_groups");
                            } else {
                            	groupsJson = new JSONArray();
                            }
                            
                            len = groupsJson.length();

                            RecipeItem.IngredientGroup[] groups = new RecipeItem.IngredientGroup[len];

                            i = 0;
                            
                            for (; i < len; i++) {
                                JSONObject o = groupsJson.getJSONObject(i);
                                groups[i] = recipe.new IngredientGroup();
                                
                                // Group order is required as an integer string, while the title
                                // defaults to an empty string.
                                groups[i].order = Integer.parseInt(o.getString("order"));
                                groups[i].title = o.optString("title", "");
                            }
                            
                            // user
                            if (obj.has("user")) {
                                // If present, user must be an object, or getJSONObject throws and
                                // the whole request fails. A missing ClientUser inside it only
                                // leaves the recipe without a client user.
                                JSONObject core = obj.getJSONObject("user");
                                JSONObject o = core.optJSONObject("ClientUser");

                                if (o != null) {
                                    RecipeItem.ClientUser client_user = recipe.new ClientUser();

                                    client_user.avatar_image = o.optString("avatar_image", "");
                                    client_user.uid = o.optString("uid", "");
                                    client_user.fb_uid = o.optString("fb_uid", "");
                                    client_user.name = o.optString("name", "");

                                    recipe.setClientUser(client_user);
                                }
                            }
                            
                            // The arrays are attached only after every section has parsed, so the
                            // listener never receives a partly filled recipe.
                            recipe.setInstructionParts(parts);
                            recipe.setIngredients(ingredients);
                            recipe.setNutrients(nutrients);
                            recipe.setTags(tags);
                            recipe.setGroup(groups);
                                                        
                            listener.onQueryComplete(true, recipe);
                        }
                    }
                    else {
                        listener.onQueryComplete(false, null);
                    }
                }
            }
            catch (JSONException e) {
                // Both caught exception types end the same way, with a log entry and
                // onQueryComplete(false, null). Other runtime exceptions are not caught here.
                Log.e("recipe detail parsing error", e.toString());
                listener.onQueryComplete(false, null);
            }
            catch (NumberFormatException e) {
                Log.e("recipe detail parsing error", e.toString());
                listener.onQueryComplete(false, null);
            }
        }
    }
}
