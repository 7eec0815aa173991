/*
 * Binds a list of invitations to rows of one layout, keeping each row's looked-up text views in a
 * holder stored in the row's tag so that recycled rows skip the lookups.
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

import foodie.mock.foodie4mock.models.Invitation;

import java.util.List;

/**
 * Shows who sent each pending family invitation: the sender's name and email. The join and
 * decline buttons of the row are wired by the fragment.
 */
public class InvitationListAdapter extends ArrayAdapter<Invitation> {
	private Activity activity;
	private int resource;
	private List<Invitation> invitations;

	public InvitationListAdapter(Activity activity, int layoutResourceId,
			List<Invitation> invitations) {
		super(activity, layoutResourceId, invitations);
		this.activity = activity;
		this.resource = layoutResourceId;
		// getView reads each invitation by position from this list, so it must be the list the
		// adapter was built with.
		this.invitations = invitations;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A new row is inflated and its views looked up once; a recycled row gets them back from
		// the tag set here.
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.email = (TextView) view.findViewById(R.id.email);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Invitation invitation = invitations.get(position);
		// A null name part shows as the text "null", since the parts are joined by string
		// concatenation.
		holder.name.setText(invitation.getSender_first_name() + " " + invitation.getSender_last_name());
		holder.email.setText(invitation.getSender_email());

		return view;
	}

	public class ViewHolder {
		public TextView name;
		public TextView email;
	}

}
