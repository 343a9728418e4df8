/*
 * Package-private callback through which an activity hands on its raw MotionEvents.
 */
package com.velrebex.core.ui.adapter;

import android.view.MotionEvent;

interface OnActivityTouchListener {
    void getTouchCoordinates(MotionEvent ev);
}
