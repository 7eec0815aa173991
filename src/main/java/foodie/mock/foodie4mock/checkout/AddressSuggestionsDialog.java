/*
 * Shows a modal single-choice list of suggested addresses and reports the confirmed one to a
 * listener. show keeps the list and listener in fields, builds one label per suggestion in the
 * same order, and checks the first row. The positive button maps the checked row back to its
 * ContactInfo and calls on_address_selected. The negative button only closes the dialog.
 */
package foodie.mock.foodie4mock.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.foodie.Foodie.R;

import java.util.ArrayList;
import java.util.List;

public class AddressSuggestionsDialog
{
    /**
     * Implemented by AddressFragment to receive the chosen suggestion.
     */
    public interface AddressSuggestionsListener
    {
        void on_address_selected(ContactInfo info);
    }

    private Activity activity = null;
    private Dialog   dialog   = null;
    private ListView list = null;
    private AddressSuggestionsListener listener = null;
    private List<ContactInfo> suggestions = null;

    public AddressSuggestionsDialog (Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Each call builds and shows a new dialog, replacing the stored list and listener.
     */
    public void show (List<ContactInfo> suggestions, AddressSuggestionsListener listener)
    {
        this.listener = listener;
        this.suggestions = suggestions;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.address_suggestions_dialog, null);

        builder.setView(view);
        builder.setTitle(R.string.did_you_mean);

        ArrayList<String> strs = new ArrayList<>();
        for (ContactInfo info : suggestions) {
            // Labels read street, apt, zip and city; for example street "Main St 1", apt "B 4",
            // zip "00100" and city "Town" give "Main St 1 B 4, 00100 Town".
            String str = info.street + " " + info.apt + ", " + info.zip + " " + info.city;
            strs.add(str);
        }

        list = (ListView) view.findViewById(R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_single_choice,
                strs);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        // Row 0 is checked up front, so confirming without a tap picks the first suggestion.
        list.setItemChecked(0, true);

        Log.d("Foodie", "SELECTION " + Long.toString(list.getSelectedItemPosition()));

        // Add action buttons
        builder.setPositiveButton(R.string.use_address, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           if (AddressSuggestionsDialog.this.listener != null) {
                               Log.d("Foodie", "SELECTION ONCLICK " + Long.toString(list.getCheckedItemPosition()));
                               // Rows were added in list order, so the checked row index is also
                               // the index into suggestions.
                               int position = list.getCheckedItemPosition();
                               ContactInfo info = AddressSuggestionsDialog.this.suggestions.get(position);
                               AddressSuggestionsDialog.this.listener.on_address_selected(info);
                           }
                           dialog.cancel(); // Close the dialog
                       }
        });

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel(); // Close the dialog
            }
        });

        dialog = builder.create();
        dialog.show();
    }
}
