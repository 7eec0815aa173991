/*
 * Feeds a list view two kinds of rows from a list of ListItemWrapper items: type 0 items become
 * date header TextViews, and other items become DeliverySlotRow views of slot cells. Each row gets
 * this adapter as its click listener, so a tap on any cell comes back to onClick. onClick asks the
 * DeliverySlotClickedListener which cell to select and redraws the old and new selection. The
 * selected field is shared by onClick and populateViews, which marks the controller's slot, or an
 * active reservation's slot, as selected when its row is drawn. When the host activity reports a
 * reservation, a tap first asks for confirmation and cancels that reservation on the server.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ApiListener;
import foodie.mock.foodie4mock.ApiTask;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.slots.SlotReservation;

import java.util.ArrayList;
import java.util.List;

public class DeliverySlotsAdapter implements ListAdapter, View.OnClickListener, ApiListener
{

  public interface DeliverySlotClickedListener
  {
    /**
     * Returns the cell that should become selected, or null to leave the current selection
     * unchanged.
     */
    public DeliverySlotCell on_slot_clicked(DeliverySlotCell which);
  }

  protected DeliverySlotClickedListener listener = null;
  protected CheckoutController controller = null;
  protected List<ListItemWrapper> slots = null;
  protected Context context = null;

  /**
   * The last cell marked as selected; it is redrawn when another cell takes its place.
   */
  protected DeliverySlotCell selected = null;
  protected DeliverySlotCell cell = null;

  ;

  public DeliverySlotsAdapter(Context context, List<ListItemWrapper> slots, CheckoutController controller)
  {
    this.slots = slots;
    this.context = context;
    this.controller = controller;
  }

  ;

  public void set_onclick_listener(DeliverySlotClickedListener listener)
  {
    this.listener = listener;
  }

  ;

  @Override
  public void onClick(final View v)
  {
    // context must be a MasterFragmentActivity here and in every other cast of it in this class.
    if (((MasterFragmentActivity) context).isReservation())
    {
      AlertDialog.Builder builder = new AlertDialog.Builder((MasterFragmentActivity) context);
      builder.setMessage(((MasterFragmentActivity) context).getResources().getText(R.string.change_reserved_slot_notice));
      builder.setCancelable(true).
          setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.dismiss();
              // The reservation is cancelled before the listener runs, so the new choice is made
              // with no reservation held. Pressing cancel leaves both the reservation and the
              // selection as they were.
              CancelReservation();

              // Call listener if defined
              if (listener != null)
              {
                cell = (DeliverySlotCell) v;
                cell = listener.on_slot_clicked(cell);

                // Update UI
                if (cell != null)
                {
                  if (selected != null)
                    selected.updateView();
                  cell.updateView();
                  selected = cell;
                }
              }
            }
          });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          dialog.dismiss();
        }
      });
      AlertDialog alert11 = builder.create();
      alert11.show();
    }
    else
    {

      // Call listener if defined
      if (listener != null)
      {
        cell = (DeliverySlotCell) v;
        cell = listener.on_slot_clicked(cell);

        // Update UI
        if (cell != null)
        {
          if (selected != null)
            selected.updateView();
          cell.updateView();
          selected = cell;
        }
      }
    }

  }

  protected void CancelReservation()
  {
    // make sure we cancel the reservation of previous used slot
    SlotReservation reservation = ((MasterFragmentActivity) context).getReservation();
    ((MasterFragmentActivity) context).setReservation(null);

    if (reservation != null){

        String token = reservation.token;

      try
      {
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        ApiTask api = new ApiTask((Activity)context, "/api/order/cancel_slot_reservation", bundle, this);
        api.execute();
      } catch (Exception e)
      {
        // Errors while building or starting the request are only printed, and the reservation has
        // already been removed locally.
        e.printStackTrace();
      }
    }

  }

  protected View newRow()
  {
    return new DeliverySlotRow(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View res = convertView;
    ListItemWrapper item = slots.get(position);

    // A recycled convertView is reused as is. This relies on the list passing back only views of
    // the same view type, which getItemViewType ties to the item's type id.
    if (res == null)
    {
      if (item.getTypeId() == 0)
        res = new TextView(context);
      else
        res = newRow();
    }

    if (item.getTypeId() == 0)
    {
      String date = (String) slots.get(position).getContent();
      TextView tv = (TextView) res;
      tv.setText(date);
      // Text size is in scaled pixels, but setPadding takes raw pixels, so the 12 pixel top gap
      // changes with screen density.
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      tv.setTextColor(context.getResources().getColor(R.color.dark_gray));
      tv.setPadding(0, 12, 0, 0);
    }
    else
    {
      res = populateViews(res, position);
    }

    return res;
  }


  protected View populateViews(View res, int position)
  {
    // The row content is cast without a check to a list of slots. Each row is assumed to hold at
    // most four slots, since get_cell_at returns null beyond index 3.
    ArrayList<DeliverySlot> row = (ArrayList<DeliverySlot>) slots.get(position).getContent();
    ((DeliverySlotRow) res).populate(row, controller, this);

    DeliverySlot slot = null;
    if (controller != null)
    {
      slot = controller.get_delivery_slot();
      // An active reservation overrides the controller's slot, so the reserved slot is the one
      // shown as selected.
      if (((MasterFragmentActivity) context).isReservation())
        slot = ((MasterFragmentActivity) context).getReservation().deliverySlot;
    }

    // With no slot to match, the cells keep whatever selected flags their slots already carry.
    if (slot != null)
    {
      int i = 0;
      for (DeliverySlot cur : row)
      {
        // Slots are matched by id, so equal slots from a fresh load are recognised. The match is
        // also written back to the controller, which makes the reserved slot the controller's
        // choice while a reservation is active.
        if (slot.id.equals(cur.id))
        {
          selected = ((DeliverySlotRow) res).get_cell_at(i);
          selected.get_slot().setSelected(true);
          selected.updateView();
          controller.set_delivery_slot(selected.get_slot());
        } else
        {
          DeliverySlotCell other = ((DeliverySlotRow) res).get_cell_at(i);
          other.get_slot().setSelected(false);
          other.updateView();
        }

        i++;
      }
    }

    return res;
  }

  @Override
  public boolean isEnabled(int position)
  {
    // Header items cannot be clicked; areAllItemsEnabled returns false for the same reason.
    return slots.get(position).isHeader() == false;
  }

  /**
   * Observers are not kept, so the list view is not told when the slots list changes.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer)
  {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer)
  {
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  @Override
  public int getCount()
  {
    return slots.size();
  }

  @Override
  public Object getItem(int position)
  {
    return slots.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public boolean isEmpty()
  {
    return slots.size() == 0;
  }

  ;

  // Two view types: date headers and rows of delivery slots.

  @Override
  public int getViewTypeCount()
  {
    return 2;
  }

  // Maps view types to the type IDs of corresponding content objects
  // (see ListItemWrapper for details)

  @Override
  public int getItemViewType(int position)
  {
    // Type ids must be 0 or 1 to fit the two view types declared above.
    return slots.get(position).getTypeId();
  }

  @Override
  public void onQueryStart(boolean started)
  {
  }
}
