/*
 * Callback that receives the parsed blog posts, or false with a null list on failure.
 */
package foodie.blog;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.models.Blog;

import java.util.List;

public interface BlogListener extends ApiListener
{
	void onQueryFinish(boolean success, List<Blog> posts);
}
