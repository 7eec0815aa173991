/*
 * Binds a list of products to recycled row views and wires each row's cart button. getView
 * inflates a row, or reuses one through the ViewHolder stored in its tag, and fills in the name,
 * subname, campaign dates, meter or origin, location, availability icons, preference icons and
 * image. It then calls updatePrice, which reads the shared cart to set the quantity, deposit,
 * offer styling and amount badge. A cart tap goes through handleCartClick: it adds one unit
 * directly, or opens an amount selector when the product has entry attributes. Both paths call
 * updatePrice again and notify the listener. setShoppingCart and setImageLoader should run before
 * rows bind, because a missing or unloaded cart leaves the button unwired and a null loader skips
 * the product image.
 */
package foodie.mock.foodie4mock.categories;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.PreferenceType;
import foodie.mock.foodie4mock.models.ProductItem;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.models.UserPreference;
import foodie.mock.foodie4mock.views.AmountSelectorDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The type parameter only satisfies ArrayAdapter. The constructor casts the list to
 * ArrayList<ProductItem>, so callers must pass an ArrayList whose elements are ProductItem
 * objects.
 */
public class ProductsAdapter<T> extends ArrayAdapter<T> {
    protected MasterFragmentActivity activity;
    protected int resource;
    protected List<ProductItem> items;
    /**
     * Stays null until setImageLoader is called. While it is null, getView skips the product
     * image, but the preference icon step still calls it.
     */
    protected ImageLoader imageLoader = null;
    /**
     * Stays null until setShoppingCart is called. While it is null or not loaded, updatePrice
     * ignores cart lines and getView does not wire the cart button.
     */
    protected Cart cart = null;
    protected User user = null;
    protected ProductsAdapterListener listener = null;
    /**
     * Holds the same object as activity, since both are set from the constructor argument. root is
     * used for build flags, user and store lookups, resources and event logging; activity is used
     * for inflation, text lookups and toasts.
     */
    protected MasterFragmentActivity root;
    /**
     * Appended to the event name logged on every cart click.
     */
    protected String flurryContext = "";
    /**
     * Passed to the image loader together with the "130x130" image URL requested in getView.
     */
    final int IMAGE_WIDTH = 130;
    final int IMAGE_HEIGHT = 130;

    /**
     * Caches a row's child views, looked up once at inflate time and stored as the row's tag. A
     * field stays null when the layout lacks that id. locationFrame and locationText are looked up
     * only under INDOOR_MAPS, and campaignEndTime and productOrigin only when root.rimi is false.
     */
    public static class ViewHolder {
        public TextView productName;
        public TextView productSubName;
        public TextView productPrice;
        public TextView productDeposit;
        public View background;
        public ImageView productImage;
        public TextView cartButton;
        public View cartButtonHitbox;
        public View progressLoader;
        public TextView productAmount;
        public TextView productQuantity;
        public TextView productUnitQuantity;
        public TextView foodieMeter;
        public View foodieMeterInfo;
        public ImageView infoDeliverable;
        public ImageView infoOrderable;
        public LinearLayout prefs;
        public ImageView prefWarning;
        public ImageView loyalty;
        public View offeredContainer;
        public View notOfferedContainer;
        public TextView offerPerc;
        public ImageView offerLabel;
        public TextView offerLabelText;
        public TextView offerPriceEur;
        public TextView offerPriceCents;
        public TextView offerOriginalPrice;
        public TextView offerDeposit;
        public ImageView bought_line;
        public ImageView bought_anim;
        public View campaignDateBar;
        public TextView campaignDateText;
        public View locationFrame;
        public TextView locationText;
        public TextView campaignEndTime;
        public TextView productOrigin;


    }

    /**
     * Fired after a cart change made from this adapter: when an add finishes, whether or not it
     * succeeded, or when the amount selector action starts.
     */
    public interface ProductsAdapterListener {
        void onCartUpdated();
    }

    /**
     * Row count comes from the list handed to ArrayAdapter, while getView reads products from the
     * items field. This is why getView checks each position against items.size().
     */
    public ProductsAdapter(MasterFragmentActivity act, int resource, List<T> items, String flurryContext) {
        super(act, resource, items);
        activity = act;
        this.resource = resource;
        // Throws ClassCastException here if the list passed in is not an ArrayList.
        this.items = (ArrayList<ProductItem>) items;
        root = act;
        // The user is captured once here. The preference lookup below reads root.getCurrentUser() again
        // at bind time.
        user = root.getCurrentUser();
        this.flurryContext = flurryContext;
    }

    public void setImageLoader(ImageLoader img_loader) {
        imageLoader = img_loader;
    }

    /**
     * Replacing the cart affects rows only when they are next bound, because no refresh is
     * triggered here.
     */
    public void setShoppingCart(Cart cart) {
        this.cart = cart;
    }

    public void setListener(ProductsAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Recomputes every price-related view of one row from the product and, when the cart is
     * loaded, from its matching cart item. Later steps overwrite earlier ones, so their order
     * matters: base price, zero blanking, deposit, fiBuild per-item price, offer highlight, rimi
     * offer containers, konto original price, unit price, the not-offered reset, and finally the
     * amount badge. getView calls it, and cart callbacks call it again so the row reflects the
     * change.
     */
    public void updatePrice(final ViewHolder holder, final ProductItem product) {
        ProductItem cart_item = null;

        // The cart lookup runs only on a loaded cart. Otherwise the row falls back to the
        // product's own quantity and price.
        if (cart != null && cart.isLoaded()) {
            cart_item = cart.findCartItem(product);
        }

        if (holder.productQuantity != null) {
            if (product.isUserItem()) {
                holder.productQuantity.setText("");
            } else {
                // A product already in the cart shows the cart line's quantity rather than the
                // catalogue quantity. User items show no quantity at all.
                holder.productQuantity.setText((cart_item != null ? cart_item.getDisplayableQuantity() : product.getDisplayableQuantity()));
            }
        }

        if(holder.productPrice != null)
        {
            String price;
            // For a product that is not packaged, the price shown is the cart line's total if the
            // product is in the cart, else the component price. A packaged product always shows
            // its depositless price, whether or not it is in the cart.
            if(!product.isPackaged()) {
                if (cart_item != null) {
                    price = cart_item.getDisplayableTotalPrice();
                } else {
                    price = product.getDisplayableComponentPrice();
                }
            } else{
                price = product.getDisplayableDepositlessPrice();

            }

            // bind to holder
            holder.productPrice.setText(product.isUserItem() ? "" : price);
            // Blanks a zero price, but the deposit and fiBuild steps below run later and can set the
            // text again.
            if(product.getPrice() == 0f)
                holder.productPrice.setText("");
            final AppConfig config = AppConfig.getInstance();
            final Locale locale = config.getLocale();


            // Use bottle deposit if active
            if(product.getDeposit() > 0 && config.isFunctionEnabled(AppConfig.BOTTLE_DEPOSIT))
            {

                // The price is rebuilt as the deposit-free price with two decimals and the
                // currency appended only when currency-after-price is in use. For example, 1.5 and
                // "€" give "1.50€" under an English locale. When currency-before-price is enabled,
                // the text set above is kept.
                if(!config.isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
                {
                    holder.productPrice.setText(String.format(locale, "%.2f", product.getPrice_without_deposit())+ product.getCurrency());
                }

                // The deposit text is built inside a try, so an exception here, such as a missing
                // productDeposit view, is swallowed. Under root.rimi a deposit of 0.15 reads
                // "+0.15€" followed by the deposit word; otherwise the plus_deposit string comes
                // first, then the amount.
                try {
                    if(root.rimi)
                        holder.productDeposit.setText("+" + String.format(locale, "%.2f", product.getDeposit()) + product.getCurrency() + " " + root.getResources().getString(R.string.deposit) );
                    else
                        holder.productDeposit.setText(root.getResources().getString(R.string.plus_deposit) + " " + String.format(locale, "%.2f", product.getDeposit()) + product.getCurrency());
                } catch (Exception e)
                {

                }

                if (holder.productDeposit != null) {
                    holder.productDeposit.setVisibility(View.VISIBLE);
                }
            }
            else
            // Ensure that if deposit is not used then the Deposit text View is hidden
            {
                if(holder.productDeposit != null) {
                    holder.productDeposit.setVisibility(View.GONE);
                }
            }

            // For an alcoholic product that is offered under root.konto, the quantity's background
            // and strikethrough are cleared. Masking with the complement of STRIKE_THRU_TEXT_FLAG
            // removes only that flag.
            if(product.getContainsAlcohol()) {
                if( holder.productQuantity != null)
                {
                    if(product.isOffered() && root.konto)
                    {
                        holder.productQuantity.setBackgroundResource(0);
                        holder.productQuantity.setPaintFlags(holder.productQuantity.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                }

            }

            // For root.fiBuild, non-measured items not yet picked show the per-item price, replacing
            // any deposit text set above.
            if(root.fiBuild && !product.isMeasured()) {
                if (!product.isPicked())
                {
                    holder.productPrice.setText(product.getDisplayableItemPrice());
                }

            }


            // Highlights offered products that have a quantity view. The exception is an alcoholic
            // product under root.rimi when the selected store's country, lowercased, is "et" or
            // "estonian". This condition reads root.getCurrentUser() directly, not the user
            // captured in the constructor.
            if ((product.isOffered() && (holder.productQuantity != null)) && !(product.getContainsAlcohol() && ((root.rimi && ((root.getCurrentUser().getSelectedStore().getCountry().toLowerCase().contentEquals("et")) || (root.getCurrentUser().getSelectedStore().getCountry().toLowerCase().contentEquals("estonian")) ) ))))
            {
                holder.productPrice.setBackgroundResource(R.color.highlight);
                holder.productPrice.setTextColor(Color.BLACK);

                // The quantity is struck through and highlighted only for non-alcoholic products
                // whose price differs from the comparison price without discount, and not under
                // root.fiBuild.
                if(!(product.getContainsAlcohol()) && product.getPrice() != product.getComp_price_without_discount() && !root.fiBuild)
                {
                    holder.productQuantity.setVisibility(View.VISIBLE);
                    holder.productQuantity.setBackgroundResource(R.color.highlight);
                    holder.productQuantity.setPaintFlags(holder.productQuantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    // The discount label appears only under root.rimi and only when a pre-discount
                    // price exists, that is, when it is greater than zero.
                    if(holder.offerPerc != null && root.rimi  && product.getPrice_without_discount() > 0)
                    {
                        holder.offerPerc.setText(product.getDisplayableDiscount());
                        holder.offerPerc.setVisibility(View.VISIBLE);
                    }

                    if (cart_item != null) {
                        String originalPrice = !cart_item.isPackaged() ? cart_item.getDisplayableTotalPriceWithoutDiscount() :
                                cart_item.getDisplayablePriceWithoutDiscount();
                    }
                    else
                    {
                        String orgPrice = !product.isPackaged() ? product.getDisplayableComponentPriceOriginal() :
                                product.getDisplayablePriceWithoutDiscount();
                    }
                }

            }else if(holder.productPrice != null && holder.productQuantity != null && !(product.getContainsAlcohol()))
            {
                // Non-alcoholic products that miss the highlight branch get a transparent price
                // background. The quantity background is cleared later, by the not-offered reset.
                holder.productPrice.setBackgroundResource(R.color.transparent);


            }else
            {
                // Reached mainly for alcoholic products shown without a highlight, for example
                // under root.rimi in an Estonian store. Both backgrounds are cleared.
                holder.productPrice.setBackgroundResource(R.color.transparent);
                holder.productQuantity.setBackgroundResource(R.color.transparent);
            }

            // Under root.rimi a product that is not offered swaps to the plain price container and
            // hides the offer container and discount label.
            if (root.rimi && (holder.productQuantity != null) && !product.isOffered()) {
                holder.productQuantity.setVisibility(View.GONE);
                holder.offerPerc.setVisibility(View.GONE);
                if (holder.notOfferedContainer != null) {
                    holder.notOfferedContainer.setVisibility(View.VISIBLE);
                }
                if (holder.offeredContainer != null) {
                    holder.offeredContainer.setVisibility(View.GONE);
                }
            }




            // Under root.rimi an offered alcoholic product is shown like a product that is not
            // offered when the selected store country is "et" or "lt", compared
            // case-insensitively.
            if(root.rimi && (holder.productQuantity != null)) {
                if (product.isOffered()) {
                    if( (product.getContainsAlcohol()) && (root.getCurrentUser().getSelectedStoreCountry().equalsIgnoreCase("et") ||  root.getCurrentUser().getSelectedStoreCountry().equalsIgnoreCase("lt")) ){
                        holder.offerPerc.setVisibility(View.GONE);
                        if (holder.notOfferedContainer != null) {
                            holder.notOfferedContainer.setVisibility(View.VISIBLE);
                        }
                        if (holder.offeredContainer != null) {
                            holder.offeredContainer.setVisibility(View.GONE);
                        }

                    }else {
                        holder.offerPerc.setVisibility(View.VISIBLE);
                        if (holder.notOfferedContainer != null) {
                            holder.notOfferedContainer.setVisibility(View.GONE);
                        }
                        if (holder.offeredContainer != null) {
                            holder.offeredContainer.setVisibility(View.VISIBLE);
                        }


                        // These views are taken from the holder, so they belong to the holder's
                        // own row.
                        TextView tv_euros = holder.offerPriceEur;
                        TextView tv_cents = holder.offerPriceCents;
                        TextView tv_org_price = holder.offerOriginalPrice;
                        TextView tv_offer_deposit = holder.offerDeposit;
                        // Use bottle deposit if active
                        if (product.getDeposit() > 0 && config.isFunctionEnabled(AppConfig.BOTTLE_DEPOSIT)) {
                            tv_offer_deposit.setText("+" + String.format(locale, "%.2f", product.getDeposit()) + product.getCurrency() + " " + root.getResources().getString(R.string.deposit));
                            tv_offer_deposit.setVisibility(View.VISIBLE);
                        } else {
                            tv_offer_deposit.setVisibility(View.GONE);
                        }

                        // Splits the price into whole and cent parts. Math.round absorbs float
                        // error: 2.49 gives 2 and round(48.99…)=49, so the row shows "2" and "49".
                        // 2.05 gives a cents value of 5, shown as "05" below, and 2.0 gives "00".
                        int int_price = 0, frac_price = 0;

                        if(!product.isPackaged()) {
                            int_price = (int) product.getComp_price();
                            frac_price = Math.round((product.getComp_price() - int_price) * 100);
                        }
                        else{
                            int_price = (int) product.getPrice_without_deposit();
                            frac_price = Math.round((product.getPrice_without_deposit() - int_price) * 100);
                        }

                        tv_euros.setText(int_price + "");
                        // Pads the cents to two digits so a price of 2.05 never reads as "2.5".
                        if (frac_price >= 10)
                            tv_cents.setText(frac_price + "");
                        else if (frac_price == 0)
                            tv_cents.setText("00");
                        else
                            tv_cents.setText("0" + frac_price);

                        // Strikes through the original price. The flag is OR-ed in, so any other
                        // paint flags stay as they are.
                        tv_org_price.setPaintFlags(tv_org_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // On displays narrower than 1000 pixels, a negative top padding of 5 pulls
                        // the original price up.
                        Display display = root.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;
                        if (width < 1000)
                            tv_org_price.setPadding(0, -5, 0, 0);


                        // A product that is not packaged shows its pre-discount comparison price
                        // with two decimals and no currency. A packaged product uses the
                        // displayable pre-discount, deposit-free text with its final character
                        // dropped.
                        String orgPriceText;
                        if(!product.isPackaged()) {
                            orgPriceText = String.format(locale, "%.2f", product.getComp_price_without_discount());
                        }
                        else {
                            orgPriceText = product.getDisplayablePriceWithoutDiscountWithoutDeposit();
                            orgPriceText = orgPriceText.substring(0,orgPriceText.length()-1);
                        }

                        // The original price is written only when a pre-discount price exists;
                        // otherwise the view's text is left as it is.
                        if (product.getPrice_without_discount() > 0)
                            tv_org_price.setText(orgPriceText);
                    }
                }
            }

        }

        // Under root.konto an offered product's quantity view shows the pre-discount, deposit-free
        // price. When that text equals the current depositless price there is no visible discount,
        // so the background and strikethrough are removed instead.
        if(root.konto && product.isOffered())
        {
            String tempText = product.getDisplayablePriceWithoutDiscountWithoutDeposit();
            if(!tempText.equalsIgnoreCase(product.getDisplayableDepositlessPrice())) {
                holder.productQuantity.setText(!product.isUserItem() ? tempText : "");
        }
            else{
                holder.productQuantity.setBackgroundResource(0);
                holder.productQuantity.setPaintFlags(holder.productQuantity.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }

        // The unit price is shown in these cases: for offered products, blank for user items; for
        // measured products already in the cart; and for other non-measured, non-user products
        // unless their comparison price is zero. Every other case is blank.
        if (holder.productUnitQuantity != null) {
            if (product.isOffered()) {
                if (product.isUserItem()) {
                    holder.productUnitQuantity.setText("");
                } else {
                    holder.productUnitQuantity.setText(product.getDisplayableComponentPrice());
                }
            } else if (cart_item != null && product.isMeasured()) {
                holder.productUnitQuantity.setText(product.getDisplayableComponentPrice());
            } else if (!product.isUserItem() && !product.isMeasured()) {
                if (product.getComp_price() != 0f) {
                    holder.productUnitQuantity.setText(product.getDisplayableComponentPrice());
                } else {
                    holder.productUnitQuantity.setText("");
                }
            } else {
                holder.productUnitQuantity.setText("");
            }

            // hide the unit price when the comparison unit is missing
            if (product.getComp_unit()==null||product.getComp_unit().contentEquals("null")||product.getComp_unit().length() == 0) {

                // The literal text "null" counts as missing here, as do null and an empty unit.
                // This check overrides every branch above.
                holder.productUnitQuantity.setText("");
            }


        }

        // reset offer styling for products that are not offered
        if (!product.isOffered()) {
            // Runs after all the branches above, so a recycled row that last showed an offer loses
            // its highlight and strikethrough.
            holder.productPrice.setBackgroundResource(R.color.transparent);
            holder.productQuantity.setBackgroundResource(R.color.transparent);
            holder.productQuantity.setPaintFlags(holder.productQuantity.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // The badge is INVISIBLE rather than GONE when the product is not in the cart, so the row
        // keeps its layout space.
        if (cart != null && cart.isLoaded() && holder.productAmount != null) {
            holder.productAmount.setVisibility((cart_item != null) ? View.VISIBLE : View.INVISIBLE);

            int color;
            // The badge's current background color is the default, so the color is changed only
            // when the config supplies a different primary color, which is then applied at 70%
            // alpha. On a reused row the background already holds the 70% color, which differs
            // from the config color, so the same adjusted color is set again. The background must
            // be a ColorDrawable.
            color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, ((ColorDrawable) holder.productAmount.getBackground()).getColor(),root);

            if (color != ((ColorDrawable) holder.productAmount.getBackground()).getColor()) {
                color = Util.adjustAlpha(color, 0.7f);
                holder.productAmount.setBackgroundColor(color);
            }

            if (cart_item != null){
                if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LANGUAGE_CHANGE)){
                    // With LANGUAGE_CHANGE enabled, the amount text uses the localized sale_unit
                    // string.
                    holder.productAmount.setText(cart_item.getDisplayableAmountWithString((String) activity.getText(R.string.sale_unit)));
                } else holder.productAmount.setText(cart_item.getDisplayableAmount());
            }

            // For products with entry attributes, the badge shows cart.countItemsByEan for the
            // product's EAN followed by the sales unit name, overriding the text above. For
            // example, 3 gives "3 " plus the unit name. The badge is hidden when the count is 0.
            if (product.hasEntryAttributes()) {
                int amount = cart.countItemsByEan(product.getEan());
                holder.productAmount.setText(amount + " " + product.getSales_unit_name());
                holder.productAmount.setVisibility((amount > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
    public String checkForCharacters(String nameProduct){
        // Only "&amp;" is decoded; other entities pass through unchanged. A null name would throw,
        // which is why callers substitute "".
        String finalName = nameProduct.replace("&amp;","&");
        return finalName;

    }

    /**
     * Tints the cart button's GradientDrawable background with the CALL_TO_ACTION color, where 0
     * means no color was found. The button background must be a GradientDrawable, or the cast
     * fails.
     */
    public void updateAddToCartColor(final ViewHolder holder) {
        final GradientDrawable draw = (GradientDrawable)holder.cartButton.getBackground();
        int color;

        color = AppConfig.getInstance().getAppColor(AppConfig.CALL_TO_ACTION, 0,root);

        if (color == 0 && root.getAppPreferences().contains("call_to_action")) {
            // When the config gives 0 and the preferences contain "call_to_action", the stored
            // "call_to_action_color" string is parsed with Color.parseColor, for example
            // "#FF8800".
            color = Color.parseColor(root.getAppPreferences().getString("call_to_action_color", "0"));
        }
        // With no color found, the drawable is left untouched, so a recycled row keeps its
        // previous tint.
        if (color != 0) draw.setColor(color);
    }

    /**
     * The row being bound is kept on the adapter instance rather than in a local, and getView
     * returns it.
     */
    protected View view;
    /**
     * Returns a bound row for positions inside items. For a position at or beyond items.size(),
     * nothing is bound and convertView is returned as given.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // cheap trick: reuse the given view
        this.view = convertView;

        // guard against positions outside the item list
        if (items != null && (position+1 <= items.size())) {

            // cheap trick: try to access view holder
            // if it fails it indicates issue with the view reuse, so fix it with a new instance
            try {
                // On a null convertView this throws NullPointerException, which clears the view so
                // a fresh row is inflated. A tag that is not a ViewHolder throws
                // ClassCastException, which likewise forces a new row.
                ViewHolder viewHolder = (ViewHolder) this.view.getTag();
            }
            catch (Exception e) {
                this.view = null;
            }

            // standard view holder pattern
            ViewHolder holder = null;
            if (this.view == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                this.view = vi.inflate(resource, null, false);

                holder = new ViewHolder();
                holder.productName = (TextView) this.view.findViewById(R.id.product_name);
                holder.productSubName = (TextView) this.view.findViewById(R.id.product_subname);
                holder.productPrice = (TextView) this.view.findViewById(R.id.product_price);
                holder.productDeposit = (TextView) this.view.findViewById(R.id.product_deposit);
                holder.productImage = (ImageView) this.view.findViewById(R.id.product_image);
                holder.cartButton = (TextView) this.view.findViewById(R.id.cart_button);
                holder.cartButtonHitbox = this.view.findViewById(R.id.cart_button_hitbox);
                holder.progressLoader = this.view.findViewById(R.id.progress_loader);
                holder.productAmount = (TextView) this.view.findViewById(R.id.product_amount);
                holder.productQuantity = (TextView) this.view.findViewById(R.id.product_quantity);
                holder.productUnitQuantity = (TextView) this.view.findViewById(R.id.product_unit_quantity);
                holder.foodieMeter = (TextView) this.view.findViewById(R.id.foodie_meter);
                holder.foodieMeterInfo = this.view.findViewById(R.id.foodie_meter_info);
                holder.infoDeliverable = (ImageView) this.view.findViewById(R.id.info_not_deliverable);
                holder.infoOrderable = (ImageView) this.view.findViewById(R.id.info_not_orderable);
                holder.prefWarning = (ImageView) this.view.findViewById(R.id.pref_warning);
                holder.prefs = (LinearLayout) this.view.findViewById(R.id.product_preferences);
                holder.campaignDateBar = this.view.findViewById(R.id.valid_date_bar);
                holder.campaignDateText = (TextView) this.view.findViewById(R.id.product_date);
                holder.offerPerc = (TextView) this.view.findViewById(R.id.offer_perc);
                holder.offerPriceEur = (TextView) this.view.findViewById(R.id.offer_price);
                holder.offerPriceCents = (TextView) this.view.findViewById(R.id.offer_price2);
                holder.offerOriginalPrice = (TextView) this.view.findViewById(R.id.offer_price3);
                holder.offerDeposit = (TextView) this.view.findViewById(R.id.offer_deposit);

                holder.background = this.view.findViewById(R.id.product_price_bg);
                holder.loyalty = (ImageView) this.view.findViewById(R.id.loyalty_icon);
                holder.notOfferedContainer = this.view.findViewById(R.id.not_offered_container);
                holder.offeredContainer = this.view.findViewById(R.id.offered_container);

                // The location views are looked up only under INDOOR_MAPS, the same flag that
                // guards the location block later in getView.
                if(AppConfig.getInstance().isFunctionEnabled(AppConfig.INDOOR_MAPS))
                {
                    holder.locationFrame = this.view.findViewById(R.id.product_location_frame);
                    holder.locationText = (TextView) this.view.findViewById(R.id.product_location_text);
                }

                // These views are looked up only when root.rimi is false. The origin and campaign
                // end branch reads them whenever HIDE_FOODIE_METER_LIST_VIEW is enabled.
                if(!root.rimi){
                    holder.campaignEndTime = (TextView) this.view.findViewById(R.id.campaign_end_time);
                    holder.productOrigin = (TextView) this.view.findViewById(R.id.product_origin);
                }

                // Storing the holder as the tag lets reused rows skip every findViewById call.
                this.view.setTag(holder);
            }
            else {
                holder = (ViewHolder) this.view.getTag();
            }


            // The button color is applied on every bind, whether the row is new or recycled.
            updateAddToCartColor(holder);

            final ProductItem product = items.get(position);

            if (holder.productName != null) {
                // A null name becomes "" before checkForCharacters, which would throw on null.
                holder.productName.setText(checkForCharacters(product.getName() != null ? product.getName() : ""));
            }
            if (holder.productSubName != null) {

                if (product.isUserItem()) {
                    holder.productSubName.setText(checkForCharacters((String)activity.getText(R.string.user_item_note)));
                }
                else {
                    holder.productSubName.setText(checkForCharacters(product.getSubname() != null ? product.getSubname() : ""));
                }

                // Under root.rimi the subname is replaced by the displayable quantity, which
                // overrides the user item note as well.
                if(root.rimi) {
                    holder.productSubName.setText(product.getDisplayableQuantity());
                }
            }

            if (holder.campaignDateBar != null) {
                if(root.rimi) {
                    // Under root.rimi the campaign dates show when both dates exist, unless the
                    // product is alcoholic and the store country is "lt". INVISIBLE keeps the
                    // bar's height. The format is a two-digit day, an unpadded month and a
                    // four-digit year.
                    if (product.getCampaign_start() != null && product.getCampaign_end() != null && (!root.getCurrentUser().getSelectedStoreCountry().equalsIgnoreCase("lt") || (root.getCurrentUser().getSelectedStoreCountry().equalsIgnoreCase("lt") && !product.getContainsAlcohol()))) {
                        holder.campaignDateBar.setVisibility(View.VISIBLE);

                        SimpleDateFormat formatter = new SimpleDateFormat("dd.M.yyyy", Locale.US);
                        holder.campaignDateText.setText(formatter.format(product.getCampaign_start()) + " - " + formatter.format(product.getCampaign_end()));
                    } else
                        holder.campaignDateBar.setVisibility(View.INVISIBLE);
                }
            }


            // Set Foodie Meter or Origin Country and Campaign End Time
            AppConfig config = AppConfig.getInstance();

            // The meter shows only for items of type PT_PRODUCT; other types hide both the meter
            // and its info view.
            if (!config.isFunctionEnabled(AppConfig.HIDE_FOODIE_METER_LIST_VIEW)) {
                if (holder.foodieMeter != null) {
                    if (product.getType().equals(ProductItem.ProductType.PT_PRODUCT)) {
                        holder.foodieMeter.setText(String.valueOf(product.getFoodieMeter()));
                        holder.foodieMeter.setVisibility(View.VISIBLE);
                        if (holder.foodieMeterInfo != null)
                            holder.foodieMeterInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.foodieMeter.setVisibility(View.GONE);
                        if (holder.foodieMeterInfo != null)
                            holder.foodieMeterInfo.setVisibility(View.GONE);
                    }
                }
            } else {
                // With the meter hidden, the row shows the origin country and the campaign end
                // instead. The origin tries a localized string resource first and falls back to
                // the raw origin text on any exception.
                holder.foodieMeter.setVisibility(View.GONE);
                holder.foodieMeterInfo.setVisibility(View.GONE);
                CharSequence origin;
                try {
                    origin = activity.getText(product.getOriginCountryResource(activity));
                } catch (Exception e) {
                    origin = product.getOriginCountry();
                }
                holder.productOrigin.setText(origin);
                holder.productOrigin.setVisibility(View.VISIBLE);

                if(product.getCampaign_end() != null){
                    SimpleDateFormat formatter;
                    // root.konto and root.prismalv use a day-first date format; all other builds
                    // use year-first.
                    if (root.konto ||  root.prismalv) {
                        formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                    }else
                        formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
                    holder.campaignEndTime.setText(root.getResources().getString(R.string.product_campaign) + " " + formatter.format(product.getCampaign_end()));
                    holder.campaignEndTime.setVisibility(View.VISIBLE);
                }else{
                    holder.campaignEndTime.setVisibility(View.GONE);
                }
            }

            // Display product indoor location if found
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.INDOOR_MAPS)) {
                // The zone text is tinted with the primary color only when THEME_COLOR is enabled;
                // otherwise it keeps its layout color.
                if (product.getProductLocation() != null) {
                    holder.locationFrame.setVisibility(View.VISIBLE);
                    if (AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)) {
                        int color = AppConfig.getInstance().getAppColor(AppConfig.PRIMARY_COLOR, Color.BLACK,root);
                        holder.locationText.setTextColor(color);
                    }
                    holder.locationText.setText(product.getProductLocation().getDisplayableZone(root));

                } else {
                    holder.locationFrame.setVisibility(View.GONE);
                }
            }

            // Under root.konto the not-deliverable icon is never touched, so it keeps its layout
            // visibility.
            if (holder.infoDeliverable != null && !root.konto) {
                holder.infoDeliverable.setVisibility(product.isDeliverable() ? View.GONE : View.VISIBLE);
            }
            if (holder.infoOrderable != null) {
                holder.infoOrderable.setVisibility(product.isOrderable() ? View.GONE : View.VISIBLE);
            }

            // Uses the user captured in the constructor, so a later change of user is not seen
            // here.
            if (holder.prefWarning != null && user != null) {
                holder.prefWarning.setVisibility(product.hasAvoidPreference(user) ? View.VISIBLE : View.GONE);
            }

            // Old icons are removed one at a time, because findViewWithTag returns a single match
            // per call. Without this loop, recycled rows would accumulate icons.
            if (holder.prefs != null && user != null) {
                // clean old preference icons
                String pref_tag = "preference";
                LayoutInflater inflater = root.getLayoutInflater();
                while (true) {
                    View v = holder.prefs.findViewWithTag(pref_tag);
                    if (v != null) {
                        holder.prefs.removeView(v);
                    } else {
                        break;
                    }
                }

                // Only "prefer" preferences get icons. Each one copies its image URL from the
                // current user's PREFER preference with the same name, which changes the
                // UserPreference object returned for the product.
                for (UserPreference user_pref : product.getUserPreferences(user)) {
                    if (user_pref.isPrefer()) {
                        View cell = inflater.inflate(R.layout.preference_cell_lite, null, false);
                        ImageView icon = (ImageView) cell.findViewById(R.id.preference_icon);


                        final List<UserPreference> prefList = root.getCurrentUser().getPreferences(PreferenceType.PREFER);
                        for (final UserPreference up : prefList) {

                            if (up.getName().contentEquals(user_pref.getName())) {
                                user_pref.setImage_url(up.getImage_url());
                                break;
                            }
                        }
                        // A non-empty URL is loaded through the image loader at 120x120. Otherwise
                        // the bundled icon resource is used when its id is positive, and the icon
                        // stays empty if it is not.
                        if (user_pref.getImage_url().length() > 0) {
                            imageLoader.DisplayImage(user_pref.getImage_url(), activity, icon, 120, 120);
                        } else {
                            if (user_pref.getIconResource(activity) > 0) {
                                icon.setImageResource(user_pref.getIconResource(activity));
                            }
                        }

                        cell.setTag(pref_tag);
                        holder.prefs.addView(cell);
                    }
                }
            }

            // Images!
            if (holder.productImage != null && imageLoader != null) {

                // Any Throwable from image loading is caught, so one failing image cannot stop the
                // rest of the row from binding.
                String image_url = product.getImageUrl("130x130");

                try {
                    imageLoader.DisplayImage(image_url, activity, holder.productImage, IMAGE_WIDTH, IMAGE_HEIGHT);

                } catch (final Throwable e) {
                    Writer writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);
                }
            }

            // update price
            updatePrice(holder, product);

            // button: add to cart
            if (holder.cartButton != null && cart != null && cart.isLoaded()) {
                // The button and its larger hitbox share the same handler. The listeners are
                // recreated on every bind so that they capture this row's current product after
                // recycling.
                final ViewHolder holder_final = holder;

                holder_final.cartButton.setVisibility(View.VISIBLE);

                holder_final.cartButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                       handleCartClick(holder_final, product);
                    }
                });

                holder_final.cartButtonHitbox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleCartClick(holder_final, product);

                    }
                });
            }
        }

        return this.view;
    }

    /**
     * Tells the dialog whether the product is already in the cart. onActionStart refreshes the
     * row, shows the "added" toast and notifies the listener; onUpdated does nothing; and an error
     * only shows a toast. The cart must be non-null here, which holds because the button is wired
     * only for a loaded cart.
     */
    protected void renderAmountSelectorDialog(final ViewHolder holder, final ProductItem product) {
        final ProductItem product_final = product;
        final ViewHolder holder_final = holder;

        boolean has_cart_item = (cart.findCartItem(product) != null);
        AmountSelectorDialog selector = new AmountSelectorDialog(activity, cart, has_cart_item);
        selector.display(product, new AmountSelectorDialog.Listener() {
            @Override
            public void onUpdated(ProductItem cart_item) {
            }

            @Override
            public void onError(JSONObject error) {
                Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onActionStart() {
                updatePrice(holder_final, product_final);
                Toast.makeText(activity, R.string.product_added_tocart, Toast.LENGTH_LONG).show();

                if (listener != null) listener.onCartUpdated();
            }
        });
    }

    /**
     * The row is refreshed when the cart action starts, not when it finishes. On finish, a failure
     * shows an error toast, and the listener is notified in both cases.
     */
    protected void addItem(final ViewHolder holder, final ProductItem product) throws Exception {
        final ProductItem product_final = product;
        final ViewHolder holder_final = holder;

        this.cart.addItem(product, new CartTaskManager.CartTaskManagerListener() {
            public void onActionStart() {
                updatePrice(holder_final, product_final);
            }
            public void onActionFinish(boolean success, JSONObject response, JSONObject error) {
                if (!success) {
                    Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show();
                }

                if (listener != null) listener.onCartUpdated();
            }
        });
    }

    /**
     * Products with entry attributes open the amount selector; all others add one unit directly.
     * Any exception is logged under the "cart" tag and reported with a toast.
     */
    public void handleCartClick(final ViewHolder holder, final ProductItem product) {
            try {
                if (!product.hasEntryAttributes()) {
                    addItem(holder, product);
                } else {
                    renderAmountSelectorDialog(holder, product);
                }
            } catch (Exception e) {
                Log.e("cart", Log.getStackTraceString(e));
                Toast.makeText(activity, R.string.error_perform_action, Toast.LENGTH_LONG).show();
            }
        // Logged after the try, so it runs whether the add succeeded, failed or only opened the
        // dialog. With a flurryContext of "Search", the event reads "Products - Product added to
        // cart (+1) Search".
        root.agent.logEvent("Products - Product added to cart (+1) " + flurryContext);
    }
}
