/*
 * Parses a combined campaigns-and-offers reply into one mixed list for a
 * CampaignsAndOffersListener. Elements of message.results holding "campaign" become RimiCampaign
 * objects and those holding "entry" become ProductItem objects, in reply order, while other
 * elements are skipped. The request's ad_type, or "" when absent, is echoed with each result.
 */
package foodie.mock.foodie4mock.home;

import android.app.Activity;
import android.os.Bundle;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.RimiCampaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CampaignsAndOffersTask extends ApiTask {

	private CampaignsAndOffersListener listener;
	private MasterFragmentActivity root;
	private boolean personal=false;

	public CampaignsAndOffersTask(Activity context, String function,
			Bundle params, ApiListener listener) throws Exception {

		super(context, function, params, listener);

		// personal is true only for ad_type "personal"; a missing ad_type counts as "general".
		if(params.getString("ad_type","general").contentEquals("personal"))
		{
			this.personal=true;
		}
		
		this.listener = (CampaignsAndOffersListener) listener;

		this.root = (MasterFragmentActivity) context;
	}

	@Override
	protected void onPostExecute(String result) {

		if (listener != null) {
			try {
				JSONTokener jtok = new JSONTokener(result);
				JSONObject object = (JSONObject) jtok.nextValue();

				// Status sits at the top level of this reply, not under meta as in BannerTask.
				int status = object.getInt("status");

				List<Object> returnList = new ArrayList<Object>();

				if (status == 200) {
					JSONArray combolist = object.getJSONObject("message")
							.getJSONArray("results");

					for (int i = 0; i < combolist.length(); i++) {
						JSONObject obj = combolist.getJSONObject(i);

						// An element with both keys counts as a campaign; one with neither key is
						// skipped.
						if (obj.has("campaign")) {
							JSONObject campaignObject = obj
									.getJSONObject("campaign");

							RimiCampaign campaign = new RimiCampaign();

							// If the parser throws or returns null, the campaign is skipped.
							try {
							  campaign = RimiCampaign.parseFromJson(campaignObject);
							}
							catch(Exception ex) {
							  ex.printStackTrace();
							  campaign = null;
							}

							if (campaign != null)
								returnList.add(campaign);

						}

						else if (obj.has("entry")) {

							// A failing entry parse is not caught here, so it aborts the whole
							// reply and the listener gets (false, null).
							ProductItem item = ProductItem.parseFromJson(obj
									.getJSONObject("entry"));

							returnList.add(item);
						}
					}
					// ad_type comes from the task's params, falling back to "" when absent.
					listener.onQueryComplete(true, returnList,
							params.getString("ad_type", ""));
				} else {

					listener.onQueryComplete(false, null, params.getString(
							"ad_type", ""));
				}
			} catch (Exception e) {
				e.printStackTrace();

				// Any exception while parsing, including one from a missing key, is printed and
				// reported as failure.
				listener.onQueryComplete(false, null, params.getString(
						"ad_type", ""));
			}
		}

	}

}
