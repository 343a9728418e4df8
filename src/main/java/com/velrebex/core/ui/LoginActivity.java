/*
 * Runs the app's main screen. It sets up crash reporting, binds the background service, waits for
 * the native core to load and sets the server address. It then picks the first fragment: an
 * incoming call, a welcome screen driven by a link, the logged-in home screen or the login
 * chooser. As a proxy events listener it receives REST and RTC events from JFacade and routes them
 * to the current fragments, the drawer header, the call wrap-up queue and the server-defined
 * geofence locations. Notification intents fill the fields extraCallId, callbackVideo,
 * autoAcceptChat and openChatWith, which are used later, mostly after the communication channel
 * event runs checkPendingActions.
 */
package com.velrebex.core.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.maps.model.LatLng;
import com.velrebex.core.Constants;
import com.velrebex.core.InstacApp;
import com.velrebex.core.ListenerProxy;
import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;
import com.velrebex.core.interfaces.RTCResponseHandlerInterface;
import com.velrebex.core.interfaces.RestResponseHandlerInterface;
import com.velrebex.core.jni.CallWrapType;
import com.velrebex.core.jni.JAccountLocation;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JCallArgs;
import com.velrebex.core.jni.JCallWrap;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.jni.JRestManager;
import com.velrebex.core.jni.JVisitor;
import com.velrebex.core.jni.VecAccountLocationPtrT;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.managers.TimeBasedAvailabilityManager;
import com.velrebex.core.managers.VideoCallsManager;
import com.velrebex.core.push.InstanceIDService;
import com.velrebex.core.ui.adapter.MenuAdapter;
import com.velrebex.core.util.AppExceptionHandler;
import com.velrebex.core.util.CallUtil;
import com.velrebex.core.util.CameraUtil;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.MenuUtil;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.Reachability;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.CallArguments;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        ListenerProxy.ProxyEventsListner {
    /**
     * These are the query parameter names read from a VIEW intent's URI in
     * manageIncomingIntentForURL. When shortUrl is present, it takes priority over the URI path.
     */
    private static final String AGENT_URL_CONST = "agentUrl";
    private static final String SHORT_URL_CONST = "shortUrl";
    /**
     * Set in onResume from the "open_chat_for_user_id" extra. onBackPressed uses it to return to
     * an accepted video call with that visitor and then clears it.
     */
    private String mUserOnCallId;
    private TextView mDrawerNameText;
    private TextView mDrawerEmailText;
    private View mDrawerProgressContainer;
    private View mDrawerInfoContainer;
    private ImageView mDrawerAvatarImage;
    /**
     * Call id taken from a notification intent's "id" extra. After an auto accept or reject in
     * onRTCEvent it is cleared together with autoAcceptChat.
     */
    private String extraCallId;
    /**
     * Three states. null means no callback is pending. true means call back with video. false
     * means call back by chat, either because it was requested or because video was blocked by a
     * phone call or an active video call. checkPendingActions resets it to null.
     */
    private Boolean callbackVideo;
    /**
     * null means no decision is pending. true means accept, and false means reject, the next
     * incoming chat request whose id equals extraCallId.
     */
    private Boolean autoAcceptChat;
    /**
     * Participant id whose chat should be opened. It is cleared by checkPendingActions, or by
     * setChatIsOpenWith once that chat is shown.
     */
    private String openChatWith;
    /**
     * Registered in onStart and unregistered in onStop, so geofence transitions are handled only
     * while the activity is started. A missing "geofenceTransition" extra reads as 0. The
     * transition code and the triggering geofence ids are passed unchanged to LocationManager.
     */
    private BroadcastReceiver mReceiverGeofence = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                int geofenceTransition = intent.getExtras().getInt("geofenceTransition");
                ArrayList<String> triggeringGeofencesString = intent.getExtras()
                        .getStringArrayList("triggeringGeofences");
                LocationManager.getInstance(LoginActivity.this).geofenceActivity(
                        geofenceTransition, triggeringGeofencesString);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up Crashlytics
        CrashlyticsListener listener = new CrashlyticsListener() {
            @Override
            public void crashlyticsDidDetectCrashDuringPreviousExecution() {
                reportProblem(LoginActivity.this, false, false, null);
            }
        };

        CrashlyticsCore core = new CrashlyticsCore.Builder().listener(listener)
                .build();

        // The Java crash kit is built around the custom core so that the listener above is
        // attached. The NDK kit adds native crash capture for the JNI layer.
        Fabric.with(this, new Crashlytics.Builder().core(core).build(),
                new CrashlyticsNdk(), new Crashlytics());

        // If an earlier report upload failed, it is retried here, before any UI is built.
        checkForFailedUpload();

        IntentFilter mFilter = new IntentFilter(
                "com.softavail.instac.broadcast.action.BINDED");

        // The service binding and the connectivity registration must start before handleInit,
        // which spins until the application reports itself active and the core is loaded.
        InstacApp.getApplication().bind2Service(true);

        InstacApp.getApplication().registerForNetworkConectivity();

        logIntent(getIntent());

        // Computed once, so that the wake-up below and the branch after setContentView make the
        // same decision for this launch.
        boolean incomingCallIntent = isIncomingCallIntent(getIntent());

        if (incomingCallIntent) {
            wakeUp();
        }

        // Parses notification actions into the pending fields before any fragment is chosen. They
        // are acted on later, when the communication channel is established.
        checkIntentAction(getIntent());

        setContentView(R.layout.home);
        AppExceptionHandler.getInterfaces().Init(this);
        Reachability.getInterfaces().init(this);

        initUi();

        // force use options menu !!!
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }

        // Incoming call launch. There is no splash and handleInit runs right away on the main
        // thread, blocking until the core is ready. The IncomingCallFragment itself is shown by
        // onResume from the same intent's extras.
        if (incomingCallIntent) {
            Intent intent = getIntent();

            handleInit();

            String deviceId = null;
            deviceId = InstacApp.deviceId();

            // Must follow handleInit, because the RTC manager is only usable after the core has
            // loaded.
            JFacade.getInstance().getRTCManager().setDeviceInfo(deviceId);
            // Lets getParcelableExtra in onResume unmarshal the app's CallArguments class from
            // this intent's extras.
            intent.setExtrasClassLoader(LoginActivity.class.getClassLoader());

        } else {
            Logger.i("intent: action: %s", getIntent().getAction());

            // Normal launch. The splash shows first, and 1500 ms later handleInit (still on the
            // main thread) and the choice of start screen run.
            SplashFragment fragment = new SplashFragment();
            showFragment(fragment);

            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    handleInit();

                    String deviceId = null;

                    deviceId = InstacApp.deviceId();

                    JFacade.getInstance().getRTCManager()
                            .setDeviceInfo(deviceId);

                    // If an incoming call screen appeared during the delay, it is left in place
                    // and no start fragment is shown.
                    if (!(mCurrentFragment instanceof IncomingCallFragment)
                            && !(getCurrentFragment() instanceof IncomingCallFragment)) {

                        // A link that names an agent takes priority over the logged-in and login
                        // screens.
                        boolean isURIForShortName = manageIncomingIntentForURL(getIntent());
                        if (!isURIForShortName) {
                            if (JFacade.getInstance().getRestManager()
                                    .isLogged()) {
                                setIsLoggedIn(true);
                                VanityFragment fragment = new VanityFragment();
                                showFragment(fragment);
                                // mPd is the progress dialog created in initUi. It is dismissed
                                // once the logged-in home screen is shown.
                                mPd.cancel();
                            } else {

                                // The auto-login flag comes from the "pref_should_autologin"
                                // preference and defaults to false.
                                if (pref.getBoolean("pref_should_autologin",
                                        false)) {

                                    CollapsingChooserFragment fragment = new CollapsingChooserFragment();
                                    fragment.setShouldAutoLogin(true);
                                    showFragment(fragment);

                                } else {
                                    CollapsingChooserFragment fragment = new CollapsingChooserFragment();
                                    showFragment(fragment);
                                }
                            }
                        }
                    }
                }
            }, 1500);
        }
    }

    /**
     * True only when all of these hold: the "extra_incoming_call" extra is non-empty, the intent
     * was not relaunched from recents, it carries no source bounds, and neither mCurrentFragment
     * nor the container's fragment is already an IncomingCallFragment. For example, an intent with
     * the extra set to "" or launched from history yields false. Callers remove the extra after
     * use, so a consumed intent yields false from then on.
     */
    protected boolean isIncomingCallIntent(Intent _intent) {
        return _intent.getStringExtra("extra_incoming_call") != null && !_intent.getStringExtra("extra_incoming_call").isEmpty() && (_intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && _intent.getSourceBounds() == null && !(mCurrentFragment instanceof IncomingCallFragment) && !(getCurrentFragment() instanceof IncomingCallFragment);
    }

    /**
     * Only records intent state; nothing is shown here. A "callback" action needs an "id" extra
     * (see handleCallBackIntent). The chat accept and reject actions are compared
     * case-sensitively, while the other actions are matched ignoring case.
     */
    private void checkIntentAction(Intent _i) {
        if (_i != null && _i.getAction() != null) {
            String action = _i.getAction();
            if ("ACTION_CALL_WRAP_UP".equalsIgnoreCase(action)) {
            } else if ("ACTION_CALL_BACK".equalsIgnoreCase(action)) {
                // Video callback is allowed only when no phone call is off hook and no video call
                // is recorded as the last call. Otherwise it falls back to chat, after an alert or
                // a snackbar explains why.
                if (handleCallBackIntent(_i)) {
                    if (CallUtil.isCallOffHook(this)) {
                        showCallOffHookAlert();
                        callbackVideo = false;
                    } else if (InstacApp.getApplication().getVcManager().getLastCallId() != null) {
                        showBigSnackbar(getString(R.string.you_are_currently_in_video_call));
                        callbackVideo = false;
                    } else {
                        callbackVideo = true;
                    }
                }
            } else if ("ACTION_CALL_BACK_CHAT".equalsIgnoreCase(action)) {
                if (handleCallBackIntent(_i)) {
                    callbackVideo = false;
                }
            } else {
                // For any other action that has an id, only extraCallId is set. autoAcceptChat
                // changes just for the chat accept and reject actions, and openChatWith is set
                // only on accept when the extra is present.
                if (_i.hasExtra("id")) {
                    extraCallId = _i.getStringExtra("id");
                    if (_i.getAction().equals("ACTION_CHAT_ACCEPT")) {
                        autoAcceptChat = true;
                        if (_i.hasExtra("EXTRA_OPEN_CHAT_WITH")) {
                            openChatWith = _i
                                    .getStringExtra("EXTRA_OPEN_CHAT_WITH");
                        }
                    } else if (_i.getAction().equals("ACTION_CHAT_REJECT")) {
                        autoAcceptChat = false;
                    }
                }
            }
        }
    }

    /**
     * The "id" extra is removed before the lookup, so the same intent delivered again does not
     * reopen the wrap-up. If the id has no matching wrap-up, only a warning is logged.
     */
    private void handleCallWrapupIntent(Intent _intent) {
        if ("ACTION_CALL_WRAP_UP".equalsIgnoreCase(_intent.getAction())) {
            if (_intent.hasExtra("id")) {
                String callId = _intent.getStringExtra("id");
                if (callId != null) {
                    _intent.removeExtra("id");
                    JCallWrap callWrap = JFacade.getInstance().getRestManager()
                            .findCallWrapWithId(callId);
                    if (callWrap == null) {
                        Logger.logW("[call-wrapup] CallWrap not found");
                    } else {
                        wakeUp();
                        CallWrapUpSelectFragment fr = new CallWrapUpSelectFragment();
                        fr.setData(callWrap);
                        showFragmentAndAddToBackstack(fr);
                    }
                }
            }
        }
    }

    /**
     * Brings back the calling screen for a ringing outgoing call, but only when this device placed
     * the call. Called after the communication channel is established.
     */
    protected void checkPendingOutgoingCall() {
        JCall ringingCall = VideoCallsManager.getRingingCall();
        if (ringingCall != null
                && ringingCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
            if (ringingCall.isConnectedToThisDevice()) {
                showCallingFragment(ringingCall.callId());
            }
        }
    }

    /**
     * Runs only when no chat, incoming call or calling screen is current and no call is recorded
     * as active. The next pending wrap-up is shown unless the current fragment is an
     * AutoSaveableFragment already holding that wrap-up's call id. For example, if the form for
     * call "c1" is open and the next wrap-up is "c1", nothing changes; if the next is "c2", the
     * screen switches.
     */
    protected void checkPendingCallWrapUp() {
        if (!(mCurrentFragment instanceof ChatFragment)
                && !(mCurrentFragment instanceof IncomingCallFragment)
                && !(mCurrentFragment instanceof CallingFragment)
                && InstacApp.getApplication().getVcManager().getLastCallId() == null) {
            JCallWrap callWrapNext = JFacade.getInstance().getRestManager()
                    .findNextCallWrap();
            if (callWrapNext != null
                    && (!(mCurrentFragment instanceof AutoSaveableFragment) || !callWrapNext
                            .callId().equals(
                                    ((AutoSaveableFragment) mCurrentFragment)
                                            .getCallId()))) {
                wakeUp();
                showCallWrapFragment(callWrapNext);
            }
        }
    }

    /**
     * Any open wrap-up form or select fragment is saved and closed first, so that only one wrap-up
     * is edited at a time and earlier input is kept. A fresh select fragment for the given wrap-up
     * is then pushed onto the back stack.
     */
    private void showCallWrapFragment(JCallWrap callWrap) {
        BaseAppFragment addedCallWrap = getFragment(CallWrapUpFormFragment.class
                .getName());
        Logger.logD("[call-wrapup] already added (form): "
                + (addedCallWrap != null));
        if (addedCallWrap != null) {
            ((CallWrapUpFormFragment) addedCallWrap).saveAndClose();
        }

        addedCallWrap = getFragment(CallWrapUpSelectFragment.class.getName());
        if (addedCallWrap != null) {
            ((CallWrapUpSelectFragment) addedCallWrap).saveAndClose();
            Logger.logD("[call-wrapup] already added");
        }

        CallWrapUpSelectFragment callWrapUp = new CallWrapUpSelectFragment();
        callWrapUp.setData(callWrap);
        showFragmentAndAddToBackstack(callWrapUp);
    }

    /**
     * Returns true only if the intent has an "id" extra. That extra is removed so that a later
     * delivery of the same intent is not handled twice. openChatWith is overwritten even when the
     * extra is absent, which sets it to null.
     */
    private boolean handleCallBackIntent(Intent _i) {
        boolean result = false;
        extraCallId = _i.getStringExtra("id");
        if (extraCallId != null) {
            openChatWith = _i.getStringExtra("EXTRA_OPEN_CHAT_WITH");
            _i.removeExtra("id");
            result = true;
        }
        return result;
    }

    private void logIntent(Intent intent) {
        Logger.i("logIntent: %s", intent);
    }

    /**
     * These flags let the window appear over the lock screen, turn the screen on and keep it on
     * while a call or wrap-up needs attention.
     */
    @SuppressWarnings("deprecation")
    private void wakeUp() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Clears the lock screen and keep-screen-on flags set by wakeUp. FLAG_TURN_SCREEN_ON is not
     * cleared here.
     */
    @SuppressWarnings("deprecation")
    private void clearWakeUp() {
        getWindow()
                .clearFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The failed-upload flag and the user-initiated flag are read from preferences. The second
     * argument true marks the report as a retry of a failed upload.
     */
    private void checkForFailedUpload() {
        if (pref.getBoolean("PREF_UPLOAD_FAILED", false)) {
            reportProblem(this, pref.getBoolean("PREF_UPLOAD_FROM_USER", false),
                    true, null);
        }
    }

    /**
     * Reads the fragment actually sitting in the R.id.fragment container. This can differ from the
     * tracked mCurrentFragment, which is why callers often check both. If mFragmentManager is not
     * set yet, the support fragment manager is used instead.
     */
    private Fragment getCurrentFragment() {
        final FragmentManager fm = mFragmentManager != null ? mFragmentManager
                : getSupportFragmentManager();
        return fm != null ? fm.findFragmentById(R.id.fragment) : null;
    }

    /**
     * Polls every 10 ms until the application is active and mCoreLoaded is set. Both callers run
     * it on the main thread, so the UI is blocked until then, and it does not return if those
     * conditions never become true. An interrupt only prints a stack trace and the loop continues.
     */
    private void handleInit() {
        while (!InstacApp.getApplication().isActive() || !mCoreLoaded) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Registers this activity for proxy events. That has to happen before the server info is
        // set so that the resulting events are delivered.
        initProxy(this);
        // manage read from prefs
        if (InstacApp.getApplication().isProspect()) {
            JFacade.getInstance().setServerInfo("prod.service.example", Constants.SSL_PORT,
                    true);
        } else {
            String host = pref.getString("pref_server", "prod.service.example");
            JFacade.getInstance().setServerInfo(host, Constants.SSL_PORT, true);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Unregistering from the proxy stops REST and RTC events from reaching a destroyed activity
     * and its released views.
     */
    @Override
    protected void onDestroy() {
        LocationManager.getInstance(this).stopGoogleLocationClient();
        super.onDestroy();
        if (InstacApp.getApplication().getListenerProxy() != null) {
            InstacApp.getApplication().getListenerProxy()
                    .removeProxyEventsListner(this);
        }
    }

    /**
     * Binds the drawer, its header, the menu adapter and the progress dialog, and on tablets also
     * the two-pane title and content views. The header is inflated only when the list has none, so
     * if initUi runs again it does not add a duplicate header and keeps the containers found the
     * first time.
     */
    protected void initUi() {

        setContentView(findViewById(R.id.content_frame));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.right_drawer);
        mDrawerList.setOnItemClickListener(this);
        if (mDrawerList.getHeaderViewsCount() == 0) {
            View drawerHeader = LayoutInflater.from(this).inflate(
                    R.layout.drawer_header, null, false);
            mDrawerList.addHeaderView(drawerHeader);
            mDrawerProgressContainer = drawerHeader
                    .findViewById(R.id.progressDrawerContainer);
            mDrawerInfoContainer = drawerHeader
                    .findViewById(R.id.infoDrawerContainer);
        }

        mMenuAdapter = new MenuAdapter(this);

        mDrawerList.setAdapter(mMenuAdapter);

        mDrawerAvatarImage = (ImageView) mDrawerInfoContainer
                .findViewById(R.id.avatarDrawerImage);
        mDrawerAvatarImage.setVisibility(View.VISIBLE);
        mDrawerNameText = (TextView) mDrawerInfoContainer
                .findViewById(R.id.nameDrawerText);
        mDrawerEmailText = (TextView) mDrawerInfoContainer
                .findViewById(R.id.emailDrawerText);

        // Fills the drawer header for the current login state right away. REST events call this
        // again later.
        manageAccountInfo();

        // The dialog cannot be cancelled by the user. It is dismissed in code, either when the
        // logged-in home screen is shown or when the communication channel is established.
        mPd = new ProgressDialog(this);
        mPd.setMessage(getString(R.string.please_wait));
        mPd.setCancelable(false);

        if (isTablet) {
            mLeftTitleLayout = (LinearLayout) this
                    .findViewById(R.id.leftFragmentTitle);
            mRightTitleLayout = (LinearLayout) this
                    .findViewById(R.id.rightFragmentTitle);
            mLeftContent = (RelativeLayout) findViewById(R.id.left_drawer);
            mRightContent = (FrameLayout) findViewById(R.id.fragment);
        }
    }

    /**
     * Header states: not logged in shows the progress view; logged in but not an agent hides both
     * views; an agent without account info yet shows the progress view; an agent with account info
     * shows name, email and avatar. For example, first and last names both empty give " ", which
     * trims to empty, so the localized "agent" label is shown instead. Nothing happens before
     * initUi has found both containers.
     */
    public void manageAccountInfo() {
        if (mDrawerInfoContainer != null && mDrawerProgressContainer != null) {
            if (JFacade.getInstance().getRestManager().isLogged()) {

                if (JFacade.getInstance().getRTCManager().isAgent()) {

                    if (JFacade.getInstance().getRestManager()
                            .getAccountInfo() != null) {

                        String email = JFacade.getInstance().getRestManager()
                                .getAccountInfo().getEmail();

                        String agentName = JFacade.getInstance()
                                .getRestManager().getAccountInfo()
                                .getFirstName()
                                + " "
                                + JFacade.getInstance().getRestManager()
                                        .getAccountInfo().getLastName();

                        if (agentName.trim().length() == 0) {
                            agentName = getResources()
                                    .getString(R.string.agent);
                        }

                        mDrawerProgressContainer.setVisibility(View.GONE);
                        mDrawerInfoContainer.setVisibility(View.VISIBLE);
                        mDrawerNameText.setText(agentName);
                        mDrawerEmailText.setText(email);

                        String base64 = JFacade.getInstance().getRestManager()
                                .getAccountInfo().getAvatar();

                        // The avatar is a base64 string. If decoding fails, the placeholder image
                        // is shown. A null avatar leaves whatever image was already set.
                        if (base64 != null) {
                            Bitmap bmp = CameraUtil
                                    .decodeBitmapFromString(base64);
                            if (bmp != null) {
                                mDrawerAvatarImage.setImageBitmap(bmp);
                            } else {
                                mDrawerAvatarImage
                                        .setImageResource(R.drawable.no_avatar);
                            }
                        }

                        // Tapping the avatar closes the left drawer if it is open and then opens
                        // the user's own info screen.
                        mDrawerAvatarImage
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        if (mDrawerLayout != null
                                                && mDrawerLayout
                                                        .isDrawerOpen(Gravity.LEFT)) {
                                            mDrawerLayout
                                                    .closeDrawer(Gravity.LEFT);
                                        }
                                        showMyInfo();
                                    }
                                });
                    } else {
                        mDrawerProgressContainer.setVisibility(View.VISIBLE);
                        mDrawerInfoContainer.setVisibility(View.GONE);
                    }
                } else {
                    mDrawerProgressContainer.setVisibility(View.GONE);
                    mDrawerInfoContainer.setVisibility(View.GONE);
                }
            } else {
                mDrawerProgressContainer.setVisibility(View.VISIBLE);
                mDrawerInfoContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles only VIEW intents with data. Returns true when an agent name was found, so the
     * caller skips its default start screen. Name rules: the shortUrl parameter wins, so
     * "?shortUrl=abc&agentUrl=bob" gives "abc/bob" and "?shortUrl=abc" gives "abc/". Otherwise the
     * first one or two path segments are used, so "/abc/bob/x" gives "abc/bob". Names containing
     * "utm_source=" or "utm_medium=" are not treated as agent links.
     */
    private boolean manageIncomingIntentForURL(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            Uri uriData = intent.getData();
            Logger.i("IncomingIntent: Action: %s Data: %s", action, uriData);
            if (Intent.ACTION_VIEW.equals(action) && uriData != null) {
                String agentShortName = "";

                String shortURL = uriData.getQueryParameter(SHORT_URL_CONST);
                String agentURL = uriData.getQueryParameter(AGENT_URL_CONST);

                if (shortURL != null && shortURL.trim().length() > 0) {
                    agentShortName = shortURL
                            + "/"
                            + ((agentURL != null && agentURL.trim().length() > 0) ? agentURL
                                    : "");
                } else {
                    List<String> pathSegments = uriData.getPathSegments();
                    if (pathSegments != null && pathSegments.size() > 0) {
                        agentShortName = pathSegments.get(0);
                        if (pathSegments.size() > 1) {
                            agentShortName += "/" + pathSegments.get(1);
                        }
                    }

                }

                if (agentShortName != null && agentShortName.length() > 0
                        && !agentShortName.contains("utm_source=")
                        && !agentShortName.contains("utm_medium=")) {

                    // A logged-in user in an active video call is asked to confirm first.
                    // Otherwise the user is logged out before the welcome screen opens with the
                    // agent name.
                    if (isIsLoggedIn()) {
                        if (JFacade.getInstance().getRTCManager()
                                .hasActiveVideoCall()) {
                            showIncomingURLAlert(agentShortName);
                        } else {
                            logoutAction(false, false);

                            showWelcomeFragmentWithAgentName(agentShortName);
                        }

                    } else {
                        showWelcomeFragmentWithAgentName(agentShortName);
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * callId must not be null, since equals is called on it. The fragment is removed only if the
     * current CallingFragment belongs to that call. The removal is posted to the main looper so
     * this method can be called from event threads.
     */
    public void removeCallingFragmentForCallId(String callId) {
        if (mCurrentFragment instanceof CallingFragment) {
            final CallingFragment callingFragment = (CallingFragment) mCurrentFragment;
            if (callId.equals(callingFragment.getCallId())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        removeOnlyLastFromBackstack(false);
                    }
                });
            }
        }
    }

    /**
     * If removing the incoming call screen leaves the back stack empty, the activity finishes.
     * This happens when it was started only to show the call.
     */
    public void removeIncallFragment() {
        Logger.logD("IncomingCall screen: remove - mCurrentFragment: "
                + mCurrentFragment + " Stack.size: " + mFragmentStack.size());
        if (mCurrentFragment instanceof IncomingCallFragment) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeOnlyLastFromBackstack(false);
                    if (!hasBackStack()) {
                        finish();
                    }
                }
            });
        }
    }

    public void removeCallingFragment() {
        if (mCurrentFragment instanceof CallingFragment) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeOnlyLastFromBackstack(false);
                }
            });
        }
    }

    private void showWelcomeFragmentWithAgentName(String agentShortName) {
        CollapsingChooserFragment fragment = new CollapsingChooserFragment();
        fragment.setAgentName(agentShortName);
        fragment.setShouldAutoLogin(false);
        showFragment(fragment);
    }

    /**
     * Yes broadcasts "remote_disconnect" to end the video call, logs out and opens the welcome
     * screen for the agent. No only dismisses the dialog, leaving the call and session unchanged.
     */
    private void showIncomingURLAlert(final String agentShortName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_disconnect_video_call));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("remote_disconnect");
                        intent.putExtra("emptyExtra", 1);
                        sendBroadcast(intent);
                        logoutAction(false, true);
                        showWelcomeFragmentWithAgentName(agentShortName);
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Handles REST events. Login, anonymous login and logout update the Crashlytics keys and, for
     * agents, the time-based availability manager. After that, events are forwarded to the current
     * fragments, and broker and call wrap-up results are processed.
     */
    @Override
    public void onRestEvent(JRestEvent ev) {
        super.onRestEvent(ev);

        if (!isFinishing()) {
            if ((ev.getAction() == JRestEvent.Action.ActionAnonymousLogin)
                    || (ev.getAction() == JRestEvent.Action.ActionLogin)
                    || (ev.getAction() == JRestEvent.Action.ActionLogout)) {

                // An anonymous login is never treated as an agent, so no email is sent to
                // Crashlytics for it. is_signed becomes false only on logout.
                boolean isAgent = false;
                if (ev.getAction() != JRestEvent.Action.ActionAnonymousLogin) {
                    isAgent = JFacade.getInstance().getRTCManager().isAgent();
                }
                String email = null;
                if (isAgent && JFacade.getInstance().getRestManager() != null
                        && JFacade.getInstance().getRestManager().getAccountInfo() != null) {
                    email = JFacade.getInstance().getRestManager()
                            .getAccountInfo().getEmail();
                }
                setCrashlytics(email, isAgent, ev.getAction() != JRestEvent.Action.ActionLogout);

                // On logout an agent's time-based availability is reset. On any login its schedule
                // settings are checked again.
                if (isAgent) {
                    if (ev.getAction() == JRestEvent.Action.ActionLogout) {
                        TimeBasedAvailabilityManager
                                .getInstance(getApplicationContext()).reset();
                    } else {
                        TimeBasedAvailabilityManager
                                .getInstance(getApplicationContext())
                                .checkSettings();
                    }
                }
            }
        }

        if (ev.getType() == JRestEvent.Type.PropertiesChanged) {
        } else if (ev.getType() == JRestEvent.Type.ActionCompletion) {

            // After a successful signup or login, the push token is sent to the server. The menu
            // and drawer header are then refreshed on the main looper, since they touch views.
            if (ErrorCodeUtil.checkError(ev.getErrorCode()) == 0
                    && (ev.getAction() == JRestEvent.Action.ActionSignup || ev
                            .getAction() == JRestEvent.Action.ActionLogin)) {
                InstanceIDService.sendToken();

                if (pref != null) {
                    String token = pref.getString("token", null);
                    Logger.i("FCM token: %s", token);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMenuAdapter != null) {
                            mMenuAdapter.notifyDataSetChanged();
                        }
                        manageAccountInfo();
                    }
                });
            }

            // Anonymous login and broker results change what the menu and header show. An open
            // MyInfoFragment also reloads its data.
            if (ErrorCodeUtil.checkError(ev.getErrorCode()) == 0
                    && (ev.getAction() == JRestEvent.Action.ActionAnonymousLogin || ev
                            .getAction() == JRestEvent.Action.ActionBroker)) {

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMenuAdapter != null) {
                            mMenuAdapter.notifyDataSetChanged();
                        }
                        manageAccountInfo();
                        if (mCurrentFragment instanceof MyInfoFragment) {
                            ((MyInfoFragment) mCurrentFragment).initData();
                        }
                    }
                });
            }
            // An error text is set only for a failed signup or login, and then isLeft is true. The
            // main fragment receives every response. The left fragment receives it too, unless
            // there is an error and both fragments implement the handler interface. So a failed
            // login reaches only the main fragment when both panes could react.
            if ((mCurrentFragment instanceof RestResponseHandlerInterface)
                    || (isTablet && (mCurrentLeftFragment instanceof RestResponseHandlerInterface))) {
                boolean isLeft = false;

                String error = null;

                if ((ErrorCodeUtil.checkError(ev.getErrorCode()) != 0)
                        && (ev.getAction() == JRestEvent.Action.ActionSignup || ev
                                .getAction() == JRestEvent.Action.ActionLogin)) {

                    error = ev.getErrorDescription();
                    if (error.equalsIgnoreCase("")) {
                        if (ev.getAction() == JRestEvent.Action.ActionSignup) {
                        }
                    }
                }

                if (error != null && !error.equals("")) {
                    isLeft = true;
                }

                if (mCurrentFragment instanceof RestResponseHandlerInterface) {
                    ((RestResponseHandlerInterface) mCurrentFragment)
                            .onResponse(error, ev);
                }
                if (!isLeft
                        || (!(mCurrentLeftFragment instanceof RestResponseHandlerInterface) || !(mCurrentFragment instanceof RestResponseHandlerInterface))) {
                    if (mCurrentLeftFragment instanceof RestResponseHandlerInterface) {
                        ((RestResponseHandlerInterface) mCurrentLeftFragment)
                                .onResponse(error, ev);
                    }
                }
            }
        }
        // A broker result rebuilds the location manager and merges in the account's server
        // locations. A submitted wrap-up is finished with error=true when checkError returns a
        // non-zero code.
        if (ev.getAction() == JRestEvent.Action.ActionBroker) {
            LocationManager.clearInstance();
            manageLocations();
        }
        else if (ev.getAction() == JRestEvent.Action.ActionSubmitCallWrap) {
            handleCallWrapupSubmitted(ErrorCodeUtil.checkError(ev.getErrorCode())
                    == 0 ? false : true);
        }
    }

    /**
     * Merges the account's server-defined locations into the LocationManager list. Server entries
     * without an id are dropped. Server entries with an id are updated in place when the server
     * sends the same id. New ids are appended, and entries the user added are not touched.
     * Geofences are then rebuilt. An empty server list leaves the list and the geofences as they
     * were after the id-less entries are removed.
     */
    private void manageLocations() {
        LocationManager lm = LocationManager.getInstance(this);
        if (lm.getUserLocations() != null
                && JFacade.getInstance().getRestManager() != null && JFacade.getInstance().getRestManager().getAccountInfo() != null) {
            if (JFacade.getInstance().getRestManager().getAccountInfo().getLocations() != null) {

                HashMap<String, UserLocation> locations = new HashMap<String, UserLocation>();

                List<UserLocation> to_remove = new ArrayList<UserLocation>();
                for (UserLocation ul : lm.getUserLocations()) {
                    if (ul.isAddedByServer()) {
                        if (ul.getId() == null) {
                            to_remove.add(ul);
                        } else {
                            locations.put(ul.getId(), ul);
                        }
                    }
                }

                Logger.i("manageLocations: to remove: %d", to_remove.size());
                // Entries are removed after the scan finishes, so the list is not changed while it
                // is being iterated.
                for (UserLocation ul : to_remove) {
                    lm.getUserLocations().remove(ul);
                }

                VecAccountLocationPtrT vecLoc = JFacade.getInstance()
                        .getRestManager().getAccountInfo().getLocations();
                if (!vecLoc.isEmpty()) {

                    Logger.i("manageLocations: to update: %d", vecLoc.size());

                    String userId = PreferencesUtil.retrieveUsername(this);

                    for (int i = 0; i < vecLoc.size(); i++) {
                        JAccountLocation al = vecLoc.get(i);

                        boolean add = !locations.containsKey(al.getId());
                        UserLocation location;
                        if (add) {
                            location = new UserLocation();
                        } else {
                            location = locations.get(al.getId());
                        }
                        location.setAddedByServer(true);
                        location.setAddress(al.getPostalAddress());
                        location.setEnforced(al.getEnforced());
                        // Latitude goes through Util.fixLatitude before the LatLng is built.
                        // Longitude is used unchanged.
                        location.setLatLng(new LatLng(Util.fixLatitude(al
                                .getLatitude()), al.getLongitude()));

                        location.setLocationName(al.getName());
                        location.setTimeMillis(System.currentTimeMillis());
                        location.setUserId(userId);
                        location.setId(al.getId());
                        if (add) {
                            lm.getUserLocations().add(location);
                            Logger.i("manageLocations: added: %s %s", location.getLocationName(),
                                    location.getLatLng().toString());
                        }
                    }
                    lm.updateGeofenceList();
                    lm.update();
                }
            }
        }
    }

    /**
     * Handles each RTC event by its action, updating the window flags, the call and chat screens
     * and the pending notification state. Afterwards it forwards the event to the current
     * fragments.
     */
    @Override
    public void onRTCEvent(final JRTCEvent _ev) {
        super.onRTCEvent(_ev);

        if (_ev.getAction() == JRTCEvent.Action.ActionHangupCall
                || _ev.getAction() == JRTCEvent.Action.ActionCallEnded
                || _ev.getAction() == JRTCEvent.Action.ActionCallAnswered) {

            // While other visitors are still ringing, the window keeps showing over the lock
            // screen. Otherwise that flag is cleared on the main thread.
            if (VideoCallsManager.hasRingingVisitors()) {

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getWindow() != null)
                            getWindow()
                                    .clearFlags(
                                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }
                });
            }
        } else if (_ev.getAction() == JRTCEvent.Action.ActionCallPickedupByOther) {
            final String callId = _ev.getCallArgs().identifier();
            if ((mCurrentFragment instanceof IncomingCallFragment)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        removeIncomingCallFragment(callId, true, false);
                    }
                });
            }
        } else if (_ev.getAction() == JRTCEvent.Action.ActionIncomingCallRequest) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getWindow() != null)
                        getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            });

            // The incoming call screen opens only if one is not already showing. Requests are
            // ignored when the call id is null, when it matches the last call and the activity is
            // not running, or when another call is active on this device. For example, a new
            // request "c2" while "c1" is in an active video call is logged and dropped.
            if (!(mCurrentFragment instanceof IncomingCallFragment)
                    && !(getCurrentFragment() instanceof IncomingCallFragment)) {

                JCallArgs args = _ev.getCallArgs();
                final String callId = args.identifier();

                String activeCall = InstacApp.getApplication().getVcManager().getLastCallId();

                Logger.d("LA ActionIncomingCallRequest - %s : %s : %s", callId, activeCall , isRunning);

                if (callId == null
                        || (callId.equals(activeCall) && !isRunning)) {
                    Logger.logD("LA ActionIncomingCallRequest - ignore: " + callId);
                    return;
                }

                JCall _call = null;
                if (activeCall != null) {
                    _call = JFacade.getInstance().getRTCManager()
                            .getCall(activeCall);
                }

                if (activeCall != null &&
                    (JFacade.getInstance().getRTCManager().hasActiveVideoCall()
                    || (_call != null
                            && _call.callState() == JCall.CallState.CallStateRinging
                            && _call.isAnsweredByMe() && _call
                            .isConnectedToThisDevice()))) {
                    Logger.logD("LA ActionIncomingCallRequest - ignore: another active video call: " + activeCall);
                    return;
                }
                showIncomingCallFragment(callId, null);

                // An open email or phone dialog is cancelled so that it does not cover the
                // incoming call screen.
                if (mEmailPhoneDialog != null && mEmailPhoneDialog.isShowing()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mEmailPhoneDialog.cancel();
                        }
                    });
                }
            }
        } else if (_ev.getAction() == JRTCEvent.Action.ActionCallConnected) {
            removeCallingFragment();
        } else if (_ev.getAction() == JRTCEvent.Action.ActionCallDidSentReject) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    checkPendingCallWrapUp();
                }
            });
        } else if (_ev.getAction() == JRTCEvent.Action.ActionChatAccepted) {

        } else if (_ev.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel) {
            // For prospects this event is passed to the main fragment here, since the generic
            // forwarding below only hands them ActionCompletion events.
            if (InstacApp.getApplication().isProspect()) {
                if (mCurrentFragment instanceof RTCResponseHandlerInterface) {
                    mCurrentFragment.onResponse(null, _ev);
                }
            }

            setCrashlytics(null, null, null, _ev.getConnectionId());

            // Once the channel exists, pending work runs on the main thread in this order:
            // intent-driven callbacks and chats, then wrap-ups, then an outgoing call still
            // ringing from this device.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mPd != null) {
                        mPd.cancel();
                    }
                    checkPendingActions(getIntent());
                    checkPendingCallWrapUp();
                    checkPendingOutgoingCall();
                }
            });
        } else if (_ev.getAction() == JRTCEvent.Action.ActionDidRequestPersonalInfo) {

            // The personal info dialog is not shown while the in-call activity is resumed. The
            // last argument tells the dialog whether the email and phone dialog is already
            // showing.
            if (!InstacApp.getApplication().isInCallActivityResumed) {
                boolean isProspect = InstacApp.getApplication().isProspect();
                DialogUtil.pii(this, null , true, false, isProspect, mEmailPhoneDialog != null && mEmailPhoneDialog.isShowing());
            }
        } else if (_ev.getAction() == JRTCEvent.Action.ActionDidReceiveChatMessage) {

            // The sender id comes from the participant, otherwise from the visitor. If neither is
            // set it stays "".
            String visitorId = "";
            if (_ev.getParticipant() != null) {
                visitorId = _ev.getParticipant().getId();
            } else if (_ev.getVisitor() != null) {
                visitorId = _ev.getVisitor().getId();
            }

            showChatSnackbar(visitorId);
        } else if (_ev.getAction() == JRTCEvent.Action.ActionOutgoingCallRequest) {
            JCallArgs args = _ev.getCallArgs();
            if (args != null && args.identifier() != null) {
                JCall call = JFacade.getInstance().getRTCManager().getCall(args.identifier());
                if (call != null && call.isConnectedToThisDevice()) {
                    showCallingFragment(args.identifier());
                }
            }
        } else if (_ev.getAction() == JRTCEvent.Action.ActionIncomingChatRequest) {
            // A notification's accept or reject choice applies only to the chat request with the
            // same id. Both fields are then cleared so that later requests are not handled
            // automatically. When no choice is pending, the chat ring sound plays. When a choice
            // is pending for a different id, nothing happens.
            if (extraCallId != null && autoAcceptChat != null) {
                if (autoAcceptChat) {
                    String callId = _ev.getCallArgs().identifier();
                    Logger.i("ActionIncomingChatRequest extraCallId: %s, autoAcceptChat: %s, callId %s",
                                    extraCallId, autoAcceptChat, callId);

                    if (extraCallId.equals(callId)) {
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        acceptChat(extraCallId);
                                        autoAcceptChat = null;
                                        extraCallId = null;
                                    }
                                });
                    }
                } else {
                    String callId = _ev.getCallArgs().identifier();
                    if (extraCallId.equals(callId)) {
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        rejectChat(extraCallId);
                                        autoAcceptChat = null;
                                        extraCallId = null;
                                    }
                                });
                    }
                }
            } else {
                CallUtil.playSound(this, R.raw.chat_ring);
            }
        }

        // For non-prospects, every RTC event goes to both the left and main fragments with a null
        // error. For prospects, only ActionCompletion events go out, using the same left and main
        // rule as REST responses. With error always null there, isLeft stays false, so the left
        // fragment receives the event whenever it implements the interface.
        if (!InstacApp.getApplication().isProspect()) {

            String error = null;

            boolean isLeft = false;
            if (error != null && !error.equals("")) {
                isLeft = true;
            }

            if (mCurrentLeftFragment instanceof RTCResponseHandlerInterface) {
                mCurrentLeftFragment.onResponse(error, _ev);
            }
            if (mCurrentFragment instanceof RTCResponseHandlerInterface) {
                mCurrentFragment.onResponse(error, _ev);
            }


        } else {

            if (_ev.getType() == JRTCEvent.Type.ActionCompletion) {

                if ((mCurrentFragment instanceof RTCResponseHandlerInterface)
                        || (isTablet
                                && (mCurrentLeftFragment instanceof RTCResponseHandlerInterface))) {

                    boolean isLeft = false;

                    String error = null;

                    if (error != null && !error.equals("")) {
                        isLeft = true;
                    }

                    if (mCurrentFragment instanceof RTCResponseHandlerInterface) {
                        mCurrentFragment.onResponse(error, _ev);
                    }
                    if (!isLeft
                            || (!(mCurrentLeftFragment instanceof RTCResponseHandlerInterface) || !(mCurrentFragment instanceof RTCResponseHandlerInterface))) {
                        if (mCurrentLeftFragment instanceof RTCResponseHandlerInterface) {
                            mCurrentLeftFragment.onResponse(error, _ev);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while an incoming call screen is current. A pending callback needs
     * openChatWith. It removes the matching incoming call screen, then either places a video call
     * or opens the chat. If the participant is no longer known, a "visitor left" snackbar is shown
     * instead. callbackVideo is reset in every case so the callback runs only once. Without a
     * callback, it just opens the chat for openChatWith, unless that chat is already active.
     */
    private void checkPendingActions(Intent intent) {
        if (!(mCurrentFragment instanceof IncomingCallFragment)) {
            if (callbackVideo != null) {
                if (openChatWith != null) {
                    if (extraCallId != null) {
                        removeIncomingCallFragment(extraCallId, false, false);
                    }

                    if (!TextUtils.isEmpty(openChatWith)) {

                        JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(openChatWith);

                        if (participant != null) {
                            if (callbackVideo) {
                                makeVideoCallWithParticipantId(openChatWith, false);
                            } else {
                                if (InstacApp.getApplication().getVcManager().getActiveChatPerson() == null
                                        || !InstacApp.getApplication().getVcManager().getActiveChatPerson()
                                                .equalsIgnoreCase(openChatWith)) {
                                    showChatFragmentWithVisitor(participant);
                                }

                                // The missed-call notice is shown once, because the extra is
                                // removed right after.
                                if (intent.hasExtra("EXTRA_NOTIFY_MISSED_CALL")) {
                                    notifyVisitorAction(participant.getId(), false);
                                    intent.removeExtra("EXTRA_NOTIFY_MISSED_CALL");
                                }
                            }
                        } else {
                            notifyVisitorAction(openChatWith, true);
                        }

                    }
                    callbackVideo = null;
                } else {
                    callbackVideo = null;
                }
            } else {
                if (!TextUtils.isEmpty(openChatWith)) {
                    if (InstacApp.getApplication().getVcManager().getActiveChatPerson() == null
                            || !InstacApp.getApplication().getVcManager().getActiveChatPerson()
                                    .equalsIgnoreCase(openChatWith)) {
                        JParticipant user = getVisitorById(openChatWith);
                        showChatFragmentWithVisitor(user);
                    }
                    // Both the extra and the field are cleared, so a later channel event or new
                    // intent does not reopen this chat.
                    getIntent().removeExtra("EXTRA_OPEN_CHAT_WITH");
                    openChatWith = null;
                }
            }
        }
    }

    /**
     * Does nothing when there is no content view, no participant id or no RTC manager. The
     * snackbar is built on the main looper and kept in the snackbar field. hasLeft picks the
     * "visitor left" text; otherwise the "visitor ended call" text is used.
     */
    void notifyVisitorAction(final String participantId, final boolean hasLeft) {
        if (getContentView() != null && participantId != null && JFacade.getInstance().getRTCManager() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    String msg = "";
                    if (hasLeft) {
                        msg = getString(R.string.alert_visitor_left);
                    } else {
                        msg = getString(R.string.alert_visitor_ended_call);
                    }

                    snackbar = Snackbar.make(getContentView(), msg, Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.error_background));
                    snackbar.show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Equivalent to the four-argument form with no session id, so the stored session id is left
     * unchanged.
     */
    public static void setCrashlytics(String email, Boolean is_agent, Boolean signed) {
        setCrashlytics(email, is_agent, signed, null);
    }

    /**
     * A null argument leaves the matching Crashlytics value as it was. A session id is also saved
     * under "session_id" in the default shared preferences, asynchronously through apply().
     * Nothing happens if Crashlytics has no core instance.
     */
    public static void setCrashlytics(String email, Boolean is_agent,
            Boolean signed, String session_id) {

        CrashlyticsCore core = CrashlyticsCore.getInstance();
        if (core != null) {

            if (is_agent != null) {
                core.setBool("is_agent", is_agent);
            }
            if (email != null) {
                core.setUserEmail(email);
            }
            if (signed != null) {
                core.setBool("is_signed", signed);
            }
            if (session_id != null) {
                core.setString("session_id", session_id);
                if (InstacApp.getApplication() != null) {
                    PreferenceManager
                            .getDefaultSharedPreferences(
                                    InstacApp.getApplication())
                            .edit()
                            .putString("session_id", session_id)
                            .apply();
                }
            }
        }
    }

    /**
     * Clears every notification of the app on each resume. A leftover calling screen is removed
     * once the user is logged in, connected and no call is ringing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // clear all notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        invalidateOptionsMenu();

        boolean isLoggedIn = JFacade.getInstance().getRestManager().isLogged();
        boolean isConnected = JFacade.getInstance().getRTCManager().isConnected();

        if (isLoggedIn && isConnected && VideoCallsManager.getRingingCall() == null) {
            removeCallingFragment();
        }

        Intent intent = getIntent();

        // Extras are removed once they are used, so resuming again with the same intent does not
        // reopen the chat or the incoming call screen. The EXTRA_MSG snackbar shows only when that
        // extra is present.
        mUserOnCallId = intent.getStringExtra("open_chat_for_user_id");

        if (mUserOnCallId != null) {
            intent.removeExtra("open_chat_for_user_id");
            showChatWithVisitorId(mUserOnCallId);
            intent.setData(null);
            showBigSnackbar(intent.getStringExtra("EXTRA_MSG"));
        }

        // This is where an incoming call launched from onCreate's incoming branch, or from
        // onNewIntent while not running, actually opens its screen.
        if (isIncomingCallIntent(intent)) {

            if (!(mCurrentFragment instanceof IncomingCallFragment)
                    && !(getCurrentFragment() instanceof IncomingCallFragment)) {

                CallArguments callArguments = intent
                        .getParcelableExtra("extra_incoming_call_arguments");
                showIncomingCallFragment(
                        intent.getStringExtra("extra_incoming_call"),
                        callArguments);
                intent.removeExtra("extra_incoming_call");
            }

        }
    }

    /**
     * A null message shows nothing. The text may wrap to 5 lines and stays on screen for 7000 ms,
     * longer than LENGTH_LONG.
     */
    private void showBigSnackbar(String msg) {
        if (msg != null) {
            Snackbar snackbar = Snackbar.make(getContentView(), msg, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.error_background));
            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setMaxLines(5);
            snackbar.setDuration(7000);
            snackbar.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetworkManager.getInstance().checkConnectionState();

        registerReceiver(mReceiverGeofence, new IntentFilter(
                "com.softavail.instac.broadcast.geofence"));
    }

    /**
     * REST is suspended when the activity is hidden while logged in, but only if an incoming call
     * screen is showing or no call is recorded. While a call is recorded and no incoming call
     * screen is shown, it keeps running.
     */
    @Override
    protected void onStop() {
        unregisterReceiver(mReceiverGeofence);
        if (JFacade.getInstance().getRestManager().isLogged()) {

            if (mCurrentFragment instanceof IncomingCallFragment
                    || InstacApp.getApplication().getVcManager().getLastCallId() == null) {
                JFacade.getInstance().getRestManager().suspend();
            }
        }
        LocationManager.getInstance(this).stopGoogleLocationClient();
        super.onStop();
    }

    /**
     * setIntent makes the new intent the one that onResume and the channel event's
     * checkPendingActions read later. An incoming call shows at once only while the activity is
     * running. Otherwise the extra stays and onResume shows it.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        Logger.logD("onNewIntent: "
                        + (intent != null ? intent.getAction() + " "
                                + intent.getData() : ""));

        super.onNewIntent(intent);

        logIntent(intent);

        setIntent(intent);

        NetworkManager.getInstance().checkConnectionState();

        if (isIncomingCallIntent(getIntent())) {
            wakeUp();
            intent.setExtrasClassLoader(LoginActivity.class.getClassLoader());
            if (isRunning) {
                CallArguments callArguments = intent
                        .getParcelableExtra("extra_incoming_call_arguments");
                showIncomingCallFragment(
                        intent.getStringExtra("extra_incoming_call"),
                        callArguments);
                intent.removeExtra("extra_incoming_call");
            }
        } else {
            // Opening the app from the launcher or from recents during an active video call goes
            // straight back to the in-call screen. Nothing else in this intent is processed then.
            if (hasActiveCallInBackground(getIntent())) {
                // release from background

                String activeCallId = getVCM().getLastCallId();
                if (activeCallId != null) {
                    getVCM().switchToInCall(
                            activeCallId,
                            JFacade.getInstance().getRTCManager()
                                    .getCall(activeCallId).to());
                    return;
                }
            }

            checkIntentAction(intent);
            // Pending actions run now only if REST is not suspended. Otherwise they wait for the
            // channel event, which calls checkPendingActions with the intent stored by setIntent.
            if (JFacade.getInstance().getRestManager().getSuspendStatus() == JRestManager.SuspendStatus.NotSuspendedStatus) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkPendingActions(intent);
                        checkPendingCallWrapUp();
                    }
                });
            }
            manageIncomingIntentForURL(intent);

            if (getCurrenFragment() != null) {
                getCurrenFragment().onNewIntent(intent);
            }
        }

    }

    /**
     * True only when an active video call exists and the intent is a launcher MAIN intent or was
     * launched from recents.
     */
    private boolean hasActiveCallInBackground(Intent intent) {
        boolean active = false;

        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_MAIN.equals(action)
                    && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                active = true;
            } else {
                int flags = intent.getFlags();
                if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                    active = true;
                }
            }
        }

        return active ? JFacade.getInstance().getRTCManager()
                .hasActiveVideoCall() : false;
    }

    /**
     * After the default back handling, if a chat had been opened for mUserOnCallId, that visitor's
     * call arguments are marked incoming. The app then switches to the first accepted video call
     * with that visitor and clears the id.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (mUserOnCallId != null && mUserOnCallId.length() > 0) {

            if (InstacApp.getApplication().getVcManager().getCallArgs()
                    .containsKey(mUserOnCallId)) {
                InstacApp.getApplication().getVcManager().getCallArgs()
                        .get(mUserOnCallId).setIncomming(true);
            }

            JVisitor user = JFacade.getInstance().getRTCManager().visitorWithId(mUserOnCallId);
            if (user.videoCalls().size() > 0) {
                int i;
                for (i = 0; i < user.videoCalls().size(); i++) {
                    if (user.videoCalls().get(i).callState() == JCall.CallState.CallStateAccepted) {
                        InstacApp.getApplication().getVcManager().switchToInCall(user.videoCalls().get(i).callId(), user.videoCalls().get(i).to());
                        mUserOnCallId = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * For the participant owning the chat call, every chat call that has not ended is closed:
     * incoming ones are rejected and outgoing ones are hung up.
     */
    private void rejectChat(String callId) {
        if (callId != null) {
            JParticipant user = getVisitorWithChatCallId(callId);
            if (user != null && user.chatCalls().size() > 0) {
                int i;
                for (i = 0; i < user.chatCalls().size(); i++) {
                    JCall chatCall = user.chatCalls().get(i);
                    if (chatCall.callState() != JCall.CallState.CallStateEnded) {
                        if (chatCall.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
                            JFacade.getInstance().getRTCManager().rejectCall(chatCall.callId());
                        } else if (chatCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
                            JFacade.getInstance().getRTCManager().hangupCall(chatCall.callId());
                        }
                    }
                }
            }
        }
    }

    /**
     * The first ringing chat call is accepted and its chat opened. The first accepted one only
     * opens the chat. If neither is found, the chat still opens. An empty or null id, or no owning
     * participant, does nothing.
     */
    private void acceptChat(String callId) {
        if (!TextUtils.isEmpty(callId)) {
            JParticipant user = getVisitorWithChatCallId(callId);
            if (user != null && user.chatCalls().size() > 0) {
                int i;
                boolean isFound = false;

                for (i = 0; i < user.chatCalls().size(); i++) {
                    if (user.chatCalls().get(i).callState() == JCall.CallState.CallStateRinging) {
                        JFacade.getInstance().getRTCManager().acceptChat(user.chatCalls().get(i).callId());
                        showChatFragmentWithVisitor(user);
                        isFound = true;
                        break;
                    } else if (user.chatCalls().get(i).callState() == JCall.CallState.CallStateAccepted) {
                        showChatFragmentWithVisitor(user);
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    showChatFragmentWithVisitor(user);
                }
            }
        }
    }

    /**
     * Scans participants by a long index, matching chat call ids ignoring case. It returns the
     * first owner found, or null. A null callId matches nothing.
     */
    public JParticipant getVisitorWithChatCallId(String callId) {
        int i;
        long k;
        for (k = 0; k < JFacade.getInstance().getRTCManager().participantsCount(); k++) {
            JParticipant participant = JFacade.getInstance().getRTCManager().participantAtIndex(k);
            if (participant.chatCalls().size() > 0) {
                for (i = 0; i < participant.chatCalls().size(); i++) {
                    if (participant.chatCalls().get(i).callId().equalsIgnoreCase(callId)) {
                        return participant;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null or empty id returns null without scanning. Participants with a null id are skipped,
     * and ids are compared ignoring case.
     */
    public JParticipant getVisitorById(String visitorId) {
        if (!TextUtils.isEmpty(visitorId)) {

            Logger.i("visitor.getId: count %s", JFacade.getInstance().getRTCManager().participantsCount());

            long k;
            for (k = 0; k < JFacade.getInstance().getRTCManager().participantsCount(); k++) {
                JParticipant participant = JFacade.getInstance().getRTCManager().participantAtIndex(k);

                Logger.i("visitor.getId: %s", participant.getId());

                if (participant.getId() != null && participant.getId().equalsIgnoreCase(visitorId)) {
                    return participant;
                }
            }
        }
        return null;
    }

    /**
     * The menu highlight is moved back to the visitors list item before the integration screen is
     * popped.
     */
    public void removeIntegrationFragment() {
        if (mCurrentFragment instanceof IntegrationFragment) {
            mMenuAdapter.setItemMenuBackgroundState(mMenuAdapter.getAdapterPosition(MenuUtil.MENU_VISITORS_LIST));
            removeOnlyLastFromBackstack(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share link's request code closes the integration screen.
        if (requestCode == Constants.REQUEST_CODE_SHARE_LINK) {
            removeIntegrationFragment();
        }
    }

    public String getOpenChatWith() {
        return openChatWith;
    }

    /**
     * Once the pending chat has been opened for the same id, compared ignoring case, openChatWith
     * is cleared so that checkPendingActions does not open it again.
     */
    @Override
    public void setChatIsOpenWith(String id) {
        if (id != null && openChatWith != null && id.equalsIgnoreCase(openChatWith)) {
            openChatWith = null;
        }
    }

    /**
     * Cancelling finishes at once, as a successful submit, so the next queued wrap-up appears.
     * Submitting shows the progress dialog until the ActionSubmitCallWrap event arrives. A wrap-up
     * of type "other" also files a problem report that includes its subject.
     */
    public void handleCallWrapUp(JCallWrap wrap, boolean cancel) {
        if (cancel) {
            JFacade.getInstance().getRestManager().cancelCallWrap(wrap);
            handleCallWrapupSubmitted(false);

        } else {
            JFacade.getInstance().getRestManager().submitCallWrap(wrap);
            showProgressDialog();
            if (wrap.type() == CallWrapType.CallWrapOther) {
                reportProblem(this, false, false, "Call wrap-up: " + wrap.subject());
            }
        }
    }

    /**
     * Runs on the UI thread. On error, a toast is shown and the current form stays open for
     * another try. On success, an open form is closed and the next wrap-up is shown. When none
     * remain, the wake-up window flags are cleared.
     */
    private void handleCallWrapupSubmitted(final boolean error) {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginActivity.this.cancelProgressDialog();

                if (error) {
                    Toast.makeText(LoginActivity.this, R.string.call_wrap_submit_failed, Toast.LENGTH_LONG).show();
                } else {
                    if (LoginActivity.this.mCurrentFragment instanceof CallWrapUpFormFragment) {
                        ((CallWrapUpFormFragment) LoginActivity.this.mCurrentFragment).closeWrapUp();
                    }
                    JCallWrap callWrapNext = JFacade.getInstance().getRestManager().findNextCallWrap();
                    if (callWrapNext != null) {
                        LoginActivity.this.showCallWrapFragment(callWrapNext);
                    } else {
                        LoginActivity.this.clearWakeUp();
                    }
                }
            }
        });
    }
}
