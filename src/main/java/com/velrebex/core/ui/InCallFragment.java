/*
 * Runs the in-call screen of a video call: it reads a call id and endpoint from a bundle, looks
 * the call up through the host's getVCM() manager and the JFacade RTC manager, and then accepts,
 * starts, picks up or renegotiates it. Video frames reach the two SurfaceViewRenderers through a
 * pair of ProxyRenderers, and setSwappedFeeds exchanges their targets once remote video appears.
 * Call events arrive both as JRTCEvent objects in onResponse and through one
 * VideoCall.VideoCallListener per call id, kept in mCallListeners. Most events end in updateView,
 * an audio-route change or a disconnect. setVideoBundle must run before onActivityCreated, and
 * onCreate must create mCallListeners before any listener is added.
 */
package com.velrebex.core.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrebex.core.interfaces.BaseCallInterface;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JCallArgs;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRecordingInfo;
import com.velrebex.core.jni.VecJIceServersT;
import com.velrebex.core.managers.AppRTCAudioManager;
import com.velrebex.core.ui.view.CircularImageView;
import com.velrebex.core.util.AvatarUtil;
import com.velrebex.core.util.CameraUtil;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.ProximitySensorController;
import com.velrebex.core.util.Util;
import com.velrebex.core.util.VideoDialogUtil;
import com.velrebex.core.video.CallArguments;
import com.velrebex.core.video.PeerConnectionClient;
import com.velrebex.core.video.R;
import com.velrebex.core.video.VideoCall;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Fragment for one active video call. Its state is split between its own fields and the per-call
 * records held by the host's video call manager, reached through mInCall.getVCM(). Almost every
 * method goes through mInCall, so the fragment only works once onAttach has set it.
 */
public class InCallFragment extends BaseFragment {

    /**
     * Contract the host activity must implement. onAttach sets mInCall only when the context
     * implements it. Beyond UI navigation, the host owns the actual disconnect and the removal of
     * this fragment.
     */
    public interface InCallInterface extends BaseCallInterface {
        boolean isBackAllowed();

        boolean isSmartVideoBuild();

        void removeInCallFragment();

        void gaugeStateChanged(int state);

        void openChatWith(String participantId, String text);

        void goBackWithIntent(boolean withIntent);

        void handleCallerHungUp(String callId);

        void disconnect(String callId, boolean sendSystemMessage, int endPoint);

        void onNewMessageNotification();

        void onNewMessageSnackbar(String visitorId);

        void openPii(Util.SimpleListener onSubmit, boolean required, boolean goBack);
    }

    /**
     * Bundle keys written by newArguments. They are read back by manageBundleArguments,
     * onStartCall, onScreenShareEnded and onCallTransferDidReplace, so all bundles handled here
     * share this layout.
     */
    private static final String cCallId = "call-id-argument";
    private static final String cEndpointId = "endpoint-id-argument";
    private static final String cActiveSS = "ss-flag-argument";

    // Audio routes stored per call
    private static final int AUDIO_STATE_SPEAKER = 3;
    /**
     * Selecting this route makes initAudioState start Bluetooth SCO and turn the speaker off. The
     * route is also stored here when an ACL link connects.
     */
    private static final int AUDIO_STATE_BLUETOOTH = 5;
    /**
     * Earpiece route: speaker off and SCO stopped in both initAudioState overloads.
     */
    private static final int AUDIO_STATE_EARPIECE = 6;

    // Camera state when no camera is sending video
    private static final int CAMERA_NONE = 0;

    /**
     * Bar of in-call buttons. A tap on the video area toggles it, and showMenuOptions can only
     * make it visible.
     */
    private View mMenuBar;

    private SurfaceViewRenderer mPipRenderer;
    private SurfaceViewRenderer mFullscreenRenderer;

    /**
     * Proxies handed to the call manager as the local and remote sinks. Swapping the feeds changes
     * only their targets, so the peer connection keeps the same callback objects.
     */
    private ProxyRenderer mLocalRenderer = new ProxyRenderer();
    private ProxyRenderer mRemoteRenderer = new ProxyRenderer();
    /**
     * Mirrors the last value passed to setSwappedFeeds; true means local video fills the screen.
     * handleCall can also set it directly for an already connected call.
     */
    private boolean mIsLocalViewFullScreen;
    private boolean mRemoteVideoStarted;
    /**
     * Starts true, so no "participant has no audio" warning shows before onIceConnected reads the
     * real value from the call manager.
     */
    private boolean mRemoteAudioStarted = true;

    private TextView mCallerName;
    private TextView mCallerEmail;
    private TextView mCallerPhone;
    private ImageView mQualityGauge;

    private View mRequestInformationContainer;
    private View mRequestInformationButton;
    private View mRequestInformationProgress;

    private View mWaitingToConnectContainer;

    private View mPoorNetworkIndicator;
    private View mLowResolutionIndicator;

    /**
     * BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth. setupBluetooth
     * and the second initAudioState overload test for that.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private InCallInterface mInCall;
    private RelativeLayout mChatButton;
    private TextView mNameNavigationBarText;

    /**
     * Pixel heights used by renderWaitingProgressCenter to decide whether the waiting box fits
     * above the call buttons.
     */
    private int mWaitingToConnectContainerHeight;
    private int mCallButtonsContainerHeight;

    private TextView mPartNoAudioLabel;

    private ImageView mCircularCalleeImage;
    private ImageView mCircularCallerImage;

    private FrameLayout mInCallCallerLayout;
    private FrameLayout mInCallCalleeLayout;

    /**
     * True while the call started through startCall matches the pending screen-share bundle.
     * onIceConnected then keeps an earlier remote-video flag instead of overwriting it. Cleared in
     * onStopStartScreenshare.
     */
    private boolean mActiveSS;

    /**
     * Call-level and video-level arguments for mCallId, fetched from the call manager. A null
     * mCallArguments in initInCallParameters means the call is already gone.
     */
    private CallArguments mCallArguments;
    private CallArguments mVideoCallArguments;

    private EglBase mRootEglBase;
    /**
     * Remote endpoint. A zero value is replaced in handleCall by JCall.to() of the current call.
     */
    private int mEndpointId;
    private boolean mIceConnected;
    private boolean mIsMuted;
    /**
     * Holds one of the AUDIO_STATE_* codes. It is usually read back from the per-call value in the
     * call manager and written there when the user picks a route.
     */
    private int mAudioState;
    /**
     * Bundle from newInstance. manageBundleArguments uses it whenever no screen-share bundle is
     * pending.
     */
    private Bundle mVideoBundle;

    private String mCallId;
    /**
     * True between onStart and onStop. Proximity callbacks posted to the main looper do nothing
     * while it is false.
     */
    private boolean mIsStarted;
    /**
     * Set by the first call to the three-argument disconnect, which then ignores every later call.
     * initByCallArguments resets it when a call is initialised.
     */
    private boolean mStartToClose;

    private View mCameraButton;
    private Dialog mCameraDialog;

    private ImageView mRecordButton;
    private ImageView mRecordingIndicatorImage;
    private AnimationDrawable mRecordingAnimation;

    private ImageView mSpeakerButton;
    private ImageView mMicrophoneButton;
    private PowerManager.WakeLock mWakeLock;
    private boolean mIsSpeakerOn;

    /**
     * 0 (CAMERA_NONE) when no camera sends video. The camera menu uses 1 and 2 for the two camera
     * choices, and call-manager callbacks may set other values.
     */
    private int mCameraState;

    private Timer mUpdateCallTimer;

    private PhoneListener mPhoneStateListener;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    private ProximitySensorController mProximityController;
    /**
     * Set after the first successful initByCall. When the view is created again, initialisation is
     * skipped and the waiting box is hidden.
     */
    private boolean isInitialized;

    private FrameLayout mAnotherCallLayout;
    private CircularImageView mCallingAvatar;

    private HoldResumeAdapter mHoldResumeAdapter;

    private TransferDialog mTransferDialog;
    private View mTransferButton;

    private RelativeLayout mChatNotifications;

    /**
     * Arguments of a screen-share call, built in onScreenShareConnected. While set, they take
     * precedence over mVideoBundle in manageBundleArguments. Cleared once the share starts or
     * ends.
     */
    private Bundle mScreenShareBundle;
    private AlertDialog mAlertDialog;

    /**
     * Headset profile proxy. setupBluetooth keeps it only while some device is connected or
     * connecting; onDestroy closes it.
     */
    private BluetoothHeadset mPairedBluetoothDevice = null;
    /**
     * Call id to registered listener. Created in onCreate, and every access is synchronized on the
     * table itself so add and remove pairs stay atomic.
     */
    Hashtable<String, VideoCall.VideoCallListener> mCallListeners;

    /**
     * Captures the host contract. A context that does not implement InCallInterface leaves mInCall
     * unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InCallInterface) {
            mInCall = (InCallInterface) context;
        }
    }

    /**
     * Keeps the arguments in mVideoBundle rather than in the fragment's own arguments.
     * manageBundleArguments reads them when the activity is created.
     */
    public static InCallFragment newInstance(String callId, int endpointId, boolean activeSS) {
        InCallFragment fragment = new InCallFragment();
        Bundle args = newArguments(callId, endpointId, activeSS);
        fragment.setVideoBundle(args);
        return fragment;
    }

    /**
     * Also used by onScreenShareConnected to describe the screen-share call, so both bundles have
     * identical keys.
     */
    public static Bundle newArguments(String callId, int endpointId, boolean activeSS) {
        Bundle args = new Bundle();
        args.putString(cCallId, callId);
        args.putInt(cEndpointId, endpointId);
        args.putBoolean(cActiveSS, activeSS);
        return args;
    }

    public void setVideoBundle(Bundle bundle) {
        mVideoBundle = bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_call, container, false);

        mMenuBar = view.findViewById(R.id.incallChoicesLayout);
        // Any tap on the video area shows or hides the button bar.
        view.findViewById(R.id.videoFeedsLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageMenuOptionsVisibility();
            }
        });

        mHoldResumeAdapter = new HoldResumeAdapter();
        ListView holdResumeListView = (ListView) view.findViewById(R.id.unhold_list);
        holdResumeListView.setAdapter(mHoldResumeAdapter);

        mAnotherCallLayout = (FrameLayout) view.findViewById(R.id.incallHoldLayout);

        mPipRenderer = (SurfaceViewRenderer) view.findViewById(R.id.pip_video_view);
        mFullscreenRenderer = (SurfaceViewRenderer) view.findViewById(R.id.fullscreen_video_view);

        mCallerName = (TextView) view.findViewById(R.id.callerName);
        mCallerEmail = (TextView) view.findViewById(R.id.callerEmail);
        mCallerPhone = (TextView) view.findViewById(R.id.callerPhone);
        mRequestInformationContainer = view.findViewById(R.id.requestInformationContainer);
        mRequestInformationButton = view.findViewById(R.id.requestInfoButton);
        mRequestInformationProgress = view.findViewById(R.id.requestInfoWaiting);

        mQualityGauge = (ImageView) view.findViewById(R.id.incallQualityGauge);

        mPoorNetworkIndicator = view.findViewById(R.id.poorNetwork);
        mLowResolutionIndicator = view.findViewById(R.id.lowResolution);

        view.findViewById(R.id.navigationBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInCall.goBackWithIntent(false);
            }
        });

        mTransferButton = view.findViewById(R.id.btnTransfer);
        mTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransferDialog();
            }
        });

        mChatButton = (RelativeLayout) view.findViewById(R.id.incallChatButton);
        // Clears the chat badges, then scans every participant for a video call whose id matches
        // the active one, ignoring case. Chat opens with the first match; if nothing matches, the
        // tap does nothing else.
        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChatNotifications.removeAllViews();
                String callId = getActiveVideoCallId();
                for (int i = 0; i < JFacade.getInstance().getRTCManager().participantsCount(); i++) {
                    JParticipant user = JFacade.getInstance().getRTCManager().participantAtIndex(i);
                    if (user.videoCalls().size() > 0) {
                        for (int j = 0; j < user.videoCalls().size(); j++) {
                            if (user.videoCalls().get(j).callId().equalsIgnoreCase(callId)) {
                                mInCall.openChatWith(user.getId(), null);
                                return;
                            }
                        }
                    }
                }
            }
        });
        mNameNavigationBarText = (TextView) view.findViewById(R.id.navigationBarNameText);

        mWaitingToConnectContainer = view.findViewById(R.id.waitingToConnectContainer);
        // Height of the waiting box and of the call-button area, in pixels. The button area adds
        // the reject-button diameter, the container height and 10dp. For example, at density 2.0
        // the 10dp adds 20 px.
        mWaitingToConnectContainerHeight = (int) getResources().getDimension(R.dimen.in_call_waiting_to_connect);
        mWaitingToConnectContainer.setVisibility(View.VISIBLE);
        mCallButtonsContainerHeight = (int)
                (
                        getResources().getDimension(R.dimen.in_call_reject_button_diameter) +
                                getResources().getDimension(R.dimen.in_call_call_buttons_container_height) +
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())
                );

        // On the first creation the waiting box is placed according to the screen height. A
        // recreated view after initialisation means the call is already running, so the box is
        // hidden.
        if (!isInitialized) {
            renderWaitingProgressCenter();
        } else {
            mWaitingToConnectContainer.setVisibility(View.GONE);
        }

        // Each renderer gets the EGL context from its own call to createRootEglBase, and both fit
        // frames inside the view without cropping.
        mPipRenderer.init(PeerConnectionClient.createRootEglBase().getEglBaseContext(), null);
        mPipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        mFullscreenRenderer.init(PeerConnectionClient.createRootEglBase().getEglBaseContext(), null);
        mFullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // Puts the picture-in-picture surface above the fullscreen surface so the small view is
        // not hidden behind the large one.
        mPipRenderer.setZOrderMediaOverlay(true);
        mPipRenderer.setEnableHardwareScaler(true);
        mFullscreenRenderer.setEnableHardwareScaler(true /* enabled */);

        // Local video starts full screen. updateVideoView swaps it into the small view when remote
        // video starts.
        setSwappedFeeds(true /* isSwappedFeeds */);
        mInCallCallerLayout = (FrameLayout) view.findViewById(R.id.incallCallerImageLayout);
        mCircularCallerImage = (ImageView) view.findViewById(R.id.incallCallerImage);
        mCircularCallerImage.setImageResource(R.drawable.no_avatar);
        mCircularCallerImage.setVisibility(View.INVISIBLE);
        mInCallCallerLayout.setVisibility(View.INVISIBLE);
        mPartNoAudioLabel = (TextView) view.findViewById(R.id.incallPartNoAudioWarn);
        // Hangs up through the no-argument disconnect, which also tears down stray screen-share
        // calls.
        view.findViewById(R.id.incallRejectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAndToast("Disconnecting call.");
                disconnect();
            }
        });

        mInCallCalleeLayout = (FrameLayout) view.findViewById(R.id.incallCalleeImageLayout);
        mCircularCalleeImage = (ImageView) view.findViewById(R.id.incallCalleeImage);
        mCircularCalleeImage.setImageResource(R.drawable.no_avatar);
        mCircularCalleeImage.setVisibility(View.INVISIBLE);
        mInCallCalleeLayout.setVisibility(View.INVISIBLE);

        mCameraButton = view.findViewById(R.id.incallCameraButton);
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call id is captured when the menu opens. The three runnables select camera
                // 2, camera 1 or no camera. When switchCamera returns true, the button stays
                // disabled until onCameraStateChanged, onIceConnected or a poor-network report
                // enables it again.
                final String callId = getActiveVideoCallId();

                mCameraDialog = VideoDialogUtil.showCameraMenu(
                        getActivity(), mCameraState,

                        new Runnable() {
                            @Override
                            public void run() {
                                showVideoViews();
                                mCameraState = 2;
                                if (mInCall.getVCM().switchCamera(callId, 2))
                                    mCameraButton.setEnabled(false);
                            }
                        },

                        new Runnable() {
                            @Override
                            public void run() {
                                showVideoViews();
                                mCameraState = 1;
                                if (mInCall.getVCM().switchCamera(callId, 1))
                                    mCameraButton.setEnabled(false);
                            }
                        },

                        new Runnable() {
                            @Override
                            public void run() {
                                // Turning the camera off skips showVideoViews and refreshes the
                                // layout right away, so the own avatar replaces the local feed.
                                mCameraState = CAMERA_NONE;
                                if (mInCall.getVCM().switchCamera(callId, CAMERA_NONE)) {
                                    updateView();
                                    mCameraButton.setEnabled(false);
                                }
                            }
                        });
                mCameraDialog.show();
            }
        });
        mChatNotifications = (RelativeLayout) view.findViewById(R.id.incallChatNotifications);
        mSpeakerButton = (ImageView) view.findViewById(R.id.incallSpeakerButton);
        // Without an active Bluetooth headset, a tap flips the speakerphone directly based on its
        // current state. showAudioOptionsDialog then either offers the Bluetooth menu or just
        // refreshes the icon.
        mSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsSpeakerOn = mInCall.getVCM().getAudioManager().isSpeakerphoneOn();
                if (!hasActiveBluetooth()) {
                    mIsSpeakerOn = !mIsSpeakerOn;
                    mInCall.getVCM().getAudioManager().setSpeakerphoneOn(mIsSpeakerOn);
                }
                showAudioOptionsDialog();
            }
        });


        mMicrophoneButton = (ImageView) view.findViewById(R.id.incallMicrophoneButton);
        // Mute follows the audio manager's current microphone state rather than mIsMuted.
        // initMicrophoneUi then re-reads it, so the icon and the per-call flag match the device.
        mMicrophoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioMute(!mInCall.getVCM().getAudioManager().isMicrophoneMute());
                initMicrophoneUi(true);
            }
        });

        // The wake lock is acquired and released by the proximity callbacks.
        initWakeLock();

        // Bluetooth link and headset-connection changes go to mBluetoothReceiver. Like the two
        // receivers below, it is unregistered in onDestroy.
        IntentFilter filterBt = new IntentFilter();
        filterBt.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filterBt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filterBt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filterBt.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        getActivity().registerReceiver(mBluetoothReceiver, filterBt);

        IntentFilter filterHS = new IntentFilter();
        filterHS.addAction(Intent.ACTION_HEADSET_PLUG);
        getActivity().registerReceiver(mHeadSetReceiver, filterHS);
        IntentFilter remoteDisconnect = new IntentFilter();
        // Broadcasts with this action hang up through disconnectInUIThread.
        remoteDisconnect.addAction("remote_disconnect");
        getActivity().registerReceiver(mRemoteDisconnect, remoteDisconnect);

        mRecordingIndicatorImage = (ImageView) view.findViewById(R.id.incallRecordingIndicator);
        // The recording indicator's background drawable is the blinking animation that
        // updateCallRecordingUI starts and stops.
        mRecordingAnimation = (AnimationDrawable) mRecordingIndicatorImage.getBackground();

        mRecordButton = (ImageView) view.findViewById(R.id.incallRecordButton);
        return view;
    }

    /**
     * Sets up recording controls from the account's recording info. When recording is disabled,
     * everything is hidden. For a prospect, the button stays hidden and a mandatory recording only
     * shows the indicator. Otherwise, a mandatory recording shows the button selected and
     * disabled, and an optional one makes it a toggle.
     */
    private void initiateCallRecordinState() {
        JRecordingInfo recordingInfo = JFacade.getInstance().getRestManager().getAccountInfo().getRecordingInfo();
        if (!recordingInfo.isEnabled()) {
            mRecordingIndicatorImage.setVisibility(View.GONE);
            mRecordingAnimation.stop();
            mRecordingAnimation.setVisible(false, false);
            mRecordButton.setVisibility(View.GONE);
        } else {
            // Clears any previous click listener and selection first, so running this method again
            // starts from a known state.
            mRecordButton.setOnClickListener(null);
            mRecordButton.setSelected(false);

            if (mInCall.isProspect()) {
                if (recordingInfo.isMandatory()) {
                    updateCallRecordingUI(mCallId, true);
                }
                mRecordButton.setVisibility(View.GONE);
            } else {
                mRecordButton.setVisibility(View.VISIBLE);
                if (recordingInfo.isMandatory()) {
                    mRecordButton.setSelected(true);
                    mRecordButton.setEnabled(false);
                } else {
                    mRecordButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRecordButtonSelected(!mRecordButton.isSelected());
                        }
                    });
                }
            }
        }
    }

    /**
     * Ignores events for calls other than the active video call, including a null id. The UI work
     * is posted to the main looper so this method can be called from the thread that delivers RTC
     * events.
     */
    private void updateCallRecordingUI(final String callId, final boolean started) {
        String currentVideoCallId = getActiveVideoCallId();

        if (callId == null || !callId.equalsIgnoreCase(currentVideoCallId))
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JRecordingInfo recordingInfo = JFacade.getInstance().getRestManager().getAccountInfo().getRecordingInfo();
                if (!recordingInfo.isEnabled()) {
                    mRecordingIndicatorImage.setVisibility(View.GONE);
                    mRecordingAnimation.stop();
                    mRecordButton.setVisibility(View.GONE);
                } else {
                    if (started) {
                        mRecordingIndicatorImage.setVisibility(View.VISIBLE);
                        mRecordingAnimation.start();
                    } else {
                        mRecordingAnimation.stop();
                        // After stopping the animation, the drawable is made visible again and
                        // restarted from its first frame, while the indicator view itself is
                        // hidden.
                        mRecordingAnimation.setVisible(true, true);
                        mRecordingIndicatorImage.setVisibility(View.GONE);
                    }
                    if (!mInCall.isProspect()) {
                        mRecordButton.setSelected(started);
                    }
                }
            }
        });
    }

    /**
     * Only sends the start or stop request. The button's selected state changes when the matching
     * recording event comes back through onResponse to updateCallRecordingUI.
     */
    private void onRecordButtonSelected(boolean start) {
        String currentVideoCallId = getActiveVideoCallId();
        if (start) {
            JFacade.getInstance().getRTCManager().startCallRecording(currentVideoCallId);
        } else {
            JFacade.getInstance().getRTCManager().stopCallRecording(currentVideoCallId);
        }

    }

    /**
     * Acts only while the poor-network indicator is on screen. It resets the call's poor-network
     * flags, shows both renderers again and lets updateView choose which views stay visible.
     */
    private void showVideoViews() {
        if (mPoorNetworkIndicator.isShown()) {
            mInCall.getVCM().resetPoorNetworkFlags(mCallId);
            mPipRenderer.setVisibility(View.VISIBLE);
            mFullscreenRenderer.setVisibility(View.VISIBLE);
            mPoorNetworkIndicator.setVisibility(View.GONE);
            updateView();
        }
    }

    /**
     * Centres the waiting box when the free space above it is taller than the button area,
     * otherwise pins it above the buttons. For example, height 1920, box 400 and buttons 300 give
     * (1920−400)/2 = 760 > 300, so it is centred. Height 800 gives 200, so it sits at the bottom
     * with a 300 px margin.
     */
    private void renderWaitingProgressCenter() {
        if (mWaitingToConnectContainer != null) {
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            if ((screenHeight - mWaitingToConnectContainerHeight) / 2 > mCallButtonsContainerHeight) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWaitingToConnectContainer.getLayoutParams();
                // removeRule exists only from API 17. On older releases, addRule with 0 clears the
                // rule instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                }
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWaitingToConnectContainer.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.CENTER_IN_PARENT);
                } else {
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.setMargins(0, 0, 0, mCallButtonsContainerHeight);
            }
        }
    }

    /**
     * True routes local frames to the fullscreen view and remote frames to the picture-in-picture
     * view; false does the reverse. Neither view is mirrored.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Logger.d("setSwappedFeeds: " + isSwappedFeeds);
        mIsLocalViewFullScreen = isSwappedFeeds;
        mLocalRenderer.setTarget(isSwappedFeeds ? mFullscreenRenderer : mPipRenderer);
        mRemoteRenderer.setTarget(isSwappedFeeds ? mPipRenderer : mFullscreenRenderer);

        mFullscreenRenderer.setMirror(false);
        mPipRenderer.setMirror(false);
    }

    /**
     * 0x00000020 is the fallback level when the reflective lookup throws. The lock is tagged with
     * the activity's local class name.
     */
    private void initWakeLock() {
        int field = 0x00000020;

        try {
            // Proximity wake lock level looked up by reflection
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }

        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(field, getActivity().getLocalClassName());
    }

    /**
     * Starts or restores the call only here, because initActiveCall reads getView() and needs the
     * activity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActiveCall();
    }

    /**
     * The call parameters are read only when a bundle supplied a call id, because && stops at the
     * first false.
     */
    private boolean setBundleArguments() {
        return manageBundleArguments() && initInCallParameters();
    }

    /**
     * Order matters: flags are reset, the audio route is applied before the buttons reflect it,
     * and handleCall then accepts, starts or resumes the call. The start time and the telephony
     * listener come last.
     */
    private void initByCallArguments() {
        mIceConnected = false;
        mStartToClose = false;
        mRemoteVideoStarted = false;

        initAudioState();

        initSpeakerUi();
        initMicrophoneUi(true);
        VideoCall vCall = mInCall.getVCM().getCurrentCalls().get(mCallId);

        handleCall(vCall);

        setCallStartTime();
        initInCallListener();
    }

    /**
     * The listener is registered before handleCall, so callbacks caused by accepting or starting
     * the call already reach this fragment.
     */
    private boolean initByCall() {
        if (!setBundleArguments()) return false;

        addVideoCallListener();

        initByCallArguments();

        return true;
    }

    /**
     * On first use, the call is initialised and recording controls are set up only if this user
     * answered it. Otherwise ActionCallConnected sets them up later. On re-entry, only the
     * microphone icon is refreshed. Both paths then fill in images, participant details and the
     * back controls.
     */
    private void initActiveCall() {
        JCall call = null;
        if (!isInitialized) {
            if (!initByCall()) return;

            // check if recording button must be present
            call = JFacade.getInstance().getRTCManager().getCall(mCallId);
            if (call != null && call.isAnsweredByMe()) {
                initiateCallRecordinState();
            }

            isInitialized = true;
        } else {
            initMicrophoneUi(false);
        }

        initRequestInformationButton();
        loadCallerImage(mVideoCallArguments.getAvatar());
        loadCalleeImage();

        if (call == null) {
            call = JFacade.getInstance().getRTCManager().getCall(mCallId);
        }
        if (call != null) {
            JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(call.participantId());
            if (participant != null) {
                // The participant id stored as the button's tag is what the request-information
                // click handler sends.
                mRequestInformationButton.setTag(participant.getId());
                manageParticipantInfo(participant);
                updateRequestInformationContainer(participant);
            }
        }
        getView().findViewById(R.id.navigationBarBackText).setVisibility(mInCall.isProspect() ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.navigationBarBackButton).setVisibility(!mInCall.isBackAllowed() ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Picks the pending screen-share bundle over the video bundle. A missing endpoint reads as 0.
     * Returns false when neither bundle exists, which stops initByCall.
     */
    private boolean manageBundleArguments() {
        boolean res = false;
        Bundle args = mScreenShareBundle != null ? mScreenShareBundle : mVideoBundle;
        if (args != null) {
            mCallId = args.getString(cCallId);
            mEndpointId = args.getInt(cEndpointId, 0);
            res = true;
        }
        return res;
    }

    /**
     * A null CallArguments means the call is no longer known, so the host is told the caller hung
     * up and false stops initialisation. The camera state comes from the live VideoCall when there
     * is one, otherwise from the stored video arguments.
     */
    private boolean initInCallParameters() {
        boolean res = false;

        mIsMuted = mInCall.getVCM().isCallMuted(mCallId);
        mCallArguments = mInCall.getVCM().getCallArguments(mCallId);
        mVideoCallArguments = mInCall.getVCM().getVideoCallArguments(mCallId);

        Logger.i("initCallParameters mCallArguments: %s", mCallArguments);
        if (mCallArguments == null) {
            mInCall.handleCallerHungUp(mCallId);
        } else {
            // get camera state
            VideoCall videoCall = mInCall.getVCM().getVideoCallByCallId(mCallId);
            if (videoCall != null) {
                mCameraState = videoCall.getCameraState();
            } else if (mVideoCallArguments != null) {
                mCameraState = mVideoCallArguments.getCameraState();
            }
            res = true;
        }
        return res;
    }

    /**
     * A click shows the spinner, asks the visitor for personal info using the id stored in the
     * button's tag, and hides the button. onUpdateVisitor hides the spinner when the visitor
     * record changes. The initial visibility is later overridden by
     * updateRequestInformationContainer when a participant is found.
     */
    private void initRequestInformationButton() {
        mRequestInformationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRequestInformationProgress != null) {
                    mRequestInformationProgress.setVisibility(View.VISIBLE);
                }
                JFacade.getInstance().getRTCManager().requestVisitorPersonalInfo((String) v.getTag());
                v.setVisibility(View.INVISIBLE);
            }
        });
        if (JFacade.getInstance().getRTCManager().isAgent() && !mInCall.isSmartVideoBuild() && !mCallArguments.getType().equalsIgnoreCase("screen")) {
            mRequestInformationButton.setVisibility(View.VISIBLE);
        } else {
            mRequestInformationButton.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null token keeps the placeholder avatar set in onCreateView.
     */
    private void loadCallerImage(final String token) {
        if (token != null && !token.isEmpty()) {
            AvatarUtil.loadAvatar(mCircularCallerImage, token);
        }
    }

    /**
     * Shows this account's own avatar, stored as a string and decoded by CameraUtil. A missing
     * avatar or a failed decode keeps the placeholder.
     */
    private void loadCalleeImage() {
        String base64;
        if (JFacade.getInstance().getRestManager().getAccountInfo() != null && JFacade.getInstance().getRestManager().getAccountInfo().getAvatar() != null) {
            base64 = JFacade.getInstance().getRestManager().getAccountInfo().getAvatar();
            Bitmap bmp = CameraUtil.decodeBitmapFromString(base64);
            if (bmp != null) mCircularCalleeImage.setImageBitmap(bmp);
        }
    }

    /**
     * Writes name, email and phone into both the details area and the navigation bar, then updates
     * the chat button. Does nothing if any of these views is not bound yet.
     */
    private void manageParticipantInfo(JParticipant participant) {
        if (participant != null && mCallerName != null && mNameNavigationBarText != null && mCallerEmail != null && mCallerPhone != null) {
            mCallerName.setText(participant.name());
            mNameNavigationBarText.setText(participant.name());
            mCallerEmail.setText(participant.email());
            mCallerPhone.setText(participant.telephone());
            updateChatCapable(participant);
        }
    }

    /**
     * The container is removed from layout when hidden, while the button becomes INVISIBLE and
     * keeps its space.
     */
    private void updateRequestInformationContainer(JParticipant participant) {
        boolean show = hasMissingInfo(participant) && !mInCall.isSmartVideoBuild();
        if (mRequestInformationContainer != null) {
            mRequestInformationContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mRequestInformationButton != null) {
            mRequestInformationButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * True only for agents whose visitor lacks a phone or an email. For example, an email with an
     * empty phone gives true.
     */
    private boolean hasMissingInfo(JParticipant visitor) {
        return JFacade.getInstance().getRTCManager().isAgent() &&
                (TextUtils.isEmpty(visitor.telephone()) || TextUtils.isEmpty(visitor.email()));
    }

    /**
     * Incoming calls that are not pickups and have not connected yet (or have no VideoCall) are
     * accepted, except screen shares. Every other case fills a missing endpoint from JCall.to()
     * and then picks up, renegotiates a reconnecting call, starts an outgoing call, or restores
     * flags for a call whose ICE already connected.
     */
    private void handleCall(VideoCall vCall) {
        if (mCallArguments.getIncomming() && !mCallArguments.getPickup() &&
                (vCall == null || (!vCall.wasIceConnected() && !vCall.isIsReconnecting()))) {
            if (vCall == null || !vCall.isScreenShare()) {
                logAndToast("Accept the call: " + mCallId);
                mInCall.getVCM().acceptCall(mCallId);
            }
        } else {
            if (mEndpointId == 0) {
                JCall call = JFacade.getInstance().getRTCManager().getCall(mCallId);
                mEndpointId = call.to();
            }

            if (mCallArguments.getPickup()) {
                logAndToast("Pickup the call");
                mInCall.getVCM().pickupCall(mCallId);
            } else if (vCall != null && vCall.isIsReconnecting()) {
                Logger.logD("[ica] request renegotiation");
                boolean success = vCall.requestRenegotiation(mLocalRenderer, mRemoteRenderer);
                // If renegotiation cannot start, the host removes this fragment instead of leaving
                // a screen with no media.
                if (!success) {
                    mInCall.removeInCallFragment();
                }
            } else if (!mCallArguments.getIncomming() && (vCall == null || !vCall.wasIceConnected())) {
                logAndToast("start outgoing call");
                mInCall.getVCM().startOutgoingCall(mCallId, mEndpointId);
            } else if (vCall.wasIceConnected()) {
                mIceConnected = true;
                mWaitingToConnectContainer.setVisibility(View.GONE);
                mRemoteVideoStarted = vCall.isRemoteVideoStarted();
                mIsLocalViewFullScreen = !vCall.isScreenShare();
            }
        }
    }

    /**
     * Besides answering, this adds a side effect: when the participant belongs to this video call
     * and has a chat call connected to this device, an orange badge is added at the top right of
     * the notification area and true is returned. A duplicate badge can be added if the view is
     * not cleared first.
     */
    private boolean isChatCallUpdated(JParticipant participant) {
        if (participant != null && participant.videoCalls().size() > 0) {
            for (int i = 0; i < participant.videoCalls().size(); i++) {
                if (participant.videoCalls().get(i).callId().equalsIgnoreCase(mCallId)) {
                    for (int j = 0; j < participant.chatCalls().size(); j++) {
                        if (participant.chatCalls().get(j).isConnectedToThisDevice()) {
                            LinearLayout l = new LinearLayout(getActivity());
                            l.setBackgroundResource(R.drawable.orange_rounded_button);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            l.setLayoutParams(params);
                            mChatNotifications.addView(l);

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any chat call of the user is in the accepted state.
     */
    private boolean isOpenChatAvailable(JParticipant user) {
        if (user.chatCalls().size() > 0) {
            for (int i = 0; i < user.chatCalls().size(); i++) {
                JCall call = user.chatCalls().get(i);
                if (call.callState() == JCall.CallState.CallStateAccepted)
                    return true;
            }
        }
        return false;
    }

    /**
     * With an active headset, the three choices store speaker, earpiece or Bluetooth as the call's
     * route and apply it. Speaker and earpiece call initAudioState(true), which stops SCO;
     * Bluetooth calls initAudioState(false), which starts it. Without a headset, only the icon is
     * refreshed, since the click handler already toggled the speaker.
     */
    private void showAudioOptionsDialog() {
        if (hasActiveBluetooth()) {
            final String callId = getActiveVideoCallId();
            mAlertDialog = VideoDialogUtil.showBluetoothMenu(getActivity(), mAudioState,
                    new Runnable() {
                        @Override
                        public void run() {
                            mAudioState = AUDIO_STATE_SPEAKER;
                            if (mInCall.getVCM() != null && callId != null) {
                                mInCall.getVCM().setAudioState(callId, mAudioState);
                            }
                            initAudioState(true);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            mAudioState = AUDIO_STATE_EARPIECE;
                            if (mInCall.getVCM() != null && callId != null) {
                                mInCall.getVCM().setAudioState(callId, mAudioState);
                            }
                            initAudioState(true);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            mAudioState = AUDIO_STATE_BLUETOOTH;
                            if (mInCall.getVCM() != null && callId != null) {
                                mInCall.getVCM().setAudioState(callId, mAudioState);
                            }
                            initAudioState(false);
                        }
                    }, mPairedBluetoothDevice);
        } else {
            updateSpeakerUi();
        }
    }


    private boolean hasActiveBluetooth() {
        return BaseCameraFragment.hasActiveBluetooth(mPairedBluetoothDevice);
    }

    /**
     * Picks only between the Bluetooth and the speaker-on icon. updateSpeakerUi refines this with
     * the real speakerphone state.
     */
    private void initSpeakerUi() {
        if (hasActiveBluetooth()) {
            mSpeakerButton.setBackgroundResource(R.drawable.bluetooth_selector);
        } else {
            mSpeakerButton.setBackgroundResource(R.drawable.speaker_is_on_selector);
        }
    }

    /**
     * The Bluetooth icon wins while a headset is active. Otherwise the icon follows the audio
     * manager's speakerphone state, which is also cached in mIsSpeakerOn.
     */
    protected void updateSpeakerUi() {
        if (hasActiveBluetooth()) {
            mSpeakerButton.setBackgroundResource(R.drawable.bluetooth_selector);
        } else {
            mIsSpeakerOn = mInCall.getVCM().getAudioManager().isSpeakerphoneOn();
            if (mIsSpeakerOn) {
                mSpeakerButton.setBackgroundResource(R.drawable.speaker_is_on_selector);
            } else {
                mSpeakerButton.setBackgroundResource(R.drawable.speaker_is_off_selector);
            }
        }
    }

    /**
     * Reads the device's microphone mute state, shows the matching icon and stores the flag on the
     * active call, so later renegotiations in onLocalDescription reuse it.
     */
    protected void initMicrophoneUi(boolean update) {
        mIsMuted = mInCall.getVCM().getAudioManager().isMicrophoneMute();
        if (mIsMuted) {
            mMicrophoneButton.setBackgroundResource(R.drawable.mute_microphone_selector);
        } else {
            mMicrophoneButton.setBackgroundResource(R.drawable.unmute_microphone_selector);
        }
        mInCall.getVCM().setCallMuted(getActiveVideoCallId(), mIsMuted);
    }

    /**
     * Falls back to mCallId when the call manager has no VideoCall for it, for example before the
     * peer connection exists.
     */
    protected String getActiveVideoCallId() {
        VideoCall videoCall = mInCall.getVCM().getVideoCallByCallId(mCallId);
        return videoCall == null ? mCallId : videoCall.getCallId();
    }

    /**
     * Transfer calls are left untouched. A call that JFacade does not know is still muted through
     * the call manager, using the VideoCall's endpoint.
     */
    private void audioMute(final boolean mute) {
        VideoCall activeCall = mInCall.getVCM().getVideoCallByCallId(mCallId);
        if (activeCall != null) {
            JCall call = JFacade.getInstance().getRTCManager().getCall(activeCall.getCallId());
            if (call != null) {
                if (!call.isTransfer())
                    mInCall.getVCM().callAudioMute(activeCall.getCallId(), mute, false, activeCall.to);
            } else {
                mInCall.getVCM().callAudioMute(activeCall.getCallId(), mute, false, activeCall.to);
            }
        }
    }

    /**
     * Only events whose error code passes ErrorCodeUtil.checkError as 0 are handled. Branches that
     * touch views either post to the UI thread or call methods that do so themselves.
     */
    @Override
    public void onResponse(String error, JRTCEvent event) {
        System.out.println("!!! onRTCEvent ICA " + event.getAction().toString());

        if (ErrorCodeUtil.checkError(event.getErrorCode()) == 0) {
            if (event.getAction() == JRTCEvent.Action.ActionDidReceiveVideoStarted) {
                onRemoteVideoStarted(event.getCallId());
            } else if (event.getAction() == JRTCEvent.Action.ActionDidReceiveVideoStopped) {
                onRemoteVideoStopped(event.getCallId());
            } else if (event.getAction() == JRTCEvent.Action.ActiondidReceiveCallHold) {
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateVideoView();
                        }
                    });

                }
            } else if (event.getAction() == JRTCEvent.Action.ActiondidReceiveCallResume) {
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateView();
                        }
                    });
                }
            } else if (event.getAction() == JRTCEvent.Action.ActionPickCallFailed) {
                String callId = event.getCallId();
                // A failed pickup ends the call only if it is the call this fragment shows.
                if (TextUtils.equals(mCallId, callId)) {
                    disconnectWithMessage(event.getErrorDescription(), event.getEndpoint());
                }
            } else if (event.getAction() == JRTCEvent.Action.ActionScreenShareConnected) {
                // onScreenShareConnected throws when the event lacks call arguments or the call is
                // unknown. The exception is printed and the event ignored.
                try {
                    onScreenShareConnected(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (event.getAction() == JRTCEvent.Action.ActionStartCall) {
                String callId = event.getCallId();
                Logger.d("ActionStartCall callId=%s", callId);
                onStartCall(callId);
            } else if (event.getAction() == JRTCEvent.Action.ActionScreenShareEnded) {
                String callId = event.getCallId();
                onScreenShareEnded(callId);
            } else if (event.getAction() == JRTCEvent.Action.ActionDidRestoreCommunicationChannel ||
                    event.getAction() == JRTCEvent.Action.ActionCallConnected ||
                    event.getAction() == JRTCEvent.Action.ActionCallReConnected) {
                // Events carrying transfer arguments move the fragment to the new call id before
                // anything else runs.
                if (event.hasTransferCallArgs() && event.getCallArgs() != null) {
                    onUpdateCall(event.getCallArgs().identifier());
                }
                Logger.i("pii: %s req: %s ", event.getAction(), JFacade.getInstance().getRestManager().getVisitorPIIRequirements());
                if (event.getAction() == JRTCEvent.Action.ActionCallConnected) {

                    new Handler(getActivity().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            initiateCallRecordinState();
                        }
                    });

                    // Only for prospects: when personal-info requirements exist and the connected
                    // call is incoming, the optional personal-info form opens.
                    if (mInCall.isProspect() && JFacade.getInstance().getRestManager() != null &&
                            JFacade.getInstance().getRestManager().getVisitorPIIRequirements() != null &&
                            event.getCallArgs() != null) {
                        String callId = event.getCallArgs().identifier();
                        JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
                        if (call != null && call.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
                            mInCall.openPii(null, false, false);
                        }
                    }
                }
            } else if (event.getAction() == JRTCEvent.Action.ActionDidReceiveChatMessage) {
                JParticipant participantEvent = event.getParticipant();
                // The id comes from the event's participant, else its visitor, and stays empty if
                // neither exists. The snackbar is always requested. A badge and menu appear only
                // when the chat belongs to this call's participant and is connected here;
                // otherwise a plain notification is raised.
                String visitorId = "";
                if (participantEvent != null) {
                    visitorId = participantEvent.getId();
                } else if (event.getVisitor() != null) {
                    visitorId = event.getVisitor().getId();
                }

                mInCall.onNewMessageSnackbar(visitorId);
                if (visitorId != null && visitorId.length() > 0) {
                    final JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(visitorId);
                    if (participant != null) {
                        new Handler(getActivity().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isChatCallUpdated(participant)) {
                                    showMenuOptions();
                                } else {
                                    mInCall.onNewMessageNotification();
                                }
                            }
                        });
                    }
                }
            } else if (event.getAction() == JRTCEvent.Action.ActionDidUpdateVisitor) {
                JParticipant participant = event.getParticipant();
                if (participant != null) {
                    onUpdateVisitor(participant.getId());
                }
            } else if (event.getAction() == JRTCEvent.Action.ActionDidRequestPersonalInfo) {
                // The visitor was asked for personal info, so the form opens as required.
                mInCall.openPii(null, true, false);
            } else if (event.getAction() == JRTCEvent.Action.ActionDidUpdateEndPoints) {
                onUpdateEndPoints();
            } else if (event.getAction() == JRTCEvent.Action.ActionCallTransferDidBegin) {
                String videoCallId = getActiveVideoCallId();
                JCall call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
                if (call != null) {
                    mInCall.openChatWith(call.participantId(), null);
                }
            } else if (event.getAction() == JRTCEvent.Action.ActionCallTransferDidFinish) {
                onUpdateCallTransfer();
            } else if (event.getAction() == JRTCEvent.Action.ActionCallTransferDidReplace) {
                // Reads the call arguments without a null check; the replaced call's reference id
                // and the new id come from them.
                onCallTransferDidReplace(event.getCallArgs().refId(), event.getCallArgs().identifier());
            } else if (event.getAction() == JRTCEvent.Action.ActionDidReceivePoorNetwork) {
                handlePoorNetworkReceived(event, false);
            } else if (event.getAction() == JRTCEvent.Action.ActionDidReceiveClearPoorNetwork) {
                handlePoorNetworkReceived(event, true);
            } else if (event.getAction() == JRTCEvent.Action.ActionDidReceiveCallRecordingStarted ||
                    event.getAction() == JRTCEvent.Action.ActionCallRecordingStarted) {
                String callId = event.getCallId();
                updateCallRecordingUI(callId, true);
            } else if (event.getAction() == JRTCEvent.Action.ActionDidReceiveCallRecordingStopped ||
                    event.getAction() == JRTCEvent.Action.ActionCallRecordingDeleted) {
                String callId = event.getCallId();
                updateCallRecordingUI(callId, false);
            }
        }
    }

    /**
     * Prepares the switch to a screen share: builds a bundle with the share's call id and the
     * endpoint from JCall.to(), and registers a listener for that id. mCallId is switched later,
     * when the share's call actually starts.
     */
    private void onScreenShareConnected(JRTCEvent event) throws Exception {
        JCallArgs args = event.getCallArgs();
        String callId = args.identifier();
        JCall jCall = JFacade.getInstance().getRTCManager().getCall(callId);
        int endpoint = jCall.to();
        mScreenShareBundle = newArguments(callId, endpoint, true);
        addVideoCallListener(callId);
    }

    /**
     * Only when a share is pending and the started call is that share (ignoring case): the remote
     * renderer is detached from the share call and the fragment moves to it.
     */
    private void onStartCall(final String callId) {
        if (mScreenShareBundle != null) {
            final String shareCallId = mScreenShareBundle.getString(cCallId);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (shareCallId.equalsIgnoreCase(callId)) {
                        final VideoCall shareCall = mInCall.getVCM().getCurrentCalls().get(shareCallId);
                        if (shareCall != null) {
                            mInCall.getVCM().removeRemoteRendererFromCalls(shareCallId);
                            onStopStartScreenshare(callId, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * setBundleArguments re-reads the ids. When starting, mScreenShareBundle is still set, so
     * mCallId becomes the share call. When ending, the caller has already cleared it, so mCallId
     * goes back to the video bundle. Clearing the bundle last keeps this order.
     */
    private void onStopStartScreenshare(String callId, boolean start) {
        setBundleArguments();
        if (!start) {
            if (mWaitingToConnectContainer != null) {
                mWaitingToConnectContainer.setVisibility(View.GONE);
            }
            mRemoteVideoStarted = mInCall.getVCM().isRemoteVideoStarted(getActiveVideoCallId());
            mActiveSS = false;
            updateView();
        }
        mScreenShareBundle = null;
    }

    /**
     * The original call's remote renderer is restored only if the share was active. The cleared
     * bundle must stay null before onStopStartScreenshare reads the arguments again.
     */
    public void onScreenShareEnded(final String sharedCallId) {
        final String videoCallId = mVideoBundle.getString(cCallId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final VideoCall restoreCall = mInCall.getVCM().getCurrentCalls().get(videoCallId);
                if (restoreCall != null) {
                    if (mActiveSS) {
                        mInCall.getVCM().removeRemoteRendererFromCalls(videoCallId);
                        restoreCall.restoreRemoteRender();
                    }
                }
                mScreenShareBundle = null;
                onStopStartScreenshare(sharedCallId, false);
            }
        });
    }

    /**
     * Ignored unless the event is for the current call and its peer connection exists.
     */
    private void onRemoteVideoStarted(String callId) {
        if (mCallId.equalsIgnoreCase(callId) && mInCall.getVCM().isPcCreated(callId)) {
            mRemoteVideoStarted = true;
            updateView();
        }
    }

    private void onRemoteVideoStopped(String callId) {
        if (mCallId.equalsIgnoreCase(callId) && mInCall.getVCM().isPcCreated(callId)) {
            VideoCall videoCall = mInCall.getVCM().getCurrentCalls().get(callId);
            if (videoCall != null && videoCall.isScreenShare()) {
                // For a screen share the flag stays true, so the shared screen is not hidden when
                // the share reports stopped video.
                mRemoteVideoStarted = true;
            } else {
                mRemoteVideoStarted = false;
            }
            updateView();
        }
    }

    /**
     * Refreshes the transfer button from the participant of the active call. A null participant
     * still makes the button visible.
     */
    private void onUpdateCallTransfer() {
        String videoCallId = getActiveVideoCallId();
        JCall call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
        if (call != null) {
            JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(call.participantId());
            updateTransferCallBtn(participant);
        }
    }

    /**
     * When the replaced call is the one referenced by these arguments, the identifier moves to the
     * new id. The video bundle is rewritten only if it pointed at the old identifier. For example,
     * with ref "A" and identifier "X", replacing "A" with "Y" turns a bundle holding "X" into "Y".
     */
    private void onCallTransferDidReplace(String callId, String newCallId) {
        if (mCallArguments != null && mCallArguments.getCallRef() != null) {
            if (mCallArguments.getCallRef().equals(callId)) {
                String oldArgCallId = mCallArguments.getIdentifier();
                mCallArguments.setIdentifier(newCallId);

                String videoCallId = mVideoBundle.getString(cCallId);
                if (videoCallId.equals(oldArgCallId)) {
                    mVideoBundle.putString(cCallId, newCallId);
                }
            }
        }
    }

    private void onUpdateEndPoints() {
        if (mTransferDialog != null)
            mTransferDialog.update();
    }

    /**
     * Can only reveal the bar; it never hides it.
     */
    private void showMenuOptions() {
        if (mMenuBar != null && mMenuBar.getVisibility() == View.INVISIBLE)
            manageMenuOptionsVisibility();
    }

    /**
     * Only updates for the participant of the active call are applied. They hide the request
     * spinner and refresh the shown details on the main looper.
     */
    private void onUpdateVisitor(String participantId) {
        String videoCallId = getActiveVideoCallId();
        if (videoCallId != null && participantId != null) {
            final JCall call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
            if (call != null && call.participantId() != null &&
                    call.participantId().equalsIgnoreCase(participantId)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(call.participantId());
                        if (participant != null) {
                            if (mRequestInformationProgress != null) {
                                mRequestInformationProgress.setVisibility(View.GONE);
                            }
                            manageParticipantInfo(participant);
                            updateRequestInformationContainer(participant);
                        }
                    }
                });
            }
        }
    }

    /**
     * Switches the fragment to another call id: reloads both argument sets, takes the endpoint
     * from the JCall and registers a listener for the new id. It assumes the JCall exists.
     */
    private void onUpdateCall(String callId) {
        mCallId = callId;
        mCallArguments = mInCall.getVCM().getCallArguments(mCallId);
        mVideoCallArguments = mInCall.getVCM().getVideoCallArguments(mCallId);

        // update mEndpointId
        JCall call = JFacade.getInstance().getRTCManager().getCall(mCallId);
        mEndpointId = call.to();

        addVideoCallListener();
    }

    /**
     * A clear event becomes poor == false, and neither kind of event reports low resolution.
     */
    private void handlePoorNetworkReceived(JRTCEvent event, boolean clear) {
        String callId = event.getCallId();
        if (callId != null && callId.equalsIgnoreCase(mCallId)) {
            handlePoorNetwork(!clear, false);
        }
    }

    /**
     * Reacts to the device's phone calls. OFFHOOK holds this call, drops the proximity sensor,
     * keeps the mute state, turns the speaker off and gives up audio focus. IDLE asks for
     * voice-call focus and, if it is granted at once, runs the gain handler directly. Other states
     * are ignored.
     */
    class PhoneListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            final AudioManager am = mInCall.getVCM().getAudioManager().getAudioManager();

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mInCall.getVCM().callHold(mCallId, false);
                    unregisterProximitySensor();
                    mInCall.getVCM().getAudioManager().setMicrophoneMute(mIsMuted);
                    mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
                    am.abandonAudioFocus(null);
                    Logger.logD("Audio focus abandoned");
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // The focus listener is created once and reused by later IDLE states. On gain
                    // it resumes the call in communication mode with the saved mute, route, video,
                    // Bluetooth and proximity setup.
                    if (mAudioFocusChangeListener == null) {
                        mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                    // Resume the call audio
                                    Logger.logD("Audio focus granted");
                                    mInCall.getVCM().callResume(mCallId);
                                    mInCall.getVCM().getAudioManager().getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    mInCall.getVCM().getAudioManager().setMicrophoneMute(mIsMuted);
                                    // Set Bluetooth Headset or Wired Headset or Speakerphone
                                    initAudioState();
                                    mInCall.getVCM().startVideoSource(mCallId);
                                    setupBluetooth();
                                    setUpProximitySensor();
                                }
                            }
                        };
                    }
                    if (am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                        mAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
                    Logger.logD("Audio focus requested");
                    break;
            }
        }
    }

    /**
     * Shows a panel for a second incoming call with three choices: end the current call and
     * accept, reject the newcomer, or hold the current call and accept. Accepting moves mCallId to
     * the new call and stamps its start time.
     */
    private void showAnotherCallLayout(final String callerId, final String callerName, final String avatarUrl) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View anotherLayout = inflater.inflate(R.layout.hold_call, null);

        ImageView incomingEndAcceptButton = (ImageView) anotherLayout.findViewById(R.id.endAcceptButton);
        ImageButton incomingEndCallButton = (ImageButton) anotherLayout.findViewById(R.id.endCallButton);
        ImageView incomingHoldAcceptButton = (ImageView) anotherLayout.findViewById(R.id.holdAcceptButton);

        incomingEndAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mV) {
                mInCall.getVCM().hangupCall(mCallId);
                mInCall.getVCM().acceptCall(callerId);
                mCallId = callerId;
                setCallStartTime();
                hideAnotherCallAnimation(anotherLayout);
            }
        });

        incomingEndCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mV) {
                mInCall.getVCM().hangupCall(callerId);
                hideAnotherCallAnimation(anotherLayout);

            }
        });

        incomingHoldAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mV) {
                mInCall.getVCM().callHold(mCallId, true);
                mInCall.getVCM().acceptCall(callerId);
                mCallId = callerId;
                setCallStartTime();
                hideAnotherCallAnimation(anotherLayout);
            }
        });

        mCallingAvatar = (CircularImageView) anotherLayout.findViewById(R.id.callingAvatar);

        showAnotherCallAnimation(anotherLayout);

        if (avatarUrl != null) {
            AvatarUtil.loadAvatar(mCallingAvatar, avatarUrl);
        }
    }

    private void showAnotherCallAnimation(View view) {
        if (getView() != null) {
            mAnotherCallLayout.addView(view);
            getView().findViewById(R.id.incallChoicesLayout).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.incallRejectButton).setVisibility(View.INVISIBLE);
            // Slides up from 120dp below its place over one second. For example, at density 3 it
            // starts 360 px lower. The button bar and reject button are hidden meanwhile.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 120 * getResources().getDisplayMetrics().density, 0);
            anim.setDuration(1000);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation mAnimation) {

                }

                @Override
                public void onAnimationRepeat(Animation mAnimation) {

                }

                @Override
                public void onAnimationEnd(Animation mAnimation) {

                }
            });
            view.startAnimation(anim);
        }
    }

    /**
     * Slides the panel down by its own height. Only when the animation ends is it removed and the
     * hidden controls restored, and only if the view still exists.
     */
    private void hideAnotherCallAnimation(View view) {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, view.getHeight());
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation mAnimation) {

            }

            @Override
            public void onAnimationRepeat(Animation mAnimation) {

            }

            @Override
            public void onAnimationEnd(Animation mAnimation) {
                if (getView() != null) {
                    mAnotherCallLayout.removeAllViews();
                    getView().findViewById(R.id.incallRejectButton).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.incallChoicesLayout).setVisibility(View.VISIBLE);
                }
            }
        });
        view.startAnimation(anim);
    }

    /**
     * A start time of 0 means not started, so the first call stamps it and later calls keep it.
     */
    private void setCallStartTime() {
        VideoCall call = mInCall.getVCM().getCurrentCalls().get(mCallId);
        if (call != null)
            if (call.getStartTime() == 0) {
                call.setStartTime(System.currentTimeMillis());
            }
    }

    /**
     * Rows for calls in the call manager's argument map. The name and the call id are taken at the
     * same position from that map's values and key set.
     */
    class HoldResumeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.unhold_row, null);

            TextView name = (TextView) view.findViewById(R.id.unholdName);
            TextView state = (TextView) view.findViewById(R.id.unholdState);
            TextView holdButton = (TextView) view.findViewById(R.id.unholdButton);

            CallArguments ca = (CallArguments) mInCall.getVCM().getCallArgs().values().toArray()[position];
            name.setText(ca.getName());
            final String videoCallId = getActiveVideoCallId();
            final String callId = (String) mInCall.getVCM().getCallArgs().keySet().toArray()[position];
            // A held call shows its hold state. The resume button appears only if this user held
            // it, and a click holds the active call and resumes this one.
            if (mInCall.getVCM().isCallOnHold(callId)) {
                state.setText(getString(R.string.hold));
                if (mInCall.getVCM().isCallHoldByMe(callId)) {
                    holdButton.setVisibility(View.VISIBLE);
                    holdButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View mV) {
                            mInCall.getVCM().callHold(videoCallId, true);
                            mInCall.getVCM().callResume(callId);
                        }
                    });
                } else {
                    holdButton.setVisibility(View.GONE);
                }
            } else {
                VideoCall call = mInCall.getVCM().getCurrentCalls().get(videoCallId);
                // Duration from the active call's start time. For example, 125 s gives
                // secondsToShow 5 and minutes 2, shown as "02:05". A start time of 0 shows
                // nothing.
                long seconds = (System.currentTimeMillis() - call.getStartTime()) / 1000;

                long secondsToShow = seconds > 59 ? seconds % 60 : seconds;
                long minutes = seconds / 60;
                long hours = minutes / 60;

                if (call.getStartTime() != 0) {
                    state.setText((hours > 0 ? hours + ":" : "") +
                            (minutes > 9 ? minutes : "0" + minutes) + ":" +
                            (secondsToShow > 9 ? secondsToShow : "0" + secondsToShow));
                } else {
                    state.setText("");
                }
                holdButton.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Opens the transfer dialog only when the active call and its participant are both known. The
     * dialog is kept so onUpdateEndPoints can refresh it.
     */
    private void showTransferDialog() {
        final String videoCallId = getActiveVideoCallId();
        if (videoCallId != null) {
            JCall call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
            if (call != null && call.participantId() != null) {
                JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(call.participantId());
                if (participant != null) {
                    mTransferDialog = new TransferDialog(getActivity(), videoCallId, participant);
                    mTransferDialog.show();
                }
            }
        }
    }

    /**
     * Runs on the UI thread. Poor network hides the low-resolution badge, closes the camera menu,
     * marks the camera off, shows the warning and hides the renderers through updateVideoView.
     * Recovery restores the views and shows the low-resolution badge only when flagged.
     */
    private void handlePoorNetwork(final boolean poor, final boolean isLowRes) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (poor) {
                        if (mLowResolutionIndicator.getVisibility() == View.VISIBLE) {
                            mLowResolutionIndicator.setVisibility(View.GONE);
                        }
                        if (mCameraDialog != null && mCameraDialog.isShowing()) {
                            mCameraDialog.cancel();
                        }
                        mCameraButton.setEnabled(true);
                        mCameraState = CAMERA_NONE;
                        mPoorNetworkIndicator.setVisibility(View.VISIBLE);
                        updateVideoView();
                        mPoorNetworkIndicator.bringToFront();
                    } else {
                        showVideoViews();
                        mLowResolutionIndicator.setVisibility(isLowRes ? View.VISIBLE : View.GONE);
                        if (isLowRes)
                            mLowResolutionIndicator.bringToFront();
                    }
                }
            });
        }
    }

    /**
     * Prospects never see the button. For others it is hidden while the participant's transfer
     * call is ringing or accepted, and shown in every other case.
     */
    private void updateTransferCallBtn(final JParticipant participant) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        if (mInCall.isProspect()) {
                            mTransferButton.setVisibility(View.GONE);
                        } else {
                            if (participant != null) {
                                JCall transfer = participant.getTransferCall();
                                if (transfer != null &&
                                        (transfer.callState() == JCall.CallState.CallStateRinging ||
                                                transfer.callState() == JCall.CallState.CallStateAccepted)) {
                                    mTransferButton.setVisibility(View.GONE);
                                    return;
                                }
                            }
                            mTransferButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Any earlier listener is detached first, so exactly one PhoneListener watches call state.
     */
    private void initInCallListener() {
        TelephonyManager telephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (mPhoneStateListener != null) {
            telephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = new PhoneListener();
        telephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Stops telephony callbacks and gives up audio focus held through the focus listener; the
     * listener object is kept.
     */
    private void removeInCallListener() {
        TelephonyManager telephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        if (mPhoneStateListener != null) {
            telephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }

        if (mAudioFocusChangeListener != null) {
            AudioManager am = mInCall.getVCM().getAudioManager().getAudioManager();
            am.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }

    /**
     * Created once and registered at once. onPlay (object near) darkens the window to brightness
     * 0, holds the proximity wake lock, routes audio away from the speaker and stops the camera.
     * onPause reverses this. Both skip the work when the fragment is stopped or the call is held.
     */
    private void setUpProximitySensor() {
        if (mProximityController == null) {
            mProximityController = new ProximitySensorController(getActivity().getApplicationContext(),
                    new ProximitySensorController.onProximitySensorCallback() {
                        private AppRTCAudioManager am = mInCall.getVCM().getAudioManager();

                        @Override
                        public void onSensorUnregister() {
                            Logger.logD("onSensorUnregister");
                        }

                        @Override
                        public void onSensorRegister() {
                            Logger.logD("onSensorRegister");
                        }

                        @Override
                        public void onPlay() {
                            final String videoCallId = getActiveVideoCallId();

                            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mIsStarted) {

                                        if (mInCall.getVCM().isCallOnHold(videoCallId)) return;

                                        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                                        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                                        float screenOffBrightness = 0.0f;
                                        params.screenBrightness = screenOffBrightness;
                                        getActivity().getWindow().setAttributes(params);

                                        if (!mWakeLock.isHeld()) {
                                            mWakeLock.acquire();
                                        }

                                        // The audio and camera work runs on a new thread. The call
                                        // audio is held around the speaker change and then
                                        // resumed.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                int audioState = prefs.getInt("pref_audio_route", AudioManager.STREAM_MUSIC);
                                                VideoCall activeCall = mInCall.getVCM().getCurrentCalls().get(videoCallId);
                                                JCall call = activeCall != null ? JFacade.getInstance().getRTCManager().getCall(videoCallId) : null;
                                                if (call != null) {
                                                    activeCall.callAudioHold(call.to());
                                                }
                                                // && binds tighter than ||, so the speaker goes off
                                                // when the stored route preference equals its
                                                // default (STREAM_MUSIC, the value when unset) or
                                                // when am exists and SCO is off.
                                                if (audioState == AudioManager.STREAM_MUSIC || am != null && !am.getAudioManager().isBluetoothScoOn()) {
                                                    am.setSpeakerphoneOn(false);
                                                }
                                                if (activeCall != null ) {
                                                    call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
                                                    if (call != null) {
                                                        activeCall.callAudioResume(call.to());
                                                    }
                                                }
                                                // The peer is told video stopped only if the camera
                                                // was actually running.
                                                if (mInCall.getVCM().stopCamera(videoCallId)) {
                                                    mInCall.getVCM().sendVideoStarted(videoCallId, false, -1);
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onPause() {
                            final String videoCallId = getActiveVideoCallId();

                            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mIsStarted) {
                                        if (mInCall.getVCM().isCallOnHold(videoCallId)) return;

                                        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                                        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                                        float screenOnBrightness = 1.0f;
                                        params.screenBrightness = screenOnBrightness;
                                        getActivity().getWindow().setAttributes(params);

                                        if (mWakeLock.isHeld()) {
                                            mWakeLock.release();
                                        }

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                int audioState = prefs.getInt("pref_audio_route", AudioManager.STREAM_MUSIC);
                                                VideoCall activeCall = mInCall.getVCM().getCurrentCalls().get(videoCallId);
                                                JCall call;
                                                if (activeCall != null) {
                                                    call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
                                                    if (call != null) {
                                                        activeCall.callAudioHold(call.to());
                                                    }
                                                }
                                                // The speaker goes on when that same condition holds
                                                // and no wired headset is plugged in. The icon is
                                                // refreshed on the main looper because this runs on
                                                // a worker thread.
                                                if ((audioState == AudioManager.STREAM_MUSIC || am != null &&
                                                        !am.getAudioManager().isBluetoothScoOn()) &&
                                                        !am.getAudioManager().isWiredHeadsetOn()) {
                                                    am.setSpeakerphoneOn(true);

                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateSpeakerUi();
                                                        }
                                                    });
                                                }
                                                if (activeCall != null) {
                                                    call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
                                                    if (call != null) {
                                                        activeCall.callAudioResume(call.to());
                                                    }
                                                }
                                                if (mInCall.getVCM().startCamera(videoCallId)) {
                                                    mInCall.getVCM().sendVideoStarted(videoCallId, true, -1);
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    }
            );

            registerProximitySensor();
        }
    }

    private void registerProximitySensor() {
        if (mProximityController != null)
            mProximityController.registerListener();
    }

    private void unregisterProximitySensor() {
        if (mProximityController != null) {
            mProximityController.unregisterListener();
            mProximityController = null;
        }
    }

    /**
     * Without a usable headset, the route is re-read from the call, or is speaker if no call is
     * known. With bDisconnect, the speaker turns on only for the speaker route with no wired
     * headset, and SCO is always stopped. Otherwise the route is applied, starting SCO for any
     * route other than speaker or earpiece. For example, choosing speaker from the menu with a
     * wired headset keeps the speaker off.
     */
    private void initAudioState(boolean bDisconnect) {

        if (BluetoothAdapter.getDefaultAdapter() == null ||
                !BluetoothAdapter.getDefaultAdapter().isEnabled() || mPairedBluetoothDevice == null) {
            if (mCallId != null && mInCall.getVCM() != null) {
                mAudioState = mInCall.getVCM().getAudioState(mCallId);
            } else {
                mAudioState = AUDIO_STATE_SPEAKER;
            }
        }

        if (bDisconnect) {
            if (mAudioState == AUDIO_STATE_SPEAKER &&
                    !mInCall.getVCM().getAudioManager().getAudioManager().isWiredHeadsetOn()) {
                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(true);
            } else {
                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
            }
            mInCall.getVCM().getAudioManager().getAudioManager().setBluetoothScoOn(false);
            mInCall.getVCM().getAudioManager().getAudioManager().stopBluetoothSco();
        } else {
            if (mAudioState == AUDIO_STATE_SPEAKER) {
                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(true);
                mInCall.getVCM().getAudioManager().getAudioManager().setBluetoothScoOn(false);
                mInCall.getVCM().getAudioManager().getAudioManager().stopBluetoothSco();
            } else if (mAudioState == AUDIO_STATE_EARPIECE) {
                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
                mInCall.getVCM().getAudioManager().getAudioManager().setBluetoothScoOn(false);
                mInCall.getVCM().getAudioManager().getAudioManager().stopBluetoothSco();
            } else {
                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
                mInCall.getVCM().getAudioManager().getAudioManager().startBluetoothSco();
                mInCall.getVCM().getAudioManager().getAudioManager().setBluetoothScoOn(true);
            }
        }
    }

    /**
     * Initialises the audio manager, restores the mute flag and applies the call's stored route.
     * The speaker branch also catches a Bluetooth route when the adapter is turned off. Its
     * speaker changes are posted to the current looper so the icon is refreshed after they apply.
     */
    private void initAudioState() {
        mInCall.getVCM().getAudioManager().init();
        mInCall.getVCM().getAudioManager().setMicrophoneMute(mIsMuted);

        //Get the audio state of the user for this call and configure accordingly
        if (mCallId != null && mInCall.getVCM() != null) {
            mAudioState = mInCall.getVCM().getAudioState(mCallId);
        } else {
            mAudioState = AUDIO_STATE_SPEAKER;
        }

        if (mAudioState == AUDIO_STATE_EARPIECE) {
            mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
            mInCall.getVCM().getAudioManager().getAudioManager().setBluetoothScoOn(false);
            mInCall.getVCM().getAudioManager().getAudioManager().stopBluetoothSco();
        } else if (mAudioState == AUDIO_STATE_SPEAKER ||
                (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())) {

            if (!mInCall.getVCM().getAudioManager().getAudioManager().isWiredHeadsetOn()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mInCall.getVCM().getAudioManager().setSpeakerphoneOn(true);
                        updateSpeakerUi();
                    }
                });
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
                        updateSpeakerUi();
                    }
                });
            }
            mInCall.getVCM().getAudioManager().getAudioManager().setBluetoothScoOn(false);
            mInCall.getVCM().getAudioManager().getAudioManager().stopBluetoothSco();

        } else if (mAudioState == AUDIO_STATE_BLUETOOTH) {
            // Exceptions from starting SCO are printed and swallowed; the route stays Bluetooth in
            // mAudioState.
            try {
                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
                mInCall.getVCM().getAudioManager().getAudioManager().startBluetoothSco();
                mInCall.getVCM().getAudioManager().getAudioManager().setBluetoothScoOn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A device without Bluetooth falls back to initAudioState(true). With Bluetooth on and a proxy
     * already kept, the route is re-applied on the main looper. Otherwise a headset proxy is
     * requested and kept only if some device is connected or connecting. With Bluetooth off,
     * nothing changes here.
     */
    private void setupBluetooth() {
        if (mBluetoothAdapter != null) { // Device does support Bluetooth
            if (mBluetoothAdapter.isEnabled()) { // Bluetooth is enabled
                if (mPairedBluetoothDevice != null) {
                    new Handler(getActivity().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            initAudioState();
                            updateSpeakerUi();
                        }
                    });
                } else {
                    BaseCameraFragment.requestHeadsetProxy(getActivity(), new BaseCameraFragment.HeadsetListener() {
                        @Override
                        public void onHeadset(BluetoothHeadset headset) {
                            int[] states = new int[2];
                            states[0] = BluetoothAdapter.STATE_CONNECTED;
                            states[1] = BluetoothAdapter.STATE_CONNECTING;
                            // Kept only while a headset is connected or connecting.
                            mPairedBluetoothDevice = headset != null && headset.getDevicesMatchingConnectionStates(states).size() > 0
                                    ? headset : null;
                            if (mPairedBluetoothDevice == null) {
                                BaseCameraFragment.closeHeadsetProxy(headset);
                            }
                            initAudioState(mPairedBluetoothDevice == null);
                            updateSpeakerUi();
                        }
                    });
                }
            }
        } else {
            initAudioState(true);
        }
    }

    /**
     * Returns null as soon as googActiveConnection is "false". Otherwise it returns "name=value"
     * lines with "goog" removed; for example googRtt=50 becomes "Rtt=50\n". Values listed before
     * the flag are dropped when it returns null.
     */
    private String getActiveConnectionStats(StatsReport report) {
        StringBuilder activeConnectionBuilder = new StringBuilder();
        for (StatsReport.Value value : report.values) {
            if (value.name.equals("googActiveConnection") && value.value.equals("false")) {

                return null;
            }
            String name = value.name.replace("goog", "");
            activeConnectionBuilder.append(name).append("=").append(value.value).append("\n");
        }

        return activeConnectionBuilder.toString();
    }


    /**
     * Despite the name, only logs.
     */
    private void logAndToast(String msg) {
        Logger.logD(msg);
    }

    /**
     * Restarts the camera when one was selected and announces it to the peer. It then re-enables
     * full frame rate, re-checks Bluetooth, and restarts the proximity sensor only for a connected
     * call. Finally it rebuilds chat badges for unread messages and refreshes the transfer and
     * speaker buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        String videoCallId = getActiveVideoCallId();
        if (mCameraState != CAMERA_NONE) {
            if (mInCall.getVCM().startCamera(videoCallId)) {
                mInCall.getVCM().sendVideoStarted(videoCallId, true, -1);
            }
        }
        if (mPipRenderer != null) {
            mPipRenderer.disableFpsReduction();
        }
        if (mFullscreenRenderer != null) {
            mFullscreenRenderer.disableFpsReduction();
        }
        setupBluetooth();
        if (mIceConnected) {
            setUpProximitySensor();
        }

        JCall call = JFacade.getInstance().getRTCManager().getCall(videoCallId);
        if (call != null) {
            if (mChatNotifications != null) {
                mChatNotifications.removeAllViews();
            }

            final JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(call.participantId());
            if (participant != null) {
                if (JFacade.getInstance().getRTCManager().hasParticipantUnreadChatMessages(call.participantId())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isChatCallUpdated(participant);
                        }
                    });
                }
            }
            updateTransferCallBtn(participant);
        }

        updateSpeakerUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsStarted = false;
    }

    /**
     * Stops the camera and tells the peer, then pauses both renderers. The proximity sensor is
     * dropped only when the call is on hold; otherwise it keeps working in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        String videoCallId = getActiveVideoCallId();
        if (mInCall.getVCM().stopCamera(videoCallId)) {
            updateView();
            mInCall.getVCM().sendVideoStarted(videoCallId, false, -1);
        }
        if (mPipRenderer != null) {
            mPipRenderer.pauseVideo();
        }
        if (mFullscreenRenderer != null) {
            mFullscreenRenderer.pauseVideo();
        }
        if (mInCall.getVCM().isCallOnHold(videoCallId)) {
            unregisterProximitySensor();
        }
    }

    /**
     * mCallListeners must exist before onActivityCreated registers the first listener.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallListeners = new Hashtable<>();
    }

    /**
     * Clears the local listener table first, then releases the wake lock, hangs up, unregisters
     * the three receivers, closes the headset proxy and the camera menu, and stops the telephony
     * and proximity listeners.
     */
    @Override
    public void onDestroy() {

        removeCallsListener();
        super.onDestroy();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        disconnect();

        getActivity().unregisterReceiver(mBluetoothReceiver);
        getActivity().unregisterReceiver(mHeadSetReceiver);
        getActivity().unregisterReceiver(mRemoteDisconnect);

        if (mPairedBluetoothDevice != null) {
            BluetoothAdapter.getDefaultAdapter()
                    .closeProfileProxy(BluetoothProfile.HEADSET, mPairedBluetoothDevice);
        }

        if (mCameraDialog != null) {
            mCameraDialog.cancel();
        }

        removeInCallListener();
        unregisterProximitySensor();
    }

    /**
     * Screen height changes with orientation, so the waiting box placement is computed again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        renderWaitingProgressCenter();
    }

    /**
     * Empties only the local table; registrations held by the call manager stay.
     */
    private void removeCallsListener() {
        synchronized (mCallListeners) {
            mCallListeners.clear();
        }
    }

    /**
     * Removes the call manager's listeners for the id even when the local table has no entry for
     * it.
     */
    private void removeCallListeners(String callId) {
        synchronized (mCallListeners) {
            if (mCallListeners.containsKey(callId))
                mCallListeners.remove(callId);

            mInCall.getVCM().removeVideoCallListeners(callId);
        }
    }

    private void addVideoCallListener() {
        addVideoCallListener(mCallId);
    }

    /**
     * Any previous listener for the id is removed first, so each call id has at most one listener.
     * Callbacks may arrive off the UI thread, so those that touch views post through runOnUiThread
     * or the main looper.
     */
    private void addVideoCallListener(final String forCallId) {
        removeCallListeners(forCallId);
        VideoCall.VideoCallListener callListener = new VideoCall.VideoCallListener() {
            @Override
            public void onPeerConnectionError(final String callId, String description, final int endpointId, PeerConnectionClient.PeerConnectionErrorType pcErrorType) {
                logAndToast("onPeerConnectionError " + callId);

                // A failed peer connection ends the call and opens chat with an error text. Other
                // errors show a dialog.
                if (pcErrorType == PeerConnectionClient.PeerConnectionErrorType.FAILED) {
                    String message = getActivity().getText(R.string.error_peerconnection_failed).toString();
                    disconnectWithChatAlert(message);
                } else {
                    disconnectWithMessage(description, endpointId);
                }
            }

            @Override
            public void onPeerConnectionClosed(final String callId, final int endpointId) {
                logAndToast("onPeerConnectionClosed " + callId);
                // The closed connection is matched first among current video calls by endpoint,
                // then against this listener's own call, where a screen share matches any
                // endpoint. Only a match tells the call manager and may release resources.
                VideoCall videoCall = mInCall.getVCM().getCurrentVideoCalls().get(callId);
                if (videoCall != null && videoCall.to == endpointId && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInCall.getVCM().peerConnectionClosed(callId, endpointId);
                            onPCClosed(callId);
                        }
                    });
                } else {
                    videoCall = mInCall.getVCM().getCurrentCalls().get(forCallId);
                    if (videoCall != null && (videoCall.to == endpointId || videoCall.isScreenShare()) && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mInCall.getVCM().peerConnectionClosed(forCallId, endpointId);
                                onPCClosed(callId);
                            }
                        });
                    }
                }
            }

            @Override
            public void onLocalDescription(final String callId, final SessionDescription sdp, final int endpointId, final String connectionId, final long sequenceId, long iceId) {
                logAndToast("Sending " + sdp.type + " ...");
                // After a description is sent, the saved mute state is re-sent, and video is
                // announced to that endpoint if a camera is on.
                if (mInCall.getVCM().sendLocalDescription(callId, sdp, endpointId, connectionId, sequenceId, iceId)) {
                    VideoCall videoCall = mInCall.getVCM().getCurrentVideoCalls().get(callId);
                    if (videoCall != null) {
                        mInCall.getVCM().callAudioMute(callId, mIsMuted, true, videoCall.to);
                    }

                    if (mCameraState != CAMERA_NONE) {
                        mInCall.getVCM().sendVideoStarted(callId, true, endpointId);
                    }
                }
            }

            @Override
            public void onIceDisconnected(final String callId, final int endpointId) {

                logAndToast("ICE disconnected");

                // Shows the waiting box again for this listener's call unless the call is already
                // closing.
                if (callId.equalsIgnoreCase(forCallId)) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mStartToClose && mWaitingToConnectContainer != null) {
                                    mWaitingToConnectContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onIceConnected(final String callId, final int endpointId) {
                logAndToast("ICE connected");

                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing() && callId.equalsIgnoreCase(forCallId)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // During a screen share the remote-video flag is OR-ed, so an earlier
                            // true survives. The saved mute state is re-applied after the layout
                            // update.
                            mIceConnected = true;
                            mCameraButton.setEnabled(true);
                            setUpProximitySensor();

                            if (mActiveSS) {
                                mRemoteVideoStarted |= mInCall.getVCM().isRemoteVideoStarted(callId);
                            } else {
                                mRemoteVideoStarted = mInCall.getVCM().isRemoteVideoStarted(callId);
                            }
                            mRemoteAudioStarted = mInCall.getVCM().isRemoteAudioStarted(callId);
                            mInCall.getVCM().iceConnected(callId, endpointId);
                            updateView();

                            if (mWaitingToConnectContainer != null) {
                                mWaitingToConnectContainer.setVisibility(View.GONE);
                            }
                            audioMute(mInCall.getVCM().getAudioManager().isMicrophoneMute());
                        }
                    });
                }
            }

            @Override
            public void onCameraStateChanged(final String callId, final int endpointId, final int cameraState) {

                // While the poor-network warning is shown, the camera counts as off whatever the
                // peer reports.
                if (mPoorNetworkIndicator.isShown()) {
                    mCameraState = CAMERA_NONE;
                } else {
                    mCameraState = cameraState;
                }

                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCameraButton.setEnabled(true);
                            updateView();
                        }
                    });
                }
            }

            @Override
            public void onAddStream(final String callId, final boolean isScreenShare) {
                // A non-screen-share stream added while a screen share is active loses its remote
                // renderer, so the shared screen keeps the display.
                if (!isScreenShare) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final VideoCall videoCall = mInCall.getVCM().getVideoCallByCallId(callId);
                            if (videoCall != null) {
                                boolean activeFS = mInCall.getVCM().hasActiveScreenShare();
                                if (activeFS) {
                                    videoCall.removeRemoteRendererFromCall();
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onRemoveStream(String callId, boolean isScreenShare) {

            }

            @Override
            public void startCall(String callId, boolean incoming, int endpointId, String stun, VecJIceServersT servers) {
                Logger.logD("Starting call int. ");

                // Marks the share as active when the started call is the pending screen share,
                // then starts the call with the two proxy renderers.
                if (mScreenShareBundle != null) {
                    String shareCallId = mScreenShareBundle.getString(cCallId);
                    mActiveSS = callId.equalsIgnoreCase(shareCallId);
                }
                mInCall.getVCM().startCallInternal(callId, mLocalRenderer, mRemoteRenderer, incoming, endpointId, stun, servers);
            }

            @Override
            public void onIncomingCall(String callId, String newCallId, int endpointId) {

            }

            @Override
            public void onClose(final String callId) {
                logAndToast("Remote end hung up; dropping PeerConnection");

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    String activeVideoCallId = getActiveVideoCallId();
                    // Resources are released at once only when the closed call is the active video
                    // call.
                    final boolean forceReleaseResources = activeVideoCallId.equalsIgnoreCase(callId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disconnect(callId, false, forceReleaseResources);
                        }
                    });
                }
            }

            @Override
            public void onPickupByOther(final String callId, int endpointId) {
                logAndToast("Call picked up by other device; dropping PeerConnection");
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Another device took the call, so it is dropped without a bye and
                            // without forcing release.
                            disconnect(callId, false, false);
                        }
                    });
                }
            }

            @Override
            public void onError(final String callId, int code, final String description, final int endpointId) {

                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disconnectWithMessage(description, endpointId);
                        }
                    });
                }
            }

            @Override
            public void pickupCall(String callId, int endpointId) {
                mInCall.getVCM().pickupCall(callId);
            }

            @Override
            public void setDisconnected() {
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Forces resource release for this listener's call.
                            disconnect(forCallId, false, true);
                        }
                    });
                }
            }

            @Override
            public void onGaugeState(VideoCall.GaugeState state) {
                // LOW, MEDIUM and MAX select a gauge icon; any other state leaves value 0. The
                // host receives the state code whenever a state is given.
                if (state != null && mQualityGauge != null) {
                    Log.d("PantGauge", "STATE " + state.name());
                    int value = 0;
                    switch (state) {
                        case LOW:
                            value = R.drawable.ic_speed_low;
                            break;
                        case MEDIUM:
                            value = R.drawable.ic_speed_medium;
                            break;
                        case MAX:
                            value = R.drawable.ic_speed_max;
                            break;
                    }
                    final int v = value;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mQualityGauge.setImageResource(v);
                            }
                        });
                    }
                }
                if (state != null) {
                    mInCall.gaugeStateChanged(state.getCode());
                }
            }

            @Override
            public void onPoorNetwork(boolean isPoor, boolean isLowResolution) {
                handlePoorNetwork(isPoor, isLowResolution);
            }
        };
        // Registered with the call manager and in the local table under one lock, matching
        // removeCallListeners.
        synchronized (mCallListeners) {
            mInCall.getVCM().addVideoCallListener(forCallId, callListener);
            mCallListeners.put(forCallId, callListener);
        }
    }

    /**
     * Releases renderers and removes the fragment only when no calls remain in the call manager.
     */
    protected void onPCClosed(String callId) {
        int callCount = mInCall.getVCM().getCurrentCalls().size();
        if (callCount == 0) {
            releaseLocalResources(callId);
        }
    }

    private void disconnectWithMessage(final String errorMessage, final int endpointId) {
        disconnectWithMessage(errorMessage, getText(R.string.channel_error_title).toString(), endpointId);
    }

    /**
     * Replaces any dialog already showing. The non-cancelable dialog's OK clears the last call id
     * and disconnects mCallId with a bye.
     */
    private void disconnectWithMessage(final String errorMessage, final String title, final int endpointId) {

        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }

                    mAlertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setNeutralButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            mInCall.getVCM().setLastCallId(null);
                                            disconnect(mCallId, true, false);
                                        }
                                    }).create();
                    mAlertDialog.show();
                }
            });
        }
    }

    /**
     * Uses the call's participant id, or "-1" when the call is unknown. It disconnects with a bye
     * and then opens chat showing the error text.
     */
    private void disconnectWithChatAlert(final String errorMessage) {
        Logger.d("[rtc] disconnect with alert msg: %s", errorMessage);

        JCall call = JFacade.getInstance().getRTCManager().getCall(mCallId);
        String s = call != null ? call.participantId() : "-1";

        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final String partId = s;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInCall.getVCM().setLastCallId(null);
                    disconnect(mCallId, true, false);
                    mInCall.openChatWith(partId, errorMessage);
                }
            });
        }
    }

    /**
     * Only the first call acts. The call count is read before the host disconnects. Resources are
     * released when forced, when no calls remain, or when a bye is sent with at most one call. For
     * example, two calls with a bye and no force keep the renderers.
     */
    private void disconnect(String callId, boolean sendByeMessage, boolean forceReleaseResources) {
        if (!mStartToClose) {
            mStartToClose = true;

            int currenCalllsCount = mInCall.getVCM().getCurrentCalls().size();
            mInCall.disconnect(callId, sendByeMessage, -1);
            Logger.d("disconnect: callId = %s, sendBye = %s, currenCalllsCount = %d, " +
                            "forceReleaseResources = %s",
                    callId, sendByeMessage ? "true" : "false", currenCalllsCount,
                    forceReleaseResources ? "true" : "false");

            if (forceReleaseResources || currenCalllsCount == 0 ||
                    (sendByeMessage && currenCalllsCount <= 1)) {
                releaseLocalResources(callId);
            }
        }
    }

    /**
     * Renderers are released and set to null, which every later renderer access checks. The call's
     * listener is dropped, and the host then removes the fragment.
     */
    private void releaseLocalResources(String callId) {
        if (mPipRenderer != null) {
            mPipRenderer.release();
            mPipRenderer = null;
        }

        if (mFullscreenRenderer != null) {
            mFullscreenRenderer.release();
            mFullscreenRenderer = null;
        }

        if (mCallListeners.containsKey(callId)) {
            removeCallListeners(callId);
        }

        mInCall.removeInCallFragment();
    }

    /**
     * Screen-share calls other than the active one are disconnected if they have a peer
     * connection. Otherwise their listeners and map entries are removed after the loop, so the map
     * is not changed while it is being iterated. The host disconnect runs 50 ms later on the main
     * looper, sending a bye only if the activity was still alive.
     */
    private void disconnect() {
        final String videoCallId = getActiveVideoCallId();
        List<VideoCall> toRemoveCalls = new ArrayList<>();
        for (VideoCall shareCall : mInCall.getVCM().getCurrentCalls().values()) {
            if (shareCall.isScreenShare() && !shareCall.getCallId().equalsIgnoreCase(videoCallId)) {
                if (shareCall.isPcCreated()) {
                    shareCall.disconnect(false, -1);
                } else {
                    mInCall.getVCM().removeVideoCallListeners(shareCall.getCallId());
                    toRemoveCalls.add(shareCall);
                }
            }
        }
        for (VideoCall shareCall : toRemoveCalls) {
            if (mInCall.getVCM().getCallArgs().containsKey(shareCall.getCallId())) {
                mInCall.getVCM().getCallArgs().remove(shareCall.getCallId());
            }
            mInCall.getVCM().getCurrentCalls().remove(shareCall.getCallId());
        }

        FragmentActivity activity = getActivity();
        final boolean sendBye = activity != null && !activity.isFinishing();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mInCall.disconnect(videoCallId, sendBye, -1);
            }
        }, 50);
    }

    private void disconnectInUIThread() {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }
    }

    /**
     * Toggles the bar between visible and INVISIBLE, so it keeps its layout space. When shown, it
     * is raised above the video views.
     */
    private void manageMenuOptionsVisibility() {
        int visibility = mMenuBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        mMenuBar.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mMenuBar.bringToFront();
        }
    }

    /**
     * The chat button shows only when the active call's participant is chat capable. A null
     * participant is looked up from the call.
     */
    private void updateChatCapable(JParticipant participant) {
        if (mCallId != null) {
            String callId = getActiveVideoCallId();
            JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
            if (call != null) {
                if (participant == null) {
                    participant = JFacade.getInstance().getRTCManager().participantWithId(call.participantId());
                }
                if (participant != null) {
                    mChatButton.setVisibility(participant.chatCapable() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Poor network hides both renderers. Otherwise remote video puts the remote feed full screen.
     * With no camera or a held call, the small view is hidden, and the large one too unless remote
     * video runs on an unheld call. With a camera and ICE connected, local video fills the screen
     * until remote video starts. Before connection, only local full screen shows. For example,
     * camera on, connected and remote video started leaves remote full screen and local in the
     * small view.
     */
    private void updateVideoView() {
        if (mFullscreenRenderer != null && mPipRenderer != null) {
            if (mPoorNetworkIndicator.isShown()) {
                mFullscreenRenderer.setVisibility(View.GONE);
                mPipRenderer.setVisibility(View.GONE);
            } else {
                mFullscreenRenderer.setVisibility(View.VISIBLE);
                mPipRenderer.setVisibility(View.VISIBLE);
                if (mRemoteVideoStarted) {
                    mFullscreenRenderer.setVisibility(View.VISIBLE);
                    if (mIsLocalViewFullScreen) {
                        setSwappedFeeds(false /* isSwappedFeeds */);
                    }
                }

                String callId = getActiveVideoCallId();
                if (mCameraState == CAMERA_NONE || mInCall.getVCM().isCallOnHold(callId)) {
                    mPipRenderer.setVisibility(View.GONE);
                    if (!mRemoteVideoStarted || mInCall.getVCM().isCallOnHold(callId)) {
                        mFullscreenRenderer.setVisibility(View.GONE);
                    }
                } else if (mIceConnected) {
                    if (!mRemoteVideoStarted) {
                        setSwappedFeeds(true /* isSwappedFeeds */);
                    }
                    mPipRenderer.setVisibility(mIsLocalViewFullScreen ? View.GONE : View.VISIBLE);
                } else {
                    mPipRenderer.setVisibility(View.GONE);
                    if (!mIsLocalViewFullScreen) {
                        setSwappedFeeds(true /* isSwappedFeeds */);
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread. The own avatar replaces the local feed when no camera is on. The
     * caller's avatar or a "no audio" warning covers missing remote video or audio. Renderers are
     * redrawn, and network badges are raised to the top.
     */
    private void updateView() {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVideoView();

                    if (mCameraState != CAMERA_NONE) {
                        mCircularCalleeImage.setVisibility(View.INVISIBLE);
                        mInCallCalleeLayout.setVisibility(View.INVISIBLE);
                    } else {
                        mCircularCalleeImage.setVisibility(View.VISIBLE);
                        mInCallCalleeLayout.setVisibility(View.VISIBLE);
                        mInCallCalleeLayout.bringToFront();
                    }

                    mInCallCallerLayout.setVisibility(View.VISIBLE);
                    if (mRemoteVideoStarted) {
                        mCircularCallerImage.setVisibility(View.INVISIBLE);
                        if (mRemoteAudioStarted) {
                            mInCallCallerLayout.setVisibility(View.INVISIBLE);
                        } else {
                            updateParticipantView(false);
                        }
                    } else {
                        if (mRemoteAudioStarted) {
                            if (mCameraState == CAMERA_NONE) {
                                mCircularCallerImage.setVisibility(View.VISIBLE);
                            } else {
                                mCircularCallerImage.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            mCircularCallerImage.setVisibility(View.INVISIBLE);
                            updateParticipantView(true);
                        }
                        mInCallCallerLayout.bringToFront();
                    }
                    if (mPipRenderer != null) {
                        mPipRenderer.invalidate();
                        mPipRenderer.refreshDrawableState();
                    }
                    if (mFullscreenRenderer != null) {
                        mFullscreenRenderer.invalidate();
                        mFullscreenRenderer.refreshDrawableState();
                    }

                    if (mPoorNetworkIndicator.getVisibility() == View.VISIBLE) {
                        mPoorNetworkIndicator.bringToFront();
                    }
                    if (mLowResolutionIndicator.getVisibility() == View.VISIBLE) {
                        mLowResolutionIndicator.bringToFront();
                    }
                }
            });
        }
    }

    /**
     * Shows the warning with a microphone icon; the camera icon and combined text are added only
     * when video is missing as well.
     */
    private void updateParticipantView(boolean noAudioAndVideo) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.incallPartNoAudioVideoView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.noMicView).setVisibility(View.VISIBLE);
            if (noAudioAndVideo) {
                mPartNoAudioLabel.setText(R.string.warning_participant_no_audio_video);
                view.findViewById(R.id.noCameraView).setVisibility(View.VISIBLE);
            } else {
                mPartNoAudioLabel.setText(R.string.warning_participant_no_audio);
            }
        }
    }

    /**
     * An ACL disconnect stores the speaker route and turns the speaker on. An ACL connect stores
     * the Bluetooth route. A headset state change closes any open audio dialog. Each handled
     * action then refreshes the icon and re-runs setupBluetooth.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    mAudioState = AUDIO_STATE_SPEAKER;

                    if (mInCall.getVCM() != null && mCallId != null) {
                        mInCall.getVCM().setAudioState(mCallId, mAudioState);
                        mInCall.getVCM().getAudioManager().setSpeakerphoneOn(true);
                    }
                }

                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    mAudioState = AUDIO_STATE_BLUETOOTH;

                    if (mInCall.getVCM() != null && mCallId != null) {
                        mInCall.getVCM().setAudioState(mCallId, mAudioState);
                    }
                }

                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) && mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateSpeakerUi();
                    }
                });
                setupBluetooth();
            }
        }
    };

    /**
     * The "state" extra is 0 when a wired headset is unplugged and 1 when plugged in. Changes are
     * skipped while Bluetooth SCO carries the audio. Unplugging restores the speaker only for the
     * speaker route, and plugging in turns the speaker off.
     */
    private BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Logger.logD("Headset is unplugged");

                        if (!mInCall.getVCM().getAudioManager().getAudioManager().isBluetoothScoOn()) {
                            if (mAudioState == AUDIO_STATE_SPEAKER) {
                                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(true);
                            } else {
                                mInCall.getVCM().getAudioManager().setSpeakerphoneOn(false);
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updateSpeakerUi();
                                }
                            });
                        }
                        break;
                    case 1:
                        Logger.logD("Headset is plugged");
                        if (!mInCall.getVCM().getAudioManager().getAudioManager().isBluetoothScoOn()) {
                            mInCall.getVCM().getAudioManager().getAudioManager().setSpeakerphoneOn(false);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updateSpeakerUi();
                                }
                            });
                        }
                        break;
                    default:
                        Logger.logD("I have no idea what the headset state is");
                        break;
                }
            }
        }
    };

    private BroadcastReceiver mRemoteDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnectInUIThread();
        }
    };

    /**
     * Forwards frames to whichever renderer is its current target. Both methods are synchronized,
     * so a target switch never interleaves with a frame in flight. With no target, the frame is
     * handed back through renderFrameDone so its buffer is returned.
     */
    private class ProxyRenderer implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
            if (target == null) {
                Logger.d("Dropping frame in proxy because target is null.");
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        synchronized public void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }
    }
}
