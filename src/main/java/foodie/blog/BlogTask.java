/*
 * Runs a ParseHtmlFromUrlTask for the blog feed, with parseResponse returning the response text
 * unchanged. onPostExecute then parses that text as JSON into Blog objects and passes the list to
 * the listener. Any error in the outer structure reports failure with a null list, while errors in
 * a single post's optional fields are ignored.
 */
package foodie.blog;

import android.app.Activity;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ParseHtmlFromUrlTask;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Blog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BlogTask extends ParseHtmlFromUrlTask 
{

	BlogListener listener;
	
	/**
	 * Any ApiListener that is not a BlogListener makes the cast throw ClassCastException here.
	 */
	public BlogTask(Activity context, String url, ApiListener listener) throws Exception {
		super(context, url, null);
		this.url = url;
		this.listener = (BlogListener)listener;
	}

	@Override
	protected String parseResponse(String res) throws Exception {
		return res;
	}

	@Override
	protected void onPostExecute(String result) {
	
		if (listener != null) 
		{
			List<Blog> blogPosts = new ArrayList<Blog>();
			try 
			{
				JSONTokener jtok = new JSONTokener(result);
				Object val = jtok.nextValue();
				// Only a top-level JSON object is accepted; an array or a bare value reports
				// failure.
				if (!(val instanceof JSONObject)) 
				{
					throw new JSONException("Invalid response");
				}

				JSONObject object = (JSONObject) val;
				// A missing "posts" array throws and leads to the failure callback.
				JSONArray posts = object.getJSONArray("posts");
				
				for(int i=0;i<posts.length();i++)
				{
					Blog blog = new Blog();
					JSONObject bean = (JSONObject) posts.get(i);
					blog.setTitle(bean.optString("title", ""));
					blog.setHtmlContent(bean.optString("content",""));
					// The post's "url" is the default image URL; for the first post an attachment
					// image replaces it.
					blog.setImageUrl(bean.optString("url",""));
					blog.setSlug(bean.optString("slug",""));
					
					// Errors here are swallowed, so the post is still added. If the date fails to
					// parse, modified and the attachment image are skipped as well.
					try
					{
						blog.setDate(Util.parse_time(bean.optString("date")));
						blog.setModified(Util.parse_time(bean.optString("modified")));
						// Only the first post gets attachment image data, matching the adapter,
						// which shows an image only in row 0.
						if( i== 0)
						{
							JSONArray attachments = bean.getJSONArray("attachments");
							if(attachments != null && attachments.length()>0)
							{
								// The path is attachments[0].images.full; width and height default
								// to 0 when absent.
								JSONObject image = ((JSONObject) attachments.get(0)).getJSONObject("images")
										.getJSONObject("full");
								blog.setImageUrl(image.optString("url",""));
								blog.setImageWidth(image.optInt("width",0));
								blog.setImageHeight(image.optInt("height",0));
							}
						}
					}
					catch(Exception ex)
					{
					}
					
					blogPosts.add(blog);
				}
				listener.onQueryFinish(true, blogPosts);
			} 
			catch (Exception e) 
			{
				// Any parse error in the outer structure gives false and a null list, never a
				// partial list.
				listener.onQueryFinish(false,null);
			}
		}
	
	}
}
