/*
 * Turns API JSON into model objects, and its methods keep no state between calls. resultToObject
 * parses a raw response string and keeps it only when it is a JSON object whose status field is
 * 200. parseCategory reads the message field of such an object into a ProductGroup that holds its
 * child groups and its ancestor chain. getSearchTags maps an array of tag objects to Tag
 * instances.
 */
package foodie.mock.foodie4mock;

import android.util.Log;

import foodie.mock.foodie4mock.models.ProductGroup;
import foodie.mock.foodie4mock.models.Tag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONParser {

	/**
	 * Each element needs display_name and id. An element missing either, or one that is not an
	 * object, is logged and skipped, so the list can be shorter than the input. An empty array
	 * gives an empty list.
	 */
	public List<Tag> getSearchTags(JSONArray tags) {
		List<Tag> result = new ArrayList<Tag>();
		for(int i=0; i<tags.length(); i++) {
			try {
				JSONObject tag = tags.getJSONObject(i);
				String name = tag.getString("display_name");
				int id = tag.getInt("id");
				Tag res = new Tag();
				res.name = name;
				res.id = id;

				result.add(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns null when the text is not JSON, is a JSON array or primitive, lacks an int status,
	 * or has a status other than 200. For example, {"status":404} gives null, while
	 * {"status":200,"message":{}} gives that whole object.
	 */
	public JSONObject resultToObject(String result) {
		JSONObject object = null;
		try {
			JSONTokener jtok = new JSONTokener(result); // check for valid json
			Object val = jtok.nextValue();
			// The exception is thrown into this method's own catch, so a non-object response ends
			// in null just like the other failures.
			if (!(val instanceof JSONObject))
				throw new JSONException("Invalid response. Response: " + result);
			object = ((JSONObject) val);
			if (object.getInt("status") != 200) {
				object = null;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			object = null;
		}
		return object;
	}

	/**
	 * Parses a category response into a ProductGroup with its children and ancestors.
	 * Returns null if the response cannot be parsed.
	 */
	public ProductGroup parseCategory(JSONObject object) {

		ProductGroup category = null;

		try {
			JSONObject message = object.getJSONObject("message");
			// Starts as an empty array, so the child loop runs zero times when message has neither
			// key. When both keys are present, children wins over categories.
			JSONArray children = new JSONArray();
			if (message.has("children")) {
				children = message.getJSONArray("children");
			} else if (message.has("categories")) {
				children = message.getJSONArray("categories");
			}

			JSONArray ancestors = null;
			if (message.has("ancestors")) {
				ancestors = message.getJSONArray("ancestors");
			}

			JSONObject categoryJson = null;
			if (message.has("category")) {
				categoryJson = message.getJSONObject("category");
			}
			// The group is created even without a category object, so a message holding only
			// children yields a ProductGroup with no name, id or showItems set here.
			category = new ProductGroup();
			if (categoryJson != null) {
				category.setName(categoryJson.getString("name"));
				category.setId(categoryJson.getString("id"));
				category.setShowItems(categoryJson.getBoolean("show_items"));
			}

			for (int i = 0; i < children.length(); i++) {
				JSONObject obj = children.getJSONObject(i);
				String name = obj.getString("name");
				String id = obj.getString("id");
				int num_children = obj.optInt("num_children", 0);
				int num_entries = obj.optInt("num_entries", 0);

				// Defaults to true. Any value whose string form is not exactly "true" gives false,
				// such as "false" or "1".
				boolean showItems = (obj.optString("show_items", "true").contentEquals("true"));
				// When image_guid is missing or empty, example_ean is used instead, and "" when
				// both are absent.
				String imageGuid = obj.optString("image_guid", "");
				if(imageGuid.contentEquals("")) {
					imageGuid = obj.optString("example_ean", "");
				}

				ProductGroup pg = new ProductGroup(name, id, showItems);
				pg.setNumChildren(num_children);
				pg.setNumEntries(num_entries);
				pg.setImageGuid(imageGuid);
				pg.setLevel(obj.optInt("level", 0));
				pg.setOrder(obj.optInt("order", 0));

				// A type of "KT" maps to 0 and any other string maps to 1. Without a type key,
				// setType is not called.
				if(obj.has("type")) {
					if(obj.getString("type").equals("KT")) {
						pg.setType(0);
					} else {
						pg.setType(1);
					}
				}
				// At this level children is an array of integer ids, not objects. A non-integer
				// element throws and aborts the whole parse.
				if(obj.has("children")) {
					JSONArray array = obj.getJSONArray("children");
					List<Integer> childIdList = new ArrayList<Integer>();
					for(int j=0; j<array.length(); j++){
						childIdList.add(array.getInt(j));
					}
					pg.setChildIdList(childIdList);
				}
				category.addChild(pg);
			}
			if (ancestors != null) {
				for (int j = 0; j < ancestors.length(); j++) {
					JSONObject anc = ancestors.getJSONObject(j);
					// Ancestors carry only name and id, with showItems false, and are added in
					// array order.
					ProductGroup ancestor = new ProductGroup(anc.getString("name"), anc.getString("id"), false);
					category.addAncestor(ancestor);
				}
			}

		} catch (JSONException e) {
			// A JSONException anywhere, including a missing child name or id, discards everything
			// built so far, and the method returns null rather than a partial group.
			Log.e("entries", "category parsing error");
			Log.e("entries", Log.getStackTraceString(e));
			category = null;
		}
		return category;
	}
}
