/*
 * Passes the current Firebase registration token to the RTC manager's setVoipToken, both when
 * Firebase reports a refreshed token and on demand through sendToken.
 */
package com.velrebex.core.push;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.util.Logger;

public class InstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String gcmToken = FirebaseInstanceId.getInstance().getToken();
		Logger.d("FCM new token: " + gcmToken);

		// A null token is only logged and never sent.
		if (gcmToken != null) {
			JFacade.getInstance().getRTCManager().setVoipToken(gcmToken);
		}
	}

    /**
     * Returns true only when a token was available and sent. An exception while fetching the token
     * is logged and treated like a missing token, so the method returns false.
     */
    public static boolean sendToken() {
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Logger.e("FCM sendToken error: %s", Log.getStackTraceString(e));
        }
        Logger.i("FCM send: %s", token);
        if (token != null) {
            JFacade.getInstance().getRTCManager().setVoipToken(token);
            return true;
        }
        return false;
    }
}
