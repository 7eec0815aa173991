/*
 * Lets the user move an existing order to another delivery slot. refresh starts an order info
 * request, whose reply only updates the stored payment type, and a slot lookup. For delivery type
 * 1 the lookup first fetches pickup locations and picks the order's location; otherwise it
 * geocodes the order address. Both routes end in a SlotsPreviewTask, whose reply is laid out as
 * day headers followed by rows of up to four slots. Tapping a slot that is not full posts the new
 * date and slot and reloads the list, and a successful update pops this screen off the back stack.
 * setOrder must be called before the view is created.
 */
package foodie.orderhistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.checkout.DeliverySlotCell;
import foodie.mock.foodie4mock.checkout.DeliverySlotsAdapter;
import foodie.mock.foodie4mock.checkout.ListItemWrapper;
import foodie.mock.foodie4mock.models.OrderHistoryItem;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.slots.SlotPreviewListener;
import foodie.slots.SlotsPreviewTask;
import foodie.slots.StorePickupLocationsTask;
import foodie.util.AddressToLocationListener;
import foodie.util.AddressToLocationTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChangeDeliveryTimeFragment extends BaseFoodieFragment implements SlotPreviewListener,
        DeliverySlotsAdapter.DeliverySlotClickedListener, AddressToLocationListener, CompoundButton.OnCheckedChangeListener,
        EditDeliveryListener, OrderHistoryInfoTask.OrderHistoryInfoListener  {
    public static String TAG = "change_delivery_time";

    MasterFragmentActivity root;
    OrderHistoryItem order = null;

    ArrayList<DeliverySlot> slots = null;

    /*View*/
    View mainView = null;
    ListView slot_list;
    View loader;
    TextView loaderText;

    private DeliverySlotsAdapter adapter;
    private boolean onlyPayment;
    /**
     * Holds the latest slot request; each new request replaces it.
     */
    private SlotsPreviewTask task = null;

    CheckBox bonus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // root must be set here because onCreateView reads root.fiBuild and every request takes it
        // as context.
        root = (MasterFragmentActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.delivery_slot_preview, container, false);

        slot_list = (ListView) mainView.findViewById(R.id.slot_list);
        loader = mainView.findViewById(R.id.progressloaderbar);
        loaderText = (TextView) mainView.findViewById(R.id.loadertext);

        onlyPayment = false;
        // The bonus card checkbox exists only when fiBuild is set. Otherwise bonus stays null and
        // every request sends bonus_card true.
        if (root.fiBuild) { //add bonus card checkbox
            View header = inflater.inflate(R.layout.loyal_customer_check, container, false);
            header.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                    ListView.LayoutParams.WRAP_CONTENT));
            this.bonus = (CheckBox) header.findViewById(R.id.bonus_card);
            bonus.setOnCheckedChangeListener(this);
            slot_list.addHeaderView(header);
        }

        this.refresh();
        return mainView;
    }

    public void refresh(){
        // Fetch order info
        Bundle paramsInfo = new Bundle();
        paramsInfo.putInt("order_id", order.getOrder_id());
        try {
            // Order info runs alongside the slot lookup, and its reply only updates the payment
            // type that setSlots later reads.
            OrderHistoryInfoTask task = new OrderHistoryInfoTask(root, "/api/order/info", paramsInfo, this);
            task.execute();
        } catch (Exception e) { e.printStackTrace(); }

        Bundle params = new Bundle();
        if (bonus != null)
            params.putBoolean("bonus_card",  bonus.isChecked());
        else
            params.putBoolean("bonus_card",  true);
        // This Bundle goes only to the pickup locations request; the address route builds its own
        // parameters in onLocationQueryFinish.
        params.putString("assortment_groups", "all");
        params.putString("guid", order.getStoreGuid());
        if (order.getDeliveryType() == 1) { // fetch pickup location id
            try {
                StorePickupLocationsTask task = new StorePickupLocationsTask(root,
                        "/api/order/collection_stores", params, this);
                task.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            ContactInfo contact = new ContactInfo();
            contact.name = order.getName();
            contact.street = order.getStreet_address();
            contact.zip = order.getZip();
            contact.city = order.getCity();
            contact.country = order.getCountry();
            AddressToLocationTask locTask = new AddressToLocationTask(contact, this);
            locTask.execute();
        }
    }

    public void setOrder(OrderHistoryItem order) {
        this.order = order;
    }

    @Override
    public void onQueryStart(boolean start) {
        // The start flag is ignored: every call shows the loader with the loading text.
        loader.setVisibility(View.VISIBLE);
        loaderText.setText(R.string.loading);
        loaderText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeliverySlots(boolean success, ArrayList<DeliverySlot> slots) {
        if (success) {
            this.slots = slots;
            loader.setVisibility(View.GONE);
            loaderText.setVisibility(View.GONE);
            for (DeliverySlot s : slots) {
                // Slot ids have the form date|slot id. The order's current slot is found by
                // joining its delivery date and slot id with a bar, and only the first match is
                // marked selected.
                if (s.id.contentEquals(order.getDelivery_date() + "|" + order.getDelivery_slot().id)) {
                    s.setSelected(true);
                    break;
                }
            }
            this.setSlots(slots);
        }else
            this.showError();
    }

    public void setSlots(List<DeliverySlot> slots) {
        // A null list is treated as empty.
        if (slots == null) {
            slots = new ArrayList<DeliverySlot>();
        }

        // Payment type 0 passes 30 to the grouping. Any other payment type passes AppConfig's
        // online slot days value, and that type may already have been updated by the order info
        // reply.
        int slotsAmount = 30;
        if (this.order.getPaymentType() != 0)
            slotsAmount = AppConfig.getInstance().getOnlineSlotDays();

        ArrayList<ArrayList<DeliverySlot>> grouped = DeliverySlot.group_slots_by_day(slots, slotsAmount);
        ListItemWrapper wrapper = null;

        // Capacity estimate is one row per four slots, plus one, plus one header per day. For
        // example, 10 slots over 2 days gives 10/4 + 1 + 2 = 5.
        ArrayList<ListItemWrapper> list = new ArrayList<ListItemWrapper>(slots.size() / 4 + 1 + grouped.size());

        for (List<DeliverySlot> day: grouped) {
            // The header text comes from the first slot's start time, so each grouped day must
            // hold at least one slot or get(0) throws.
            String date = Util.format_time_with_intervals(root, day.get(0).get_start_time(), true, false);
            date = Util.capitalize(date);

            wrapper = new ListItemWrapper(true, date, 0);
            list.add(wrapper);

            // Slots are cut into rows of four, with i advanced only by the inner loop; a day of 10
            // slots gives rows of 4, 4 and 2.
            for (int i = 0; i < day.size(); ) {
                ArrayList<DeliverySlot> row = new ArrayList<DeliverySlot>(4);
                for (int j = 0; j < 4 && i < day.size(); ++j, ++i) {
                    DeliverySlot slot = day.get(i);
                    row.add(slot);
                }
                wrapper = new ListItemWrapper(false, row, 1);
                list.add(wrapper);
            }
        }

        adapter = new DeliverySlotsAdapter(root, list, null);
        adapter.set_onclick_listener(this);
        slot_list.setAdapter(adapter);
    }

    public void showError() {
        loader.setVisibility(View.GONE);
        loaderText.setText(R.string.no_pickup_available);
        loaderText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPickupLocations(boolean success, List<StoreItem> myStoreItemList) {
        // The loader is hidden before checking success, so both outcomes leave it off.
        loader.setVisibility(View.GONE);
        loaderText.setVisibility(View.GONE);
        // A failed request gives no list.
        if (myStoreItemList == null)
            myStoreItemList = new ArrayList<StoreItem>();
        StoreItem myStoreItem = null;
        for (StoreItem s: myStoreItemList) {
            // The order's pickup id is turned into a string so it can be compared with each
            // location's text id.
            if (s.getPickupId().contentEquals(new StringBuilder().append(order.getPickupId()).toString())) {
                myStoreItem = s;
                break;
            }
        }
        // Falls back to the first location when none matches. An empty list leaves no location,
        // which shows the error.
        if(myStoreItem == null && !myStoreItemList.isEmpty())
            myStoreItem = myStoreItemList.get(0);
        String pickup_location_id = myStoreItem == null ? null : myStoreItem.getPickupId();
        // Even when a location was found, a failed request shows the error instead of loading
        // slots.
        if(success){
            Bundle params = new Bundle();
            if (pickup_location_id == null) {
                showError();
            }else {
                params.putString("pickup_location_id", pickup_location_id);
                try {
                    if (bonus != null)
                        params.putBoolean("bonus_card", bonus.isChecked());
                    else
                        params.putBoolean("bonus_card", true);

                    params.putInt("order_id", order.getOrder_id());
                    task = new SlotsPreviewTask(root, "/api/store/delivery_slots", params, this);
                    task.execute();
                } catch (Exception e) { e.printStackTrace(); }
            }
        }else
            showError();
    }

    @Override
    public DeliverySlotCell on_slot_clicked(DeliverySlotCell cell) {
        if (cell != null) {
            DeliverySlot slot = cell.get_slot();
            // Full slots ignore the tap.
            if (slot.is_full == false) {
                try {
                    JSONObject content = new JSONObject();
                    content.put("order_id", order.getOrder_id());
                    content.put("crc", order.getCrc());
                    // split takes a regex, so the bar is escaped. An id of date|slot gives
                    // parts[0] as the date and parts[1] as the slot.
                    String[] parts = slot.id.split("\\|");
                    content.put("date", parts[0]);
                    content.put("delivery_slot", parts[1]);
                    EditDeliveryTask changeTask = new EditDeliveryTask(root, "/api/order/update",
                            content, this);
                    changeTask.execute();
                } catch (Exception e) { e.printStackTrace(); }
                // The list is cleared and reloaded at once, without waiting for the update reply,
                // which arrives later in onDeliverySlotChanged.
                loader.setVisibility(View.VISIBLE);
                loaderText.setVisibility(View.VISIBLE);
                slot_list.setAdapter(null);
                slot_list.invalidate();
                this.refresh();
            }
        }
        // Always returns null, whatever cell was given.
        return null;
    }

    @Override
    public void onLocationQueryFinish(boolean success, double lat, double lon) {
        // Only the store guid, order id and bonus flag are sent; success, lat and lon are not
        // used.
        Bundle params = new Bundle();
        params.putString("store_guid", order.getStoreGuid());
        params.putInt("order_id", order.getOrder_id());
        if (bonus != null)
            params.putBoolean("bonus_card",  bonus.isChecked());
        else
            params.putBoolean("bonus_card",  true);
        try {
            task = new SlotsPreviewTask(root, "/api/store/delivery_slots", params, this);
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the bonus card clears the list and reloads everything with the new checkbox
        // state.
        loader.setVisibility(View.VISIBLE);
        loaderText.setVisibility(View.VISIBLE);
        slot_list.setAdapter(null);
        slot_list.invalidate();
        this.refresh();
    }

    @Override
    public void onDeliverySlotChanged(boolean result) {
        if(result){
            // Success pops the back stack, closing this screen; failure leaves it open with an
            // error toast.
            root.getFragmentManager().popBackStack();
            Toast.makeText(root, R.string.delivery_slot_changed,  Toast.LENGTH_SHORT).show();
        }else
            Toast.makeText(root, R.string.error_perform_action,  Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onQueryComplete(Boolean result, OrderHistoryItem order) {
        if (result) {
            // Only the payment type is copied from the fetched order; the rest of the stored order
            // stays as set by setOrder.
            this.order.setPaymentType(order.getPaymentType());
        }
    }
}
