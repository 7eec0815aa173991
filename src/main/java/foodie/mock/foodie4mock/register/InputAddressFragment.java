/*
 * Collects the postal address and phone number during registration. validate checks street, zip,
 * city and phone in that order and stops at the first empty one, marking only that field with an
 * error; the building field is optional. sendDataToController copies all five values, unchecked,
 * into the shared controller.
 */
package foodie.mock.foodie4mock.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fi.foodie.Foodie.R;

public class InputAddressFragment extends RegisterBaseFragment {


	
	/** The text edit fields */
	private EditText street_edit;
	private EditText building_edit;
	private EditText zip_edit;
	private EditText city_edit;
	private EditText phone_edit;
	
	
	/** The view */
	private View view;
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup c, final Bundle bundle) {
		// The EditText fields are set only here, so validate and sendDataToController need the
		// view to have been created first.
		view = inflater.inflate(R.layout.register_address, c, false);
		
		
		street_edit = (EditText) view.findViewById(R.id.part_street);
		building_edit = (EditText) view.findViewById(R.id.part_building);
		zip_edit = (EditText) view.findViewById(R.id.zipcode);
		city_edit = (EditText) view.findViewById(R.id.city);
		phone_edit = (EditText) view.findViewById(R.id.phone);
	
		return view;
	}
	
	@Override
	public boolean validate() {
		
		boolean filled = true;
		String street = street_edit.getText().toString();
		String zip = zip_edit.getText().toString();
		String city = city_edit.getText().toString();
		String phone = phone_edit.getText().toString();
		
		// Emptiness is the only check and text is not trimmed, so a value of only spaces passes.
		// If zip and city are both empty, only zip is marked until it is filled.
		if (street.isEmpty()) {
			street_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		} else if (zip.isEmpty()){
			zip_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		} else if (city.isEmpty()){
			city_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		} else if (phone.isEmpty()){
			phone_edit.setError(root.getText(R.string.fill_this_field));
			filled = false;
		}
		return filled;
	}

	@Override
	public void sendDataToController() {
		String street = street_edit.getText().toString();
		String building = building_edit.getText().toString();
		String zip = zip_edit.getText().toString();
		String city = city_edit.getText().toString();
		String phone = phone_edit.getText().toString();
		
		controller.street = street;
		controller.building = building;
		controller.zip = zip;
		controller.city = city;
		controller.phone = phone;
	}

	
	
	
}
