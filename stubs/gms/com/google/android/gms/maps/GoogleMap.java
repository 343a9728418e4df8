// Stand-in for Play services maps' GoogleMap (Play services needs Google's app and servers, not here).
// Keeps markers and camera and draws nothing; camera moves and taps on its MapView fire the
// listeners the app set. Screen points map to places by the Web Mercator projection (256 dp tiles).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean mMyLocationEnabled;
    private OnMapClickListener mMapClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private Runnable mAnimation;
    private CancelableCallback mAnimationCallback;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** The camera gets there when the duration is over; a newer animation cancels this one. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        stopAnimation();
        final CameraPosition to = new CameraPosition(update.mPosition.target, Math.max(2f, Math.min(21f, update.mPosition.zoom)));
        mAnimationCallback = callback;
        mAnimation = () -> {
            mAnimation = null;
            mAnimationCallback = null;
            mCamera = to;
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(to);
            }
            if (callback != null) {
                callback.onFinish();
            }
        };
        mHandler.postDelayed(mAnimation, durationMs);
    }

    void stopAnimation() {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            mAnimation = null;
            if (mAnimationCallback != null) {
                mAnimationCallback.onCancel();
            }
        }
    }

    /**
     * A tap at (x, y) px of a width x height view. A tap on a marker with a title is a tap on its
     * info window (the stand-in shows it always); elsewhere it is a click on the place under it.
     */
    void onTap(float x, float y, int width, int height, float density) {
        double scale = 256 * density * Math.pow(2, mCamera.zoom);
        double left = worldX(mCamera.target) * scale - (mPadding[0] + width - mPadding[2]) / 2.0;
        double top = worldY(mCamera.target) * scale - (mPadding[1] + height - mPadding[3]) / 2.0;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker m = mMarkers.get(i);
            if (m.getTitle() != null && mInfoWindowClickListener != null
                    && Math.hypot(worldX(m.getPosition()) * scale - left - x, worldY(m.getPosition()) * scale - top - y) <= 24 * density) {
                mInfoWindowClickListener.onInfoWindowClick(m);
                return;
            }
        }
        if (mMapClickListener != null) {
            double wy = Math.PI * (1 - 2 * (top + y) / scale);
            mMapClickListener.onMapClick(new LatLng(Math.toDegrees(Math.atan(Math.sinh(wy))), (left + x) / scale * 360 - 180));
        }
    }

    private static double worldX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
