/*
 * A RecipeGroup that also carries an id fixed at construction.
 */
package foodie.mock.foodie4mock.models;

public class RecipeFilter extends RecipeGroup
{

	
	
	public RecipeFilter(int id)
	{
		super();
		this.id = id;
	}
	protected int id;
	
	public int getId(){
		return id;
	}
}
