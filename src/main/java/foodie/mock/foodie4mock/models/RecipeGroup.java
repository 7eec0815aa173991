/*
 * Named recipe group that holds a list of RecipeFilter entries and maps its name to an icon.
 */
package foodie.mock.foodie4mock.models;

import fi.foodie.Foodie.R;

import java.util.List;

public class RecipeGroup
{
	protected String name;
	protected Integer order;
	protected List<RecipeFilter> filters;
	
	public String getName(){
		return this.name;
	}
	public void setName(String name){
		this.name = name;
	}
	public Integer getOrder(){
		return this.order;
	}
	public void setOrder(Integer order){
		this.order = order;
	}
	public int getIconResource() {
		
		// Names match case-insensitively; any unmatched name gets the same fork icon as
		// "ruokalaji".
		if(name.equalsIgnoreCase("kokoelmat")) 
			return  R.drawable.icon_cup;
		
		else if(name.equalsIgnoreCase("ruokalaji"))
			return R.drawable.icon_fork;
		
		else if(name.equalsIgnoreCase("pääruoka-aine"))
			return R.drawable.icon_chicken;
		else 
			return R.drawable.icon_fork;
	}
	
	public List<RecipeFilter> getFilters() {
		return filters;
	}
	public void setFilters(List<RecipeFilter> filters) {
		this.filters = filters;
	}
	/**
	 * filters starts null, so setFilters must supply a mutable list before this is called.
	 */
	public void addFilter(RecipeFilter filter){
		this.filters.add(filter);
	}
}
