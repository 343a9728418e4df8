/*
 * Hosts the in-call screen. On creation it sets up the shared EGL base, registers for proxy
 * events, makes the window full-screen and visible over the lock screen, and places one
 * InCallFragment built from the intent's call id, endpoint id and flag. RTC events reach the
 * fragment through onRTCEvent, and the fragment drives the activity back through the
 * InCallInterface callbacks for hang-up, disconnect, chat and finishing. isInitNotFinish marks an
 * exit where setup failed or the caller hung up: finish then keeps the EGL base, and onDestroy
 * skips closing the audio and the disconnect toast.
 */
package com.velrebex.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrebex.core.InstacApp;
import com.velrebex.core.ListenerProxy;
import com.velrebex.core.R;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JVisitorPIIRequirements;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.managers.VideoCallsManager;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.PeerConnectionClient;

public class InCallActivity extends BaseActivity implements ListenerProxy.ProxyEventsListner, InCallFragment.InCallInterface {
	/**
	 * Once set to true, this class never sets it back to false.
	 */
	private boolean isInitNotFinish = false;
	private InCallFragment mInCallFragment;

	@Override
	public void handleCallerHungUp(String callId) {
		// Has to be set before finish, which reads it.
		isInitNotFinish = true;
		InstacApp.getApplication().getVcManager().handleCallerHungUp(callId);
		finish();
	}

	@Override
	public void disconnect(String callId, boolean sendBye, int endpoint) {
		InstacApp.getApplication().getVcManager().disconnect(callId, sendBye, endpoint);
		// Dismisses any email or phone dialog that is showing, together with the call.
		if (mEmailPhoneDialog != null && mEmailPhoneDialog.isShowing()) {
			mEmailPhoneDialog.dismiss();
		}
	}

	@Override
	public void gaugeStateChanged(final int gaugeState) {
		// Receivers read the level from the "gaugeState" extra of this local broadcast.
		Intent qualityGaugeIntent = new Intent("video_quality_gauge_broadcast");
		qualityGaugeIntent.putExtra("gaugeState", gaugeState);
		InstacApp.getApplication().getLocalBroadcastManager().sendBroadcast(qualityGaugeIntent);
	}

	@Override
	public void goBackWithIntent(boolean logout) {
		Intent it = new Intent(InstacApp.getApplication().getApplicationContext(), LoginActivity.class);
		if (logout) {
			// On logout the login screen starts in a fresh task, and this task is cleared.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(it);
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}

	@Override
	public void openChatWith(String id, String alert) {
		openChat(id, alert);
	}

	@Override
	public void onNewMessageSnackbar (String id) {
		showChatSnackbar(id);
	}

	@Override
	public void onNewMessageNotification() {
		InstacApp.sendNotification(this, getResources().getString(R.string.new_message));
	}

	@Override
	public void removeInCallFragment() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before anything else; finish releases it unless isInitNotFinish is set.
		PeerConnectionClient.createRootEglBase();

		// An intent carrying source bounds goes back to the login screen instead.
		if (getIntent().getSourceBounds() != null) {
			goBackWithIntent(true);
			finish();
		}

		// Registers this activity for proxy events; onDestroy removes it again.
		initProxy(this);

		initUI();
		handlePii();

		// Reuses the new-intent path so that the first intent builds the fragment the same way
		// later ones would.
		onNewIntent(getIntent());
	}

	/**
	 * For prospects only, shows the PII dialog after the server's presentationDelay in seconds, so
	 * 5 becomes 5000 ms; a missing requirement or a zero delay shows nothing.
	 */
	private void handlePii() {
		boolean isProspect = InstacApp.getApplication().isProspect();
		if (isProspect) {
			long delay = 0;

			JVisitorPIIRequirements requirement = JFacade.getInstance().getRestManager().getVisitorPIIRequirements();
			if (requirement != null) {
				delay = requirement.presentationDelay() * 1000;
			}

			if (delay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checked when the delay ends, because the activity may no longer be
						// running by then.
						if (isRunning) {
							boolean isShowing = mEmailPhoneDialog != null && mEmailPhoneDialog.isShowing();
							DialogUtil.pii(InCallActivity.this, null, false, true, true, isShowing);
						}
					}
				}, delay);
			}
		}
	}

	private void initUI() {
		Logger.i("initUI");
		VideoCallsManager videoCallsManager = InstacApp.getApplication().getVcManager();
		// Without a VCM the call can't proceed, so the user goes back to login and finish keeps
		// the EGL base.
		if (videoCallsManager == null) {
			isInitNotFinish = true;

			goBackWithIntent(true);
			finish();
		} else {
			// Android requires window features to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			setContentView(R.layout.activity_in_call);
			// Installs a process-wide handler for uncaught exceptions on threads that have none of
			// their own.
			Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.i("logIntent: %s", intent);
		// Stores the intent so that showInCallFragment reads the latest extras.
		setIntent(intent);

		showInCallFragment();
	}

	private void showInCallFragment() {
		Logger.i("show InCallFragment");
		if (!isFinishing()) {
			// Only the first intent builds the fragment; later intents are logged and stored but
			// don't replace it.
			if (mInCallFragment == null) {
				String callId = getIntent().getStringExtra("call-id-argument");
				// Missing extras default to endpoint 0 and a false flag.
				int endpId = getIntent().getIntExtra("endpoint-id-argument", 0);
				boolean isSSFlag = getIntent().getBooleanExtra("ss-flag-argument", false);
				mInCallFragment = InCallFragment.newInstance(callId, endpId, isSSFlag);
				bringToFront();
			}
		}
	}

	private void bringToFront() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
		// replace removes whatever fragment is already in the container.
		mFragmentTransaction.replace(R.id.fragment_container, mInCallFragment);
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	@Override
	public void onPause() {
		super.onPause();

		InstacApp.getApplication().isInCallActivityResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Application-wide flag that tracks whether this screen is in the foreground; onPause
		// clears it.
		InstacApp.getApplication().isInCallActivityResumed = true;
		isStarted = true;
	}

	@Override
	public void finish() {
		Logger.i("finish lifecycle StackTrace: %s", Util.toString(Thread.currentThread().getStackTrace()));
		if (!isInitNotFinish) {
			PeerConnectionClient.releaseRootEglBase();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (InstacApp.getApplication().getListenerProxy() != null) {
			InstacApp.getApplication().getListenerProxy().removeProxyEventsListner(this);
		}
		if (isInitNotFinish) {
			super.onDestroy();
		} else {
			isStarted = false;
			// Normal teardown closes the call audio and shows a toast when the call needs
			// restoring or the network is down.
			InstacApp.getApplication().getVcManager().closeAudio();

			if (InstacApp.getApplication().getVcManager().needsToRestoreCall || !NetworkManager.isNetworkConnected(this)) {
				Toast.makeText(this, R.string.disconnected, Toast.LENGTH_LONG).show();
			}

			super.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	@Override
	public void onAttachedToWindow() {
		// Lets the call screen appear over the lock screen, dismiss the keyguard and wake the
		// display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onAttachedToWindow();
	}

	protected void openChat(String id, String alert) {
		// Opens the chat by way of LoginActivity, passing the user id and message as extras.
		isStarted = false;
		Intent it = new Intent(InstacApp.getApplication().getApplicationContext(), LoginActivity.class);
		it.putExtra("open_chat_for_user_id", id);
		it.putExtra("EXTRA_MSG", alert);
		startActivity(it);
	}

	@Override
	public void onRTCEvent(JRTCEvent event) {
		super.onRTCEvent(event);
		// Events that arrive before the fragment exists are handled only by the base class.
		if (mInCallFragment != null) {
			mInCallFragment.onResponse(event.getErrorDescription(), event);
		}
	}

	@Override
	public void onBackPressed() {
		// If there is no fragment, or the fragment returns true, the user goes back to login
		// without the logout flags.
		if (mInCallFragment == null || mInCallFragment.onBackPressed()) {
			goBackWithIntent(false);
		}
	}
}
