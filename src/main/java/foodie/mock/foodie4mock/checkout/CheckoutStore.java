/*
 * Holds one store's identity, address, coordinates, flags and payment-method lists for checkout.
 * It is filled by one of several init methods: from three differently keyed JSON shapes (store
 * list, store info, reservation), from another CheckoutStore, or from a StoreItem. Each JSON init
 * returns false after logging a JSONException, such as a missing guid or name, and any fields read
 * before the failure keep their new values. The payment lists start empty and are replaced only
 * when the source provides them. The PaymentInterface methods and valid_for_checkout read those
 * lists for the checkout code.
 */
package foodie.mock.foodie4mock.checkout;

import android.util.Log;

import foodie.mock.foodie4mock.models.PaymentMethod;
import foodie.mock.foodie4mock.models.StoreItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic store class specifically for the purpose of implementing
 * checkout etc.
 */
public class CheckoutStore implements PaymentInterface
{
	/**
	 * Stores are matched by guid: CheckoutState and CheckoutStoreCell compare it to find the
	 * selected store, and every init method sets it first.
	 */
	public String guid = null ;

	public String name = null ;
	public String phone = null ;
	public String email = null ;
	public String street_address = null ;
	public String postCode = null ;
	public String postArea = null ;
	public String city = null ;
	/**
	 * These stay -1.0 until an init method runs; the JSON init methods store NaN instead when the
	 * coordinate key is absent.
	 */
	public double lat = -1.0 ;
	public double lon = -1.0 ;
	public boolean deliverable = false ;
	public boolean pickAndGo = false ;
	public boolean uses_shopkeeper = false ;
	public String logoGuid = null ;
	public String chainName = null ;
	public String storeUrl = null ;

	// Group id for cooperative deliveries.
	public int cooperativeGroup = 0;

	// store group for the assortment
	public long assortmentGroupId = 0;

	/**
	 * None of the init methods fill these, so they remain null unless assigned directly.
	 */
	public ArrayList<OpeningTime> openingTimes = null ;
	public ArrayList<Rating> ratings = null ;
	public ArrayList<FeedBackType> feedbackTypes = null ;
	public ArrayList<StoreService> services = null ;
	public String deliveryTermsUrl = null;

	// Payment methods.
	public ArrayList<PaymentMethod> onDeliveryPaymentMethods = new ArrayList<PaymentMethod>();
	public ArrayList<PaymentMethod> onlinePaymentMethods = new ArrayList<PaymentMethod>();
	/**
	 * The pickup payment lists are never read from JSON or copied by init_from_store, and
	 * valid_for_checkout and the has_ methods ignore them.
	 */
	public ArrayList<PaymentMethod> pickupOnDeliveryPaymentMethods = new ArrayList<PaymentMethod>();
	public ArrayList<PaymentMethod> pickupOnlinePaymentMethods = new ArrayList<PaymentMethod>();

	public enum FeedBackType {PUBLIC, PRIVATE, COMMENT } ;

	// Inner classes used by the store class.
	public class OpeningTime
	{
		public String day ;
		public Date open_at ;
		public Date close_at ;
		public boolean is_open ;
	}

	/**
	 * These are inner (non-static) classes, so an instance needs an enclosing store, e.g.
	 * store.new Rating().
	 */
	public class Rating
	{
		public String category ;
		public int ordinal ;
		public int votes ;
		public double rating ;
	}

	public class StoreService
	{
		public String id ;
	}


	/**
	 * Construct the checkout store object using store details
	 * from a store list JSON object.
	 */
	public boolean init_from_store_json(JSONObject obj)
	{
		boolean success = false ;
		try
		{
			// getString throws when guid or name is absent, which skips to the catch and returns
			// false; guid is overwritten before name is checked.
			guid = obj.getString("guid") ;
			name = obj.getString("name") ;
			phone = obj.optString("phone", "") ;
			street_address = obj.optString("street_address", "") ;
			postCode = obj.optString("post_code", "") ;
			postArea = obj.optString("post_area", "") ;
			city = obj.optString("city", "") ;
			// A missing coordinate becomes NaN, not the -1.0 field default.
			lat = obj.optDouble("lat", Double.NaN ) ;
			lon = obj.optDouble("lon", Double.NaN ) ;
			deliverable = obj.optBoolean("deliverable", false) ;
			pickAndGo = obj.optBoolean("pick_and_go", false) ;
			logoGuid = obj.optString("logo_guid", "") ;
			chainName = obj.optString("chain_name", "") ;
			storeUrl = obj.optString("store_url", "") ;
			deliveryTermsUrl = obj.optString("delivery_terms_url", "") ;
			// Both sides of the first comparison are the same literal, so this branch runs every
			// time and a missing delivery_terms_url falls back to a fixed terms page instead of an
			// empty string.
			if("ee_release".contentEquals("ee_release") || "ee_release".contentEquals("ee_development")){
				deliveryTermsUrl = obj.optString("delivery_terms_url",
						"http://baltics-content.example/terms-of-delivery/?lang=et");
			}
			// A missing cooperative group becomes -1 here, while the field itself starts at 0.
			cooperativeGroup = obj.optInt("cooperative_group", -1);
			assortmentGroupId = obj.optLong("assortment_group_id", 0L);

			success = true ;
		}
		catch (JSONException ex)
		{
			Log.d("Foodie", ex.toString());
		}

		return success ;
	}

	/**
	 * Construct store by the given JSONObject
	 *
	 * Please note that this serialization code won't serialize
	 * the opening time information, services and ratings.
	 */
	public boolean init_from_info_json(org.json.JSONObject obj)
	{
		boolean success = false ;
		try
		{
			guid = obj.getString("guid") ;
			name = obj.getString("name") ;
			phone = obj.optString("phone", "") ;
			// The store-info JSON names keys differently from the store-list JSON: address instead
			// of street_address, and delivery_store/collection_store instead of
			// deliverable/pick_and_go.
			street_address = obj.optString("address", "") ;
			postCode = obj.optString("post_code", "") ;
			postArea = obj.optString("post_area", "") ;
			city = obj.optString("city", "") ;
			lat = obj.optDouble("lat", Double.NaN ) ;
			lon = obj.optDouble("lon", Double.NaN ) ;
			deliverable = obj.optBoolean("delivery_store", false) ;
			pickAndGo = obj.optBoolean("collection_store", false) ;
			logoGuid = obj.optString("logo_guid", "") ;
			chainName = obj.optString("chain_name", "") ;
			storeUrl = obj.optString("store_url", "") ;
			// cooperativeGroup and assortmentGroupId are not read here, so they keep their
			// previous values.
			deliveryTermsUrl = obj.optString("delivery_terms_url", "") ;


			// By default the payment methods array lists are empty.
			// We only initialize them if the store object has contents
			// for them.
			org.json.JSONObject payment_methods = obj.optJSONObject("payment_methods") ;
			if (payment_methods != null)
			{
				org.json.JSONArray payments = payment_methods.optJSONArray("on_delivery") ;
				if (payments != null)
				{
					// A present on_delivery array replaces the list even when it is empty, so
					// on_delivery: [] clears earlier methods; entries whose init_from_json returns
					// false are dropped.
					onDeliveryPaymentMethods = new ArrayList<PaymentMethod>() ;
					for (int k=0; k<payments.length(); ++k)
					{
						// getJSONObject throws if an element is not an object, which fails the
						// whole init after the list may already hold earlier entries.
						org.json.JSONObject me = payments.getJSONObject(k) ;
						PaymentMethod method = new PaymentMethod() ;
						method.method = PaymentMethod.Method.ON_DELIVERY ;
						if (method.init_from_json(me))
						{
							onDeliveryPaymentMethods.add(method) ;
						}
					}
				}

				payments = payment_methods.optJSONArray("online") ;
				if (payments != null)
				{
					onlinePaymentMethods = new ArrayList<PaymentMethod>() ;
					for (int k=0; k<payments.length(); ++k)
					{
						org.json.JSONObject me = payments.getJSONObject(k) ;
						PaymentMethod method = new PaymentMethod() ;
						method.method = PaymentMethod.Method.ONLINE ;
						if (method.init_from_json(me))
						{
							onlinePaymentMethods.add(method) ;
						}
					}
				}
			}

			success = true ;
		}
		catch (org.json.JSONException ex)
		{
			Log.d("Foodie", ex.toString());
		}

		return success ;
	}
	public boolean init_from_reservation_json(org.json.JSONObject obj)
	{
		boolean success = false ;
		try
		{
			// Reservation JSON carries the store id under store_guid instead of guid.
			guid = obj.getString("store_guid") ;
			name = obj.getString("name") ;
			phone = obj.optString("phone", "") ;
			street_address = obj.optString("address", "") ;
			postCode = obj.optString("post_code", "") ;
			postArea = obj.optString("post_area", "") ;
			city = obj.optString("city", "") ;
			lat = obj.optDouble("lat", Double.NaN ) ;
			lon = obj.optDouble("lon", Double.NaN ) ;
			deliverable = obj.optBoolean("delivery_store", false) ;
			pickAndGo = obj.optBoolean("collection_store", false) ;
			logoGuid = obj.optString("logo_guid", "") ;
			chainName = obj.optString("chain_name", "") ;
			storeUrl = obj.optString("store_url", "") ;
			deliveryTermsUrl = obj.optString("delivery_terms_url", "") ;


			// By default the payment methods array lists are empty.
			// We only initialize them if the store object has contents
			// for them.
			org.json.JSONObject payment_methods = obj.optJSONObject("payment_methods") ;
			if (payment_methods != null) {
				org.json.JSONArray payments = payment_methods.optJSONArray("on_delivery");
				// Unlike init_from_info_json, an empty array leaves the existing list untouched,
				// e.g. on_delivery: [] keeps methods loaded earlier.
				if (payments != null && payments.length() > 0) {
					onDeliveryPaymentMethods = new ArrayList<PaymentMethod>();
					for (int k = 0; k < payments.length(); ++k) {
						org.json.JSONObject me = payments.getJSONObject(k);
						PaymentMethod method = new PaymentMethod();
						method.method = PaymentMethod.Method.ON_DELIVERY;
						if (method.init_from_json(me)) {
							onDeliveryPaymentMethods.add(method);
						}
					}
				}

				payments = payment_methods.optJSONArray("online");
				if (payments != null && payments.length() > 0) {
					onlinePaymentMethods = new ArrayList<PaymentMethod>();
					for (int k = 0; k < payments.length(); ++k) {
						org.json.JSONObject me = payments.getJSONObject(k);
						PaymentMethod method = new PaymentMethod();
						method.method = PaymentMethod.Method.ONLINE;
						if (method.init_from_json(me)) {
							onlinePaymentMethods.add(method);
						}
					}
				}
			}

			success = true ;
		}
		catch (org.json.JSONException ex)
		{
			Log.d("Foodie", ex.toString());
		}

		return success ;
	}
	/**
	 * Initialize this CheckoutStore object from the given
	 * store instance.
	 */
	public boolean init_from_store(CheckoutStore ref)
	{
		guid = ref.guid ;
		name = ref.name ;
		email = ref.email ;
		phone = ref.phone ;
		street_address = ref.street_address ;
		postCode = ref.postCode ;
		postArea = ref.postArea ;
		city = ref.city ;
		lat = ref.lat ;
		lon = ref.lon ;
		deliverable = ref.deliverable ;
		pickAndGo = ref.pickAndGo ;
		uses_shopkeeper = ref.uses_shopkeeper ;
		logoGuid = ref.logoGuid ;
		chainName = ref.chainName ;
		storeUrl = ref.storeUrl ;
		cooperativeGroup = ref.cooperativeGroup;
		assortmentGroupId = ref.assortmentGroupId;
		deliveryTermsUrl = ref.deliveryTermsUrl;
		// The payment lists are copied into new ArrayLists, so later adds or removes don't reach
		// ref, but the PaymentMethod objects are shared; pickup lists, opening times, ratings and
		// services are not copied.
		if (ref.onDeliveryPaymentMethods != null)
		{
			onDeliveryPaymentMethods = new ArrayList<PaymentMethod>(ref.onDeliveryPaymentMethods) ;
		}

		if (ref.onlinePaymentMethods != null)
		{
			onlinePaymentMethods = new ArrayList<PaymentMethod>(ref.onlinePaymentMethods);
		}
		return true ;
	}

	public boolean init_from_store_item(StoreItem ref)
	{
		// Only some fields are taken from the StoreItem: city, email, the delivery flags,
		// cooperativeGroup and the payment lists keep their previous values, and the method always
		// returns true.
		guid = ref.getGuid() ;
		name = ref.getName() ;
		phone = ref.getPhone() ;
		street_address = ref.getStreet_address() ;
		postCode = ref.getPostCode() ;
		postArea = ref.getPostArea() ;
		lat = ref.getLat() ;
		lon = ref.getLon() ;
		logoGuid = ref.getLogo_guid() ;
		chainName = ref.getChainName() ;
		storeUrl = ref.getUrl() ;
		assortmentGroupId = ref.getAssortment_group_id();

		return true ;
	}

	public boolean valid_for_checkout(long assortment_group_id)
	{

		// A store is ready for checkout when the on-delivery or the online list holds at least one
		// method; the pickup lists don't count.
		if (onDeliveryPaymentMethods.size() != 0 || onlinePaymentMethods.size() != 0)
		{

			return true;
		}
		return false ;

	}

	@Override
	public List<PaymentMethod> get_online_payment_methods()
	{

		// This returns the live list, so changes made by callers alter this store.
		return onlinePaymentMethods ;
	}

	@Override
	public List<PaymentMethod> get_ondelivery_payment_methods()
	{
		return onDeliveryPaymentMethods ;
	}

	@Override
	public boolean has_online_payment()
	{
		// The null check is needed because the public list fields can be reassigned to null.
		return onlinePaymentMethods != null && onlinePaymentMethods.size() > 0;
	}

	@Override
	public boolean has_pay_on_delivery()
	{
		return onDeliveryPaymentMethods != null && onDeliveryPaymentMethods.size() > 0;
	}
}
