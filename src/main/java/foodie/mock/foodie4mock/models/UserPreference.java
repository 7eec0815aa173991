/*
 * Adds a selection flag to Preference. The flag starts false under both constructors and can be
 * set directly or flipped with toggleSelected; the inherited tag and type are only passed to
 * super.
 */
package foodie.mock.foodie4mock.models;

/**
 * Introduces UI state to an existing Preference item.
 */

public class UserPreference extends Preference {

    protected boolean mSelected;

    public UserPreference() {
        mSelected = false;
    }

    public UserPreference(final String tag, final PreferenceType type) {

        super(tag, type);
        mSelected = false;
    }

    public boolean isSelected() {

        return mSelected;
    }

    public void setSelected(boolean selected) {

        mSelected = selected;
    }

    public void toggleSelected() {

        mSelected = !mSelected;
    }
}
