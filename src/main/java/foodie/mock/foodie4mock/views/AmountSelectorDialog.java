/*
 * Shows an AlertDialog that lets the user choose how much of a product to put in the cart. For
 * products with entry attributes, the dialog also asks for one option per attribute and free-text
 * notes. display picks which dialog to build, and each dialog looks up the current cart entry
 * through cart.findCartItem to preset its controls. Its buttons end in updateItem or
 * removeItemFromCart, which pass the cart task callbacks on to the caller's Listener: first
 * onActionStart, then either onUpdated with the product passed in or onError with the error
 * object.
 */
package foodie.mock.foodie4mock.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.ProductItem.EntryAttribute;
import foodie.mock.foodie4mock.models.ProductItem.EntryAttributeOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This is class used to display the amount selector dialog. It handles the necessary
 * display for all the types of products.
 */
public class AmountSelectorDialog {

	// inputs needed
	protected Cart cart;
	protected Activity activity;
	/**
	 * Only the plain amount dialog reads this flag; the entry attribute dialog shows its remove
	 * button either way.
	 */
	protected boolean in_cart;

	// call bakcs
	public interface Listener {
		/**
		 * Called when the cart task reports that it has started.
		 */
		public void onActionStart();
		/**
		 * Receives the product that was given to display, not the cart's own entry for it.
		 */
		public void onUpdated(ProductItem item);
		public void onError(JSONObject error);
	}

	// other vars
	protected AlertDialog dialog;

	/**
	 * Creates a new AmountSelectorDialog object
	 * @param activity the android activity
	 * @param cart the cart to hanlde the product in
	 * @param in_cart set to true to offer removing the product from the cart
	 */
	public AmountSelectorDialog(Activity activity, Cart cart, boolean in_cart) {
		this.cart = cart;
		this.activity = activity;
		this.in_cart = in_cart;
	}

	protected void displayAmountSelector(final ProductItem product, final Listener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.amount_selector, null,false);
		final TextView unit = (TextView)view.findViewById(R.id.amount_unit);
		final NumberPicker np = (NumberPicker)view.findViewById(R.id.amount_selector);
		String [] pickerArray = {};
		final List<String> valueList = new ArrayList<String>();
		// Null when the product is not yet in the cart; when it is present, its measured flag and
		// amount take precedence over the product's own.
		final ProductItem cart_item = cart.findCartItem(product);

		// For translated unit names
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE)) {
		    // With language change enabled, the unit label comes from the translated string
		    // resource instead of the product's unit name.
		    unit.setText(((String)activity.getText(R.string.sale_unit)).toUpperCase());
        }
        else {
		    unit.setText(product.getSales_unit_name().toUpperCase());
        }

        np.setMinValue(1);
        // Blocks focus on the picker's inner text field, so the value is changed by scrolling
        // rather than by typing.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Measured goods get a decimal scale; when the product is already in the cart, the cart
        // item's flag decides.
        if((cart_item == null && product.isMeasured()) || (cart_item != null && cart_item.isMeasured())) {
            // Builds 99 labels from i/10, so the choices run from 0.1 to 9.9 in steps of 0.1.
            for (float i = 1; i < 100; i++) {
                valueList.add((i/10) + "");
            }

            pickerArray = valueList.toArray(new String[valueList.size()]);
            // Picker values 1..99 map to list indexes 0..98, and the OK handler reads the label at
            // value-1.
            np.setMaxValue(pickerArray.length);
            np.setDisplayedValues(pickerArray);

            // The preset is found by exact string match against the labels: an average of 0.5
            // matches index 4 and sets the picker to 5. A value with no matching label leaves the
            // picker where it was.
            String selected = Float.toString(product.getAvgQuantity());

            if(cart_item != null && cart_item.getAmount() > 0)
                selected = Float.toString(cart_item.getAmount());

            for(int i = 0; i < valueList.size(); i++) {
                if(valueList.get(i).contentEquals(selected))
                    np.setValue(i+1);
            }
        }
        else {
            // Counted goods use whole units 1..100, starting at 1 or at the cart amount cast to
            // int, which drops any fraction (2.7 becomes 2).
            np.setMaxValue(100);
            np.setValue(1);
            if(cart_item != null)
                np.setValue((int)cart_item.getAmount());
        }

        // The close button has no action of its own; the dialog just dismisses.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Remove is offered only when the constructor was told the product is in the cart;
        // failures are logged under the "cart" tag and not passed to the listener.
        if(in_cart) {

            builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        removeItemFromCart(product, listener);
                    } catch (Exception e) {
                        Log.e("cart", Log.getStackTraceString(e));
                    }
                }
            });
        }

        // Copied into a final local so the anonymous click handler can capture it.
        final String [] finalPickerArray = pickerArray;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                Bundle params = new Bundle();

                float new_value;

                // Repeats the measured test from above so the picker value is read back the same
                // way it was set up: label text for measured goods, the raw picker value
                // otherwise.
                if((cart_item == null && product.isMeasured()) || (cart_item != null && cart_item.isMeasured())) {
                    new_value = Float.parseFloat(finalPickerArray[np.getValue() - 1]);
                }
                else
                    new_value = np.getValue();

                // The cart receives the chosen amount under the "amount" key.
                params.putFloat("amount", new_value);

                // Exceptions thrown while starting the cart call are only logged; the listener is
                // not told.
                try {
                    if(new_value == 0)
                        removeItemFromCart(product, listener);
                    else
                        updateItem(product, params, listener);
                } catch (Exception e) {
                    Log.e("product", Log.getStackTraceString(e));
                }
            }
        });
        builder.setView(view);

        // Kept in a field, and each call replaces the previous reference.
        dialog = builder.create();
        dialog.show();
	}

	/**
	 * Builds one row per entry attribute, each a label plus a spinner of that attribute's option
	 * names, above an amount picker and a notes field.
	 */
	protected void displayEntryAttributes(final ProductItem product, final Listener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.entry_attributes, null,false);
		final LinearLayout attributes_layout = (LinearLayout)view.findViewById(R.id.entry_attributes);
		final TextView unit = (TextView)view.findViewById(R.id.amount_unit);
		final NumberPicker picker = (NumberPicker)view.findViewById(R.id.amount_selector);
		final TextView notes = (TextView)view.findViewById(R.id.entry_notes);
		final List<EntryAttribute> attributes = product.getEntryAttributes();
		// Spinners are added in the same order as the attributes, so index i in one list matches
		// index i in the other when the OK handler reads them back.
		final List<Spinner> spinners = new ArrayList<Spinner>(attributes.size());
		final ProductItem cart_item = cart.findCartItem(product);

        for (EntryAttribute attr : attributes) {
            View attr_view = inflater.inflate(R.layout.entry_attribute, null, false);
            TextView tv = (TextView) attr_view.findViewById(R.id.attr_name);
            Spinner spinner = (Spinner) attr_view.findViewById(R.id.attr_options);
            List<String> options = new ArrayList<String>(attr.options.size());

            for (EntryAttributeOption opt : attr.options) {
                options.add(opt.name);
            }

            ArrayAdapter<String> adp
                    = new ArrayAdapter<String>(activity, R.layout.entry_attribute_spinner, options);
            spinner.setAdapter(adp);
            spinners.add(spinner);

            // Selects the first option whose id equals the selected option's id; with no selection
            // or no match the spinner keeps its default position.
            if (attr.selected_option != null) {
                int len = attr.options.size();

                for (int pos = 0; pos < len; pos++) {
                    if (attr.selected_option.id == attr.options.get(pos).id) {
                        spinner.setSelection(pos);
                        break;
                    }
                }
            }

            tv.setText(attr.name);
            attributes_layout.addView(attr_view);
        }

		// The amount here is whole units 1..100, whatever the measured flag says.
		picker.setMinValue(1);
		picker.setMaxValue(100);

		// Existing notes are copied only when non-empty, and the amount is the cart amount cast to
		// int.
		if(cart_item != null) {
			if(cart_item.getNotes() != null && !cart_item.getNotes().isEmpty()) {
				notes.setText(cart_item.getNotes());
			}

			picker.setValue((int) cart_item.getAmount());
		}
		else picker.setValue(1);
		unit.setText(product.getSales_unit_name().toUpperCase());

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // This dialog always shows Remove, and exceptions from it are dropped without logging.
        builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    removeItemFromCart(product, listener);
                } catch (Exception e) {
                }
            }
        });

        // The positive button reads Add for a new item and Update for one already in the cart.
        builder.setPositiveButton(cart_item == null ? R.string.add : R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Bundle params = new Bundle();
                params.putFloat("amount", picker.getValue());
                params.putString("notes", notes.getText().toString());
                // Each attribute becomes "attributeId,optionId" from its spinner's selected
                // position, so attribute 3 with option 7 gives "3,7". The list is passed to
                // Util.arrayJoin with ":" and sent as the "attributes" parameter.
                List<String> attributes_params = new ArrayList<String>(attributes.size());
                int len = attributes.size();
                for(int i=0; i<len; i++) {
                    int pos = spinners.get(i).getSelectedItemPosition();
                    EntryAttribute attr = attributes.get(i);
                    attributes_params.add(attr.id+","+attr.options.get(pos).id);
                }
                params.putString("attributes", Util.arrayJoin(":", attributes_params));

                try {
                    updateItem(product, params, listener);
                } catch (Exception e) {
                    Log.e("product", Log.getStackTraceString(e));
                }
            }
        });
        builder.setView(view);

        dialog = builder.create();
        dialog.show();
	}

	/**
	 * Tries to add the given product to the given cart. A dialog asking for
	 * product parameters is displayed
	 * @param product the product to add (or edit)
	 */
	public void display(final ProductItem product, final Listener listener) {

        // Products with entry attributes get the attribute dialog; all others get the amount
        // picker.
        if (product.hasEntryAttributes()) {
            displayEntryAttributes(product, listener);
        }
        else {
            displayAmountSelector(product, listener);
        }
	}

	/**
	 * Passes the parameters to cart.updateItem and translates its finish callback: on success it
	 * reports the product through onUpdated, on failure it passes the error object to onError.
	 */
	protected void updateItem(final ProductItem product, Bundle params,
                              final Listener listener) throws Exception {

        cart.updateItem(product, params,new CartTaskManager.CartTaskManagerListener() {
            @Override
            public void onActionStart() {
                listener.onActionStart();
            }

            @Override
            public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
                if(success) {
                    listener.onUpdated(product);
                }
                else listener.onError(error);
            }
        });
    }

	/**
	 * Translates callbacks the same way as updateItem, but for cart.removeItem; a successful
	 * removal is also reported through onUpdated.
	 */
	protected void removeItemFromCart(final ProductItem product, final Listener listener) throws Exception {

		cart.removeItem(product, new CartTaskManager.CartTaskManagerListener() {
			@Override
			public void onActionStart() {
				listener.onActionStart();
			}

			@Override
			public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
				if (success) {
					listener.onUpdated(product);
				}
				else listener.onError(error);
			}
		});
	}
}
