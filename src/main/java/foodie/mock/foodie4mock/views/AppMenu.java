/*
 * Fills the options menu from the app_menu resource and wires its items to actions on the hosting
 * MasterFragmentActivity. Help opens a help dialog, an optional terms item pushes a terms page,
 * and the build version item opens the change log. inflate must be called with the menu being
 * created.
 */
package foodie.mock.foodie4mock.views;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.help.TermsFragment;

/**
 * This class manages the app menu (the 3-dots menu in newer phones, or the menu key press)
 */
public class AppMenu {

    private MasterFragmentActivity root;
    private MenuInflater inflater;
    private MenuItem menuHelp;
    private MenuItem menuTerms;
    private MenuItem menuBuildVersion;

    /**
     * Constructor for the menu.
     *
     * @param root activity context
     * @param inflater MenuInflater
     */
    public AppMenu(MasterFragmentActivity root, MenuInflater inflater) {
        this.root = root;
        this.inflater = inflater;
    }

    /**
     * Inflates the menu.
     *
     * @param menu Menu
     */
    public void inflate(final Menu menu) {
        // With a null root nothing is inflated, so the menu stays empty.
        if (root != null) {
            inflater.inflate(R.menu.app_menu, menu);
            
            menuHelp = menu.findItem(R.id.help_menu);
            menuHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    root.showHelpDialog();
                    return true;
                }
            });
            // The terms item is made visible and given a handler only when the TOS_IN_MENU
            // function is enabled.
            if (AppConfig.getInstance().isFunctionEnabled(AppConfig.TOS_IN_MENU)) {
                menuTerms = menu.findItem(R.id.terms_privacy);
                menuTerms.setVisible(true);
                menuTerms.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Uses a replacement fragment when AppConfig supplies one; otherwise a new
                        // TermsFragment is pushed under the "help_terms" tag.
                        Fragment f = AppConfig.getClassFragment("help.TermsFragment");
                        if (f == null) f = new TermsFragment();
                        root.pushFragment(f,"help_terms");
                        return true;
                    }
                });
            }

            // Fallback label, used if the package lookup throws.
            String version = "4.0.0";
            try {
                version = root.getPackageManager().getPackageInfo(root.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Doesn't happen
            }

            menuBuildVersion = menu.findItem(R.id.build_version);
            // The title is the localized build version label followed by the package's
            // versionName.
            menuBuildVersion.setTitle(root.getString(R.string.build_version) + " " + version);
            menuBuildVersion.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    root.showChangeLogDialog();
                    return true;
                }
            });
        }
    }
}
