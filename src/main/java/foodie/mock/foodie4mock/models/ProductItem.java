/*
 * Holds one grocery product entry and turns its data into display strings. The static
 * parseFromJson reads a JSON entry into a fresh instance. It fills scalar fields through setters
 * and builds nested nutrition, attribute, warning and contact lists through helper parsers, while
 * BuildConfig.FLAVOR and AppConfig feature switches choose defaults, nutrient key sets and
 * optional parts. Price getters branch on product_class ("measured", "picked", "package"), so that
 * string must be set before any price is read. The getDisplayable… methods format those prices
 * with AppConfig's locale and currency placement, and updateData copies edited values from an
 * Android Bundle onto an existing item.
 */
package foodie.mock.foodie4mock.models;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import fi.foodie.Foodie.BuildConfig;
import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product model filled either by parseFromJson or by the long string constructor. The two paths
 * set different fields: only the JSON path derives the image URLs from the EAN and fills the
 * nested lists. Cloneable lets clone() produce shallow copies of a parsed product.
 */
public class ProductItem implements Cloneable {
	protected String ean;
	protected String name;
	protected String subname;
	/**
	 * Count or weight of this product in the list. getTotalPrice multiplies by it, and
	 * getDisplayableQuantity prints it as the "N x" prefix. setRemoved resets it to 0.
	 */
	protected float amount;
	protected String category_title;

	/**
	 * Package size, printed next to unit_name. A whole value such as 500.0 prints without decimals
	 * in getDisplayableQuantity and getDisplayableUnitQuantity.
	 */
	protected float quantity;
	/**
	 * Multiplier applied to the comparison price for measured and picked products in getPrice,
	 * getPrice_without_discount and getPrice_without_deposit. For example, 0.4 times 12.50 gives
	 * 5.00.
	 */
	protected float avg_quantity;
	protected String unit_name;
	protected String unit_of_measure;
	protected String aisle;
	protected String aisle_number;
	protected String aisle_detail;
	protected boolean favourite;
	/**
	 * Image count. getImageUrl uses the EAN-based path only when this is above 0, and a
	 * non-numeric JSON value leaves it at 0.
	 */
	protected int images = 0;
	/**
	 * Compared case-insensitively by isMeasured, isPicked and isPackaged. With the empty default,
	 * all three return false and the prices follow the plain per-item branch.
	 */
	protected String product_class = "";
	/**
	 * Default for the sales unit. parseFromJson always overwrites it with a flavor-dependent
	 * default when the JSON lacks sales_unit_name.
	 */
	protected String sales_unit_name = "KPL";
	protected int foodie_meter;
	protected String availability_details;
	protected float price = 0;
	protected float total_price = 0;
	protected float unit_price = 0;
	protected boolean in_selection = false;

	/**
	 * Per-unit comparison price from the JSON. getComp_price prefers default_comp_price whenever
	 * that field is non-zero.
	 */
	protected float comp_price = 0;
	/**
	 * Read and written through getOriginal_comp_price and setOriginal_comp_price. While it stays
	 * 0, getComp_price returns comp_price.
	 */
	protected float default_comp_price = 0;
	protected String comp_unit = "";
	protected boolean scale_product = false;
	protected String currency = "";
	protected String num_comments;
	protected int num_likes;
	private String id;
	protected String sql_id;
	/**
	 * Deposit subtracted in getPriceWithoutDiscountWithoutDeposit and in the discount percentage.
	 */
	protected float deposit;
	/**
	 * A value of 0 means "not given": getPrice_without_deposit then falls back to price.
	 */
	public float price_without_deposit;
	public boolean controllerOpen = false;

	protected Date updated_at = new Date();

	protected boolean orderable = true;
	protected boolean deliverable = true;

	protected String notes = "";
	protected String attributes = "";
	protected String recipe_guid = "";
	protected String recipe_name = "";
	protected boolean average = false;

	protected boolean selected = false;
	protected boolean bought = false;

	protected String url;
	protected String url_medium;
	protected String url_big;

    protected String origin_country = null;
	
	protected String imageGuid = null;
	protected List<Nutrition> nutrients = new ArrayList<Nutrition>();
	protected List<Preference> preferences = new ArrayList<Preference>();
	/**
	 * Stays null until addEnumber runs, so getEnumbers can return null for products without
	 * E-numbers.
	 */
	protected Map<String, String> enumbers = null;
	/**
	 * Filled by addVitamin from keys shaped like "vitamin_<name>_<unit>". It stays null when no
	 * such key is present.
	 */
	protected Map<String, String> vitamins = null;
    /**
     * -1 until setCategoryId is called. Nothing in this class assigns it otherwise.
     */
    protected long category_id = -1L;

    /**
     * Ad price data. When one is attached, getPrice returns mPrice for products that are neither
     * measured nor picked.
     */
    public class EntryAd {
        public float mCompPrice;
        public String mCompUnit;
        public float mPrice;
    }

    protected ProductLocation productLocation;
	/**
	 * null means isOffered() is false.
	 */
	protected EntryAd entryAd = null;

    /**
     * Segment campaign prices read from the first element of show_segment_campaigns.
     */
    public class SegmCampaign {
        public float segmCampaignPrice;
        public float segmCampaignCompPrice;
        public float segmCampaignDiscountValue;
    }

	/**
	 * Must be non-null before getDisplayableSegmCampaignPrice or
	 * getDisplayableSegmCampaignComponentPrice is called, so check isOnSegmCampaign() first.
	 */
	protected SegmCampaign		segmCampaign = null;

	protected Date	campaign_start;
	protected Date	campaign_end;
	protected Date	segmCampaignStart;
	protected Date	segmCampaignEnd;

	public enum ProductType { PT_PRODUCT, KT_PRODUCT };

	protected ProductType type = ProductType.PT_PRODUCT;
	protected boolean has_variant = false;
	protected String marketing_text = null;
	protected List<Attribute> variant_attributes = new ArrayList<Attribute>();

    protected ArrayList<Attribute> entry_characteristics = new ArrayList<Attribute>();
    protected ArrayList<Attribute> entry_allergens = new ArrayList<Attribute>();
    protected ArrayList<Attribute> entry_nutrients = new ArrayList<Attribute>();
    protected ArrayList<Attribute> entry_vitamins = new ArrayList<Attribute>();
    protected List<EntryAttribute> entry_attributes = new ArrayList<>();
    protected ArrayList<String> entry_nutritional_properties = new ArrayList<String>();
    protected ArrayList<String> entry_additives = new ArrayList<String>();
    protected String gpc_category = "";
    protected String packaging_type = "";
    protected String packaging_recycling = "";

    protected String gross_weight_unit = "";
    protected String net_weight_unit = "";
    protected String height_unit = "";
    protected String width_unit = "";
    protected String depth_unit = "";

    protected String temperature_unit = "";
    /**
     * The four temperature fields keep 1000 unless the matching JSON key is present.
     */
    protected int temperature_storage_min = 1000;
    protected int temperature_storage_max = 1000;
    protected int temperature_tolerance_min = 1000;
    protected int temperature_tolerance_max = 1000;
	protected boolean contains_alcohol = false;
	protected float alcohol_percentage;

	protected float price_without_discount;
	protected float comp_price_without_discount;
    protected String detailsName;
    /**
     * Like hazards and the contact lists below, this stays null until its setter runs. The
     * matching getter then returns null instead of an empty string.
     */
    protected ArrayList<String> precautions;
    protected ArrayList<String> hazards;
    protected ArrayList<String> distributors;
    protected ArrayList<String> manufacturers;
    protected ArrayList<String> producers;
    protected String offeredImage = "";
    private String offeredImageWithLabels;
    protected int offeredProductDiscount;
    protected String offeredStartTime = "";
    protected String offeredEndTime = "";
    protected List<WarningPictogram> warnings = new ArrayList<WarningPictogram>();
    protected ArrayList<String> cImages;
    protected String picking_status;
	protected String substituted_amount;
    protected String brand = "";
    protected int height;
    protected int width;
    protected int depth;
    protected int net_weight;
    protected int gross_weight;
	protected int label;
    protected String categoryPath = "";
	protected boolean allow_replace = true;
	protected String ingredients;
	protected String description;



	/**
	 * Builds a product from one JSON entry. ean and name are required, because getString throws
	 * JSONException when they are missing, and a numeric field holding text that Float.parseFloat
	 * rejects also aborts the whole parse. Most other keys are optional and fall back to defaults.
	 */
	public static ProductItem parseFromJson(JSONObject entry) throws Exception {
		ProductItem product = new ProductItem();

		// setEan also derives the three image URL fields, so it runs first. The later setters do
		// not touch the URLs.
		product.setEan(entry.getString("ean"));
        product.setName(entry.getString("name"));
        // brand_name wins; subname is read only when brand_name is absent or empty.
        product.setSubname(entry.optString("brand_name", ""));
        if (product.getSubname().equalsIgnoreCase(""))
		    product.setSubname(entry.optString("subname", ""));
        product.setDescription(entry.has("description") ? entry.getString("description") : "");
        product.setIngredients(entry.has("ingredients") ? entry.getString("ingredients") : "");
		product.setDetailsName(entry.has("details_name") ? entry.getString("details_name") : "");
        product.setAisle(entry.optString("aisle", ""));
        // The aisle number falls back to "0", the same value getAisle_number returns for null.
        product.setAisleNumber(entry.optString("aisle_number", "0"));
        product.setAisleDetail(entry.optString("aisle_detail", ""));
        // The meter value may arrive as a decimal string and is rounded to the nearest int, so
        // "3.6" becomes 4.
        product.setFoodieMeter((Math.round(Float.parseFloat(entry.optString("foodie_meter", "0")))));
        product.setNumLikes(entry.optInt("num_likes", 0));
        // A missing image_guid stays null. getImageUrl also treats the text "null" as absent.
        product.setImageGuid(entry.has("image_guid") ? entry.getString("image_guid") : null);
        product.setFavourite(entry.has("favourite") ? entry.getBoolean("favourite") : false);

        product.setOriginCountry(entry.has("origin") ? entry.getString("origin"): null);

        // The first element of notes may be an object carrying its own "notes" key or a bare
        // string, and both forms are accepted. An empty array is handled further down.
        if (entry.has("notes") && entry.getJSONArray("notes").length() != 0) {
			if (entry.getJSONArray("notes").optJSONObject(0) != null && entry.getJSONArray("notes").optJSONObject(0).has("notes")) {
				product.setNotes(entry.getJSONArray("notes").optJSONObject(0).getString("notes"));
			} else {
				product.setNotes(entry.getJSONArray("notes").getString(0));
			}
		}

		// contact_details must then hold all three arrays; a missing one throws from getJSONArray.
		if (entry.has("contact_details")) {
			product.setManufacturers(entry.getJSONObject("contact_details").getJSONArray("manufacturers"));
			product.setProducers(entry.getJSONObject("contact_details").getJSONArray("producers"));
			product.setDistributors(entry.getJSONObject("contact_details").getJSONArray("distributors"));
		}

		if (entry.has("entry_warning_pictograms")) {
			product.setWarnings(entry.getJSONArray("entry_warning_pictograms"));
		}

		if (entry.has("product_attributes")) {
			product.parseVariantFromJson(entry);
		}

		if (entry.has("entry_p_phrases")) {
			product.setPrecautions(entry.getJSONArray("entry_p_phrases"));
		}

		if (entry.has("entry_h_phrases")) {
			product.setHazards(entry.getJSONArray("entry_h_phrases"));
		}

		if(entry.has("product_image")){
			product.setOfferedProductImage(entry.getString("product_image"));
		}

        if(entry.has("image")){
            product.setOfferedProductImageWithLabels(entry.getString("image"));
        }

        if(entry.has("label")){
            product.setOfferedProductLabel(entry.getInt("label"));
        }

		if (entry.has("starts_at")) {
			product.setOfferedProductStartTime(entry.getString("starts_at"));
		}

		if (entry.has("ends_at")) {
			product.setOfferedProductEndTime(entry.getString("ends_at"));
		}

		if (entry.has("discount_percent")) {
			product.setOfferedProductDiscount(entry.getInt("discount_percent"));
		}

		// Image ids are kept only when the first object has template_image_id. In that case every
		// element must have it, and cImages is never set to an empty list, which getImageUrl
		// relies on when it reads index 0.
		if (entry.has("product_images")) {

			JSONArray images = entry.getJSONArray("product_images");
			ArrayList<String> imageIds = new ArrayList<String>();


			if (images.length() > 0 && images.getJSONObject(0).has("template_image_id")) {
                for (int i = 0; i < images.length(); i++)
                    imageIds.add(images.getJSONObject(i).getString("template_image_id"));
                product.setCImages(imageIds);
            }
		}

		product.setPickingStatus(entry.has("picking_status") ? entry.getString("picking_status") : null);
		// setSubstitutedAmount trims the last two characters of a present value.
		product.setSubstitutedAmount(entry.has("substituted_amount") ? entry.getString("substituted_amount") : null);

		// The fallback sales unit depends on the build flavor: "KPL" for the fi flavors, "TK" for
		// the ee flavors and "PCS" for all others. A sales_unit_name in the JSON always wins.
		if ("fi_release".contentEquals(BuildConfig.FLAVOR) || "fi_development".contentEquals(BuildConfig.FLAVOR)) {
			product.setSales_unit_name(entry.has("sales_unit_name") ? entry.getString("sales_unit_name"): "KPL");
		} else if ("ee_release".contentEquals(BuildConfig.FLAVOR) || "ee_development".contentEquals(BuildConfig.FLAVOR)) {
			product.setSales_unit_name(entry.has("sales_unit_name") ? entry.getString("sales_unit_name"): "TK");
		} else {
			product.setSales_unit_name(entry.has("sales_unit_name") ? entry.getString("sales_unit_name"): "PCS");
		}

        // Campaign dates go through Util.parse_time; absent keys leave them null.
        product.setCampaign_start(entry.has("campaign_start") ? Util.parse_time(entry.getString("campaign_start")): null);
        product.setCampaign_end(entry.has("campaign_end") ? Util.parse_time(entry.getString("campaign_end")): null);

        // A missing original price stays 0, which getDisplayableDiscount reads as "no discount"
        // and returns an empty string.
        product.setPrice_without_discount(entry.has("original_price") ? Float.parseFloat(entry.getString("original_price")): 0);
        product.setComp_price_without_discount(entry.has("original_comp_price") ? Float.parseFloat(entry.getString("original_comp_price")): 0);
        product.setHasVariant(entry.optBoolean("has_variants", false));
		// Any type other than "kt" (case-insensitive), including a missing one, yields PT_PRODUCT.
		product.setType((entry.optString("type", "PT").equalsIgnoreCase("kt") ? ProductType.KT_PRODUCT: ProductType.PT_PRODUCT));

		// images may be absent or non-numeric; either case falls back to 0 instead of failing the
		// parse.
		try {
			product.setImages(Integer.parseInt(entry.getString("images")));
		} catch (Exception e) {
			product.setImages(0);
		}

        if (entry.has("manufacturer")) {
            product.setBrand(entry.getJSONObject("manufacturer").optString("name"));
        }

        // Joins the capitalized category names with " / ". For example, names "dairy" and "milk"
        // give "Dairy / Milk", assuming Util.capitalize upper-cases the first letter. There is no
        // separator after the last element.
        if (entry.has("category_path")) {
            JSONArray catpath = entry.getJSONArray("category_path");
            String path = "";
            for (int i = 0; i < catpath.length(); i++) {
                JSONObject cat = catpath.getJSONObject(i);
                path += Util.capitalize(cat.getString("name"));
                if (i+1 < catpath.length())
                    path+= " / ";
            }
            product.setCategoryPath(path);
        }

        product.setPrice(entry.has("price") ? Float.parseFloat(entry.getString("price")): 0);
        product.setAmount(entry.has("amount") ? Float.parseFloat(entry.getString("amount")): 0);
        product.setProductClass(entry.optString("product_class", ""));
        product.setComp_price(entry.has("comp_price") ? Float.parseFloat(entry.getString("comp_price")): 0);
        product.setComp_unit(entry.has("comp_unit") ? entry.getString("comp_unit") : "");
        // quantity is parsed from a string, so a JSON number and a numeric string both work
        // through getString.
        product.setQuantity(entry.has("quantity") ? Float.parseFloat(entry.getString("quantity")) : 0);
        product.setAvgQuantity(entry.has("avg_quantity") ? Float.parseFloat(entry.getString("avg_quantity")) : 0);
		// This second call replaces the value set just above. The stored avg_quantity is therefore
		// 0.1 when the key is missing, not 0.
		product.setAvgQuantity(Float.parseFloat(entry.optString("avg_quantity", "0.1")));
        product.setCurrency(entry.has("currency") ? entry.getString("currency") : "");
        product.setUnitName(entry.has("unit_name") ? entry.getString("unit_name") : "");
        product.setAllowReplace(entry.optBoolean("allow_replace", true));
		product.setUnitOfMeasure(entry.optString("unit_of_measure", ""));
        product.setOrderable(entry.optBoolean("orderable", true));
		product.setDeliverable(entry.optBoolean("deliverable", true));
        // in_selection defaults to true here, but the check below turns it off when both price and
        // in_selection are absent.
        product.setInSelection(entry.optBoolean("in_selection", true));
		product.setScaleProduct(entry.optBoolean("scale_product", false));
		product.setContainsAlcohol(entry.optBoolean("contains_alcohol", false));
		product.setAlcoholPercentage(entry.has("alcohol_percentage") ? Float.parseFloat(entry.getString("alcohol_percentage")): 0);

		if (!entry.has("price") && !entry.has("in_selection"))
			product.setInSelection(false);
		
		if (entry.has("price_without_deposit")) {
			if (entry.getString("price_without_deposit") != null) {
				product.setPrice_without_deposit(Float.parseFloat(entry.getString("price_without_deposit")));
			}
		}
		
		if (entry.has("total_deposit")) {
			if (entry.getString("total_deposit") != null) {
				product.setDeposit(Float.parseFloat(entry.getString("total_deposit")));
			}
		}
		
		// An empty notes array is stored as its JSON text "[]". A non-empty one was handled near
		// the top.
		if (entry.has("notes") && entry.getJSONArray("notes").length() == 0) {
			product.setNotes(entry.getJSONArray("notes").toString());
		}
		
		// The raw JSON text of attributes is kept as a string. Variant attributes use the separate
		// List-based setAttributes overload.
		if (entry.has("attributes")) {
			product.setAttributes(entry.getJSONArray("attributes").toString());
		}

        if (entry.has("entry_ad")) {
            JSONObject o = entry.getJSONObject("entry_ad");
            // A comp_price whose text is "null" leaves entryAd unset, so the product is not
            // treated as offered and getPrice keeps using price.
            if (o.getString("comp_price").contentEquals("null") == false) {
                final EntryAd entryAd = product.new EntryAd();
                entryAd.mCompPrice = Float.parseFloat(o.getString("comp_price"));
                entryAd.mCompUnit = (o.has("comp_unit") ? o.getString("comp_unit") : "");
                entryAd.mPrice = Float.parseFloat(o.getString("price"));
                product.setEntryAd(entryAd);
            }
        }


		// Each attribute array is parsed by the same helper, which chooses the target list and the
		// value key from the type string.
		if (entry.has("entry_characteristics")) {
			product.parseAttributeArrayFromJson(entry, "entry_characteristics");
		}

		if (entry.has("entry_vitamins")) {
			product.parseAttributeArrayFromJson(entry, "entry_vitamins");
		}

		if (entry.has("entry_nutrients")) {
			product.parseAttributeArrayFromJson(entry, "entry_nutrients");
		}

		if (entry.has("entry_allergens")) {
            product.parseAttributeArrayFromJson(entry, "entry_allergens");
		}

		if (entry.has("entry_nutritional_properties")) {
            product.parseEntryToStringArrayFromJson(entry, "entry_nutritional_properties");
		}

        // optJSONObject guards against a non-object value such as JSON null, so only a real object
        // sets the category name.
        if (entry.has("entry_gpc_category")) {
            JSONObject entry_gpc_category = entry.optJSONObject("entry_gpc_category");
            if (entry_gpc_category != null) {
                product.setGpcCategory(entry.getJSONObject("entry_gpc_category").getString("name"));
            }
        }

        if (entry.has("entry_packaging_type")) {
            JSONObject entry_packaging_type = entry.optJSONObject("entry_packaging_type");
            if (entry_packaging_type != null) {
                product.setPackagingType(entry.getJSONObject("entry_packaging_type").getString("name"));
            }
        }

        if (entry.has("entry_packaging_recycling")) {
            JSONObject entry_packaging_recycling = entry.optJSONObject("entry_packaging_recycling");
            if (entry_packaging_recycling != null) {
                product.setPackagingRecycling(entry.getJSONObject("entry_packaging_recycling").getString("name"));
            }
        }

        // Each dimension and temperature is copied only when present, so absent ones keep their
        // field defaults (1000 for temperatures, 0 for sizes, "" for units).
        if (entry.has("temperature_storage_max")) product.setTempStorageMax(entry.getInt("temperature_storage_max"));
        if (entry.has("temperature_storage_min")) product.setTempStorageMin(entry.getInt("temperature_storage_min"));
		if (entry.has("temperature_tolerance_min")) product.setTempToleranceMin(entry.getInt("temperature_tolerance_min"));
		if (entry.has("temperature_tolerance_max")) product.setTempToleranceMax(entry.getInt("temperature_tolerance_max"));

		if (entry.has("temperature_unit")) product.setTempUnit(entry.getString("temperature_unit"));

        if (entry.has("gross_weight")) product.setGrossWeight(entry.getInt("gross_weight"));
        if (entry.has("gross_weight_unit")) product.setGrossWeightUnit(entry.getString("gross_weight_unit"));
        if (entry.has("net_weight")) product.setNetWeight(entry.getInt("net_weight"));
        if (entry.has("net_weight_unit")) product.setNetWeightUnit(entry.getString("net_weight_unit"));
        if (entry.has("height")) product.setHeight(entry.getInt("height"));
        if (entry.has("height_unit")) product.setHeightUnit(entry.getString("height_unit"));
        if (entry.has("width")) product.setWidth(entry.getInt("width"));
        if (entry.has("width_unit")) product.setWidthUnit(entry.getString("width_unit"));
        if (entry.has("depth")) product.setDepth(entry.getInt("depth"));
        if (entry.has("depth_unit")) product.setDepthUnit(entry.getString("depth_unit"));


        // Only the first campaign in the array is used. Its start and end dates are stored even
        // though the campaign object is attached only when comp_price is not "null".
        if (entry.has("show_segment_campaigns")) {
            JSONObject o = entry.getJSONArray("show_segment_campaigns").getJSONObject(0);
            if (o.getString("comp_price").contentEquals("null") == false) {
                final SegmCampaign segmCampaign = product.new SegmCampaign();
                segmCampaign.segmCampaignPrice = Float.parseFloat(o.getString("price"));
                segmCampaign.segmCampaignCompPrice = Float.parseFloat(o.getString("comp_price"));
                segmCampaign.segmCampaignDiscountValue = Float.parseFloat(o.getString("discount_value"));
                product.setSegmCampaignStart(Util.parse_time(o.getString("starts_at")));
                product.setSegmCampaignEnd(Util.parse_time(o.getString("ends_at")));
                product.setSegmCampaign(segmCampaign);
            }
        }

		// Nutrient values sit as top-level keys named by getNutritionArray. Each present key
		// becomes a Nutrition in that list's order, with unit "g" except for kj and kcal.
		for (String nutrition : getNutritionArray()) {
			if (entry.has(nutrition)) {
				Nutrition n = product.new Nutrition();
				n.name = nutrition;
				n.amount = Float.parseFloat(entry.getString(nutrition));
				n.unit = "g";
				if (nutrition.equalsIgnoreCase("kj")) {
					n.unit = "kJ";
				}

				if (nutrition.equalsIgnoreCase("kcal")) {
					n.unit = "kcal";
				}

				product.addNutrition(n);
			}
		}
		
		// Only the keys of user_preferences are kept, each as a Preference name; their values are
		// not read.
		if (entry.has("user_preferences")) {
			Iterator<?> keys = entry.getJSONObject("user_preferences").keys();
			while( keys.hasNext() ) {
				String name = (String)keys.next();
				Preference pref = new Preference();
				pref.setName(name);
				product.addPreference(pref);
			}
		}
		
		@SuppressWarnings("unchecked")
		Iterator<String> jsonKeys = entry.keys();
		while (jsonKeys.hasNext()) {
			String key = jsonKeys.next();
			// A key such as "vitamin_c_mg" with value 12 is split into name "c", unit "mg" and
			// stored value "12 mg". Keys that do not split into exactly three parts are skipped.
			if (key.startsWith("vitamin")) {
				String tokens[] = key.split("_");
				if (tokens.length == 3) {
					String name = tokens[1];
					String unit = tokens[2];
					
					// "mcg" is shown with the micro sign, so "vitamin_d_mcg" yields a value ending
					// in "µg".
					if (unit.equalsIgnoreCase("mcg")) {
						unit = "\u00B5g";
					}
					
					String value = entry.getString(key) + " " + unit;
					product.addVitamin(name, value);
				}
			}
		}

		// Every key/value pair of enumbers is copied as strings; a later duplicate key in the map
		// replaces the earlier one.
		if (entry.has("enumbers")) {
			JSONObject jsonEnumbers = entry.getJSONObject("enumbers");
			@SuppressWarnings("unchecked")
			Iterator<String> keys = jsonEnumbers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				product.addEnumber(key, jsonEnumbers.getString(key));
			}
		}

        if (entry.has("entry_additives")) {
            product.parseEntryToStringArrayFromJson(entry, "entry_additives");
        }

		// Each entry attribute needs id, order and a nested attribute object with id and an
		// options array. Each option needs id, name and order, because a missing one throws.
		if (entry.has("entry_attributes")) {
			JSONArray attrs_json = entry.getJSONArray("entry_attributes");
			List<EntryAttribute> attrs = new ArrayList<EntryAttribute>(attrs_json.length());
			int len = attrs_json.length();
			for (int i=0; i<len; i++) {
				JSONObject o = attrs_json.getJSONObject(i);
				JSONObject attr_json = o.getJSONObject("attribute");
				JSONArray options_json = attr_json.getJSONArray("options");

				EntryAttribute attr = product.new EntryAttribute();
				attr.id = o.getInt("id");
				attr.order = o.getInt("order");
				attr.label = o.optString("label", "");
				attr.attr_id = attr_json.getInt("id");
				attr.name = attr_json.optString("name", "");

				int jlen = options_json.length();
				for (int j=0; j<jlen; j++) {
					JSONObject opt_json = options_json.getJSONObject(j);

					EntryAttributeOption opt = product.new EntryAttributeOption();
					opt.id = opt_json.getInt("id");
					opt.name = opt_json.getString("name");
					opt.order = opt_json.getInt("order");
					attr.options.add(opt);
				}

				attrs.add(attr);
			}

            // The indoor location is parsed only inside the entry_attributes branch and only when
            // INDOOR_MAPS is enabled. It takes the first product_locations element and copies the
            // product's aisle into it.
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.INDOOR_MAPS) && entry.has("product_locations") && entry.getJSONArray("product_locations").length() > 0) {
                ProductLocation location = ProductLocation.parseFromJson(((JSONObject) entry.getJSONArray("product_locations").get(0)).getJSONObject("location"));
                product.setProductLocation(location);
                product.getProductLocation().setAisle(product.getAisle());

            }

			product.setEntryAttributes(attrs);
		}

		// The product is fully built; nothing on it is validated beyond what the JSON getters
		// enforce.
		return product;
	}

	public ProductItem() {
		
	}

	/**
	 * Rebuilds a product from stored string fields. amount, quantity, avg_quantity, price,
	 * comp_price and price_without_deposit must parse as floats, while images, foodie_meter and
	 * num_likes must parse as ints. A value such as "3.5" for foodie_meter throws
	 * NumberFormatException. The URL fields come from the arguments, not from setEan.
	 */
	public ProductItem(String ean, String name, String subname, String amount, String quantity, String avg_quantity,
			String unit_name, String unit_of_measure, String aisle, String aisle_number, String favourite, String images,
			String product_class, String sales_unit_name, String foodie_meter, String availability_details,
			String price, String comp_price, String comp_unit, boolean scale_product, String currency, String num_comments,
            String num_likes, String url, String url_medium, String url_big, String notes, String attributes, String recipe_guid,
			String sqlId, boolean average, boolean selected, boolean bought, boolean in_selection, String deposit,
			String price_without_deposit, Date campaign_start, Date campaign_end, float price_without_discount, float comp_price_without_discount,
			boolean contains_alcohol, float alcohol_percentage, String brand, String categoryPath) {
		this.ean = ean;
		this.name = name;
		this.subname = subname;
		this.amount = Float.parseFloat(amount);
		this.quantity = Float.parseFloat(quantity);
		this.avg_quantity = Float.parseFloat(avg_quantity);
		this.unit_name = unit_name;
		this.unit_of_measure = unit_of_measure;
		this.aisle = aisle;
		this.aisle_number = aisle_number;
		// Only "true" in any letter case sets the flag; every other string gives false.
		this.favourite = favourite.equalsIgnoreCase("true") ? true : false;
		this.images = Integer.parseInt(images);
		this.product_class = product_class;
		this.sales_unit_name = sales_unit_name;
		this.foodie_meter = Math.round(Integer.parseInt(foodie_meter));
		this.availability_details = availability_details;
		this.price = Float.parseFloat(price);
		this.comp_price = Float.parseFloat(comp_price);
		this.comp_unit = comp_unit;
		this.scale_product = scale_product;
		this.currency = currency;
		this.num_comments = num_comments;
		this.num_likes = Integer.parseInt(num_likes);
		this.url = url;
		this.url_medium = url_medium;
		this.url_big = url_big;
		this.notes = notes;
		this.attributes = attributes;
		this.recipe_guid = recipe_guid;
		this.average = average;
		this.selected = selected;
		this.bought = bought;
		this.in_selection = in_selection;
		this.price_without_deposit = Float.parseFloat(price_without_deposit);
		this.campaign_start = campaign_start;
		this.campaign_end = campaign_end;
		this.price_without_discount = price_without_discount;
		this.comp_price_without_discount = comp_price_without_discount;
		this.contains_alcohol = contains_alcohol;
		this.alcohol_percentage = alcohol_percentage;
		this.brand = brand;
		this.categoryPath = categoryPath;
	}

    public boolean getContainsAlcohol() {
        return contains_alcohol;
    }

    public void setContainsAlcohol(boolean contains_alcohol) {
        this.contains_alcohol = contains_alcohol;
    }

    public List<WarningPictogram> getWarnings() {
        return warnings;
    }

    /**
     * Replaces the warning list with a fresh one. Each image path is built from AppConfig's image
     * domain plus the entry's image_name, and every element must carry name and image_name.
     */
    public void setWarnings(JSONArray warningEntries) throws JSONException {
        List<WarningPictogram> warnings = new ArrayList<WarningPictogram>();
        for (int i=0; i<warningEntries.length(); i++) {
            WarningPictogram warning = new WarningPictogram();
            warning.name = warningEntries.getJSONObject(i).getString("name");
            warning.imageName = AppConfig.getInstance().getImageDomain()
                    + "/images/labels/entry_warning_pictograms/" + warningEntries.getJSONObject(i).getString("image_name");
            warnings.add(warning);
        }
        this.warnings = warnings;
    }

    public float getAlcoholPercentage() {
        return alcohol_percentage;
    }

    public void setAlcoholPercentage(float alcoholPercentage) {
        this.alcohol_percentage = alcoholPercentage;
    }

	public void setCategoryId(long category_id) {
		this.category_id = category_id;
	}

    public long getCategoryId() {
        return this.category_id;
    }

    public void setCategoryTitle(String category_title) {
        this.category_title = category_title;
    }

    public String getCategoryTitle() {
        return this.category_title;
    }

    public ProductLocation getProductLocation() {
        return productLocation;
    }

    public void setProductLocation(ProductLocation productLocation) {
        this.productLocation = productLocation;
    }

    /**
     * Object.clone makes a shallow copy: the lists, maps and nested objects are shared with the
     * original, so changing a list on the copy changes it on both.
     */
    @Override
    public ProductItem clone() {
		ProductItem item;
		try {
			item = (ProductItem) super.clone();
		} catch (CloneNotSupportedException e) {
			Log.e("product", "clone method is not supported");
			item = null;
		}
		return item;
	}
	
	public void addNutrition(Nutrition n) {
		this.nutrients.add(n);
	}
	
	public void addPreference(Preference p) {
		this.preferences.add(p);
	}
	
	public List<Nutrition> getNutrients() {
		return nutrients;
	}
	
	public List<Preference> getPreferences() {
		return preferences;
	}

	/**
	 * Looks up each product preference in the user's preferences by name. Matches are returned in
	 * product order and misses are skipped; a null user gives an empty list.
	 */
	public List<UserPreference> getUserPreferences(User user) {
		List<UserPreference> user_prefs = new ArrayList<UserPreference>();
		
		if (user != null) {
			for (Preference preference : preferences) {
				UserPreference user_pref = user.findPreference(preference.getName(), true);
				if (user_pref != null) {
					user_prefs.add(user_pref);
				}
			}
		}
		return user_prefs;
	}

	/**
	 * Stops at the first product preference whose user counterpart is marked avoid. A null user,
	 * or no preferences, gives false.
	 */
	public boolean hasAvoidPreference(User user) {
		boolean result = false;

		if (user != null) {
			for (Preference preference : preferences) {
				UserPreference user_pref = user.findPreference(preference.getName(), true);
				if (user_pref != null && user_pref.isAvoid()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public String getEan() {
		return ean;
	}

	/**
	 * Also overwrites url, url_medium and url_big with fixed 50x50, 130x130 and 320x480 image
	 * paths built from the EAN. Calling it after setting the URLs by hand replaces them.
	 */
	public void setEan(String ean) {
		this.ean = ean;
		this.url = "http://static.shop-images.example/images/entries/50x50/" + ean + "_0.png";
        this.setUrl_medium("http://static.shop-images.example/images/entries/130x130/" + ean + "_0.png");
        this.setUrl_big("http://static.shop-images.example/images/entries/320x480/" + ean + "_0.png");
	}

	public String getRecipeName() {
		return recipe_name;
	}

	public void setRecipeName(String recipe_name) {
		this.recipe_name = recipe_name;
	}

    /**
     * size is expected as "<width>x<height>", such as "130x130". The second image domain is tried
     * first and uses only the width and the first cImages id. After that come the image GUID path,
     * then the EAN path when images > 0, and otherwise null.
     */
    public String getImageUrl(String size) {

        String IMAGE_DOMAIN = AppConfig.getInstance().getImageDomain();
        String CLOUDINARY_IMAGE_DOMAIN = AppConfig.getInstance().getCloudinaryImageDomain();

        String image_url;

        // An empty second domain or a null cImages list skips this branch. A non-null but empty
        // list would fail on get(0).
        if (!CLOUDINARY_IMAGE_DOMAIN.equals("") && getCImages() != null) {

            String[] cSize = size.split("x");
            String width = cSize[0];
            image_url = CLOUDINARY_IMAGE_DOMAIN + "w_" + width + ",f_webp,q_auto,d_mobile-app:blank.png/" + getCImages().get(0);

        } else if (imageGuid != null && imageGuid.equals("null") == false) {
            image_url = IMAGE_DOMAIN + "/images/" + size + "/" + imageGuid + ".png";
        } else if (images > 0) {
            image_url = IMAGE_DOMAIN + "/images/entries/" + size + "/" + ean + "_0.png";
        } else {
            image_url = null;
        }

        return image_url;
    }

	/**
	 * detailsName replaces the plain name only when it is non-empty and the DETAILS_NAME function
	 * is enabled; otherwise the plain name comes back.
	 */
	public String getName() {
		if(
				detailsName == null || detailsName.equals("") ||
						!AppConfig.getInstance().isFunctionEnabled(AppConfig.DETAILS_NAME)) {
			return name;
		}else
			return detailsName;
	}

	public void setName(String name) {
		this.name = name;
	}

    public void setDetailsName(String detailsName) {
        this.detailsName = detailsName;
    }

	public String getSubname() {
		return subname;
	}

	public void setSubname(String subname) {
		this.subname = subname;
	}
	
	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public String getUnit_name() {
		return unit_name;
	}

	public void setUnitName(String unit_name) {
		this.unit_name = unit_name;
	}

	public String getAisle() {
		return aisle;
	}

	public void setAisle(String aisle) {
		this.aisle = aisle;
	}

	public String getAisleDetail() {
		return aisle_detail;
	}

	public void setAisleDetail(String aisle_detail) {
		this.aisle_detail = aisle_detail;
	}

	public String getAisle_number() {
		// A null aisle number reads as "0", matching the JSON default.
		return aisle_number != null ? aisle_number : "0";
	}

	public void setAisleNumber(String aisle_number) {
		this.aisle_number = aisle_number;
	}
	
	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}
	
	/**
	 * Flips the local flag only; nothing here is persisted.
	 */
	public void toggleFavourite() {
		this.favourite = !this.favourite;		
	}

	public boolean hasImages() {
		return images > 0;
	}
	
	public int getImagesCount() {
		return images;
	}

	public void setImages(int images) {
		this.images = images;
	}

	public String getProductClass() {
		return product_class;
	}

	public void setProductClass(String product_class) {
		this.product_class = product_class;
	}

	public float getAvgQuantity() {
		return avg_quantity;
	}

	public void setAvgQuantity(float avg_quantity) {
		this.avg_quantity = avg_quantity;
	}

	public String getSales_unit_name() {
		return sales_unit_name;
	}

	public void setSales_unit_name(String sales_unit_name) {
		this.sales_unit_name = sales_unit_name;
	}

	public int getFoodieMeter() {
		return foodie_meter;
	}

	public void setFoodieMeter(int foodie_meter) {
		this.foodie_meter = foodie_meter;
	}

	public String getAvailability_details() {
		return availability_details;
	}

	public void setAvailability_details(String availability_details) {
		this.availability_details = availability_details;
	}

	/**
	 * Measured and picked products price as avg_quantity times the comparison price. Otherwise the
	 * ad price wins over the plain price when an entry ad exists. For example, a measured item
	 * with avg 0.5 and comp price 10 gives 5.0.
	 */
	public float getPrice() {
        float calculatedPrice;
		if (isMeasured() || isPicked()) {
			calculatedPrice = avg_quantity * getComp_price();
		} else {
            if( entryAd != null ) {
                calculatedPrice = entryAd.mPrice;
            } else {
                calculatedPrice = price;
            }
		}
		
		return calculatedPrice;
	}
	
	/**
	 * Uses comp_price_without_discount for measured and picked items. Unlike getPrice, it ignores
	 * any entry ad.
	 */
	public float getPrice_without_discount() {
        float calculatedPrice;
		if (isMeasured() || isPicked()) {
			calculatedPrice =  avg_quantity * getComp_price_without_discount();
		} else {
			calculatedPrice =  price_without_discount;
		}

		return calculatedPrice;
	}
	
	/**
	 * For plain items, a price_without_deposit of exactly 0 means unset and falls back to price.
	 * Measured and picked items ignore the deposit field entirely.
	 */
	public float getPrice_without_deposit() {
        float calculatedPrice;
		if (isMeasured() || isPicked()) {
			calculatedPrice = avg_quantity * getComp_price();
		} else {
			if (price_without_deposit != 0)
				calculatedPrice = price_without_deposit;
			else
				calculatedPrice = price;
		}
		
		return calculatedPrice;
	}

	public void setPrice_without_deposit(float price_without_deposit) {
		this.price_without_deposit = price_without_deposit;
	}
	
	public float getDeposit() {
		return deposit;
	}
	
	public void setDeposit(float deposit) {
		this.deposit = deposit;
	}

	public String getBrand() { return brand; }

	public void setBrand(String brand) { this.brand = brand; }

	public void setCategoryPath(String path) { categoryPath = path; }

	public  String getCategoryPath() { return categoryPath; }
	
	/**
	 * Measured items use amount times the comparison price directly. Every other class goes
	 * through getPrice, so picked items become amount times avg_quantity times the comparison
	 * price.
	 */
	public float getTotalPrice() {
		return isMeasured() ? amount * getComp_price() : amount * getPrice();
	}
	
	/**
	 * Mirrors getTotalPrice with the pre-discount prices. For a plain item with amount 2 and
	 * original price 3.00, it returns 6.00.
	 */
	public float getTotalPriceOriginal() {
		return isMeasured() ? amount * getComp_price_without_discount() : amount * getPrice_without_discount();
	}
	
	public float getTotalDepositlessPrice() {
		return amount * getPrice_without_deposit();
	}
	
	/**
	 * All three class checks call equalsIgnoreCase on product_class, so that field must not be
	 * null.
	 */
	public boolean isMeasured() {
		return getProductClass().equalsIgnoreCase("measured");
	}
	
	public boolean isPackaged() {
		return getProductClass().equalsIgnoreCase("package");
	}

	public boolean isPicked() {
		return getProductClass().equalsIgnoreCase("picked");
	}
	
	/**
	 * The CURRENCY_BEFORE_PRICE switch decides whether currency leads or trails the two-decimal
	 * amount; the decimal mark follows AppConfig's locale.
	 */
	public String getDisplayablePriceWithoutDiscount() {
		final Locale locale = AppConfig.getInstance().getLocale();
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
			return currency + String.format(locale, "%.2f", getPrice_without_discount());
		else
			return String.format(locale, "%.2f", getPrice_without_discount()) + currency;
	}

	/**
	 * Subtracts the deposit from the pre-discount price. getDisplayableDiscount divides by this
	 * value.
	 */
	public float getPriceWithoutDiscountWithoutDeposit() {
		return getPrice_without_discount() - getDeposit();
	}

	public String getDisplayablePriceWithoutDiscountWithoutDeposit() {
		final Locale locale = AppConfig.getInstance().getLocale();
		final float price = (getPrice_without_discount() - getDeposit());
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
			return currency + String.format(locale, "%.2f", price);
		} else
			return String.format(locale, "%.2f", price) + currency;
	}
	
	/**
	 * Picked items get a "~" before the number because their total comes from an average quantity.
	 */
	public String getDisplayableTotalPriceWithoutDiscount() {
		final Locale locale = AppConfig.getInstance().getLocale();
		if (isPicked() == false) {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
				return currency + String.format(locale, "%.2f", getTotalPriceOriginal());
			} else
				return String.format(locale, "%.2f", getTotalPriceOriginal()) + currency;

		} else {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
				return currency + String.format(locale, "~%.2f", getTotalPriceOriginal());
			} else
				return String.format(locale, "~%.2f", getTotalPriceOriginal()) + currency;
		}
	}
	
	/**
	 * Items that are neither measured nor packaged get a leading "~". That includes the default
	 * empty class and picked items.
	 */
	public String getDisplayableItemPrice() {
		final Locale locale = AppConfig.getInstance().getLocale();
        final float calcPrice = getPrice();
		if(!this.isMeasured() && !this.isPackaged()){
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
				return "~" + currency + String.format(locale, "%.2f", calcPrice);
			} else
				return "~" + String.format(locale, "%.2f", calcPrice) + currency;
		} else {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
				return currency + String.format(locale, "%.2f", calcPrice);
			} else
				return String.format(locale, "%.2f", calcPrice) + currency;
		}
	}

	/**
	 * Reads the raw price_without_deposit field, so measured and picked items use the deposit-free
	 * price only when that field is positive.
	 */
	public String getDisplayableDepositlessPrice() {
		final Locale locale = AppConfig.getInstance().getLocale();
		float calcPrice = getPrice();
		if (price_without_deposit > 0) {
			calcPrice = getPrice_without_deposit();
		}

		if(!this.isMeasured() && !this.isPackaged()){
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
				return "~" + currency + String.format(locale, "%.2f", calcPrice);
			else
				return "~" + String.format(locale, "%.2f", calcPrice) + currency;
		} else {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
				return currency + String.format(locale, "%.2f", calcPrice);
			else
				return String.format(locale, "%.2f", calcPrice) + currency;
		}
	}


    public String getDepositlessPrice() {
        final Locale locale = AppConfig.getInstance().getLocale();
        float calcPrice = getPrice();
        if (price_without_deposit > 0) {
            calcPrice = getPrice_without_deposit();
        }
        return String.format(locale, "%.2f", calcPrice);
     }

    /**
     * Shows the segment campaign price, not getPrice. segmCampaign must be non-null.
     */
    public String getDisplayableSegmCampaignPrice() {
        final Locale locale = AppConfig.getInstance().getLocale();
        final float price = getPrice();

        float calcPrice = segmCampaign.segmCampaignPrice;

        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
            return currency + String.format(locale, "%.2f", calcPrice);
        } else
            return String.format(locale, "%.2f", calcPrice) + currency;
    }

    /**
     * Unlike getDisplayableDepositlessPrice, this checks the getter. For measured or picked items
     * the getter returns avg_quantity times the comparison price, so it is the value usually
     * shown.
     */
    public String getDisplayableDepositlessPriceOriginal() {
		final Locale locale = AppConfig.getInstance().getLocale();
		float calcPrice = getPrice();
		if(getPrice_without_deposit() > 0) {
			calcPrice = getPrice_without_deposit();
		}
		if((!this.isMeasured() && !this.isPackaged())){
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
				return "~" + currency + String.format(locale, "%.2f", calcPrice);
			else
				return "~" + String.format(locale, "%.2f", calcPrice) + currency;
		} else {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
				return currency + String.format(locale, "%.2f", calcPrice);
			else
				return String.format(locale, "%.2f", calcPrice) + currency;
		}
	}
	
	/**
	 * Picked totals are prefixed with "~"; all other classes show the exact total.
	 */
	public String getDisplayableTotalPrice() {
		final Locale locale = AppConfig.getInstance().getLocale();

		if (isPicked() == true) {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
				return currency + String.format(locale, "~%.2f", getTotalPrice());
			} else
				return String.format(locale, "~%.2f", getTotalPrice()) + currency;
		}
		else {
			if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
				return currency + String.format(locale, "%.2f", getTotalPrice());
			} else
				return String.format(locale, "%.2f", getTotalPrice()) + currency;
		}
	}
	
	public String getDisplayableTotalDepositlessPrice() {
		final Locale locale = AppConfig.getInstance().getLocale();
		float price = getTotalDepositlessPrice();
		
		// A deposit-free total below one cent, for example when amount is 0, falls back to the
		// regular total.
		if(getTotalDepositlessPrice() < 0.01 )
			price = getTotalPrice();
		
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
			return currency + String.format(locale, "%.2f", price);
		
		else
			return String.format(locale, "%.2f", price) + currency;
	}

    public String getDisplayableQuantity() {
		// Two decimals by default, three when the WEIGHT_3 function is enabled.
		int defaultAmount = 2;
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.WEIGHT_3))
			defaultAmount = 3;

        final Locale locale = AppConfig.getInstance().getLocale();

        // A zero or negative amount shows as avg_quantity for measured items and as 1 for others.
        final float value = amount > 0 ? amount : (isMeasured() ? avg_quantity : 1.f);
		String format = "%." + defaultAmount + "f %s";

        String s;
		if (isMeasured()) { // Appropriate checking also for packages?
            s = String.format(locale, format, value, unit_name);
        } else if (isPicked()) {
            // Picked items show value times avg_quantity with a "~". For example, amount 2 and avg
            // 0.4 give "~0.80 kg" with a point-decimal locale.
            s = String.format(locale, "~" + format, value * avg_quantity, unit_name);
        } else {
            // A whole package size prints as an integer. With amount 3 and quantity 500 in "g"
            // this gives "3 x 500 g", while quantity 1.5 "kg" with amount 1 gives "1.50 kg".
            float q = (float) Math.floor(this.quantity);
            if (q == this.quantity) {
                // The "N x" prefix appears only when value exceeds 1, and value is truncated to an
                // int there.
                s = value > 1 ? String.format(locale, "%d x %d %s", (int) value, (int) q, unit_name) :
                        String.format(locale, "%d %s", (int) q, unit_name);
            } else {
                s = value > 1 ? String.format(locale, "%d x " + format, (int) value, this.quantity, unit_name) :
                        String.format(locale, format, this.quantity, unit_name);
            }
        }
        return s;
    }

    /**
     * Like getDisplayableQuantity without the amount prefix, always with two decimals for
     * fractional values.
     */
    public String getDisplayableUnitQuantity() {
        final Locale locale = AppConfig.getInstance().getLocale();

        String s;
        if (isMeasured()) {
            s = String.format(locale, "%.2f %s", avg_quantity, unit_name);
        } else if (isPicked()) {
            s = String.format(locale, "~%.2f %s", avg_quantity, unit_name);
        } else {
            float q = (float) Math.floor(this.quantity);
            if (q == this.quantity) {
                s = String.format(locale, "%d %s", (int) q, unit_name);
            } else {
                s = String.format(locale, "%.2f %s", this.quantity, unit_name);
            }
        }
        return s;
    }

	public String getDisplayableAmount() {
		final Locale locale = AppConfig.getInstance().getLocale();
		if (isMeasured()) {
			return String.format(locale, "%.2f %s", amount, sales_unit_name);
		} else {
			// Non-measured amounts are truncated, so 2.7 prints as "2".
			return String.format(locale, "%d %s", (int) amount, sales_unit_name);
		}
	}

    /**
     * The given unit name is used only for non-measured items; measured items still show
     * sales_unit_name.
     */
    public String getDisplayableAmountWithString(String unitName) {
        final Locale locale = AppConfig.getInstance().getLocale();
        if (isMeasured()) {
            return String.format(locale, "%.2f %s", amount, sales_unit_name);
        } else {
            return String.format(locale, "%d %s", (int) amount, unitName);
        }
    }
	
	/**
	 * Formats the raw comp_price field. Unlike getComp_price, it ignores default_comp_price.
	 */
	public String getDisplayableComponentPrice() {
		final Locale locale = AppConfig.getInstance().getLocale();
		
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
			return String.format(locale, "%s%.2f / %s", currency, comp_price, comp_unit);
		} else
			return String.format(locale, "%.2f%s / %s", comp_price, currency, comp_unit);
	}

    public String getComponentPrice() {
        final Locale locale = AppConfig.getInstance().getLocale();
        return String.format(locale, "%.2f", comp_price);
    }


    public String getDisplayableSegmCampaignComponentPrice() {
        final Locale locale = AppConfig.getInstance().getLocale();
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
            return String.format(locale, "%s%.2f / %s", currency, segmCampaign.segmCampaignCompPrice, comp_unit);
        } else
            return String.format(locale, "%.2f%s / %s", segmCampaign.segmCampaignCompPrice, currency, comp_unit);
    }



    public String getDisplayableComponentPriceOriginal() {
		final Locale locale = AppConfig.getInstance().getLocale();
		if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
			return String.format(locale, "%s%.2f / %s", currency, comp_price_without_discount, comp_unit);
		} else
			return String.format(locale, "%.2f%s / %s", comp_price_without_discount, currency, comp_unit);
	}

	public void setPrice(float price) {
		this.price = price;
	}

	/**
	 * default_comp_price, when non-zero, overrides comp_price. The measured and picked branches of
	 * the price getters all go through this.
	 */
	public float getComp_price() {
		return getOriginal_comp_price() == 0 ? comp_price : getOriginal_comp_price();
	}

	public void setComp_price(float comp_price) {
		this.comp_price = comp_price;
	}

	public boolean isScaleProduct() {
		return scale_product;
	}

	public void setScaleProduct(boolean scale_product) {
		this.scale_product = scale_product;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getNum_comments() {
		return num_comments;
	}

	public void setNum_comments(String num_comments) {
		this.num_comments = num_comments;
	}

	public int getNumLikes() {
        return num_likes;
    }

    public void setNumLikes(int num_likes) {
        this.num_likes = num_likes;
    }

	public String getPickingStatus() {
		return picking_status;
	}

	public void setPickingStatus(String picking_status) {
		this.picking_status = picking_status;
	}

    public String getSubstitutedAmount() {
        return substituted_amount;
    }

    /**
     * Drops the final two characters of a non-null value, so "12kg" becomes "12". A string shorter
     * than two characters throws StringIndexOutOfBoundsException.
     */
    public void setSubstitutedAmount(String substituted_amount) {
		if(substituted_amount != null) {
			this.substituted_amount = substituted_amount.substring(0, substituted_amount.length() - 2);
		} else
			this.substituted_amount = substituted_amount;
    }

	public String getUrl() {
		return url;
	}

	protected int num_of_prefs;

	public int getNum_of_prefs() {
		return num_of_prefs;
	}
	
	public void setNum_of_prefs(int num_of_prefs) {
		this.num_of_prefs = num_of_prefs;
	}
	
	protected ArrayList<String> prefList;
	
	public ArrayList<String> getPrefList() {
		return prefList;
	}
	
	public void setPrefList(ArrayList<String> prefList) {
		this.prefList = prefList;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isBought() {
		return bought;
	}

	public void setBought(boolean bought) {
		this.bought = bought;
	}

	public String getUnitOfMeasure() {
		return unit_of_measure;
	}

	public void setUnitOfMeasure(String unit_of_measure) {
		this.unit_of_measure = unit_of_measure;
	}

	public boolean isAverage() {
		return average;
	}

	public void setAverage(boolean average) {
		this.average = average;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getUrl_medium() {
		return url_medium;
	}

	public void setUrl_medium(String url_medium) {
		this.url_medium = url_medium;
	}

	public String getUrl_big() {
		return url_big;
	}

	public void setUrl_big(String url_big) {
		this.url_big = url_big;
	}

	public String getComp_unit() {
		return comp_unit;
	}

	public void setComp_unit(String comp_unit) {
		this.comp_unit = comp_unit;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public String getRecipeGuid() {
		return recipe_guid;
	}

	public void setRecipeGuid(String recipe_guid) {
		this.recipe_guid = recipe_guid;
	}

	public String getSql_id() {
		return sql_id;
	}

	public void setSql_id(String sql_id) {
		this.sql_id = sql_id;
	}

	public String getImageGuid() {
        return imageGuid;
    }

    public void setImageGuid(String imageGuid) {
        this.imageGuid = imageGuid;
    }

    public Date getUpdatedAt() {
		return updated_at;
	}

	public void setUpdatedAt(Date updated_at) {
		this.updated_at = updated_at;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
	
	public boolean isAllowReplace() {
		return allow_replace;
	}

	public void setAllowReplace(boolean allow_replace) {
		this.allow_replace = allow_replace;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCampaign_start(Date campaign_start) {
	    this.campaign_start = campaign_start;
    }
    
    public Date getCampaign_start() {
    	return this.campaign_start;
    }

	public void setCampaign_end(Date campaign_end) {
	    this.campaign_end = campaign_end;
    }
    
    public Date getCampaign_end() {
    	return this.campaign_end;
    }

    public Date getSegmCampaignEnd() {
        return this.segmCampaignEnd;
    }

    private void setSegmCampaignEnd(Date end) {
        this.segmCampaignEnd = end;
    }

    private void setSegmCampaignStart(Date start) {
        this.segmCampaignStart = start;
    }

    public Date getSegmCampaignStart() {
        return this.segmCampaignStart;
    }

	public void setPrice_without_discount(float price_without_discount) {
		this.price_without_discount = price_without_discount;
	}
	
	public void setComp_price_without_discount(float comp_price_without_discount) {
		this.comp_price_without_discount = comp_price_without_discount;
	}

	public float getComp_price_without_discount() {
        return comp_price_without_discount;
    }

	public String getIngredients() {
        return ingredients;
    }

    public void setIngredients(String ingredients) {
        this.ingredients = ingredients;
    }

	public float getOriginal_comp_price() {
		return default_comp_price;
	}

	public void setOriginal_comp_price(float default_comp_price) {
		this.default_comp_price = default_comp_price;
	}
	
	public void addEnumber(String key, String value) {
		if (enumbers == null) {
			enumbers = new HashMap<String, String>();			
		}
		enumbers.put(key, value);
	}
	
	public void addVitamin(String key, String value) {
		if (vitamins == null) {
			vitamins = new HashMap<String, String>();
		}
		vitamins.put(key, value);
	}
	
	public Map<String, String> getEnumbers() {
		return enumbers;
	}
	
	public Map<String, String> getVitamins() {
		return vitamins;
	}

    public String getOriginCountry() {
        return origin_country;
    }

    /**
     * Looks up a string resource named "origin_" plus the lowercase country code in the app
     * package. getIdentifier returns 0 when no such resource exists, and origin_country must be
     * non-null.
     */
    public int getOriginCountryResource(Context context) {

        int resourceID = context.getResources().getIdentifier("origin_" + this.origin_country.toLowerCase(),
                "string", context.getPackageName());

        return resourceID;
    }

    public void setOriginCountry(String origin_country) {
        this.origin_country = origin_country;
    }

	public EntryAd getEntryAd() {
		return entryAd;
	}

	public void setEntryAd( final EntryAd entryAd ) {
		this.entryAd = entryAd;
	}

	/**
	 * True exactly when an entry ad is attached, which is also when getPrice switches to the ad
	 * price for plain items.
	 */
	public boolean isOffered() {
		return entryAd != null;
	}

    public SegmCampaign getSegmCampaign() {
        return segmCampaign;
    }

    public void setSegmCampaign( final SegmCampaign segmCampaign ) {
        this.segmCampaign = segmCampaign;
    }

    public boolean isOnSegmCampaign() {
        return this.segmCampaign != null;
    }

	public void setHasVariant(boolean has_variant) {
		this.has_variant = has_variant;
	}

	public boolean hasVariant() {
		return has_variant;
	}

	public void setType(ProductType type) {
		this.type = type;
	}

	public ProductType getType() {
		return type;
	}

	/**
	 * Applies only the keys present in params and leaves every other field untouched. amount is
	 * read as a float and bought and allow_replace as booleans.
	 */
	public void updateData(Bundle params) {
		if (params.containsKey("amount")) {
			amount = params.getFloat("amount");
		}

        if (params.containsKey("allow_replace")) {
            allow_replace = params.getBoolean("allow_replace");
        }

		if (params.containsKey("name")) {
			name = params.getString("name");
		}

		if (params.containsKey("bought")) {
			bought = params.getBoolean("bought");
		}

		if (params.containsKey("notes")) {
			notes = params.getString("notes", "");
		}

		if (params.containsKey("attributes")) {
			// Each token is "entryAttributeId,optionId", tokens separated by ':'
			String[] tokens = params.getString("attributes").split(":");
			for (String s: tokens) {
				String[] parts = s.split(",");
				if (parts.length == 2) {
					int entry_attr_id = Integer.parseInt(parts[0]);
					int option_id = Integer.parseInt(parts[1]);
					// For each token, finds the entry attribute with that id and selects the
					// option with the given id. Unknown ids, and tokens that do not split into
					// exactly two parts, are ignored; a non-numeric part throws
					// NumberFormatException.
					for (EntryAttribute attr: entry_attributes) {
						if (attr.id == entry_attr_id) {
							for (EntryAttributeOption option: attr.options) {
								if (option.id == option_id) {
									try {
										// The option is cloned, so the selected option is a
										// separate object from the one in the options list. The
										// break leaves only the option loop.
										attr.selected_option = option.clone();
									} catch (CloneNotSupportedException ex) {
										;
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	public void setCImages(ArrayList<String> imageIds) { this.cImages = imageIds; }

    public ArrayList<String> getCImages() { return cImages; }
	
	public void setOfferedProductImage(String offeredImage) throws JSONException {
		this.offeredImage = offeredImage;
	}

	public String getOfferedProductImage() {
		return offeredImage;
	}

	public void setOfferedProductImageWithLabels(String offeredImage) throws JSONException {
		this.offeredImageWithLabels = offeredImage;
	}

	public String getOfferedProductImageWithLabels() {
		return offeredImageWithLabels;
	}

    public void setOfferedProductLabel( int label ) throws JSONException {
        this.label = label;
    }

    public int getOfferedProductLabel() {
        return this.label;
    }
	
	public void setOfferedProductDiscount( int discount ) throws JSONException {
		offeredProductDiscount = discount;
	}

	public int getOfferedProductDiscount() {
		return offeredProductDiscount;
	}
	
	public void setOfferedProductStartTime(String time) throws JSONException {
		offeredStartTime = time;
	}

	public String getOfferedProductStartTime() {
		return offeredStartTime;
	}

	public void setOfferedProductEndTime(String time) throws JSONException {
		offeredEndTime = time;
	}

	public String getOfferedProductEndTime() {
		return offeredEndTime;
	}
	
	public void setHazards( JSONArray hazardsArray ) throws JSONException {
		hazards = parsePhrases(hazardsArray);	
	}
	
	public void setPrecautions( JSONArray precautionsArray ) throws JSONException {
		precautions = parsePhrases(precautionsArray);
	}

	public String getHazards() {
        return processArray(hazards);
	}

	public String getPrecautions() {
        return processArray(precautions);
	}

    /**
     * Returns null for an empty array, so getHazards and getPrecautions then return null.
     * Otherwise each name gets a trailing space and processArray joins them back to back.
     */
    private ArrayList<String> parsePhrases(JSONArray phraseArray) throws JSONException {
        ArrayList<String> list = null;
        if( phraseArray.length() != 0 ) {
            list = new ArrayList<>();
            for(int i =0;i<phraseArray.length();i++ ) {
                JSONObject jObj = phraseArray.getJSONObject(i);
                list.add(jObj.getString("name") + " ");
            }
        }
        return list;
    }
    
    public void setDistributors( JSONArray distributors ) throws JSONException {
        this.distributors = parseContactInfo(distributors);
	}

    public void setProducers( JSONArray producers ) throws JSONException {
        this.producers = parseContactInfo(producers);
	}

    public void setManufacturers( JSONArray manufacturers ) throws JSONException {
        this.manufacturers = parseContactInfo(manufacturers);
	}

    public String getDistributors() {
        return processArray(this.distributors);
	}

    /**
     * Concatenates the strings with no separator. A null list gives null and an empty list gives
     * "".
     */
    private String processArray(ArrayList<String> array) {
        String s = null;
        if (array != null) {
            s = "";
            for (int i = 0, len = array.size(); i < len; ++i)
                s += array.get(i);
        }

        return s;
    }
    public String getManufacturers() {
        return processArray(manufacturers);
    }

    public String getProducers() {
        return processArray(producers);
	}

	/**
	 * Builds one text block per contact: the required name, then each optional address part
	 * appended by textAdd. Every element must be an object with a name.
	 */
	private ArrayList<String> parseContactInfo(JSONArray data) throws JSONException {
		ArrayList<String> list = new ArrayList<>();
		for(int i = 0; i < data.length(); i++){
			String textProc = "";
			JSONObject manufacturer  = data.getJSONObject(i);
			textProc += manufacturer.getString("name");
			textProc += textAdd(manufacturer, "recipient_name");
			textProc += textAdd(manufacturer, "address_1");
			textProc += textAdd(manufacturer, "address_2");
			textProc += textAdd(manufacturer, "post_code");
			textProc += textAdd(manufacturer, "town");
			textProc += textAdd(manufacturer, "region");
			textProc += textAdd(manufacturer, "country");
			list.add(textProc);
		}
		return list;
	}

	private String textAdd(JSONObject manufacturer, String string) throws JSONException {
		if (manufacturer.has(string)) {
            final String value = manufacturer.getString(string);
			if (!value.equals("null") && !value.trim().equals("")) {
				// Parts that are missing, blank or the text "null" are dropped. The town follows
				// the previous part after a space, so post code and town share a line; every other
				// part starts a new line.
				return string.equalsIgnoreCase("town") ? " " + value : "\n" + value;
			}
		}
		return "";
	}

	public void setEntryAttributes(List<EntryAttribute> attributes) {
		entry_attributes = attributes;
	}

	public List<EntryAttribute> getEntryAttributes() {
		return entry_attributes;
	}

	/**
	 * entry_attributes starts as an empty list, and setEntryAttributes from the JSON path never
	 * passes null.
	 */
	public boolean hasEntryAttributes() {
		return entry_attributes.size() > 0;
	}

	/**
	 * Lists "label: option name" only for attributes with a selected option, joined by newlines
	 * through Util.arrayJoin.
	 */
	public String getDisplayableEntryAttributes() {
		List<String> b = new ArrayList<String>();
		for (EntryAttribute attr: entry_attributes) {
			if (attr.selected_option != null) {
				b.add(attr.label + ": " + attr.selected_option.name);
			}
		}

		return Util.arrayJoin("\n", b);
	}

	public String getMarketingText() {
		return marketing_text;
	}

	public void setMarketingText(String text) {
		marketing_text = text;
	}

	public List<Attribute> getVariantAttributes() {
		return variant_attributes;
	}

	/**
	 * Overload that sets the variant attribute list, not the raw attributes string set by
	 * setAttributes(String).
	 */
	public void setAttributes(List<Attribute> attributes) {
		variant_attributes = attributes;
	}

	/**
	 * Runs only while no variant attributes are stored, so a second call keeps the first set.
	 * product_attributes is required, and name and value default to "".
	 */
	public void parseVariantFromJson(JSONObject variant) throws Exception {
		if (getVariantAttributes().size() == 0) {
			marketing_text = variant.optString("marketing_text");

			JSONArray attributes_json = variant.getJSONArray("product_attributes");
			variant_attributes = new ArrayList<Attribute>(attributes_json.length());
			for (int i=0; i<attributes_json.length(); i++) {
				JSONObject o = attributes_json.getJSONObject(i);

				Attribute attr = new Attribute();
				attr.name = o.optString("name", "");
				attr.value = o.optString("value", "");

				variant_attributes.add(attr);
			}
		}
	}

    public List<Attribute> getCharacteristicsAttributes() {
        return entry_characteristics;
    }

    public void setCharacteristicsAttributes(ArrayList<Attribute> attributes) {
        entry_characteristics = attributes;
    }

    public List<Attribute> getAllergensAttributes() {
        return entry_allergens;
    }

    public void setAllergensAttributes(ArrayList<Attribute> attributes) {
        entry_allergens = attributes;
    }

    public List<Attribute> getNutrientsAttributes() {
        return entry_nutrients;
    }

    public void setNutrientsAttributes(ArrayList<Attribute> attributes) {
        entry_nutrients = attributes;
    }

    public List<Attribute> getVitaminsAttributes() {
        return entry_vitamins;
    }

    public void setVitaminsAttributes(ArrayList<Attribute> attributes) {
        entry_vitamins = attributes;
    }

    /**
     * True when any temperature, weight or size unit is non-empty; the numeric fields are not
     * checked.
     */
    public boolean hasProperties() {
        return !temperature_unit.isEmpty() ||
                !gross_weight_unit.isEmpty() ||
                !net_weight_unit.isEmpty() ||
                !height_unit.isEmpty() ||
                !width_unit.isEmpty() ||
                !depth_unit.isEmpty();
    }

    /**
     * Parses one attribute array into Attribute objects and stores it in the list named by type.
     * Each of the four handled types overwrites the formatted amount with its own key: percentage,
     * containment_level, amount_g or amount. A type outside these four builds the list but stores
     * it nowhere.
     */
    public void parseAttributeArrayFromJson(JSONObject entry, String type) throws Exception {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        JSONArray attributes_json = entry.getJSONArray(type);
        ArrayList<Attribute> arrayHolder = new ArrayList<Attribute>(attributes_json.length());

        for (int i=0; i<attributes_json.length(); i++) {
            JSONObject o = attributes_json.getJSONObject(i);
            Attribute attr = new Attribute();
            attr.name = o.optString("name", "");
            attr.identifier = o.optString("gdsn_code", "");
            String amountUnit = o.optString("amount_unit", "");
            // Unit codes "me" and "mc" are shown as "mg" and "µg"; other codes pass through
            // unchanged.
            if (amountUnit.equalsIgnoreCase("me")) {
                amountUnit = "mg";
            }
            if (amountUnit.equalsIgnoreCase("mc")) {
                amountUnit = "\u00B5g";
            }
            attr.unit = amountUnit;
            // "#.##" keeps at most two decimals, so 2.456 becomes "2.46" and 3.0 becomes "3".
            attr.value = decimalFormat.format(o.optDouble("amount"));
            if (type.equalsIgnoreCase("entry_characteristics")) {
                attr.value = "" + o.optInt("percentage");
            }
            if (type.equalsIgnoreCase("entry_allergens")) {
                attr.value = o.optString("containment_level");
            }
            if (type.equalsIgnoreCase("entry_nutrients")) {
                attr.value = o.optString("amount_g");
            }
            if (type.equalsIgnoreCase("entry_vitamins")) {
                attr.value = o.optString("amount");
            }
            arrayHolder.add(attr);
        }

        if (type.equalsIgnoreCase("entry_vitamins")) {
            setVitaminsAttributes(arrayHolder);
        }
        if (type.equalsIgnoreCase("entry_characteristics")) {
            setCharacteristicsAttributes(arrayHolder);
        }
        if (type.equalsIgnoreCase("entry_allergens")) {
            setAllergensAttributes(arrayHolder);
        }
        if (type.equalsIgnoreCase("entry_nutrients")) {
            setNutrientsAttributes(arrayHolder);
        }
    }

    public ArrayList<String> getNutritionalPropertiesAttributes() {
        return entry_nutritional_properties;
    }

    public void setNutritionalPropertiesAttributes(ArrayList<String> attributes) {
        entry_nutritional_properties = attributes;
    }

    /**
     * Keeps only each element's name, defaulting to "". Only the two known types store the list;
     * any other type leaves the fields unchanged.
     */
    public void parseEntryToStringArrayFromJson(JSONObject entry, String type) throws Exception {
        JSONArray attributes_json = entry.getJSONArray(type);
        ArrayList<String> arrayHolder = new ArrayList<String>(attributes_json.length());

        for (int i=0; i<attributes_json.length(); i++) {
            JSONObject o = attributes_json.getJSONObject(i);
            String name = o.optString("name", "");
            arrayHolder.add(name);
        }

        if (type.equalsIgnoreCase("entry_nutritional_properties")) {
            setNutritionalPropertiesAttributes(arrayHolder);
        }
        if (type.equalsIgnoreCase("entry_additives")) {
            setEntryAdditivesAttributes(arrayHolder);
        }
    }

    public ArrayList<String> getEntryAdditivesAttributes() {
        return entry_additives;
    }

    public void setEntryAdditivesAttributes(ArrayList<String> attributes) {
        entry_additives = attributes;
    }

    public String getGpcCategory() {
        return gpc_category;
    }

    public void setGpcCategory(String attributes) {
        gpc_category = attributes;
    }

    public String getPackagingType() {
        return packaging_type;
    }

    public void setPackagingType(String attributes) {
        packaging_type = attributes;
    }

    public String getPackagingRecycling() {
        return packaging_recycling;
    }

    public void setPackagingRecycling(String attributes) {
        packaging_recycling = attributes;
    }

    public int getTempStorageMax() {
        return temperature_storage_max;
    }

    public void setTempStorageMax(int temp) {
        temperature_storage_max = temp;
    }

	public int getTempStorageMin() {
		return temperature_storage_min;
	}

	public void setTempStorageMin(int temp) {
		temperature_storage_min = temp;
	}

	public int getTempToleranceMax() { return temperature_tolerance_max; }

	public void setTempToleranceMax(int temp) {
		temperature_tolerance_max = temp;
	}

	public int getTempToleranceMin() { return temperature_tolerance_min; }

	public void setTempToleranceMin(int temp) {
		temperature_tolerance_min = temp;
	}

	public String getTempUnit() {
		return temperature_unit;
	}

	public void setTempUnit(String unit) {
		// "CE" in any case becomes the degree Celsius sign; any other unit is stored as given, and
		// a null unit throws.
		temperature_unit = unit.equalsIgnoreCase("CE") ? "\u2103" : unit;
	}

	public int getGrossWeight() { return gross_weight; }

	public void setGrossWeight(int weight) { gross_weight = weight; }

	public String getGrossWeightUnit() { return gross_weight_unit; }

	public void setGrossWeightUnit(String unit) { gross_weight_unit = unit; }

	public int getNetWeight() { return net_weight; }

	public void setNetWeight(int weight) { net_weight = weight; }

	public String getNetWeightUnit() { return net_weight_unit; }

	public void setNetWeightUnit(String unit) { net_weight_unit = unit; }

	public int getHeight() { return height; }

	public void setHeight(int size) { height = size; }

	public String getHeightUnit() { return height_unit; }

	public void setHeightUnit(String unit) { height_unit = unit; }

	public int getWidth() { return width; }

	public void setWidth(int size) { width = size; }

	public String getWidthUnit() { return width_unit; }

	public void setWidthUnit(String size) { width_unit = size; }

	public int getDepth() { return depth; }

	public void setDepth(int size) { depth = size; }

	public String getDepthUnit() { return depth_unit; }

	public void setDepthUnit(String unit) { depth_unit = unit; }

    public boolean isInSelection() {
        return in_selection;
    }

    public void setInSelection(boolean in_selection) {
        this.in_selection = in_selection;
    }

    public boolean isOrderable() {
		return orderable;
	}

	public void setOrderable(boolean orderable) {
		this.orderable = orderable;
	}

	public boolean isDeliverable() {
		return deliverable;
	}

	public void setDeliverable(boolean deliverable) {
		this.deliverable = deliverable;
	}

	public float getUnit_price() {
		return unit_price;
	}

	public void setUnit_price(float unit_price) {
		this.unit_price = unit_price;
	}

	public void setTotalPrice(float total_price) {
		this.total_price = total_price;
	}

	/**
	 * Sets the user-item flag and forces quantity 1, with unit_name and sales_unit_name taken from
	 * the sale_unit string resource. The sales unit is upper-cased.
	 */
	public void setUserItem( boolean val, Context context ) {
		this.user_item = val;
		this.quantity = 1.f;
		this.unit_name = context.getString(R.string.sale_unit);
		this.sales_unit_name = context.getString(R.string.sale_unit).toUpperCase();
	}

    public boolean isUserItem() {
    	return this.user_item;
	}

	/**
	 * Zeroes the amount and clears the id, so totals become 0 and getId returns null.
	 */
	public void setRemoved() {
		this.amount = 0;
		this.id = null;
	}

	protected boolean user_item;
	
	/**
	 * Returns the nutrient keys that parseFromJson looks for, and in what order. The rimi flavors
	 * use one fixed list and all other flavors use the second.
	 */
	private static String[] getNutritionArray() {
		if ("rimi_release".contentEquals(BuildConfig.FLAVOR) || "rimi_development".contentEquals(BuildConfig.FLAVOR)) {
			return new String[] { "kcal", "kj", "fat", "fat_saturated", "fat_monounsaturated", "fat_polyunsaturated", "carbohydrate", "sugar", "polyols", "starch", "fiber", "protein", "sodium" };
		} else {
			return new String[] { "kcal", "kj", "fiber", "protein", "sodium", "salt_percentage", "fat_percentage", "carbohydrate", "sugar", "lactose", "fat", "fat_saturated", "fat_nonsaturated" };
		}
	}

	/**
	 * An original price of 0 means no discount and gives an empty string. Otherwise the percentage
	 * compares the deposit-free price with the deposit-free original. For example, 1.50 against
	 * 2.00 with no deposit gives 25, shown as "-25%" after Util.cutDecimalsFloor drops the
	 * decimals.
	 */
	public String getDisplayableDiscount() {
		if (getPrice_without_discount() == 0) {
			return "";
		}
		else {
			final float discount = 100.0f * (1.0f - ( getPrice_without_deposit() / getPriceWithoutDiscountWithoutDeposit() ));
			final int d = Util.cutDecimalsFloor(Float.toString(discount), 0);
			return "-" + d + "%";
		}
	}

	/**
	 * One nutrient value with its display unit. parseFromJson sets only name, amount and unit;
	 * gda, order and RI keep their defaults unless other code sets them.
	 */
	public class Nutrition {
		public float amount;
		public String name;
		public String unit;
		public float gda;
		public float RI = -1.0f;
		public int order;
		
		/**
		 * Chooses which nutrients show a daily-value share. The rimi flavors, the ee flavors and
		 * all others each use a different fixed name list, compared case-insensitively.
		 */
		public boolean hasGDA() {
			if ("rimi_release".contentEquals(BuildConfig.FLAVOR) || "rimi_development".contentEquals(BuildConfig.FLAVOR)) {
				return name.equalsIgnoreCase("kcal") || name.equalsIgnoreCase("fat") || name.equalsIgnoreCase("fat_saturated") ||
						name.equalsIgnoreCase("carbohydrate") || name.equalsIgnoreCase("sugar") || name.equalsIgnoreCase("protein") ||
						name.equalsIgnoreCase("sodium");
			} else if ("ee_release".contentEquals(BuildConfig.FLAVOR) || "ee_development".contentEquals(BuildConfig.FLAVOR)) {
				return name.equalsIgnoreCase("kcal") || name.equalsIgnoreCase("fat") || name.equalsIgnoreCase("fat_saturated") ||
						   name.equalsIgnoreCase("carbohydrate") || name.equalsIgnoreCase("sugar") || name.equalsIgnoreCase("protein") ||
						   name.equalsIgnoreCase("salt_percentage");
			} else {
				return name.equalsIgnoreCase("kcal") || name.equalsIgnoreCase("protein") || name.equalsIgnoreCase("fiber") ||
						name.equalsIgnoreCase("carbohydrate") || name.equalsIgnoreCase("sugar") || name.equalsIgnoreCase("fat");
			}
		}
		
		/**
		 * Returns amount divided by a flavor-specific reference value. For example, 500 kcal over
		 * 2000 gives 0.25. Names without a reference value return 0.
		 */
		public float getGDA() {
			if ("ee_release".contentEquals(BuildConfig.FLAVOR) || "ee_development".contentEquals(BuildConfig.FLAVOR)) {
				if (name.equalsIgnoreCase("kcal")) {
					return amount / 2000.f;
				} else if (name.equalsIgnoreCase("protein")) {
					return amount / 50.f;
				} else if (name.equalsIgnoreCase("fat_saturated")) {
					return amount / 20.f;
				} else if (name.equalsIgnoreCase("carbohydrate")) {
					return amount / 260.f;
				} else if (name.equalsIgnoreCase("sugar")) {
					return amount / 90.f;
				} else if (name.equalsIgnoreCase("fat")) {
					return amount / 70.f;
				} else if (name.equalsIgnoreCase("salt_percentage")) {
					return amount / 6.f;
				}
			} else {
				if (name.equalsIgnoreCase("kcal")) {
					return amount / 2000.f;
				} else if (name.equalsIgnoreCase("protein")) {
					return amount / 45.f;
				} else if (name.equalsIgnoreCase("fiber")) {
					return amount / 24.f;
				} else if (name.equalsIgnoreCase("carbohydrate")) {
					return amount / 230.f;
				} else if (name.equalsIgnoreCase("sugar")) {
					return amount / 120.f;
				} else if (name.equalsIgnoreCase("fat")) {
					return amount / 70.f;
				}
			}
			return 0;
		}
	}

    public class WarningPictogram {
        public String name;
        public String imageName;
    }

	/**
	 * Generic name/value pair used for variant attributes and for the characteristics, allergens,
	 * nutrients and vitamins lists.
	 */
	public class Attribute {
		public String name;
		public String value;
		public String identifier;
		public String unit;
		public String percentage;
		public int order;
	}

	/**
	 * A selectable attribute of the entry with its possible options. selected_option stays null
	 * until updateData matches an option id.
	 */
	public class EntryAttribute {
		public int id = 0;
		public int attr_id = 0;
		public int order = 0;
		public String name = "";
		public String label = "";
		public List<EntryAttributeOption> options = new ArrayList<EntryAttributeOption>();
		public EntryAttributeOption selected_option = null;
	}

	/**
	 * Cloneable so updateData can store a copy of the chosen option as selected_option instead of
	 * the list element itself.
	 */
	public class EntryAttributeOption  implements Cloneable {
		public int id;
		public int order;
		public String name;

		@Override
		public EntryAttributeOption clone() throws CloneNotSupportedException  {
			return (EntryAttributeOption)super.clone();
		}
	}

}
