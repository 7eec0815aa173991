/*
 * Holds where a product sits in a store and turns it into display text. parseFromJson fills an
 * instance from a JSON object with an "allocations" array. It picks one allocation and copies its
 * floor, sections, zone, labels and areaText, plus the top-level storeId. getDisplayableZone then
 * chooses between labels, a localized aisle word plus the zone, and the aisle field. Any parse
 * failure is printed, and the partly filled object is still returned.
 */
package foodie.mock.foodie4mock.models;

import android.content.Context;

import fi.foodie.Foodie.R;

import org.json.JSONObject;

public class ProductLocation
{
	private int id;
	private String storeId;
	private String sections;
	private int floor;
	/**
	 * Defaults to false; parseFromJson changes it only when the allocation has a non-null areaText
	 * value.
	 */
	private boolean areaText = false;
	private String zone;	
	private String labels;
	/**
	 * parseFromJson never sets aisle, so it stays null unless setAisle is called.
	 */
	private String aisle;
	
	public ProductLocation()
	{
		
	}
	

	/*
	 * Returns displayable appointed location. Needs context because of language
	 */
	public String getDisplayableZone(Context ctx)
	{
		// With areaText set, labels win unless they are empty or contain "null", and aisle is the
		// fallback. Otherwise a usable zone such as "12" gives the localized aisle word, a space
		// and "12".
		String displayedZone;
		if (areaText) {
			if(labels != null && labels.length() > 0 && !labels.contains("null")){
				displayedZone = labels;
			}
			else{
				displayedZone = aisle;
			}
		}
		else if (zone != null && zone.length() > 0 && !zone.contentEquals("null")) {
			displayedZone = ctx.getResources().getString(R.string.aisle) + " " +zone;
		}
		else
			displayedZone = aisle;
			
		return displayedZone;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getStoreId() {
		return storeId;
	}
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	public String getSections() {
		return sections;
	}
	public void setSections(String sections) {
		this.sections = sections;
	}
	public int getFloor() {
		return floor;
	}
	public void setFloor(int floor) {
		this.floor = floor;
	}
	public boolean isAreaText() {
		return areaText;
	}
	public void setAreaText(boolean areaText) {
		this.areaText = areaText;
	}
	public String getZone() {
		return zone;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	public String getLabels() {
		return labels;
	}
	public void setLabels(String labels) {
		this.labels = labels;
	}
	public void setAisle(String aisle){
		this.aisle = aisle;
	}
	public String getAisle(){
		return this.aisle;
	}
	public static ProductLocation parseFromJson(JSONObject locationJSON) {
		ProductLocation newLocation = new ProductLocation();
		try {
			
			// prefer the first allocation that has a zone
			JSONObject JLocation = locationJSON.getJSONArray("allocations").getJSONObject(0);
			// Falls back to index 0 when no allocation has a zone whose text lacks "null"; an
			// empty array already throws at getJSONObject(0) above.
			for(int ii = 0;ii<locationJSON.getJSONArray("allocations").length();ii++)
			{
				if(
						locationJSON.getJSONArray("allocations").getJSONObject(ii).optString("zone", null)!=null 
						&& !(locationJSON.getJSONArray("allocations").getJSONObject(ii).optString("zone").contains("null")) 
						) 
				{
					JLocation = locationJSON.getJSONArray("allocations").getJSONObject(ii);
					break;
				}
			}
			
			// Fields are set in this order, so a missing key stops parsing and leaves every later
			// field at its default.
			newLocation.setFloor(JLocation.getInt("floor"));
			newLocation.setStoreId(locationJSON.getString("storeId"));
			String sectionid = "";
			for(int jj = 0;jj<JLocation.getJSONArray("sections").length();jj++)
			{
				if(jj!=0)
					sectionid+=",";
				// Section ids are joined with commas, e.g. ids 3 and 7 give "3,7".
				sectionid+= JLocation.getJSONArray("sections").getJSONObject(jj).get("sectionUserId");
			}
			newLocation.setSections(sectionid);
			
			newLocation.setZone(JLocation.optString("zone",""));
			String labels = "";
			// Label texts are appended with no separator between them.
			for(int ii = 0;ii<JLocation.getJSONArray("labels").length();ii++)
			{
				if(JLocation.getJSONArray("labels").getJSONObject(ii).has("name"))
					labels += JLocation.getJSONArray("labels").getJSONObject(ii).getString("name");
				else{
					labels+=JLocation.getJSONArray("labels").getString(ii);
				}
			}
			newLocation.setLabels(labels);
			if(!JLocation.isNull("areaText"))
				newLocation.setAreaText(JLocation.getBoolean("areaText"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return newLocation;
	}

}
