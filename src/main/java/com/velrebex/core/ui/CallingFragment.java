/*
 * Shows the screen for a call that is still being set up: the other party's details, an optional
 * label, and a reject button. The arguments bundle supplies the call id, label and skip-ringback
 * flag through manageBundleArguments. initCallingParameters then fills the fields from the agent's
 * account info for a prospect, or from the call's participant, with CallArguments as the fallback.
 * While resumed, the fragment plays a looping ring-back tone with vibration. The host must
 * implement CallingInterface, and onResponse closes the screen when RTC events report that this
 * call connected or ended.
 */
package com.velrebex.core.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrebex.core.interfaces.BaseCallInterface;
import com.velrebex.core.jni.JAccountInfo;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.util.AvatarUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.CallArguments;
import com.velrebex.core.video.R;

public class CallingFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Reset to null in onDestroy; nothing in this class assigns it another value, and the
	 * instance's own call id is kept in mCallId.
	 */
	public static String callId = null;

	private TextView mReceiverName;
	private TextView mReceiverEmail;
	private View mReceiverEmailLabel;
	private TextView mReceiverPhone;
    private View mReceiverPhoneLabel;
	private TextView mReceiverViewing;
	private ImageView mRejectCallButton;
	private ImageView mCircularUserImage;
    /**
     * Optional text from the label argument; when non-empty, onCreateView shows it in place of the
     * viewing avatar.
     */
    private String mCallingLabelTxt;
	private JCall mCall;
	private CallingInterface mCalling;
	/**
	 * True only after a MediaPlayer was actually started; it keeps playRingBack from starting a
	 * second player, and stopRingBack clears it.
	 */
	private boolean mIsRingBackRinging;
	private MediaPlayer mRingBackMediaPlayer;
	/**
	 * Taken from the "call-id-argument" key; a missing or empty argument leaves the previous
	 * value, so it can stay null.
	 */
	private String mCallId;
    private boolean mSkipRingback;

	private static final String ARGS_CALLING_LABEL = "calling-label";
    private static final String ARGS_SKIP_RINGBACK = "skip-ringback";

	/**
	 * Callbacks the host activity provides; onAttach keeps the context only when it implements
	 * this interface.
	 */
	public interface CallingInterface extends BaseCallInterface {

		void stopNavigationDrawer();

		void restoreNavigationDrawer();

		/**
		 * Every call in this class passes false for calledByAgent; isReject is false only when the
		 * call connected.
		 */
		boolean removeOnlyLastFromBackStack(boolean calledByAgent, boolean isReject);

	}

	public static CallingFragment newInstance(String callId) {
		CallingFragment fragment = new CallingFragment();
		Bundle args = getArgsBundle(callId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Adds a label and a flag that turns off both the ring-back tone and the vibration.
	 */
	public static CallingFragment newInstance(String rtcEventCallId, String callingLabel, boolean skipRingback) {
		CallingFragment fragment = new CallingFragment();
		Bundle args = getArgsBundle(rtcEventCallId);
		args.putString(ARGS_CALLING_LABEL, callingLabel);
        args.putBoolean(ARGS_SKIP_RINGBACK, skipRingback);
		fragment.setArguments(args);
		return fragment;
	}

	private static Bundle getArgsBundle(String rtcEventCallId) {
		Bundle bundle = new Bundle();
		bundle.putString("call-id-argument", rtcEventCallId);
		return bundle;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// If the context doesn't implement CallingInterface, mCalling stays null, and
		// initCallingParameters and onResume skip their work.
		if (context instanceof CallingInterface) {
			mCalling = (CallingInterface) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.calling, container, false);

		mReceiverName = (TextView) v.findViewById(R.id.incomingCallerName);
		mReceiverName.setText("");

		mReceiverEmail = (TextView) v.findViewById(R.id.incomingEmailText);
		mReceiverEmail.setText("");
		mReceiverEmailLabel = v.findViewById(R.id.incomingEmailTextLabel);

		mReceiverPhone = (TextView) v.findViewById(R.id.incomingPhoneText);
		mReceiverPhone.setText("");
		mReceiverPhoneLabel = v.findViewById(R.id.incomingPhoneTextLabel);

		mReceiverViewing = (TextView) v.findViewById(R.id.incomingViewingText);
		// The viewing-info block is hidden for prospects, but only when onAttach already set
		// mCalling.
		if (mCalling != null && mCalling.isProspect()) {
			v.findViewById(R.id.call_viewing_info).setVisibility(View.GONE);
		}

		mCircularUserImage = (ImageView) v.findViewById(R.id.incomingCallerImage);
		mCircularUserImage.setImageResource(R.drawable.no_avatar);

		mRejectCallButton = (ImageView) v.findViewById(R.id.incallRejectButton);
		mRejectCallButton.setOnClickListener(this);

		v.findViewById(R.id.incomingCallerAnimLayout).setVisibility(View.GONE);

        // Reads the arguments here so the label is known before the view is returned;
        // initCallingParameters reads them again with the same result.
        manageBundleArguments();
        if (mCallingLabelTxt != null && !mCallingLabelTxt.isEmpty()) {
            TextView callingLabel = (TextView) v.findViewById(R.id.calling_label);
            callingLabel.setVisibility(View.VISIBLE);

            v.findViewById(R.id.call_viewing_avatar).setVisibility(View.GONE);

            callingLabel.setText(mCallingLabelTxt);
        }




		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so every view field it writes to already exists.
		initCallingParameters();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ring-back follows the resumed state: it stops here and onResume starts it again.
		stopRingBack();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared static id and gives the navigation drawer back to the host.
		callId = null;
		if (mCalling != null) {
			mCalling.restoreNavigationDrawer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mCalling != null) {
			mCalling.stopNavigationDrawer();
			Util.hideKeyboard(getView());

			playRingBack();
		}
	}

	/**
	 * Fills the caller fields in layers. A prospect sees the agent's account info. Otherwise the
	 * call is looked up by mCallId and its participant's details are shown. CallArguments fill in
	 * only when name, email and phone are all still empty, and a guest name is derived from the
	 * session when the name is still empty.
	 */
	private void initCallingParameters() {

		manageBundleArguments();

		if (mCalling != null) {
			if (mCalling.isProspect()) {
				final JAccountInfo jAccountInfo = JFacade.getInstance().getRestManager().getAgentInfo();
				mReceiverName.setText(jAccountInfo.getFirstName() + " " + jAccountInfo.getLastName());
				mReceiverEmail.setText(jAccountInfo.getEmail());
				mReceiverPhone.setText(jAccountInfo.getPhone());

			} else {
				// Reset so that a failed lookup leaves mCall null, which onClick treats as a
				// hang-up by id through the VCM.
				mCall = null;
				if (mCallId != null) {
					mCall = JFacade.getInstance().getRTCManager().getCall(mCallId);
				}

				if (mCall != null) {
					final JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(mCall.participantId());
					if (participant != null) {
						// The location is appended after a comma only when present, so name "A"
						// with location "B" shows "A, B".
						mReceiverName.setText(participant.name() + (TextUtils.isEmpty(participant.location()) ? "" : (", " + participant.location())));

						mReceiverEmail.setText(participant.email());
						mReceiverPhone.setText(participant.telephone());
						mReceiverViewing.setText(participant.title() == null ? "" : participant.title());

						String osName = participant.osName();
						String browserName = participant.browserName();

						// Joins OS and browser with a comma only when both are non-empty: "X" and
						// "Y" gives "X, Y", while "X" and "" gives just "X".
						final String osBrowser = !osName.isEmpty() && !browserName.isEmpty() ? (osName + ", " + browserName)
								: osName + browserName;

						// Marks that the email field already shows the OS and browser text, so the
						// phone field doesn't show it again.
						boolean callerEmailBoolean = false;
						if (!TextUtils.isEmpty(participant.email())) {
							mReceiverEmail.setText(participant.email());
							mReceiverEmailLabel.setVisibility(View.VISIBLE);
						} else {
							mReceiverEmailLabel.setVisibility(View.GONE);
							mReceiverEmail.setText(osBrowser);
							callerEmailBoolean = true;
						}

                        if (!TextUtils.isEmpty(participant.telephone())) {
                            mReceiverPhone.setText(participant.telephone());
                            mReceiverPhoneLabel.setVisibility(View.VISIBLE);
                        } else {
                            mReceiverPhoneLabel.setVisibility(View.GONE);
                            // With both email and telephone empty, the OS and browser text appears
                            // once, in the email field, and the phone field keeps the telephone
                            // value set above.
                            if (!callerEmailBoolean) {
                                mReceiverPhone.setText(osBrowser);
                            }
                        }
                        
						AvatarUtil.loadAvatar(mCircularUserImage, participant.avatar());
					}
				}

				final CallArguments callArguments = mCalling.getVCM().getCallArguments(mCallId);
				// CallArguments are used only when all three fields are still empty, for example
				// when no participant was found.
				if (TextUtils.isEmpty(mReceiverName.getText()) && TextUtils.isEmpty(mReceiverEmail.getText()) && TextUtils.isEmpty(mReceiverPhone.getText()) && callArguments != null) {
					mReceiverName.setText(callArguments.getName());
					mReceiverEmail.setText(callArguments.getEmail());
					mReceiverPhone.setText(callArguments.getPhone());
				}

				if (TextUtils.isEmpty(mReceiverName.getText()) && callArguments != null && !TextUtils.isEmpty(callArguments.getSession())) {
					int guestId = 0;
					// Sums the session's char codes. For session "ab" that is 97 + 98 = 195, so
					// the suffix is 195 % 100 + 1 = 96. For a non-negative sum the suffix lies in
					// 1 to 100 and is the same for the same session.
					for (char c : callArguments.getSession().toCharArray()) {
						guestId += c;
					}

					String guest = getString(R.string.guest_);
					mReceiverName.setText(guest + (guestId % 100 + 1));
				}
			}
		}
	}

	/**
	 * Copies the bundle values into fields; calling it twice gives the same fields because it
	 * reads the same arguments.
	 */
	private void manageBundleArguments() {
		Bundle args = getArguments();
		if (args != null) {
			final String rtcEventIdArg = args.getString("call-id-argument");
			if (rtcEventIdArg != null && !rtcEventIdArg.isEmpty()) {
				mCallId = rtcEventIdArg;
			}
			// This literal key equals ARGS_CALLING_LABEL.
			mCallingLabelTxt = args.getString("calling-label");
            mSkipRingback = args.getBoolean(ARGS_SKIP_RINGBACK, false);
		}
	}

	@Override
	public void onResponse(String error, JRTCEvent event) {
		Logger.logI("getActivity(): " + getActivity() + " isResumed(): " + isResumed() + " isAdded(): " + isAdded() + " event: " + event);
		// Events that arrive while the fragment is detached are only logged.
		if (getActivity() != null && isAdded()) {
			// A connected call closes the screen without the reject flag, and this identifier
			// match ignores case.
			if (event.getAction() == JRTCEvent.Action.ActionCallConnected) {
				if (mCallId.equalsIgnoreCase(event.getCallArgs().identifier())) {
					mCalling.removeOnlyLastFromBackStack(false, false);
				}
			} else if (event.getAction() == JRTCEvent.Action.ActionHangupCall
					|| event.getAction() == JRTCEvent.Action.ActionCallAnswered
					|| event.getAction() == JRTCEvent.Action.ActionCallEnded
					|| event.getAction() == JRTCEvent.Action.ActionCommunicationChannelDidFail) {
				// A terminal event may carry the id directly or only in its call arguments; the
				// direct id wins when it is non-empty.
				String eventCallId = event.getCallId();
				if (TextUtils.isEmpty(eventCallId)) {
					eventCallId = event.getCallArgs().identifier();
				}
				// This is an exact, case-sensitive match against this screen's call.
				if (eventCallId != null && eventCallId.equals(mCallId)) {
					mCalling.removeOnlyLastFromBackStack(false, true);
				}
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// While the activity is alive, Back acts as the reject button and returns false to mark
		// the press handled; otherwise true lets the caller take its own path.
		if (getActivity() != null && !getActivity().isFinishing()) {
			onClick(mRejectCallButton);
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == mRejectCallButton) {
			// With no looked-up JCall, the VCM hangs up using the stored id.
			if (mCall == null) {
                mCalling.getVCM().hangupCall(mCallId);
                mCalling.removeOnlyLastFromBackStack(false, true);
            } else {
                // A ringing transfer is rejected and its visitor deleted, and a ringing outgoing
                // call is hung up through the RTC manager. A ringing incoming non-transfer call
                // gets no hang-up call here. An accepted call hangs up through the VCM.
                if (mCall.callState() == JCall.CallState.CallStateRinging) {
                    if (mCall.isTransfer()) {
                        JFacade.getInstance().getRTCManager().rejectTransferCallAndDeleteVisitor(mCall.callId());
                    } else if (mCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
                        JFacade.getInstance().getRTCManager().hangupCall(mCall.callId());
                    }
                } else if (mCall.callState() == JCall.CallState.CallStateAccepted) {
                    mCalling.getVCM().hangupCall(mCall.callId());
                }
                // Every branch ends by closing this screen with isReject true.
                mCalling.removeOnlyLastFromBackStack(false, true);
			}
		}
	}


	/**
	 * Starts the looping ring-back tone and vibration unless mSkipRingback is set or a tone is
	 * already playing; any exception is logged and the state is left as it was.
	 */
	private void playRingBack() {
        if(mSkipRingback){
            Logger.logD("[ringtone] calling - skipping ringback");
        
        } else {
            try {
                Logger.logD("[ringtone] playRingBack - is already ringing: " + mIsRingBackRinging);
                if (!mIsRingBackRinging) {
                    stopRingBack(); // release any previous player first
                    AudioManager audioManager = (AudioManager) getActivity().getApplication().getSystemService(Context.AUDIO_SERVICE);
                    // The tone plays only in normal ringer mode, while vibration starts below in
                    // any ringer mode. mIsRingBackRinging stays false when no tone plays, so the
                    // next onResume runs this block again.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        mRingBackMediaPlayer = new MediaPlayer();
                        mRingBackMediaPlayer.setDataSource(getActivity().getApplication(),
                                Uri.parse("android.resource://" + getActivity().getApplication().getPackageName() + "/" + R.raw.call_ring_back));
                        mRingBackMediaPlayer.setLooping(true);
                        mRingBackMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        // prepare must finish before start may be called on the player.
                        mRingBackMediaPlayer.prepare();
                        mRingBackMediaPlayer.start();
                        mIsRingBackRinging = true;
                    }

                    mCalling.getVCM().startVibrating();
                }
            } catch (Exception e) {
                Logger.logE("playRingBack() -> " + Log.getStackTraceString(e));
            }
        }
	}

	/**
	 * Safe to call repeatedly. Errors from stop are ignored, and the player is released and
	 * dropped anyway. Vibration is stopped even when no player exists.
	 */
	private void stopRingBack() {
		if (mRingBackMediaPlayer != null) {
			try {
				mRingBackMediaPlayer.stop();
			} catch (Exception e) {

			}
			mRingBackMediaPlayer.release();
			mRingBackMediaPlayer = null;
		}

		mCalling.getVCM().stopVibrating();
		mIsRingBackRinging = false;
	}

	public String getCallId() {
		return mCallId;
	}

}
