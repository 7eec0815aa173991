/*
 * Declares a Fragment subclass that adds no fields, methods or behaviour of its own.
 */
package foodie.settings;

import android.app.Fragment;

public class SettingsAboutFragment extends Fragment {

}
