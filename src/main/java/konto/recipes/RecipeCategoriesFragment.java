/*
 * Sorts recipe groups in place by their position in the incoming list and returns the same list.
 */
package konto.recipes;

import foodie.mock.foodie4mock.models.RecipeGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecipeCategoriesFragment extends foodie.mock.foodie4mock.recipes.RecipeCategoriesFragment {
	
	@Override
	protected List<RecipeGroup> reArrangeRecipeGroups(List<RecipeGroup> list){
		
		if(list != null){
			// A list A,B,C,D,E,F gets the orders 3,1,2,4,5,5 and is sorted to B,C,A,D,E,F.
			// Collections.sort is stable, so every group from the fifth on keeps its relative
			// order. A null list is returned unchanged.
			int counter = 1;
			for (RecipeGroup mRecipeGroup : list) {
				if(counter == 1){
					mRecipeGroup.setOrder(3);
				}else if(counter == 2){
					mRecipeGroup.setOrder(1);
				}else if(counter == 3){
					mRecipeGroup.setOrder(2);
				}else if(counter == 4){
					mRecipeGroup.setOrder(4);
				}else{
					mRecipeGroup.setOrder(5);
				}
				
				counter++;
			}
			
			Collections.sort(list, new Comparator<RecipeGroup>() {
				@Override
			    public int compare(RecipeGroup m1, RecipeGroup m2) {
			        return m1.getOrder() - m2.getOrder();
			    }
			});
		}
		
		return list;
	}
}
