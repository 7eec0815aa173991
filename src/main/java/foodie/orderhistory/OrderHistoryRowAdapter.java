/*
 * Binds a list of OrderHistoryItem objects to row views for a list widget, one row per order.
 * getView inflates the row layout only when no recycled view is given. It caches the child views
 * in a ViewHolder stored as the view's tag. It then fills the title, status icon and text,
 * delivery time, store name, price and payment state from the item at that position. The status
 * comes from the item's history codes, which OrderHistoryTask stores latest first, and two public
 * static lookups map a code and delivery type to drawable and string resources.
 */
package foodie.orderhistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.OrderHistoryItem;

import java.util.List;
import java.util.Locale;

public class OrderHistoryRowAdapter extends ArrayAdapter<OrderHistoryItem> {

    private MasterFragmentActivity activity;
    private int row;
    private List<OrderHistoryItem> items;
    Locale  locale;
    public void setImageLoader(ImageLoader img_loader) {
    }


    /**
     * Holds the item most recently bound by getView; every call overwrites it, so it reflects only
     * the row being filled at that moment.
     */
    private OrderHistoryItem objBean;

    public class ViewHolder {
        public ImageView icon;
        public TextView date;
        public TextView title;
        public TextView desc;
        public TextView price;
        public TextView store;
        public TextView payment;
    }

    public OrderHistoryRowAdapter(MasterFragmentActivity act, int resource, List<OrderHistoryItem> arrayList) {

        super(act, resource, arrayList);
        activity = act;
        row = resource;
        items = arrayList;
        locale = AppConfig.getInstance().getLocale();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are looked up once and kept in the tag, which lets later reuse skip
        // findViewById. A recycled view is assumed to carry the ViewHolder tag set here.
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(row, null);
            holder = new ViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.order_icon);
            holder.date = (TextView)view.findViewById(R.id.order_date);
            holder.title = (TextView)view.findViewById(R.id.order_id);
            holder.desc = (TextView)view.findViewById(R.id.order_status);
            holder.store = (TextView)view.findViewById(R.id.order_store);
            holder.price = (TextView)view.findViewById(R.id.order_price);
            holder.payment = (TextView) view.findViewById(R.id.order_payment);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        // A null list or a position past the end leaves the view as inflated or as last recycled,
        // without rebinding.
        if((items != null)&&( (position+1) <= items.size())) {
            objBean = items.get(position);
            if (holder.title != null) {
                int vendorid = objBean.getVendor_id();
                String prefix = activity.getString(R.string.order_item_title);
                holder.title.setText(prefix+" #"+vendorid);
            }
            // Icon and status text are set only when both history lists exist, so an order parsed
            // without history keeps whatever a recycled row showed before.
            if (holder.icon != null && objBean.getHistory_codes() != null && objBean.getHistory_dates() != null) {
                if (objBean.getHistory_codes().size() > 0 && objBean.getHistory_dates().size()>0) {
                    int status_text = 0;
                    // Codes are latest first, so this picks the newest code that is not 12; for
                    // codes [12, 4, 2] it stops at 4 and shows the delivering icon and text. If
                    // every code is 12, status_text ends as 12 and both lookups fall to their
                    // default branch.
                    for(int i=0; i<objBean.getHistory_codes().size(); i++) {
                        status_text = objBean.getHistory_codes().get(i);
                        if(status_text != 12) //Skip Time Modified history code
                            break;
                    }
                    int deliveryType = objBean.getDeliveryType();
                    holder.icon.setImageResource(getIconDrawable(status_text,deliveryType));
                    holder.desc.setText(getStatusText(status_text, deliveryType));
                } else {
                    // With empty history the icon uses the waiting code 0, while the text uses -1,
                    // which only getStatusText maps, to the processing string.
                    holder.icon.setImageResource(getIconDrawable(0, objBean.getDeliveryType()));
                    holder.desc.setText(getStatusText(-1, objBean.getDeliveryType()));
                }
            }

            // Builds the date line in up to three steps, each later one overriding the earlier:
            // the raw delivery_date string; then the formatted date plus the slot window as "date
            // | start - end"; then, when the latest history code is 5 and the slot has a time,
            // "date | time" instead of the window.
            if (holder.date != null  && objBean.getDelivery_slot()!=null) {
                String s_s = objBean.getDelivery_slot().start;
                String s_e = objBean.getDelivery_slot().end;
                String oTime = objBean.getDelivery_date();

                if (s_s != null && s_e != null) {
                    oTime = Util.format_time(objBean.getDelivery_date(), true, false) + " | " + s_s + " - " + s_e;
                }
                
            	if(objBean.getHistory_codes() != null && (objBean.getHistory_codes()).size()>0 && 
            			(objBean.getHistory_codes()).get(0) == 5 && 
            			(objBean.getDelivery_slot()).time != null) { 
            		oTime = Util.format_time(objBean.getDelivery_date(), true, false) + " | " + (objBean.getDelivery_slot()).time;
            	}

                holder.date.setText(oTime);
            }
            if (holder.store != null && objBean.getStoreGuid() != null) {
                holder.store.setText  (activity.convertStoreGuidToName(objBean.getStoreGuid()));
            }
            if (holder.price != null) {
                // Two decimals in the configured locale, with the configured currency appended and
                // no space; a price of 12.5 gives 12.50 followed by the currency, using the
                // locale's decimal separator.
                holder.price.setText(String.format(locale, "%.2f", objBean.getPrice())+AppConfig.getInstance().getCurrency());
            }
            // An order whose payment is pending shows the payment view in place of the store name;
            // any other payment status shows the store name and hides the payment view.
            if(objBean.getPaymentStatus() == OrderHistoryItem.PENDING) {
                holder.payment.setVisibility(View.VISIBLE);
                holder.store.setVisibility(View.GONE);
            } else {
                holder.payment.setVisibility(View.GONE);
                holder.store.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Maps a status code and delivery type to a drawable. Delivery type 1 is what OrderHistoryTask
     * sets when the slot has a pickup_location_id, and any other value takes the second branch:
     * for code 3, type 1 gives the collecting-ready icon and type 0 the waiting-delivery icon.
     * Codes without a case, such as 11 or 12, return the collecting-ready icon.
     */
    public static int getIconDrawable(int status_text, int deliveryType) {
        int icon = 0;
        switch (status_text) {
            case 0:
                if(deliveryType == 1)
                    icon = R.drawable.order_waiting_prepick_active;
                else
                    icon = R.drawable.order_waiting_collecting_active;
                break;
            case 1:
                if(deliveryType == 1)
                    icon = R.drawable.order_waiting_prepick_active;
                else
                    icon = R.drawable.order_waiting_collecting_active;
                break;
            case 2:
                icon = R.drawable.order_collecting_active;
                break;
            case 3:
                if(deliveryType == 1)
                    icon = R.drawable.order_collecting_ready_active;
                else
                    icon = R.drawable.order_waiting_delivery_active;
                break;
            case 4:
                icon = R.drawable.order_delivering_active;
                break;
            case 5:
                if(deliveryType == 1)
                    icon = R.drawable.order_prepick_delivered_active;
                else
                    icon = R.drawable.order_delivered_active;
                break;
            case 10:
                icon = R.drawable.order_collecting_cancelled_active;
                break;
            default:
                icon = R.drawable.order_collecting_ready_active;
        }

        return icon;
    }

    /**
     * Returns a string resource id for the same codes as getIconDrawable, plus -1, which getView
     * passes when an order has no history. Codes 3 and 5 depend on the delivery type: 1 selects
     * the resource without the _delivery suffix, and any other value selects the one with it.
     */
    public static int getStatusText(int status_text, int deliveryType) {
        int txt = 0;
        switch (status_text) {
            case 0:
                txt = R.string.order_waiting_active;
                break;
            case 1:
                txt = R.string.order_waiting_active;
                break;
            case 2:
                txt  = R.string.order_collecting_active;
                break;
            case 3:
                if(deliveryType == 1)
                    txt  = R.string.order_collecting_ready_active;
                else
                    txt  = R.string.order_collecting_ready_active_delivery;
                break;
            case 4:
                txt  = R.string.order_delivering_active;
                break;
            case 5:
                if(deliveryType == 1)
                    txt  = R.string.order_prepick_delivered_active;
                else
                    txt  = R.string.order_prepick_delivered_active_delivery;
                break;
            case 10:
                txt  = R.string.order_cancelled;
                break;
            case -1:
                txt  = R.string.order_processing;
                break;
            default:
                txt  = R.string.order_collecting_ready_active;
        }

        return txt;
    }

    @Override
    public int getCount() {
        // Counts from the list passed to the constructor, read at each call, so changes to that
        // list show up in the count.
        return items.size();
    }
}
