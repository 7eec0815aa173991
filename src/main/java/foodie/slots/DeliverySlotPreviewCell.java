/*
 * Renders one delivery slot as a tappable cell showing its time and price, with background and
 * text colours chosen from the slot's state. updateView formats the combined price, then picks
 * colours in a fixed order of precedence. A match with the controller's current delivery slot
 * wins. Otherwise the full, discounted or plain style is applied and customAvailabilityBackground
 * then recolours it by availability ratio. Last, a slot flagged as selected is forced to green
 * whatever came before.
 */
package foodie.slots;

import android.content.Context;
import android.util.AttributeSet;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.checkout.DeliverySlot;
import foodie.mock.foodie4mock.checkout.DeliverySlotCell;

import java.util.Locale;

public class DeliverySlotPreviewCell extends DeliverySlotCell {

	
    public DeliverySlotPreviewCell(Context context) {
        super(context);
        init();
    }

    public DeliverySlotPreviewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeliverySlotPreviewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    
    @Override
    protected void customAvailabilityBackground() {
    	
        // Bands the ratio into four colours: up to 0.33 light green, up to 0.66 yellow, below 1.0
        // orange, and 1.0 or more red; e.g. 0.5 gives yellow. A negative ratio matches no band and
        // leaves the background set by updateView.
        Double ratio = slot.getAvailabilityRatio();
        
        if(ratio >= 0 && ratio <= 0.33) {
        	setBackgroundResource(R.color.light_green);
        	time.setTextColor(gray);
        	price.setTextColor(black);
        }
        else if(ratio > 0.33 && ratio <= 0.66) {
        	setBackgroundResource(R.color.yellow);
        	time.setTextColor(gray);
        	price.setTextColor(black);
        }
        else if(ratio > 0.66 && ratio < 1.0) {
        	setBackgroundResource(R.color.orange);
        	time.setTextColor(gray);
        	price.setTextColor(black);
        }
        else if(ratio >= 1.0) {
        	// At full availability the time text is rewritten, undoing the full label that
        	// updateView puts in the time field for full slots, and the full label moves to the
        	// price field instead.
        	time.setText(format_slot_time());
        	// edition-specific time prefix
        	if("ee_release".contentEquals("ee_release") || "ee_release".contentEquals("ee_development")){
        		time.setText("k " + format_slot_time());
        	}
        	setBackgroundResource(R.color.red);
        	time.setTextColor(white);
        	price.setTextColor(white);
        	price.setText(R.string.full);
        }
        
    }

    /**
     * Update the cell view.
     *
     * If there is a controller associated, then also check if the slot is	
     * reserved, and if so, set the green color.
     * Else, check also the availability ratio.
     */

    @Override
    public void updateView() {
    	
    	//Account for selected currency
    	Locale locale = appConfig.getLocale();
    	// The price shown is delivery plus collection price with two decimals in the configured
    	// locale; e.g. 3.90 and 1.00 with currency € give 4.90€ in an English locale, or €4.90
    	// when the currency-first option is enabled.
    	String pricestr = String.format(locale, "%.2f%s", slot.delivery_price + slot.collection_price, appConfig.getCurrency());
    	if(AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE)) {
    		pricestr = String.format(locale, "%s%.2f", appConfig.getCurrency(), slot.delivery_price + slot.collection_price);
    	}
    	
    	time.setText(format_slot_time());
    	// edition-specific time prefix
    	if("ee_release".contentEquals("ee_release") || "ee_release".contentEquals("ee_development")){
    		time.setText("k " + format_slot_time());
    	}
    	
		price.setText(pricestr);
		price.setVisibility(VISIBLE);
		
		// Without a controller there is no current delivery slot, so the cell goes through the
		// state and availability styling below.
		DeliverySlot s = null;
		if (controller != null) s = controller.get_delivery_slot();
    	
        if (s != null && s.id.equals(slot.id)) {
        	setBackgroundResource(R.drawable.rounded_rectangle_green);
        	time.setTextColor(white);
        	price.setTextColor(white);
        } else {
        	if (slot.is_full) {
        		setBackgroundResource(R.drawable.rounded_rectangle_gray);
        		price.setText("");
        		time.setText(R.string.full);
        		time.setTextColor(white);
        		
        	} else if(slot.is_discounted_slot) {
        		setBackgroundResource(R.drawable.rounded_rectangle_yellow);
        		time.setTextColor(gray);
            	price.setTextColor(red);
        		
        	} else {
        		setBackgroundResource(R.drawable.rounded_rectangle);
        		time.setTextColor(gray);
            	price.setTextColor(black);
        	}
        	// Runs after the state branches, so any availability band it matches replaces the
        	// full, discounted or plain background chosen just above.
        	customAvailabilityBackground();
        }
        // Checked last so a slot marked selected, e.g. by the adapter, shows green even when its
        // availability band would make it red.
        if(slot.isSelected()) { //selected
        	setBackgroundResource(R.drawable.rounded_rectangle_green);
        	time.setTextColor(white);
        	price.setTextColor(white);
        }
    }
    
}
