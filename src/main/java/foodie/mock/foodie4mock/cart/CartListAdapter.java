/*
 * Joins several row adapters into one sectioned list in which every section shows a header row
 * followed by its own rows, in the insertion order of the LinkedHashMap. Position, item and
 * view-type lookups all walk the sections in that order and subtract each section's size (its row
 * count plus one for the header) until the position falls inside one. The separate headers adapter
 * holds the capitalized section names in the same order, and getView relies on that to pick a
 * header by section index.
 */
package foodie.mock.foodie4mock.cart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CartListAdapter extends BaseAdapter {
	
	public static final int TYPE_SECTION_HEADER = 0;
	
	/**
	 * Keyed by the raw section name; headers holds the capitalized form at the matching index.
	 */
	public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	public final ArrayAdapter<String> headers;
	public CartFragment controller = null;
	private ImageLoader image_loader=null;
	
	public CartListAdapter( MasterFragmentActivity activity ) {
		this.headers = new ArrayAdapter<String>( activity, R.layout.drawer_header );
	}
	
	public void setImageLoader(ImageLoader img_loader){
		image_loader=img_loader;
	}
	/**
	 * Call setImageLoader first, because the row adapter receives whatever loader is set at this
	 * moment.
	 */
	public void addSection( String section, 
			                CartRowAdapter adapter ) {
		
		this.headers.add( Util.capitalize( section ) );
		adapter.setImageLoader(image_loader);
		this.sections.put( section, adapter );
		adapter.setController( this );
	}

	public void setController( CartFragment controller ) {
        this.controller = controller;
	}
	
	@Override
    public void notifyDataSetChanged() {

		// Removing through the iterator lets empty sections be dropped during the walk, and their
		// headers go with them so the two stay aligned before the list redraws.
		Iterator<Map.Entry<String, Adapter>> iter = this.sections.entrySet().iterator();
	    while( iter.hasNext() ) {
			Map.Entry<String, Adapter> section = iter.next();
	        if ( section.getValue().getCount() == 0 ) {
	        	// headers are stored capitalized
	        	this.headers.remove( Util.capitalize( section.getKey() ) );
	        	iter.remove();
	        }
	    }
	
		super.notifyDataSetChanged();
    }

    /**
     * Forwards a cart change to the CartFragment, if one is set, refreshing the cart info and then
     * the cart UI.
     */
    public void onCartChanged() {
        if ( this.controller != null ) {
            this.controller.displayCartInfo();
            this.controller.refreshCartUi();
        }
    }
	
	@Override
    public int getCount() {

		// Example: sections of 2 and 3 rows give 3 + 4 = 7 positions.
		int total = 0;
		
		for( Adapter adapter : this.sections.values() )
			total += adapter.getCount() + 1;
		
		return total;
    }

	/**
	 * Header positions return the section name. With sections of 2 and 3 rows, position 4 skips
	 * the first section (size 3), leaves 1, and returns the second section's item 0. Positions
	 * past the end give null.
	 */
	@Override
	public Object getItem( int position ) {
			
		for( Object section : this.sections.keySet() ) {
			
			Adapter adapter = this.sections.get(section);
			int size = adapter.getCount() + 1;
			
			if( position == 0 )
				return section;
			
			if(position < size )
				return adapter.getItem(position - 1);
			position -= size;
		}

		return null;
	}

	@Override
	public long getItemId( int position ) {
	
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		int sectionnum = 0;

		for( Object section : this.sections.keySet() ) {
			Adapter adapter = this.sections.get(section);
			int size = adapter.getCount() + 1;
			
			// sectionnum is the header's index in headers, which matches the section order.
			if( position == 0 && this.headers.getCount() > 0 )
				return this.headers.getView(sectionnum, convertView, parent);
			
			if( position < size )
				return adapter.getView(position - 1, convertView, parent);
			
			position -= size;
			sectionnum++;
		}
		
		return null;
	}
	
	@Override
    public int getViewTypeCount() {
		
		// Type 0 is reserved for headers, so section types are counted from 1.
		int total = 1;
		
		for( Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		
		return total;
    }

	/**
	 * Each section's types are shifted past the types of earlier sections; a first section with 2
	 * types and a second with 1 map to 1–2 and 3.
	 */
	@Override
	public int getItemViewType( int position ) {
		
		int type = 1;
		
		for( Object section : this.sections.keySet() ) {
		
			Adapter adapter = this.sections.get(section);
			int size = adapter.getCount() + 1;

			if( position == 0 )
				return TYPE_SECTION_HEADER;
			
			if( position < size )
				return type + adapter.getItemViewType(position - 1);

			position -= size;
			type += adapter.getViewTypeCount();
		}
		
		return -1;
	}

    public boolean areAllItemsSelectable(){

    	return false;
    }

    /**
     * Header rows are not clickable.
     */
    @Override
    public boolean isEnabled( int position ) {

        return ( getItemViewType(position) != TYPE_SECTION_HEADER );
    }
    public void hideUiControllers() {

		// Relies on addSection only ever inserting CartRowAdapter values.
		for( Adapter adapter : this.sections.values())
			((CartRowAdapter)adapter).closeUiControllers();
    }
}
