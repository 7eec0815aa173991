/*
 * Feeds a ListView from a mixed list of ListItemWrapper entries, some of which may be headers.
 * Type id 0 holds a CheckoutStore and any other id holds a CheckoutPickupLocation. On each bind,
 * getView asks the CheckoutController for the current selected store or location and the image
 * loader, so checkmarks follow the controller's selection whenever rows are redrawn. The list is
 * kept by reference from the constructor, and registered observers are not stored.
 */
package foodie.mock.foodie4mock.checkout;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.List;

/**
 * List adapter for checkout stores and pickup locations.
 */
public class CheckoutStoreListAdapter implements ListAdapter
{

    private List<ListItemWrapper> stores = null ;
    private Context context = null ;
    private CheckoutController controller = null ;

    public CheckoutStoreListAdapter(Context context, List<ListItemWrapper> stores, CheckoutController controller)
    {
        super() ;
        this.stores = stores ;
        this.context = context ;
        this.controller = controller ;
    }

    //---------------------------------------------------------
    // Elementary support.
    //---------------------------------------------------------

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView ;

        ListItemWrapper item = stores.get(position);
        //
        // Reuse the existing view, if possible.
        //
        if (view == null)
        {
            // Without a recycled view, a CheckoutLocationCell is created; the branch below then
            // casts it according to the item's type id.
            view = new CheckoutLocationCell(context);
        }

        if(item.getTypeId() == 0) {
            CheckoutStore store = (CheckoutStore) stores.get(position).getContent();
            CheckoutStoreCell cell = (CheckoutStoreCell) view;
            cell.populate(store, controller.getSelectedStore(), controller.get_image_loader());
        }else {
            CheckoutPickupLocation pickupLocation = (CheckoutPickupLocation) stores.get(position).getContent();
            CheckoutPickupLocation selected_location = controller.get_selected_location();
            CheckoutLocationCell cell = (CheckoutLocationCell) view;
            cell.populate(pickupLocation, selected_location, controller.get_image_loader());
        }

        return view;
    }

    public boolean areAllItemsEnabled()
    {
        return false ;
    }

    public boolean isEnabled(int i)
    {
        // Headers return false so they can't be clicked; because areAllItemsEnabled is false, the
        // ListView asks this method for each row.
        if (stores.get(i).isHeader()){
            return false;
        }
        return true ;
    }

    public boolean hasStableIds()
    {
        return true ;
    }

    public boolean isEmpty()
    {
        if (stores.size() == 0) return true ;
        return false ;
    }

    public int getCount()
    {
        return stores.size() ;
    }

    public int getViewTypeCount()
    {
        return 2 ;
    }
    /**
     * The value must lie in 0 to getViewTypeCount()-1, so type ids have to be 0 or 1.
     */
    public int getItemViewType(int position)
    {
        return stores.get(position).getTypeId();
    }

    public Object getItem(int i)
    {
        return stores.get(i) ;
    }

    public long getItemId(int i)
    {
        // The row id is simply the position.
        return ((long) i) ;
    }

    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Not implemented.
    }

    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        // Not implemented.
    }
}
