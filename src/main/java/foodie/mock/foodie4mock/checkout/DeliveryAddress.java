/*
 * Models a saved delivery address as parsed from a server JSON object. It holds the contact
 * details, the selected store, the stores available to the address and a pickup location id.
 * init_from_json replaces these fields and returns false if a required key is missing. Fields
 * assigned before the failing key keep their new values.
 */
package foodie.mock.foodie4mock.checkout;

import android.util.Log;

import foodie.mock.foodie4mock.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryAddress
{
    /**
     * Stays -1 until init_from_json reads an id.
     */
    public long id = -1;
    public ContactInfo contact_info = new ContactInfo();

    public CheckoutStore selected_store = null;
    public List<CheckoutStore> available_stores = new ArrayList<CheckoutStore>();

    /**
     * init_from_json never sets this field. The company payment method is kept in contact_info
     * instead.
     */
    public int payment_method;

    public CheckoutPickupLocation pickup_location;

    public boolean init_from_json(JSONObject address)
    {
        boolean success = true;

        try
        {
            // id and available_store_ids are required keys. For company customers, company_name
            // and business_id are also required. getLong and getString throw JSONException when a
            // key is missing.
            id = address.getLong("id");

            contact_info = new ContactInfo();
            contact_info.name = address.optString("name", "");
            contact_info.street = address.optString("part_street", "");
            contact_info.apt = address.optString("part_building", "");
            contact_info.zip = address.optString("zip", "");
            contact_info.city = address.optString("city", "");
            contact_info.email = address.optString("email", "");
            contact_info.phone = address.optString("phone", "");
            contact_info.state = address.optString("state", "");

            contact_info.company_customer = address.optBoolean("company_customer", false);

            if(contact_info.company_customer)
            {
                contact_info.company_name = address.getString("company_name");
                contact_info.business_id = address.getString("business_id");

                // Type 1 maps to INVOICED. Any other value, including a missing key (0), maps to
                // ON_DELIVERY.
                int type = address.optInt("payment_method", 0);
                PaymentMethod payment_method = new PaymentMethod();
                payment_method.type = type;
                payment_method.method = (type == 1 ? PaymentMethod.Method.INVOICED : PaymentMethod.Method.ON_DELIVERY);
                contact_info.payment_method = payment_method;

                // Unlike the field's "" default, a missing key leaves invoice_number null here.
                contact_info.invoice_number = address.optString("invoice_number", null);
            }

            // pickup_location is always replaced, and its id is -1 when the key is absent.
            CheckoutPickupLocation location = new CheckoutPickupLocation();
            location.id = address.optLong("pickup_location_id", -1);
            pickup_location = location;

            JSONObject json_store = address.optJSONObject("store");
            if(json_store != null)
            {
                CheckoutStore store = new CheckoutStore();
                store.init_from_store_json(json_store);
                selected_store = store;
            }
            else
                selected_store = null;

            // Example: "a1,,b2" splits into "a1", "" and "b2". The empty piece is skipped, which
            // leaves two stores with only guid set. An empty string yields no stores.
            String raw_ids = address.getString("available_store_ids");
            String[] ids = raw_ids.split(",");
            available_stores = new ArrayList<CheckoutStore>();

            for(String id: ids)
            {
                if(!id.isEmpty())
                {
                    CheckoutStore store = new CheckoutStore();
                    store.guid = id;

                    available_stores.add(store);
                }
            }
        }
        catch(JSONException e)
        {
            Log.d("Foodie", e.toString());
            success = false;
        }

        return success;
    }
};
