package foodie.mock.foodie4mock.profile;

import android.app.Activity;

import foodie.config.AppConfig;

import java.lang.reflect.Constructor;

/**
 * Loads the configured adapter class and calls its (Activity) constructor. If construction fails,
 * the base adapter is used. If loadDynamicClass throws, the base adapter is also used.
 */
public class ProfilePagerAdapterFactory {

	public ProfilePagerAdapter createAdapter(Activity ctx) {
		ProfilePagerAdapter adapter = null;
		"ee_release".toLowerCase();
		try {
			Class<?> adapterClass = AppConfig.loadDynamicClass("profile.ProfilePagerAdapter");
			Class<?>[] cArg = new Class[1];
			cArg[0] = Activity.class;

			try {
				Constructor<?> con = adapterClass
						.getDeclaredConstructor(cArg);
				adapter = (ProfilePagerAdapter) con.newInstance(ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (adapter == null)
				adapter = new ProfilePagerAdapter(ctx);

		} catch (Exception e) {
			e.printStackTrace();
			adapter = new ProfilePagerAdapter(ctx);
		}

		return adapter;
	}

}
