/*
 * Loads the user's favorites, stores them on the user, then groups them by aisle and sorts the
 * groups by aisle number for a ProductGroupListener. parseResult comes from ProductListTask and
 * fills products. The grouped list covers only the products in this reply.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FavoriteProductsGroupTask extends ProductListTask {
	public static String FUNCTION = "/api/entry/favourites";
	protected User user;
	protected boolean append = false;
	protected ProductGroupListener listener;


	public FavoriteProductsGroupTask(Activity activity, User user, Bundle args, ApiListener list) throws Exception {
		super(activity, FUNCTION, args, list);
		// A listener of any other type makes the constructor throw a ClassCastException.
		listener = (ProductGroupListener) list;
		this.user = user;
	}
	
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onQueryStart(false);
		
		if (result == null)
		{
			listener.onQueryComplete(false, null, false);
		}
		else
		{
			try {
				parseResult(result);
				if (append && user.getFavoriteProducts() != null)
				{
					// In append mode the user's list grows, but the groups built below still hold
					// only this reply's products.
					user.getFavoriteProducts().addAll(products);
				}
				else
				{
					user.setFavoriteProducts(products);
				}
				
				//Group by Aisle and Aisle_number
				HashMap<String, List<ProductItem>> productsMap = new HashMap<String, List<ProductItem>>();
				for (ProductItem productItem : products) {
					// For example, aisle "Dairy" with aisle number 12 gives key "Dairy:12", so
					// products from the same aisle share one group.
					String mapKey = productItem.getAisle() + ":" + productItem.getAisle_number();
					if (!productsMap.containsKey(mapKey)) {
						List<ProductItem> mapValue = new ArrayList<ProductItem>();
						mapValue.add(productItem);
						productsMap.put(mapKey, mapValue);
					} else {
						productsMap.get(mapKey).add(productItem);
					}
				}
				ArrayList<ProductGroup> catList = new ArrayList<ProductGroup>();
				for (String mapkey : productsMap.keySet()) {
					String name = mapkey.split(":")[0];
					String id =  mapkey.split(":")[1];
					ProductGroup group = new ProductGroup(name, id, false);
					// A non-numeric aisle number throws here and the whole reply is reported as a
					// failure.
					group.setOrder(Integer.parseInt(id));
					for (ProductItem productItem : productsMap.get(mapkey)) {
						productItem.setCategoryTitle(name);
						productItem.setCategoryId(Long.parseLong(id));
						group.addEntry(productItem);
					}
					catList.add(group);
				}
				// HashMap iteration order is arbitrary, so sorting gives ascending aisle order;
				// for example, groups 12, 3, 7 are delivered as 3, 7, 12.
				Collections.sort(catList,new Comparator<ProductGroup>() {
					@Override
					public int compare(ProductGroup lhs, ProductGroup rhs) {
						return (Integer.valueOf(lhs.getOrder())).compareTo(Integer.valueOf(rhs.getOrder()));
					}
				});
				listener.onQueryComplete(true, catList, false);
			}
			catch (Exception e) {
				Log.e("entries", "entries list parsing error");
				Log.e("entries", Log.getStackTraceString(e));
				listener.onQueryComplete(false, null, false);
			}
		}
		
	}

}
