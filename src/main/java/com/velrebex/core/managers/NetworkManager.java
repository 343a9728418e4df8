/*
 * Watches device connectivity and drives reconnection of the RTC session through the rest and RTC
 * managers reached via JFacade. A single instance is built by initInstance; getInstance returns
 * null until then. Connectivity broadcasts update the disconnected flag, notify registered
 * callbacks and trigger a reconnect attempt. The result of each attempt comes back through
 * onRtcReconnectState, which clears the retry state on success or schedules another try with a
 * growing delay, up to five accepted attempts. The reconnect flags and counter are shared between
 * the receiver, the timer thread and callers, and are mostly changed while holding this object's
 * lock.
 */
package com.velrebex.core.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRestManager;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkManager {

	public static final String NETWORK_STATUS_UPDATE = "InstacApp.network-status-update";

	private static NetworkManager _instance = null;
	
	public interface ConnectionStateCallback {
		public void setDisconnected(boolean disconnected);
	}
	
	public interface NetworkManagerInfoProvider {
		public Context getContext();
		public boolean isAppActive();
	}
	
    /**
     * Set after a failed reconnect or a 4002 result, and cleared on success; a non-forced retry
     * only proceeds while it is true.
     */
    public boolean needReconnectRTC;
    private boolean mDisconnected   = false;
    private Context mContext;
    private NetworkManagerInfoProvider mInfoProvider;
    /**
     * Replaced by a new Timer for each delayed retry, because a cancelled java.util.Timer cannot
     * schedule again. Once unregisterNetworkConectivity sets it to null, non-forced retries no
     * longer wait.
     */
    protected Timer mTimer          = null;
    public boolean reconnectRTCStarted  = false;
    /**
     * Counts requests accepted with error 0. It is reset on success or when a forced reconnect is
     * due, and retries stop once it reaches 5.
     */
    public long reconnectAttemptsCount = 0;
	private ArrayList<ConnectionStateCallback> mConnectionStateCallbacks = new ArrayList<ConnectionStateCallback>();
    
	private NetworkManager(NetworkManagerInfoProvider infoProvider) {
		mInfoProvider = infoProvider;
		mContext = infoProvider.getContext();
		mTimer = new Timer();
    }
	
	// Network Helpers

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Also counts a network that is still connecting, unlike isNetworkConnected below.
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}


	public static NetworkManager getInstance() {
		return _instance;
	}
	
	/**
	 * A repeated call keeps the existing instance and its reconnect state, and only swaps in the
	 * new provider and context.
	 */
	public static void initInstance(NetworkManagerInfoProvider infoProvider) {
		if (_instance == null) {
			_instance = new NetworkManager(infoProvider);
		} else {
			_instance.mContext = infoProvider.getContext();
			_instance.mInfoProvider = infoProvider;
		}
	}
	
	/**
	 * The contains check stops the same callback from being registered and notified twice.
	 */
	public void addConnectionStateCallback(ConnectionStateCallback callback) {
		if (!mConnectionStateCallbacks.contains(callback))
			mConnectionStateCallbacks.add(callback);
	}

	public void removeConnectionStateCallback(ConnectionStateCallback callback) {
		mConnectionStateCallbacks.remove(callback);
	}
	
	private void notifyDisconnected(boolean disconnected) {
		for (ConnectionStateCallback connectionStateCallback : mConnectionStateCallbacks) {
			connectionStateCallback.setDisconnected(disconnected);
		}
	}
	
	public void checkConnectionState() {

		boolean isLogged = JFacade.getInstance().getRestManager().isLogged();
		boolean isConnected = JFacade.getInstance().getRTCManager().isConnected();
		Logger.logD("checkConnectionState 1 isLogged:" + isLogged + ", connected: " +isConnected);

		// A suspended session is resumed instead of reconnected. While a resume is already in
		// progress nothing is done, so a second request is not stacked on top of it.
		if (isConnectionSuspended()) {
			Logger.logD("checkConnectionState - resume");
			JFacade.getInstance().getRestManager().resume();
		} else if (!isConnectionResuming()) {
			if (isLogged && !isConnected && isNetworkConnected(mContext)) {
				Logger.logD("checkConnectionState - rtcTryReconnect");
				rtcTryReconnect(true);
			}
		} else
			Logger.logD("checkConnectionState - ignore: resuming");
	}
	
	// Handling network state change

	protected BroadcastReceiver mNetworkChangeReceiver;

	public void registerForNetworkConectivity() {
		if (mNetworkChangeReceiver == null) {
			//Register for network change events.
			mNetworkChangeReceiver = new NetworkChangeReceiver();
			mContext.registerReceiver(mNetworkChangeReceiver, new IntentFilter(
			        ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is only logged. The field stays set, so a later call tries again.
	 */
	public void unregisterNetworkConectivity() {
		if (mNetworkChangeReceiver != null) {
			try {
				mContext.unregisterReceiver(mNetworkChangeReceiver);
				mNetworkChangeReceiver = null;
			} catch (IllegalArgumentException e) {
				Logger
				        .logD("Unable to unregister Network change receiver, probably it wasn't registered");
			}
		}

		// Cancels any pending delayed retry. The timer is then dropped, so later non-forced
		// retries do not use a delay.
		clearRefreshQueue();
		mTimer = null;
	}

	private class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				NetworkInfo ni = null;
				NetworkInfo.State state  = null;

				if(intent.getExtras() != null) {
					ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (ni != null) {
						String msg = "NetworkInfo: type=" + ni.getType() + " typeName=" + ni.getTypeName() + " state=" + ni.getState() + " DetailedState=" + ni.getDetailedState()
								+ " reason=" + ni.getReason() + " extraInfo=" + ni.getExtraInfo();
						state  = ni.getState();
						Logger.logD(msg);
					}
				}

				// A CONNECTED report clears the disconnected flag. A reconnect is forced only if
				// the network had been marked down or RTC is not connected, so a repeat broadcast
				// while RTC is up does nothing.
				if (ni != null && NetworkInfo.State.CONNECTED == state) {
					boolean wasDisonnected = mDisconnected;
					synchronized(NetworkManager.this) {
						mDisconnected = false;
					}

					if (wasDisonnected || !JFacade.getInstance().getRTCManager().isConnected()) {
						notifyDisconnected(false);

						// check RTCManager
						rtcTryReconnect(true);
					}
				} 
				// Either the no-connectivity extra or a DISCONNECTED state tells the callbacks the
				// link is down. mDisconnected itself is set below, from the active network.
				if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
				        Boolean.FALSE) || NetworkInfo.State.DISCONNECTED == state) {

					notifyDisconnected(true);
				}
				// Checks the active network rather than the network named in the broadcast. A
				// CONNECTED event for a network that is not the active, connected one can
				// therefore leave mDisconnected true and block retries.
				if(!NetworkManager.isNetworkConnected(mContext)) {
					Logger.logD("!! No connected network");
					// no active interface
					synchronized(NetworkManager.this){
						if(!mDisconnected) {
							mDisconnected = true;
						}
					}
				}
			}
		}
	}

	public void onRtcReconnectState(boolean success, int xuiError, boolean call) {
		// While the app is inactive and the session is suspended, results are ignored unless they
		// come from a call.
		if (!mInfoProvider.isAppActive() && isConnectionSuspended() && !call)
			Logger.logD("!!onRtcReconnectState - suspended");
		else {
			if (success) {
				synchronized(this) {
					clearRefreshQueue();
					reconnectRTCStarted = 
					needReconnectRTC = false;
					reconnectAttemptsCount = 0;
				}
			} else {
				// These two codes are left to the relogin path, so no retry is scheduled for them.
				if (xuiError == 4401 || xuiError == 4004) {
					Logger.logD("!!onRtcReconnectState - ignore: relogin");
				} else {
					synchronized (this) {
						reconnectRTCStarted = false;
						needReconnectRTC = true;
						
						// Forced only when no request has been accepted yet. Later failures go
						// through the delayed, backed-off path.
						rtcTryReconnect(reconnectAttemptsCount == 0);
					}
				}
			}
		}
	}

	public void clearRefreshQueue() {
		if (mTimer != null) {
			Logger.logD("rtcTryReconnect cleared");
			mTimer.cancel();
		}
	}

	public void rtcTryReconnect(boolean force) {
		Logger.logD("rtcTryReconnect !!! " + force + " rtc:" + 
				needReconnectRTC + " num: " + reconnectAttemptsCount);

		synchronized (this) {
			if (!JFacade.getInstance().getRestManager().isLogged()) {
				Logger.logD("try RTC Reconnect in logged-out state !!!");
			} else if (isConnectionSuspended() && !mInfoProvider.isAppActive()) {
				Logger.logD("try RTC Reconnect in suspended !!!");
			} else {

				// Only when a retry is needed and forced, the link is up and no request is
				// outstanding does the counter restart at 0, which gives a fresh series of five
				// attempts.
				boolean reconnectNow = 
						needReconnectRTC && force && 
						!mDisconnected && 
						isNetworkConnected(mContext) &&
						!reconnectRTCStarted;

				if (reconnectNow) {
					reconnectAttemptsCount = 0;
				}

				// A forced call skips the needReconnectRTC requirement but still needs a connected
				// network and fewer than 5 accepted attempts.
				boolean check = (needReconnectRTC || force) && !mDisconnected && isNetworkConnected(mContext) && reconnectAttemptsCount < 5;
				
				if (check) {
					
					clearRefreshQueue();
					
					if (force) {
						requestReconnect();
					} else {
						if (mTimer != null) {
							// The delay doubles from 5 s. Attempt counts 0, 1, 2, 3 and 4 give 5,
							// 10, 20, 40 and 80 seconds; at 5 the check above fails first.
							final int delay = (1 << (int) (reconnectAttemptsCount)) * 5; // in seconds
							Logger.logD("rtcTryReconnect requestReconnect will perform after " + delay + "s");
							mTimer.cancel();
							mTimer = new Timer();
							mTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									Logger.logD("rtcTryReconnect requestReconnect delayed: " + delay + "s");
									synchronized (NetworkManager.this) {
										requestReconnect();
									}
								}
							}, delay * 1000);
						} else if (reconnectRTCStarted) {
							Logger.logD("rtcTryReconnect - Reconnect already started !!!");
						} else {
							requestReconnect();
						}
					}
				} else
					Logger.logD("rtcTryReconnect !!! NOT CONNECTED");
			}
		}
	}
	
	/**
	 * Callers hold this object's lock, so the flag and counter updates below do not race with
	 * onRtcReconnectState.
	 */
	private void requestReconnect() {
		Logger.logD("rtcTryReconnect requestReconnect");

		boolean isLoggedIn = JFacade.getInstance().getRestManager().isLogged();
		boolean isConnected = JFacade.getInstance().getRTCManager().isConnected();
		
		if (isLoggedIn && !isConnected) {

			int error = 0;

			if (isConnectionSuspended()) {
				error = JFacade.getInstance().getRestManager().resume();
			} else {
				error = JFacade.getInstance().getRTCManager().requestReconnect();
			}
			
			// The raw result is normalized by ErrorCodeUtil before the 0 and 4002 comparisons.
			error = ErrorCodeUtil.getCode(error);

			Logger.logD("rtcTryReconnect requestReconnect: " + error);
			if (error == 0) {
				// A request accepted while the link is marked down is not counted as in progress,
				// so it does not block the next attempt.
				reconnectRTCStarted = !mDisconnected;
				reconnectAttemptsCount++;
			} else if (4002 == error) {
				needReconnectRTC = true;
			}
		} else
			Logger.logD("rtcTryReconnect requestReconnect - already logged out OR connected : " + isLoggedIn + " " +isConnected);
	}


	public boolean isDisconnected() {
		return mDisconnected;
	}

	// Suspension state

	public boolean isConnectionSuspended() {
		return JFacade.getInstance().getRestManager().getSuspendStatus() == JRestManager.SuspendStatus.SuspendedStatus;
	}

	public boolean isConnectionResuming() {
		return JFacade.getInstance().getRestManager().getSuspendStatus() == JRestManager.SuspendStatus.ResumingStatus;
	}

	public boolean isConnectionResumed() {
		return JFacade.getInstance().getRestManager().getSuspendStatus() == JRestManager.SuspendStatus.NotSuspendedStatus;
	}
}
