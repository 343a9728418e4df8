// Stand-in for Firebase's RemoteMessage (push comes from Google's servers, not here).
// A data message as it arrives: its data map, an id and the time it was sent.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RemoteMessage {
    /** Firebase's default time to live, four weeks, in seconds. */
    private static final int DEFAULT_TTL = 4 * 7 * 24 * 3600;

    private final Map<String, String> mData;
    private final String mMessageId = "0:" + UUID.randomUUID();
    private final long mSentTime = System.currentTimeMillis();

    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** Sender and addressee are not known to the stand-in. */
    public String getFrom() {
        return null;
    }

    public String getTo() {
        return null;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public long getSentTime() {
        return mSentTime;
    }

    public String getMessageType() {
        return null;
    }

    public int getTtl() {
        return DEFAULT_TTL;
    }

    /** Data messages carry no notification part. */
    public Notification getNotification() {
        return null;
    }

    public String getCollapseKey() {
        return null;
    }

    public static class Notification {
    }
}
