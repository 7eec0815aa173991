/*
 * Replaces a delivery address by starting the first address task and letting each task's listener
 * start the next one. The listeners share the remove_ok and add_ok flags, and RefreshListener
 * combines them with its own result. The AsyncTask itself does no work off the main thread:
 * doInBackground only posts the first step to the main looper. onPreExecute reports the start
 * through onQueryStart.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import foodie.mock.foodie4mock.ApiListener;

import java.util.List;

public class UpdateAddressTask extends AsyncTask<Void, Void, String>
{
	private UpdateAddressListener listener = null;

	public static class UpdateAddressListener implements ApiListener 
	{
		public void onQueryStart(boolean success) 
		{
		}

		public void onAddressUpdated(boolean success, List<DeliveryAddress> list)
		{
		}
	}
	
	private AddDeliveryAddressTask add_task = null;
	private RemoveDeliveryAddressTask remove_task = null;
	private GetDeliveryAddressesTask refresh_task = null;
	
	/**
	 * Set to true in the constructor when no removal is needed, so that the combined result then
	 * depends only on the add and refresh steps.
	 */
	private boolean remove_ok = false;
	boolean add_ok = false;
	
	private class AddListener extends AddDeliveryAddressTask.AddAddressListener 
	{
		@Override
		public void onAddressAdded(boolean success, long id) 
		{
			add_ok = success;
			// The refresh runs even after a failed add, so the listener always receives the
			// current address list.
			refresh_task.execute();
		}
	}
	
	private class RemoveListener extends RemoveDeliveryAddressTask.RemoveAddressListener 
	{
		@Override
		public void onAddressRemoved(boolean success) 
		{
			remove_ok = success;
			// When removal fails the add step is skipped and add_ok stays false. Example: remove
			// fails, refresh succeeds, so all_ok is false but the list is still delivered.
			if (success)
				add_task.execute();
			else
				refresh_task.execute();
		}
	}
	
	private class RefreshListener extends GetDeliveryAddressesTask.DeliveryAddressListener 
	{
		@Override
		public void onDeliveryAddresses(boolean success, List<DeliveryAddress> addresses) 
		{
			if (listener != null)
			{
				// All three steps must succeed for the update to count as successful.
				boolean all_ok = remove_ok && add_ok && success;
				listener.onAddressUpdated(all_ok, addresses);
			}
		}
	}
	
	// updating an address creates three tasks
	// 1. removing old address
	// 2. adding new address
	// 3. refreshing all address
	// 
	// If delete not needed, old address id == -1, then the first task is skipped
	// The listeners chain the tasks; the refresh result is reported to the listener
	
	public UpdateAddressTask(Activity context, DeliveryAddress address, boolean save, boolean ssn, UpdateAddressListener listener_) throws Exception
	{
		listener = listener_;
		
		// An id of -1 means there is no stored address to remove.
		if (address.id != -1)
			remove_task = new RemoveDeliveryAddressTask(context, address, new RemoveListener());
		else
			remove_ok = true;

		add_task = new AddDeliveryAddressTask(context, address, save, ssn, new AddListener());
		refresh_task = new GetDeliveryAddressesTask(context, new RefreshListener());
	}
	
	@Override
	protected String doInBackground(Void... params) 
	{
		// An AsyncTask is started on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (remove_task != null)
					remove_task.execute();
				else
					add_task.execute();
			}
		});
		
		// The return value is unused and onPostExecute is empty; the result is reported only
		// through RefreshListener.
		return "";
	}
	
	@Override
	protected void onPreExecute()
	{
		if (listener != null)
			listener.onQueryStart(true);
	}

	@Override
	protected void onPostExecute(String result)
	{
		
	}
}
