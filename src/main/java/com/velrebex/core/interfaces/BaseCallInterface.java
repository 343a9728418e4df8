/*
 * Gives access to a VideoCallsManager and reports whether the party is a prospect.
 */
package com.velrebex.core.interfaces;

import com.velrebex.core.managers.VideoCallsManager;

public interface BaseCallInterface {
    VideoCallsManager getVCM();
    boolean isProspect();
}
