/*
 * Receives the success flag and the keyword suggestions from a completed request.
 */
package foodie.mock.foodie4mock;

import foodie.mock.foodie4mock.models.SearchKeyword;

import java.util.List;

public interface ApiSuggestionListener extends ApiListener {
	public void onComplete(boolean success,  List<SearchKeyword> keywords);
}
