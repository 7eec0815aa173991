/*
 * Holds a customer's address and company billing details. toJSON builds a request body with
 * top-level flags and an "address" object. Company fields are included only for company customers,
 * and state only when the ADDRESS_STATE function is enabled. equals compares two instances field
 * by field.
 */
package foodie.mock.foodie4mock.checkout;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.models.PaymentMethod;

import org.json.JSONObject;

public class ContactInfo
{
    public String name = "";
    public String street = "";
    public String apt = "";
    public String zip = "";
    public String city = "";
    public String country = "";
    public String email = "";
    public String phone = "";

    public String state = "";

    public boolean company_customer = false;
    public String business_id = "";
    public String company_name = "";
    /**
     * Must be non-null whenever company_customer is true, because toJSON and equals read it in
     * that case.
     */
    public PaymentMethod payment_method = null;
    public String invoice_number = "";

    /**
     * country is never sent. Any exception, including one from a null payment_method, makes this
     * return null instead of a string.
     */
    public String toJSON(boolean do_check_availability, boolean send_billing_info)
    {
        JSONObject root = new JSONObject();
        JSONObject address = new JSONObject();

        try
        {
            root.put("assortment_groups", "all");
            root.put("check_availability", do_check_availability);

            address.put("name", name);
            address.put("part_street", street);
            address.put("part_building", apt);
            address.put("zip", zip);
            address.put("city", city);
            address.put("email", email);
            address.put("phone", phone);

            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)) {
                address.put("state", state);
            }

            if(company_customer)
            {
                address.put("company_customer", company_customer);
                address.put("company_name", company_name);
                address.put("business_id", business_id);

                // The numeric type is sent. invoice_number is added only when the method is
                // INVOICED.
                address.put("payment_method", payment_method.type);
                if(payment_method.method.equals(PaymentMethod.Method.INVOICED))
                    address.put("invoice_number", invoice_number);

                // send_billing_info is sent only for company customers; for other customers the
                // argument is ignored.
                address.put("send_billing_info", send_billing_info);

            }

            root.put("address", address);
        }
        catch(Exception e){ return null; }

        return root.toString();
    }

    /**
     * This overloads rather than overrides Object.equals, so collections and equals(Object) calls
     * do not use it. Company fields are compared only when this instance is a company customer.
     * state is not compared. other and every compared string must be non-null.
     */
    public boolean equals(ContactInfo other)
    {
        boolean are_same = true;

        // The &= chain evaluates every comparison, and any single false makes the result false.
        are_same &= company_customer == other.company_customer;

        if(company_customer)
        {
            are_same &= company_name.equals(other.company_name);
            are_same &= business_id.equals(other.business_id);
            are_same &= payment_method.equals(other.payment_method);
            are_same &= invoice_number.equals(other.invoice_number);
        }

        are_same &= name.equals(other.name);
        are_same &= street.equals(other.street);
        are_same &= apt.equals(other.apt);
        are_same &= zip.equals(other.zip);
        are_same &= city.equals(other.city);
        are_same &= country.equals(other.country);
        are_same &= email.equals(other.email);
        are_same &= phone.equals(other.phone);

        return are_same;
    }
}
