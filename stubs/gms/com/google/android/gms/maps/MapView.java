// Stand-in for Play services maps' MapView (Play services needs Google's app and servers, not here).
// An empty FrameLayout holding a GoogleMap; taps on it reach the map, nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap mMap = new GoogleMap();
    private boolean mDestroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** No saved camera or markers to restore: the host does not forward onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        mDestroyed = false;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mDestroyed) {
                callback.onMapReady(mMap);
            }
        });
    }

    /** Nothing to draw, so nothing to restart. */
    public void onResume() {
    }

    public void onDestroy() {
        mDestroyed = true;
        mMap.stopAnimation();
    }

    /** No tiles are cached, so there is nothing to free. */
    public void onLowMemory() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !mDestroyed) {
            mMap.onTap(event.getX(), event.getY(), getWidth(), getHeight(), getResources().getDisplayMetrics().density);
        }
        return true;
    }
}
