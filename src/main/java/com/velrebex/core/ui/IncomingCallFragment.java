/*
 * Runs the ringing screen for one incoming call. It fills in the caller's name, contact lines,
 * viewing text and avatar from the call arguments, the RTC participant or the agent account, and
 * lets the user answer, reject, pick a camera or choose an audio route. The call id and arguments
 * come from the bundle built by newInstance. Everything else goes through the host context, which
 * onAttach casts to IncomingCallInterface and which supplies the ring controller, missed-call
 * notices and fragment removal. When the REST session or the RTC link is not ready, a tap is
 * stored in mChoice behind a wait dialog, and onResponse carries it out once the link reports in.
 * Local broadcasts, RTC end events and the stored last GCM intent can close the screen early.
 */
package com.velrebex.core.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrebex.core.Constants;
import com.velrebex.core.interfaces.BaseCallInterface;
import com.velrebex.core.jni.JAccountInfo;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.util.AvatarUtil;
import com.velrebex.core.util.CallUtil;
import com.velrebex.core.util.CameraUtil;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.VideoDialogUtil;
import com.velrebex.core.video.CallArguments;
import com.velrebex.core.video.R;

/**
 * Fields such as mBLEButton, cameraState, toResize and pairedBluetoothDevice, and methods such as
 * initializeCamera, releaseCamera and hasActiveBle, are used here without being declared, so they
 * come from BaseCameraFragment.
 */
public class IncomingCallFragment extends BaseCameraFragment implements View.OnClickListener {

    private TextView mCallerName;
    private TextView mCallerEmail;
    private View mCallerEmailLabel;
    private TextView mCallerPhone;
    private View mCallerPhoneLabel;
    private TextView callerViewing;
    private View mCallerViewingLabel;
    /**
     * Starts as an empty string rather than null, so the mCallId.equals calls below cannot throw.
     * manageBundleArguments replaces it only with a non-empty bundle value.
     */
    private String mCallId = "";
    private ImageView mCircularUserImage;
    private CallArguments mCallArguments;
    private ImageView mAnimLayout;
    private ProgressDialog mPd;
    /**
     * Holds a tap the user made while the session was not ready. It stays NONE when answerCall or
     * rejectCall runs at once. The end-of-call paths read it to tell an answered call from a
     * missed one.
     */
    private CHOICES mChoice = CHOICES.NONE;
    private ImageView mRejectCallButton;
    private ImageView mAnswerCallButton;
    private ImageView mChatImage;
    private ImageView mCameraImage;
    private IncomingCallInterface mIncomingCall;
    /**
     * Acquired in onAttach and released in onDestroy; null when acquiring failed.
     */
    private PowerManager.WakeLock mWakeLock;
    private String mParticipantId;
    private BroadcastReceiver mCallEndedReceiver;
    private BroadcastReceiver mCallAnotherPicked;
    /**
     * Audio route code, kept to 3, 5 or 6 by initSpeakerUi and the audio dialog. It is copied into
     * the call arguments when the call is answered.
     */
    private int audioState = 5;
    /**
     * Audio route dialog from showAudioOptionsDialog. It is dismissed when the headset or the
     * adapter changes state, so an open menu does not outlive that change.
     */
    private AlertDialog mAlertDialog;
    /**
     * Built once on the first off-hook answer attempt and reused. onDestroy dismisses it.
     */
    private AlertDialog mInCallDialog;
    /**
     * True between onPause and onResume. When the call ends unanswered, the REST session is
     * suspended only if this is true.
     */
    private boolean mIsPaused = false;

    /**
     * Registered in onResume and unregistered in onPause. The filter also delivers
     * ACL_DISCONNECT_REQUESTED, but this receiver ignores it and does nothing.
     */
    BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    || BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Only a headset connection change closes the audio dialog. Plain ACL connects and
                // disconnects just redraw the speaker button.
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) &&
                        mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                initSpeakerUi();
            }
        }
    };
    /**
     * Reacts to the Bluetooth adapter being switched on or off. It has the same registration
     * lifetime as bReceiver.
     */
    private final BroadcastReceiver mDeviceBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to ERROR, so an intent without the extra falls to the default branch.
                // The speaker button is still redrawn after the switch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_ON:
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                        // Adapter on or off: the Bluetooth service setup from the base class is
                        // rerun before the button is redrawn.
                        initBleService();
                        break;
                    default:
                        break;
                }
                initSpeakerUi();
            }
        }
    };


    private enum CHOICES {
        ANSWER, REJECT, NONE
    }


    /**
     * The two keys written here must match the ones read in manageBundleArguments.
     */
    public static IncomingCallFragment newInstance(String callId, CallArguments callArguments) {
        IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
        Bundle args = new Bundle();
        args.putString("extra_incoming_call", callId);
        args.putParcelable("extra_incoming_call_arguments", callArguments);
        incomingCallFragment.setArguments(args);
        return incomingCallFragment;
    }

    /**
     * Acquires a wake lock that turns the screen on for the ringing call. A failure is only
     * logged, so the fragment still works with the screen left off. The host is captured only when
     * the context implements IncomingCallInterface.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            PowerManager pm = (PowerManager) getActivity().getApplication().getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on instead of only
            // keeping it on. The tag is the class's simple name.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getSimpleName());
            mWakeLock.acquire();
        } catch (Exception e) {
            Logger.logW(Log.getStackTraceString(e));
            Log.d(this.getClass().getName(), "Could not wake the screen");
        }

        if (context instanceof IncomingCallInterface) {
            mIncomingCall = (IncomingCallInterface) context;
        }
    }

    /**
     * The name, email and phone fields are blanked here because initCallArgument falls back to the
     * call arguments only when all three are empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.incoming_call_layout, container, false);
        mCallerName = (TextView) view.findViewById(R.id.incomingCallerName);
        mCallerName.setText("");
        mCallerEmail = (TextView) view.findViewById(R.id.incomingEmailText);
        mCallerEmail.setText("");
        mCallerEmailLabel = view.findViewById(R.id.incomingEmailTextLabel);
        mCallerPhone = (TextView) view.findViewById(R.id.incomingPhoneText);
        mCallerPhone.setText("");
        mCallerPhoneLabel = view.findViewById(R.id.incomingPhoneTextLabel);
        callerViewing = (TextView) view.findViewById(R.id.incomingViewingText);
        mCallerViewingLabel = view.findViewById(R.id.incomingViewingTextLabel);
        mCircularUserImage = (ImageView) view.findViewById(R.id.incomingCallerImage);
        mCircularUserImage.setImageResource(R.drawable.no_avatar);
        mChatImage = (ImageView) view.findViewById(R.id.incomingChatButton);
        mChatImage.setOnClickListener(this);
        mCameraImage = (ImageView) view.findViewById(R.id.incomingCameraButton);
        mCameraImage.setOnClickListener(this);
        // The inherited mBLEButton doubles as the speaker and Bluetooth toggle. Its background is
        // set by initSpeakerUi.
        mBLEButton = (ImageView) view.findViewById(R.id.incomingMicrophoneButton);
        mBLEButton.setOnClickListener(this);
        mRejectCallButton = (ImageView) view.findViewById(R.id.incallRejectButton);
        mRejectCallButton.setOnClickListener(this);
        mAnswerCallButton = (ImageView) view.findViewById(R.id.incallAcceptButton);
        mAnswerCallButton.setOnClickListener(this);
        mAnimLayout = (ImageView) view.findViewById(R.id.incomingCallerAnimLayout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initIncomingCall();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Registers the Bluetooth receivers, redraws the speaker button and hides the navigation
     * drawer. It then checks the stored GCM intent: if that intent names this call, the call ended
     * or was taken while the screen was away, so removal and a missed-call notice are queued
     * instead of ringing.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logD("[ringtone] IncomingCall screen resumed");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        getActivity().registerReceiver(bReceiver, filter);

        IntentFilter deviceBluetooth = new IntentFilter();
        deviceBluetooth.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mDeviceBluetooth, deviceBluetooth);

        initSpeakerUi();
        mIncomingCall.stopNavigationDrawer();
        mIsPaused = false;
        if (checkLastGcmIntent(null)) {
            // Posted to the main looper, so the removal runs after onResume returns rather than in
            // the middle of the lifecycle callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mIncomingCall.removeIncomingCallFragment(mCallId, true, true);
                    String name = mCallArguments != null ? mCallArguments.getName() : mCallerName
                            .getText().toString();
                    // The missed-call notice uses the session from the call arguments when
                    // present, and the participant id found by initCallArgument otherwise.
                    String s = mCallArguments != null ? mCallArguments.getSession() : mParticipantId;
                    mIncomingCall.sendNotificationMissedCall(getActivity(), mCallId, name, s);
                }
            });
            Logger.logD("[ringtone] IncomingCall screen resumed - return");
        } else {
            mIncomingCall.getVCM().playRingtone();
        }
    }

    /**
     * Must stay paired with the registrations in onResume, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logD("[ringtone] IncomingCall screen onPause");
        getActivity().unregisterReceiver(bReceiver);
        getActivity().unregisterReceiver(mDeviceBluetooth);
        mIsPaused = true;
    }

    /**
     * Sets toResize for the base class, then returns early when the activity is gone or the RTC
     * manager does not exist yet. Past that point it restores a login if needed and registers the
     * two local broadcast receivers that end this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toResize = true;

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (JFacade.getInstance().getRTCManager() == null) {
            return;
        }

        boolean isAgent = JFacade.getInstance().getRTCManager().isAgent();
        String name = "";
        if (isAgent) {
            name = JFacade.getInstance().getRestManager().getAccountInfo() != null
                    ? JFacade.getInstance().getRestManager().getAccountInfo().getEmail()
                    : "";
        }

        // With no REST session, it logs in again with the username and password saved in default
        // preferences. The server is set before login so the request goes to the right host.
        if (!JFacade.getInstance().getRestManager().isLogged()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String username = pref.getString("pref_username", "");
            String password = pref.getString("pref_password", "");
            String userAgent = mIncomingCall.getUserAgent();
            setCorrectServerInfo(getActivity());
            JFacade.getInstance().getRestManager()
                    .login(username, password, mIncomingCall.isExternalLogin(), userAgent);
        }

        // Handles the local "CallEndedReason" broadcast. It does nothing once the user has chosen
        // to answer, or when the intent does not name this call. Otherwise it posts a missed-call
        // notice and removes this fragment.
        mCallEndedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mChoice != CHOICES.ANSWER) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    if (!checkLastGcmIntent(intent)) {
                        return;
                    }

                    if (getActivity().isFinishing()) {
                        return;
                    }

                    String name = mCallArguments != null ? mCallArguments
                            .getName() : mCallerName.getText().toString();
                    String s = mCallArguments != null ? mCallArguments
                            .getSession() : mParticipantId;
                    mIncomingCall.sendNotificationMissedCall(getActivity(), mCallId, name, s);
                    boolean ac = mIncomingCall.removeIncomingCallFragment(mCallId, true, false);
                    // The activity is kept when removal returned true and the host is either not
                    // started or still running. For example, removal true with isStarted true and
                    // isRunning false falls through, so the REST session is suspended and the
                    // activity finishes. Removal false always finishes.
                    if (ac && (!mIncomingCall.isStarted() || mIncomingCall.isRunning())) {
                        return;
                    }

                    JFacade.getInstance().getRestManager().suspend();
                    getActivity().finish();
                }
            }

        };

        // Registered on the application context's LocalBroadcastManager, and unregistered on the
        // same one in onDestroy.
        LocalBroadcastManager.getInstance(getActivity().getApplication()).registerReceiver(
                mCallEndedReceiver, new IntentFilter("CallEndedReason"));


        // Handles the local "CallPickedByAnother" broadcast. It uses the same removal and finish
        // rule as mCallEndedReceiver but sends no missed-call notice and ignores mChoice.
        mCallAnotherPicked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                if (!checkLastGcmIntent(intent)) {
                    return;
                }
                boolean ac = mIncomingCall.removeIncomingCallFragment(mCallId, true, false);
                if (ac && (!mIncomingCall.isStarted() || mIncomingCall.isRunning())) {
                    return;
                }
                JFacade.getInstance().getRestManager().suspend();
                getActivity().finish();
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getApplication()).registerReceiver(
                mCallAnotherPicked, new IntentFilter("CallPickedByAnother"));
    }

    /**
     * Uses the given intent, or the host's stored last GCM intent when given null. It returns true
     * only when the intent's "id" extra equals mCallId. In that case it clears the VCM's last call
     * id if it matches, clears the stored intent so it is handled only once, shows a toast and
     * closes the wait dialog.
     */
    private boolean checkLastGcmIntent(@Nullable Intent intent) {
        boolean intentProcessed = false;
        if (intent == null) {
            intent = mIncomingCall.getLastGcmIntent();
        }
        if (intent != null) {
            String callId = intent.getStringExtra("id");
            // An intent with no "id" extra gives null, and mCallId.equals(null) is false, so such
            // an intent is ignored.
            if (mCallId.equals(callId)) {
                if (callId.equals(mIncomingCall.getVCM().getLastCallId())) {
                    mIncomingCall.getVCM().setLastCallId(null);
                }
                mIncomingCall.setLastGcmIntent(null);
                String user = intent.getStringExtra("answerByUser");

                String message;
                // With an "answerByUser" extra such as "userA", the toast is call_accepted_by
                // formatted with "userA". Without it, the toast is caller_hung_up formatted with
                // the caller's name.
                if (user != null) {
                    message = String.format(getActivity().getResources()
                            .getString(R.string.call_accepted_by), user);
                } else {
                    CharSequence name = mCallArguments != null
                            ? mCallArguments.getName()
                            : mCallerName.getText();
                    message = String.format(getActivity().getResources()
                            .getString(R.string.caller_hung_up), name);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                // No stored tap will run for this call any more, so the wait dialog is closed.
                mPd.cancel();
                intentProcessed = true;
            }
        }
        return intentProcessed;
    }

    /**
     * Prospect users always get the same fixed host. Other users get the "pref_server" preference,
     * which defaults to that host. Both use Constants.SSL_PORT with the secure flag on.
     */
    private void setCorrectServerInfo(Context context) {
        if (mIncomingCall.isProspect()) {
            JFacade.getInstance().setServerInfo(
                    "api.service.example",
                    Constants.SSL_PORT, true);
        } else {
            SharedPreferences getPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            String server = getPrefs.getString("pref_server",
                    "api.service.example");
            JFacade.getInstance().setServerInfo(
                    server,
                    Constants.SSL_PORT, true);
        }
    }

    /**
     * Stops the ringtone and dismisses the off-hook dialog. It then releases the wake lock,
     * swallowing the exception release throws when the lock is not held, unregisters both local
     * receivers and tells the host the incoming screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mIncomingCall.getVCM().stopRingtone();

        if (mInCallDialog != null) {
            mInCallDialog.dismiss();
        }

        if (mWakeLock != null) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
                Log.d(this.getClass().getName(), "Could not release wakelock");
            }
        }
        LocalBroadcastManager.getInstance(getActivity().getApplication()).unregisterReceiver(
                mCallEndedReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplication()).unregisterReceiver(
                mCallAnotherPicked);
        mIncomingCall.setIncomingCallFragmentCalled(false);
        mIncomingCall.restoreNavigationDrawer();
    }

    /**
     * The bundle is read first because loadCallerImage and initCallArgument depend on mCallId and
     * mCallArguments. The wait dialog is non-cancelable, so a stored choice can only be cleared by
     * the code paths that cancel it.
     */
    private void initIncomingCall() {
        manageBundleArguments();
        loadCallerImage(null);
        mPd = new ProgressDialog(getActivity());
        mPd.setMessage(getString(R.string.waiting_to_connect));
        mPd.setCancelable(false);
        // The pulse is posted to the view's queue, so it starts after the current layout work. The
        // activity check skips it if the fragment has been detached by then.
        mAnimLayout.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
                mAnimLayout.startAnimation(pulse);
            }
        });
        initializeCamera();
        initSpeakerUi();
        initCallArgument();
    }

    /**
     * A missing or empty call id leaves mCallId as "". A missing Parcelable leaves mCallArguments
     * as null.
     */
    private void manageBundleArguments() {

        Bundle bundle = getArguments();
        if (bundle != null) {
            String callKey = bundle.getString("extra_incoming_call");

            if (callKey != null && !callKey.isEmpty()) {
                mCallId = callKey;
            }

            CallArguments callArguments = bundle
                    .getParcelable("extra_incoming_call_arguments");
            if (callArguments != null) {
                mCallArguments = callArguments;
            }
        }
    }


    /**
     * A prospect with an agent avatar gets that Base64 string decoded here and set on the main
     * looper, with the default image when decoding yields null. Otherwise the URL passed in wins
     * over the call arguments' avatar. With neither, or an empty URL, the current image is left as
     * it is.
     */
    private void loadCallerImage(final String agentAvatar) {
        boolean isProspect = mIncomingCall.isProspect();
        if (isProspect
                && JFacade.getInstance().getRestManager().getAgentInfo() != null
                && JFacade.getInstance().getRestManager().getAgentInfo().getAvatar() != null) {
            String base64 = JFacade.getInstance().getRestManager().getAgentInfo().getAvatar();
            final Bitmap bmp = CameraUtil.decodeBitmapFromString(base64);
            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (bmp != null) {
                            mCircularUserImage.setImageBitmap(bmp);
                        } else {
                            mCircularUserImage.setImageResource(R.drawable.no_avatar);
                        }
                    }
                }
            });
        } else if (mCallId != null) {

            // The fragment's own call arguments are preferred. The VCM copy is only a fallback.
            CallArguments callArguments = mCallArguments != null
                    ? mCallArguments : mIncomingCall.getVCM().getCallArguments(mCallId);

            if (callArguments == null) {
                return;
            }

            final String strUrl = (agentAvatar != null)
                    ? agentAvatar
                    : callArguments.getAvatar();
            if (strUrl == null || strUrl.isEmpty()) {
                return;
            }

            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AvatarUtil.loadAvatar(mCircularUserImage, strUrl);
                }
            });
        }
    }

    /**
     * Prospects see the agent account's name, email and phone. Other users see the RTC participant
     * for this call, and when those fields stay blank the stored call arguments fill them, with a
     * numbered guest name as the last resort.
     */
    private void initCallArgument() {
        if (mIncomingCall.isProspect()) {
            JAccountInfo agentInfo = JFacade.getInstance().getRestManager().getAgentInfo();
            mCallerName.setText(agentInfo.getFirstName() + " " + agentInfo.getLastName());
            mCallerEmail.setText(agentInfo.getEmail());
            mCallerPhone.setText(agentInfo.getPhone());
        } else {
            JCall call = JFacade.getInstance().getRTCManager().getCall(mCallId);
            if (call != null) {
                JParticipant participant = JFacade.getInstance().getRTCManager()
                        .participantWithId(call.participantId());
                if (participant != null) {
                    String city = participant.location();
                    // For name "X" and location "Y" this shows "X, Y". With an empty location it
                    // shows just "X".
                    city = TextUtils.isEmpty(city) ? "" : ", " + city;

                    mCallerName.setText(participant.name() + city);
                    mCallerEmail.setText(participant.email());
                    mCallerPhone.setText(participant.telephone());
                    callerViewing.setText((participant.title() == null) ? "" : participant.title());
                    String os = participant.osName();
                    String browser = participant.browserName();
                    String agentInfo;
                    // OS "A" with browser "B" gives "A, B". If either is empty, the other is shown
                    // alone with no comma.
                    if (!os.isEmpty() && !browser.isEmpty()) {
                        agentInfo = os + ", " + browser;
                    } else {
                        agentInfo = os + browser;
                    }

                    // When there is no email, the email slot shows the OS and browser text with
                    // its label hidden. The phone slot then shows that text only if the email slot
                    // did not, so it appears at most once.
                    boolean callerEmailBoolean = false;
                    if (!TextUtils.isEmpty(participant.email())) {
                        mCallerEmail.setText(participant.email());
                        mCallerEmailLabel.setVisibility(View.VISIBLE);
                    } else {
                        mCallerEmailLabel.setVisibility(View.GONE);
                        mCallerEmail.setText(agentInfo);
                        callerEmailBoolean = true;
                    }
                    if (!TextUtils.isEmpty(participant.telephone())) {
                        mCallerPhone.setText(participant.telephone());
                        mCallerPhoneLabel.setVisibility(View.VISIBLE);

                    } else {
                        mCallerPhoneLabel.setVisibility(View.GONE);
                        if (!callerEmailBoolean) {
                            mCallerPhone.setText(agentInfo);
                        }
                    }
                    // Kept for missed-call notices and handleCallEnded. It is filled from the
                    // session only when no participant was found.
                    mParticipantId = participant.getId();

                    // The participant's avatar is loaded only when the call arguments carry none,
                    // so an avatar from the arguments is not replaced.
                    if (participant.avatar() != null &&
                            (mCallArguments == null || mCallArguments.getAvatar() == null ||
                                    mCallArguments.getAvatar().isEmpty())) {
                        loadCallerImage(participant.avatar());
                    }
                }
            }

            CallArguments callArguments = mCallArguments != null ? mCallArguments : mIncomingCall
                    .getVCM().getCallArguments(mCallId);
            if (mParticipantId == null && callArguments != null) {
                mParticipantId = callArguments.getSession();
            }
            // Runs only when all three lines are still blank, which relies on onCreateView having
            // cleared them.
            if (TextUtils.isEmpty(mCallerName.getText()) && TextUtils
                    .isEmpty(mCallerEmail.getText()) && TextUtils
                    .isEmpty(mCallerPhone.getText())) {
                if (callArguments != null) {
                    mCallerName.setText(callArguments.getName());
                    mCallerEmail.setText(callArguments.getEmail());
                    mCallerPhone.setText(callArguments.getPhone());
                    if (TextUtils.isEmpty(mCallerName.getText()) && !TextUtils
                            .isEmpty(callArguments.getSession())) {
                        // Derive a stable guest number from the session id
                        int sum = 0;
                        // For session "ab", 'a' is 97 and 'b' is 98, so sum is 195. 195 % 100 + 1
                        // gives 96, and the name becomes the guest_ string followed by 96. Results
                        // range from 1 to 100.
                        for (char c : callArguments.getSession().toCharArray()) {
                            sum += (int) c;
                        }
                        String guest = getString(R.string.guest_);
                        mCallerName.setText(guest + (sum % 100 + 1));
                        // Written back, so later toasts and missed-call notices that read
                        // mCallArguments.getName() use the same guest label.
                        if (mCallArguments != null) {
                            mCallArguments.setName(mCallerName.getText().toString());
                        }
                    }
                }
            }

        }
    }

    /**
     * Releases the Bluetooth profile proxy before the activity check, so it is released even when
     * the method returns early. The current camera and audio choices are then copied into the
     * VCM's call arguments for this call.
     */
    private void answerCall() {
        releaseBleProfileProxy();
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mIncomingCall.handleCallAnswered(mCallId);
        CallArguments callArguments = mIncomingCall.getVCM().getCallArguments(mCallId);
        if (callArguments != null) {
            callArguments.setCameraState(cameraState);
            callArguments.setAudioState(audioState);
        }

        // Callback-visitor calls are answered by calling back the session, passed as both the
        // first and second argument, with the call ref. Other calls switch to in-call with the
        // call's to() value, or -1 when the RTC manager has no such call.
        if (isCallbackVisitorCall()) {
            JFacade.getInstance().getRTCManager().callbackVisitor(
                    mCallArguments.getSession(),
                    mCallArguments.getSession(), mCallArguments.getCallRef());
        } else {
            JCall call = JFacade.getInstance().getRTCManager().getCall(mCallId);
            mIncomingCall.getVCM().switchToInCall(mCallId, call != null ? call.to() : -1);
        }
    }

    /**
     * The VCM reject is skipped for callback-visitor calls, which are only removed. Both kinds
     * leave with removeIncomingCallFragment(mCallId, true, true).
     */
    private void rejectCall() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (!isCallbackVisitorCall()) {
            mIncomingCall.getVCM().rejectCall(mCallId);
        }
        mIncomingCall.removeIncomingCallFragment(mCallId, true, true);
    }

    @Override
    public void onClick(View v) {
        // While the phone reports a call off hook, answering is blocked and the in-call dialog is
        // shown instead.
        if (v == mAnswerCallButton) {
            if (CallUtil.isCallOffHook(getActivity())) {
                showCallOffHookDialog(getActivity());
            } else {
                onAnswerCallButton();
            }

        } else if (v == mRejectCallButton) {
            mIncomingCall.getVCM().stopRingtone();

            Logger.logI("[ringtone] rejectCallButton: "
                    + JFacade.getInstance().getRestManager().isLogged());
            // Rejects at once only when logged in, RTC is connected and the network connection has
            // resumed. Otherwise REJECT is stored and the wait dialog shown, and onResponse
            // carries it out.
            if (JFacade.getInstance().getRestManager().isLogged() &&
                    JFacade.getInstance().getRTCManager().isConnected() &&
                    NetworkManager.getInstance().isConnectionResumed()) {
                rejectCall();
            } else {
                mChoice = CHOICES.REJECT;

                Logger.logD("IncomingCall screen: waiting to reject");
                mPd.show();
            }
        } else if (v == mChatImage) {
        } else if (v == mCameraImage) {
            // The three menu actions set cameraState to 2, 1 and 0. The first two release the open
            // camera before chooseCamera opens one again. The third only releases it.
            VideoDialogUtil.showCameraMenu(getActivity(), cameraState,
                    new Runnable() {
                        @Override
                        public void run() {
                            cameraState = 2;
                            releaseCamera();
                            chooseCamera(true);

                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            cameraState = 1;
                            releaseCamera();
                            chooseCamera(true);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            cameraState = 0;
                            releaseCamera();
                        }
                    }

            ).show();
        } else if (v == mBLEButton) {
            onSpeakerButtonClick();
        }
    }

    /**
     * Without an active Bluetooth device, a tap toggles audioState between 3 and 6, and any other
     * value becomes 3 (for example 5 becomes 3). With Bluetooth, the route dialog is shown
     * instead.
     */
    private void onSpeakerButtonClick() {
        if (!hasActiveBle()) {
            switch (audioState) {
                case 3:
                    audioState = 6;
                    break;
                case 6:
                    audioState = 3;
                    break;
                default:
                    audioState = 3;
                    break;
            }
            initSpeakerUi();
        } else {
            showAudioOptionsDialog();
        }
    }

    @Override
    protected void initSpeakerUi() {

        if (hasActiveBle()) {
            mBLEButton.setBackgroundResource(R.drawable.bluetooth_selector);
            audioState = 5;
        } else {
            if (audioState == 3) {
                mBLEButton.setBackgroundResource(R.drawable.speaker_is_on_selector);
            } else if (audioState == 6) {
                mBLEButton.setBackgroundResource(R.drawable.speaker_is_off_selector);
            } else {
                audioState = 3;
                mBLEButton.setBackgroundResource(R.drawable.speaker_is_on_selector);
            }

        }
    }

    private void showCallOffHookDialog(Context context) {
        // The dialog is built with the first context passed in and reused on later calls.
        if (mInCallDialog == null) {
            mInCallDialog = VideoDialogUtil.getAlertDialog(context, context
                            .getString(R.string.you_are_currently_in_call),
                    context.getString(R.string.call_in_progress_cellphone)
            );
        }
        mInCallDialog.show();
    }

    private void onAnswerCallButton() {
        mIncomingCall.getVCM()
                .stopRingtone();
        Logger.logI("[ringtone] answerCallButton: "
                + JFacade.getInstance().getRestManager().isLogged());
        // Besides login and RTC connection, an answer needs either the VCM's call arguments for
        // this call or a callback-visitor call. Otherwise ANSWER is stored and the wait dialog
        // shown.
        if (JFacade.getInstance().getRestManager()
                .isLogged() &&
                JFacade.getInstance().getRTCManager().isConnected() &&
                (mIncomingCall.getVCM().getCallArguments(mCallId) != null || isCallbackVisitorCall())) {
            answerCall();
        } else {
            mChoice = CHOICES.ANSWER;
            Logger.logD("IncomingCall screen: waiting to accept");
            mPd.show();
        }
    }

    /**
     * Each event's error code is checked first. UI work for the three event groups is posted to
     * the main looper, and events for other call ids are ignored.
     */
    @Override
    public void onResponse(String requestId, final JRTCEvent event) {
        ErrorCodeUtil.checkError(event.getErrorCode());

        if (event.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Acts only while the wait dialog is showing. A callback-visitor call is
                    // answered or rejected here, as chosen. For other calls, the stored choice is
                    // carried out when the incoming-call request arrives.
                    if (mPd != null && mPd.isShowing()) {
                        Logger.logD("IncomingCall screen: cancel waiting!!!");

                        if (isCallbackVisitorCall()) {
                            if (mChoice == CHOICES.REJECT) {
                                rejectCall();
                            } else {
                                answerCall();
                            }
                        }
                        mPd.cancel();
                        // After the channel comes up, the answer button is hidden while the dialog
                        // is cancelled.
                        if (mAnswerCallButton != null) {
                            mAnswerCallButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        } else if (event.getAction() == JRTCEvent.Action.ActionIncomingCallRequest) {
            // While nothing is stored, a repeated request only refreshes the avatar from the
            // participant when the call arguments lack one. Otherwise the stored ANSWER or REJECT
            // runs after closing the wait dialog.
            final String callId = event.getCallArgs().identifier();
            if (mCallId != null && !mCallId.equals(callId)) {
                Logger.logD("IncomingCall screen: ignore");
            } else if (mChoice == CHOICES.NONE) {
                Logger.logD("IncomingCall screen: still ringing");
                if (mCircularUserImage != null && (mCallArguments == null ||
                        mCallArguments.getAvatar() == null || mCallArguments.getAvatar().isEmpty()
                )) {
                    JCall call = JFacade.getInstance().getRTCManager().getCall(mCallId);
                    if (call != null) {
                        JParticipant participant = JFacade.getInstance().getRTCManager()
                                .participantWithId(call.participantId());
                        if (participant != null) {
                            loadCallerImage(participant.avatar());
                        }
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mPd.cancel();
                        if (mChoice == CHOICES.ANSWER) {
                            answerCall();
                        } else if (mChoice == CHOICES.REJECT) {
                            rejectCall();
                        }
                    }
                });
            }
        } else if (event.getAction() == JRTCEvent.Action.ActionHangupCall
                || event.getAction() == JRTCEvent.Action.ActionCallAnswered
                || event.getAction() == JRTCEvent.Action.ActionCallEnded
                || event.getAction() == JRTCEvent.Action.ActionCallConnected
                || event.getAction() == JRTCEvent.Action.ActionCallDeleted
                || event.getAction() == JRTCEvent.Action.ActionCallPickedupByOther
                || event.getAction() == JRTCEvent.Action.ActionCallDidSentReject
                || event.getAction() == JRTCEvent.Action.ActionCallDidRejectByMe) {
            // All these end-type events close the wait dialog. Only hangup and ended show the
            // hung-up toast.
            final String callId = event.getCallArgs().identifier();
            if (mCallId != null && !mCallId.equals(callId)) {

                Logger.logD("IncomingCall screen: ignore1");
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mPd.cancel();
                        FragmentActivity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        String name = mCallArguments != null
                                ? mCallArguments.getName()
                                : mCallerName.getText().toString();

                        if (event.getAction() == JRTCEvent.Action.ActionHangupCall
                                || event.getAction() == JRTCEvent.Action.ActionCallEnded) {

                            Toast.makeText(activity, String.format(
                                    activity.getApplication().getResources()
                                            .getString(R.string.caller_hung_up), name),
                                    Toast.LENGTH_LONG).show();
                        }
                        // CallEnded removes the fragment without the return and save flags and
                        // passes whether the user had answered to handleCallEnded.
                        if (event.getAction() == JRTCEvent.Action.ActionCallEnded) {
                            mIncomingCall.removeIncomingCallFragment(mCallId, false, false);
                            mIncomingCall.handleCallEnded(mChoice == CHOICES.ANSWER, callId, name,
                                    mParticipantId);
                        } else {
                            mIncomingCall.removeIncomingCallFragment(callId, true, true);
                            // For other end events, an unanswered call that this side did not just
                            // reject may finish the activity. It is kept when the host is not
                            // started or is running, and the REST session is suspended only while
                            // the screen is paused.
                            if (mChoice != CHOICES.ANSWER
                                    && event.getAction() != JRTCEvent.Action.ActionCallDidSentReject) {
                                if ((!mIncomingCall.isStarted() || mIncomingCall.isRunning())) {
                                    return;
                                }
                                if (mIsPaused) {
                                    JFacade.getInstance().getRestManager().suspend();
                                }
                                activity.finish();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Back sends the user to the home screen through an ACTION_MAIN HOME intent instead of leaving
     * the ringing screen, then returns false.
     */
    @Override
    public boolean onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
        return false;
    }

    private void showAudioOptionsDialog() {
        // The three route actions set audioState to 3, 6 and 5. They do not redraw the button
        // themselves, and the paired device is passed to the menu.
        mAlertDialog = VideoDialogUtil.showBluetoothMenu(getActivity(), audioState,
                new Runnable() {
                    @Override
                    public void run() {
                        audioState = 3;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        audioState = 6;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        audioState = 5;
                    }
                },

                pairedBluetoothDevice
        );
    }

    /**
     * Callbacks the host activity provides. removeIncomingCallFragment's result, together with
     * isStarted and isRunning, decides whether the activity finishes after a call ends unanswered.
     */
    public interface IncomingCallInterface extends BaseCallInterface {
        void handleCallAnswered(String callId);

        void setIncomingCallFragmentCalled(boolean calledState);

        boolean removeIncomingCallFragment(String callId, boolean isReturn, boolean saveCallArguments);

        void handleCallEnded(boolean isCallAnswered, String callId, String name,
                             String participantId);

        boolean isExternalLogin();

        String getUserAgent();

        Intent getLastGcmIntent();

        void setLastGcmIntent(Intent intent);

        void sendNotificationMissedCall(Context context, String callId, String name,
                                        String participantId);

        boolean isStarted();

        void stopNavigationDrawer();

        void restoreNavigationDrawer();

        boolean isRunning();
    }

    /**
     * Returns "" when the bundle carried no call id.
     */
    public String getCallId() {
        return mCallId;
    }

    /**
     * True when the call id equals the call arguments' call ref, ignoring case, so id "AB12"
     * matches ref "ab12". It is false whenever there are no call arguments.
     */
    private boolean isCallbackVisitorCall() {
        return mCallArguments != null && mCallId != null
                && mCallId.equalsIgnoreCase(mCallArguments.getCallRef());
    }
}
