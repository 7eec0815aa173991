/*
 * Runs queued CartApiTasks one at a time for a single cart, acting as each task's listener. Every
 * completion forwards the result to that task's CartTaskManagerListener, passes the cart's crc to
 * the next task and starts it. A result that is false with both JSON objects null counts as a
 * network failure, and a clone of the task returns to the front after five seconds. The
 * NetworkMonitor receiver, registered by the constructor, parks the queue in PENDING while offline
 * and resumes it when connectivity returns.
 */
package foodie.mock.foodie4mock.cart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.Util;
import foodie.mock.foodie4mock.models.Cart;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class CartTaskManager implements CartApiTask.CartApiListener {
	LinkedList<CartApiTask> taskQueue = new LinkedList<CartApiTask>();
	Map<CartApiTask, CartTaskManagerListener> task_listener_map = new HashMap<CartApiTask, CartTaskManagerListener>();
	private CartApiTask task;
	private CartTaskManagerListener task_listener;
	/**
	 * IDLE means nothing is running, and RUNNING means each completion starts the next task.
	 * PENDING means the device is offline and completions do not advance the queue.
	 */
	public enum State { PENDING, IDLE, RUNNING };
	private State state = State.IDLE;
	private State saved_state = State.IDLE;
	private Cart cart;
	
	private Activity activity;
	private NetworkMonitor network_monitor;
	
	private TaskQueueListener task_queue_listener = null;
	
	public class NetworkMonitor extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean is_connected = Util.isNetworkAvailable(activity);
			// Acts unless a chain is running and the network is up. The state is saved only when
			// not already PENDING, so a repeated offline broadcast cannot overwrite it. On
			// reconnect, a saved RUNNING comes back and progressQueue starts the next task.
			if ( ! state.equals(State.RUNNING) || ! is_connected ) {
				if ( ! is_connected ) {
					if ( ! state.equals(State.PENDING) ) {
						saved_state = state;
					}
					state = State.PENDING;
				} else {
					state = saved_state;
					progressQueue();
				}
			}
		}
	}
	
	public CartTaskManager(Activity activity, Cart cart) {
		this.cart = cart;
		this.activity = activity;
		this.network_monitor = new NetworkMonitor();
		
		restartNetworkMonitor();
	}
	
	public void stopNetworkMonitor() {
		if ( this.network_monitor != null ) {
			try {
				activity.unregisterReceiver(this.network_monitor);
			} catch ( Exception e ) {
				
			}
		}
	}
	
	public void restartNetworkMonitor() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		activity.registerReceiver(this.network_monitor, filter);
	}
	
	public void progressQueue() {
		
		if ( taskQueue.size() > 0 ) {
			if ( state.equals(State.IDLE) ) {
				state = State.RUNNING;
			}
			this.task = taskQueue.removeFirst();
			
			// retrieve the listener
			task_listener = task_listener_map.remove(this.task);
			if ( task_listener != null ) {
				// notify the listener about the start of the action
				task_listener.onActionStart();
			}
			this.task.setListener(this);
			this.task.execute();
		} else {
			// An empty queue ends the chain: RUNNING drops to IDLE so the next addTask starts
			// processing again, and the queue listener hears that the queue is empty.
			if ( state.equals(State.RUNNING) ) {
				state = State.IDLE;
			}
			if ( task_queue_listener != null ) {
				task_queue_listener.onTaskEmpty();
			}
		}
	}
	
	public int getTaskSize() {
		return taskQueue.size();
	}
	
	public interface TaskQueueListener {
		public void onTaskEmpty();
		public void onHaveUpdate();
	}
	
	public void setTaskQueueListener(TaskQueueListener listener) {
		this.task_queue_listener = listener;
		
		// run it
		if ( this.taskQueue.size() == 0 ) {
			listener.onTaskEmpty();
		}
	}
	
	public interface CartTaskManagerListener {
		public void onActionFinish(boolean action_status, JSONObject response, JSONObject errors);
		public void onActionStart();
	}
	
	public void addTask(CartApiTask task, CartTaskManagerListener listener) {
		boolean can_add = true;
		
		// only one cart status
		if ( task instanceof CartStatusTask && taskQueue.size() > 0 ) {
			CartApiTask t = taskQueue.getLast();
			if ( t != null && t instanceof CartStatusTask ) {
				can_add = false;
			}
		}
		
		if ( can_add ) {
			taskQueue.add(task);
			task_listener_map.put(task, listener);
		}
		// Only an idle manager holding just this task starts at once. While RUNNING the task waits
		// for the completion chain, and while PENDING it waits for reconnection.
		if ( taskQueue.size() == 1 && state.equals(State.IDLE) ) {
			state = State.RUNNING;
			progressQueue();
		}
	}

	@Override
	public void onQueryStart(boolean status) {
	}
	
	@Override
	public void onComplete(boolean action_status, JSONObject response, JSONObject errors) {
		
		// check if it is a network error
		if ( action_status == false && response == null && errors == null ) {
			// network failure, add it back to the queue
			try {
				final CartApiTask cloneTask = (CartApiTask)this.task.clone();
				if ( cloneTask != null ) {
					task_listener_map.put(cloneTask, task_listener);
					// The code below still advances the queue during the five-second delay, so
					// other tasks may run first. If that empties the queue the state becomes IDLE,
					// which is why the delayed run restarts processing only then.
					Handler handler = new Handler(); 
				    handler.postDelayed(new Runnable() { 
				         public void run() {
				        	 Log.w("network", "a cart action is failed due to network, re-add this task");
				        	 taskQueue.addFirst(cloneTask);
				        	 if ( state.equals(State.IDLE) ) {
				        		 progressQueue();
				        	 }
				         } 
				    }, 5000);
				}
			} catch ( CloneNotSupportedException e ) {
				
			}
		} else {
			// notify the listener
			if ( task_listener != null ) {
				task_listener.onActionFinish(action_status, response, errors);
			}
		}
		
		// update the crc automatically for the next one
		try {
			// Only after a success does the task at the head of the queue, which runs next,
			// receive the cart's current crc. A failure here is logged and the queue still
			// advances.
			if ( action_status == true ) {
				if ( taskQueue.size() > 0 ) {
					CartApiTask next_task = taskQueue.getFirst();
					if ( next_task != null ) {
						next_task.updateCrc(cart.getCrc());
					}
				}
			}
		} catch ( Exception e ) {
			Log.e("cart", "error in updating the next crc");
			Log.e("cart", Log.getStackTraceString(e));
		}
		if ( state.equals(State.RUNNING) ) {
			progressQueue();
		}
	}

	@Override
	public void onHaveUpdate() {
		// put the cart refresh task at the top 
		try {
			// Puts a refresh task in the user's store country ahead of all waiting tasks and maps
			// it to the listener of the task that just ran, which then gets a second start and
			// finish. Any failure, including a non-MasterFragmentActivity activity, is logged and
			// queues nothing.
			Bundle params = new Bundle();
			params.putString("language", ((MasterFragmentActivity)activity).getCurrentUser().getSelectedStoreCountry());
			CartRefreshTask refresh_task = new CartRefreshTask(activity, cart, params, null);
			refresh_task.setCacheFile(cart.getCacheFile(), cart.getCacheNamespace());
			
			taskQueue.addFirst(refresh_task);
			
			// add the "fake" refresh task to the listener
			task_listener_map.put(refresh_task, task_listener);
			
		} catch ( Exception e ) {
			Log.e("cart", Log.getStackTraceString(e));
		}
		
		
		if ( state.equals(State.RUNNING) ) {
			progressQueue();
		}
	}
	
	public void recallUpdate() {
		// Forwards to the queue listener's onHaveUpdate, not this class's own, so no refresh task
		// is queued here.
		if ( this.task_queue_listener!= null ) {
			task_queue_listener.onHaveUpdate();
		}
	}
	
	public State getState() {
		return state;
	}
}
