/*
 * Backs the delivery slot list with preview rows and turns a tap on a slot cell into a confirmed
 * reservation. onClick asks the registered listener whether the tap proceeds, then shows a yes/no
 * dialog. On yes it cancels and deselects any previously reserved cell, marks the new cell
 * selected and sends a reservation request. The result arrives in onReservationComplete, which
 * prices the reservation and stores it on the hosting activity. populateViews re-marks the
 * reserved cell whenever a row is rebound, keeping the selected field pointing at it.
 */
package foodie.slots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.checkout.CheckoutController;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.checkout.DeliverySlotCell;
import foodie.mock.foodie4mock.checkout.DeliverySlotRow;
import foodie.mock.foodie4mock.checkout.DeliverySlotsAdapter;
import foodie.mock.foodie4mock.checkout.ListItemWrapper;

import java.util.ArrayList;
import java.util.List;

public class DeliverySlotsPreviewAdapter extends DeliverySlotsAdapter implements View.OnClickListener, SlotReservationTask.SlotReservationTaskListener {


	public static SlotReservation reserved_slot = null;
	
	protected DeliverySlotClickedListener listener = null;

	/**
	 * Cell of the currently reserved slot; set by a confirmed click or by populateViews, and read
	 * by onReservationComplete to price the reservation.
	 */
	protected DeliverySlotCell selected = null;
	protected DeliverySlotCell cell = null;
	
	public MasterFragmentActivity root = ((MasterFragmentActivity) context);
	
    public DeliverySlotsPreviewAdapter(Context _context, List<ListItemWrapper> _slots, CheckoutController controller) {
		super(_context, _slots, controller);
	}
    
    @Override
    public void set_onclick_listener(DeliverySlotClickedListener l) {
    	listener = l;
    }
    
    @Override
    public void onClick(View v) {
    	
    	// if clicked cell view not already selected,
    	// set to indicate that it is about to become selected

    	cell = (DeliverySlotCell) v;
    	// The listener may return a different cell or null; null ends the click with no dialog.
    	cell = listener.on_slot_clicked(cell);

    	if(cell != null && listener != null) {
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		// An existing selection switches the prompt to the change-reservation notice.
    		if(selected != null){
    			builder.setMessage(((MasterFragmentActivity) context).getResources().getText(R.string.change_reserved_slot_notice));
    		} else {
    			builder.setMessage(R.string.reserve_slot);
    		}
    		builder.setCancelable(true);
    		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				
    				// The old reservation is cancelled and its cell deselected before the new one
    				// is requested, so only one cell is shown as selected.
    				if(selected != null) {

    					// cancel the reservation of the previously reserved slot
    					cancelReservedSlot();
    					
    					// deselect the previously reserved slot
    					selected.get_slot().setSelected(false);
    					selected.updateView();
    				}

    				// select and reserve the clicked slot
    				cell.get_slot().setSelected(true);
    				cell.updateView();
    				reserveSlot(cell.get_slot());
    				// selected must point at the new cell because onReservationComplete reads its
    				// slot prices.
    				selected = cell;

    			}
    		});
    		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    			}
    		});
			AlertDialog alert = builder.create();
			alert.show();
    	} 	
    }
    
    private void cancelReservedSlot() {

		// Cancels by the token of the reservation the activity holds; with no reservation nothing
		// is sent.
		SlotReservation sr = ((MasterFragmentActivity) context).getReservation();
		if (sr != null) {
			String token = sr.token;
			try {
				final Bundle b = new Bundle();
				b.putString("token", token);
				ApiTask task =
						new ApiTask((Activity) context,
								"/api/order/cancel_slot_reservation", b, this);
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

    }
    
	/**
	 * Makes and executes the reserve slot API call.
	 * 
	 * The response is delivered to onReservationComplete().
	 */
	
	private void reserveSlot(DeliverySlot s) {
		
		String slot_id = s.id;

	  try {
		final Bundle b = new Bundle();
		b.putString("delivery_slot", slot_id);
		
		// A null price makes the task leave the reservation price unset; onReservationComplete
		// fills it from the selected cell instead.
		SlotReservationTask task = new SlotReservationTask((Activity)context, "/api/order/reserve_delivery_slot", b, null, this);
		task.execute();
		
	  } catch (Exception e) {
	   e.printStackTrace();
	  }
	 }

    @Override
	protected View populateViews(View convertView, int position) {
        // Convert the position to slots shown.
        ArrayList<DeliverySlot> temp = (ArrayList<DeliverySlot>) slots.get(position).getContent();
        // Row and position content are cast without checks, so convertView must be a
        // DeliverySlotRow and each item's content a list of DeliverySlot.
        DeliverySlotRow row = (DeliverySlotRow) convertView;
		row.populate(temp, controller, this);
		
		// Check if slot has already been reserved and if so, indicate
		DeliverySlot ds = null;
		if (controller != null) ds = controller.get_delivery_slot();
		
		// A reservation held by the activity takes precedence over the controller's delivery slot.
		if(((MasterFragmentActivity)context).isReservation() == true){
			ds = ((MasterFragmentActivity)context).getReservation().deliverySlot;
		}
		
    	if (ds != null) {
    		// i tracks the cell index in step with the list, relying on the row filling its cells
    		// in list order.
    		int i = 0;
    		for (DeliverySlot slot: temp) {
    			if (ds.id.equals(slot.id)) { //selected
    				selected = row.get_cell_at(i);
    				selected.get_slot().setSelected(true);
    				selected.updateView();
    			} else {
    		        DeliverySlotCell cell = row.get_cell_at(i);
    		        cell.get_slot().setSelected(false);
    		        cell.updateView();
    			}
    			i++;
    		}
    	}
        return convertView;
    }
    

    //Callback for errors and slot reservation successes
    @Override
	public void onReservationComplete(Boolean success, SlotReservation reserved_slot) {
		if (!success) {
			Toast.makeText(context, R.string.error_perform_action, Toast.LENGTH_LONG).show();
		} else {
			double price;

			// Delivery type 1 is priced by collection price alone, other types by delivery plus
			// collection; e.g. 4.90 and 1.00 give 5.90 for other types and 1.00 for type 1.
			if(reserved_slot.delivery_type == 1){
				price = selected.get_slot().collection_price;
			} else {
				price = selected.get_slot().delivery_price + selected.get_slot().collection_price;
			}
			// The price string uses the default locale, so the decimal separator follows the
			// device setting.
			reserved_slot.price = String.format("%.2f", price);
			((MasterFragmentActivity) context).setReservation(reserved_slot);
			Toast.makeText(context, R.string.reserve_slot_reserved, Toast.LENGTH_LONG).show();
		}
	}
    
	@Override
	public void onQueryStart(boolean result) {
	}
	
}
