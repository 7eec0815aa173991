/*
 * Declares an empty fragment for a profile privacy page, with no behavior of its own.
 */
package foodie.mock.foodie4mock.profile;

import android.app.Fragment;

public class ProfilePrivacyFragment extends Fragment {
}
