/*
 * Shows the terms-of-use links. The link map comes from AppConfig, selected by the tenant id (only
 * when MULTI_TENANT is enabled) and by the chain name of the user's selected store. With no map
 * the plain layout is returned. With DYNAMIC_TOS one clickable row is generated per entry;
 * otherwise the existing views in the layout get click handlers. A click pushes a fragment that
 * receives target_url and title arguments.
 */
package foodie.mock.foodie4mock.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.StaticFragment;
import foodie.tos.WebViewContentFragment;

import java.util.Map;

public class TermsFragment extends Fragment
{
	public static final String TAG = "help_terms";
	protected MasterFragmentActivity root;
	protected View view;
    Map<Integer, String> services; //Maps text view ids to their terms links
	
	public TermsFragment()
	{
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View return_view = null;
		view = inflater.inflate(R.layout.help_terms, container, false);
		
		root =
			(MasterFragmentActivity) getActivity();
		final AppConfig config = AppConfig.getInstance();
		
		String termsParam = "";
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.MULTI_TENANT)) {
        	termsParam = root.getSelectedTenant().getId_name(); //tenant
        }

		// In the dynamic mode the same integer keys are used as string resource ids for the link
		// text and titles.
		services = AppConfig.getInstance().getTermsOfUseLinks(
				termsParam, //tenant
				root.getCurrentUser().getSelectedStore().getFormattedChainName()
				);
		
		if (null == services) //no config defined?
			return_view = view; //no-op
		else if (AppConfig.getInstance().isFunctionEnabled(AppConfig.DYNAMIC_TOS)) //if tos links are generated dynamically
		{
			return_view = generateDynamicTosLinks(view,services);
		} 
		else //static tos links in the layout
		{
			for (final Integer key:services.keySet())
			{
				// In the static mode each key is looked up as a view in the help_terms layout and
				// cast to TextView.
				final TextView item = (TextView) view.findViewById(key);
				final String url = services.get(key);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						Fragment f = new StaticFragment();
						// Static links are completed with the lower-cased site name and ".html";
						// for example, site "ABC" gives the base link followed by "abc.html".
						args.putString("target_url", url + config.getSite().toLowerCase() + ".html");
						args.putString("title", item.getText().toString());
						
						f.setArguments(args);
						root.pushFragment(f, TAG);
					}
				});
			}
			
			return_view = view;
		}
		
		return return_view;
	}
	
	/**
	 * Adds one text row and one separator to tos_linearlayout for each map entry, resolving each
	 * row's title from its key once when the row is built.
	 */
	private View generateDynamicTosLinks(View v, Map<Integer, String> servList)
	{
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.tos_linearlayout);
		 
		//Link one by one
		for (final Integer key:services.keySet())
		{
			final TextView item = new TextView(root);
			item.setTextSize(20);
			item.setFocusable(true);
			item.setTextColor(android.graphics.Color.BLACK); 
			LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT,
		                    LinearLayout.LayoutParams.WRAP_CONTENT);
  		  	// The margins and padding are in pixels, while setTextSize above uses scaled pixels.
  		  	textLp.setMargins(0, 4, 0, 4);
  			item.setLayoutParams(textLp);
  			item.setPadding(8, 0, 0, 0);
            item.setLineSpacing(0, 1.5f);
            
			final String url = services.get(key);
			final String title = root.getString(key);

			item.setText(key);
			
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					Fragment f = null;
					// The content flag is read at click time, so it picks the fragment type when a
					// link is opened, not when the rows are built.
					if(AppConfig.getInstance().isFunctionEnabled(AppConfig.DYNAMIC_TOS_CONTENT))
					{
						f = new WebViewContentFragment(); 
					}
					else
					{
						f = new StaticFragment();
					}
					// Dynamic links are passed unchanged, unlike the static ones, which are
					// completed with the site suffix.
					args.putString("target_url", url); 
					args.putString("title", title);
					
					f.setArguments(args);
					root.pushFragment(f, TAG);
				}
			});
			ll.addView(item);
			
			 // A 1-pixel-high dark gray separator follows every row, including the last one.
			 View sep = new View(root); 
	           LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                   LinearLayout.LayoutParams.MATCH_PARENT,1);
	           lp.setMargins(0, 4, 0, 4);
	           sep.setLayoutParams(lp);
	           sep.setBackgroundColor(root.getResources().getColor(R.color.dark_gray));
	           ll.addView(sep);
		}
		return v;
	}
}
