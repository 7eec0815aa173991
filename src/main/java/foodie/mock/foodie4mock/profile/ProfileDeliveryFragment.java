/*
 * Manages the profile screen's delivery address form. It loads the user's saved addresses, fills
 * the form from the first one, and on the check button copies the inputs back, validates them and
 * asks the server whether delivery is available. When delivery is available, it may offer a list
 * of stores to switch to. Either way it then saves the address, by removing and re-adding a saved
 * one or adding a new one. The nested listeners run in the order the async tasks call back, so
 * they share `address`, `progress`, `storeItems`, `storePosition` and `list` through the outer
 * fragment.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.ActionApiListener;
import foodie.mock.foodie4mock.ActionApiTask;
import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.checkout.AddDeliveryAddressTask;
import foodie.mock.foodie4mock.checkout.AddressSuggestionsDialog;
import foodie.mock.foodie4mock.checkout.CheckDeliveryAvailabilityTask;
import foodie.mock.foodie4mock.checkout.CheckoutStore;
import foodie.mock.foodie4mock.checkout.ContactInfo;
import foodie.mock.foodie4mock.checkout.DeliveryAddress;
import foodie.mock.foodie4mock.checkout.GetDeliveryAddressesTask;
import foodie.mock.foodie4mock.checkout.RemoveDeliveryAddressTask;
import foodie.mock.foodie4mock.models.StoreItem;
import foodie.mock.foodie4mock.store.StoreSelectTask;

import java.util.ArrayList;
import java.util.List;

public class ProfileDeliveryFragment extends Fragment implements ImageLoader.ImageLoaderListener {

    protected MasterFragmentActivity root;

    protected EditText nameInput;
    protected EditText streetInput;
    protected EditText buildingInput;
    protected EditText zipcodeInput;
    protected EditText cityInput;
    protected EditText stateInput;
    protected EditText phoneInput;
    protected EditText emailInput;
    
    protected Button checkButton;
    
    protected View view;
    
    /**
     * The address being edited. It stays null until the address list has loaded, and the check
     * button gets no click listener before then, so the click handler can read it without a null
     * test.
     */
    protected DeliveryAddress address = null;
    
    
    public ArrayList<StoreItem> storeItems;
    protected StoreListAdapter oAdapter = null;
    private ImageLoader imageLoader;
    private ListView list = null;
    /**
     * Index into `storeItems` of the row picked in the store dialog. The value -1 means nothing is
     * picked; it is reset to -1 each time the dialog is built.
     */
    protected int storePosition = -1;

    /**
     * Used both as the placeholder size and as the size passed to `DisplayImage` for store logos.
     */
    private int IMAGE_HEIGHT = 128;
    private int IMAGE_WIDTH = 96;

    /**
     * A new dialog is created for each check click. For available delivery it stays open until the
     * address save finishes, so the save listeners dismiss it.
     */
    protected ProgressDialog progress;
    
    protected AddressListener listener;
    protected GetDeliveryAddressesTask task;
    
    ProfileFragment pFragment;

    /**
     * Receives the saved addresses. Only after a successful load does it wire the check button,
     * because the click handler writes into `address`.
     */
    protected class AddressListener extends GetDeliveryAddressesTask.DeliveryAddressListener {

        @Override
        public void onDeliveryAddresses(boolean success,
                List<DeliveryAddress> addresses) {
            view.findViewById(R.id.progressloader).setVisibility(View.GONE);
            if(success){
                // Only the first address in the list is edited. With none saved, a fresh
                // `DeliveryAddress` is used, and the later save takes the add path if its id is
                // -1.
                if(addresses.size() > 0){
                    address = addresses.get(0);
                    ContactInfo contact = address.contact_info;
                    populateContactInfo(contact);
                }else{
                    address = new DeliveryAddress();
                }
                checkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focused = root.getCurrentFocus();
                        // Clearing focus and hiding the keyboard before forcing the window to keep
                        // it hidden stops it from popping back while the progress dialog shows.
                        if(focused != null){
                            focused.clearFocus();
                            imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        root.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        root.agent.logEvent("Profile - Save/modify address");
                        ContactInfo contact = address.contact_info;
                        contact.name = nameInput.getText().toString();
                        contact.street = streetInput.getText().toString();
                        contact.apt = buildingInput.getText().toString();
                        contact.zip = zipcodeInput.getText().toString();
                        contact.city = cityInput.getText().toString();
                        contact.phone = phoneInput.getText().toString();
                        contact.email = emailInput.getText().toString();
                        
                        // `stateInput` is only bound when this function is enabled, so every use
                        // of it sits behind the same check.
                        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)){
                        	contact.state = stateInput.getText().toString();
                        }
                        // Nothing is sent when validation fails; the first empty or bad field
                        // already shows its error.
                        if(validateFields(contact)){
                            try {
                                progress = new ProgressDialog(root);
                                CheckDeliveryAvailabilityTask task = new CheckDeliveryAvailabilityTask(root, contact, new CheckDeliveryListener());
                                task.execute();
                            } catch(Exception e){
                                showError(root.getText(R.string.error_perform_action));
                            }
                        }
                    }
                });
            } else {
                showError(root.getText(R.string.error_perform_action));
            }
        }
    }
    
    protected void initImageLoader(){
        ShapeDrawable loader = new ShapeDrawable();
        loader.setIntrinsicHeight(IMAGE_HEIGHT);
        loader.setIntrinsicWidth(IMAGE_WIDTH);
        loader.getPaint().setColor(root.getResources().getColor(R.color.light_gray));
        imageLoader = new ImageLoader(root, this, root.getImageMemoryCache());
        imageLoader.setLoaderDrawable(loader);
        imageLoader.setAnimationResource(R.anim.fadein);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        root = (MasterFragmentActivity) getActivity();
        // `getLayoutRes` is overridable, so a subclass can supply another layout, provided it
        // holds the same view ids.
        view = inflater.inflate(getLayoutRes(), container, false);
        nameInput = (EditText) view.findViewById(R.id.name);
        streetInput = (EditText) view.findViewById(R.id.part_street);
        buildingInput = (EditText) view.findViewById(R.id.part_building);
        zipcodeInput = (EditText) view.findViewById(R.id.zipcode);
        cityInput = (EditText) view.findViewById(R.id.city);
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)){
            stateInput = (EditText) view.findViewById(R.id.state);
        }
        phoneInput = (EditText) view.findViewById(R.id.phone);
        emailInput = (EditText) view.findViewById(R.id.email);
        checkButton = (Button) view.findViewById(R.id.check_delivery);
        
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)){
        	stateInput.setVisibility(View.VISIBLE);
        }
        initImageLoader();
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)){
            int color = AppConfig.getInstance().getAppColor(AppConfig.CALL_TO_ACTION, 0, root);
            checkButton.setBackgroundColor(color);
        }
        listener = new AddressListener();
        // If building or running the task throws, the exception is dropped. The progress loader
        // then stays visible and the check button has no click handler.
        try {
            task = new GetDeliveryAddressesTask(root, listener);
            task.execute();
        } catch(Exception e){
            
        }
        return view;
    }    
    
    /**
     * Lets `selectNewStore` refresh the parent profile's tab colour after a store change; it may
     * stay null.
     */
    public void setProfileFragmentRef(ProfileFragment pf){
        pFragment = pf;
    }
    
    /**
     * The state field is only filled when the state function is enabled, matching how `stateInput`
     * is bound.
     */
    protected void populateContactInfo(ContactInfo contact) {
        nameInput.setText(contact.name);
        streetInput.setText(contact.street);
        buildingInput.setText(contact.apt);
        zipcodeInput.setText(contact.zip);
        cityInput.setText(contact.city);
        phoneInput.setText(contact.phone);
        emailInput.setText(contact.email);
        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)){
        	stateInput.setText(contact.state);
        }
    }
    
    protected int getLayoutRes(){
        return R.layout.profile_address;
    }
    
    /**
     * Checks fields in a fixed order and flags only the first failure, so one click shows at most
     * one error. It returns true only when every required field is non-empty, the email passes
     * `Util.isValidEmail`, and, with the state function on, the state is non-empty. An empty state
     * with the function on returns false without setting an error on any field.
     */
    protected boolean validateFields(ContactInfo contact){
        boolean validates = false;
        if(contact.name.isEmpty()){
            nameInput.setError(root.getText(R.string.fill_this_field));
        }else if(contact.street.isEmpty()){
            streetInput.setError(root.getText(R.string.fill_this_field));
        }else if(contact.zip.isEmpty()){
            zipcodeInput.setError(root.getText(R.string.fill_this_field));
        }else if(contact.city.isEmpty()){
            cityInput.setError(root.getText(R.string.fill_this_field));
        }else if(contact.phone.isEmpty()){
            phoneInput.setError(root.getText(R.string.fill_this_field));
        }else if(contact.email.isEmpty()){
            emailInput.setError(root.getText(R.string.fill_this_field));
        }else if(!Util.isValidEmail(contact.email)){
	    	emailInput.setError(root.getText(R.string.invalid_email));
	    }
	    else if(!AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE) || !contact.state.isEmpty()){
	        validates = true;
	    }
	    return validates;
    }
    
    /**
     * Shows the message in the layout's error text view; `cleanError` hides it again at the start
     * of each availability result.
     */
    public void showError(CharSequence text){
        TextView tv = (TextView)view.findViewById(R.id.error_text);
        tv.setVisibility(View.VISIBLE);
        tv.setText(text);
    }
    
    public void cleanError(){
        TextView tv = (TextView)view.findViewById(R.id.error_text);
        tv.setVisibility(View.GONE);
    }

    /**
     * Handles the availability check and its follow-ups. It also listens for row clicks in the
     * store dialog, because it owns the `list` that dialog uses.
     */
    protected class CheckDeliveryListener extends CheckDeliveryAvailabilityTask.DeliveryAvailabilityListener implements AdapterView.OnItemClickListener {

        @Override
        public void onQueryStart(boolean start) {
            // `progress` was created in the click handler, or reused when a suggestion re-runs the
            // check.
            progress.setMessage(root.getText(R.string.checking_delivery_address));
            progress.show();
        }

        @Override
        public void onDeliveryAvailable(int status, List<CheckoutStore> stores) {
            final Activity activity = root;
            // 0: delivery available, 1: not available, 2: invalid address
            if(status != 0)
                progress.dismiss();
            cleanError();
            // When delivery is available, every returned store guid is converted to a `StoreItem`.
            // `get(0)` below assumes the server returned at least one store for status 0.
            if(status == 0){
                storeItems = new ArrayList<StoreItem>();
                for(int i = 0;i < stores.size();i++){
                    StoreItem convertedStore = root.convertStoreGuidToStoreItem(stores.get(i).guid);
                    storeItems.add(convertedStore);
                }
                
                StoreItem selectedStore = storeItems.get(0);
                root.getCurrentUser().getSelectedStore().getGuid();
                selectedStore.getGuid();
                
                // The dialog is shown when the first store differs from the user's current one, or
                // when there is more than one choice. One matching store skips it; two stores show
                // it even if the first matches.
                if( !root.getCurrentUser().getSelectedStore().getGuid().equalsIgnoreCase(selectedStore.getGuid()) || storeItems.size() > 1 ){
                
	                storePosition = -1;
	            	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	            	
	            	LayoutInflater inflater = (LayoutInflater) root.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            	// A custom list view is used so rows can show a selected marker instead of the
	            	// stock single-choice list.
	            	LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.address_suggestions_dialog, null);
	            	list = (ListView)dialogView.findViewById(R.id.list);
	            	list.setOnItemClickListener(this);
	            	list.setSelector(R.drawable.listview_selector);
	            	builder.setView(dialogView);
	            	
	                builder.setTitle(R.string.store_suggestion_title);
	                oAdapter = new StoreListAdapter(root, R.layout.store_row, storeItems);
	                list.setAdapter(oAdapter);
	                // The positive button gets a null listener here and its real handler in
	                // `onShow`. A button set through the builder would dismiss the dialog on every
	                // click, even with no store picked.
	                builder.setPositiveButton(R.string.store_suggestion_select, null);
	                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                           }
	                       });
	                final AlertDialog alert = builder.create();
	                alert.setOnShowListener(new DialogInterface.OnShowListener() {
	                    
	                    @Override
	                    public void onShow(final DialogInterface dialog) {
	                        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
	                        b.setOnClickListener(new View.OnClickListener() {
	
	                            @Override
	                            public void onClick(View v) {
	                                // With no row tapped the dialog stays open and a toast asks
	                                // the user to pick one.
	                                if(storePosition == -1){
	                                    Toast.makeText(root, ProfileDeliveryFragment.this.getText(R.string.use_inventory), Toast.LENGTH_LONG).show();
	                                } else {
	                                    selectNewStore(storeItems.get(storePosition));
	                                    dialog.dismiss();
	                                }
	                            }
	                        });
	                    }
	                });
	                alert.show();
                }

                // The address is saved whether or not the store dialog is showing. A saved
                // address, one whose id is not -1, is removed and then re-added by
                // `RemoveAddressListener`; a new one is added directly. `AddAddressListener`
                // closes the progress dialog in both paths.
                try {
                    if(address.id != -1){
                        RemoveDeliveryAddressTask task = new RemoveDeliveryAddressTask(activity, address, new RemoveAddressListener());
                        task.execute();
                    } else {
                        AddDeliveryAddressTask task = new AddDeliveryAddressTask(activity, address, true, false, new AddAddressListener());
                        task.execute();
                    }
                } catch(Exception e){
                    progress.dismiss();
                    showError(activity.getText(R.string.error_perform_action));
                }
            } else if(status == 1){
                showError(activity.getText(R.string.delivery_not_available));
            } else if(status == 2){
                showError(activity.getText(R.string.delivery_invalid_address));
            } else {
                showError(activity.getText(R.string.error_perform_action));
            }
        }
        
        /**
         * Calls the store-select task for the chosen guid. Only on success does it update the
         * user's selected store, ask the profile fragment to recolour its tabs, and recompute and
         * re-apply the call-to-action colour to the check button.
         */
        private void selectNewStore(final StoreItem selectedStore){
            try {
                ActionApiTask task = new StoreSelectTask(root, selectedStore.getGuid(), new ActionApiListener(){

                    @Override
                    public void onQueryStart(boolean start) {
                        
                    }

                    @Override
                    public void onComplete(boolean success) {
                        if(success){
                            Toast.makeText(root, ProfileDeliveryFragment.this.getText(R.string.store_selected), Toast.LENGTH_LONG).show();
                            root.getCurrentUser().setSelectedStore(selectedStore, root);
                            if(pFragment != null)
                                pFragment.updateTabColor();
                            if(AppConfig.getInstance().isFunctionEnabled(AppConfig.THEME_COLOR)){
                                int color = AppConfig.getInstance().getAppColor(AppConfig.CALL_TO_ACTION, 0, root);
                                checkButton.setBackgroundColor(color);
                            }
                        } else {
                            Toast.makeText(root, ProfileDeliveryFragment.this.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();                            
                        }
                    }
                });
                task.execute();
            } catch (Exception e) {
                Toast.makeText(root, ProfileDeliveryFragment.this.getText(R.string.error_perform_action), Toast.LENGTH_LONG).show();
                Log.e("store", Log.getStackTraceString(e));
            }
        }

        /**
         * Called instead of an availability result when the server offers corrected addresses. If
         * `suggestions` is null, the progress closes and nothing else happens.
         */
        @Override
        public void onSuggestions(List<ContactInfo> suggestions) {
            progress.dismiss();
            if(suggestions != null){
                AddressSuggestionsDialog dialog = new AddressSuggestionsDialog(root);
                dialog.show(suggestions, new AddressSuggestionsDialog.AddressSuggestionsListener() {
                    
                    @Override
                    public void on_address_selected(ContactInfo contact_info) {
                        // Only the location parts are taken from the suggestion; name, phone and
                        // email stay as the user typed them.
                        address.contact_info.street = contact_info.street;
                        address.contact_info.apt = contact_info.apt;
                        address.contact_info.zip = contact_info.zip;
                        address.contact_info.city = contact_info.city;
                        if(AppConfig.getInstance().isFunctionEnabled(AppConfig.ADDRESS_STATE)){
                            address.contact_info.state = contact_info.state;
                        }
                        populateContactInfo(address.contact_info);
                        // Re-runs the check with the corrected address and a fresh listener, which
                        // reuses the same `progress` dialog.
                        try {
                            CheckDeliveryAvailabilityTask task = new CheckDeliveryAvailabilityTask(root, address.contact_info, new CheckDeliveryListener());
                            task.execute();
                        } catch(Exception e){
                            showError(root.getText(R.string.error_perform_action));
                        }
                    }
                });
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Clears the marker on every row view the list currently holds, then records the
            // tapped position and marks only the tapped row.
            for(int i=0; i<list.getCount(); i++){
                View v = list.getChildAt(i);
                // rows scrolled out of view have no child view
                if(v == null)
                    continue;
                ImageView imageView = (ImageView)v.findViewById(R.id.store_selected);
                imageView.setVisibility(View.GONE);
            }
            storePosition = position;
            ImageView selectedView = (ImageView)view.findViewById(R.id.store_selected);
            selectedView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Binds store rows for the dialog, holding the same `storeItems` list the dialog's selection
     * indexes into.
     */
    protected class StoreListAdapter extends ArrayAdapter<StoreItem> {
        private List<StoreItem> items;
        private MasterFragmentActivity root;
        private int row;
        private StoreItem objBean;

        public StoreListAdapter(MasterFragmentActivity context, int resource, List<StoreItem> objects) {
            super(context, resource, objects);
            root = context;
            row = resource;
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Rows are inflated once and then reused through the `convertView` passed back, with
            // `ViewHolder` caching their child views in the tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) root.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(row, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.store_name);
                holder.address = (TextView) view.findViewById(R.id.store_address);
                holder.image = (ImageView) view.findViewById(R.id.store_image);
                holder.selected = (ImageView) view.findViewById(R.id.store_selected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            objBean = items.get(position);
            if (holder.name != null) {
                holder.name.setText(objBean.getName());
            }
            if(holder.address != null){
                holder.address.setText(objBean.getAddress());
            }
            if(holder.image != null){
                try {
                    // The logo is requested at the same size as the loader placeholder. Any
                    // failure, including an `Error`, is only printed so one bad row cannot break
                    // the list.
                    imageLoader.DisplayImage(objBean.getLogoImageURL("orig"), root, holder.image, IMAGE_WIDTH, IMAGE_HEIGHT);
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
            if(holder.selected != null){
                // Each bind hides the marker, so a recycled or rebound row loses its tick even
                // though `storePosition` still holds the selection.
                holder.selected.setVisibility(View.GONE);
            }
            return view;
        }

        class ViewHolder {
            TextView name;
            TextView address;
            ImageView image;
            ImageView selected;
        }
    }
    
    /**
     * Ends both save paths. On success the new server id is kept in `address`, so the next save
     * goes through remove-then-add.
     */
    protected class AddAddressListener extends AddDeliveryAddressTask.AddAddressListener {

        @Override
        public void onAddressAdded(boolean success, long id) {
            progress.dismiss();
            if(success){
                address.id = id;
                Toast.makeText(root, R.string.address_saved, Toast.LENGTH_LONG).show();
            } else {
                showError(root.getText(R.string.error_perform_action));
            }
        }
    }
    
    /**
     * The first step of re-saving an existing address. Only after a successful removal is the same
     * `address` added again; any failure closes the progress dialog and shows the generic error.
     */
    protected class RemoveAddressListener extends RemoveDeliveryAddressTask.RemoveAddressListener {

        @Override
        public void onAddressRemoved(boolean success) {
            Activity activity = root;
            if(success){
                try {
                    AddDeliveryAddressTask task = new AddDeliveryAddressTask(activity, address, true, false, new AddAddressListener());
                    task.execute();
                } catch(Exception e){
                    progress.dismiss();
                    showError(activity.getText(R.string.error_perform_action));
                }
            } else {
                progress.dismiss();
                showError(activity.getText(R.string.error_perform_action));
            }
        }
    }

	/**
	 * The fragment implements `ImageLoader.ImageLoaderListener`, so it must provide this; here it
	 * does nothing.
	 */
	@Override
	public void clean() {
	}
}
