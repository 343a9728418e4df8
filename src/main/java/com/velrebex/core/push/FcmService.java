/*
 * Handles incoming Firebase data messages by routing on the payload "type" field.
 * Returning-visitor, log-collection and visitor-callback pushes are handled whatever the session
 * state. Any other message is parsed only when there is no active session and a username and
 * password are stored. That path reads call and chat fields from the JSON "payload" and then does
 * one or more of these: broadcasts call pick-up or end intents, opens LoginActivity with
 * CallArguments, or posts or cancels chat notifications. A static last call id, shared by every
 * message, decides whether a chat push posts a notification or cancels the one already posted.
 */
package com.velrebex.core.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrebex.core.InstacApp;
import com.velrebex.core.jni.ChatMessageType;
import com.velrebex.core.jni.JChatMessage;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRestManager;
import com.velrebex.core.service.LogsUpload;
import com.velrebex.core.ui.LoginActivity;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.CallArguments;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    /**
     * Id of the most recent chat that got a notification. Being static, it is shared by all
     * instances of this service in the process. A later push whose id matches it, compared without
     * regard to case, cancels that notification instead of posting another.
     */
    private static String mLastCallId = null;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message is only logged and nothing else happens.
        if (message == null) {
            Logger.i("FCM onMessageReceived: null");
        } else {
            Map<String, String> map = message.getData();
            Logger.i("FCM onMessageReceived: from: %s, to: %s, id: %s, SentTime: %s, type: %s, ttl: %s, Notification: %s, CollapseKey: %s, data: %s,",
                    message.getFrom(),
                    message.getTo(),
                    message.getMessageId(),
                    message.getSentTime(),
                    message.getMessageType(),
                    message.getTtl(),
                    message.getNotification(),
                    message.getCollapseKey(),
                    map);

            // Messages with no data entries, such as notification-only pushes, stop here.
            if (map == null || map.size() < 1) {
                Logger.d("FCM onMessageReceived exit: map: " + map);
                return;
            }

            // The stored username and password are only tested for emptiness below. The username
            // is also used to open the chat database.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(InstacApp.getApplication().getApplicationContext());
            String username = pref.getString("pref_username", "");
            String password = pref.getString("pref_password", "");

            // The fallback branch below runs only when at least one of these flags shows no usable
            // session: not logged in, not connected, or suspended.
            boolean isLoggedIn = JFacade.getInstance().getRestManager().isLogged();
            boolean isConnected = JFacade.getInstance().getRTCManager().isConnected();
            boolean isSuspended = JFacade.getInstance().getRestManager().getSuspendStatus() == JRestManager.SuspendStatus.SuspendedStatus;

            Logger.d("!!! on new FCM notification: isLoggedIn: %s, isConnected: %s, isSuspended: %s, usernameEmpty: %s, passwordEmpty: %s",
                    isLoggedIn,
                    isConnected,
                    isSuspended,
                    username.isEmpty(),
                    password.isEmpty());

            // The type checks come before the session check, so retvis, logs and callback pushes
            // are handled even when the user is logged in and has no stored credentials. A missing
            // "type" matches none of them, because equalsIgnoreCase(null) is false.
            if ("retvis".equalsIgnoreCase(map.get("type"))) {
                handleRetVis(map.get("payload"));
            } else if ("logs".equalsIgnoreCase(map.get("type"))) {
                handleCollectLogs(map.get("payload"));
            } else if ("callback".equalsIgnoreCase(map.get("type"))) {
                handleCallbackVisitorPush(map.get("payload"));
            } else if (!isLoggedIn || !isConnected || isSuspended) {
                // If either stored credential is empty, the push is dropped without any action.
                if (!username.isEmpty() && !password.isEmpty()) {
                    String jsonPayloadString = map.get("payload");
                    if (jsonPayloadString != null) {
                        // These stay null only if parsing fails. After a successful parse,
                        // optString gives "" for absent keys, so the later checks use
                        // TextUtils.isEmpty rather than null tests.
                        String callType = null, callId = null, callEndReason = null, callState = null, callAnswerBy = null;
                        String eventType = null, text = null;
                        String visitorId = null;
                        long time = 0;
                        boolean isTransfer = false;
                        JSONObject jsonObject = null;

                        try {
                            jsonObject = new JSONObject(jsonPayloadString);
                            if (jsonObject == null) {
                                return;
                            }

                            callType = jsonObject.optString("callType");
                            // "id" is the call id unless a "from" entry is present, in which case
                            // "callId" replaces it.
                            callId = jsonObject.optString("id");
                            callEndReason = jsonObject.optString("endReason");
                            callState = jsonObject.optString("state");
                            callAnswerBy = jsonObject.optString("answerByUser");
                            // Only the presence of "transfer" is tested here; its contents are
                            // read in the transfer branch below.
                            isTransfer = jsonObject.has("transfer");
                            // This is divided by 1000 for the chat message timestamp, so a value
                            // of 1234567 becomes 1234.
                            time = jsonObject.optLong("time");
                            String from = jsonObject.optString("from");
                            if (TextUtils.isEmpty(from) == false) {

                                // optString returns a nested object in its string form, so "from"
                                // can be either an embedded object or a JSON string; both are
                                // parsed here the same way.
                                JSONObject jFrom = new JSONObject(from);
                                visitorId = jFrom.optString("id");
                                jFrom.optString("type");

                                callId = jsonObject.optString("callId");
                            }
                            // The chat event is nested two levels deep: event.type gives the event
                            // kind and event.data.text gives the message text.
                            String eventString = jsonObject.optString("event");

                            if (TextUtils.isEmpty(eventString) == false) {

                                JSONObject eventJson = new JSONObject(eventString);
                                eventType = eventJson.optString("type");
                                String dataString = eventJson.optString("data");

                                if (TextUtils.isEmpty(dataString) == false) {

                                    JSONObject dataJson = new JSONObject(dataString);
                                    text = dataJson.optString("text");
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error is logged and processing goes on, using whatever
                            // fields were read before the failure.
                            Logger.logE("error in FCM json: " + Log.getStackTraceString(e));
                        }

                        // An "accepted" state broadcasts CallPickedByAnother. An "ended" state
                        // broadcasts CallEndedReason only when the reason is "Caller hangup". Both
                        // comparisons ignore case. After a successful parse, callAnswerBy is never
                        // null, so "accepted" always leads to a broadcast.
                        if (callState != null) {
                            if (callState.equalsIgnoreCase("accepted")) {
                                if (callAnswerBy != null) {
                                    Intent intent = new Intent("CallPickedByAnother");
                                    intent.putExtra("answerByUser", callAnswerBy);
                                    intent.putExtra("id", callId);

                                    InstacApp.getApplication().getLocalBroadcastManager().sendBroadcast(intent);
                                    // Besides the local broadcast, the same intent is passed to
                                    // setLastGcmIntent.
                                    InstacApp.getApplication().setLastGcmIntent(intent);
                                }
                            } else if (callState.equalsIgnoreCase("ended")) {
                                if (callEndReason != null && callEndReason.equalsIgnoreCase("Caller hangup")) {
                                    Intent intent = new Intent("CallEndedReason");
                                    intent.putExtra("callEndReason", callEndReason);
                                    intent.putExtra("callState", callState);
                                    intent.putExtra("id", callId);

                                    InstacApp.getApplication().getLocalBroadcastManager().sendBroadcast(intent);
                                    InstacApp.getApplication().setLastGcmIntent(intent);
                                }
                            }
                        }

                        // The call-state broadcasts above do not depend on this chain, so one push
                        // can both broadcast and launch an activity. A transfer takes priority
                        // over callType.
                        if (isTransfer) {
                            CallArguments callArguments = new CallArguments();
                            try {
                                callArguments.setStartTime(jsonObject.optLong("startTime"));
                                JSONObject json = null;
                                JSONObject transfer = jsonObject.optJSONObject("transfer");
                                // partyInfo inside the transfer object takes priority over the
                                // top-level callerInfo. The session is set only when a sessionId
                                // key exists.
                                if (transfer.has("partyInfo")) {
                                    json = transfer.getJSONObject("partyInfo");
                                } else {
                                    json = jsonObject.optJSONObject("callerInfo");
                                }
                                callArguments.setEmail(json.optString("email"));
                                callArguments.setPhone(json.optString("telephone"));
                                callArguments.setName(json.optString("name"));
                                callArguments.setAvatar(json.optString("avatar"));
                                if (json.has("sessionId"))
                                    callArguments.setSession(json.optString("sessionId"));
                            } catch (Exception e) {
                                // A failure while filling the arguments is only logged. The call
                                // id is still recorded and LoginActivity is still started, with
                                // whatever fields were already set.
                                Logger.logE("error in FCM: " + Log.getStackTraceString(e));
                            }
                            InstacApp.getApplication().getVcManager().setLastCallId(callId);
                            startLoginActivity(callId, callArguments);

                        } else if (TextUtils.isEmpty(callType) == true) {

                            // With no callType, a push for the last notified call id that carries
                            // an end reason or an answerer cancels that call's notification.
                            // Util.getUniqueInt turns the call id into the notification id.
                            if (mLastCallId != null && mLastCallId.equalsIgnoreCase(callId) == true &&
                                    (!TextUtils.isEmpty(callEndReason) || !TextUtils.isEmpty(callAnswerBy))) {

                                InstacApp.cancelNotification(this, Util.getUniqueInt(callId));

                            } else if (TextUtils.isEmpty(eventType) == false && eventType.equalsIgnoreCase("msg") && TextUtils.isEmpty(visitorId) == false) {

                                // Each incoming chat message gets a fresh random UUID as its id
                                // and a timestamp in seconds. The final argument is the visitor
                                // taken from "from".
                                JChatMessage message1 = JChatMessage.createMessage2(UUID.randomUUID().toString(), ChatMessageType.ChatMessageTypeIncoming, text,
                                        (int) (time / 1000L), true, callId, visitorId);

                                // The message is stored only when opening the account's database
                                // yields no error code. The notification below is posted either
                                // way.
                                if (ErrorCodeUtil.checkError(JFacade.getInstance().getRTCManager().prepareDatabaseWithAccount(username)) == 0) {
                                    JFacade.getInstance().getRTCManager().addMessege(message1);
                                }

                                // Recording the id means a later end or answer push for this chat
                                // cancels the notification.
                                mLastCallId = callId;
                                InstacApp.sendNotificationChat(this, callId, visitorId, text);
                            }

                        } else if (callType.equalsIgnoreCase("chat")) {

                            // For chat pushes, the first one for an id posts a notification and
                            // any later one for the same id cancels it. mLastCallId is only
                            // replaced by a different id and never cleared, so repeats keep
                            // cancelling.
                            if (mLastCallId != null && mLastCallId.equalsIgnoreCase(callId) == true) {

                                InstacApp.cancelNotification(this, Util.getUniqueInt(callId));
                            } else {

                                mLastCallId = callId;
                                InstacApp.sendNotificationChat(this, callId, null, null);
                            }

                        } else if (callType.equalsIgnoreCase("video")) {

                            // The call id is recorded before the arguments are built. Unlike the
                            // transfer branch, the session comes from callerInfo.visitorId.
                            // Because the launch is inside the try, a failure while filling the
                            // arguments skips starting the activity.
                            InstacApp.getApplication().getVcManager().setLastCallId(callId);

                            try {
                                CallArguments callArguments = new CallArguments();
                                callArguments.setStartTime(jsonObject.optLong("startTime"));
                                JSONObject json = jsonObject.optJSONObject("callerInfo");
                                callArguments.setEmail(json.optString("email"));
                                callArguments.setPhone(json.optString("telephone"));
                                callArguments.setName(json.optString("name"));
                                callArguments.setSession(json.optString("visitorId"));
                                callArguments.setAvatar(json.optString("avatar"));

                                startLoginActivity(callId, callArguments);

                            } catch (Exception e) {
                                Logger.logE("error in FCM: " + Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a returning-visitor notification from the payload's visitorId and info. A payload
     * that cannot be parsed is logged and ignored.
     */
    private void handleRetVis(String payload) {
        Logger.logD("[FCM] handleRetVis");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(payload);
        } catch (JSONException e) {
            Logger.logE("[FCM] error in FCM: " + Log.getStackTraceString(e));
            return;
        }
        String visitorId = jsonObject.optString("visitorId");
        JSONObject info = jsonObject.optJSONObject("info");
        // A missing or non-object "info" is treated as empty, so the name lookups below fall
        // through to "".
        if (info == null) {
            info = new JSONObject();
        }
        String name = info.optString("name");
        // The display name falls back from "name" to "email". For example, an info with only an
        // email shows the email as the name.
        if (name == null || "".equals(name)) {
            name = info.optString("email");
        }
        // No notification is posted when neither a name nor an email is present.
        if ("".equalsIgnoreCase(name)) {
            Logger.logD("[FCM] handleRetVis: name is empty - ignore");
        } else {
            InstacApp.sendNotificationReturningVisitor(this, name, visitorId);
        }
    }

    /**
     * Starts the LogsUpload service with the payload's "descr" text as the message. Both flags are
     * false, unlike an upload started by the user. Any exception while parsing cancels the upload.
     */
    private void handleCollectLogs(String payload) {
        Logger.logD("[FCM] handle collect logs");

        String payloadStr;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // An absent "descr" yields "", so the upload still starts with an empty message.
            payloadStr = jsonObject.optString("descr");
        } catch (Exception e) {
            Logger.logE("[FCM] error in FCM: " + Log.getStackTraceString(e));
            return;
        }

        Intent msgIntent = new Intent(this, LogsUpload.class);
        msgIntent.putExtra("EXTRA_FROM_USER", false);
        msgIntent.putExtra("EXTRA_RE_SEND", false);
        msgIntent.putExtra("EXTRA_MSG", payloadStr);
        startService(msgIntent);
    }

    /**
     * Extracts the call reference, the visitor id and optional contact details from a callback
     * push, then starts the call flow. Absent fields default to "".
     */
    private void handleCallbackVisitorPush(String jsonPayloadString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonPayloadString);
            if (jsonObject != null) {
                // Get the callRef
                String callRef = "";
                if (jsonObject.has("call-ref")) {
                    callRef = jsonObject.optString("call-ref");
                }

                // Get the visitorId
                String visitor = "";
                if (jsonObject.has("visitor")) {
                    visitor = jsonObject.optString("visitor");
                }
                // Get the visitor info
                String name = "";
                String email = "";
                String phone = "";
                if (jsonObject.has("visitor-info")) {
                    // "visitor-info" is read only if it is a JSON object; any other value leaves
                    // name, email and phone empty.
                    JSONObject visitorInfo = jsonObject.optJSONObject("visitor-info");
                    if (visitorInfo != null) {
                        if (visitorInfo.has("name")) {
                            name = visitorInfo.optString("name");
                        }
                        if (visitorInfo.has("email")) {
                            email = visitorInfo.optString("email");
                        }
                        if (visitorInfo.has("phone")) {
                            phone = visitorInfo.optString("phone");
                        }
                    }
                }
                // Start the call
                startCallbackVisitorCall(callRef, visitor, name, email, phone);
            }
        } catch (JSONException e) {
            Logger.logE("error in FCM json: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Builds CallArguments for a visitor callback and opens LoginActivity. The callRef serves both
     * as the call reference and as the call id extra. No start time or avatar is set here.
     */
    private void startCallbackVisitorCall(String callRef, String visitor, String name, String email, String phone) {
        try {
            CallArguments callArguments = new CallArguments();
            callArguments.setSession(visitor);
            callArguments.setCallRef(callRef);
            callArguments.setName(name);
            callArguments.setEmail(email);
            callArguments.setPhone(phone);

            // Use the callRef as the callId
            startLoginActivity(callRef, callArguments);
        } catch (Exception e) {
            Logger.logE("error in FCM: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Opens LoginActivity carrying the incoming call id and its CallArguments. Other branches call
     * this as the last step.
     */
    private void startLoginActivity(String callId, CallArguments callArguments) {
        Intent startIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed because this is started from a Service context, not an Activity.
        // CLEAR_TOP brings an existing LoginActivity to the front and closes the activities above
        // it.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra("extra_incoming_call_arguments", callArguments);
        startIntent.putExtra("extra_incoming_call", callId);
        startActivity(startIntent);
    }
}
