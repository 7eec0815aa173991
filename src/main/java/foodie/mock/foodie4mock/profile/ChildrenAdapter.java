/*
 * Shows each Child as a list row with the full name and a formatted birth date, using the row
 * layout id the caller supplies. Rows are recycled through a ViewHolder kept in the view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.mock.foodie4mock.ImageLoader;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Child;

import java.util.List;

public class ChildrenAdapter extends ArrayAdapter<Child> {

    private ImageLoader imageLoader = null;

    private Activity activity;
    private int resource;
    /**
     * getView reads rows from this list by position. It is the same list reference that was handed
     * to ArrayAdapter.
     */
    private List<Child> children;

    public ChildrenAdapter(Activity activity, int resource, List<Child> children) {
        super(activity, resource, children);
        this.activity = activity;
        this.resource = resource;
        this.children = children;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout must contain R.id.name and R.id.birthday, otherwise the holder fields
            // stay null and the setText calls below fail.
            view = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.born = (TextView) view.findViewById(R.id.birthday);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Child child = children.get(position);
        // The name parts are joined with one space, so an empty last name leaves a trailing space.
        holder.name.setText(child.getFirst_name() + " " + child.getLast_name());
        holder.born.setText(Util.format_time(child.getBorn(), true, false));
        return view;
    }

    public class ViewHolder {
        public TextView name;
        public TextView born;
    }

}
