/*
 * Feeds a list with exactly four identical placeholder rows, each showing an avatar, a name line
 * and a role line taken from hard-coded values.
 */
package foodie.mock.foodie4mock.store;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

public class StoreRateServiceAdapter extends BaseAdapter {

    private Activity root;

    public StoreRateServiceAdapter(Activity activity) {
        root=activity;
    }

    @Override
    public int getCount() {
        // The row count is fixed at four, independent of any data.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        // There is no backing data: every item is null and every id is 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=(LayoutInflater) root.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call; convertView is not reused.
        View view = inflater.inflate(R.layout.store_details_rate_cell,null);
        ImageView image=(ImageView) view.findViewById(R.id.service_image);
        TextView text1 = (TextView) view.findViewById(R.id.service_title);
        TextView text2 = (TextView) view.findViewById(R.id.service_desc);
        for (int i = 0; i <= 3; i++) {
            image.setImageResource(R.drawable.store_rate_avatar);
            text1.setText("Etunimi Sukunimi");
            text2.setText("Vastuualue");
        }
        return view;
    }
}
