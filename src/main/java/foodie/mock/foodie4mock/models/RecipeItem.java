package foodie.mock.foodie4mock.models;

import android.content.Context;
import android.util.Log;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.recipes.RecipeIngredient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecipeItem
{
	protected String guid;
	protected String name;
	protected String type;
	protected String target;
	protected String timestamp;
	protected int foodiemeter;
	protected int yield;
	protected String description;
	protected String cookingTime = null;
	protected String easiness;
	protected String yieldDesc;
	protected ClientUser client_user = null;
	
	/**
	 * Image count; getImageUrl returns null while this is 0 or less.
	 */
	protected int images = 0;
	protected String imageGuid;
	/**
	 * Kept sorted by setIngredients, by groupOrder and then by order.
	 */
	protected RecipeIngredient[] ingredients;
	protected InstructionPart[] instructionParts;
	protected Tag[] tags;
	protected IngredientGroup[] groups;
	protected Nutrition[] nutrients;
	
	protected String copyright;
	protected String copyrightImage;
	protected boolean favorite;
	protected boolean inCart;
	
	public static String COOKING_TIME_TAG = "cooking_time";
	public static String COOKING_TIME_TAG2 = "cooking_time_tag";
	public static String DIFFICULTY_TAG = "skill";
	
	public RecipeItem(String guid){
		this.guid = guid;
	}
	public ClientUser getClientUser() {
		return client_user;
	}
	public void setClientUser(ClientUser client_user) {
		this.client_user = client_user;
	}
	
	
	public boolean isFavorite() {
		return favorite;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	public void toggleFavorite() {
		this.favorite = !favorite;
	}
	public int getImages() {
		return images;
	}
	public void setImages(int images) {
		this.images = images;
	}
	public String getGuid() {
		return guid;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * Returns null when there are no images. With an imageGuid the URL is the domain, a folder,
	 * the size and the guid plus ".png". Without one it uses the recipe guid, e.g. size "large"
	 * and guid "r1" give the domain plus "/images/recipes/large/r1_0.png".
	 */
	public String getImageUrl(String size) {
		
		final String IMAGE_DOMAIN = AppConfig.getInstance().getImageDomain();
		String result = null;
		if (images > 0) {
			
			if (imageGuid != null) {
				// returning the actual unique image
				String folder;
				if ("ee_release".contentEquals("ee_development") ||
				    "ee_release".contentEquals("ee_release") ||
					"ee_release".contentEquals("prismalv_development") ||
					"ee_release".contentEquals("prismalv_release")) {
					folder = "/images/";
				}
				else {
					folder = "/media/images/";
				}
				// A domain containing "media" in any case always uses "/images/".
				if(IMAGE_DOMAIN.toLowerCase().contains("media")){
					folder = "/images/";
				}
				result = IMAGE_DOMAIN + folder + size + "/" + imageGuid + ".png";
			} else {
				result = IMAGE_DOMAIN + "/images/recipes/" + size + "/" + guid + "_0.png";
			}
		}

		return result;
	}
	public int getFoodiemeter() {
		return foodiemeter;
	}
	public void setFoodiemeter(int foodiemeter) {
		this.foodiemeter = foodiemeter;
	}
	public int getYield() {
		return yield;
	}
	public void setYield(int yield) {
		this.yield = yield;
	}
	public String getEasiness() {
		return easiness;
	}
	
	
	public String getCookingTime() {
		return cookingTime;
	}
	public void setCookingTime(String cookingTime) {
		this.cookingTime = cookingTime;
	}
	
	/**
	 * Maps "med_time", "hard" or "slow", and "quick" (any case) to the medium, long and fast
	 * texts; null or any other code yields an empty string.
	 */
	public CharSequence getCookingTimeText(Context c){
		String result = "";
		if (cookingTime == null)
			return "";
		else if (cookingTime.equalsIgnoreCase("med_time"))
			result = c.getText(R.string.cooking_time_med).toString();
		else if (cookingTime.equalsIgnoreCase("hard") || cookingTime.equalsIgnoreCase("slow"))
			result = c.getText(R.string.cooking_time_long).toString();
		else if (cookingTime.equalsIgnoreCase("quick"))
			result = c.getText(R.string.cooking_time_fast).toString();
		
		// Guards the substring calls below, which need at least one character.
		if (result.length() == 0) {
			return "";
		}
		// Upper-cases only the first character, so "abc" becomes "Abc".
		return result.substring(0, 1).toUpperCase() + result.substring(1);
	
	}
	
	/**
	 * Known codes map to localized texts with a capital first letter; any other value is returned
	 * as stored, without capitalizing.
	 */
	public CharSequence getEasinessText(Context c){
		String result = "";
		if (easiness.equalsIgnoreCase("easy"))
			result = c.getText(R.string.recipe_easy).toString();
		else if (easiness.equalsIgnoreCase("hard"))
			result = c.getText(R.string.recipe_hard).toString();
		else if (easiness.equalsIgnoreCase("med_skill"))
			result = c.getText(R.string.recipe_medium).toString();
		else
			return easiness;
		return result.substring(0, 1).toUpperCase() + result.substring(1);
	}
	
	
	/**
	 * Non-static inner class, so an instance needs an enclosing RecipeItem. Its fields start as
	 * empty strings, which lets getClientUserAvatarURL call isEmpty on them.
	 */
	public class ClientUser {
		
		public String avatar_image = "";
		public String name = "";
		public String uid = "";
		public String fb_uid = "";
	}
	
	/**
	 * Units "kpl" and "dl" print as number and unit, e.g. 2 and "dl" give "2 dl". An empty unit
	 * counts as "portion". Recognized portion, piece and person words use the singular resource
	 * when yield is 1 and the plural one otherwise, including 0, with yield formatted in. So 4
	 * with "" uses the plural portions text, and unknown units give "".
	 */
	public String getYieldText(Context c){
		String result = "";
		
		String ydesc = yieldDesc;
		if(ydesc.equals(""))
			ydesc = "portion";
		if(yieldDesc.equals("kpl") || yieldDesc.equals("dl")) 
			result = yield +" "+yieldDesc;
		
		else if(yield == 1) {
			if(ydesc.equals("annosta") || ydesc.equals("portions")|| ydesc.equals("annos") || ydesc.equals("portion")) {
				result = String.format(c.getText(R.string.recipe_yield_portion).toString(), yield);
			}
			else if(ydesc.equals("pieces") || ydesc.equals("palaa") || ydesc.equals("kappaletta") || ydesc.equals("piece")){
				result = String.format(c.getText(R.string.recipe_yield_piece).toString(), yield);
			}
			else if(ydesc.equals("persons") || ydesc.equals("person")){
				result = String.format(c.getText(R.string.recipe_yield_person).toString(), yield);
			}
			else{
				result = "";
			}
		}
		else {
			if(ydesc.equals("annosta") || ydesc.equals("portions")|| ydesc.equals("annos") || ydesc.equals("portion")) {
				result = String.format(c.getText(R.string.recipe_yield_portions).toString(), yield);
			}
			else if(ydesc.equals("pieces") || ydesc.equals("palaa") || ydesc.equals("kappaletta") || ydesc.equals("piece")){
				result = String.format(c.getText(R.string.recipe_yield_pieces).toString(), yield);
			}
			else if(ydesc.equals("persons") || ydesc.equals("person") ){
				result = String.format(c.getText(R.string.recipe_yield_persons).toString(), yield);
			}
			else{
				result = "";
			}
		}
		return result;
	}
	public void setEasiness(String easiness) {
		this.easiness = easiness;
	}
	public String getYieldDesc() {
		return yieldDesc;
	}
	public void setYieldDesc(String yield_desc) {
		this.yieldDesc = yield_desc;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImageGuid() {
		return imageGuid;
	}
	public void setImageGuid(String imageGuid) {
		this.imageGuid = imageGuid;
	}
	public RecipeIngredient[] getIngredients() {
		return ingredients;
	}
	public void setIngredients(RecipeIngredient[] ingredients) {
		this.ingredients = ingredients;
		// Sorts the passed array itself, ascending by groupOrder and then by order, e.g.
		// (1,2),(0,5),(1,1) becomes (0,5),(1,1),(1,2); the array must not be null.
		Arrays.sort(this.ingredients, new Comparator<RecipeIngredient>() {        
		    @Override
		    public int compare(RecipeIngredient lhs, RecipeIngredient rhs) {
		        return 
		        		lhs.groupOrder > rhs.groupOrder ? 1 : 
		        	
		                lhs.groupOrder < rhs.groupOrder ? -1 :
		                	lhs.order > rhs.order ? 1 : 
		                		lhs.order < rhs.order ? -1 :0 ;
		            }
		        });
	}
	public InstructionPart[] getInstructionParts() {
		return instructionParts;
	}
	public void setInstructionParts(InstructionPart[] instructionParts) {
		this.instructionParts = instructionParts;
		// Each part's instruction list is sorted in place by ascending step; the array and every
		// list must be non-null.
		for ( InstructionPart p : instructionParts )
		{
			Collections.sort(p.instructions, new Comparator<InstructionPart.Instruction>() {        
			    @Override
			    public int compare(InstructionPart.Instruction lhs, InstructionPart.Instruction rhs) {
			        return lhs.step > rhs.step ? 1 : lhs.step < rhs.step ? -1 : 0;
			            }
			        });
		}
	}
	public Nutrition[] getNutrients() {
		return nutrients;
	}
	public void setNutrients(Nutrition[] nutrients) {
		this.nutrients = nutrients;
	}
	public Tag[] getTags() {
		return tags;
	}
	
	public IngredientGroup[] getGroups(){
		return groups;
	}
	
	/**
	 * Case-insensitive filter on kind into a new list; tags must already be set.
	 */
	public List<Tag> getTags(String kind)
	{
		List<Tag> filterTags = new ArrayList<Tag>(tags.length);
		for ( Tag tag : tags )
		{
			if ( tag.kind.equalsIgnoreCase(kind) )
				filterTags.add(tag);
		}
		return filterTags;
	}
	
	/**
	 * Returns the title of the first group whose order matches, or null if none does.
	 */
	public String getGroup(int order){
		for(IngredientGroup grp: groups){
			if(grp.order == order){
				return grp.title;
			}
		}
		return null;
	}
	public void setTags(Tag[] tags) {
		this.tags = tags;
	}
	/**
	 * Stored as given; getGroup searches it in order.
	 */
	public void setGroup(IngredientGroup[] groups) {
		this.groups = groups;
	}
	/**
	 * Both getters map the same sixteen "contains ..." names, matched case-insensitively, to a
	 * drawable and a string resource.
	 */
	public class Tag
	{
		public String kind;
		public String name;
		public int id;
		public int getIconResource() {
			
			// "contains glutein" and "contains gluten" share one drawable.
			if(name.equalsIgnoreCase("contains beef")) 
				return  R.drawable.beef;
			
			else if(name.equalsIgnoreCase("contains cereal"))
				return R.drawable.cereal;
			
			else if(name.equalsIgnoreCase("contains citrus"))
				return R.drawable.citrus;
			
			else if(name.equalsIgnoreCase("contains egg")) 
				return  R.drawable.egg;
			
			else if(name.equalsIgnoreCase("contains fish"))
				return R.drawable.fish;
			
			else if(name.equalsIgnoreCase("contains glutein")) 
				return  R.drawable.glutein;
			
			else if(name.equalsIgnoreCase("contains gluten")) 
				return  R.drawable.glutein;
			
			else if(name.equalsIgnoreCase("contains lactose"))
				return R.drawable.lactose;
			
			else if(name.equalsIgnoreCase("contains lamb"))
				return R.drawable.lamb;
			
			else if(name.equalsIgnoreCase("contains meat"))
				return R.drawable.meat;
			
			else if(name.equalsIgnoreCase("contains milk"))
				return R.drawable.milk;
			
			else if(name.equalsIgnoreCase("contains nuts")) 
				return  R.drawable.nuts;
			
			else if(name.equalsIgnoreCase("contains pork"))
				return R.drawable.pork;
			
			else if(name.equalsIgnoreCase("contains poultry")) 
				return  R.drawable.poultry;
			
			else if(name.equalsIgnoreCase("contains shellfish")) 
				return  R.drawable.shellfish;
			
			else if(name.equalsIgnoreCase("contains soy"))
				return R.drawable.soy;
			
			else {
				// An unknown name is logged and 0 is returned, which callers must treat as no
				// icon.
				Log.w("recipe", "recipe tag not recognized " + name);
				return 0;
			}
		}
		
		public int getLocalizedNameResource()
		{
			// As with the icon, both gluten spellings share one string.
			if(name.equalsIgnoreCase("contains beef")) 
				return  R.string.pref_beef;
			
			else if(name.equalsIgnoreCase("contains cereal"))
				return R.string.pref_cereal;
			
			else if(name.equalsIgnoreCase("contains citrus"))
				return R.string.pref_citrus;
			
			else if(name.equalsIgnoreCase("contains egg")) 
				return  R.string.pref_egg;
			
			else if(name.equalsIgnoreCase("contains fish"))
				return R.string.pref_fish;
			
			else if(name.equalsIgnoreCase("contains glutein")) 
				return  R.string.pref_glutein;
			
			else if(name.equalsIgnoreCase("contains gluten")) 
				return  R.string.pref_glutein;
			
			else if(name.equalsIgnoreCase("contains lamb"))
				return R.string.pref_lamb;
			
			else if(name.equalsIgnoreCase("contains lactose"))
				return R.string.pref_lactose;
			
			else if(name.equalsIgnoreCase("contains meat"))
				return R.string.pref_meat;
			
			else if(name.equalsIgnoreCase("contains milk"))
				return R.string.pref_milk;
			
			else if(name.equalsIgnoreCase("contains nuts")) 
				return  R.string.pref_nuts;
			
			else if(name.equalsIgnoreCase("contains pork"))
				return R.string.pref_pork;
			
			else if(name.equalsIgnoreCase("contains poultry")) 
				return  R.string.pref_poultry;
			
			else if(name.equalsIgnoreCase("contains shellfish")) 
				return  R.string.pref_shellfish;
			
			else if(name.equalsIgnoreCase("contains soy"))
				return R.string.pref_soy;
			
			else {
				// Unknown names log a warning and return 0, not a usable string id.
				Log.w("recipe", "recipe tag not recognized " + name);
				return 0;
			}
		}
	}
	public String getCopyright() {
		return copyright;
	}
	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}
	public String getCopyrightImage() {
		return copyrightImage;
	}
	public String getCopyrightImageURL(){
		final String IMAGE_DOMAIN = AppConfig.getInstance().getImageDomain();
		return IMAGE_DOMAIN + "/images/logos/" + copyrightImage;
	}
	
	/**
	 * Prefers the uploaded avatar under "/images/user/", then a Facebook profile picture built
	 * from fb_uid. Returns null when there is no client user or both values are empty.
	 */
	public String getClientUserAvatarURL(){
		final String IMAGE_DOMAIN = AppConfig.getInstance().getImageDomain();
		String image_url = null;
		if(client_user != null){
			if(!client_user.avatar_image.isEmpty())
				image_url = IMAGE_DOMAIN + "/images/user/" + client_user.avatar_image;
			else if(!client_user.fb_uid.isEmpty())
				image_url = "https://graph.facebook.com/" + client_user.fb_uid + "/picture/large";
		}
		return image_url;
	}
	
	public void setCopyrightImage(String copyright_image) {
		this.copyrightImage = copyright_image;
	}
	
	/**
	 * Title of an ingredient group, looked up by order through getGroup.
	 */
	public class IngredientGroup {
		public String title;
		public int order;
	}
	
	/**
	 * One nutrient value, with the amount given in the stated unit.
	 */
	public class Nutrition {
		public int id;
		public String name;
		public String unit;
		public float amount;
	}
	public boolean isInCart() {
		return inCart;
	}
	public void setInCart(boolean inCart) {
		this.inCart = inCart;
	}
	public void toggleInCart(){
		this.inCart = !inCart;
	}
}
