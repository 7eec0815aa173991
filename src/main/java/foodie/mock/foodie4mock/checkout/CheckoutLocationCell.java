/*
 * A list cell for one pickup location that reuses the store cell's name, address, logo and
 * checkmark views. populate stores the location and clears image_set when the logo guid differs
 * from the one shown before, so a reused cell reloads its logo only when needed. update_view fills
 * in the text, loads the 96x96 logo once, and shows the checkmark when the location's id matches
 * the selected one.
 */
package foodie.mock.foodie4mock.checkout;

import android.content.Context;
import android.util.AttributeSet;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;

public class CheckoutLocationCell extends CheckoutStoreCell
{
	protected CheckoutPickupLocation location = null;
	
	public CheckoutLocationCell(Context context) {
		super(context);
	}
	
	public CheckoutLocationCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckoutLocationCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void populate(CheckoutPickupLocation location, CheckoutPickupLocation selected, ImageLoader image_loader) {
		// On the first populate this.location is null, so image_set keeps whatever value it
		// already has.
		if (this.location != null 
				&& this.location.store != null
				&& this.location.store.logoGuid != null 
				&& !this.location.store.logoGuid.equals(location.store.logoGuid))
			image_set = false;
		this.location = location;
		update_view(selected, image_loader);
	}
	
	public void update_view(CheckoutPickupLocation selected, ImageLoader image_loader)
	{
		name.setText(location.name);
		address_line1.setText(location.street);
		address_line2.setText(location.zip + " " + location.city);
		if (!image_set && image_loader != null)
		{
			// The logo URL is the configured image domain plus an images/96x96 path with the
			// store's logo guid as the file name, matching the 96x96 size asked of the loader.
			String imgdomain = AppConfig.getInstance().getImageDomain() + "/";

			if ("ee_release".contentEquals("fi_release") || "ee_release".contentEquals("fi_development"))
				imgdomain += "media/";
			imgdomain += "images/96x96/%s.png";
			
			String url = String.format(imgdomain, location.store.logoGuid);
			image_loader.DisplayImage(url, getContext(), logo, 96, 96);
			image_set = true;
		}
		// Compared by id, so a different object with the same id still gets the checkmark.
		if (location != null && location.id == selected.id)
			checkmark.setImageResource(fi.foodie.Foodie.R.drawable.checkmark_green);
		else
			checkmark.setImageBitmap(null);
		
	}
}
