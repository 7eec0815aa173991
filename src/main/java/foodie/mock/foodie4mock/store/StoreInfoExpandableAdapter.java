/*
 * Adapts the fragment's infoGroupList into an expandable list where each group is a header row
 * with exactly one child. Group headers get hard-coded text and an icon chosen by the group's
 * name. The child view is built by the fragment's showTiming, showLocation or showPhoneNumbers for
 * that same name. Names are compared case-insensitively against "openingTime", "address" and
 * "contactInfo".
 */
package foodie.mock.foodie4mock.store;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.MasterFragmentActivity;

public class StoreInfoExpandableAdapter extends BaseExpandableListAdapter

{
    MasterFragmentActivity root;
    LayoutInflater layoutInflater;
    /**
     * Source of both the group names and the child views.
     */
    StoreFragment fragment;
    /**
     * The list view whose divider height getGroupView changes as groups expand and collapse.
     */
    ExpandableListView listView;

    public StoreInfoExpandableAdapter(MasterFragmentActivity root, LayoutInflater layoutInflater, StoreFragment fragment, ExpandableListView listView) {
        this.root = root;
        this.layoutInflater = layoutInflater;
        this.fragment = fragment;
        this.listView = listView;
    }

    @Override
    public int getGroupCount() {
        // The group count follows the fragment's list, read again on each call.
        return fragment.infoGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has one child, the detail view built by the fragment.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is its position as an Integer; getGroupId uses the same number.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No child data object is used; getChildView asks the fragment for the whole view.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Log.d("TEST", "getGroupView-------------------------->");
        // A recycled header view is reused; otherwise the group layout is inflated without a
        // parent.
        if (convertView == null) {
            convertView = layoutInflater
                    .inflate(
                            R.layout.store_info_expandable_list_group, null);
        }
        TextView txtView = (TextView) convertView.findViewById(R.id.tv_header);
        TextView txtView2 = (TextView) convertView.findViewById(R.id.tv_header2);
        ImageView imgView = (ImageView) convertView
                .findViewById(R.id.toggle_img);
        int pos = 0;
        // The loop walks the list to find the name whose index equals groupPosition; for example,
        // group 1 of [openingTime, address] gets the address text.
        for (String name : fragment.infoGroupList) {
            if (groupPosition == pos) {
                if (name.equalsIgnoreCase("openingTime")) {
                    txtView.setText("Auki tänään");
                    txtView2.setText("7-23");
                    // The second header text is shown only for the opening-time row and hidden for
                    // the others, which matters when a recycled view last showed opening times.
                    txtView2.setVisibility(View.VISIBLE);
                    txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.clock_ps, 0, 0, 0);
                    // Leaves a 40 px gap between the icon and the text.
                    txtView.setCompoundDrawablePadding(40);

                } else if (name.equalsIgnoreCase("address")) {
                    txtView.setText("Esimerkkitie 1, 00000 Kaupunki");
                    txtView2.setVisibility(View.GONE);
                    txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_pin, 0, 0, 0);
                    txtView.setCompoundDrawablePadding(40);
                } else if (name.equalsIgnoreCase("contactInfo")) {
                    txtView.setText("000 00 00000");
                    txtView2.setVisibility(View.GONE);
                    txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_white, 0, 0, 0);
                    txtView.setCompoundDrawablePadding(40);
                }
                // The size is in scaled pixels, the unit TextView.setTextSize uses by default.
                txtView.setTextSize(15);
            }
            // The chevron and the whole list's divider height follow the expanded state: chevron
            // up and no divider when expanded, chevron down and a 2 px divider when collapsed.
            if (isExpanded) {
                imgView.setImageResource(R.drawable.ic_chevron_up);
                listView.setDividerHeight(0);

            } else {
                imgView.setImageResource(R.drawable.ic_chevron_down);
                listView.setDividerHeight(2);
            }
            pos++;
        }
        convertView.invalidate();
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        int pos = 0;
        // As in getGroupView, the group's name is found by position, and the fragment's method for
        // that name returns the child view in place of any recycled one.
        for (String name : fragment.infoGroupList) {
            if (groupPosition == pos) {
                if (name.equalsIgnoreCase("openingTime")) {
                    convertView = fragment.showTiming();
                } else if (name.equalsIgnoreCase("address")) {
                    convertView = fragment.showLocation();
                } else if (name.equalsIgnoreCase("contactInfo")) {
                    convertView = fragment.showPhoneNumbers();

                }
            }
            pos++;
        }
        convertView.invalidate();
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as selectable, so the list can deliver child clicks.
        return true;
    }
}
