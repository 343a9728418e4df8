/*
 * Carries a user's named location, with its address, coordinates, timestamp and two flags, between
 * Android components as a Parcelable. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The id is kept only in memory and is not parceled.
 */
package com.velrebex.core.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class UserLocation implements Parcelable{


    private String mUserString;
    private String mLocationName;
    private String mAddress;
    private LatLng mLatLng;
    private long mTimeMillis;
    private boolean mAddedByServer;
    private boolean mEnforced;

    /**
     * Not written to or read from the parcel, so a copy rebuilt from a parcel has a null id.
     */
    private String mId;

    /**
     * Strings start empty and coordinates at 0,0 rather than null; the two flags start false and
     * the id stays null.
     */
    public UserLocation(){
        mUserString = "";
        mLocationName = "";
        mAddress = "";
        mLatLng = new LatLng(0,0);
        mTimeMillis = 0;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setLatLng(LatLng latLng) {
        mLatLng = latLng;
    }

    /**
     * Stored in the same field that getUserString returns.
     */
    public void setUserId(String userId) {
        mUserString = userId;
    }

    public String getUserString(){
        return mUserString;
    }

    public long getTimeMillis() {
        return mTimeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.mTimeMillis = timeMillis;
    }

    public boolean isAddedByServer() {
        return mAddedByServer;
    }

    public void setAddedByServer(boolean addedByServer) {
        this.mAddedByServer = addedByServer;
    }

    public boolean isEnforced() {
        return mEnforced;
    }

    public void setEnforced(boolean enforced) {
        this.mEnforced = enforced;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUserString);
        dest.writeString(this.mLocationName);
        dest.writeString(this.mAddress);
        dest.writeParcelable(this.mLatLng, flags);
        dest.writeLong(this.mTimeMillis);
        // Booleans are written as one byte each, 1 for true and 0 for false.
        dest.writeByte(this.mAddedByServer ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mEnforced ? (byte) 1 : (byte) 0);
    }

    protected UserLocation(Parcel in) {
        this.mUserString = in.readString();
        this.mLocationName = in.readString();
        this.mAddress = in.readString();
        // LatLng's own class loader is passed so the nested Parcelable can be recreated.
        this.mLatLng = in.readParcelable(LatLng.class.getClassLoader());
        this.mTimeMillis = in.readLong();
        this.mAddedByServer = in.readByte() != 0;
        this.mEnforced = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<UserLocation> CREATOR = new Parcelable.Creator<UserLocation>() {
        @Override
        public UserLocation createFromParcel(Parcel source) {
            return new UserLocation(source);
        }

        @Override
        public UserLocation[] newArray(int size) {
            return new UserLocation[size];
        }
    };

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }
}
