/*
 * Feeds the categories list a flat sequence of rows: each group followed by its filters, copied
 * once in the constructor. RecipeFilter is a RecipeGroup, so both share one item type, and the two
 * row kinds are told apart with instanceof. The positions given to getItem, getItemViewType and
 * getView all index this flattened list, not the list passed to the superclass.
 */
package foodie.mock.foodie4mock.recipes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.models.RecipeFilter;
import foodie.mock.foodie4mock.models.RecipeGroup;

import java.util.LinkedList;
import java.util.List;

public class RecipeGroupAdapter extends ArrayAdapter<RecipeGroup> {

    private Activity activity;
    private List<RecipeGroup> items;

    public RecipeGroupAdapter(Activity activity,
                              int textViewResourceId,
                              List<RecipeGroup> groups) {

        super(activity, textViewResourceId, groups);

        this.activity = activity;
        // Example: group A with filters a1 and a2, then group B with none, gives the rows A, a1,
        // a2, B and a count of 4. Later changes to the passed-in list are not reflected here.
        this.items = new LinkedList<RecipeGroup>();
        for (RecipeGroup group : groups) {
            items.add(group);
            for (RecipeFilter filter : group.getFilters()) {
                items.add(filter);
            }
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, 0 for group headers and 1 for filter rows, matching getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        RecipeGroup item = this.items.get(position);

        return (item instanceof RecipeFilter) ? 1 : 0;
    }

    @Override
    public RecipeGroup getItem(int index) {

        return this.items.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row view is inflated on every call.
        LayoutInflater inflater = (LayoutInflater) this.activity
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        View view;

        final RecipeGroup item =
                this.items
                        .get(position);

        if (item instanceof RecipeFilter) {

            view = inflater.inflate(R.layout.recipe_filter_row,
                    null);

            TextView tv = (TextView) view
                    .findViewById(R.id.recipe_filter_name);

            tv.setText(item
                    .getName());
        } else {
            view = inflater.inflate(R.layout.recipe_group_row,
                    null);

            TextView tv = (TextView) view
                    .findViewById(R.id.recipe_group_name);
            ImageView icon = (ImageView) view
                    .findViewById(R.id.recipe_group_icon);

            tv.setText(item
                    .getName());
            // Group rows also show an icon taken from getIconResource.
            icon.setImageResource(item
                    .getIconResource());

        }

        return view;

    }

}
