/*
 * Shows the order history list of type "completed" and, on a tap, pushes an OrderDetailsFragment
 * for the tapped order.
 */
package foodie.orderhistory;

import android.view.View;
import android.widget.AdapterView;

import foodie.mock.foodie4mock.models.OrderHistoryItem;

public class CompletedOrdersListFragment extends OrderHistoryFragment{

    @Override
    protected String getType() {
        return "completed";
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int itemPosition, long id) {
        OrderHistoryItem order = orders.get(itemPosition);
        OrderDetailsFragment o = new OrderDetailsFragment();
        o.setOrder(order);
        // The details fragment receives this list's type string along with the order.
        o.setType(this.getType());
        root.pushFragment(o, OrderDetailsFragment.TAG);
    }
}
