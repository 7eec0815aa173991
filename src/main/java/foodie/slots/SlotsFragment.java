/*
 * Shows the delivery or pickup time slots for one page of the slots pager, and picks the query
 * path from the "delivery" argument. For delivery, it loads the saved addresses, geocodes the
 * first one through AddressToLocationTask and asks for slots by store guid and coordinates. For
 * pickup, it fills a spinner from the controller's location list and asks for slots by pickup id.
 * SlotsPreviewTask reports back through onQueryStart and onDeliverySlots, which swap the loader
 * text for the list and group the slots into day headers and rows of four. The task, noAddress,
 * lat/lon and onlinePaymentOnly fields are shared with refresh, which repeats the last kind of
 * query; setController must run before onCreateView, which reads fragAdapter.
 */
package foodie.slots;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.BaseFoodieFragment;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.checkout.DeliveryAddress;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.checkout.DeliverySlotCell;
import foodie.mock.foodie4mock.checkout.DeliverySlotsAdapter;
import foodie.mock.foodie4mock.checkout.GetDeliveryAddressesTask;
import foodie.mock.foodie4mock.checkout.ListItemWrapper;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.util.AddressToLocationListener;
import foodie.util.AddressToLocationTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SlotsFragment extends BaseFoodieFragment implements SlotPreviewListener, AddressToLocationListener, DeliverySlotsAdapter.DeliverySlotClickedListener
{
    View       mainView;
    private DeliverySlotsAdapter adapter;
    ListView   slot_list;
    View       loader;
    TextView   loaderText;
    /**
     * Coordinates of the geocoded delivery address, kept so refresh can repeat a delivery query
     * without geocoding again.
     */
    public double lat;
    public double lon;
    /**
     * The slot query in flight; it is set when a query starts and cleared in onDeliverySlots, so
     * refresh can tell whether one is running.
     */
    private SlotsPreviewTask task = null;

    List<StoreItem> locList;
    MasterFragmentActivity root;
    /**
     * Set to this fragment in onCreate and handed by AddressListener to AddressToLocationTask, so
     * geocoding results come back to onLocationQueryFinish.
     */
    protected AddressToLocationListener locationListener;
    protected AddressListener                                                   addressListener;
    SlotsPagerAdapter fragAdapter;
    /**
     * Assigned only when the LOYALTY_CHECKBOX function is enabled.
     */
    CheckBox bonus;
    /**
     * Starts true and is cleared once a query is launched or an address resolves; while it is true
     * and no task is running, refresh does nothing.
     */
    boolean noAddress=true;
    /**
     * Index in the controller's location list whose pickup id matches the controller's
     * pickup_location_id, or 0 when none matches; onPickupLocations reads it too.
     */
    int currentSpinnerPosition=0;
    /**
     * When true, onDeliverySlots marks slots that start after the online-slot-days window as
     * unavailable.
     */
    boolean onlinePaymentOnly=false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a MasterFragmentActivity; it serves as the context for the
        // tasks and for the list adapter.
        root = (MasterFragmentActivity) getActivity();
        locationListener=this;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved)
    {   mainView = inflater.inflate(R.layout.delivery_slot_preview, group, false);
        slot_list = (ListView) mainView.findViewById(R.id.slot_list);
        loader = mainView.findViewById(R.id.progressloaderbar);
        loaderText = (TextView) mainView.findViewById(R.id.loadertext);

        Bundle extra=getArguments();
        // The header is inflated on its own and added as a list header, so the spinner, legend and
        // checkbox scroll together with the slots.
        View headerView=inflater.inflate(R.layout.delivery_slot_preview_header, group, false);
		/*
		 * Setting up spinner and making the adapter for spinner view
		 */
        Spinner spinner = (Spinner) headerView.findViewById(R.id.loc_spinner);
        // Each legend dot's background is a GradientDrawable, tinted here from a color resource.
        View dot_orange= headerView.findViewById(R.id.dot_orange);
        GradientDrawable dotBgOrange = (GradientDrawable)dot_orange.getBackground();
        dotBgOrange.setColor(getResources().getColor(R.color.orange));

        View dot_green= headerView.findViewById(R.id.dot_green);
        GradientDrawable dotBgGreen = (GradientDrawable)dot_green.getBackground();
        dotBgGreen.setColor(getResources().getColor(R.color.light_green));

        View dot_yellow= headerView.findViewById(R.id.dot_yellow);
        GradientDrawable dotBgYellow = (GradientDrawable)dot_yellow.getBackground();
        dotBgYellow.setColor(getResources().getColor(R.color.yellow));
        // Toggling the checkbox goes through the controller, so every page refreshes with the new
        // state, not only this one.
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_CHECKBOX)){
            bonus=(CheckBox)headerView.findViewById(R.id.bonus_card);
            bonus.setVisibility(View.VISIBLE);
            bonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fragAdapter.refreshFragments(isChecked);
                }
            });

        }
        // The header's parent is the ListView, so it needs AbsListView layout params.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        slot_list.addHeaderView(headerView);

        // Delivery pages take the address from the saved addresses and have no use for the store
        // spinner.
        if(extra.getBoolean("delivery")){
            checkAddress();
            spinner.setVisibility(View.GONE);
        }else {

            if(fragAdapter.locList!= null) {

                // With no pickup locations, no query is launched and the layout's initial loader
                // state stays on screen.
                if(fragAdapter.locList.size()==0){
                    spinner.setVisibility(View.GONE);
                    return mainView;
                }

                List<String> loclist = new ArrayList<String>();

                // Collects the display names and records the matching index; if several ids match,
                // the last one wins. For example, ids [a, b, c] with pickup id b give position 1.
                for (int i = 0; i < fragAdapter.locList.size(); i++) {
                    if(TextUtils.equals(fragAdapter.locList.get(i).getPickupId(), fragAdapter.pickup_location_id))
                    {
                        currentSpinnerPosition=i;
                    }

                    loclist.add(fragAdapter.locList.get(i).getName());
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(root,
                        R.layout.spinner_store_item, loclist);
                spinner.setAdapter(dataAdapter);
                spinner.setSelection(currentSpinnerPosition,true);

                //when user clicks on any item of spinner
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        String pickupid = fragAdapter.locList.get(pos).getPickupId();
                        onlinePaymentOnly=!fragAdapter.locList.get(pos).isDeliveryPaymentAvailable();
                        launchPickupSlotsTask(pickupid);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
                // Runs the first query for the preselected store, so the page fills without
                // waiting for user input.
                String pickupid = fragAdapter.locList.get(currentSpinnerPosition).getPickupId();
                onlinePaymentOnly=!fragAdapter.locList.get(currentSpinnerPosition).isDeliveryPaymentAvailable();
                launchPickupSlotsTask(pickupid);
            }
            else{
                spinner.setVisibility(View.GONE);
            }
        }
        return mainView;

    }

    /**
     * Sends bonus_card as the string "true" or "false" only when the loyalty function is on, and
     * clears noAddress so refresh can repeat the query. Failures while creating or starting the
     * task are printed and swallowed.
     */
    private void launchPickupSlotsTask(String pickupid)
    {
        try{
            Bundle params = new Bundle();
            params.putString("pickup_location_id",pickupid);
            if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_CHECKBOX)){
                params.putString("bonus_card",bonus.isChecked()?"true":"false");
            }
            noAddress=false;
            task = new SlotsPreviewTask(root, "/api/store/delivery_slots", params, this);
            task.execute();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /*====================================*
    And this one for the callback of WS
    =====================================*/
    @Override
    public void onQueryStart(boolean start)
    {
        // Hides the list while a query runs; onDeliverySlots or one of the show methods makes it
        // visible again.
        loader.setVisibility(View.VISIBLE);
        loaderText.setText(R.string.loading);
        loaderText.setVisibility(View.VISIBLE);
        slot_list.setVisibility(View.GONE);
    }
    @Override
    public void onDeliverySlots(boolean success, ArrayList<DeliverySlot> slots)
    {
        // Clearing task first tells refresh that no query is in flight.
        task = null;
        if (success) {
            if (slots == null || slots.size() == 0) {
                showNoDelivery();
            } else {
                // The cutoff is now plus getOnlineSlotDays days. For example, with 3 days at
                // Monday 10:00, the cutoff is Thursday 10:00, and a slot starting Thursday 12:00
                // becomes unavailable when onlinePaymentOnly is set.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, AppConfig.getInstance().getOnlineSlotDays());

                if(onlinePaymentOnly){
                    for(int i =0;i<slots.size();i++){
                        if(slots.get(i).get_start_time().after(c.getTime())) {
                            slots.get(i).setAvailable(false);
                        }

                    }
                }
                noAddress=false;
                loader.setVisibility(View.GONE);
                loaderText.setVisibility(View.GONE);
                slot_list.setVisibility(View.VISIBLE);
                setSlots(slots);
            }
        } else {
            showError();
        }
    }
    /**
     * Treats null as empty, which replaces the adapter with one that has no rows, so old slots are
     * cleared. Each day group becomes a header wrapper (type 0) with the capitalized date of its
     * first slot, then row wrappers (type 1) of up to four slots.
     */
    public void setSlots(List<DeliverySlot> slots)
    {
        if(slots == null)
            slots = new ArrayList<DeliverySlot>();
        ArrayList<ArrayList<DeliverySlot>> grouped = DeliverySlot.group_slots_by_day(slots);

        // Capacity estimate: one row per four slots plus one header per day. For example, 10 slots
        // on one day give 2 + 1 + 1 = 4, which matches the real 1 header and 3 rows.
        ArrayList<ListItemWrapper> list = new ArrayList<ListItemWrapper>(slots.size() / 4 + 1 + grouped.size());
        ListItemWrapper wrapper = null;

        for (List<DeliverySlot> day : grouped) {
            String date = Util.format_time_with_intervals(root, day.get(0).get_start_time(), true, false);
            date = Util.capitalize(date);

            wrapper = new ListItemWrapper(true, date, 0);
            list.add(wrapper);

            int i = 0;
            while (i < day.size())
            {
                ArrayList<DeliverySlot> row = new ArrayList<DeliverySlot>(4);
                // i advances together with j, so the outer loop continues where the row stopped.
                // For example, 6 slots give rows of 4 and 2.
                for (int j = 0; j < 4 && i < day.size(); j++, i++)
                    row.add(day.get(i));
                wrapper = new ListItemWrapper(false, row, 1);
                list.add(wrapper);
            }
        }
        adapter = new DeliverySlotsPreviewAdapter(root, list, null);
        // Clicks on slot cells come back to on_slot_clicked.
        adapter.set_onclick_listener(this);
        slot_list.setAdapter(adapter);

    }

    /**
     * Shows the no-pickup message above an empty list, so only the header stays visible.
     */
    public void showError()
    {
        loader.setVisibility(View.GONE);
        loaderText.setText(R.string.no_pickup_available);
        loaderText.setVisibility(View.VISIBLE);
        setSlots(null);
        slot_list.setVisibility(View.VISIBLE);
    }
    public void showNoDelivery()
    {
        loader.setVisibility(View.GONE);
        loaderText.setText(R.string.no_delivery_to_address);
        loaderText.setVisibility(View.VISIBLE);
        setSlots(null);
        slot_list.setVisibility(View.VISIBLE);
    }
    /**
     * Sets noAddress so refresh stays idle until a query is launched; the list's visibility is
     * left unchanged.
     */
    public void showNoAddress()
    {   noAddress=true;
        loader.setVisibility(View.GONE);
        loaderText.setText(R.string.slots_no_address);
        loaderText.setVisibility(View.VISIBLE);
    }
    /**
     * The pickup id comes from the store at currentSpinnerPosition. Unlike launchPickupSlotsTask,
     * no bonus_card is sent and onlinePaymentOnly is left as it is.
     */
    @Override
    public void onPickupLocations(boolean success, List<StoreItem> locList)
    {         this.locList=locList;

        StoreItem myStoreItem=locList.get(currentSpinnerPosition);
        loader.setVisibility(View.GONE);
        loaderText.setVisibility(View.GONE);
        String pickup_location_id =myStoreItem.getPickupId();
        if (success)
        {
            Bundle params = new Bundle();
            params.putString("pickup_location_id", pickup_location_id);
            try
            {
                task = new SlotsPreviewTask(root, "/api/store/delivery_slots", params, this);
                task.execute();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
            showError();
    }
    /**
     * The address result goes to AddressListener; exceptions while starting the task are ignored
     * without a message.
     */
    public void checkAddress(){
        addressListener=new AddressListener();
        try{
            GetDeliveryAddressesTask deliveryTask=new GetDeliveryAddressesTask(root,addressListener);
            deliveryTask.execute();
        }catch (Exception e){

        }
    }
    /**
     * On success, it stores the coordinates and queries by store guid and lat/lon.
     * onlinePaymentOnly becomes true when the selected store lacks delivery payment and is never
     * reset to false here. On failure, the no-address message is shown.
     */
    @Override
    public void onLocationQueryFinish(boolean success, double lat, double lon)
    {
        if (success)
        {
            noAddress=false;
            this.lat = lat;
            this.lon = lon;
            Bundle params = new Bundle();
            params.putString("store_guid", root.getCurrentUser().getStoreGuid());
            params.putDouble("lat", lat);
            params.putDouble("lon", lon);
            if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_CHECKBOX)){
                params.putString("bonus_card", bonus.isChecked()?"true":"false");
            }
            try
            {   if(!root.getCurrentUser().getSelectedStore().isDeliveryPaymentAvailable()) {
                onlinePaymentOnly = true;
            }
                task = new SlotsPreviewTask(root, "/api/store/delivery_slots", params, this);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            task.execute();
        }
        else
        {
            showNoAddress();
        }
    }

    /*============================================*
      Use the first saved delivery address, if any,
      and assume it's the right one
     *=============================================*/
    protected class AddressListener extends GetDeliveryAddressesTask.DeliveryAddressListener
    {
        /**
         * Only the first saved address is used; its contact info is geocoded, and the result
         * arrives at onLocationQueryFinish through locationListener. A failure or an empty list
         * shows the no-address message.
         */
        @Override
        public void onDeliveryAddresses(boolean success, List<DeliveryAddress> addresses)
        {   if(success && addresses.size()>0)
        {
            /*=======================================*
              here we get the lat, lon of the address
              and then load the slots
             =========================================*/
            DeliveryAddress add = addresses.get(0);

            ContactInfo contact = add.contact_info;
            AddressToLocationTask locTask = new AddressToLocationTask(contact, locationListener);
            locTask.execute();
        }
        else{
            showNoAddress();
        }
        }
    }
    /**
     * setChecked fires the checkbox listener only when the state actually changes, which then
     * refreshes every page through the controller.
     */
    public void cardCheck(boolean check){
        bonus.setChecked(check);
    }
    public void setController(SlotsPagerAdapter s){
        fragAdapter=s;
    }
    /**
     * Cancels and replaces any running query; with none running, it returns early while noAddress
     * is set. The delivery branch reuses the stored lat/lon and always sends bonus_card. The
     * pickup branch uses the pickup_location_id argument, not the spinner selection.
     */
    public void refresh(boolean isChecked){
        boolean onlineOnly=true;
        if(this.task != null){
            this.task.cancel(true);
        }else {
            if(noAddress){
                return;
            }
        }
        Bundle params = new Bundle();
        Bundle extra=getArguments();
        if(extra.getBoolean("delivery")){
            if(!root.getCurrentUser().getSelectedStore().isDeliveryPaymentAvailable()){
                onlinePaymentOnly=true;
            }

            params.putString("store_guid", root.getCurrentUser().getStoreGuid());
            params.putDouble("lat", lat);
            params.putDouble("lon", lon);
            params.putString("bonus_card", isChecked?"true":"false");
            try
            {
                task = new SlotsPreviewTask(root, "/api/store/delivery_slots", params, this);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            task.execute();
        }
        else {
            String pickup_location_id =extra.getString("pickup_location_id");
            StoreItem st =root.convertPickupLocationToStoreItem(pickup_location_id);
            // onlineOnly is always true, so this sets onlinePaymentOnly to the opposite of the
            // store's delivery-payment flag.
            onlinePaymentOnly=st.isDeliveryPaymentAvailable()?false:onlineOnly;
            params.putString("pickup_location_id",pickup_location_id);
            if(AppConfig.getInstance().isFunctionEnabled(AppConfig.LOYALTY_CHECKBOX)){
                params.putString("bonus_card",isChecked?"true":"false");
            }
            try{

                task = new SlotsPreviewTask(root, "/api/store/delivery_slots", params, this);
                task.execute();
            }catch (Exception e){

            }
        }


    }

    /**
     * Returns null for a slot that is unavailable (after a toast naming the online-days limit) or
     * full. Otherwise it returns the cell and redraws the list.
     */
    @Override
    public DeliverySlotCell on_slot_clicked(DeliverySlotCell cell) {
        DeliverySlot slot = cell.get_slot();
		/* not available?
		 * not full?
		 */
        if(!slot.isAvailable()){
            String notavail=root.getString(R.string.slot_online_not_available, AppConfig.getInstance().getOnlineSlotDays());
            Toast.makeText(root,notavail ,Toast.LENGTH_SHORT).show();
            cell=null;

        } else if (slot.is_full) {
            cell = null;
        }
        else {
            slot_list.invalidateViews();
            slot_list.requestLayout();
        }
        return cell;
    }

}
