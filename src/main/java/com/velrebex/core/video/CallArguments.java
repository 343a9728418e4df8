/*
 * Carries the details of one call (identity strings, session, incoming and pickup flags, camera
 * and audio state, start time and reference ids) and moves them between Android components as a
 * Parcelable. writeToParcel flattens the fields in a fixed sequence, and CREATOR.createFromParcel
 * reads them back in that same sequence into a fresh instance, so the two methods must always
 * change together. Booleans travel as the ints 1 or 0, and plain getters and setters expose each
 * field without checks.
 */
package com.velrebex.core.video;

import android.os.Parcel;
import android.os.Parcelable;

public class CallArguments implements Parcelable {
    /**
     * Camera state codes; a new instance starts at STATE_CAMERA_FRONT.
     */
    public static final int STATE_CAMERA_PAUSED = 0;
    public static final int STATE_CAMERA_FRONT = 1;
    public static final int STATE_CAMERA_BACK = 2;
    /**
     * The reads below mirror writeToParcel one for one; adding, removing or reordering a field on
     * only one side shifts every later read and yields wrong values.
     */
    public static final Parcelable.Creator<CallArguments> CREATOR
            = new Creator<CallArguments>() {
        public CallArguments[] newArray(int size) {
            return new CallArguments[size];
        }

        public CallArguments createFromParcel(Parcel parcel) {
            CallArguments callArguments = new CallArguments();
            callArguments.mIdentifier = parcel.readString();
            callArguments.mType = parcel.readString();
            callArguments.mName = parcel.readString();
            callArguments.mEmail = parcel.readString();
            callArguments.mPhone = parcel.readString();
            callArguments.mSession = parcel.readString();
            callArguments.mAvatar = parcel.readString();
            // Only an exact 1 restores true; 0 or any other int gives false.
            callArguments.mIncomming = parcel.readInt() == 1;
            callArguments.mPickup = parcel.readInt() == 1;
            callArguments.mPickupRev = parcel.readInt() == 1;
            callArguments.mCameraState = parcel.readInt();
            callArguments.mAudioState = parcel.readInt();
            callArguments.mStartTime = parcel.readLong();
            callArguments.mCallRef = parcel.readString();
            callArguments.mVisitorId = parcel.readString();
            return callArguments;
        }
    };
    private String mIdentifier;
    private String mType;
    private String mName;
    private String mEmail;
    private String mPhone;
    private String mSession;
    private String mAvatar;
    /**
     * These are boxed Booleans that writeToParcel unboxes, so they must be non-null when the
     * object is parcelled; a null passed to a setter would throw a NullPointerException there.
     */
    private Boolean mIncomming = true;
    private Boolean mPickup = false;
    private Boolean mPickupRev = false;
    private int mCameraState = STATE_CAMERA_FRONT;
    private int mAudioState = 3;
    private long mStartTime;
    private String mCallRef;
    private String mVisitorId;

    public Boolean getPickupRev() {
        return mPickupRev;
    }

    public void setPickupRev(Boolean mPickupRev) {
        this.mPickupRev = mPickupRev;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String mIdentifier) {
        this.mIdentifier = mIdentifier;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String mSession) {
        this.mSession = mSession;
    }

    public void setAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public Boolean getIncomming() {
        return mIncomming;
    }

    public void setIncomming(Boolean mIncomming) {
        this.mIncomming = mIncomming;
    }

    public Boolean getPickup() {
        return mPickup;
    }

    public void setPickup(Boolean mPickup) {
        this.mPickup = mPickup;
    }

    public int getCameraState() {
        return mCameraState;
    }

    /**
     * Any int is stored; nothing limits it to the three STATE_CAMERA codes.
     */
    public void setCameraState(int mState) {
        this.mCameraState = mState;
    }

    public int getAudioState() {
        return mAudioState;
    }

    public void setAudioState(int mAudioState) {
        this.mAudioState = mAudioState;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public String getCallRef() {
        return mCallRef;
    }

    public void setCallRef(String mCallRef) {
        this.mCallRef = mCallRef;
    }

    public String getVisitorId() {
        return mVisitorId;
    }

    public void setVisitorId(String mVisitorId) {
        this.mVisitorId = mVisitorId;
    }

    @Override
    public int describeContents() {
        // Zero means no special contents, such as file descriptors, are flagged for this parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // String fields may be null, since Parcel.writeString accepts null and readString returns
        // it.
        parcel.writeString(mIdentifier);
        parcel.writeString(mType);
        parcel.writeString(mName);
        parcel.writeString(mEmail);
        parcel.writeString(mPhone);
        parcel.writeString(mSession);
        parcel.writeString(mAvatar);
        // For example, an incoming call with no pickup writes 1 then 0 here, and createFromParcel
        // turns them back into true and false.
        parcel.writeInt(mIncomming ? 1 : 0);
        parcel.writeInt(mPickup ? 1 : 0);
        parcel.writeInt(mPickupRev ? 1 : 0);
        parcel.writeInt(mCameraState);
        parcel.writeInt(mAudioState);
        // The start time is written as a full long, so no precision is lost on the round trip.
        parcel.writeLong(mStartTime);
        parcel.writeString(mCallRef);
        parcel.writeString(mVisitorId);
    }
}
