/*
 * This pager page lets the user choose between home delivery and collection, and it shares a
 * CheckoutController with the other pages. set_controller must be called before the view is
 * created, because show_progress casts the controller to CheckoutPagerAdapter. The layout is
 * inflated once and starts on the progress screen with paging disabled. When the cart task queue
 * drains (onTaskEmpty), it shows the content, re-enables paging and wires the two choice frames.
 * When the user moves forward past the address page, on_deactivate validates it and either sends
 * the user back or refreshes availability or store info.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.cart.CartTaskManager;
import foodie.mock.foodie4mock.models.Cart;
import foodie.mock.foodie4mock.models.ProductItem;

import java.util.List;

public class OrderTypeFragment extends Fragment implements FoodiePageChangeListener, CartTaskManager.TaskQueueListener  {

    public static String TIP_SWIPE = "help_ordering_swipe";
    /**
     * Reassigned from the host activity on every onCreateView; used for the cart lookup, the toast
     * and the pickup-locations task.
     */
    private MasterFragmentActivity root;

    /**
     * Kept across onCreateView calls, so a recreated fragment view reuses the same inflated layout
     * and its flipper state.
     */
    private View layout = null;
    protected CheckoutController controller = null;

    protected View delivery_checked = null;
    protected View collect_checked = null;
    protected View delivery_background = null;
    protected View collect_background = null;
    protected View vd = null;

    public void set_controller(CheckoutController controller) {
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {

        root = (MasterFragmentActivity) getActivity();
        // Only the first inflation switches to the progress screen; later calls return the
        // existing view unchanged.
        if (layout == null) {
            layout = inflater.inflate(R.layout.order_type_fragment, group, false);
            show_progress(true);
        }

        return layout;
    }

    @Override
    public void on_activate(int prevPosition) {
    }

    @Override
    public void on_deactivate(int nextPosition) {
        // Page 1 is cast to AddressFragment and page 2 to SelectStoreFragment; these casts throw
        // if the pager holds other fragments at those positions.
        AddressFragment adrFrag = (AddressFragment)controller.get_fragment(1);

        //need to check if address selection/options maybe was changed
        //then also availability needs to be check again
        if(nextPosition>1){
            // An invalid address sends the pager back to page 1. If check_address() is true,
            // delivery checks availability and collection updates the address; otherwise the store
            // page refreshes its store info.
            if(!adrFrag.valid_address()){
                ((CheckoutPagerAdapter) controller).set_position(1);
            } else  if(adrFrag.check_address()) {
                if(controller.get_checkout_type() == CheckoutType.DELIVERY) {
                    adrFrag.check_delivery_availability();
                } else {
                    adrFrag.update_address();
                }
            } else {
                SelectStoreFragment frag = (SelectStoreFragment)controller.get_fragment(2);
                frag.refresh_store_info();
            }
        }
    }

    public void show_progress(boolean show) {
        // Flipper children are 0 for content, 1 for progress and 2 for error. Paging is disabled
        // while progress shows, so the user cannot swipe away before the cart tasks finish.
        ViewFlipper flipper = (ViewFlipper) layout.findViewById(R.id.flipper);

        if (!show) {
            ((CheckoutPagerAdapter) controller).enable_paging(true);
            flipper.setDisplayedChild(0);
        } else {
            ((CheckoutPagerAdapter) controller).enable_paging(false);
            flipper.setDisplayedChild(1);
        }
    }

    /**
     * Shows the error child without changing paging, which stays as show_progress last set it.
     */
    public void show_error() {
        ViewFlipper flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
        flipper.setDisplayedChild(2);
    }


    /**
     * Does nothing until both layout and controller exist. Each call re-attaches the click
     * listeners, replacing the previous ones.
     */
    private void update_view() {
        if (layout == null || controller == null) {
            return;
        }

        // delivery selection
        vd = layout.findViewById(R.id.delivery_frame);
        View vc = layout.findViewById(R.id.collect_frame);

        delivery_checked = vd.findViewById(R.id.delivery_selected);
        collect_checked = vc.findViewById(R.id.collect_selected);

        delivery_background = layout.findViewById(R.id.delivery_background);
        collect_background = layout.findViewById(R.id.collect_background);

        // Each click stores the choice in the controller first and then mirrors it in the
        // checkmarks and backgrounds, using the same styling as the initial state below.
        vd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.set_checkout_type(CheckoutType.DELIVERY);

                delivery_checked.setVisibility(View.VISIBLE);
                collect_checked.setVisibility(View.GONE);
                delivery_background.setBackgroundColor(getResources().getColor(R.color.light_gray));
                collect_background.setBackgroundColor(getResources().getColor(R.color.light));
            }
        });

        vc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                controller.set_checkout_type(CheckoutType.COLLECT);

                delivery_checked.setVisibility(View.GONE);
                collect_checked.setVisibility(View.VISIBLE);
                delivery_background.setBackgroundColor(getResources().getColor(R.color.light));
                collect_background.setBackgroundColor(getResources().getColor(R.color.light_gray));
            }
        });

        // Runs after the listeners are attached and before the initial state is drawn; the body is
        // empty here, and the method is protected, so a subclass can override it.
        disableHomeDelivery();


        // Any checkout type other than DELIVERY is drawn as collection.
        if (controller.get_checkout_type() == CheckoutType.DELIVERY) {
            delivery_checked.setVisibility(View.VISIBLE);
            collect_checked.setVisibility(View.GONE);
            delivery_background.setBackgroundColor(getResources().getColor(R.color.light_gray));
            collect_background.setBackgroundColor(getResources().getColor(R.color.light));

        } else {
            delivery_checked.setVisibility(View.GONE);
            collect_checked.setVisibility(View.VISIBLE);
            delivery_background.setBackgroundColor(getResources().getColor(R.color.light));
            collect_background.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }

        // help tip
        boolean show_tip = true;
        View vt = layout.findViewById(R.id.order_swipe_tip);

        vt.setVisibility(show_tip ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows at most one long toast, and only when the pager is on page 0 and the cart holds at
     * least one product not in selection; the break stops after the first such product.
     */
    private void checkForUserItems() {
        Cart userCart = root.getCurrentUser().getCart();
        List<ProductItem> prods = userCart.getProductList();

        for (ProductItem prod : prods) {
            if (prod.isInSelection()) {
                continue;
            }

            int current_position = ((CheckoutPagerAdapter) controller).getCurrentPage();
            if (current_position == 0) {

                Toast.makeText(root, root.getText(R.string.cannot_order_modify_cart), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    protected void disableHomeDelivery() {

    }


    /**
     * update_view is called only from here in this class, so the choice frames are wired only once
     * the cart task queue is empty.
     */
    @Override
    public void onTaskEmpty() {
        // initial modification tasks done. need to update ui
        // now remove the progress bar..
        show_progress(false);
        update_view();
    }

    @Override
    public void onHaveUpdate() {
        // has task on queue
    }

    /**
     * Starts an asynchronous fetch of pickup locations; PickupLocationsListener stores them in the
     * state and moves the pager to page 3. If building the task throws, the method returns and
     * does nothing more.
     */
    private void selectLocationForReservation() {
        GetPickupLocationsTask pickup_locations_task = null;
        try {
            pickup_locations_task = new GetPickupLocationsTask(root, new PickupLocationsListener());
            pickup_locations_task.execute();
        } catch (Exception e) {
            return;
        }

        controller.get_state().get_pickup_locations();
    }

    /**
     * Jumps the pager to page 3; called once pickup locations have arrived.
     */
    public void setController() {
        controller.set_position(3);
    }


    private class PickupLocationsListener extends GetPickupLocationsTask.PickupLocationsListener {

        @Override
        public void onPickupLocations(boolean success, List<CheckoutPickupLocation> locations) {
            // The locations are stored and the pager advances whether or not success is true.
            controller.get_state().set_pickup_locations(locations);
            setController();
        }

    }
}
