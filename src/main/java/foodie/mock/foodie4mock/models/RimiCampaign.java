/*
 * Holds one campaign's type, name, validity dates and price figures. parseFromJson maps the JSON
 * "type" text to CampaignType and copies the other fields for every type except COMPLEX. Unknown
 * and complex types produce null, so callers must check the result. JSON errors are not caught and
 * propagate through the throws clause.
 */
package foodie.mock.foodie4mock.models;

import android.util.Log;

import foodie.mock.foodie4mock.Util;

import java.util.Date;

import org.json.JSONObject;

public class RimiCampaign 
{
	/**
	 * COMPLEX is defined, but parseFromJson never returns a campaign of this type.
	 */
	public enum CampaignType{
		DISCOUNT, BUNDLE, QUANTITY_DISCOUNT, COMPLEX 
	}
	private int id;
	private CampaignType type;
	private String name;
	private String description;
	private Date validity_start;
	private Date validity_end;
	private float fixed_discount;
	private float fixed_price;
	private float min_quantity;
	private float percentage_discount;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public CampaignType getType() {
		return type;
	}
	public void setType(CampaignType type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Date getValidity_start() {
		return validity_start;
	}
	public void setValidity_start(Date validity_start) {
		this.validity_start = validity_start;
	}
	public Date getValidity_end() {
		return validity_end;
	}
	public void setValidity_end(Date validity_end) {
		this.validity_end = validity_end;
	}
	public float getFixed_discount() {
		return fixed_discount;
	}
	public void setFixed_discount(float fixed_discount) {
		this.fixed_discount = fixed_discount;
	}
	public float getFixed_price() {
		return fixed_price;
	}
	public void setFixed_price(float fixed_price) {
		this.fixed_price = fixed_price;
	}
	public float getPercentage_discount() {
		return percentage_discount;
	}
	public void setPercentage_discount(float percentage_discount) {
		this.percentage_discount = percentage_discount;
	}
	public float getMin_quantity() {
		return min_quantity;
	}
	public void setMin_quantity(float min_quantity) {
		this.min_quantity = min_quantity;
	}


	public static RimiCampaign parseFromJson(JSONObject obj) throws Exception
	{
		RimiCampaign newCampaign = new RimiCampaign();
		// Matching is exact and case-sensitive, e.g. "Bundle" falls through to the unknown branch.
		if(obj.getString("type").contentEquals("bundle"))
			newCampaign.setType(CampaignType.BUNDLE);
		else if(obj.getString("type").contentEquals("discount"))
			newCampaign.setType(CampaignType.DISCOUNT);
		else if(obj.getString("type").contentEquals("quantity_discount"))
			newCampaign.setType(CampaignType.QUANTITY_DISCOUNT);
		else if(obj.getString("type").contentEquals("complex"))
			newCampaign.setType(CampaignType.COMPLEX);
		else {
			Log.e("error", "unknown campaign type");
			// A null here skips all field parsing below.
			newCampaign = null;
		}
		if(newCampaign!=null)
		{
			if(newCampaign.getType() != CampaignType.COMPLEX){
				// id, name and description are required; a missing key throws.
				newCampaign.setId(obj.getInt("id"));
				newCampaign.setName(obj.getString("name"));
				newCampaign.setDescription(obj.getString("description"));
				// Dates are optional and stay null when absent; when present, Util.parse_time
				// produces the Date stored.
				newCampaign.setValidity_start((obj.has("validity_start") ? Util.parse_time(obj
						.getString("validity_start")) : null));
				newCampaign.setValidity_end((obj.has("validity_end") ? Util.parse_time(obj
						.getString("validity_end")) : null));
				
				// Numbers are read as text and parsed, e.g. "2.50" gives 2.5f. Absent keys give 0,
				// so 0 also means not set, and non-numeric text throws NumberFormatException.
				newCampaign.setFixed_price(obj.has("fixed_price")?Float.parseFloat(obj.getString("fixed_price")):0);
				newCampaign.setFixed_discount(obj.has("fixed_discount")?Float.parseFloat(obj.getString("fixed_discount")):0);
				newCampaign.setMin_quantity(obj.has("min_quantity")?Float.parseFloat(obj.getString("min_quantity")):0);
				newCampaign.setPercentage_discount(obj.has("percentage_discount")?Float.parseFloat(obj.getString("percentage_discount")):0);
			}
			else{
				// Complex campaigns are discarded after the type check.
				newCampaign = null;
			}
		}

		return newCampaign;
	}
}
