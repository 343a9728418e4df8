package com.velrebex.core.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velrebex.core.R;

/**
 * Phone-call state and the short notification sounds.
 */
public final class CallUtil {

    /**
     * The cue playing now; a new cue stops it.
     */
    private static MediaPlayer sPlayer;

    private CallUtil() {
    }

    /**
     * True while a cellular call is active. Without the phone-state permission (needed from
     * Android 12) the audio mode tells the same.
     */
    public static boolean isCallOffHook(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
        } catch (SecurityException e) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am != null && am.getMode() == AudioManager.MODE_IN_CALL;
        }
    }

    public static void playSound(Context context) {
        playSound(context, R.raw.chat_new_mgs);
    }

    /**
     * Plays the raw sound once on the notification stream, in normal ringer mode only. Safe from
     * any thread; a failure is only logged.
     */
    public static synchronized void playSound(Context context, int rawResId) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null || am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;
            }
            release(sPlayer);
            sPlayer = new MediaPlayer();
            sPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            sPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawResId));
            sPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    release(mp);
                }
            });
            sPlayer.prepare();
            sPlayer.start();
        } catch (Exception e) {
            Logger.logE("playSound: " + Log.getStackTraceString(e));
            release(sPlayer);
        }
    }

    private static synchronized void release(MediaPlayer player) {
        if (player != null) {
            player.release();
            if (player == sPlayer) {
                sPlayer = null;
            }
        }
    }
}
