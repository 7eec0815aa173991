/*
 * Holds one store's details and builds it from a store JSON object in parseJson, from a wrapper
 * holding only a guid and opening times, or from a CheckoutStore. Services, ratings, images and
 * opening times are inner-class instances created through the store object and collected into
 * lists that the constructor starts empty. Display helpers combine these fields with AppConfig to
 * build image URLs, pick the opening-time text for a day index and look up localized strings by
 * resource-name convention. The values -9999 and -1 mark a missing cooperative group and tenant.
 */
package foodie.mock.foodie4mock.models;

import android.content.Context;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.checkout.CheckoutStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreItem {
    private String name, address, street_address, post_code,post_area, guid, url, phone, logo_guid, chain_name, distance, country, pickup_id,
            pickup_phone,pickup_url, city;
    private double lat, lon, pickup_lon, pickup_lat;
    private List<OpenTime> openTimes;
    private List<String> pickup_instructions;
    private List<Service> services;
    private List<Rating> ratings;
    private List<Image> images;
    /**
     * favorite, deliverable, pick_and_go, searchable and prices all start false; parseJson sets
     * every one of them except favorite.
     */
    private boolean favorite = false, deliverable,pick_and_go, searchable,prices;
    private long assortment_group_id;
    /**
     * -9999 means no cooperative group. Both this initializer and the no-arg constructor set it,
     * and parseJson keeps it when neither the flat key nor the nested object is present.
     */
    private int cooperative_group_id = -9999;
    private boolean uses_postkeeper,hideTime = false;
    /**
     * -1 means no tenant; parseJson falls back to the same value when tenant_id is absent.
     */
    private int tenant_id = -1;
    /**
     * parseJson does not read either payment flag, so both stay true unless their setters are
     * called.
     */
    private boolean onlinePaymentAvailable = true;
    private boolean deliveryPaymentAvailable = true;

    public boolean isOnlinePaymentAvailable() {
        return onlinePaymentAvailable;
    }

    public void setOnlinePaymentAvailable(boolean onlinePaymentAvailable) {
        this.onlinePaymentAvailable = onlinePaymentAvailable;
    }

    public boolean isDeliveryPaymentAvailable() {
        return deliveryPaymentAvailable;
    }

    public void setDeliveryPaymentAvailable(boolean deliveryPaymentAvailable) {
        this.deliveryPaymentAvailable = deliveryPaymentAvailable;
    }

    /**
     * Every list starts empty and chain_name and country start as empty strings.
     * getFormattedChainName and getLanguage call methods on those two strings without a null
     * check, so they depend on these defaults.
     */
    public StoreItem() {
        chain_name = "";
        pickup_instructions = new ArrayList<String>();
        openTimes = new ArrayList<OpenTime>();
        services = new ArrayList<Service>();
        ratings = new ArrayList<Rating>();
        images = new ArrayList<Image>();
        favorite = false;
        country = "";
        cooperative_group_id = -9999;
        hideTime = false;
        tenant_id = -1;
    }

    // Import entry fields from CheckoutStore object.
    public StoreItem(CheckoutStore store) {
        // this() runs first so the lists and sentinel defaults exist. Only six fields are copied,
        // and the checkout store's street_address goes into address, not street_address.
        // Coordinates stay 0.
        this();
        this.name = store.name;
        this.guid = store.guid;
        this.chain_name = store.chainName;
        this.address = store.street_address;
        this.phone = store.phone;
        this.logo_guid = store.logoGuid;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public boolean isDeliverable() {
        return deliverable;
    }

    public void setDeliverable(boolean deliverable) {
        this.deliverable = deliverable;
    }

    public boolean isPickAndGo() {
        return pick_and_go;
    }

    public void setPickAndGo(boolean pick_and_go) {
        this.pick_and_go = pick_and_go;
    }

    public String getStreet_address() {
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    public String getPostCode() {
        return post_code;
    }

    public void setPostCode(String post_code) {
        this.post_code = post_code;
    }

    public String getPostArea() {
        return post_area;
    }

    public void setPostArea(String post_area) {
        this.post_area = post_area;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public boolean isUses_postkeeper() {
        return uses_postkeeper;
    }

    public void setUses_postkeeper(boolean uses_postkeeper) {
        this.uses_postkeeper = uses_postkeeper;
    }

    public long getAssortment_group_id() {
        return assortment_group_id;
    }

    public void setAssortment_group_id(long assortment_group_id) {
        this.assortment_group_id = assortment_group_id;
    }

    public String getChainName() {
        return chain_name;
    }

    public void setChainName(String chainName) {
        this.chain_name = chainName;
    }

    public boolean isPrices() {
        return prices;
    }

    /**
     * Setter for hideTime, which isHideOpenTime reads back; this class only stores the flag.
     */
    public void hideOpenTime(boolean status) {
        this.hideTime = status;
    }

    public boolean isHideOpenTime() {
        return hideTime;
    }

    public void setPrices(boolean prices) {
        this.prices = prices;
    }

    public String getLogo_guid() {
        return logo_guid;
    }

    public void setLogo_guid(String logo_guid) {
        this.logo_guid = logo_guid;
    }

    /**
     * With STORE_LOGO_PATH_NO_SIZE_IN_URL enabled, the size is left out: <domain>/images/<guid>.
     * Otherwise target is the fixed text "ee_release", so the first branch is always taken: size
     * "small" and guid "abc" give <domain>/images/small/abc.
     */
    public String getLogoImageURL(String size) {
        String IMAGE_DOMAIN = AppConfig.getInstance().getImageDomain();
        String target = "ee_release".toLowerCase();

        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.STORE_LOGO_PATH_NO_SIZE_IN_URL)) {
            return IMAGE_DOMAIN + "/images/" + logo_guid;
        } else {
            return (!target.contentEquals("fi_release") && !target.contentEquals("fi_development"))
                    ? IMAGE_DOMAIN + "/images/" + size + "/" + logo_guid
                    : IMAGE_DOMAIN + "/media/images/" + size + "/" + logo_guid;
        }
    }

    /**
     * Uses only the first image whose type is "marketing", compared ignoring case. It returns null
     * when there is none, so callers must handle null. Unlike the logo URL, it appends ".png".
     */
    public String getStoreImageUrl(String size) {
        String image_guid = null;

        String IMAGE_DOMAIN = AppConfig.getInstance().getImageDomain();
        if (images != null) {
            for (Image i : images) {
                if (i.type.equalsIgnoreCase("marketing")) {
                    image_guid = i.guid;
                    break;
                }
            }
        }

        if (image_guid != null) {
            String target = "ee_release".toLowerCase();
            // target is the same fixed text, so this condition is always true and the "/images/"
            // path is used.
            if (!target.contentEquals("fi_release") && !target.contentEquals("fi_development")) {
                image_guid = IMAGE_DOMAIN + "/images/" + size + "/" + image_guid + ".png";
            } else {
                image_guid = IMAGE_DOMAIN + "/media/images/" + size + "/" + image_guid + ".png";
            }
        }
        return image_guid;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getUrl() {
        return url;
    }

    public List<OpenTime> getOpenTimes() {
        return openTimes;
    }

    public void addOpenTime(OpenTime openTime) {
        if (openTimes == null) {
            openTimes = new ArrayList<OpenTime>();
        }
        openTimes.add(openTime);
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public List<Rating> getRatings() {
        return ratings;
    }

    public void setRatings(List<Rating> ratings) {
        this.ratings = ratings;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Example "Big Väli-Shop's": the hyphen becomes an underscore ("Big Väli_Shop's"), the
     * apostrophe is removed, ä becomes a, spaces are removed ("BigVali_Shops"), then the text is
     * lowercased to "bigvali_shops". An uppercase Ä is lowercased only after the ä replacement, so
     * it stays as ä.
     */
    public String getFormattedChainName() {
        return chain_name.replace("-", "_").replace("'", "").replace("ä", "a").replace(" ", "").toLowerCase();
    }

    /**
     * today is an index into openTimes in parse order, and an index out of range throws
     * IndexOutOfBoundsException. Returns null when the list is empty, and the localized
     * store_closed text for a closed day.
     */
    public CharSequence getDisplayableOpeningTime(int today, Context ctx) throws Exception {

        CharSequence openclosetime = null;

        if (openTimes != null && openTimes.size() > 0) {
            OpenTime current = openTimes.get(today);

            if (current.isOpen) {
                String open, close;
                open = Util.format_time(current.open, false, true);
                close = Util.format_time(current.close, false, true);

                // Every operand is a literal and the last comparison matches, so the kk:mm
                // formatting always replaces the Util.format_time results. kk counts hours 1–24,
                // so midnight prints as 24:00.
                if ("ee_release".contentEquals("prismalv_development") || "ee_release".contentEquals("prismalv_release") || "ee_release".contentEquals("prismalt_development") || "ee_release".contentEquals("prismalt_release") ||
                          "ee_release".contentEquals("ee_development")   || "ee_release".contentEquals("ee_release")){
                    SimpleDateFormat simpDate = new SimpleDateFormat("kk:mm");
                    open = simpDate.format(current.open);
                    close = simpDate.format(current.close);
                }

                // Identical open and close texts are shown as round-the-clock: midnight to
                // midnight gives "24:00" twice, which becomes "24h". 08:00 to 21:00 gives "08:00 -
                // 21:00".
                if (open.equals(close)) {
                    openclosetime = "24h";
                } else {
                    openclosetime = open + " - " + close;
                }
            } else {
                openclosetime = ctx.getText(R.string.store_closed);
            }
        }
        return openclosetime;
    }

    /**
     * name, prices, guid and assortment_group_id are required, and a missing one throws
     * JSONException. Other keys fall back to defaults. When an array key is absent, the empty list
     * from the constructor is kept.
     */
    public static StoreItem parseJson(JSONObject entry) throws Exception {
        StoreItem objItem = new StoreItem();
        objItem.setName(entry.getString("name"));
        objItem.setAddress(entry.has("address") ? entry.getString("address") : "");
        objItem.setPhone(entry.has("phone") ? entry.getString("phone") : "");
        // lat and lon are read in their string form and parsed, so a non-numeric value throws
        // NumberFormatException; a missing key gives 0.
        objItem.setLat(entry.has("lat") ? Double.parseDouble(entry.getString("lat")) : 0);
        objItem.setLon(entry.has("lon") ? Double.parseDouble(entry.getString("lon")) : 0);
        objItem.setTenant_id(entry.has("tenant_id") ? entry.getInt("tenant_id") : -1);

        // Use the server-sent distance if provided
        if (entry.has("distance")) {
            objItem.setDistance(entry.getString("distance"));
        }

        objItem.setCountry(entry.optString("country", ""));
        objItem.setDeliverable(entry.optBoolean("deliverable", false));
        objItem.setPickAndGo(entry.optBoolean("pick_and_go", false));
        objItem.setSearchable(entry.optBoolean("searchable", false));
        objItem.setStreet_address(entry.optString("street_address", ""));
        // A missing post code or post area becomes null, while a missing street address or chain
        // name becomes an empty string.
        objItem.setPostCode(entry.has("post_code") ? entry.getString("post_code") : null);
        objItem.setPostArea(entry.has("post_area") ? entry.getString("post_area") : null);
        objItem.setChainName(entry.optString("chain_name", ""));
        // Only a value whose string form is exactly "true" sets prices; any other value, such as
        // "1", leaves it false.
        objItem.setPrices(entry.getString("prices").contentEquals("true"));

        // Option: there might be store without logo picture
        if (entry.has("logo_guid")) {
            objItem.setLogo_guid(entry.getString("logo_guid"));
        }

        objItem.setGuid(entry.getString("guid"));
        objItem.setAssortment_group_id(entry.getLong("assortment_group_id"));

        // optInt keeps the -9999 default when the key is absent. A nested
        // cooperative_group id below takes precedence.
        objItem.setCooperativeGroupId(entry.optInt("cooperative_group_id", -9999));

        JSONObject coop = entry.optJSONObject("cooperative_group");
        if (coop != null) {
            objItem.setCooperativeGroupId(coop.getInt("id"));
        }

        if (entry.has("opening_times")) {
            parseOpeningTimeJson(entry.getJSONArray("opening_times"), objItem);
        }

        if (entry.has("services")) {
            JSONArray services = entry.getJSONArray("services");
            // Each Service is created through objItem.new, which binds it to this store instance.
            List<StoreItem.Service> storeServices = new ArrayList<StoreItem.Service>(services.length());

            for (int i = 0, len = services.length(); i < len; ++i) {
                Service service = objItem.new Service();

                // Each element of the services array is a plain name string. getIconURL and
                // getLocalizedResource later build on that name.
                service.name = services.getString(i);
                storeServices.add(service);
            }

            objItem.setServices(storeServices);
        }

        if (entry.has("ratings")) {
            JSONArray ratings = entry.getJSONArray("ratings");
            List<Rating> storeRatings = new ArrayList<Rating>(ratings.length());

            // ordinal, votes and category are required in every rating object. rating is read as
            // text and parsed as a float, so a malformed value throws NumberFormatException.
            for (int i = 0, len = ratings.length(); i < len; ++i) {
                Rating rating = objItem.new Rating();
                JSONObject o = ratings.getJSONObject(i);

                rating.ordinal = o.getInt("ordinal");
                rating.rating = Float.parseFloat(o.getString("rating"));
                rating.votes = o.getInt("votes");
                rating.category = o.getString("category");

                storeRatings.add(rating);
            }

            objItem.setRatings(storeRatings);
        }

        if (entry.has("images")) {
            JSONArray images = entry.getJSONArray("images");
            List<Image> storeImages = new ArrayList<Image>(images.length());


            // type and guid are required for every image; getStoreImageUrl later matches on type
            // and uses guid.
            for (int i = 0, len = images.length(); i < len; ++i) {
                Image img = objItem.new Image();
                JSONObject o = images.getJSONObject(i);
                img.ordinal = o.getInt("ordinal");
                img.type = o.getString("type");
                img.guid = o.getString("guid");

                storeImages.add(img);
            }

            objItem.setImages(storeImages);
        }

        return objItem;
    }

    /**
     * Appends one OpenTime per element, in array order, so an element's position is the today
     * index used by getDisplayableOpeningTime. Calling this twice on the same store appends a
     * second copy. A closed entry leaves day, open and close null. An entry whose closed value is
     * absent or false must carry day, open and close.
     */
    public static void parseOpeningTimeJson(JSONArray openingTimes, StoreItem store) throws Exception {

        for (int i = 0; i < openingTimes.length(); i++) {
            JSONObject o = openingTimes.getJSONObject(i);
            OpenTime otime = store.new OpenTime();

            if (o.has("closed") && o.getBoolean("closed")) {
                otime.isOpen = false;
            } else {
                otime.day = Util.parse_time(o.getString("day"));
                otime.open = Util.parse_time(o.getString("open"));
                otime.close = Util.parse_time(o.getString("close"));
                otime.isOpen = true;
            }

            store.addOpenTime(otime);
        }
    }

    /**
     * Expects a wrapper of the form {"Store": {...}}. The result carries only the guid and the
     * opening times; every other field keeps its constructor default.
     */
    public static StoreItem parseOpeningTimeStoreJson(JSONObject openingTimeStore) throws Exception {
        StoreItem objItem = new StoreItem();
        JSONObject store = openingTimeStore.getJSONObject("Store");
        JSONArray opening_times = store.getJSONArray("opening_times");

        objItem.setGuid(store.getString("guid"));

        parseOpeningTimeJson(opening_times, objItem);

        return objItem;
    }

    // Store service name with its icon URL and localized label
    public class Service {
        public String name;

        public String getIconURL(String size) {
            return AppConfig.getInstance().getServicesImagePath(size, name);
        }

        /**
         * The resource name is "service_" plus the name with hyphens turned into underscores, so
         * "home-delivery" looks up service_home_delivery. getIdentifier returns 0 when no such
         * string exists, and a null name also yields 0.
         */
        public int getLocalizedResource(Context ctx) {
            return (name != null) ?
                    ctx.getResources().getIdentifier("service_" + name.replace("-", "_"), "string",
                            ctx.getPackageName()) : 0;
        }

        public CharSequence getLocalized(Context ctx) {
            int id = getLocalizedResource(ctx);

            // Resource ids are positive, so 0 from a failed lookup gives empty text instead of an
            // exception.
            return (id > 0) ? ctx.getText(id) : "";
        }
    }

    // Store image with its ordinal, type and guid
    public class Image {
        public int ordinal;
        public String type, guid;
    }

    // Nested class to contain the store rating descriptions in different languages
    public class Rating {
        public int ordinal, votes;
        public float rating;
        public String category;

        /**
         * Same convention as Service, with the "rating_" prefix applied to the category.
         */
        public int getLocalizedResource(Context ctx) {
            return (category != null) ? ctx.getResources().getIdentifier("rating_" + category.replace("-", "_"), "string",
                    ctx.getPackageName()) : 0;
        }

        public CharSequence getLocalized(Context ctx) {
            int id = getLocalizedResource(ctx);

            return (id > 0) ? ctx.getText(id) : "";
        }

        /**
         * Tries the category-specific string first, then the generic one: category "food-quality"
         * with point 3 looks up rating_food_quality_3, then rating_text_3. If neither exists,
         * getText(0) throws Resources.NotFoundException. Unlike getLocalizedResource, a null
         * category throws NullPointerException here.
         */
        public CharSequence getRatingDesc(int point, Context ctx){
            int idRat = ctx.getResources().getIdentifier("rating_" + category.replace("-", "_")+"_"+String.valueOf(point), "string", ctx.getPackageName());
            if (idRat == 0) idRat = ctx.getResources().getIdentifier("rating_text_" + String.valueOf(point), "string", ctx.getPackageName());
            return ctx.getText(idRat);
        }
    }

    // Contains the opening time of the store
    public class OpenTime {
        public Date day, open, close;
        public boolean isOpen;

        /**
         * Entries default to open; parseOpeningTimeJson sets isOpen to false for closed entries.
         */
        public OpenTime() {
            isOpen = true;
        }
    }

    public String getCountry() {
        return country;
    }

    /**
     * Country names are matched ignoring case, so "LATVIJA" gives "lv". Anything else, including
     * the empty default, gives "en". A null set through setCountry would throw here.
     */
    public String getLanguage() {
        if (country.equalsIgnoreCase("Lietuva")) {
            return "lt";
        }
        else if (country.equalsIgnoreCase("Latvija")) {
            return "lv";
        }
        else if (country.equalsIgnoreCase("eesti")) {
            return "et";
        }
        else {
            return "en";
        }
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPickupId(String pickup_id) {
        this.pickup_id = pickup_id;
    }

    public String getPickupId() {
        return pickup_id;
    }

    public void setPickupPhone(String pickup_phone) {
        this.pickup_phone = pickup_phone;
    }

    public String getPickupPhone() {
        return pickup_phone;
    }

    public void setPickupUrl(String pickup_url) {
        this.pickup_url = pickup_url;
    }

    public String getPickupUrl() {
        return pickup_url;
    }

    public void setPickupLon(double pickup_lon) {
        this.pickup_lon = pickup_lon;
    }

    public double getPickupLon() {
        return pickup_lon;
    }

    public void setPickupLat(double pickup_lat) {
        this.pickup_lat = pickup_lat;
    }

    public double getPickupLat() {
        return pickup_lat;
    }

    /**
     * parseJson never fills the pickup fields; only these setters and addPickupInstructions do.
     */
    public void addPickupInstructions(String instr) {
        if (pickup_instructions == null) {
            pickup_instructions = new ArrayList<String>();
        }
        pickup_instructions.add(instr);
    }

    public List<String> getPickupInstructions() {
        return pickup_instructions;
    }

    public int getCooperativeGroupId() {
        return cooperative_group_id;
    }

    public void setCooperativeGroupId(int cooperative_group_id) {
        this.cooperative_group_id = cooperative_group_id;
    }

    public int getTenant_id() {
        return tenant_id;
    }

    public void setTenant_id(int tenant_id) {
        this.tenant_id = tenant_id;
    }
}
