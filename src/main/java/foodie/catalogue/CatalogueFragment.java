/*
 * Lists published catalogues and links each one to its embed configuration. onCreate sends a
 * search request whose reply arrives in onQueryComplete, which fills the list and then sends two
 * signed API requests: a document list and an embed list. Both replies reach onJsonComplete, which
 * tells them apart by their pageSize. The document list fills documentIds, and the embed list is
 * matched against it to store dataConfigIds on the listed items and hide the loader. Tapping a row
 * opens a CatalogueDetailsFragment on that item's catalogue URL.
 */
package foodie.catalogue;

import android.app.Fragment;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueFragment extends BaseFoodieFragment implements
		ApiTaskIssuu.CatalogueListener, ImageLoader.ImageLoaderListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private View layout = null;
	protected TextView titleView;
	protected ViewAnimator viewAnimator;
	protected View progress_loader;
	protected TextView loader_text;
	protected View listLayout;
	protected ListView listView = null;
	protected CatalogueAdapter catListAdapter = null;
	protected ImageLoader imageLoader = null;
	protected List<CatalogueItem> catalogues = null;
	/**
	 * Maps each documentId to its document name; filled from the document list reply and read when
	 * the embed list reply is handled.
	 */
	protected Map<String, String> documentIds = null;
	/**
	 * Maps document name to dataConfigId, filled from the embed list reply.
	 */
	protected Map<String, String> dataConfigIds = null;
					
	/**
	 * Base URL for signed API calls, overridable by system property; it ends in "?" so
	 * getSignature can append parameters directly.
	 */
	protected String issuuBaseApi = System.getProperty("foodie.catalogue_api_url", "https://api.issuu.com/1_0?");

	public CatalogueFragment() {
	}

	/**
	 * Uses root, so root must already be set when onCreate calls this.
	 */
	protected void initImageLoader() {
		ShapeDrawable loader = new ShapeDrawable();
		loader.getPaint().setColor(
				root.getResources().getColor(R.color.light_gray));
		imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
		imageLoader.setLoaderDrawable(loader);
		imageLoader.setAnimationResource(R.anim.fadein);
		imageLoader.setNoImageResource(R.drawable.entry_no_image);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useActionbar = false;
		setHasOptionsMenu(true);
		initImageLoader();
		try {
			// With the default getUsername this requests
			// ".../document?username=&sortBy=epoch&responseParams=title", and the reply reaches
			// onQueryComplete as a list of items.
			new ApiTaskIssuu(this)
					.execute(System.getProperty("foodie.catalogue_search_url", "https://search.issuu.com/api/2_0/document") + "?username="+getUsername()+"&sortBy=epoch&responseParams=title");

        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	// Builds the signed request URL: MD5 of the secret followed by the sorted key/value pairs
	private String getSignature(Bundle apiParams) throws JSONException {
        StringBuilder req_url_str = new StringBuilder();
        String secret_key = "";
		req_url_str.append(issuuBaseApi);
        StringBuilder sig_str = new StringBuilder();
		String corpKey = AppConfig.getInstance().getIssuuSecret();
		secret_key = corpKey;
        sig_str.append(secret_key);

        ArrayList<String> sortedKeys = new ArrayList<String>();
        for(String key : apiParams.keySet()) {
            // URL pairs follow the Bundle's own key order, each encoded and ending in "&", so
            // "signature=" can be appended last without a separator.
            req_url_str.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(apiParams.get(key)))).append("&");
            sortedKeys.add(key);
        }
        // The signature input uses sorted keys and raw, unencoded values: for {format=json,
        // action=x} it is the secret followed by "actionxformatjson".
        Collections.sort(sortedKeys);
        for(String key : sortedKeys) {
            sig_str.append(key).append(apiParams.get(key));
        }
        String digest_str = Util.md5(sig_str.toString());
        // A null digest becomes a JSONException so the callers' catch blocks handle it and send no
        // request.
        if(digest_str == null) {
            throw new JSONException("Could not sign a request.");
        }
        req_url_str.append("signature=").append(digest_str);
        return req_url_str.toString();
    }

	/**
	 * An empty name goes into the search query as "username="; subclasses supply a real one.
	 */
	protected String getUsername() {
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are built once; later calls only reset the title.
		if (layout == null) {
			root = (MasterFragmentActivity) getActivity();
			layout = inflater.inflate(R.layout.products_layout, container,
					false);
			titleView = (TextView) layout.findViewById(R.id.title_view);
			viewAnimator = (ViewAnimator) layout
					.findViewById(R.id.view_animator);
			progress_loader = layout.findViewById(R.id.progressloader);
			loader_text = (TextView) progress_loader
					.findViewById(R.id.loadertext);
			listLayout = inflater.inflate(R.layout.list_layout, container,
					false);
			listView = (ListView) listLayout.findViewById(R.id.list_view);
			listView.setClickable(true);
			viewAnimator.addView(listView);
		}
		((MasterFragmentActivity) getActivity()).setTitle(R.string.pdf);
		return layout;
	}

	@Override
	public void onQueryStart(boolean start) {
	}

	@Override
	public void onQueryComplete(boolean success,
			ArrayList<CatalogueItem> catalogues) {
		// A failed request keeps the list as it is and shows the error in place of the loader.
		if (!success) {
			progress_loader.findViewById(R.id.progressloaderbar).setVisibility(View.GONE);
			loader_text.setText(R.string.error_perform_action);
			loader_text.setTextColor(getResources().getColor(R.color.errortext));
			return;
		}
		// The same list backs the adapter, so the IDs that onJsonComplete later sets on these
		// items apply to the rows shown.
		this.catalogues = catalogues;
		catListAdapter = new CatalogueAdapter(root,
				R.layout.catalogue_list_item, catalogues,
				getFlurryContext());
		catListAdapter.setImageLoader(imageLoader);
		listView.setAdapter(catListAdapter);
		listView.setOnItemClickListener(this);
		listView.setSelector(R.drawable.listview_selector);
		listView.setOnScrollListener(this);
		// Each method resets its own map first. Both requests go through AsyncTask's serial
		// executor, so the document list is handled before the embed list, whose embeds are
		// matched only against documents already in documentIds.
		callDocumentsList();
		callEmbedsList();
	}
	/**
	 * Resets dataConfigIds and requests up to 50 embeds, newest first; the pageSize of 50 is what
	 * onJsonComplete uses to recognise this reply.
	 */
	private void callEmbedsList() {
		dataConfigIds = new HashMap<String, String>();
        Bundle params = new Bundle();
        params.putString("action", "issuu.document_embeds.list");
        params.putString("resultOrder", "desc");
        params.putString("embedSortBy", "created");
        params.putString("pageSize", "50");
        params.putString("apiKey", AppConfig.getInstance().getIssuuKey());
        params.putString("format", "json");
        try {
            // A signing failure is only printed: no request goes out and the loader stays visible.
            String docListUrl = getSignature(params);
            new ApiTaskIssuu(this).execute(docListUrl);
        } catch(JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Resets documentIds and requests public documents; no pageSize is sent, so onJsonComplete
	 * treats this reply as the document list whenever its pageSize is not 50.
	 */
	private void callDocumentsList() {
		documentIds = new HashMap<String, String>();
        Bundle params = new Bundle();
        params.putString("action", "issuu.documents.list");
        params.putString("access", "public");
        params.putString("documentSortBy", "publishDate");
        params.putString("apiKey", AppConfig.getInstance().getIssuuKey());
        params.putString("format", "json");
        try {
            String docListUrl = getSignature(params);
            new ApiTaskIssuu(this).execute(docListUrl);
        } catch(JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected String getFlurryContext() {
		return "";
	}

	@Override
	public void clean() {
	}

	@Override
	public void onItemClick(AdapterView<?> viewPar, View view, int i, long l) {
		// The default correction returns the position unchanged; a subclass can return -1 to
		// ignore a tap.
		i = customPositionCorrection(i);
		if (i != -1) {
			Fragment fragment = getCatalogueFragment();
			Bundle arg = new Bundle();
			arg.putString("url",
					(catalogues.get(i)).getCatalogueUrl());
			fragment.setArguments(arg);
			root.pushFragment(fragment, "Catalogue");
		}
	}

	protected CatalogueDetailsFragment getCatalogueFragment() {
		// A fragment configured in AppConfig takes precedence, but it must be a
		// CatalogueDetailsFragment or the cast below throws.
		Fragment fragment = AppConfig
				.getClassFragment("catalogue.CatalogueDetailsFragment");
		if (fragment == null)
			fragment = new CatalogueDetailsFragment();
		return (CatalogueDetailsFragment) fragment;
	}

	protected int customPositionCorrection(int i) {
		return i;
	}

	@Override
	public void onScroll(AbsListView absListView, int pos, int visible,
			int realpos) {
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int state) {
	}

	@Override
	public void onJsonComplete(boolean success, JSONObject response) {
        try {
	           JSONArray docs = response.getJSONObject("_content").getJSONObject("result").getJSONArray("_content");
	           // the embeds request is the one sent with a page size of 50
	           if(response.getJSONObject("_content").getJSONObject("result").getInt("pageSize")!=50){
	        	   int i = 0;
				  int len = docs.length();
				  for(i = 0; i <len ; i++){
					  JSONObject entry = docs.getJSONObject(i);
					 JSONObject docObject = entry.getJSONObject("document");
	        		 // A repeated documentId keeps the last name.
	        		 documentIds.put(docObject.getString("documentId"), docObject.getString("name"));
				 }
			  }else{
	        	  for (Map.Entry<String, String> entry : documentIds.entrySet()) {
	         		    String key = entry.getKey();
	         		    String value = entry.getValue();
	         		}
	        	  int i = 0;
	  			  int len = docs.length();
	  			  for(i = 0; i <len ; i++){
	        		 JSONObject entry = docs.getJSONObject(i);
	        		 JSONObject docObject = entry.getJSONObject("documentEmbed");
	        		 // Embeds without a documentId, or whose document is not in documentIds, are
	        		 // skipped; an embed reply handled before the document list therefore matches
	        		 // nothing.
	        		 if(docObject.has("documentId")){
	        			 if(documentIds.containsKey(docObject.getString("documentId"))){
	        			 dataConfigIds.put(documentIds.get(docObject.getString("documentId")), docObject.getString("dataConfigId"));
		        		 for(CatalogueItem catItem : catalogues){
		        			 // An item matches when its docID from the search reply equals the
		        			 // document name, ignoring case, so "Spring-Menu" matches
		        			 // "spring-menu". A matching item gets the dataConfigId, and the name
		        			 // as its document ID.
		        			 if(catItem.getDocID().equalsIgnoreCase(documentIds.get(docObject.getString("documentId")))){
		        				 catItem.setDataConfigID(docObject.getString("dataConfigId"));
		        				 catItem.setDocumentID(documentIds.get(docObject.getString("documentId")));
		        			 }
		        		 }
	        		 }
	        		 }
	        	  }
	        	    for (Map.Entry<String, String> entry1 : dataConfigIds.entrySet()) {
		    		    String key1 = entry1.getKey();
		    		    String value1 = entry1.getValue();
		    		}
	        	   // Only the embed reply hides the loader and title; the document list reply
	        	   // leaves them in place.
	        	   layout.findViewById(R.id.progressloader).setVisibility(View.GONE);
	        	   titleView.setVisibility(View.GONE);
			  }
        }catch(JSONException e) {
            // A malformed reply is only printed, and the loader stays visible.
            e.printStackTrace();
        }
	}
}
