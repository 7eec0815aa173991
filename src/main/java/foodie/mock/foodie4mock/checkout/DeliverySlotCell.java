/*
 * Displays one delivery slot as an hour range, a price and a coloured dot. init inflates the
 * delivery_slot_cell layout into this view and caches its children and colours. populate stores
 * the slot and controller, then calls updateView. updateView picks the background, text and dot
 * from the chosen slot, fullness, discount, availability and the slot's own selected flag.
 * populate must run before updateView, because updateView reads slot without a check.
 */
package foodie.mock.foodie4mock.checkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;

import java.util.Locale;

public class DeliverySlotCell extends LinearLayout
{
    protected DeliverySlot slot = null;
    protected DeliverySlot changedSlot = null;
    
    /**
     * Supplies the currently chosen slot for comparison; it may be null.
     */
    protected CheckoutController controller = null;
    protected TextView time = null;
    protected TextView price = null;
    protected View dot = null;

    private int light_green;
    private int orange;
    protected int black;
    protected int white;
    protected int red;
    private int yellow;
    protected int gray;

    protected AppConfig appConfig;

    private GradientDrawable dotBg;

    public DeliverySlotCell(Context do_context)
    {
        super(do_context);
        init();
    }

    public DeliverySlotCell(Context do_context, AttributeSet do_attrs)
    {
        super(do_context, do_attrs);
        init();
    }

    public DeliverySlotCell(Context do_context, AttributeSet do_attrs, int do_def_style)
    {
        super(do_context, do_attrs, do_def_style);
        init();
    }

    /**
     * Every constructor calls init, so the cell has its child views and colours however it is
     * created.
     */
    protected void init()
    {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
        // Inflating with attachToRoot true puts the layout's children under this cell, and the
        // findViewById calls below rely on that.
        li.inflate(R.layout.delivery_slot_cell, this, true);

        this.time = (TextView)this.findViewById(R.id.time);
        this.price = (TextView)this.findViewById(R.id.price);
        this.dot = this.findViewById(R.id.dot);

        this.white = this.getResources().getColor(R.color.white);
        this.gray = this.getResources().getColor(R.color.gray);
        this.black = this.getResources().getColor(R.color.black);
        this.red = this.getResources().getColor(R.color.red);
        
        this.light_green = this.getResources().getColor(R.color.light_green);
        this.yellow = this.getResources().getColor(R.color.yellow);
        this.orange = this.getResources().getColor(R.color.orange);

        appConfig = AppConfig.getInstance();
        
        // mutate gives this cell its own copy of the dot background, so setColor does not recolour
        // dots in other cells that use the same resource. The background must be a
        // GradientDrawable.
        dotBg = (GradientDrawable) dot.getBackground().mutate();
    }

    public void populate(DeliverySlot do_slot, CheckoutController do_controller)
    {
        this.slot = do_slot;
        this.controller = do_controller;
        this.updateView();
    }

    public void updateView()
    {
        Locale locale = appConfig.getLocale();
        // Example: delivery 4.9 plus collection 0.5 gives "5.40" followed by the currency. With
        // CURRENCY_BEFORE_PRICE the currency comes first. The decimal separator follows the
        // configured locale.
        String pricestr = String.format(locale, "%.2f%s",
                this.slot.delivery_price + this.slot.collection_price, appConfig.getCurrency());
        if (AppConfig.getInstance().isFunctionEnabled(AppConfig.CURRENCY_BEFORE_PRICE))
            pricestr = String.format(locale, "%s%.2f", appConfig.getCurrency(), this.slot.delivery_price + this.slot.collection_price);

        this.time.setText(this.format_slot_time());
        // The first comparison is of a literal with itself, so this branch always runs and the
        // time is shown with the "k " prefix.
        if ("ee_release".contentEquals("ee_release") || "ee_release".contentEquals("ee_development"))
            this.time.setText("k " + this.format_slot_time());
        this.price.setText(pricestr);
        this.price.setVisibility(VISIBLE);

        DeliverySlot selected = null;
        if(this.controller != null)
            selected = this.controller.get_delivery_slot();

        // The chosen slot is matched by id, so its id must be non-null.
        if(selected != null && selected.id.equals(this.slot.id))
        {
            this.setBackgroundResource(R.drawable.rounded_rectangle_green);
            this.time.setTextColor(this.white);
            this.price.setTextColor(this.white);
            this.dot.setVisibility(VISIBLE);
        }
        else
        {
            // A full slot gets a gray background, the "full" text and no dot, and its time is
            // reset without the prefix.
            if(this.slot.is_full)
            {
                this.setBackgroundResource(R.drawable.rounded_rectangle_gray);
                this.time.setText(this.format_slot_time());
                this.price.setText(R.string.full);
                this.time.setTextColor(this.white);
                this.dot.setVisibility(GONE);
            }
            else
            {
                if(this.slot.is_discounted_slot)
                {
                    this.setBackgroundResource(R.drawable.rounded_rectangle_yellow);
                    this.time.setTextColor(this.gray);
                    this.price.setTextColor(this.red);
                    this.dot.setVisibility(VISIBLE);
                }
                else
                {
                    this.setBackgroundResource(R.drawable.rounded_rectangle);
                    this.time.setTextColor(this.gray);
                    this.price.setTextColor(this.black);
                    this.dot.setVisibility(VISIBLE);
                }
            }
            
            // Runs for every slot that is not the chosen one, after the colours above, so an
            // unavailable or fully booked slot overrides them.
            customAvailabilityDotColor();
        }
        
        // The slot's own selected flag is checked last and wins over every earlier styling, but
        // dot visibility is left as set above.
        if(this.slot.isSelected()) {
        	 this.setBackgroundResource(R.drawable.rounded_rectangle_green);
             this.time.setTextColor(this.white);
             this.price.setTextColor(this.white);
        }
                
        
    }
    
    protected void 
    customAvailabilityBackground() {
    	
    }
    
    /**
     * An unavailable slot gets a light gray background and black time, and its dot colour is left
     * untouched. Otherwise the ratio chooses the dot colour. Example: 0.25 gives green, 0.5
     * yellow, 0.8 orange, and 1 (quota 0, or count at or above quota) a black dot with white
     * "full" text.
     */
    protected void
    customAvailabilityDotColor() {
    	  if(!this.slot.isAvailable()) {
          	this.setBackgroundResource(R.color.light_gray);
          	this.time.setTextColor(this.black);
          } else {
          	Double ratio = this.slot.getAvailabilityRatio();
          	if(ratio >= 0 && ratio <= 0.33) {
          		dotBg.setColor(light_green);
          	} else if(ratio > 0.33 && ratio <= 0.66) {
          		dotBg.setColor(yellow);
          	} else if(ratio > 0.66 && ratio < 1) {
          		dotBg.setColor(orange);
          	} else if(ratio >= 1) {
          		dotBg.setColor(black);
          		this.time.setText(this.format_slot_time());
          		if ("ee_release".contentEquals("ee_release") || "ee_release".contentEquals("ee_development"))
          			this.time.setText("k " + this.format_slot_time());
          		this.time.setTextColor(this.white);
          		this.price.setTextColor(this.white);
          		this.price.setText(R.string.full);
          	}
          }
    }

    public DeliverySlot get_slot() { return this.slot; }

    @SuppressLint("DefaultLocale")
    protected String format_slot_time()
    {
        String ret = "";

        if(this.slot == null)
            return ret;

        int from = this.slot.get_start_time().getHours();
        int to = this.slot.get_end_time().getHours();

        ret = String.format("%02d - %02d", from, to);

        return ret;
    }
}
