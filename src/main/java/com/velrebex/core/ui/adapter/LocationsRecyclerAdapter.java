/*
 * Lists the user's saved locations, working on its own copy of the list passed in. Rows added by
 * the server are read-only: tapping one, or asking to remove it, shows a toast instead of calling
 * the listener. Edits, additions and deletions are handed to the registered
 * LocationsRecyclerAdapterInterface, and the adapter changes its own list only through its add,
 * remove and update methods.
 */
package com.velrebex.core.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;

import java.util.ArrayList;

public class LocationsRecyclerAdapter extends RecyclerView.Adapter<LocationsRecyclerAdapter.ItemViewHolder> {
    private Context mContext;
    private LocationsRecyclerAdapterInterface mActionListener;

    private ArrayList<UserLocation> mSavedLocations = new ArrayList<>();

    /**
     * The list is copied, so later changes to the caller's list do not affect the rows shown.
     */
    public LocationsRecyclerAdapter(final Context context, final ArrayList<UserLocation> savedLocations) {
        mSavedLocations = new ArrayList<>(savedLocations);
        mContext = context;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView locationName;
        private TextView locationAddress;
        private View locationContainer;
        private int defaultBackgroundColor;

        public ItemViewHolder(View itemLayout) {
            super(itemLayout);

            locationName = (TextView) itemLayout.findViewById(R.id.locationNameTextView);
            locationAddress = (TextView) itemLayout.findViewById(R.id.locationAddressTextView);
            locationContainer = itemLayout.findViewById(R.id.container);
            // Reads the row's own background colour from the inflated layout so that recycled rows
            // can be restored to it; this requires the container's background to be a
            // ColorDrawable.
            defaultBackgroundColor = ((ColorDrawable) locationContainer.getBackground()).getColor();

            locationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The position can be NO_POSITION while the adapter is updating, so the click
                    // is dropped rather than indexing the list with -1.
                    int adPos = getAdapterPosition();
                    if (adPos == RecyclerView.NO_POSITION) {
                        return;
                    }

                    UserLocation userLocation = mSavedLocations.get(adPos);
                    // Server-added locations cannot be edited, so only user-added ones reach
                    // onEditLocation, and only when a listener is set.
                    if (userLocation.isAddedByServer()) {
                        Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.read_only_location), Toast.LENGTH_SHORT).show();
                    } else if (mActionListener != null) {
                        mActionListener.onEditLocation(userLocation);
                    }
                }
            });
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_item_row, parent, false);

        // create ViewHolder
        return new ItemViewHolder(itemLayoutView);
    }

    /**
     * Returns null for positions at or past the end instead of throwing.
     */
    public UserLocation getItem(final int position) {
        return (mSavedLocations != null && position < getItemCount()) ? mSavedLocations.get(position) : null;
    }

    public void add(final UserLocation location) {
        mSavedLocations.add(location);

        notifyDataSetChanged();
    }

    /**
     * Replaces the whole contents rather than appending.
     */
    public void addAll(final ArrayList<UserLocation> locations) {
        mSavedLocations.clear();
        for (UserLocation userLocation : locations) {
            mSavedLocations.add(userLocation);
        }

        notifyDataSetChanged();
    }

    public void remove(final UserLocation location) {
        mSavedLocations.remove(location);

        notifyDataSetChanged();
    }

    public void remove(final int pos) {
        mSavedLocations.remove(pos);

        notifyDataSetChanged();
    }

    /**
     * Finds the entry through equals, replaces it in the same slot and refreshes only that row; a
     * location that is not found is ignored.
     */
    public void update(final UserLocation location) {
        int index = mSavedLocations.indexOf(location);
        if (index > -1) {
            mSavedLocations.remove(index);
            mSavedLocations.add(index, location);
            notifyItemChanged(index);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        UserLocation location = getItem(position);

        if (location != null) {
            viewHolder.locationName.setText(location.getLocationName());
            viewHolder.locationAddress.setText(location.getAddress());

            // Server-added rows get the dark accordion colour. Other rows are set back to the
            // captured default, since a recycled row may still show the dark colour.
            if (location.isAddedByServer()) {
                viewHolder.locationContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accordion_item_background_dark));
            } else {
                viewHolder.locationContainer.setBackgroundColor(viewHolder.defaultBackgroundColor);
            }
        }
    }

    public void addLocationBtnClicked() {
        if (mActionListener != null) {
            mActionListener.onAddNewLocationClicked();
        }
    }

    /**
     * The position must be valid, because the list is indexed without a bounds check.
     */
    public void removeLocationBtnClicked(int position) {
        final UserLocation userLocation = mSavedLocations.get(position);

        if (userLocation.isAddedByServer()) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.read_only_location), Toast.LENGTH_SHORT).show();
        } else {
            // The row is removed locally only after the listener has been told; with no listener,
            // nothing is removed.
            if (mActionListener != null) {
                mActionListener.onDeleteLocation(userLocation);

                // remove item from list
                remove(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mSavedLocations != null) ? mSavedLocations.size() : 0;
    }

    public void setActionListener(LocationsRecyclerAdapterInterface mActionListener) {
        this.mActionListener = mActionListener;
    }

    public interface LocationsRecyclerAdapterInterface {
        void onDeleteLocation(UserLocation userLocation);
        void onAddNewLocationClicked();
        void onEditLocation(UserLocation userLocation);
    }
}
