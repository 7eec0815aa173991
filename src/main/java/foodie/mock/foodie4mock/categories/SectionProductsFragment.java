/*
 * Renders product groups as a sectioned list and opens a product's detail screen when a row is
 * tapped. When a query completes, each group gets its own ProductsAdapter, registered as a named
 * section of a HomeShelfListAdapter. All entries are also copied, in the same group order, into
 * productList. onItemClick maps a list position back into that flat list, so the sections and
 * productList must be rebuilt together; setCart pushes the cart into every section adapter.
 */
package foodie.mock.foodie4mock.categories;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.ArrayList;
import java.util.List;

public class SectionProductsFragment extends  ProductsFilterFragment implements ProductGroupListener {
	protected HomeShelfListAdapter oListAdapter;
	protected ArrayList<ProductsAdapter> listAdapterList = new ArrayList<ProductsAdapter>();
	protected ArrayList<List<ProductItem>> productLists = null;
	protected List<ProductItem> productList = null;
	protected List<String> groupTitles = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		productsLayout = super.onCreateView(inflater, container, savedInstanceState);
		return productsLayout;
	}


	@Override
	public void onQueryComplete(boolean noRes, List<ProductGroup> homeShelfList, boolean extra_flag){
        if (noRes) {
            if(listAdapterList != null){
            	listAdapterList.clear();
            }
              
	        productsLayout.findViewById(R.id.progressloader).setVisibility(View.GONE);
	        viewAnimator.setVisibility(View.VISIBLE);

	        oListAdapter = new HomeShelfListAdapter(root);

	        oListAdapter.setImageLoader(imageLoader);
	       
	        productLists = new ArrayList<List<ProductItem>>();
	        groupTitles = new ArrayList<String>();
	       
	        
	        // Sums the entry counts across all groups.
	        tot_results = 0;

	        for (int i = 0; i < homeShelfList.size(); i++) {
	        	tot_results += homeShelfList.get(i).getEntries().size();
	        	productLists.add(homeShelfList.get(i).getEntries());
	        	groupTitles.add(homeShelfList.get(i).getName().toLowerCase());
	         
	        	List<ProductItem> l = homeShelfList.get(i).getEntries();
	        	ProductsAdapter l_adapter = getProductsAdapter(l);
	        	l_adapter.setShoppingCart(cart);
	        	listAdapterList.add(l_adapter);
                oListAdapter.addSection(homeShelfList.get(i).getName(), listAdapterList.get(listAdapterList.size()-1));
                // Each section adapter reports back to this fragment, which implements
                // ProductGroupListener.
                l_adapter.setListener(this);
			}
	        
	        // Flattened in the same order the sections were added; this is the index space
	        // onItemClick resolves positions into.
	        productList = new ArrayList<ProductItem>();
	    
	        for (List<ProductItem> pList : productLists) {
	            for (ProductItem p : pList) {
	                productList.add(p);
	            }
	        }

            if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ALCOHOL_WARNING)) {
                showAlcoholWarning(productList);
            }

	       listView.setAdapter(oListAdapter);
	       listView.setSelector(R.drawable.listview_selector);
	       oListAdapter.notifyDataSetChanged();
	       updatePageTitle();
        }
        else {
            showError();
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		
		
		// Each section passed adds its entry count plus one extra row. With sections of 3 and 2
		// entries and position 5: the first pass gives 3+1=4<5; the second gives 5+2=7≥5 and
		// stops. 5−2 is index 3, the first entry of the second section.
		int section_index = 0;
		int offset = 0;
		for (ProductsAdapter apt : listAdapterList) 
		{ 
			offset++;
		    section_index +=apt.getCount();  
		    if(section_index + offset >= position ) break;
		}
        
		position = position - offset;
        
        ProductItem product = productList.get(position);

        Fragment fr = getDetailFragment();
        
        Bundle arguments = new Bundle(getArguments());
        
        // User-created items open by name and others by EAN. The unused key is removed, so the
        // copied arguments never carry both.
        if(!product.isUserItem()){
            arguments.remove("product_name");
            arguments.putString("ean", product.getEan());
        }
        else {
            arguments.remove("ean");
            arguments.putString("product_name", product.getName());
        }
        
        fr.setArguments(arguments);
        
        root.pushFragment(fr, "productdetail");
        
	}

	@Override
	public ProductListTask getMoreListTask(int page) throws Exception {
		return null;
	}

	@Override
	public void setupFilterTags(){
		// Sectioned lists show no filter button.
		filterBtn.setVisibility(View.GONE);
	}
	
	@Override
	public void setCart(Cart cart){	
		this.cart = cart;
		// Updates the adapters that already exist, so sections rendered earlier pick up the new
		// cart.
		for (ProductsAdapter ad : listAdapterList )
		{ 
		     ad.setShoppingCart(cart);
		} 
	}


    @Override
    protected String getFlurryContext(){
        return "(Section)";
    }
}
