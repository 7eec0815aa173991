/*
 * Binds RecipeItem rows into a row layout chosen by the caller, filling in the name, foodie meter,
 * yield, easiness, cooking time and image. getView reuses recycled rows through a ViewHolder kept
 * in the view tag. Every widget is null-checked, so one adapter can serve row layouts that lack
 * some of these views. The current item is stored in objBean before setFoodieMeter runs, so an
 * override of that method can read the same item. Images are drawn only after setImageLoader has
 * supplied a loader.
 */
package foodie.mock.foodie4mock.recipes;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.RecipeItem;

import java.util.List;

public class RecipesAdapter extends ArrayAdapter<RecipeItem> {
    private MasterFragmentActivity activity;
	private int row;
    private List<RecipeItem> items;
    private ImageLoader imageLoader = null;
    /**
     * Holds the item of the row being bound by getView; it is meaningful only while that call
     * runs.
     */
    protected RecipeItem objBean;
    
    public RecipesAdapter(MasterFragmentActivity act, int resource, List<RecipeItem> arrayList) {
        super(act, resource, arrayList);
        activity = act;
        row = resource;
        items = arrayList;
    }
    
    /*
     * Image loader
     */
    public void setImageLoader(ImageLoader img_loader) {
    	this.imageLoader = img_loader;
    }   
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;

        ViewHolder holder;
 
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the parent list does not supply layout params for
            // the row's root.
            view = inflater.inflate(row, null);
 
            holder = new ViewHolder();
            holder.recipeName = (TextView) view.findViewById(R.id.recipename);
            holder.recipeFoodieMeter = (TextView) view.findViewById(R.id.foodiemeter);
            holder.recipeYield = (TextView) view.findViewById(R.id.recipeyield);
            holder.recipeYieldValue = (TextView) view.findViewById(R.id.recipeyieldvalue);
            holder.recipeEasiness = (TextView) view.findViewById(R.id.recipeeasiness);
            holder.recipeCookingTime  = (TextView) view.findViewById(R.id.recipe_cooking_time);
     		holder.recipeImage = (ImageView) view.findViewById(R.id.recipeimage);
     		view.setTag(holder);
        } else {
        	holder = (ViewHolder) view.getTag();
        }

        // Handle recipes
        if (items != null && position + 1 <= items.size()) { 
        	objBean = items.get(position);
        	// Recipe name
        	if (holder.recipeName != null && objBean.getName() != null &&
        			!objBean.getName().trim().isEmpty()) {
        		// The name is parsed as HTML, so entities and tags in it render as formatted text.
        		// Null or blank names fall back to "no name".
        		holder.recipeName.setText(Html.fromHtml(objBean.getName()));
        	} else if (holder.recipeName != null) {
        		holder.recipeName.setText("no name");
        	}
        	// Recipe foodie meter
        	this.setFoodieMeter(holder);
        	// Recipe yield
			if (holder.recipeYield != null && objBean.getYield() != 0) {
				holder.recipeYield.setText(objBean.getYieldText(this.activity));
			} else if (holder.recipeYield != null) {
				holder.recipeYield.setText("");
			}
			// Recipe yield value
			if (holder.recipeYieldValue != null && objBean.getYield() != 0) {
				holder.recipeYieldValue.setText(Integer.toString(objBean.getYield())); 
			} else if (holder.recipeYieldValue != null) {
				holder.recipeYieldValue.setText("");
			}
			// Recipe easiness
			if (holder.recipeEasiness != null) {
				holder.recipeEasiness.setText(objBean.getEasinessText(activity));
			}
			// Recipe cooking time
			if (holder.recipeCookingTime != null) {
				holder.recipeCookingTime.setText(objBean.getCookingTimeText(activity));
			}
			// Recipe image
            if (holder.recipeImage != null && imageLoader != null) {
            	// The size string and the two numbers describe the same 174 by 216 image size.
            	imageLoader.DisplayImage(objBean.getImageUrl("174x216"), activity, holder.recipeImage, 174,216);
            }
        }
        		    
 		return view;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById. A field is null when the row
     * layout lacks that view.
     */
    public class ViewHolder {
    	private ImageView recipeImage;
    	public TextView recipeName;
   		public TextView recipeFoodieMeter;
    	public TextView recipeYield;
    	public TextView recipeYieldValue;
    	public TextView recipeEasiness;
    	public TextView recipeCookingTime;
    }
    
	/**
	 * Shows the raw foodie meter number. It reads objBean, so it must only be called from getView
	 * after objBean is set.
	 */
	protected void setFoodieMeter(ViewHolder holder) {
   		if (holder.recipeFoodieMeter != null) { 
   			holder.recipeFoodieMeter.setText(Integer.toString(objBean.getFoodiemeter()));
   		}
    }
}
