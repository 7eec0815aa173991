/*
 * Serializable search term with its search count; toString gives "term:count", e.g. "soup:12".
 */
package foodie.mock.foodie4mock.models;

import java.io.Serializable;

public class SearchKeyword implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String term;
	public int num_searches;
	
	@Override
	public String toString(){
		return term + ":" + Integer.toString(num_searches);
	}
}
