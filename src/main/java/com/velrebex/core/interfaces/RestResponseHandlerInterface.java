/*
 * Callback receiving a REST event paired with the id of its request.
 */
package com.velrebex.core.interfaces;

import com.velrebex.core.jni.JRestEvent;

public interface RestResponseHandlerInterface {
    void onResponse(String requestId, JRestEvent event);
}
