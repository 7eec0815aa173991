/*
 * Holds a payment option read from JSON and maps it to image and text resource keys by its method
 * and type.
 */
package foodie.mock.foodie4mock.models;

import android.util.Log;

import foodie.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod {
    public enum Method {
        UNKNOWN,
        ON_DELIVERY,
        INVOICED,
        ONLINE,
    }

    public int id = -1;
    public Method method = Method.UNKNOWN;
    public String display_name = null;
    public int type = 0;

    public PaymentMethod() {
    }

    /**
     * Reads id, type and name; method is not set here and keeps its current value. A missing key
     * returns false and leaves any fields read before it set.
     */
    public boolean init_from_json(JSONObject j) {
        try {
            id = j.getInt("id");
            type = j.getInt("type");
            display_name = j.getString("name");
        } catch (JSONException e) {
            Log.d("Foodie", e.toString());
            return false;
        }
        return true;
    }

    public boolean isOnline() {
        return (method == Method.ONLINE);
    }

    /**
     * Lowercases the name and turns spaces into underscores, so "Visa Card" gives "visa_card".
     */
    public String getNameId() {
        return display_name.toLowerCase().replace(" ", "_");
    }

    public String getImageString() {
        if (method == Method.ONLINE) {
            return "card_" + getNameId();
        } else if (method == Method.ON_DELIVERY) {
            // type indexes the configured on-delivery method names; only cash, debitcard and
            // creditcard get an image, and any other name falls through to null.
            String name = AppConfig.getInstance().getOnDeliveryPaymentMethods()[type];
        	if (name.equals("cash")) {
                return "ic_coins";
            } else if (name.equals("debitcard")) {
                return "ic_bankcard";
            } else if (name.equals("creditcard")) {
                return "ic_loyaltycard";
            }
        }

        return null;
    }

    /**
     * Online methods give card_ plus the name id; on-delivery methods give payment_ plus the
     * configured name; any other method gives null.
     */
    public String getTextDescKey() {

        if (method == Method.ONLINE) {
            return "card_" + getNameId();
        } else if (method == Method.ON_DELIVERY) {
            String name = AppConfig.getInstance().getOnDeliveryPaymentMethods()[type];
            return "payment_" + name;
        }

        return null;
    }
}
