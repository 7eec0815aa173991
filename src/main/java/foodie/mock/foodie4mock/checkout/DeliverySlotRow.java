/*
 * Inflates a row layout holding four DeliverySlotCell views and fills them from a list of up to
 * four delivery slots. Every constructor runs init, so the cell fields are set before get_cell_at
 * or populate is called. populate gives all four cells the same click listener and always fills
 * the first cell. It hides the cells that have no slot, so a row keeps the width of four cells.
 */
package foodie.mock.foodie4mock.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fi.foodie.Foodie.R;

import java.util.ArrayList;

/*
    View holding multiple DeliverySlotCells for display
    Defined in layout/delivery_slot_row.xml
 */

public class DeliverySlotRow extends LinearLayout
{
    protected DeliverySlotCell slot_1 = null;
    protected DeliverySlotCell slot_2 = null;
    protected DeliverySlotCell slot_3 = null;
    protected DeliverySlotCell slot_4 = null;

    public DeliverySlotRow(Context context) {
        super(context);
        init();
    }

    public DeliverySlotRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeliverySlotRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init()
    {
        // Attaching to this row (true) makes the row itself the parent of the inflated cells. The
        // lookups below only work after this call, and each cast assumes the layout ids refer to
        // DeliverySlotCell views.
        LayoutInflater.from(getContext()).inflate(R.layout.delivery_slot_row, this, true);
        slot_1 = (DeliverySlotCell) findViewById(R.id.slot_1);
        slot_2 = (DeliverySlotCell) findViewById(R.id.slot_2);
        slot_3 = (DeliverySlotCell) findViewById(R.id.slot_3);
        slot_4 = (DeliverySlotCell) findViewById(R.id.slot_4);
    }

    public DeliverySlotCell get_cell_at(int position)
    {
        DeliverySlotCell cur = null;
        // Positions 0 to 3 map to slot_1 through slot_4; any other position falls through and
        // returns null.
        switch (position) {
            case 0:
                cur = slot_1;
                break;
            case 1:
                cur = slot_2;
                break;
            case 2:
                cur = slot_3;
                break;
            case 3:
                cur = slot_4;
                break;
        }
        return cur;
    }

    protected void initOnClickListeners(OnClickListener listener)
    {
        slot_1.setOnClickListener(listener);
        slot_2.setOnClickListener(listener);
        slot_3.setOnClickListener(listener);
        slot_4.setOnClickListener(listener);
    }

    public void populate(ArrayList<DeliverySlot> slots
            , CheckoutController controller
            , OnClickListener listener)
    {
        initOnClickListeners(listener);

        DeliverySlot slot;
        // An empty list throws IndexOutOfBoundsException here, and slots past the fourth are
        // ignored.
        slot = slots.get(0);
        slot_1.populate(slot, controller);
        slot_1.setVisibility(View.VISIBLE);

        if (slots.size() > 1) {
            slot = slots.get(1);
            slot_2.setVisibility(View.VISIBLE);
        }
        else
            slot_2.setVisibility(View.INVISIBLE);
        // When the list is shorter, slot still holds the last slot read, so a hidden cell is
        // filled with that slot. For example, with two slots, slot_3 and slot_4 both get
        // slots.get(1) but stay INVISIBLE, which keeps their space in the row.
        slot_2.populate(slot, controller);

        if (slots.size() > 2) {
            slot = slots.get(2);
            slot_3.setVisibility(View.VISIBLE);
        }
        else
            slot_3.setVisibility(View.INVISIBLE);
        slot_3.populate(slot, controller);

        if (slots.size() > 3) {
            slot = slots.get(3);
            slot_4.setVisibility(View.VISIBLE);
        }
        else
            slot_4.setVisibility(View.INVISIBLE);
        slot_4.populate(slot, controller);
    }
}
