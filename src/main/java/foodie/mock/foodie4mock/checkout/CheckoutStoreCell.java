/*
 * Inflates the checkout_store_cell layout into a list row showing one CheckoutStore's name, two
 * address lines and logo, plus a green checkmark when it is the selected store. populate records
 * the store and then calls update_view. The image_set flag stops the logo from being requested
 * again on each refresh, and populate resets it only when the new store's logoGuid differs from
 * the previous one.
 */
package foodie.mock.foodie4mock.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;

//-----------------------------------------------------------------------------
// Cell showing a single store in the checkout store list.
//-----------------------------------------------------------------------------
class CheckoutStoreCell extends RelativeLayout
{

    protected CheckoutStore store = null ;
    protected ImageView logo = null ;
    protected ImageView checkmark = null ;
    protected TextView name = null ;
    protected TextView address_line1 = null ;
    protected TextView address_line2 = null ;

    /**
     * This is true once a logo request has been issued for the current logoGuid.
     */
    protected boolean image_set  = false ;

    public CheckoutStoreCell(Context context)
    {
        super(context) ;
        this.init();
    }

    public CheckoutStoreCell(Context context, AttributeSet attribs)
    {
        super(context, attribs) ;
        this.init() ;
    }

    public CheckoutStoreCell(Context context, AttributeSet attribs, int defStyle)
    {
        super(context, attribs, defStyle) ;
        this.init() ;
    }

    /**
     * Every constructor calls this; attachToRoot=true makes the layout's children children of this
     * cell, so the findViewById calls below find them.
     */
    protected void init()
    {
        LayoutInflater.from(this.getContext()).inflate(R.layout.checkout_store_cell, this, true);
        this.logo = (ImageView) findViewById(R.id.store_logo);
        this.checkmark = (ImageView) findViewById(R.id.checkmark);
        this.name = (TextView) findViewById(R.id.name);
        this.address_line1 = (TextView) findViewById(R.id.address_line1) ;
        this.address_line2 = (TextView) findViewById(R.id.address_line2) ;
    }

    public void populate(CheckoutStore store, CheckoutStore selectedStore, ImageLoader image_loader)
    {
        // The logo is reloaded only if the previous store's logo guid (possibly null) differs from
        // the new one.
        if (this.store != null && (this.store.logoGuid == null ? store.logoGuid != null : !this.store.logoGuid.equals(store.logoGuid)))
        {
            image_set = false ;
        }
        this.store = store ;
        update_view(selectedStore, image_loader) ;
    }

    public CheckoutStore get_store()
    {
        return this.store ;
    }

    public void update_view(CheckoutStore selectedStore, ImageLoader image_loader)
    {
        name.setText(this.store.name) ;
        address_line1.setText(this.store.street_address);
        // City wins over post area when non-empty, e.g. postCode "12345", city "", postArea
        // "Centre" shows "12345 Centre".
        address_line2.setText(this.store.postCode + " " + ((store.city != null && !store.city.isEmpty()) ? store.city : store.postArea)) ;

        if (!image_set && image_loader != null)
        {
            String imgdomain = AppConfig.getInstance().getImageDomain() + "/" ;
            if("ee_release".contentEquals("fi_release") || "ee_release".contentEquals("fi_development")){
                imgdomain = imgdomain + "media/" ;
            }
            imgdomain = imgdomain + "images/96x96/%s.png"  ;
            // The guid fills the %s, e.g. logoGuid "abc" gives <image
            // domain>/images/96x96/abc.png.
            String  url = String.format(imgdomain, this.store.logoGuid) ;
            image_loader.DisplayImage(url, this.getContext(), this.logo, 96, 96);
            image_set = true ;
        }

        // This assumes a non-null selected store has a non-null guid.
        if (selectedStore != null && selectedStore.guid.equals(this.store.guid))
        {
            checkmark.setImageResource(R.drawable.checkmark_green);
        }
        else
        {
            // Cleared explicitly because a cell may be reused for a store that is no longer
            // selected.
            checkmark.setImageBitmap(null);
        }
    }

}
