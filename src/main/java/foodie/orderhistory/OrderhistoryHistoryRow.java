/*
 * A row view that shows one order history entry: a status text chosen from the history code, and a
 * timestamp. The layout is inflated into this view on construction, and its two text views are
 * kept for populate. setTypeOfDelivery must be called before populate for codes 2 and 5, whose
 * text depends on the delivery type.
 */
package foodie.orderhistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderhistoryHistoryRow  extends RelativeLayout {

    private TextView status = null;
    private TextView date = null;
    /**
     * Defaults to 0 until set; 0 selects the _delivery variant of the code 2 and code 5 texts, and
     * any other value selects the alternative.
     */
    private int typeOfDelivery;

    public OrderhistoryHistoryRow(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.orderhistory_history_row, this, true);
        status 			= (TextView)findViewById(R.id.code);
        date 			= (TextView)findViewById(R.id.date);
    }

    /**
     * id must be non-null, since the comparisons unbox it. Codes without a branch, such as 6,
     * leave the status text unchanged.
     */
    public void populate(Integer id, Date time) {
        if(id == 0) {
            status.setText(getResources().getString(R.string.order_created));
        } else if(id == 1) {
            status.setText(getResources().getString(R.string.order_waiting_active));
        } else if(id == 2) {
            if(typeOfDelivery == 0)
                status.setText(getResources().getString(R.string.order_collecting_ready_active_delivery));
            else
                status.setText(getResources().getString(R.string.order_collecting_active));
        } else if(id == 3) {
            status.setText(getResources().getString(R.string.order_collecting_ready_active));
        } else if(id == 4) {
            status.setText(getResources().getString(R.string.order_delivering_active));
        } else if(id == 5) {
            if(typeOfDelivery == 0)
                status.setText(getResources().getString(R.string.order_prepick_delivered_active_delivery));
            else
                status.setText(getResources().getString(R.string.order_prepick_delivered_active));
        } else if(id == 10) {
            status.setText(getResources().getString(R.string.order_cancelled));
        } else if(id == 11) {
            status.setText(getResources().getString(R.string.order_restored));
        } else if(id == 12) {
            status.setText(getResources().getString(R.string.order_time_modified));
        }

        // Formats the time as day/month/year with a 24-hour clock and seconds; Locale.ROOT keeps
        // the output independent of the device locale.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT);

        String eventDate = df.format(time);
        date.setText(eventDate);
    }

    public void setTypeOfDelivery(int dt) {
        typeOfDelivery = dt;
    }

}
