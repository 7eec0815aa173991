/*
 * Lets the user pick a language and a country, saves the choice, then restarts the host activity
 * or updates the user's profile first. onCreate fills the code-to-name maps, and onCreateView
 * inflates the layout and builds one tappable row per supported code. Each row tracks the
 * selection through an index into a parallel list of row views. The save handler writes any
 * pending choices to the activity's preferences and clears two file caches. It then restarts the
 * activity for anonymous users, or sends the language in a ProfileUpdateTask whose callbacks show
 * a progress dialog and finally restart.
 */
package foodie.settings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.foodie.Foodie.R;

import foodie.config.AppConfig;
import foodie.mock.foodie4mock.FileCache;
import foodie.mock.foodie4mock.MasterFragmentActivity;
import foodie.mock.foodie4mock.models.User;
import foodie.mock.foodie4mock.profile.ProfileUpdateTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLanguageFragment extends Fragment implements ProfileUpdateTask.ProfileUpdateListener {


    /**
     * Host activity, set in onCreate; it supplies preferences, the current user, the package name
     * for flag lookups and restart.
     */
    protected MasterFragmentActivity root;
    
    /**
     * Hidden in initView and shown again only when populateCountry builds country rows.
     */
    protected TextView countryListHeading;

    LinearLayout countryList;
    LinearLayout languageList;
    Button saveButton;

    View mainView;
    /*
     * Country code to country display name
     */
    protected Map<String, String> staticCountryList = new HashMap<String,String>(); 
    
    /**
     * Language code to display name, filled by setLanguageList; a supported code missing here
     * gives the row null as its label.
     */
    protected Map<String, String> staticLanguageList = new HashMap<String,String>();

    
    /**
     * Kept from onCreateView so the populate methods can inflate rows against the same parent
     * without attaching them.
     */
    ViewGroup container;
    LayoutInflater inflater;
    
    /**
     * Row views in the order they were added, so a selection index names the row whose indicator
     * is showing.
     */
    List<View> countryViews = new ArrayList<View>();
    List<View> languageViews = new ArrayList<View>();
    
    /**
     * -1 means no row is marked; otherwise the value is an index into countryViews or
     * languageViews.
     */
    int currentCountrySelection = -1;
    int currentLanguageSelection = -1;
    
    /**
     * Pending choices made by tapping rows; null means unchanged, and only non-null values are
     * written on save.
     */
    String newCountry = null;
    protected String newLanguage = null;
    
    /**
     * Created when a profile query starts and dismissed when it ends or completes.
     */
    private ProgressDialog progress;
    
    /**
     * Taken from the activity in onCreate; the save handler sets its language before the profile
     * update.
     */
    protected User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be a MasterFragmentActivity; any other host
        // throws ClassCastException here.
        root = (MasterFragmentActivity) getActivity();
        user = root.getCurrentUser();
        // Filled here so the maps exist before onCreateView labels any row; the setters are
        // protected, so a subclass can supply other codes.
        setCountryList();
        setLanguageList();
    }
    
    protected void setLanguageList() {
        staticLanguageList.put("et", "Eesti");
        staticLanguageList.put("lv", "Latvie\u0161u");
        staticLanguageList.put("lt", "Lietuvi\u0173");
        staticLanguageList.put("en", "English");
        staticLanguageList.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
    }
    
    protected void setCountryList() {
        staticCountryList.put("ee", "Eesti");
        staticCountryList.put("lv", "Latvija");
        staticCountryList.put("lt", "Lietuva");
    }
    
    
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.settings_layout, container, false);
        // Stored before initView because populateCountry and populateLanguage inflate their rows
        // with these.
        this.inflater = inflater;
        this.container = container;
        initView();
        return mainView;
    }
    
    private void initView() {

        countryListHeading = (TextView) mainView.findViewById(R.id.countrylistheading);
        countryList = (LinearLayout) mainView.findViewById(R.id.countrylist);
        languageList = (LinearLayout) mainView.findViewById(R.id.languagelist);

        saveButton = (Button) mainView.findViewById(R.id.save_btn);
        
        countryListHeading.setVisibility(View.GONE);
        
        // The view can be rebuilt while the fragment lives on, so old rows and indices are dropped
        // before new rows are added; otherwise a tap would index into the previous view's rows.
        countryViews.clear();
        languageViews.clear();
        currentCountrySelection = -1;
        currentLanguageSelection = -1;
        populateCountry();
        populateLanguage();
        
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (newCountry != null) {
                    // The flag and the code go in separate commits; language is saved the same way
                    // and is also copied to the user.
                    root.getPreferences().edit().putBoolean("country_changed", true).commit();
                    root.getPreferences().edit().putString("country", newCountry).commit();
                }
                
                if (newLanguage != null) {
                    root.getPreferences().edit().putString("language", newLanguage).commit();
                    user.setLanguage(newLanguage);
                }
                
                // Nothing further happens on save when no row has been tapped.
                if (newCountry != null || newLanguage != null) {
                    /*
                     * Change language/country
                     */
                    try {
                        // Cached autocomplete and recipe data are cleared; a failure is only
                        // printed, so the save still goes on to restart or update.
                        FileCache fc = new FileCache(root, "autocomplete");
                        fc.clear();
                        FileCache fc2 = new FileCache(root, "recipes");
                        fc2.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    // Does nothing here; it runs after the preferences are written and before the
                    // restart or profile update.
                    setLanguageFromUi();
                    
                    // Anonymous users skip the profile update and the activity restarts at once;
                    // for other users the restart happens in onComplete.
                    if (root.getCurrentUser().isAnonymous()) {
                        root.restart();
                    }
                    else {
                        updateProfile();
                    }
                    
                }
                        
            }
        });
        
    }

    protected void setLanguageFromUi() {
        
    }

    /**
     * Builds one row per code from AppConfig's supported languages, with a flag and an indicator
     * marking the stored or tapped language. Example: with languages [en, et] and stored language
     * et, row 1 is marked; tapping row 0 hides row 1's indicator, sets currentLanguageSelection to
     * 0 and newLanguage to en.
     */
    protected void populateLanguage() {
        List<String> languages = AppConfig.getInstance().getSupportedLanguages();        
        
        // A null list leaves the language section empty.
        if (languages != null) {
            for (int i = 0; i < languages.size(); i++) {
                // Copied to a final local so each listener keeps its own row index.
                final int pos = i;
                View  countryRow = inflater.inflate(R.layout.settings_country_row, container, false);
                TextView name = (TextView)countryRow.findViewById(R.id.name);
                ImageView view = (ImageView)countryRow.findViewById(R.id.icon);               
                name.setText(staticLanguageList.get(languages.get(i)));
                // The drawable is found by name, e.g. code et looks up flag_et in this app's
                // package; a lookup error is printed and the row is still added.
                String flagString = "flag_"+languages.get(i);
                try {
                    view.setImageResource(getResources().getIdentifier(flagString, "drawable", root.getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Compared against the stored preference, not newLanguage, so a rebuilt view marks
                // the saved language rather than an unsaved tap.
                String currentCountry = root.getPreferences().getString("language", null);
                if (currentCountry != null && currentCountry.contentEquals(languages.get(i))) {
                    ImageView indicator = (ImageView)countryRow.findViewById(R.id.indicator_icon);
                    indicator.setVisibility(View.VISIBLE);
                    currentLanguageSelection = i;
                }
                countryRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the previously marked row, relying on languageViews holding each
                        // row at the same index as its code.
                        if (currentLanguageSelection > -1) {
                            languageViews.get(currentLanguageSelection).findViewById(R.id.indicator_icon)
                                    .setVisibility(View.GONE);
                        }
                        currentLanguageSelection = pos;
                        newLanguage = languages.get(pos);
                        ((ImageView)countryRow.findViewById(R.id.indicator_icon)).setVisibility(View.VISIBLE);
                        
                    }      
                });
                // Appended once per iteration, which keeps list index i aligned with row i.
                languageList.addView(countryRow);
                languageViews.add(countryRow);
            }
        }
    }
    
    /**
     * Works like populateLanguage but for countries, labelled from staticCountryList and checked
     * against the stored country; e.g. code lv shows flag_lv.
     */
    protected void populateCountry() {
        List<String> countries = AppConfig.getInstance().getSupportedCountries();

        // Country rows and their heading appear only when a country list exists and root.rimi is
        // false; otherwise the heading stays hidden from initView.
        if (countries != null && !root.rimi) {
            
            countryListHeading.setVisibility(View.VISIBLE);
            
            for (int i = 0; i < countries.size(); i++) {
                final int pos = i;
                View  countryRow = inflater.inflate(R.layout.settings_country_row, container, false);
                TextView name = (TextView)countryRow.findViewById(R.id.name);
                ImageView view = (ImageView)countryRow.findViewById(R.id.icon);               
                name.setText(staticCountryList.get(countries.get(i)));
                String flagString = "flag_"+countries.get(i);
                try {
                    view.setImageResource(getResources().getIdentifier(flagString, "drawable", root.getPackageName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String currentCountry = root.getPreferences().getString("country", null);
                if (currentCountry != null && currentCountry.contentEquals(countries.get(i))) {
                    ImageView indicator = (ImageView)countryRow.findViewById(R.id.indicator_icon);
                    indicator.setVisibility(View.VISIBLE);
                    currentCountrySelection = i;
                }
                countryRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentCountrySelection > -1) {
                            countryViews.get(currentCountrySelection).findViewById(R.id.indicator_icon)
                                    .setVisibility(View.GONE);
                        }
                        currentCountrySelection = pos;
                        newCountry = countries.get(pos);
                        ((ImageView)countryRow.findViewById(R.id.indicator_icon)).setVisibility(View.VISIBLE);
                        
                    }      
                });
                countryList.addView(countryRow);
                countryViews.add(countryRow);
            }
        }
    }
    
    /**
     * Sends only the language field, with this fragment as listener for progress and completion. A
     * JSON error is logged and the task still runs with the object as it stands, and a failure to
     * create or start the task is only logged.
     */
    protected void updateProfile() {
        
        JSONObject profile = new JSONObject();
        try
        {
            profile.put("language", newLanguage);
        }
        catch (JSONException e)
        {
            Log.e("profile", "parsing error");
            Log.e("profile", Log.getStackTraceString(e));
        }
        
        try
        {
            ProfileUpdateTask userTask = new ProfileUpdateTask(root, profile, this);
            userTask.execute();
        }
        catch (Exception e)
        {
            Log.e("user", Log.getStackTraceString(e));
        }
    }
    
    
    @Override
    public void onQueryStart(boolean start) {
        // true opens a dialog that the back key cannot dismiss; false closes it.
        if (start) {
            progress = new ProgressDialog(root);
            progress.setTitle(R.string.loading);
            progress.setMessage(this.getResources().getText(R.string.updating_profile));
            progress.setCancelable(false);
            progress.show();
        }
        else {
            progress.dismiss();
        }
        
    }

    @Override
    public void onComplete(int statusCode, JSONObject result) {
        // The status code and result are not checked: the dialog closes and the activity restarts
        // either way.
        progress.dismiss();
        root.restart();
        
    }   
}
