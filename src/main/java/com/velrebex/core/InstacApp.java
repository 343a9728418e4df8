/*
 * Application subclass that loads the native core library, wires the native facade, event proxy,
 * network manager and video call manager together at startup, and offers static helpers for
 * notifications and device details. onCreate must run first: it sets the static instance that
 * deviceId, setServerInfo and the notification helpers read, and it initializes the facade before
 * the event proxy and the video call manager use it. Native REST and RTC events flow from the
 * facade through the ListenerProxy to the video call manager and, once account info has arrived,
 * to the LocationManager. Binding to InstacAppService is optional and reported to listeners
 * through local broadcasts.
 */
package com.velrebex.core;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JLogger;
import com.velrebex.core.jni.JLoggerModule;
import com.velrebex.core.jni.JLoggerModuleJNI;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.jni.JSystemProfile;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.managers.VideoCallsManager;
import com.velrebex.core.service.InstacAppService;
import com.velrebex.core.service.LogsUpload;
import com.velrebex.core.ui.BaseActivity;
import com.velrebex.core.ui.InCallActivity;
import com.velrebex.core.ui.LoginActivity;
import com.velrebex.core.util.AppExceptionHandler;
import com.velrebex.core.util.CallUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.SecondsTimer;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.CallArguments;

import java.util.UUID;

public class InstacApp extends Application {

	/**
	 * Shared id for sendNotification, so each general notification replaces the previous one
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Local broadcast sent once onServiceConnected has stored the binder.
	 */
	public static final String ACTION_SERVICE_CONNECTED = "InstacApp.action-service-connected";

	public static final String UPDATE_USER_STATUS = "InstacApp.update-user-status";
	
	/**
	 * Local broadcast sent after the binder and the connection have been cleared on disconnect.
	 */
	public static final String ACTION_SERVICE_DISCONNECTED = "InstacApp.action-service-disconnected";
	
	public static final String  FOUND_USER_MEDIAN_LOCATION = "InstacApp.user-median-location";

	/**
	 * Null until onCreate runs; the static helpers that call getApplication() must not be used
	 * earlier.
	 */
	private static InstacApp _application;

	/**
	 * Starts true, so the app counts as inactive for NetworkManager, and incoming calls are
	 * escalated, until setInBackground(false) is called.
	 */
	private static boolean inBackground = true;

	public static InstacApp getApplication() {
		return _application;
	}
	public static boolean isInBackground() {
		return inBackground;
	}

	public static void setInBackground(boolean inBackground) {
		InstacApp.inBackground = inBackground;
	}

	/**
	 * Non-null from the first bind2Service call until an unbind or a disconnect; isActive reports
	 * this, not whether the binder has arrived.
	 */
	private ServiceConnection		_serviceConnection;
	/**
	 * Set only between onServiceConnected and an unbind or disconnect; callers of getInstacBinder
	 * must handle null.
	 */
	private InstacAppService.InstacAppBinder _instacBinder;
	private LocalBroadcastManager _localBroadcastManager;
	public boolean isInCallActivityResumed;

	/**
	 * Created by createEventsProxy and registered with the facade; onTerminate detaches its
	 * listeners.
	 */
	protected ListenerProxy mProxy = null;

	private Intent mLastGcmIntent;

	public InstacApp() {
		AppExceptionHandler.getInterfaces().Init(this);
	}

	/**
	 * Becomes true when a broker REST event arrives with account info; until then neither REST nor
	 * RTC events reach the LocationManager.
	 */
	private boolean isLocationManagerSetUp = false;
	private boolean _prospect = false;
	protected VideoCallsManager  _vcManager = null; 

	static {
		// Runs once, when the class loads and before any instance exists; BaseActivity.mCoreLoaded
		// records whether the native library is there, and deviceId checks it before persisting an
		// id.
		try {
			System.loadLibrary("AppModel");
			BaseActivity.mCoreLoaded = true;
		} catch (UnsatisfiedLinkError er) {
			er.printStackTrace();
			BaseActivity.mCoreLoaded = false;
		} 
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Assigned before anything else because setServerInfo and deviceId, called later in this
		// method, read the static instance.
		_application = this;
		
		// The provider reads the static background flag on each call, so NetworkManager sees the
		// current activity state rather than a snapshot.
		NetworkManager.initInstance( new NetworkManager.NetworkManagerInfoProvider(){
			@Override public Context getContext () {
				return InstacApp.this;
			}
			@Override
			public boolean isAppActive() {
				return !isInBackground();
			}
		});
				
		_localBroadcastManager = LocalBroadcastManager.getInstance(this);
		initTargetVersion();
		initLogs();
		// The facade must be initialized before createEventsProxy registers the proxy on it and
		// before the server and device info are set below.
		initJFacade();
		createEventsProxy();
		_vcManager = VideoCallsManager.create(getApplicationContext(), new VideoCallsManager.VideoCallsInterface() {

			@Override public boolean isProspect() 
			{
				return InstacApp.this.isProspect();
			}
			
			@Override public void sendNotification(Context context, String msg) 
			{
				InstacApp.sendNotification(context, msg);
			}

			@Override
			public void sendNotificationMissedCall(Context c, String callId, String visitor, String visitorId) {
				InstacApp.sendNotificationMissedCall(c, callId, visitor, visitorId);
			}

			@Override public boolean shouldEscalateIncomingCall() 
			{
				// Incoming calls are escalated only while the app is marked as in the background.
				return isInBackground();
			}
			
			@Override public void showIncomingCall(String ringingCallId, CallArguments argument) 
			{
				// An Application context has no activity stack, so every intent started from here
				// carries FLAG_ACTIVITY_NEW_TASK; the login intent also clears and reuses an
				// existing LoginActivity.
				Intent intent = getLoginIntent();
				intent.putExtra("extra_incoming_call", ringingCallId);
				intent.putExtra("extra_incoming_call_arguments", argument);
				startActivity(intent);
			}
			
			private Intent getLoginIntent()
			{
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;
			}
			
			private Intent getInCallIntent()
			{
				Intent intent = new Intent(getApplicationContext(), InCallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}

			@Override
			public void showCallWrapUp(String callId) {
				Intent intent = getLoginIntent();
				intent.setAction("ACTION_CALL_WRAP_UP");
				intent.putExtra("id", callId);
				startActivity(intent);				
			}

			@Override
			public void showCallerHungUp(String callId, String visitorId) {
				Intent intent = getLoginIntent();
				intent.setAction("ACTION_CALL_BACK_CHAT");
				intent.putExtra("id", callId);
				intent.putExtra("EXTRA_NOTIFY_MISSED_CALL", true);
				intent.putExtra("EXTRA_OPEN_CHAT_WITH", visitorId);
				startActivity(intent);				
			}
			
			@Override public void showInCall(String callId, int endpointId, boolean screenShareFlag) 
			{
				// Only the in-call screen is started directly; the other call screens are routed
				// through LoginActivity with an action and extras.
				Intent intent = getInCallIntent();
				intent.putExtra("call-id-argument", callId);
				intent.putExtra("endpoint-id-argument", endpointId);
				intent.putExtra("ss-flag-argument", screenShareFlag);
				startActivity(intent);
			}

			@Override public void showCalling(String callId) { }

			@Override
			public boolean isExternalLogin() {
				return false;
			}
		});
		_vcManager.init();
		SecondsTimer.getInstance();
		// Null means use the server stored in preferences, or the built-in default if none was
		// stored.
		setServerInfo(null);	
		String deviceId = deviceId();
		JFacade.getInstance().getRTCManager().setDeviceInfo(deviceId);
		setupSystemProfile();
	}

	private void initJFacade() {
		// dbLocation falls back to the package name when the package lookup fails; on success it
		// becomes the app's data directory.
		JFacade facade = JFacade.getInstance();
		String dbLocation = getPackageName();
		String appId = getPackageName();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(dbLocation, 0);
			dbLocation = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logW("Init facade: " + Util.toString(Thread.currentThread().getStackTrace()));
		}
		facade.initialize(appId, dbLocation);
	}

	private void setupSystemProfile() {
		// The device model is the brand, model and build id joined with dashes, and the build
		// number is the version code as a string.
		JSystemProfile profile = new JSystemProfile();
		profile.setAppName(getString(R.string.app_name));
		try {
			PackageInfo	pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			profile.setAppVersion(pInfo.versionName);
			profile.setBuild("" + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logW(Util.toString(e.getStackTrace()));
			e.printStackTrace();
		}
		profile.setOsName("Android");
		profile.setDeviceModel(Build.BRAND + "-" + Build.MODEL + "-" + Build.ID);
		profile.setOsVersion(Build.VERSION.RELEASE);			
		JFacade.getInstance().setSystemProfile(profile);
	}

	public void initLogs() {
		String appName = getString(R.string.app_name);
		Logger.setTag(appName);
		// The log directory is derived from the app name, so renaming the app_name resource moves
		// where logs are written.
		JLogger.initializeLogging(LogsUpload.logsPath(appName), appName, JLoggerModule.getIML_DBG());
		Logger.i(getDeviceInfo());
	}

	public static String getDeviceInfo() {
		StringBuilder sb = new StringBuilder();
		

		// Version lines are added only once the application exists; the Build fields below are
		// always appended.
		if (getApplication() != null) {
			try {
				PackageInfo i = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
				sb.append("app version code: ").append(i.versionCode);
				sb.append("\napp version: ").append(i.versionName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sb.append("\nMANUFACTURER: ").append(Build.MANUFACTURER);
		sb.append("\nMODEL: ").append(Build.MODEL);
		sb.append("\nDEVICE: ").append(Build.DEVICE);
		sb.append("\nSDK: ").append(android.os.Build.VERSION.SDK_INT);
		sb.append("\nVERSION: ").append(android.os.Build.VERSION.RELEASE);
		sb.append("\nSERIAL: ").append(Build.SERIAL);
		sb.append("\nID: ").append(Build.ID);
		sb.append("\nBRAND: ").append(Build.BRAND);
		sb.append("\nTYPE: ").append(Build.TYPE);
		sb.append("\nUSER: ").append(Build.USER);
		sb.append("\nBASE: ").append(Build.VERSION_CODES.BASE);
		sb.append("\nINCREMENTAL: ").append(Build.VERSION.INCREMENTAL);
		sb.append("\nBOARD: ").append(Build.BOARD);
		sb.append("\nHOST: ").append(Build.HOST);
		sb.append("\nTAGS: ").append(Build.TAGS);

		sb.append("\nRADIO VERSION: ").append(Build.getRadioVersion());

		sb.append("\nPRODUCT: ").append(Build.PRODUCT);
		sb.append("\nHARDWARE: ").append(Build.HARDWARE);
		sb.append("\nDISPLAY: ").append(Build.DISPLAY);

		sb.append("\nSUPPORTED_ABIS: ");
		// On Lollipop and later each supported ABI goes on its own line; older devices append
		// CPU_ABI and CPU_ABI2 with no separator, so "armeabi-v7a" and "armeabi" print as
		// "armeabi-v7aarmeabi".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (Build.SUPPORTED_ABIS != null) {
				for (String abi : Build.SUPPORTED_ABIS) {
					sb.append("\n").append(abi);
				}
			}
		} else {
			sb.append(Build.CPU_ABI);
			sb.append(Build.CPU_ABI2);
		}


		return sb.toString();

	}

	@Override
	public void onTerminate() {
		// Listeners are detached before the video call manager closes, so no event is routed to it
		// while it shuts down.
		if (mProxy != null)
			mProxy.removeProxyEventsListners();
		if (_vcManager != null)
			_vcManager.close();
		unregisterNetworkConectivity();
		SecondsTimer.getInstance().cancel();
		super.onTerminate();
	}

	/**
	 * Creates and binds a connection only when none exists; otherwise it returns true without
	 * binding again. Without autoCreate the bind only succeeds in connecting if the service is
	 * already running; BIND_ABOVE_CLIENT is set in both cases.
	 */
	public boolean bind2Service(boolean autoCreate) {
		if (_serviceConnection == null) {
			_serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
					_instacBinder = null;
					// Unbinding and clearing the connection here lets the next bind2Service call
					// create a fresh connection.
					unbindService(this);
					_serviceConnection = null;
					LocalBroadcastManager.getInstance(InstacApp.this).sendBroadcast(new Intent(ACTION_SERVICE_DISCONNECTED));
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					_instacBinder = (InstacAppService.InstacAppBinder) service;
					LocalBroadcastManager.getInstance(InstacApp.this).sendBroadcast(new Intent(ACTION_SERVICE_CONNECTED));
				}
			};
			Intent intent = new Intent(this, InstacAppService.class);
			return bindService(intent, _serviceConnection, autoCreate ? Context.BIND_AUTO_CREATE|Context.BIND_ABOVE_CLIENT :
				Context.BIND_ABOVE_CLIENT);
		}
		return true;
	}

	/**
	 * Unbinds only and does not stop the service itself; if unbindService throws, the exception is
	 * printed and both fields keep their values.
	 */
	public void stopService() {
		if (_serviceConnection != null) {
			try {
				unbindService(_serviceConnection);
				_serviceConnection = null;
				_instacBinder = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isActive() {
		return (_serviceConnection != null);
	}
	
	public LocalBroadcastManager getLocalBroadcastManager() {
		return _localBroadcastManager;
	}

	private void createEventsProxy() 
	{
		mProxy = new ListenerProxy();
		JFacade.getInstance().setEventsProxy(mProxy); 		
		mProxy.addProxyEventsListner(new ListenerProxy.ProxyEventsListner() {

			@Override
			public void onRestEvent(JRestEvent evt) {
				// REST events are dropped unless the user is logged in; the broker action that
				// carries account info enables LocationManager forwarding, and because the check
				// below follows it, that broker event is forwarded too.
				if (evt != null && JFacade.getInstance().getRestManager().isLogged()) {
					if (evt.getAction() == JRestEvent.Action.ActionBroker) {
						if (JFacade.getInstance().getRestManager().getAccountInfo() != null) {
							JLogger.Log(JLoggerModuleJNI.IML_DBG_get(), "CalMe short URL=" + JFacade.getInstance().getRestManager().getAccountInfo().getCallMeUrl());
							setLocationManagerSetUp(true);
						}
					}
					if (isLocationManagerSetUp()) {
						LocationManager.getInstance(InstacApp.this).onRestEvent(evt);
					}
				}
			}

			@Override
			public void onRTCEvent(JRTCEvent evt) {
				// RTC events are not gated on login; the null check covers events that arrive
				// before _vcManager is assigned in onCreate.
				if (_vcManager != null)
					_vcManager.onRTCEvent(evt);
				if (isLocationManagerSetUp()) {
					LocationManager.getInstance(InstacApp.this).onRTCEvent(evt);
				}
			}
		});
	}

	public ListenerProxy getListenerProxy() {
		return mProxy;
	}

	public void setListenerProxy(ListenerProxy mProxy) {
		this.mProxy = mProxy;
	}

	public boolean isProspect() 
	{
		return _prospect;
	}
	
	public void setProspect(boolean _prospect) 
	{
		this._prospect = _prospect;
	}
	
	public VideoCallsManager getVcManager() {
		return _vcManager;
	}

	public InstacAppService.InstacAppBinder getInstacBinder() {
		return _instacBinder;
	}

	public void registerForNetworkConectivity() {
		NetworkManager.getInstance().registerForNetworkConectivity();
	}
	
	public void unregisterNetworkConectivity() {
		NetworkManager.getInstance().unregisterNetworkConectivity();
	}

	/**
	 * Returns the UUID stored under pref_uuid, creating one the first time. Needs getApplication()
	 * to be non-null. While the id is not stored, each call returns a new random UUID.
	 */
	public static String deviceId() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(InstacApp.getApplication().getApplicationContext());
		String android_id = pref.getString("pref_uuid", "");
		if (android_id.isEmpty()) {
			android_id = UUID.randomUUID().toString();
			// the generated id is only persisted when the native core is available
			if (BaseActivity.mCoreLoaded) {
				JLogger.Log(JLoggerModuleJNI.IML_WRN_get(), "First time device ID generation! UUID = " + android_id);
				pref.edit().putString("pref_uuid", android_id).commit();
			}
		}
		return android_id;
	}

	public boolean showEmailPhoneDialog;
	public int targetSdkVersion;

	/**
	 * Plays the app sound only in normal ringer mode and vibrates for 1000 ms in normal or vibrate
	 * mode; silent mode gets neither. Tapping the notification opens LoginActivity.
	 */
	public static void sendNotification(Context context, String msg) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,intent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.mipmap.ic_top)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(msg);
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			CallUtil.playSound(context);
		}
		if ((am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(1000);
		}
		mBuilder.setContentIntent(contentIntent);
		Notification noti = mBuilder.build();
		// Plain assignment replaces any defaults and flags the builder set, leaving only lights
		// and auto-cancel.
		noti.defaults = Notification.DEFAULT_LIGHTS;
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID, noti);

	}


	/**
	 * The notification id is derived from callId, so updates for the same chat replace one
	 * notification and cancelNotification can remove it. A non-null visitorId means a message from
	 * a visitor that cancels when tapped; null means a chat request with accept and reject actions
	 * that stays ongoing.
	 */
	public static void sendNotificationChat(Context c, String callId, String visitorId, String txt)
	{
		int notificationId = Util.getUniqueInt(callId);
		Logger.i("sendNotificationChat: callId: %s, visitorId: %s, notificationId: %s", callId, visitorId, notificationId);

		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			// The message sound is used for a visitor message and the ring sound for a new chat
			// request.
			CallUtil.playSound(c, visitorId!=null? R.raw.chat_new_mgs : R.raw.chat_ring); 
		}
		if ((am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)||(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
			Vibrator v = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(1000);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
		builder.setSmallIcon(R.mipmap.ic_top);

		Intent intent = new Intent(c, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent act;
		intent.setAction("ACTION_CHAT_ACCEPT");
		intent.putExtra("id", callId);
		
		builder.setContentTitle(c.getString(R.string.app_name));
		if (visitorId !=null)
		{
			builder.setContentText(txt); 
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
			intent.putExtra("EXTRA_OPEN_CHAT_WITH", visitorId);
			// FLAG_UPDATE_CURRENT replaces the extras of any pending intent with the same request
			// code and action, so the latest id and visitor are delivered.
			act = PendingIntent.getActivity(c, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(act);
		}
		else
		  {
			  // The content tap and the accept action share this pending intent, so tapping the
			  // notification accepts the chat.
			  act = PendingIntent.getActivity(c, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			  builder.setContentIntent(act);
			  builder.setContentText(c.getString(R.string.chat_request));
			  Intent reject = new Intent(c, LoginActivity.class);
			   reject.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			   reject.setAction("ACTION_CHAT_REJECT");
			   reject.putExtra("id", callId);
			   builder.addAction(R.drawable.ic_menu_start_conversation, c.getString(R.string.accept), act);
			   // Accept and reject both use the notification's id as request code. Their different
			   // actions keep them as separate PendingIntents, since extras are not compared when matching.
			   builder.addAction(R.drawable.ic_menu_end_conversation, c.getString(R.string.reject),
					     PendingIntent.getActivity(c, notificationId, reject, PendingIntent.FLAG_UPDATE_CURRENT));
			
			  builder.setOngoing(true).setPriority(Notification.PRIORITY_MAX); 
		  }

		Notification noti = builder.build();
		NotificationManager notifyMgr =((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE));
		
		noti.defaults = Notification.DEFAULT_LIGHTS;
		// OR keeps the ongoing flag set by the builder; only visitor messages also cancel when
		// tapped.
		noti.flags |= visitorId != null ? Notification.FLAG_AUTO_CANCEL : 0;

		notifyMgr.notify(notificationId, noti);
	}
	
	public static void cancelNotification(Context c, int notificationId)
	{
		NotificationManager notifyMgr =((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE));
		notifyMgr.cancel(notificationId);
	}

	public static void sendNotificationMissedCall(Context c, String callId, String visitor, String visitorId) {

		// Uses the same callId-based id as sendNotificationChat, so a missed call replaces that
		// call's chat notification.
		int notificationId = Util.getUniqueInt(callId);
		
		Logger.i("sendNotificationMissedCall: callId: %s, visitor: %s, notificationId: %s", callId, visitor, notificationId);

		// Reads the format string through the static application rather than c, so it needs
		// onCreate to have run.
		String txt = String.format(InstacApp.getApplication().getResources().getString(R.string.caller_hung_up),
				visitor);
		Notification noti = getNotificationWithOptions(c, callId, visitorId, txt, notificationId);
		NotificationManager notifyMgr =((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE));
		notifyMgr.notify(notificationId, noti);
	}

	/**
	 * Builds a notification whose tap and chat action open the chat-back flow and whose call
	 * action opens the call-back flow, both with the same id and visitor extras. Sound, vibration
	 * and lights come from the system defaults here, not from the manual sound and vibration used
	 * by the other helpers.
	 */
	private static Notification getNotificationWithOptions(Context c, String callId, String visitorId, String message, int notificationId) {
		Logger.i("sendNotificationWithOptions: callId: %s, message: %s", callId, message);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
		builder.setSmallIcon(R.mipmap.ic_top);
		
		
			Intent intent = new Intent(c, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction("ACTION_CALL_BACK");
			intent.putExtra("id", callId);
			intent.putExtra("EXTRA_OPEN_CHAT_WITH", visitorId);
			
			Intent intChatBack = new Intent(c, LoginActivity.class);
			intChatBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intChatBack.setAction("ACTION_CALL_BACK_CHAT");
			intChatBack.putExtra("id", callId);
			intChatBack.putExtra("EXTRA_OPEN_CHAT_WITH", visitorId);
			
			builder.setContentTitle(c.getString(R.string.app_name));
			// Both pending intents use the same request code; their different actions keep them
			// apart.
			PendingIntent act = PendingIntent.getActivity(c, notificationId, intChatBack, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(act);
			builder.setContentText(message); 
			builder.addAction(R.drawable.ic_call_white_24dp, c.getString(R.string.call), PendingIntent.getActivity(c, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.addAction(R.drawable.ic_menu_start_conversation, c.getString(R.string.chat), act); 
			builder.setPriority(Notification.PRIORITY_MAX); 
			builder.setWhen(System.currentTimeMillis());
		Notification noti = builder.build();
		noti.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		return noti;
	}
	
	public static void sendNotificationReturningVisitor(Context c, String visitor, String visitorId) {

		// The id comes from visitorId, so repeated returns of the same visitor update one
		// notification.
		int notificationId = Util.getUniqueInt(visitorId);
		
		Logger.i("sendNotificationReturningVisitor: visitor: %s, notificationId: %s", visitor, notificationId);

		String txt = String.format(InstacApp.getApplication().getResources().getString(R.string.visitor_is_back),
				visitor);
		Notification noti = getNotificationWithOptions(c, "", visitorId, txt, notificationId);
		NotificationManager notifyMgr =((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE));

		notifyMgr.notify(notificationId, noti);
	}

	public boolean isLocationManagerSetUp() {
		return isLocationManagerSetUp;
	}

	public void setLocationManagerSetUp(boolean isLocationManagerSetUp) {
		this.isLocationManagerSetUp = isLocationManagerSetUp;
	}

	/**
	 * A null argument reads pref_server, falling back to a built-in host; a non-null one is saved
	 * first so later null calls reuse it. Either way the facade receives the host with
	 * Constants.SSL_PORT.
	 */
	public void setServerInfo(String serverInfo) {
		if (serverInfo == null) {
			serverInfo =  PreferenceManager.getDefaultSharedPreferences(_application)
					.getString("pref_server", "prod.vendor.example");
		} else {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(
					"pref_server", serverInfo).commit();
		}
		JFacade.getInstance().setServerInfo(serverInfo, Constants.SSL_PORT, true);
	}

	/**
	 * Returns a string such as "main (id): 1 (priority): 5 (group): main", or an empty string for
	 * a null thread; the group name is left out when the thread has no group.
	 */
	public static String getThreadSignature(Thread t) {
		String s = "";
		if (t != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(t.getName());
			sb.append(" (id): ");
			sb.append(t.getId());
			sb.append(" (priority): ");
			sb.append(t.getPriority());
			sb.append(" (group): ");
			if (t.getThreadGroup() != null) {
				sb.append(t.getThreadGroup().getName());
			}
			s = sb.toString();
		}
		return s;
	}

	public Intent getLastGcmIntent() {
		return mLastGcmIntent;
	}

	public void setLastGcmIntent(Intent mLastGcmIntent) {
		this.mLastGcmIntent = mLastGcmIntent;
	}

	/**
	 * If the package lookup fails, targetSdkVersion keeps its default of 0.
	 */
	public void initTargetVersion() {
		try {
			PackageInfo	pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			ApplicationInfo targetInfo = pInfo.applicationInfo;
			targetSdkVersion = targetInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(Log.getStackTraceString(e));
		}
	}
	
}
