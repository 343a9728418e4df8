/*
 * Handles the row actions of OngoingCallRecyclerAdapter for one participant: rejecting, accepting
 * or picking up video calls and chats, starting a chat or video call, opening chat history, and
 * deleting inactive rows on long press. Call and chat actions go to the RTC manager from JFacade
 * or to the application's VC manager, and navigation goes through the BaseActivity held as
 * mContext. When ringing calls or an accepted video call change, the adapter is told to refresh
 * that participant's row. The start actions first check that the activity is live, then pass the
 * navigation step as a callback to DialogUtil.pii, along with the prospect flag and whether the
 * email/phone dialog is already showing.
 */
package com.velrebex.core.ui.adapter;

import android.content.Context;
import android.os.Vibrator;

import com.velrebex.core.InstacApp;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.ui.BaseActivity;
import com.velrebex.core.util.CallUtil;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;

public class OngoingCallRecyclerAdapterListener implements OngoingCallRecyclerAdapter.OngoingCallRecyclerAdapterListener {

    /**
     * Vibration length in milliseconds, as passed to Vibrator.vibrate for long-press feedback.
     */
    private static final int VIBRATION_DURATION = 75;

    /**
     * Expected to be a BaseActivity: several handlers cast it without an instanceof check.
     */
    private final Context mContext;

    private final OngoingCallRecyclerAdapter mRecyclerAdapter;

    public OngoingCallRecyclerAdapterListener(final Context context, final OngoingCallRecyclerAdapter recyclerAdapter) {
        mContext = context;
        mRecyclerAdapter = recyclerAdapter;
    }

    /**
     * Walks every video call of the participant. A ringing transfer is rejected and its visitor
     * deleted, a ringing incoming call is rejected, and a ringing outgoing call is hung up. An
     * already accepted call is hung up through the VC manager instead. Only the ringing branch
     * refreshes the row, once for each ringing call found.
     */
    @Override
    public void onRejectCall(final JParticipant user) {
        if (user.videoCalls().size() > 0) {
            for (int i = 0; i < user.videoCalls().size(); i++) {
                JCall call = user.videoCalls().get(i);
                if (call.callState() == JCall.CallState.CallStateRinging) {
                    // Transfer is checked before direction, so a ringing transfer takes the
                    // transfer path whatever its direction.
                    if (call.isTransfer()) {
                        JFacade.getInstance().getRTCManager().rejectTransferCallAndDeleteVisitor(call.callId());
                    } else if (call.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
                        JFacade.getInstance().getRTCManager().rejectCall(call.callId());
                    } else if(call.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
                        JFacade.getInstance().getRTCManager().hangupCall(call.callId());
                    }

                    mRecyclerAdapter.update(user);
                }else if(call.callState() == JCall.CallState.CallStateAccepted){
                    InstacApp.getApplication().getVcManager().hangupCall(call.callId());
                }
            }
        }
    }

    /**
     * Applies the same ringing rules as onRejectCall, but over chat calls, with no transfer case
     * and no action on accepted chats.
     */
    @Override
    public void onRejectMessage(final JParticipant user) {
        if (user.chatCalls().size() > 0) {
            for (int i = 0; i < user.chatCalls().size(); i++) {
                JCall chatCall = user.chatCalls().get(i);
                if (chatCall.callState() == JCall.CallState.CallStateRinging) {
                    if (chatCall.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
                        JFacade.getInstance().getRTCManager().rejectCall(chatCall.callId());
                    } else if (chatCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
                        JFacade.getInstance().getRTCManager().hangupCall(chatCall.callId());
                    }

                    mRecyclerAdapter.update(user);
                }
            }
        }
    }

    /**
     * Opens the call screen for a participant with at least one video call and refreshes the row.
     * Unless the app is in prospect mode, it also starts a chat with the participant, passing an
     * empty string as the second argument.
     */
    @Override
    public void onAcceptCall(final JParticipant user) {
        if (user.videoCalls().size() > 0) {
            BaseActivity activity = (BaseActivity) mContext;
            activity.navigateToCall(user);

            mRecyclerAdapter.update(user);

            if (!InstacApp.getApplication().isProspect() ) {
                JFacade.getInstance().getRTCManager().callParticipantWithChat(user.getId(), "" );
            }
        }
    }

    /**
     * Opens the chat view whenever the participant has any chat calls. The first chat that is
     * ringing or accepted decides the path: a ringing one is also accepted after the participant's
     * message count is reset, while an accepted one just opens the view. The loop stops there, so
     * at most one chat is accepted.
     */
    @Override
    public void onAcceptMessage(final JParticipant user) {
        if (user.chatCalls().size() > 0) {
            boolean isFound = false;
            for (int i = 0; i < user.chatCalls().size(); i++) {
                if (user.chatCalls().get(i).callState() == JCall.CallState.CallStateRinging) {
                    // The reset runs before acceptChat; the returned count is only logged.
                    int count = JFacade.getInstance().getRTCManager().resetMessagesForParticipant(user);
                    Logger.i("resetMessagesForParticipant messageCount:%d", count);
                    JFacade.getInstance().getRTCManager().acceptChat(user.chatCalls().get(i).callId());

                    ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
                    isFound = true;
                    break;
                } else if (user.chatCalls().get(i).callState() == JCall.CallState.CallStateAccepted) {
                    ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
                    isFound = true;
                    break;
                }
            }

            // If no chat was ringing or accepted, the view still opens.
            if(!isFound){
                ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
            }
        }
    }

    /**
     * Acts only while the context is a running, non-finishing BaseActivity. When
     * CallUtil.isCallOffHook is true, an alert is shown instead of picking up.
     */
    @Override
    public void onPickUpCall(final JParticipant user) {
        if (mContext != null && user != null && mContext instanceof BaseActivity
                && !((BaseActivity) mContext).isFinishing() && (((BaseActivity) mContext).isRunning)) {
            if (CallUtil.isCallOffHook(mContext)) {
                ((BaseActivity) mContext).showCallOffHookAlert();
            } else {
                pickUpCall(user);
            }
        }
    }

    /**
     * Moves the first accepted video call that is not connected to this device onto it.
     * switchToInCall runs with the call's id and its to() value, and the loop stops. Nothing
     * happens when no call matches.
     */
    private void pickUpCall(final JParticipant user) {
        if (user.videoCalls().size() > 0) {
            for (int i = 0; i < user.videoCalls().size(); i++) {
                JCall call = user.videoCalls().get(i);
                if (call.callState() == JCall.CallState.CallStateAccepted && !call.isConnectedToThisDevice()) {
                    // Stored arguments for the call are marked incoming and pickup before
                    // switchToInCall runs; a call with no entry in the map switches without them.
                    if(InstacApp.getApplication().getVcManager().getCallArgs().containsKey(call.callId())){
                        InstacApp.getApplication().getVcManager().getCallArgs().get(call.callId()).setIncomming(true);
                        InstacApp.getApplication().getVcManager().getCallArgs().get(call.callId()).setPickup(true);
                    }

                    InstacApp.getApplication().getVcManager().switchToInCall(call.callId(), call.to());
                    return;
                }
            }
        }
    }

    /**
     * Needs a chat-capable participant and a live activity. If a chat call is already active, the
     * chat view opens at once; otherwise opening it is passed as the callback to DialogUtil.pii.
     */
    @Override
    public void onInitiateChat(final JParticipant user) {
        if (mContext != null && user != null && user.chatCapable() && mContext instanceof BaseActivity
                && !((BaseActivity) mContext).isFinishing() && (((BaseActivity) mContext).isRunning)) {
            if (JFacade.getInstance().getRTCManager().hasActiveChatCall()) {
                ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
            } else {
                boolean isProspect = InstacApp.getApplication().isProspect();
                // False both when no dialog exists and when one exists but is hidden.
                boolean isDialogShowing = ((BaseActivity) mContext).getEmailPhoneDialog() != null && ((BaseActivity) mContext).getEmailPhoneDialog().isShowing();
                DialogUtil.pii((BaseActivity) mContext,
                        new Util.SimpleListener() {
                            @Override
                            public void run() {
                                ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
                            }
                        },
                        false, false,
                        isProspect, isDialogShowing);
            }
        }
    }

    /**
     * Uses the same gating as onInitiateChat but checks videoCapable, and has no active-call
     * shortcut. The pii callback places a video call to the participant's id with false as the
     * second argument.
     */
    @Override
    public void onInitiateVideoCall(final JParticipant user) {
        if (mContext != null && user != null && user.videoCapable() && mContext instanceof BaseActivity
                && !((BaseActivity) mContext).isFinishing() && (((BaseActivity) mContext).isRunning)) {
            boolean isProspect = InstacApp.getApplication().isProspect();
            boolean isDialogShowing = ((BaseActivity) mContext).getEmailPhoneDialog() != null && ((BaseActivity) mContext).getEmailPhoneDialog().isShowing();
            DialogUtil.pii((BaseActivity) mContext,
                    new Util.SimpleListener() {
                        @Override
                        public void run() {
                            ((BaseActivity) mContext).makeVideoCallWithParticipantId(user.getId(), false);
                        }
                    },
                    false, false,
                    isProspect, isDialogShowing);
        }
    }

    /**
     * Only rows whose participant is inactive react: the device vibrates briefly, then the
     * activity's delete dialog opens for that position and adapter. A null adapter or a null item
     * at the position ends the check before any vibration.
     */
    @Override
    public void onLongPressed(int position) {
        if (mRecyclerAdapter != null && mRecyclerAdapter.getItem(position) != null && mRecyclerAdapter.getItem(position).isInactive()) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_DURATION);
            ((BaseActivity) mContext).deleteDialog(mContext, position, mRecyclerAdapter);
        }
    }

    /**
     * Works like onInitiateChat, with one extra requirement: the RTC manager must hold at least
     * one message for the participant. With none, the click is ignored.
     */
    @Override
    public void onChatHistoryClicked(final JParticipant user) {
        if (mContext != null && user != null && JFacade.getInstance().getRTCManager().getParticipantMessagesCount(user.getId()) > 0
                && user.chatCapable() && mContext instanceof BaseActivity
                && !((BaseActivity) mContext).isFinishing() && (((BaseActivity) mContext).isRunning)) {
            if (JFacade.getInstance().getRTCManager().hasActiveChatCall()) {
                ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
            } else {
                boolean isProspect = InstacApp.getApplication().isProspect();
                boolean isDialogShowing = ((BaseActivity) mContext).getEmailPhoneDialog() != null && ((BaseActivity) mContext).getEmailPhoneDialog().isShowing();
                DialogUtil.pii((BaseActivity) mContext,
                        new Util.SimpleListener() {
                            @Override
                            public void run() {
                                ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
                            }
                        },
                        false, false,
                        isProspect, isDialogShowing);
            }
        }
    }
}
