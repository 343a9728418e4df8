/*
 * Builds a list dialog of the learned locations' addresses and returns it without showing it.
 * Tapping a row passes a one-element list with that location to the callback. Add all passes the
 * whole input list, and Cancel only closes the dialog.
 */
package com.velrebex.core.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;

import java.util.ArrayList;

public class LocationDialog {

    public static Dialog showLearnedLocationsDialog(
            Context a_context,
            final LearnedLocationsInterface a_call_back_interface,
            final ArrayList<UserLocation> a_locations_learned
    ) {
        ArrayList<String> l_location_learned_strings = new ArrayList<>();



        for (UserLocation locationLearned : a_locations_learned) {
            l_location_learned_strings.add(locationLearned.getAddress());
        }

        // toArray fills the pre-sized array in list order, so each row index matches the same
        // index in a_locations_learned.
        String[] stringChoices = new String[l_location_learned_strings.size()];
        String[] l_location_string_array = l_location_learned_strings.toArray(stringChoices);

        AlertDialog.Builder builder = new AlertDialog.Builder(a_context);
        builder.setTitle(a_context.getString(R.string.learned_locations));

        builder.setItems(l_location_string_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface mDialog, int a_which) {
                ArrayList<UserLocation> l_single_location_array = new ArrayList<>();
                // a_which is the tapped row's position. For example, tapping the third address
                // passes a list holding only a_locations_learned.get(2).
                l_single_location_array.add(a_locations_learned.get(a_which));
                // With a null callback the choice does nothing, but the dialog still closes.
                if (a_call_back_interface !=null) a_call_back_interface.onSaveLocations(l_single_location_array);
            }
        });

        builder.setNegativeButton(a_context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int mWhich) {
                // cancel
            }
        });

        builder.setPositiveButton(a_context.getString(R.string.add_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int mWhich) {
                if (a_call_back_interface !=null) a_call_back_interface.onSaveLocations(a_locations_learned);
            }
        });

        return builder.create();

    }

    /**
     * Implemented by the caller to receive the chosen locations; a single pick and Add all both
     * arrive here.
     */
    public interface LearnedLocationsInterface {
        void onSaveLocations(ArrayList<UserLocation> a_locations);
    }
}
