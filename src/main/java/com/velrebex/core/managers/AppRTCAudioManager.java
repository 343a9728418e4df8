/*
 * Puts the device audio into in-call communication mode for a session and puts the earlier
 * settings back afterwards. init records the current mode, speakerphone and mute states and then
 * switches the mode. close writes the saved values back, so the two calls are meant to be paired.
 * The initialized flag makes a repeated init or close do nothing until the other one has run.
 */
package com.velrebex.core.managers;

import android.content.Context;
import android.media.AudioManager;

import com.velrebex.core.util.Logger;

public class AppRTCAudioManager {
	private static final String TAG = "AppRTCAudioManager";

    private final AudioManager audioManager;

    private boolean initialized = false;
    
    /**
     * Holds MODE_INVALID only until init records the real mode; close reads these saved fields
     * only after init has run.
     */
    private int savedAudioMode          = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn  = false;
    private boolean savedIsMicrophoneMute  = false;

    private AppRTCAudioManager(Context applicationContext) {
    	Logger.logD(TAG, "AppRTCAudioManager");

        audioManager = ((AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE));
    }
    
    public static AppRTCAudioManager create(Context contex) {
        return new AppRTCAudioManager(contex);
    }
    
    public void init() {
    	Logger.logD(TAG, "init");
    	
    	if (!initialized) {
			savedAudioMode = audioManager.getMode();
			savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
			savedIsMicrophoneMute = audioManager.isMicrophoneMute();
			
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			
			initialized = true;
		}
    }
    
    public void close() {
    	Logger.logD(TAG, "close");
    	
    	if (initialized) {
		    
		    // restore audio settings
		    setSpeakerphoneOn(savedIsSpeakerPhoneOn);
		    setMicrophoneMute(savedIsMicrophoneMute);
		    audioManager.setMode(savedAudioMode);
		    
			initialized = false;
		}
    }
    
    /**
     * Reads the current state first and writes only when it differs, so close restoring an
     * unchanged value makes no call to AudioManager.
     */
    public void setSpeakerphoneOn(boolean on) {
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn != on) {
        	audioManager.setSpeakerphoneOn(on);
        }
    }
    
    public void setMicrophoneMute(boolean on) {
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted != on) {
        	audioManager.setMicrophoneMute(on);
        }
    }
    
	public boolean isSpeakerphoneOn() {
		return audioManager.isSpeakerphoneOn();
	}
	
	public boolean isMicrophoneMute() {
		return audioManager.isMicrophoneMute();
	}
    
	public AudioManager getAudioManager() {
		return audioManager;
	}
}
