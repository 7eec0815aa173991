/*
 * Posts a listener callback to an activity's UI thread once a FoodieNotifiable has finished. Each
 * notify call starts a new thread that holds the notifiable's monitor and waits until it is
 * started and no longer running, then calls on_notify through runOnUiThread. done alone calls no
 * notifyAll, so a thread already waiting needs do_notify to wake.
 */
package foodie.util;

import android.app.Activity;

public class FoodieNotifier {
	public interface Listener {
		public abstract void on_notify(FoodieNotifiable item); 
	}
	
	private class NotifierThread extends Thread {
		private FoodieNotifiable notifiable = null;
		
		public NotifierThread(FoodieNotifiable notifiable) {
			this.notifiable = notifiable;
		}
		
		public void run() {
			synchronized (notifiable) {
				// Rechecks both flags after every wake, since wait can return early or on a
				// swallowed interrupt, and an item never started keeps this thread waiting.
				while (notifiable.is_running() || !notifiable.is_started()) {
					try {
						notifiable.wait();
					} catch (InterruptedException ignored) {}
				}
				
				// With either field null the thread ends without posting anything.
				if (listener != null && activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.on_notify(notifiable);
						}
					});
				}
			}
		}
		
	}
	
	private Listener listener = null;
	private Activity activity = null;
	public FoodieNotifier(Activity activity, Listener listener) {
		this.listener = listener;
		this.activity = activity;
	}
	
	public void notify(FoodieNotifiable notifiable) {
		if (notifiable != null) {
			NotifierThread thr = new NotifierThread(notifiable);
			thr.start();
		}
	}
	
}
