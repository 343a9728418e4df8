package com.velrebex.core.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.velrebex.core.interfaces.RTCResponseHandlerInterface;
import com.velrebex.core.jni.JRTCEvent;

/**
 * Base of every screen the activities show in their fragment container. The activity hands the
 * back key, RTC events and new intents to the screen on top through these hooks.
 */
public class BaseFragment extends Fragment implements RTCResponseHandlerInterface {

    /**
     * Returns true when the press is not consumed, so the activity goes back as usual, and false
     * when this screen has handled it.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * An RTC event passed on by the activity (it passes them to RTCResponseHandlerInterface
     * screens only). Does nothing unless a screen overrides it.
     */
    @Override
    public void onResponse(String error, JRTCEvent event) {
    }

    /**
     * An intent (e.g. a deep link) that reached the activity while this screen is shown.
     */
    public void onNewIntent(Intent intent) {
    }
}
