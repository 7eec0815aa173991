/*
 * Lays out up to four delivery slots side by side as preview cells. init inflates the preview row
 * layout and caches the four cells, and get_cell_at maps an index from 0 to 3 onto them. populate
 * attaches the shared click listener and hands each cell a slot, hiding the cells that have no
 * slot of their own.
 */
package foodie.slots;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.checkout.CheckoutController;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.checkout.DeliverySlotRow;

import java.util.ArrayList;

public class DeliverySlotPreviewRow extends DeliverySlotRow {

    /**
     * Cached by init from the inflated layout; the other methods here use them without null
     * checks, so init must run before populate.
     */
    protected DeliverySlotPreviewCell slot_1p = null;
    protected DeliverySlotPreviewCell slot_2p = null;
    protected DeliverySlotPreviewCell slot_3p = null;
    protected DeliverySlotPreviewCell slot_4p = null;
    
    public DeliverySlotPreviewRow(Context context) {
        super(context);
        init();
    }

    public DeliverySlotPreviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeliverySlotPreviewRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    
    
    @Override
    protected void init() {
        // Hook the layout.
        LayoutInflater.from(getContext()).inflate(R.layout.delivery_slot_row_preview, this, true);

        // Find the four cells.
        slot_1p = (DeliverySlotPreviewCell)findViewById(R.id.slot_1);
        slot_2p = (DeliverySlotPreviewCell)findViewById(R.id.slot_2);
        slot_3p = (DeliverySlotPreviewCell)findViewById(R.id.slot_3);
        slot_4p = (DeliverySlotPreviewCell)findViewById(R.id.slot_4);

    }
    
    @Override
    public DeliverySlotPreviewCell get_cell_at(int index) {
        // Any index outside 0 to 3 falls through the switch and returns null.
        DeliverySlotPreviewCell ret = null;
        
        switch(index) {
            case 0:
                ret = slot_1p;
                break;
            case 1:
                ret = slot_2p;
                break;
            case 2:
                ret = slot_3p;
                break;
            case 3:
                ret = slot_4p;
                break;
        }
        return ret;
    }

    @Override
    protected void initOnClickListeners(OnClickListener listener) {
    	slot_1p.setOnClickListener(listener);
    	slot_2p.setOnClickListener(listener);
    	slot_3p.setOnClickListener(listener);
    	slot_4p.setOnClickListener(listener);
    }
    
    @Override
    public void populate(ArrayList<DeliverySlot> slots, CheckoutController controller, OnClickListener listener) {
        // The listener is attached to all four cells, including ones that end up hidden.
        initOnClickListeners(listener);
        
        // The list must hold at least one slot; the first cell is always shown.
        DeliverySlot slot = slots.get(0);
        
        slot_1p.populate(slot, controller);
        slot_1p.setVisibility(View.VISIBLE);

        // A cell without its own slot is still populated, with the last slot read, and made
        // INVISIBLE rather than GONE so it keeps its space; e.g. with two slots, cells three and
        // four both get slot two and are hidden.
        if (slots.size() > 1) {
            slot = slots.get(1);
            slot_2p.setVisibility(View.VISIBLE);
        } else {
        	slot_2p.setVisibility(View.INVISIBLE);
        }
        slot_2p.populate(slot, controller);

        if (slots.size() > 2) {
            slot = slots.get(2);
            slot_3p.setVisibility(View.VISIBLE);
        } else {
        	slot_3p.setVisibility(View.INVISIBLE);
        }
        slot_3p.populate(slot, controller);

        if (slots.size() > 3) {
            slot = slots.get(3);
            slot_4p.setVisibility(View.VISIBLE);
        } else {
        	slot_4p.setVisibility(View.INVISIBLE);
        }
        slot_4p.populate(slot, controller);

    }
}
