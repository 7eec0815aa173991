/*
 * Shows the checkout page where the customer enters contact details, a delivery address for home
 * delivery, and optional company and invoice details, then validates and submits them when the
 * pager moves on. onCreateView inflates the layout once, and update_view fills it from the
 * controller's ContactInfo. refresh copies a ContactInfo into the widgets, and get_info reads them
 * back into a new one. Leaving forward from page 1 runs valid_address; delivery orders first go
 * through CheckDeliveryAvailabilityTask, whose AvailabilityListener calls update_address on
 * success, while other checkout types call update_address directly. UpdateListener then stores the
 * first returned address and refreshes the store page at pager index 2, and ambiguous addresses
 * open AddressSuggestionsDialog, whose choice returns through on_address_selected.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.PaymentMethod;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.profile.ProfileUpdateTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressFragment extends Fragment implements FoodiePageChangeListener,
                                                         AddressSuggestionsDialog.AddressSuggestionsListener
{
  /**
   * Inflated once and kept, so returning to the page reuses the same views and any text typed into
   * them.
   */
  private View layout = null;
  /**
   * Also cast to CheckoutPagerAdapter for pager moves and the error state, so the object given to
   * set_controller must be one.
   */
  private CheckoutController controller = null;

  private MasterFragmentActivity root;
  private EditText name     = null;
  private EditText company_name = null;
  private EditText business_id = null;
  private EditText email    = null;
  private EditText street   = null;
  private EditText apt      = null;
  private EditText zip      = null;
  private EditText city     = null;
  private EditText phone    = null;
  /**
   * Only looked up when ADDRESS_STATE is enabled; otherwise it stays null, and every use is
   * guarded by the same check.
   */
  private EditText state    = null;
  private RadioGroup user_type = null;
  private RadioGroup payment_method = null;
  private RadioButton normal_user_radio = null;
  private RadioButton company_user_radio = null;
  private RadioButton on_delivery_radio = null;
  private RadioButton invoice_radio = null;
  private RadioButton invoice_application_radio = null;
  private EditText invoice_number = null;
  private EditText invoice_billing_address = null;
  private EditText invoice_billing_city = null;
  private EditText invoice_billing_zip = null;
  private View payment_method_part = null;
  private View invoice_number_part = null;
  private View invoice_application_part = null;
  private CheckDeliveryAvailabilityTask check_availability_task = null;
  /**
   * Last address built by update_address from the form, carrying the previous address id.
   */
  private DeliveryAddress delivery_address = null;

  public void set_controller (CheckoutController controller)
  {
      this.controller = controller;
  }

  public View onCreateView (LayoutInflater inflater, ViewGroup group, Bundle saved)
  {
      // root is refreshed on every call, unlike the views below.
      root = (MasterFragmentActivity) getActivity();
      // Views, listeners and field references are set only on the first call; later calls go
      // straight to update_view.
      if (layout == null) {
          layout = inflater.inflate(R.layout.address_fragment, group, false);

          user_type = (RadioGroup) layout.findViewById(R.id.radiogroup_usertype);
          normal_user_radio = (RadioButton) layout.findViewById(R.id.radio_normal_user);
          company_user_radio = (RadioButton) layout.findViewById(R.id.radio_company_user);

          // With company invoicing off the customer-type choice is hidden, though refresh still
          // checks its radios from the stored info.
          if (!AppConfig.getInstance().isFunctionEnabled(AppConfig.COMPANY_INVOICE)) {
              user_type.setVisibility(View.GONE);
          }

          payment_method = (RadioGroup) layout.findViewById(R.id.radiogroup_paymentmethod);
          on_delivery_radio = (RadioButton) layout.findViewById(R.id.radio_pay_on_delivery);
          invoice_radio = (RadioButton) layout.findViewById(R.id.radio_invoice);
          invoice_application_radio = (RadioButton) layout.findViewById(R.id.radio_invoice_application);
          payment_method_part = layout.findViewById(R.id.payment_method_part);
          invoice_number_part = layout.findViewById(R.id.invoice_number_part);
          invoice_application_part = layout.findViewById(R.id.invoice_application_part);
          invoice_number = (EditText) layout.findViewById(R.id.invoice_number);
          invoice_billing_address = (EditText) layout.findViewById(R.id.invoice_billing_address);
          invoice_billing_zip = (EditText) layout.findViewById(R.id.invoice_billing_zip);
          invoice_billing_city = (EditText) layout.findViewById(R.id.invoice_billing_city);

          // Recomputes the visibility of the company fields and both invoice parts whenever the
          // customer type changes.
          user_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(RadioGroup group, int checkedId) {
                  boolean company_user = checkedId == R.id.radio_company_user;
                  boolean invoice_payment = invoice_radio.isChecked();
                  boolean invoice_application = invoice_application_radio.isChecked();
                  // company_name and business_id are assigned further down, before update_view
                  // first changes any radio, so they are set whenever this runs.
                  company_name.setVisibility(company_user ? View.VISIBLE : View.GONE);
                  business_id.setVisibility(company_user ? View.VISIBLE : View.GONE);
                  payment_method_part.setVisibility(company_user ? View.VISIBLE : View.GONE);
                  // Each invoice part needs both a company customer and its payment radio;
                  // switching back to a normal customer hides them but keeps the payment choice.
                  invoice_number_part.setVisibility(company_user && invoice_payment ? View.VISIBLE : View.GONE);
                  invoice_application_part.setVisibility(company_user && invoice_application ? View.VISIBLE : View.GONE);
              }
          });

          payment_method.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(RadioGroup group, int checkedId) {
                  boolean invoice_payment = checkedId == R.id.radio_invoice;
                  boolean invoice_application = checkedId == R.id.radio_invoice_application;
                  // Only the part for the chosen payment method is shown, and focus moves to its
                  // first field.
                  invoice_number_part.setVisibility(invoice_payment ? View.VISIBLE : View.GONE);
                  invoice_application_part.setVisibility(invoice_application ? View.VISIBLE : View.GONE);
                  if (invoice_payment)
                      invoice_number.requestFocus();
                  if (invoice_application)
                      invoice_billing_address.requestFocus();
              }
          });

          name     = (EditText) layout.findViewById(R.id.name);
          company_name = (EditText) layout.findViewById(R.id.company_name);
          business_id = (EditText) layout.findViewById(R.id.business_id);
          email    = (EditText) layout.findViewById(R.id.email);
          street   = (EditText) layout.findViewById(R.id.street_address);
          apt      = (EditText) layout.findViewById(R.id.building_apt);
          zip      = (EditText) layout.findViewById(R.id.zip);
          city     = (EditText) layout.findViewById(R.id.city);
          phone    = (EditText) layout.findViewById(R.id.phone_number);

          // Without this feature state stays null, and refresh guards its use with the same check.
          if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)) {
              state  = (EditText) layout.findViewById(R.id.state);
              state.setVisibility(View.VISIBLE);
          }
      }

      update_view();
      return layout;
  }

  /**
   * Panning keeps the focused field visible above the soft keyboard without resizing the window;
   * the fields are then refilled from the controller's contact info.
   */
  public void on_activate(int prevPosition)
  {
      root.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      update_view();
  }

  /**
   * Only moves forward past page 1, which is this page, trigger validation and submission; moving
   * back does nothing here.
   */
  public void on_deactivate(int nextPosition)
  {
      // After checkout info one checks store availability
      if (nextPosition > 1) {
          // An invalid form pulls the pager back to this page; valid_address has already marked
          // the first bad field.
          if (!valid_address()) {
              ((CheckoutPagerAdapter)controller).set_position(1); // Stay in this fragment
          }
          else if (check_address()){
              // Delivery checks availability first and submits only after that check succeeds;
              // other checkout types submit at once.
              if (controller.get_checkout_type() == CheckoutType.DELIVERY) {
                  // Delivery, check store availability
                  check_delivery_availability();
              }
              else {
                  update_address();
              }
          }
          else {
              SelectStoreFragment frag = (SelectStoreFragment)controller.get_fragment(2);
              frag.refresh_store_info();
          }
      }
  }

  public void update_view ()
  {
      // Does nothing until both the layout exists and a controller is set; onCreateView and
      // on_activate call it again later.
      if (layout == null || controller == null)
        return;

      ContactInfo info = controller.get_contact_info();
      boolean is_homedelivery = controller.get_checkout_type() == CheckoutType.DELIVERY;

      // If contact info empty and not home delivery, use user info
      if (!is_homedelivery) {
          // Only null fields take the signed-in user's values, so an empty string or an entered
          // value is kept. The values are written into the ContactInfo returned by the controller,
          // and getCurrentUser must not be null here.
          User user = root.getCurrentUser();
          info.name  = (info.name  == null) ? user.getName()  : info.name ;
          info.phone = (info.phone == null) ? user.getPhone() : info.phone;
          info.email = (info.email == null) ? user.getEmail() : info.email;
      }

      refresh(info);
  }

  public void refresh (ContactInfo info)
  {
      boolean is_homedelivery = controller.get_checkout_type() == CheckoutType.DELIVERY;

      // When a check actually changes, setting these radios fires the user_type listener, which
      // also updates the invoice parts from the payment radios.
      normal_user_radio.setChecked(!info.company_customer);
      company_user_radio.setChecked(info.company_customer);
      company_name.setVisibility(info.company_customer ? View.VISIBLE : View.GONE);
      business_id.setVisibility(info.company_customer ? View.VISIBLE : View.GONE);
      payment_method_part.setVisibility(info.company_customer ? View.VISIBLE : View.GONE);

      // Default to payment on delivery
      on_delivery_radio.setChecked(true);

      // Billing fields start out as the delivery street, zip and city.
      invoice_billing_address.setText(info.street);
      invoice_billing_zip.setText(info.zip);
      invoice_billing_city.setText(info.city);

      if (info.company_customer) {
          company_name.setText(info.company_name);
          business_id.setText(info.business_id);
          // For a company customer payment_method must be non-null, since its method is read
          // directly. INVOICED overrides the on-delivery default and restores the invoice number.
          if (info.payment_method.method.equals(PaymentMethod.Method.INVOICED)) {
              invoice_radio.setChecked(true);
              invoice_number.setText(info.invoice_number);
          }
      }

      name.setText(info.name);
      email.setText(info.email);
      street.setText(info.street);
      apt.setText(info.apt);
      zip.setText(info.zip);
      city.setText(info.city);
      phone.setText(info.phone);

      // Address fields are filled for every checkout type but shown only for home delivery, where
      // valid_address requires them.
      street.setVisibility(is_homedelivery ? View.VISIBLE : View.GONE);
      zip.setVisibility(is_homedelivery ? View.VISIBLE : View.GONE);
      city.setVisibility(is_homedelivery ? View.VISIBLE : View.GONE);
      apt.setVisibility(is_homedelivery ? View.VISIBLE : View.GONE);
      
      if (AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)) {
          state.setText(info.state);
          state.setVisibility(is_homedelivery ? View.VISIBLE : View.GONE);
      }
  }

  // Check the address
  boolean valid_address ()
  {
      // Checks run in a fixed order and stop at the first failure: that field gets an error,
      // fields passed before it have their errors cleared, and later fields keep any old error.
      // For example, a company customer with an empty business id gets an error on that field and
      // false, and name and email are never looked at.
      ContactInfo info = get_info();

      boolean is_homedelivery = controller.get_checkout_type() == CheckoutType.DELIVERY;

      // get_info fills company_name and business_id from the widgets whenever company_customer is
      // true, so they are non-null here.
      if (info.company_customer) {
          if (info.company_name.isEmpty()) {
              company_name.setError(root.getText(R.string.fill_this_field));
              return false;
          }
          else {
              company_name.setError(null);
          }

          if (info.business_id.isEmpty()) {
              business_id.setError(root.getText(R.string.fill_this_field));
              return false;
          }
          else {
              business_id.setError(null);
          }

          // The && keeps invoice_number unread unless invoice payment is chosen, which is the only
          // case where get_info sets it.
          if (invoice_radio.isChecked() && info.invoice_number.isEmpty()) {
              invoice_number.setError(root.getText(R.string.fill_this_field));
              return false;
          }
          else {
              invoice_number.setError(null);
          }

          // Billing fields are read straight from the widgets because get_info does not copy them.
          if (invoice_application_radio.isChecked()) {
              if (invoice_billing_address.getText().toString().isEmpty()) {
                  invoice_billing_address.setError(root.getText(R.string.fill_this_field));
                  return false;
              }
              else {
                  invoice_billing_address.setError(null);
              }
              if (invoice_billing_zip.getText().toString().isEmpty()) {
                  invoice_billing_zip.setError(root.getText(R.string.fill_this_field));
                  return false;
              }
              else {
                  invoice_billing_zip.setError(null);
              }
              if (invoice_billing_city.getText().toString().isEmpty()) {
                  invoice_billing_city.setError(root.getText(R.string.fill_this_field));
                  return false;
              }
              else {
                  invoice_billing_city.setError(null);
              }
          }
      }

      // Check the name
      if (info.name.isEmpty()) {
          name.setError(root.getText(R.string.fill_this_field));
          return false;
      }
      else {
          name.setError(null);
      }

      // Check the street address
      if (info.street.isEmpty() && is_homedelivery) {
          street.setError(root.getText(R.string.fill_this_field));
          return false;
      }
      else {
          street.setError(null);
      }

      // Check the ZIP
      if (info.zip.isEmpty() && is_homedelivery) {
          zip.setError(root.getText(R.string.fill_this_field));
          return false;
      }
      else {
          zip.setError(null);
      }

      // Check the city
      if (info.city.isEmpty() && is_homedelivery) {
          city.setError(root.getText(R.string.fill_this_field));
          return false;
      }
      else {
          city.setError(null);
      }

      // Check the email
      if (info.email.isEmpty()) {
          email.setError(root.getText(R.string.fill_this_field));
          return false;
      }
      else {
          email.setError(null);
      }

      // Check the phone
      if (info.phone.isEmpty()) {
          phone.setError(root.getText(R.string.fill_this_field));
          return false;
      }
      else {
          phone.setError(null);
      }

      // The email format is checked only after every required field is present.
      if (!Util.isValidEmail(info.email)) {
          email.setError(root.getText(R.string.invalid_email));
          return false;
      }
      else {
          email.setError(null);
      }
      return true;
  }

  // Additional address check; currently accepts every address
  boolean check_address ()
  {
      return true;
  }

  private ContactInfo get_info ()
  {
      // Builds a fresh ContactInfo from the widgets rather than updating the controller's copy.
      ContactInfo info = new ContactInfo();
      if (company_user_radio.isChecked()) {
          // Store company user specfic info
          info.company_name = company_name.getText().toString();
          info.business_id  = business_id.getText().toString();
          info.company_customer = true;
          // Creates a PaymentMethod when the new ContactInfo has none, then defaults to type 0, on
          // delivery.
          if (info.payment_method == null)
              info.payment_method = new PaymentMethod();
          info.payment_method.type = 0;
          info.payment_method.method = PaymentMethod.Method.ON_DELIVERY;

          // Invoice sets type 1, INVOICED and the invoice number. An invoice application keeps the
          // on-delivery values and is signalled separately by update_address.
          if (invoice_radio.isChecked()) {
              info.invoice_number = invoice_number.getText().toString();
              info.payment_method.type = 1;
              info.payment_method.method = PaymentMethod.Method.INVOICED;
          }
      }
      else {
          // For a normal customer, company name, business id and payment method are left at
          // ContactInfo's defaults.
          info.company_customer = false;
      }

      // Store the name
      info.name = name.getText().toString();

      // Store the email
      info.email = email.getText().toString();

      // Store the street address
      info.street = street.getText().toString();

      // Store apartment/company name
      info.apt = apt.getText().toString();

      // Store zip
      info.zip = zip.getText().toString();

      // Store city
      info.city = city.getText().toString();

      // Store Phone
      info.phone = phone.getText().toString();

      return info;
  }

  // Update the address to the server and read information from DB
  void update_address ()
  {
      // Progress appears on the store page and is hidden by UpdateListener when the request
      // finishes, or by the catch below.
      SelectStoreFragment frag = (SelectStoreFragment)controller.get_fragment(2);

      try {
          frag.show_progress(true);

          // Get the old delivery address id
          DeliveryAddress old_a = controller.get_state().get_delivery_address();
          // Carries over the previous address id from the checkout state together with the current
          // form contents.
          delivery_address = new DeliveryAddress();

          // Set the old id
          delivery_address.id = old_a.id;
          delivery_address.contact_info = get_info();

          // Both flags go to UpdateAddressTask; billing info is flagged only for an invoice
          // application.
          boolean send_billing_info = invoice_application_radio.isChecked();
          boolean check_avail = controller.get_checkout_type() == CheckoutType.DELIVERY;

          UpdateAddressTask task = new UpdateAddressTask(root, delivery_address, check_avail, send_billing_info,  new UpdateListener());
          task.execute(new Void[0]);

          // Billing address is only sent for invoice applications
          if (!send_billing_info)
            return;

          // Do a separate profile update
          JSONObject profile = new JSONObject();

          // The profile update has its own catch, so its failure cannot reach the outer handler
          // and undo the address update already started.
          try {
              profile.put("address", invoice_billing_address.getText().toString());
              profile.put("zip", invoice_billing_zip.getText().toString());
              profile.put("city", invoice_billing_city.getText().toString());
              ProfileUpdateTask t = new ProfileUpdateTask(root, profile, new ProfileUpdateTask.ProfileUpdateListener() {
                  @Override
                  public void onQueryStart(boolean start) {
                  }

                  @Override
                  public void onComplete(int status, JSONObject message) {
                      // Result is not used
                  }
              });
              t.execute(new Void[0]);
          }
          catch (Exception e) {
              // Profile update failures are ignored
          }
      } catch (Exception e) {

          // Not really intended to handle errors here...
          frag.show_progress(false);
          // Any failure while starting the update hides progress, clears the stores and the
          // selected store, and returns the pager to this page.
          controller.set_available_stores(new ArrayList<>());
          controller.set_selected_store(null);
         ((CheckoutPagerAdapter)controller).set_position(1);
      }
  }

  void check_delivery_availability ()
  {
      // Progress stays on the store page until AvailabilityListener handles the result; a failure
      // to start the task puts the pager in its error state.
      SelectStoreFragment fragment = (SelectStoreFragment)controller.get_fragment(2);
      try {
          fragment.show_progress(true);
          // The task gets a get_info snapshot, so edits made afterwards are not part of this
          // check.
          check_availability_task = new CheckDeliveryAvailabilityTask(root, get_info(), new AvailabilityListener());
          check_availability_task.execute(new Void[0]);
      } catch (Exception e) {
          // Error
          Log.d("Foodie", "AddressFragment::check_delivery_availability: " + e.toString());
          ((CheckoutPagerAdapter) controller).set_error_state();
      }
  }

  /**
   * Ends the submission started by update_address: hides progress, then either stores the first
   * returned address and refreshes the store info, or sets the error state when the request failed
   * or returned no addresses.
   */
  private class UpdateListener extends UpdateAddressTask.UpdateAddressListener
  {
      @Override
      public void onAddressUpdated(boolean success, List<DeliveryAddress> addresses)
      {
        SelectStoreFragment frag = (SelectStoreFragment)controller.get_fragment(2);
        frag.show_progress(false);

        if (success && addresses != null && addresses.size() > 0) {
            DeliveryAddress address = addresses.get(0);
            controller.set_delivery_address(address);
            SelectStoreFragment sfrag = (SelectStoreFragment)controller.get_fragment(2);
            sfrag.refresh_store_info();
        }
        else {

            ((CheckoutPagerAdapter)controller).set_error_state();
        }
      }
  }

  /**
   * Handles the availability result by status. 3 sets the error state and 4 leaves page and
   * progress unchanged. 0 stores the returned stores and continues with update_address. Any other
   * value hides progress, clears the stores and the selected store, and returns to this page.
   */
  class AvailabilityListener extends CheckDeliveryAvailabilityTask.DeliveryAvailabilityListener
  {

      @Override
      public void onQueryStart(boolean start)
      {

      }

      @Override
      public void onDeliveryAvailable(int delivery_status, List<CheckoutStore> stores)
      {
          if (delivery_status == 3) {
              // error
              ((CheckoutPagerAdapter)controller).set_error_state();
          } else if (delivery_status == 4) {
              // Nothing to do for this status
          } else {
              SelectStoreFragment frag = (SelectStoreFragment)controller.get_fragment(2);
              // On 0 progress stays visible, because update_address keeps it shown until
              // UpdateListener runs.
              if (delivery_status == 0) {
                  // Valid, proceed to store info
                  controller.set_available_stores(stores);

                  // Once delivery stores are checked, complete the transaction with the server
                  update_address();
              } else {
                  frag.show_progress(false);
                  controller.set_available_stores(new ArrayList<>());
                  controller.set_selected_store(null);
                  ((CheckoutPagerAdapter)controller).set_position(1); // Move to address
              }
          }
      }

      @Override
      public void onSuggestions(List<ContactInfo> contact_info)
      {
          Log.d("Foodie", "Ambiguous address");

          // A null list is treated as an error. Otherwise progress is hidden, the pager returns
          // here, and the dialog lets the customer pick a suggestion.
          if (contact_info == null){
              // Error
              ((CheckoutPagerAdapter)controller).set_error_state();
          }
          else {
              SelectStoreFragment frag = (SelectStoreFragment)controller.get_fragment(2);
              frag.show_progress(false);
              ((CheckoutPagerAdapter)controller).set_position(1); // Set back to address

              AddressSuggestionsDialog dlg = new AddressSuggestionsDialog(root);
              // This fragment is the dialog's listener, so the pick comes back through
              // on_address_selected.
              dlg.show(contact_info, AddressFragment.this);
          }
      }
  }

  // One of the suggestions have been selected
  @Override
  public void on_address_selected (ContactInfo info)
  {
      // Keep the contact details typed by the user
      info.name  = name.getText().toString();
      // Everything else, including the company and payment choices, comes from the suggestion,
      // since refresh rewrites every field and radio from it.
      info.email = email.getText().toString();
      info.phone = phone.getText().toString();
      refresh(info);
  }
}
