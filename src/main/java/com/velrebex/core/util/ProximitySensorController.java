package com.velrebex.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor during a call and reports when something comes near (the phone is
 * at the ear: onPlay) or goes away again (onPause). Only changes are reported, starting from far.
 */
public class ProximitySensorController {

    public static final int ERROR_NO_SENSOR = 1;
    public static final int ERROR_REGISTER_FAILED = 2;

    /**
     * Closer than this, or than the sensor's range when that is smaller, counts as near.
     */
    private static final float NEAR_CM = 5f;

    public interface onProximitySensorCallback {
        void onSensorUnregister();

        void onSensorRegister();

        /**
         * Something is near.
         */
        void onPlay();

        /**
         * Nothing is near any more.
         */
        void onPause();

        void onError(int errorCode, String message);
    }

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final onProximitySensorCallback mCallback;
    private boolean mRegistered;
    private boolean mNear;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float range = mSensor.getMaximumRange();
            boolean near = event.values[0] < (range > 0 ? Math.min(range, NEAR_CM) : NEAR_CM);
            if (near == mNear) {
                return;
            }
            mNear = near;
            if (near) {
                mCallback.onPlay();
            } else {
                mCallback.onPause();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Looks the sensor up; listening starts with registerListener.
     */
    public ProximitySensorController(Context context, onProximitySensorCallback callback) {
        mCallback = callback;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
    }

    /**
     * Starts listening, then calls onSensorRegister; without a sensor, or when registering fails,
     * calls onError instead.
     */
    public void registerListener() {
        if (mRegistered) {
            return;
        }
        if (mSensor == null) {
            mCallback.onError(ERROR_NO_SENSOR, "No proximity sensor");
            return;
        }
        mNear = false;
        if (!mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            mCallback.onError(ERROR_REGISTER_FAILED, "Proximity sensor listener not registered");
            return;
        }
        mRegistered = true;
        mCallback.onSensorRegister();
    }

    /**
     * Stops listening, then calls onSensorUnregister. Does nothing when not listening.
     */
    public void unregisterListener() {
        if (!mRegistered) {
            return;
        }
        mSensorManager.unregisterListener(mListener, mSensor);
        mRegistered = false;
        mCallback.onSensorUnregister();
    }
}
