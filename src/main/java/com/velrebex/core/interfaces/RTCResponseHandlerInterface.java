/*
 * Callback receiving an RTC event paired with the id of its request.
 */
package com.velrebex.core.interfaces;

import com.velrebex.core.jni.JRTCEvent;

public interface RTCResponseHandlerInterface {
    void onResponse(String requestId, JRTCEvent event);
}
