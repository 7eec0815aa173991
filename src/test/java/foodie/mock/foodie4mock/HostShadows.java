package foodie.mock.foodie4mock;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLinearLayout;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: where Robolectric's stock shadows stand in for Android with less than Android does,
 * these let the framework's own code run (robolectric.properties registers them).
 */
public class HostShadows {
	/** Tabs as Android makes them: addTab fills the TabWidget with the indicators. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** A number picker as Android draws it: it shows its displayed values (a measured amount's "0.5"). */
	@Implements(NumberPicker.class)
	public static class RealNumberPicker extends ShadowLinearLayout {
	}

	/**
	 * Back as Android does it (a fragment on the back stack is popped before the activity finishes),
	 * and the focused view is the window's.
	 */
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected void onBackPressed() {
			reflector(ActivityReflector.class, activity).onBackPressed();
		}

		@Implementation
		@Override
		public View getCurrentFocus() {
			return reflector(ActivityReflector.class, activity).getCurrentFocus();
		}
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onBackPressed();

		@Direct
		View getCurrentFocus();
	}
}
