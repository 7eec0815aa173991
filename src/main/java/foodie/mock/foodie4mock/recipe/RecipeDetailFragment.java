/*
 * Loads one recipe, named by the "guid" fragment argument, and shows it in a card view with a
 * header pane and tabs for ingredients, instructions and nutrition. onCreateView starts
 * RecipeDetailTask, and its onQueryComplete callback stores the recipe, fills the header and
 * builds the tabs. Menu actions (favorite, like, dislike, share, cart) and the add-to-cart button
 * run async tasks. They update icons and local flags when the request starts and undo favorite and
 * cart changes when it fails. An optional second request fills a product list used by the
 * per-ingredient cart buttons. Menu items and the recipe can arrive in either order, so both paths
 * set the cart and favorite icons.
 */
package foodie.mock.foodie4mock.recipe;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.DataLoaderCallback;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.ActionState;
import foodie.mock.foodie4mock.models.CacheInfo;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.InstructionPart;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.RecipeItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.recipes.RecipeIngredient;
import foodie.mock.foodie4mock.views.AppMenu;
import foodie.mock.foodie4mock.views.DynamicLinearLayout;
import foodie.mock.foodie4mock.views.FoodieCardView;
import foodie.util.CacheUtil;
import foodie.util.FoodieAnim;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the listener for both the recipe detail request and the ingredient product request. Most
 * member methods assume onQueryComplete has already stored a non-null recipe.
 */
public class RecipeDetailFragment extends BaseFoodieFragment implements RecipeDetailListener, RecipeIngredientsTask.RecipeIngredientsListener{
    /**
     * These three tags are the TabHost spec ids. Ingredients are added first, instructions second,
     * and nutrition third, but only when the recipe has nutrients.
     */
    public final String INGREDIENT_TAG = "ingredient";
    public final String INSTRUCTION_TAG = "instruction";
    public final String NUTRITION_TAG = "nutrition";

    protected Activity activity;
    protected MasterFragmentActivity root;

    /**
     * Stays null until onQueryComplete succeeds. onOptionsItemSelected ignores every action while
     * it is null.
     */
    protected RecipeItem recipe = null;

    /**
     * Set by generateIngredientContent to the ingredients list inside the tab content. Group
     * titles and ingredient rows are appended to it.
     */
    protected LinearLayout ingredientList;
    /**
     * Holds the info pane container of the card, since inflate with attachToRoot true returns the
     * parent. setupBasicInfo looks up the name, yield and meter views beneath it.
     */
    protected View infoPane;

    FoodieCardView mainView;

    /**
     * Passed to the card's image loader and used to build the image size string. With these values
     * String.format("%dx%d") gives "320x480" in onQueryComplete.
     */
    public int IMAGE_WIDTH = 320;
    public int IMAGE_HEIGHT = 480;
    public int TRANSPARENT_HEIGHT = 320;

    private MenuItem recipeToggleIcon = null;
    private MenuItem recipeFavoriteIcon = null;
    private MenuItem recipeLikeIcon = null;
    private MenuItem recipeDislikeIcon = null;

    /**
     * Last vote sent from this screen. It starts at NONE for each fragment instance and is set to
     * LIKED or DISLIKED as soon as a vote request starts. It blocks a repeat vote in the same
     * direction, not the opposite one.
     */
    private ActionState action_state = ActionState.NONE;

    TabHost tabHost;
    /**
     * Index of the tab shown before the latest change. It starts at 0, the ingredients tab, and
     * the tab listener compares it with the new index to choose the slide direction.
     */
    private int currentTab;

    /**
     * The user is fetched once in onCreate. The favorite callbacks instead read
     * root.getCurrentUser() again.
     */
    private User user;
    /**
     * May be null or not yet loaded at first. The DataLoader callback registered in onCreate
     * replaces it when the cart becomes ready.
     */
    private Cart cart;

    /**
     * View of the tab that was visible before the change. The tab listener animates it out, hides
     * it and then stores the new current view here.
     */
    private View previousView;

    /**
     * Kept so onDestroy can cancel the detail request started in onCreateView.
     */
    RecipeDetailTask task;
    
    /**
     * Filled by onRecipeIngredients and read by position in the ingredient cart buttons. Row i
     * adds product i, so the list must follow the same order as recipe.getIngredients(). Until it
     * arrives, a tap throws inside the click handler's try block and only a stack trace is
     * printed.
     */
    List<ProductItem> ingredientsProductList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be a MasterFragmentActivity, because the cast fails otherwise. The user
        // and cart are read before the view exists so the menu and buttons can use them.
        this.activity = getActivity();
        this.root = (MasterFragmentActivity) getActivity();
        this.user = root.getCurrentUser();
        this.cart = this.user.getCart();

        // If the cart is not ready yet, a callback replaces the field later. Until then the cart
        // menu action does nothing, since it checks cart.isLoaded().
        if (cart == null || !cart.isLoaded()) {
            root.getDataLoader().addListener(new DataLoaderCallback() {
                @Override
                public void onCartReady(Cart loaded_cart) {
                    cart = loaded_cart;
                }
            });
        }

        useActionBar(false);

        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainView survives view recreation, for example on returning from the back stack. Only
        // the first call inflates the card and starts the load. Later calls hand back the same
        // view.
        if (mainView == null) {
            String recipeGuid = getArguments().getString("guid");
            mainView = (FoodieCardView) inflater.inflate(R.layout.card_view, container, false);
            mainView.setupImageLoader(IMAGE_WIDTH, IMAGE_HEIGHT, TRANSPARENT_HEIGHT);
            // With attachToRoot true, inflate returns the card's info pane container rather than
            // the inflated layout root.
            infoPane = inflater.inflate(R.layout.recipe_info_pane, mainView.getInfoPane(), true);

            Bundle params = new Bundle();

            CacheInfo cache_info = new CacheInfo();
            String func = "/api/recipe";

            params.putString("guid", recipeGuid);

            cache_info.namespace = "recipes";
            cache_info.cachedHours = 1;
            cache_info.cacheKey = CacheUtil.generateCacheKey(func, params, null, root.getAppPreferences().getInt("tenant_id", 0));

            try {
                // The task reports through onQueryStart and onQueryComplete on this fragment. If
                // creating or starting it throws, the loader shows the error text right away.
                // mainView is already set, so showError can reach its views.
                task = new RecipeDetailTask(activity, func, params, this);
                task.execute();
            } catch (Exception e) {
                showError();
            }
        }
        // Clear the action bar title
        root.getActionBar().setTitle("     ");
        // Calls the host's hideSoftInput with true before the card is returned.
        root.hideSoftInput(true);
        return mainView;
    }

    /**
     * Requires tabHost, which generateTabsContent sets before calling this. The layout is inflated
     * straight into the tab content view, so the returned view is that container and the
     * instructions list is looked up inside it.
     */
    public View generateInstructionContent(){
        LayoutInflater inflater = root.getLayoutInflater();
        View layout = inflater.inflate(R.layout.recipe_instructions, tabHost.getTabContentView(), true);

        LinearLayout instructionList = (LinearLayout) layout.findViewById(R.id.instructions_list);

        if (this.recipe != null) {
            InstructionPart[] parts = this.recipe.getInstructionParts();

            for (InstructionPart part : parts){
                View view = inflater.inflate(R.layout.recipe_instruction_part, instructionList, false);
                TextView title = (TextView) view.findViewById(R.id.recipe_instruction_part_title);
                // A part title row is added only when the title is non-empty and is not the
                // literal text "null". Otherwise the part's steps follow the previous part with no
                // heading.
                if (!part.title.isEmpty() && !part.title.equalsIgnoreCase("null")) {
                    title.setText(part.title);
                    instructionList.addView(view);

                }
                for (InstructionPart.Instruction instr : part.instructions){
                    View rowView = inflater.inflate(R.layout.recipe_instruction_row, instructionList, false);
                    TextView stepView = (TextView) rowView.findViewById(R.id.instruction_step);
                    TextView textView = (TextView) rowView.findViewById(R.id.instruction_text);
                    // A part with a single instruction hides the step number. Otherwise the
                    // zero-based step is shown one higher, so step 0 reads "1" and step 2 reads
                    // "3".
                    if (part.instructions.size() == 1) {
                        stepView.setVisibility(View.GONE);
                    }else{
                        stepView.setText(String.valueOf(instr.step + 1));
                    }
                    textView.setText(instr.content);
                    instructionList.addView(rowView);
                }
            }
        }

        return layout;
    }

    /**
     * Like the other tab builders, this needs tabHost and inflates into the tab content view. It
     * also stores the ingredients list in ingredientList for the group title and row code below.
     */
    public View generateIngredientContent(){
        LayoutInflater inflater = root.getLayoutInflater();
        View layout = inflater.inflate(R.layout.recipe_ingredients, tabHost.getTabContentView(), true);
        ingredientList =  (LinearLayout) layout.findViewById(R.id.ingredients_list);
        DynamicLinearLayout preferenceList =  (DynamicLinearLayout) layout.findViewById(R.id.recipe_preferences);

        if (this.recipe != null) {

            RecipeIngredient[] ingredients = this.recipe.getIngredients();
            List<RecipeItem.Tag> tags = this.recipe.getTags("ingredients");

            // The start value only has to differ from the first ingredient's group order, so the
            // first group gets a title. For example, orders 0,0,1 give a title before the first
            // and the third rows. Titles are emitted on each change of order, so unsorted orders
            // like 0,1,0 would repeat group 0's title.
            int oldOrder = 100;
            RecipeItem.IngredientGroup[] groups = this.recipe.getGroups();

            for (int i = 0; i < ingredients.length; i++) {
                RecipeIngredient ingredient = ingredients[i];
                // Copied into a final local so the click listener can find this row's product
                // later.
                final int index = i;

                if (AppConfig.getInstance().isFunctionEnabled(AppConfig.RECIPE_GROUPS)) {
                    // Add a group title whenever a new ingredient group starts
                    int order = ingredient.groupOrder;
                    if (order != oldOrder) {
                        TextView title = new TextView(activity);
                        // groupOrder is used directly as an index into getGroups(), so each order
                        // must be a valid position in that array.
                        title.setText(groups[order].title);
                        title.setTextSize(18);
                        // A group with an empty title is not shown as a row. The addFirstTitle
                        // hook is called in its place.
                        if (!groups[order].title.equals("")) {
                            ingredientList.addView(title);
                        } else {
                            addFirstTitle();
                        }

                        oldOrder = order;
                    }
                }

                View view = inflater.inflate(R.layout.recipe_ingredient_row, ingredientList, false);
                TextView nameView = (TextView) view.findViewById(R.id.ingredient_name);
                TextView amountView = (TextView) view.findViewById(R.id.ingredient_amount);

                // Per-ingredient cart buttons appear only when this feature is on. The same flag
                // makes onQueryComplete request the product list they depend on.
                if (AppConfig.getInstance().isFunctionEnabled(AppConfig.RECIPE_INDIVIDUAL_INGREDIENTS)) {
                    View cartButton = view.findViewById(R.id.cart_button_hitbox);
                    cartButton.setVisibility(View.VISIBLE);
                    cartButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                            try {
                                // Only a failed result gives the user a message. onActionStart
                                // does nothing, so a successful add shows no change in this row.
                                cart.addItem(ingredientsProductList.get(index), new CartTaskManager.CartTaskManagerListener() {
                                            
                                            @Override
                                            public void onActionStart() {
                                                
                                            }
                                            
                                            @Override
                                            public void onActionFinish(boolean success, JSONObject response, JSONObject userObj) {
                                                if (!success) {
                                                    Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show();
                                                }
                                                
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // The pattern keeps up to two decimals and drops trailing zeros: 1.5 gives "1.5",
                // 2.0 gives "2" and 0.333 gives "0.33".
                String amount = new DecimalFormat("#.##").format(ingredient.amount);

                // A zero amount is blanked, so only the unit is shown after the leading space, for
                // example " pcs".
                if (ingredient.amount == 0.0f) {
                    amount = "";
                }

                amountView.setText(amount + " " + ingredient.amountType);

                if (amountView.getText().toString().contentEquals("0")) {
                    amountView.setText("");
                }

                nameView.setText(ingredient.name);
                ingredientList.addView(view);
            }

            // Tag cells fill the preference list below the ingredients. A tag whose icon or name
            // resource is 0 or less keeps the cell layout's default for that part.
            for (RecipeItem.Tag tag : tags){
                View view = inflater.inflate(R.layout.preference_cell, preferenceList, false);
                ImageView icon = (ImageView) view.findViewById(R.id.preference_icon);
                TextView name = (TextView) view.findViewById(R.id.preference_name);

                if (tag.getIconResource() > 0) {
                    icon.setImageResource(tag.getIconResource());
                }
                if (tag.getLocalizedNameResource() > 0) {
                    name.setText(activity.getString(tag.getLocalizedNameResource()));
                }

                preferenceList.addView(view);

            }

            TextView copyright = (TextView) layout.findViewById(R.id.recipe_copyright);
            if(copyright != null){
                copyright.setText(recipe.getCopyright());
            }
        }

        return layout;
    }

    /**
     * Empty on purpose. It is the hook that generateIngredientContent calls when a group's title
     * is empty.
     */
    protected void addFirstTitle(){
        // Called for an ingredient group without a title; subclasses may override.
    }

    /**
     * Called from generateTabsContent only when the recipe has at least one nutrient. Like the
     * other builders, it inflates into the tab content view.
     */
    public View generateNutrientContent() {
        LayoutInflater inflater = root.getLayoutInflater();
        View layout = inflater.inflate(R.layout.recipe_nutrients, tabHost.getTabContentView(), true);

        LinearLayout nutrientList = (LinearLayout) layout.findViewById(R.id.nutrient_list);

        if (this.recipe != null) {
            RecipeItem.Nutrition[] nutrients = this.recipe.getNutrients();

            for (RecipeItem.Nutrition nutrition : nutrients) {
                View view = inflater.inflate(R.layout.recipe_nutrition_row, nutrientList, false);
                TextView nameView = (TextView) view.findViewById(R.id.nutrition_name);
                TextView amountView = (TextView) view.findViewById(R.id.nutrition_amount);

                // Looks up a localized label by name, with spaces turned into underscores:
                // "saturated fat" becomes the string resource "nutrition_saturated_fat".
                // getIdentifier returns 0 when no such resource exists, and the raw name is shown
                // instead.
                int localizedRes = activity.getResources().getIdentifier(String.format("nutrition_%s", nutrition.name.replaceAll(" ", "_")), "string", activity.getPackageName());

                if (localizedRes > 0) {
                    nameView.setText(localizedRes);
                } else {
                    nameView.setText(nutrition.name);
                }
                // One decimal place in the default locale: 12.34 with unit "g" gives "12.3 g".
                amountView.setText(String.format("%.1f", nutrition.amount)+" "+nutrition.unit);
                nutrientList.addView(view);

            }
        }

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the host. The menu then holds only the recipe
        // actions plus the AppMenu items.
        menu.clear();
        inflater.inflate(R.menu.recipe_action_menu, menu);
        AppMenu app_menu = new AppMenu(root, inflater);
        app_menu.inflate(menu);

        // These items are kept for icon updates in the action callbacks and in onQueryComplete.
        // They are null until this method has run; a recipe loaded before then gets its icons
        // here.
        recipeToggleIcon = menu.findItem(R.id.recipe_cart);
        recipeFavoriteIcon = menu.findItem(R.id.recipe_favorite);
        recipeLikeIcon = menu.findItem(R.id.recipe_like);
        recipeDislikeIcon = menu.findItem(R.id.recipe_dislike);
        // Covers the case where the recipe loaded before the menu was created. onQueryComplete
        // handles the opposite order.
        if (recipe != null && recipe.isInCart())
            recipeToggleIcon.setIcon(R.drawable.ic_cart_on);
        if (recipe != null && recipe.isFavorite())
            recipeFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
        // When root.rimi is true the cart toggle is hidden and disabled, so its case in
        // onOptionsItemSelected cannot be reached from the menu.
        if(root.rimi){
            recipeToggleIcon.setVisible(false);
            recipeToggleIcon.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every recipe action needs the loaded recipe. Each item, handled or not, is still passed
        // to the superclass, and its result is returned.
        if (recipe != null) {

            switch (item.getItemId()) {
                case R.id.recipe_favorite:
                    // The favorite item works as a toggle based on the recipe's current flag. The
                    // favorite callbacks keep that flag in step with the icon.
                    if(recipe.isFavorite())
                    {
                        removeFavorite();
                        root.agent.logEvent("Recipe Detail - Recipe removed from favorites");
                    }
                    else
                    {
                        addFavorite();
                        root.agent.logEvent("Recipe Detail - Recipe added to favorites");

                    }
                    break;
                case R.id.recipe_like:
                    // A like is sent only when the last vote from this screen was not already a
                    // like. Dislike below applies the same rule.
                    if (!action_state.equals(ActionState.LIKED)) {
                        addLike();
                        root.agent.logEvent("Recipe Detail - Recipe liked");
                    }
                    break;
                case R.id.recipe_dislike:
                    if (!action_state.equals(ActionState.DISLIKED)) {
                        removeLike();
                        root.agent.logEvent("Recipe Detail - Recipe disliked");
                    }
                    break;
                case R.id.share:
                    root.agent.logEvent("Recipe Detail - Recipe shared");

                    AppConfig ac = AppConfig.getInstance();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is only the generated recipe link, sent as plain text to
                    // whatever app the user picks.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, generateLink(ac));
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);

                    break;
                case R.id.recipe_cart:
                    // A tap while the cart is missing or still loading is silently ignored.
                    if (cart != null && cart.isLoaded()) {
                        if(recipe.isInCart()){
                            removeRecipe();
                        }else{
                            addRecipe();
                        }
                    }
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the config as Object and casts it to AppConfig. The link is the site base URL joined
     * directly to "recipe/" and the guid, so the base URL must end with a separator.
     */
    protected String generateLink(Object ac) {
        return ((AppConfig) ac).getSiteBaseUrl() + "recipe/" + recipe.getGuid();
    }

    /**
     * Sends a vote of -1 for this recipe with context "details". The icons, action_state and toast
     * change as soon as the request starts. A failure only shows an error toast, leaving the icons
     * and state as set.
     */
    public void removeLike() {
        Bundle params = new Bundle();

        params.putString("recipe_guid", recipe.getGuid());
        params.putString("value", "-1");
        params.putString("event_context", "details");

        // This repeats the caller's check, so direct calls also cannot send a second dislike in a
        // row.
        if (!action_state.equals(ActionState.DISLIKED)) {
            try {
                ActionApiTask task = new ActionApiTask(root, "/api/recipe/vote", params, new ActionApiListener() {
                    @Override
                    public void onQueryStart(boolean start) {
                        // Dereferences the menu items, so this path assumes onCreateOptionsMenu
                        // has already run.
                        recipeDislikeIcon.setIcon(R.drawable.ic_dislike_on);
                        recipeLikeIcon.setIcon(R.drawable.ic_like);
                        action_state = ActionState.DISLIKED;
                        Toast.makeText(activity, activity.getText(R.string.recipe_unliked), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                task.execute();
            } catch (Exception e) {
                Log.e("recipe", "unlike recipe error " + e.toString());
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirror of removeLike with a vote of 1. It marks like as on, dislike as off, and sets
     * action_state to LIKED when the request starts.
     */
    public void addLike() {
        Bundle params = new Bundle();

        params.putString("recipe_guid", recipe.getGuid());
        params.putString("value", "1");
        params.putString("event_context", "details");

        if (!action_state.equals(ActionState.LIKED)) {
            try {

                ActionApiTask task = new ActionApiTask(root, "/api/recipe/vote", params, new ActionApiListener() {
                    @Override
                    public void onQueryStart(boolean start) {
                        recipeLikeIcon.setIcon(R.drawable.ic_like_on);
                        recipeDislikeIcon.setIcon(R.drawable.ic_dislike);
                        action_state = ActionState.LIKED;
                        Toast.makeText(activity, activity.getText(R.string.recipe_liked), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                task.execute();
            } catch (Exception e) {
                Log.e("recipe", "like recipe error " + e.toString());
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the recipe guid to the remove-favourite endpoint. The change is applied when the
     * request starts and undone in onComplete if it fails.
     */
    public void removeFavorite() {
        Bundle params = new Bundle();

        params.putString("guid", recipe.getGuid());
        params.putString("event_context", "details");

        if(recipe.isFavorite()){
            try {
                ActionApiTask task = new ActionApiTask(root, "/api/recipe/remove_favourite", params, new ActionApiListener() {
                    @Override
                    public void onQueryStart(boolean start) {

                        Toast.makeText(activity, activity.getText(R.string.recipe_removed_favorites), Toast.LENGTH_LONG).show();
                        recipeFavoriteIcon.setIcon(R.drawable.ic_favorite);
                        // The local flag is flipped together with the icon and the user's list.
                        // This keeps isFavorite() matching the icon, so the next tap routes to
                        // addFavorite. A failed request reverts all three.
                        recipe.toggleFavorite();
                        root.getCurrentUser().removeFavoriteRecipe(recipe);

                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                            root.getCurrentUser().addFavoriteRecipe(recipe);
                            recipe.toggleFavorite();
                            recipeFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
                        }
                    }
                });

                task.execute();

            } catch (Exception e) {
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Mirror of removeFavorite. Each step done in onQueryStart is undone in onComplete on failure,
     * so the icon, the recipe flag and the user's list all return to "not favorite".
     */
    public void addFavorite() {
        Bundle params = new Bundle();

        params.putString("guid", recipe.getGuid());
        params.putString("event_context", "details");

        // Guards against adding a recipe that is already a favorite, since toggleFavorite would
        // otherwise flip the flag the wrong way.
        if(!recipe.isFavorite()){
            try {
                ActionApiTask task = new ActionApiTask(root, "/api/recipe/add_favourite", params, new ActionApiListener() {
                    @Override
                    public void onQueryStart(boolean start) {

                        recipeFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
                        recipe.toggleFavorite();
                        root.getCurrentUser().addFavoriteRecipe(recipe);
                        Toast.makeText(activity, activity.getText(R.string.recipe_added_favorites), Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onComplete(boolean success) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                            root.getCurrentUser().removeFavoriteRecipe(recipe);
                            recipe.toggleFavorite();
                            recipeFavoriteIcon.setIcon(R.drawable.ic_favorite);
                        }
                    }
                });

                task.execute();

            } catch (Exception e) {
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Only the toggle icon is changed here. The add_to_cart button text is set by its click
     * handler before this runs, and it is not changed back on failure.
     */
    public void removeRecipe() {
        if(recipe.isInCart()){
            try {
                root.agent.logEvent("Recipe Detail - Recipe removed from Shopping list");
                // The cart manager reports start and finish. The icon is switched off at start and
                // back on only if the action fails.
                cart.removeRecipe(recipe, new CartTaskManager.CartTaskManagerListener() {

                    @Override
                    public void onActionStart() {
                        Toast.makeText(activity,activity.getText(R.string.recipe_removed_fromcart), Toast.LENGTH_LONG).show();
                        recipeToggleIcon.setIcon(R.drawable.ic_cart);
                    }

                    @Override
                    public void onActionFinish(boolean success, JSONObject response, JSONObject userObject) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                            recipeToggleIcon.setIcon(R.drawable.ic_cart_on);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("cart", Log.getStackTraceString(e));
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Mirror of removeRecipe. The icon is turned on at start and turned off again when the cart
     * manager reports failure.
     */
    public void addRecipe() {
        if(!recipe.isInCart()){
            try{
                root.agent.logEvent("Recipe Detail - Recipe added to Shopping list");
                cart.addRecipe(recipe, new CartTaskManager.CartTaskManagerListener() {

                    @Override
                    public void onActionStart() {
                        Toast.makeText(activity, activity.getText(R.string.recipe_added_tocart), Toast.LENGTH_LONG).show();
                        recipeToggleIcon.setIcon(R.drawable.ic_cart_on);
                    }

                    @Override
                    public void onActionFinish(boolean success, JSONObject response, JSONObject userObject) {
                        if (!success) {
                            Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                            recipeToggleIcon.setIcon(R.drawable.ic_cart);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("cart", Log.getStackTraceString(e));
                Toast.makeText(activity, activity.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Loading start needs no action here. The progress loader from the card layout is hidden in
     * onQueryComplete.
     */
    @Override
    public void onQueryStart(boolean start) {
    }

    /**
     * Requires the loaded recipe. tabHost must be set before the content builders run, because
     * they inflate into tabHost.getTabContentView(). The content must exist before setContent,
     * which looks the views up by id.
     */
    public void generateTabsContent() {
        tabHost = mainView.getTabHost();

        TabHost.TabSpec tab1 = tabHost.newTabSpec(INGREDIENT_TAG);
        TabHost.TabSpec tab2 = tabHost.newTabSpec(INSTRUCTION_TAG);
        TabHost.TabSpec tab3 = tabHost.newTabSpec(NUTRITION_TAG);

        // Set the tab names
        tab1.setIndicator("" + root.getString(R.string.ingredients) + " (" + recipe.getIngredients().length + ")");
        tab2.setIndicator(root.getString(R.string.instructions));

        generateIngredientContent();
        generateInstructionContent();

        tab1.setContent(R.id.recipe_ingredients);
        tab2.setContent(R.id.recipe_instructions);

        tabHost.addTab(tab1);
        tabHost.addTab(tab2);

        // A recipe with no nutrients gets only two tabs, and the styling loop below then runs
        // twice.
        if (recipe.getNutrients().length > 0) {
            tab3.setIndicator(root.getString(R.string.nutrition));
            generateNutrientContent();
            tab3.setContent(R.id.recipe_nutrients);
            tabHost.addTab(tab3);
        }

        TabWidget tabWidget = tabHost.getTabWidget();
        // Styles every indicator that was added. White text is replaced by dark gray when
        // root.rimi is true, at 11sp, with a background chosen by the THEME_COLOR flag.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View v = tabWidget.getChildAt(i);

            TextView tv = (TextView) v.findViewById(android.R.id.title);
            tv.setTextColor(activity.getResources().getColor(R.color.white));
            if (root.rimi) {
                tv.setTextColor(activity.getResources().getColor(R.color.dark_gray));
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)) {
                v.setBackgroundResource(R.drawable.foodie_tab_indicator_white);
            } else {
                v.setBackgroundResource(R.drawable.foodie_tab_indicator);
            }
        }

        previousView = tabHost.getCurrentView();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {

                View currentView = tabHost.getCurrentView();
                // Direction comes from comparing indexes: moving from tab 0 to 2 slides the old
                // view out left and the new one in from the right, while moving from 2 to 1 slides
                // the other way.
                if (tabHost.getCurrentTab() > currentTab) {
                    previousView.setAnimation(FoodieAnim.outToLeftAnimation());
                    currentView.setAnimation(FoodieAnim.inFromRightAnimation());
                } else {
                    previousView.setAnimation(FoodieAnim.outToRightAnimation());
                    currentView.setAnimation(FoodieAnim.inFromLeftAnimation());
                }
                // The outgoing view is hidden and the new one becomes previousView, ready for the
                // next change. currentTab is updated last so the next comparison uses this tab.
                previousView.setVisibility(View.INVISIBLE);
                previousView = currentView;
                currentTab = tabHost.getCurrentTab();
            }
        });

    }

    /**
     * Requires the loaded recipe and the info pane from onCreateView. A yield of 0 leaves the
     * yield view with its layout text.
     */
    public void setupBasicInfo() {

        TextView name = (TextView) infoPane.findViewById(R.id.recipe_name);
        TextView yield = (TextView) infoPane.findViewById(R.id.recipe_yield);
        TextView foodieMeter = (TextView) infoPane.findViewById(R.id.foodie_meter);

        name.setText(recipe.getName());
        if (recipe.getYield() != 0) {
            yield.setText(recipe.getYieldText(activity));
        }
        foodieMeter.setText(String.valueOf(recipe.getFoodiemeter()));
    }

    /**
     * The final parameter is the same object that becomes this.recipe. It is final so the
     * add_to_cart click listener can read it.
     */
    @Override
    public void onQueryComplete(boolean success, final RecipeItem recipe) {
        if (success) {
            try {
                // The product list for ingredient cart buttons is fetched with the same guid
                // argument, only when that feature is on. A failure to start it is printed, and
                // the rest of the screen is still built.
                if (AppConfig.getInstance().isFunctionEnabled(AppConfig.RECIPE_INDIVIDUAL_INGREDIENTS)) {
                    Bundle params = new Bundle();
                    params.putString("guid", getArguments().getString("guid"));
                    RecipeIngredientsTask ingTask = new RecipeIngredientsTask(activity, "/api/recipe/ingredients", params, this);
                    ingTask.execute();
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
            root.agent.logEvent("Recipe Detail - Recipe loaded with name - ", recipe.getName());

            // The loader is hidden and given a fade-out animation once the recipe is ready.
            mainView.findViewById(R.id.progressloader).setVisibility(View.INVISIBLE);
            mainView.findViewById(R.id.progressloader).startAnimation(root.getFadeOut());

            final TextView add_to_cart = (TextView) mainView.findViewById(R.id.add_to_cart);

            // Stored before setupBasicInfo and generateTabsContent, which read the field.
            this.recipe = recipe;

            // The user's favorites list overrides the recipe's favorite flag only when that list
            // exists. Otherwise the recipe keeps the flag it arrived with.
            if (user.getFavoriteRecipes() != null){
                this.recipe.setFavorite(user.hasFavoriteRecipe(recipe));
            }

            // If the menu already exists its icons are updated here. If it doesn't,
            // onCreateOptionsMenu sets them from the stored recipe.
            if (recipe.isInCart()) {
                add_to_cart.setText(R.string.remove_cart);
                if (recipeToggleIcon != null)
                    recipeToggleIcon.setIcon(R.drawable.ic_cart_on);
            }

            if (recipe.isFavorite() && recipeFavoriteIcon != null) {
                recipeFavoriteIcon.setIcon(R.drawable.ic_favorite_on);
            }
            // The button label flips as soon as it is tapped, before the cart request reports
            // back.
            add_to_cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recipe.isInCart()) {
                        removeRecipe();
                        add_to_cart.setText(R.string.add_to_cart);
                    } else {
                        addRecipe();
                        add_to_cart.setText(R.string.remove_cart);
                    }
                }
            });

            // Header, background image, side image and tabs are all built from the loaded recipe,
            // and setupScroller runs last, after the tabs exist.
            setupBasicInfo();
            String size = String.format("%dx%d",  IMAGE_WIDTH, IMAGE_HEIGHT);

            mainView.setBackgroundImage(recipe.getImageUrl(size), IMAGE_WIDTH, IMAGE_HEIGHT, R.drawable.recipe_no_image);

            String copyImage = recipe.getCopyrightImage();

            // The side image is set only when the RECIPE_AUTHOR feature is enabled. Otherwise the
            // card keeps its default.
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.RECIPE_AUTHOR)) {
				if (recipe.getCopyright() != null && (copyImage == null || !copyImage.equals("cc_logo.png"))) {
					// The recipe has a copyright and the copyright image isn't
					// the creative commons logo
					mainView.setSideImage(recipe.getCopyrightImageURL(), 0, 0, R.drawable.user_no_image);
				} else {
					// Otherwise use the client user's avatar as the side image
					mainView.setSideImage(recipe.getClientUserAvatarURL(), 0, 0, R.drawable.user_no_image);
				}
            }
            generateTabsContent();

            mainView.setupScroller();
        } else {
            showError();
        }
    }

    /**
     * Used both when the detail task cannot be started and when it reports failure. It hides the
     * progress bar and turns the loader text into the error message in the error color.
     */
    public void showError() {
        Resources resources = activity.getResources();
        mainView.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
        TextView tv = (TextView) mainView.findViewById(R.id.loadertext);
        tv.setText(resources.getText(R.string.error_perform_action));
        tv.setTextColor(resources.getColor(R.color.errortext));
    }

    @Override
    public void onDestroy() {
        // The task exists only if onCreateView reached its creation. It is cancelled with false
        // before the card view is cleaned up.
        if(task != null){
            task.cancel(false);
        }
        mainView.clean();

        super.onDestroy();
    }

	@Override
	public void onRecipeIngredients(boolean success, List<ProductItem> products) {
		// The product list is replaced only on success with a non-null list. In any other case it
		// keeps its previous value, which is null unless an earlier call succeeded.
		if (success) {
			if (products != null) {
				ingredientsProductList = products;
			}
		}
		
	}

}
