/*
 * Binds the RTC manager's participant list into a RecyclerView, one row per participant, with
 * optional header and footer slots around them. Each bind first resets a row to its default
 * widgets. It then renders the row offline (prospect application, floor with no features) or
 * online, where the participant's state and video and chat calls decide the action buttons, info
 * banner, unread badge, blinking and elapsed-time ticker. Row clicks go to
 * OngoingCallRecyclerAdapterListener or, offline, open an action dialog on the hosting
 * BaseActivity. Blink animations are kept per participant id across binds, and each row's
 * per-second SecondsTimer listener is removed on rebind or recycle.
 */
package com.velrebex.core.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JParticipantsResult;
import com.velrebex.core.ui.BaseActivity;
import com.velrebex.core.ui.view.AlwaysScrollTextView;
import com.velrebex.core.ui.view.CircularImageView;
import com.velrebex.core.util.AvatarUtil;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.FloorFeatures;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.SecondsTimer;
import com.velrebex.core.util.TimeUtil;
import com.velrebex.core.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles rendering of cells containing user info
 */
public class OngoingCallRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header views only count toward positions: headers come first, then the participants, then
     * the footers.
     */
    List<View> headers = new ArrayList<>();
    List<View> footers = new ArrayList<>();
    /**
     * View-type codes returned by getItemViewType. onCreateViewHolder inflates a participant row
     * only for TYPE_ITEM and builds a blank spacer for the other two.
     */
    public static final int TYPE_HEADER = 101;
    public static final int TYPE_ITEM = 202;
    public static final int TYPE_FOOTER = 303;
    private Context mContext;
    /**
     * Dialog last opened by an offline row click. While it is showing, further offline row clicks
     * are ignored.
     */
    private AlertDialog mAlertDialog;
    /**
     * Listener and animation per participant id, always written together by the create methods, so
     * a listener exists for every stored animation; stopAnimation relies on that. Entries are
     * replaced but never removed.
     */
    private HashMap<String, AnimationControllerListener> mAnimationListenersMap = new HashMap<String, AnimationControllerListener>();
    private HashMap<String, Animation> mAnimationsMap = new HashMap<String, Animation>();
    // Contains all users (active and inactive)
    private JParticipantsResult mCurrentActiveUsers;
    /**
     * Null until setActionListener is called. ViewContainerCallListener and the long-press handler
     * skip the callback when it is null.
     */
    private OngoingCallRecyclerAdapterListener mActionListener;
    /**
     * Last call id. It is overwritten from the application's getVcManager() on every online bind
     * and by setNewOutgoingCallId.
     */
    private String mCallId;
    /**
     * Default row background. setDefault restores it because inactive rows paint theirs light
     * grey.
     */
    private int colorBg;
    /**
     * When true, setChatOnlyMode hides the call button on online rows that reach it.
     */
    private boolean isChatOnly;

    public OngoingCallRecyclerAdapter(Context context, AlertDialog alertDialog) {
        mContext = context;
        mAlertDialog = alertDialog;
        colorBg = ContextCompat.getColor(context, R.color.vanity_item_bg);
        // The result object is taken once here. update() calls fetch() on this same object, and
        // the field is never reassigned.
        mCurrentActiveUsers = JFacade.getInstance().getRTCManager()
                .getParticipantsResult();
    }

    /**
     * The index is a participant index, since callers subtract the header count. Returns null when
     * there is no result object or the index is not below getItemCount().
     */
    public JParticipant getItem(int position) {
        return mCurrentActiveUsers != null && position < getItemCount() ? mCurrentActiveUsers
                .getItemAtRow(position) : null;
    }

    /**
     * Refetches and notifies by size only: rows that remain are all reported changed, and the
     * surplus is removed or inserted at the end. E.g. 5 to 3 removes 2 at position 3 and changes 0
     * to 2; 3 to 5 changes 0 to 2 and inserts 2 at position 3. Counts include headers and footers.
     */
    public void update() {
        int oldSize = getItemCount();
        // Sizes are read before and after the fetch so the notifications match what the result now
        // holds.
        mCurrentActiveUsers.fetch();
        int size = getItemCount();
        if (oldSize > size) {
            notifyItemRangeRemoved(size, oldSize - size);
            notifyItemRangeChanged(0, size);
        } else {
            if (oldSize > 0) {
                notifyItemRangeChanged(0, oldSize);
            }
            if (oldSize < size) {
                notifyItemRangeInserted(oldSize, size - oldSize);
            }
        }
    }

    /**
     * The visitor argument is ignored; the whole list is refetched.
     */
    public void update(JParticipant visitor) {
        update();
    }

    /**
     * get position of ringing call
     */
    public int getRingingPosition() {
        // Stays -1 when no participant has a ringing video call. The break leaves only the inner
        // loop, so the outer scan continues and the last match wins: with ringing calls at indexes
        // 1 and 3, the result is 3.
        int position = -1;
        if (getItemCount() > 0) {
            for (int i = 0; i < getItemCount(); i++) {
                JParticipant participant = getItem(i);
                if (participant != null && participant.videoCalls().size() > 0) {
                    for (int j = 0; j < participant.videoCalls().size(); j++) {
                        if (participant.videoCalls().get(j).callState() == JCall.CallState.CallStateRinging) {
                            position = i;
                            break;
                        }
                    }
                }
            }
        }
        return position;
    }

    /**
     * Get index of the item
     *
     * @param user user
     * @return position
     */
    public int indexOf(JParticipant user) {
        // Matches ids ignoring case and returns the index within the participant result, without
        // any header offset; -1 when absent.
        for (int i = 0; i < mCurrentActiveUsers.getItemsCount(); i++) {
            JParticipant activeUser = mCurrentActiveUsers.getItemAtRow(i);
            if (activeUser.getId().equalsIgnoreCase(user.getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        // Only participant rows own a timer listener. Detaching it keeps ticks from reaching a
        // view that may be rebound to another participant.
        if (viewHolder instanceof ViewHolder) {
            SecondsTimer.getInstance().removeListener(((ViewHolder) viewHolder).timerTask);
        }
    }

    // ViewHolder pattern to avoid redundant findViewById calls
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Per-second listener created by updateTimer, kept so it can be removed from SecondsTimer
         * before the holder is rebound or recycled.
         */
        public SecondsTimer.SecondsTimerInterface timerTask;
        /**
         * Creation time in seconds since the epoch. Each timer tick multiplies it by 1000 to
         * compare it with the millisecond clock.
         */
        private double mCreatedAt;
        private View callerAvatarContainer;
        private CircularImageView callerAvatar;
        private ImageView socialNetworkImage;
        public TextView callerName;
        public TextView callerLocation;
        public View callerEmailLabel;
        public View callerPhoneLabel;
        public TextView callerEmail;
        public TextView callerPhone;
        private View itemInfoContainer;
        public TextView titleCountingText;
        public TextView titleTextView;
        public View titleWrap;
        public TextView chatBadge;
        public ProgressBar ongoingProgress;
        public View awayIndicator;
        public View txtCall;
        public View txtCallEnd;
        public View txtChat;
        public View txtHangUp;
        public View txtResume;
        public View txtTake;
        public TextView txtInfo;

        public ViewHolder(final View itemLayout) {
            super(itemLayout);
            callerAvatarContainer = itemLayout.findViewById(R.id.ongoingAvatarContainer);
            callerAvatar = (CircularImageView) itemLayout.findViewById(R.id.ongoingAvatarImage);
            socialNetworkImage = (ImageView) itemLayout.findViewById(R.id.socialNetworkImage);
            callerName = (TextView) itemLayout.findViewById(R.id.ongoingCallerName);
            // Texts start blank so a fresh holder shows nothing stale before its first bind.
            callerName.setText("");
            callerLocation = (TextView) itemLayout.findViewById(R.id.ongoingCallerLocation);
            callerLocation.setText("");
            callerEmail = (AlwaysScrollTextView) itemLayout.findViewById(R.id.ongoingEmailText);
            callerEmail.setText("");
            callerPhone = (TextView) itemLayout.findViewById(R.id.ongoingPhoneText);
            callerPhone.setText("");
            callerEmailLabel = itemLayout.findViewById(R.id.ongoingEmailLabel);
            callerPhoneLabel = itemLayout.findViewById(R.id.ongoingPhoneLabel);
            itemInfoContainer = itemLayout.findViewById(R.id.rowFront);
            titleCountingText = (TextView) itemLayout.findViewById(R.id.ongoingTimeTextView);
            titleTextView = (TextView) itemLayout.findViewById(R.id.ongoingTitleTextView);
            titleWrap = itemLayout.findViewById(R.id.llWatching);
            chatBadge = (TextView) itemLayout.findViewById(R.id.chatBadge);
            ongoingProgress = (ProgressBar) itemLayout.findViewById(R.id.ongoingConnectingSpinner);
            awayIndicator = itemLayout.findViewById(R.id.awayIndicator);
            awayIndicator.setVisibility(View.GONE);
            final View bgRow = itemLayout.findViewById(R.id.rowBG);
            // Keeps the background row exactly as tall as the item after every layout. Heights are
            // compared first so setLayoutParams, which requests another layout, runs only on a
            // real change.
            itemLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ViewGroup.LayoutParams lp = bgRow.getLayoutParams();
                    final int height = itemLayout.getHeight();
                    if (height != lp.height) {
                        lp.height = height;
                        bgRow.setLayoutParams(lp);
                    }
                }
            });
            txtCall = itemLayout.findViewById(R.id.txtCall);
            txtCallEnd = itemLayout.findViewById(R.id.txtCallEnd);
            txtChat = itemLayout.findViewById(R.id.txtChat);
            txtHangUp = itemLayout.findViewById(R.id.txtHangUp);
            txtResume = itemLayout.findViewById(R.id.txtResume);
            txtTake = itemLayout.findViewById(R.id.txtTake);
            txtInfo = (TextView) itemLayout.findViewById(R.id.txtInfo);
        }

        public void setCreatedAt(double createdAt) {
            mCreatedAt = createdAt;
        }

        public double getCreatedAt() {
            return mCreatedAt;
        }
    }

    // Container onClick listener
    private class ViewContainerCallListener implements View.OnClickListener {

        /**
         * Decision order: an accepted video call connected to this device goes to onAcceptCall. A
         * ringing video call ends handling with no callback. Otherwise any chat call leads to
         * onAcceptMessage unless one is ringing, and a participant with no matching call gets
         * onInitiateChat. Video calls are checked in list order, and the first that meets either
         * condition decides.
         */
        @Override
        public void onClick(View view) {
            if (mActionListener != null) {
                JParticipant user = (JParticipant) view.getTag();
                // The participant comes from the view tag set during bind.
                Logger.logD("ViewContainerCallListener call: " + user.getId());

                if (user.videoCalls().size() > 0) {

                    // User is in videoCall
                    for (int i = 0; i < user.videoCalls().size(); i++) {
                        JCall call = user.videoCalls().get(i);
                        if (call.callState() == JCall.CallState.CallStateAccepted
                                && call.isConnectedToThisDevice()) {
                            mActionListener.onAcceptCall(user);
                            return;
                        } else if (call.callState() == JCall.CallState.CallStateRinging) {
                            // Returns without any callback while a video call is ringing.
                            return;
                        }
                    }
                }

                if (user.chatCalls().size() > 0) {
                    // User is in chatCall
                    for (int i = 0; i < user.chatCalls().size(); i++) {
                        JCall call = user.chatCalls().get(i);
                        if (call.callState() == JCall.CallState.CallStateRinging) {
                            return;
                        }
                    }
                    // Reached only when none of the chat calls is ringing.
                    mActionListener.onAcceptMessage(user);
                    return;
                }

                // Reached when no earlier branch returned, including participants whose video
                // calls are neither ringing nor accepted on this device.
                mActionListener.onInitiateChat((JParticipant) view.getTag());
            }
        }
    }

    // Call listener
    @SuppressWarnings("UnusedDeclaration")
    private class AnswerCallListener implements View.OnClickListener {

        /**
         * Answers the first video call that is ringing or accepted on this device. If none
         * qualifies, or there are no video calls, it falls back to onAcceptMessage when the
         * participant has chat calls. Unlike the container listener, a ringing call is answered
         * here.
         */
        @Override
        public void onClick(View view) {
            JParticipant user = (JParticipant) view.getTag();
            Logger.logD("Answer call: " + user.getId());
            if (user.videoCalls().size() > 0) {
                for (int i = 0; i < user.videoCalls().size(); i++) {
                    JCall call = user.videoCalls().get(i);
                    if (call.callState() == JCall.CallState.CallStateRinging
                            || (call.callState() == JCall.CallState.CallStateAccepted && call
                            .isConnectedToThisDevice())) {
                        mActionListener.onAcceptCall(user);
                        return;
                    }
                }

                // User is in chatCall
                if (user.chatCalls().size() > 0) {
                    mActionListener.onAcceptMessage(user);
                }
            } else if (user.chatCalls().size() > 0) {
                mActionListener.onAcceptMessage(user);
            }
        }
    }

    // Action callbacks
    public interface OngoingCallRecyclerAdapterListener {

        /**
         * Receives the result of indexOf: a participant index without header offset, or -1 when
         * the participant is not found.
         */
        void onLongPressed(int position);

        void onAcceptCall(JParticipant visitor);

        void onRejectCall(JParticipant visitor);

        void onPickUpCall(JParticipant visitor);

        void onInitiateChat(JParticipant visitor);

        void onInitiateVideoCall(JParticipant visitor);

        void onAcceptMessage(JParticipant visitor);

        void onRejectMessage(JParticipant visitor);

        void onChatHistoryClicked(JParticipant visitor);
    }

    // Animation listener
    private class AnimationControllerListener implements Animation.AnimationListener {

        /**
         * False by default, so an animation whose listener is never told to continue is not
         * restarted at its end.
         */
        private boolean shouldContinue;

        @Override
        public void onAnimationStart(Animation animation) {
            // default
        }

        /**
         * Restarting at each end makes the blink loop for as long as shouldContinue is true. Once
         * stopAnimation clears it, the next end sets zero repeats, keeps the final frame and
         * cancels.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            if (!shouldContinue) {
                animation.setRepeatCount(0);
                animation.setFillAfter(true);
                animation.cancel();
            } else {
                animation.setRepeatCount(1);
                animation.reset();
                animation.start();
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // default
        }

        public void setShouldContinue(boolean shouldContinue) {
            this.shouldContinue = shouldContinue;
        }

    }

    /**
     * One shared instance serves every row, because it reads the participant from the clicked
     * view's tag.
     */
    private View.OnClickListener clickContainer = new ViewContainerCallListener();

    /**
     * Holders are recycled and the render paths mostly switch widgets on. Every state-dependent
     * widget, the long-click handler and the background are therefore reset here before each
     * participant bind.
     */
    private void setDefault(ViewHolder viewHolder) {
        viewHolder.txtCall.setVisibility(View.GONE);
        viewHolder.txtCallEnd.setVisibility(View.GONE);
        viewHolder.txtChat.setVisibility(View.GONE);
        viewHolder.txtHangUp.setVisibility(View.GONE);
        viewHolder.txtResume.setVisibility(View.GONE);
        viewHolder.txtTake.setVisibility(View.GONE);
        viewHolder.txtInfo.setVisibility(View.GONE);
        viewHolder.awayIndicator.setVisibility(View.GONE);
        viewHolder.chatBadge.setVisibility(View.GONE);
        viewHolder.ongoingProgress.setVisibility(View.GONE);
        viewHolder.itemInfoContainer.setOnLongClickListener(null);

        viewHolder.itemInfoContainer.setBackgroundColor(colorBg);
    }

    /**
     * Used when the application reports a prospect and the floor has no features. It shows name,
     * contact details, the agent title and the away indicator, never blinks, and a click opens the
     * choose-action dialog.
     */
    private void renderOffline(final ViewHolder viewHolder, final int listPosition) {

        // Generic code snippet applied to every ViewHolder for rendering common
        // data
        final JParticipant user = getItem(listPosition);
        // getItem found no participant, either because there is no result object or because the
        // index is out of range. A full refresh is posted to the main looper because RecyclerView
        // rejects change notifications issued while it is binding.
        if (user == null) {
            Logger.logD("onBindViewHolder user null");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        } else {

            // Reattaches a blink stored for this participant id. With nothing stored, any
            // animation left on the recycled view is cleared.
            if (mAnimationsMap.get(user.getId()) == null
                    && mAnimationListenersMap.get(user.getId()) == null) {
                stopAnimation(user.getId(), viewHolder.itemInfoContainer);
            } else {
                viewHolder.itemInfoContainer.startAnimation(mAnimationsMap.get(user.getId()));
            }

            // Offline rows get no ticker, so a listener left by an earlier bind of this holder is
            // detached.
            if (viewHolder.timerTask != null) {
                SecondsTimer.getInstance().removeListener(viewHolder.timerTask);
            }

            String name = user.name();
            // A blank or whitespace-only name falls back to the caller string resource.
            if (name == null || name.trim().length() == 0) {
                name = mContext.getString(R.string.caller);
            }
            viewHolder.callerName.setText(name);
            // The location gets a leading ", " so it reads as a continuation of the name; an empty
            // location gives empty text.
            viewHolder.callerLocation.setText(TextUtils.isEmpty(user.location()) ? "" : ", "
                    + user.location());
            setHolderEmailPhoneOS(viewHolder, user);
            viewHolder.titleCountingText.setText("");
            // Only agents see the title line.
            if (JFacade.getInstance().getRTCManager().isAgent()) {
                viewHolder.titleWrap.setVisibility(View.VISIBLE);
                viewHolder.titleTextView.setText(user.title());
            } else {
                viewHolder.titleWrap.setVisibility(View.GONE);
            }

            // Stops any blink again whatever the branch above did, so offline rows end up
            // unanimated.
            stopAnimation(user.getId(), viewHolder.itemInfoContainer);
            viewHolder.awayIndicator.setVisibility(View.VISIBLE);
            viewHolder.itemInfoContainer.setTag(user);
            viewHolder.itemInfoContainer.setClickable(true);
            viewHolder.itemInfoContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Needs the context to be a BaseActivity and no choose-action dialog currently
                    // showing.
                    if (mContext instanceof BaseActivity
                            && (mAlertDialog == null || !mAlertDialog.isShowing())) {
                        final JParticipant participant = (JParticipant) v.getTag();

                        // The floor type, the prospect flag and whether the email/phone edit
                        // dialog is up are captured at click time and passed to the dialog
                        // builder.
                        final int floorType = (int) JFacade.getInstance().getRTCManager()
                                .getFloorFeatures();
                        final boolean isProspect = InstacApp.getApplication().isProspect();
                        final boolean editingDialogShowing = ((BaseActivity) mContext)
                                .getEmailPhoneDialog() != null
                                && ((BaseActivity) mContext).getEmailPhoneDialog().isShowing();
                        // Dialog creation is deferred to a later main-loop pass. The returned
                        // dialog is stored so the showing check above blocks repeat clicks.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mAlertDialog = DialogUtil
                                        .showChooseActionDialog((BaseActivity) mContext,
                                                participant, new DialogUtil.ActionListener() {

                                                    @Override
                                                    public void onVideoButtonClicked() {
                                                        ((BaseActivity) mContext)
                                                                .makeVideoCallWithParticipantId(
                                                                        participant.getId(), false);
                                                    }

                                                    @Override
                                                    public void onChatButtonClicked() {
                                                        ((BaseActivity) mContext)
                                                                .showChatFragmentWithVisitor(participant);
                                                    }

                                                    @Override
                                                    public void onAudioButtonClicked() {
                                                        ((BaseActivity) mContext)
                                                                .makeVideoCallWithParticipantId(
                                                                        participant.getId(), true);
                                                    }
                                                }, floorType, isProspect, editingDialogShowing);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Full rendering: ticker, avatar, contact details, state-driven buttons and banner, then
     * capability and chat-only filtering. Clicks default to clickContainer, but updateUserState
     * may install a state-specific handler after it.
     */
    private void renderOnline(final ViewHolder viewHolder, final int listPosition) {

        // Generic code snippet applied to every ViewHolder for rendering common
        // data
        final JParticipant user = getItem(listPosition);
        if (user == null) {
            Logger.logD("onBindViewHolder user null");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } else {
            // The previous listener is detached before updateTimer registers a new one, so one
            // holder never feeds two tickers.
            if (viewHolder.timerTask != null) {
                SecondsTimer.getInstance().removeListener(viewHolder.timerTask);
            }

            // Update title / elapsed time
            updateTimer(viewHolder, user);

            if (mAnimationsMap.get(user.getId()) == null
                    && mAnimationListenersMap.get(user.getId()) == null) {
                stopAnimation(user.getId(), viewHolder.itemInfoContainer);
            } else {
                viewHolder.itemInfoContainer.startAnimation(mAnimationsMap.get(user.getId()));
            }

            String name = user.name();
            if (name == null || name.trim().length() == 0) {
                name = mContext.getString(R.string.caller);
            }

            // update avatar
            updateAvatar(viewHolder, user);

            // Update name and location.
            viewHolder.callerName.setText(name);
            viewHolder.callerLocation.setText(TextUtils.isEmpty(user.location()) ? "" : ", "
                    + user.location());
            setHolderEmailPhoneOS(viewHolder, user);
            // The info banner forwards its tap to whatever click handler the container ends up
            // with. callOnClick needs API 15, so on older devices the tap does nothing.
            viewHolder.txtInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        viewHolder.itemInfoContainer.callOnClick();
                    }
                }
            });
            // Set before updateUserState so the state-specific handlers installed there override
            // this default.
            viewHolder.itemInfoContainer.setOnClickListener(clickContainer);
            // Every click handler reads the participant from this tag.
            viewHolder.itemInfoContainer.setTag(user);
            updateUserState(viewHolder, user);

            Logger.i("hasActiveVideoCall: %s", JFacade.getInstance().getRTCManager()
                    .hasActiveVideoCall());

            boolean hasActiveVideoCall = false;

            // When a video call with this participant is accepted and connected to this device,
            // binding stops here. The call-button hiding, capability filter and chat-only filter
            // below are then skipped for that row.
            if (user.videoCalls().size() > 0) {
                for (int i = 0; i < user.videoCalls().size(); i++) {
                    JCall call = user.videoCalls().get(i);
                    if (call.callState() == JCall.CallState.CallStateAccepted
                            && call.isConnectedToThisDevice()) {
                        return;
                    }
                }
            }

            // An active video call reported by the RTC manager hides the call button on each row
            // that reaches this point.
            if (hasActiveVideoCall || JFacade.getInstance().getRTCManager().hasActiveVideoCall()) {
                viewHolder.txtCall.setVisibility(View.GONE);
            }
            // Order matters: the capability check only hides buttons that updateUserState made
            // visible, and chat-only mode then hides the call button in any case.
            setBtnsVisibilityByCapability(viewHolder, user);
            setChatOnlyMode(viewHolder);
        }
    }

    /**
     * Agents only: shows the title and, when createdAt is positive, registers a SecondsTimer
     * listener that rewrites the elapsed-time text each second. createdAt is in seconds: with
     * createdAt 1000 and a clock of 1,060,000 ms, viewTime is 60,000 ms. A createdAt of zero or
     * less registers no timer.
     */
    private void updateTimer(final ViewHolder viewHolder, final JParticipant user) {

        if (JFacade.getInstance().getRTCManager().isAgent()) {
            viewHolder.titleWrap.setVisibility(View.VISIBLE);
            viewHolder.titleTextView.setText(user.title());
            if (user.createdAt() > 0) {
                long viewTime = (long) (System.currentTimeMillis() - user.createdAt() * 1000);
                if (viewTime < 0) {
                    Logger.logD("UPDATED AT IS NEGATIVE: " + viewTime);
                }
                // A creation time in the future is logged and stored as the current time rather
                // than kept.
                viewHolder.setCreatedAt(viewTime >= 0 ? user.createdAt()
                        : System.currentTimeMillis() / 1000.0);
                viewHolder.timerTask = new SecondsTimer.SecondsTimerInterface() {
                    @Override
                    public void onTimeTick() {
                        // The update is posted with runOnUiThread so the TextView is touched on
                        // the UI thread, whatever thread delivers the tick.
                        if (mContext instanceof BaseActivity
                                && !((Activity) mContext).isFinishing()) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Rechecked inside the runnable because the activity may have
                                    // started finishing, or stopped running per BaseActivity's
                                    // isRunning flag, between the tick and this run.
                                    if (!((BaseActivity) mContext).isFinishing()
                                            &&  ((BaseActivity) mContext).isRunning
                                            && viewHolder != null
                                            && viewHolder.titleCountingText != null) {
                                        // Elapsed time is recomputed from the stored creation time
                                        // on each tick, so a missed tick does not make the display
                                        // drift.
                                        long currentViewTime = (long) (System.currentTimeMillis()
                                                - (viewHolder.getCreatedAt() * 1000));
                                        String timeToShow = TimeUtil
                                                .getVisitorTimeDuration(currentViewTime);
                                        // A failure while setting the text is logged as a warning
                                        // and does not escape the tick.
                                        try {
                                            viewHolder.titleCountingText.setText(timeToShow);
                                        } catch (Exception e) {
                                            Logger.logW(getClass().getName()
                                                    + ": "
                                                    + Util.toString(e.getStackTrace()));
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
                viewHolder.titleTextView.setText(user.title());
                // Registered last, once the holder has its creation time and task, so the first
                // tick finds everything it reads.
                SecondsTimer.getInstance().addListener(viewHolder.timerTask);
            }
        } else {
            viewHolder.titleWrap.setVisibility(View.GONE);
        }
    }

    /**
     * The avatar area is shown when either an avatar URL or a caller type is present. Each half
     * then handles its own empty value.
     */
    private void updateAvatar(ViewHolder viewHolder, JParticipant user) {
        final String avatarUrl = user.avatar();
        final String socialNetwork = user.callerType();
        if ((avatarUrl != null && avatarUrl.length() > 0)
                || (socialNetwork != null && socialNetwork.length() > 0)) {
            viewHolder.callerAvatarContainer.setVisibility(View.VISIBLE);
            loadAvatar(viewHolder, avatarUrl);
            loadSocialNetwork(viewHolder, socialNetwork);
        } else {
            viewHolder.callerAvatarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With no URL, any avatar load on this view is cancelled and the no_avatar placeholder is
     * shown.
     */
    private void loadAvatar(ViewHolder viewHolder, final String avatarUrl) {
        if (avatarUrl != null && avatarUrl.length() > 0) {
            AvatarUtil.loadAvatar(viewHolder.callerAvatar, avatarUrl);
        } else {
            AvatarUtil.cancelLoadAvatar(viewHolder.callerAvatar);
            viewHolder.callerAvatar.setImageResource(R.drawable.no_avatar);
        }
    }

    /**
     * Caller types are matched ignoring case against three network names. An unknown or empty type
     * makes the badge INVISIBLE, which unlike GONE keeps its space in the layout.
     */
    private void loadSocialNetwork(ViewHolder viewHolder, final String socialNetwork) {
        if (socialNetwork != null && socialNetwork.length() > 0) {
            viewHolder.socialNetworkImage.setVisibility(View.VISIBLE);
            if (socialNetwork.equalsIgnoreCase("googleplus")) {
                viewHolder.socialNetworkImage.setImageResource(R.drawable.social_google);
            } else if (socialNetwork.equalsIgnoreCase("facebook")) {
                viewHolder.socialNetworkImage.setImageResource(R.drawable.social_facebook);
            } else if (socialNetwork.equalsIgnoreCase("linkedin")) {
                viewHolder.socialNetworkImage.setImageResource(R.drawable.social_linkedin);
            } else {
                viewHolder.socialNetworkImage.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.socialNetworkImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops the ticker and blink, clears the elapsed text, paints the row light grey, and shows
     * the away indicator and unread badge. setDefault restores the background on the next bind.
     */
    private void updateInactiveUser(ViewHolder viewHolder, JParticipant user) {
        if (viewHolder.timerTask != null) {
            SecondsTimer.getInstance().removeListener(viewHolder.timerTask);
        }
        viewHolder.titleCountingText.setText("");
        viewHolder.titleTextView.setText(user.title());
        viewHolder.itemInfoContainer.setBackgroundColor(Color.LTGRAY);
        viewHolder.awayIndicator.setVisibility(View.VISIBLE);
        stopAnimation(user.getId(), viewHolder.itemInfoContainer);
        renderUnreadMessages(user, viewHolder);
        // Only participants with stored messages get the history click. Others keep the default
        // clickContainer set in renderOnline.
        if (JFacade.getInstance().getRTCManager().getParticipantMessagesCount(user.getId()) > 0) {
            viewHolder.itemInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActionListener.onChatHistoryClicked((JParticipant) v.getTag());
                }
            });
        }
        // Long-press is offered only when the application is not a prospect. It returns false, so
        // the press is not reported as consumed.
        if (!InstacApp.getApplication().isProspect()) {
            viewHolder.itemInfoContainer.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (mActionListener != null) {
                        mActionListener.onLongPressed(indexOf((JParticipant) v.getTag()));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Picks the row's buttons, spinner, blink and info banner from the participant state, using
     * the calls found below for direction and answered-by details. States not listed in the switch
     * leave the row as setDefault left it.
     */
    private void updateUserState(ViewHolder viewHolder, JParticipant user) {
        mCallId = InstacApp.getApplication().getVcManager().getLastCallId();
        JCall videoCall = null;
        JCall chatCall = null;
        JCall activeCall = null;

        // videoCall is the first video call not yet ended. An exception while reading one call is
        // logged, and the scan moves on to the next.
        for (int i = 0; i < user.videoCalls().size(); i++) {
            try {
                JCall call = user.videoCalls().get(i);
                if (!call.callState().equals(JCall.CallState.CallStateEnded)) {
                    videoCall = call;
                    break;
                }
            } catch (Exception e) {
                Logger.e("Video call error %s", Log.getStackTraceString(e));
            }
        }
        // chatCall is the first ringing chat call, and the scan stops there. activeCall is the
        // last accepted chat call seen before that: for accepted A, accepted B, ringing C,
        // accepted D, activeCall is B and chatCall is C.
        for (int i = 0; i < user.chatCalls().size(); i++) {
            JCall call = user.chatCalls().get(i);
            if (call.callState() == JCall.CallState.CallStateRinging) {
                chatCall = call;
                break;
            } else if (call.callState().equals(JCall.CallState.CallStateAccepted)) {
                activeCall = call;
            }
        }

        switch (user.getState()) {
            case StateCallRinging:
                createBlinkAnimationForView(user.getId(), viewHolder.itemInfoContainer);
                // Hang-up and spinner appear only for an outgoing video call placed from this
                // device; other ringing rows only blink.
                if (videoCall != null
                        && videoCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing
                        && videoCall.isConnectedToThisDevice()) {
                    viewHolder.txtHangUp.setVisibility(View.VISIBLE);
                    viewHolder.ongoingProgress.setVisibility(View.VISIBLE);
                }
                break;
            // Offers the Take button and replaces the container click with a pickup that fires
            // only when the participant has video calls.
            case StateCallInProgressByOtherMe:
                stopAnimation(user.getId(), viewHolder.itemInfoContainer);
                viewHolder.txtTake.setVisibility(View.VISIBLE);
                viewHolder.itemInfoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JParticipant user = (JParticipant) v.getTag();
                        Logger.logD("Pickup call: " + user.getId());
                        if (user.videoCalls().size() > 0) {
                            mActionListener.onPickUpCall(user);
                        }
                    }
                });
                setHolderInfo(viewHolder, R.drawable.chat_gradient, R.string.info_call_another_device);
                break;
            case StateCallInProgressBySomeoneElse:
                stopAnimation(user.getId(), viewHolder.itemInfoContainer);
                viewHolder.txtCall.setVisibility(View.GONE);
                // Falls back to the peer name when there is no call or its answerer is missing.
                String answeredByUserVideoCall = getAnsweredByUser(videoCall, user);

                setHolderInfo(viewHolder, R.drawable.chat_gradient, String.format(
                        mContext.getString(R.string.info_call_answered_by), answeredByUserVideoCall));
                break;
            case StateCallInProgress:
                stopAnimation(user.getId(), viewHolder.itemInfoContainer);
                viewHolder.txtCallEnd.setVisibility(View.VISIBLE);
                setHolderInfo(viewHolder, R.drawable.in_progress_gradient, R.string.info_call);
                renderUnreadMessages(user, viewHolder);
                break;
            // The container click goes to onContainerChatRinging. An incoming ring shows the chat
            // button, an outgoing one shows spinner and hang-up, and the call button is shown in
            // either case.
            case StateChatRinging:
                createBlinkAnimationForView(user.getId(), viewHolder.itemInfoContainer);
                viewHolder.itemInfoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onContainerChatRinging(v);
                    }
                });
                if (chatCall != null) {
                    if(chatCall.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
                        setHolderInfo(viewHolder, R.drawable.info_gradient, R.string.info_chat);
                        viewHolder.txtChat.setVisibility(View.VISIBLE);
                    } else if (chatCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
                        viewHolder.ongoingProgress.setVisibility(View.VISIBLE);
                        viewHolder.txtHangUp.setVisibility(View.VISIBLE);
                        setHolderInfo(viewHolder, R.drawable.chat_gradient, R.string.info_waiting_for_call);
                    }
                }

                viewHolder.txtCall.setVisibility(View.VISIBLE);
                renderUnreadMessages(user, viewHolder);
                break;
            case StateChatInProgressByOtherMe:
                renderInitialState(user, viewHolder);
                setHolderInfo(viewHolder, R.drawable.chat_gradient, R.string.info_chat_another_device);
                break;
            case StateChatInProgress:
                renderInitialState(user, viewHolder);
                setHolderInfo(viewHolder, R.drawable.in_progress_gradient, R.string.info_chat_in_progress);
                break;
            case StateChatInProgressBySomeoneElse:
                renderInitialState(user, viewHolder);
                String answeredByUserActiveCall = getAnsweredByUser(activeCall, user);
                setHolderInfo(viewHolder, R.drawable.chat_gradient, String.format(
                        mContext.getString(R.string.info_being_helped_by), answeredByUserActiveCall));
                break;

            // Returning participants blink and get the returning banner; others get the initial
            // call button and badge.
            case StateIdle:
            case StateActivated:
                if (user.isReturning()) {
                    createBlinkAnimationForView(user.getId(), viewHolder.itemInfoContainer);
                    viewHolder.txtCall.setVisibility(View.VISIBLE);
                    renderUnreadMessages(user, viewHolder);
                    setHolderInfo(viewHolder, R.drawable.chat_gradient, R.string.info_returning_customer);
                } else {
                    renderInitialState(user, viewHolder);
                }
                break;
            case StateInactive:
                updateInactiveUser(viewHolder, user);
                break;
            // Initial state plus a banner naming the peer.
            case StateCallRingingBySomeoneElse:
            case StateChatRingingBySomeoneElse:
                renderInitialState(user, viewHolder);
                setHolderInfo(viewHolder, R.drawable.chat_gradient, String.format(
                        mContext.getString(R.string.info_contacted_from), user.peerName()));
                break;
        }
    }

    /**
     * An outgoing ring, or no ringing chat call at all, opens the chat screen on the BaseActivity
     * directly. An incoming ring is accepted through the listener.
     */
    private void onContainerChatRinging(View v) {
        JParticipant user = (JParticipant) v.getTag();
        if (user != null) {
            JCall chatCall = null;
            for (int i = 0; i < user.chatCalls().size(); i++) {
                JCall call = user.chatCalls().get(i);
                if (call.callState() == JCall.CallState.CallStateRinging) {
                    chatCall = call;
                    break;
                }
            }

            if (chatCall == null || chatCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
                ((BaseActivity) mContext).showChatFragmentWithVisitor(user);
            } else {
                mActionListener.onAcceptMessage(user);
            }
        }
    }

    /**
     * Name for the answered-by banners. If answeredByUser equals the participant's peerEmail
     * ignoring case, the peer name is shown instead. A different non-empty value is shown as is,
     * and a null call or empty value also gives the peer name.
     */
    private String getAnsweredByUser(JCall call, JParticipant user) {
        String answeredByUser = "";
        if (call != null) {
            answeredByUser = call.answeredByUser();
        }
        if (answeredByUser != null && answeredByUser.length() != 0) {
            if (user.peerEmail().equalsIgnoreCase(answeredByUser)) {
                answeredByUser = user.peerName();
            }
        } else {
            answeredByUser = user.peerName();
        }
        return answeredByUser;
    }

    /**
     * Runs after the capability filter and can only hide the call button.
     */
    private void setChatOnlyMode(ViewHolder viewHolder) {
        if (isChatOnly) {
            viewHolder.txtCall.setVisibility(View.GONE);
        }
    }

    /**
     * Only hides: a visible call button goes when the participant is not video-capable, and a
     * visible chat button when not chat-capable. Hidden buttons stay hidden.
     */
    private void setBtnsVisibilityByCapability(ViewHolder viewHolder, JParticipant user) {
        if (viewHolder != null && user != null) {

            Logger.i("Capable: name: %s video: %s Visibility: %s chat: %s Visibility: %s",
                    user.name(), user.videoCapable(), viewHolder.txtCall.getVisibility(),
                    user.chatCapable(), viewHolder.txtChat.getVisibility());

            if (viewHolder.txtCall.getVisibility() == View.VISIBLE
                    && !user.videoCapable()) {
                viewHolder.txtCall.setVisibility(View.GONE);
            }
            if (viewHolder.txtChat.getVisibility() == View.VISIBLE
                    && !user.chatCapable()) {
                viewHolder.txtChat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills two slots. The email slot shows the email, or else the os/browser text with its label
     * hidden. The phone slot shows the phone, or else the os/browser text only if the email slot
     * did not take it. E.g. no email and no phone leaves the phone slot blank.
     */
    private void setHolderEmailPhoneOS(ViewHolder holder, JParticipant participant) {
        boolean callerEmailBoolean = false;
        String osBrowser = getOsBrowserName(participant);

        if (!TextUtils.isEmpty(participant.email())) {
            holder.callerEmail.setText(participant.email());
            holder.callerEmailLabel.setVisibility(View.VISIBLE);
        } else {
            holder.callerEmailLabel.setVisibility(View.GONE);
            holder.callerEmail.setText(osBrowser);
            callerEmailBoolean = true;
        }

        if (!TextUtils.isEmpty(participant.telephone())) {
            holder.callerPhone.setText(participant.telephone());
            holder.callerPhoneLabel.setVisibility(View.VISIBLE);
        } else {
            holder.callerPhoneLabel.setVisibility(View.GONE);
            if (!callerEmailBoolean) {
                holder.callerPhone.setText(osBrowser);
            } else {
                holder.callerPhone.setText("");
            }
        }
    }

    /**
     * Joins with ", " only when both parts are non-empty. Otherwise plain concatenation yields the
     * one present part or an empty string. Both values must be non-null, since isEmpty is called
     * on them.
     */
    private String getOsBrowserName(JParticipant participant) {
        String osBrowser;
        String os = participant.osName();
        String browser = participant.browserName();
        if (!os.isEmpty() && !browser.isEmpty()) {
            osBrowser = os + ", " + browser;
        } else {
            osBrowser = os + browser;
        }
        return osBrowser;
    }

    /**
     * Baseline shared by several states: no blink, call button visible, unread badge updated.
     */
    private void renderInitialState(final JParticipant user, ViewHolder viewHolder) {
        stopAnimation(user.getId(), viewHolder.itemInfoContainer);
        viewHolder.txtCall.setVisibility(View.VISIBLE);
        renderUnreadMessages(user, viewHolder);
    }

    /**
     * The badge shows when the unread flag is set or the count is positive. The text caps at 99,
     * so 150 reads "99+" and 7 reads "7"; with the flag set and a count of 0 it shows "0". Unread
     * participants get a bold name.
     */
    private void renderUnreadMessages(final JParticipant visitor, final ViewHolder viewHolder) {

        boolean hasUnreadChatMessages = JFacade.getInstance().getRTCManager().hasParticipantUnreadChatMessages(visitor.getId());
        long unreadChatMessagesCount = JFacade.getInstance().getRTCManager().unreadParticipantChatMessagesCount(visitor.getId());

        Logger.i("hasUnreadChatMessages: %s, unreadChatMessagesCount: %s", hasUnreadChatMessages, unreadChatMessagesCount);

        final boolean isUnread = hasUnreadChatMessages || unreadChatMessagesCount > 0;

        viewHolder.chatBadge.setVisibility(isUnread ? View.VISIBLE : View.GONE);
        viewHolder.chatBadge.setText("" + (unreadChatMessagesCount > 99 ? "99+" : unreadChatMessagesCount));
        viewHolder.callerName.setTypeface(null, isUnread ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Resolves the string resource, then delegates to the text overload.
     */
    private void setHolderInfo(ViewHolder viewHolder, int drawableId, int stringResourceId) {
        setHolderInfo(viewHolder, drawableId, mContext.getString(stringResourceId));
    }

    /**
     * Shows the banner with the given gradient and text; setDefault hides it again on the next
     * bind.
     */
    private void setHolderInfo(ViewHolder viewHolder, int drawableId, String text) {
        viewHolder.txtInfo.setVisibility(View.VISIBLE);
        viewHolder.txtInfo.setBackgroundResource(drawableId);
        viewHolder.txtInfo.setText(text);
    }

    /**
     * Clearing the listener flag keeps the blink from restarting at its end. The view's animation
     * and, on API 14 and up, any property animation are cancelled too. Map entries stay, so later
     * binds still find and reattach the stored animation.
     */
    private void stopAnimation(String userId, View viewToAnimate) {
        if (mAnimationsMap.get(userId) != null) {
            mAnimationListenersMap.get(userId).setShouldContinue(false);
        }

        viewToAnimate.clearAnimation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewToAnimate.animate().cancel();
        }
    }

    /**
     * Creates and runs fade animation
     *
     * @param userId Users uuid
     */
    private void createFadeAnimationForView(String userId, View viewToAnimate) {
        // fillAfter keeps the faded end state. The listener's flag stays false, so the fade is not
        // restarted.
        Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
        fadeOut.setFillAfter(true);
        viewToAnimate.startAnimation(fadeOut);

        AnimationControllerListener animationListener = new AnimationControllerListener();
        fadeOut.setAnimationListener(animationListener);

        mAnimationsMap.put(userId, fadeOut);
        mAnimationListenersMap.put(userId, animationListener);
    }

    /**
     * Creates and runs blink animation
     *
     * @param userId Users uuid
     */
    private void createBlinkAnimationForView(String userId, View viewToAnimate) {
        // Replaces any stored animation and listener for this id. The true flag keeps the blink
        // restarting until stopAnimation clears it.
        Animation blinkAnimation = AnimationUtils.loadAnimation(mContext, R.anim.blink_animation);
        AnimationControllerListener animationListener = new AnimationControllerListener();
        animationListener.setShouldContinue(true);
        blinkAnimation.setAnimationListener(animationListener);
        mAnimationsMap.put(userId, blinkAnimation);
        mAnimationListenersMap.put(userId, animationListener);
        viewToAnimate.startAnimation(blinkAnimation);
    }

    /**
     * updateUserState overwrites this value on the next online bind.
     */
    public void setNewOutgoingCallId(String callId) {
        mCallId = callId;
    }

    public void setActionListener(OngoingCallRecyclerAdapterListener actionListener) {
        mActionListener = actionListener;
    }

    @Override
    public int getItemCount() {
        // Total positions: headers, then participants, then footers.
        return headers.size() + getUsersCount() + footers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        // Participant rows inflate the ongoing_call layout. Every other view type gets a holder
        // around a new blank spacer view.
        if (viewType == TYPE_ITEM) {
            // Inflate the item view
            View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.ongoing_call, null, false);
            holder = new OngoingCallRecyclerAdapter.ViewHolder(itemLayoutView);
        } else {
            holder = new HeaderFooterViewHolder(getFooterView(viewGroup.getContext()));
        }
        return holder;
    }

    /**
     * Blank view as wide as its parent and footer_height tall.
     */
    public static View getFooterView(Context context) {
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.footer_height)));
        return view;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int listPosition) {
        // Only participant positions are bound; header and footer holders keep their spacer. The
        // header count is subtracted to get the participant index, so with 2 headers, position 2
        // binds participant 0.
        if (listPosition >= headers.size() && listPosition < headers.size() + getUsersCount()) {

            setDefault((ViewHolder) viewHolder);
            final int floorType = (int) JFacade.getInstance().getRTCManager().getFloorFeatures();
            // Offline rendering applies when the application is a prospect and the floor has no
            // features; otherwise the row is rendered online.
            if (InstacApp.getApplication().isProspect() && FloorFeatures.hasNone(floorType)) {
                renderOffline((ViewHolder) viewHolder, (listPosition - headers.size()));
            } else {
                renderOnline((ViewHolder) viewHolder, (listPosition - headers.size()));
            }
        }
    }

    public int getUsersCount() {
        // Zero while there is no result object; the long count is narrowed to int.
        return mCurrentActiveUsers == null ? 0 : (int) mCurrentActiveUsers.getItemsCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With 1 header and 3 participants, position 0 is TYPE_HEADER, 1 to 3 are TYPE_ITEM, and 4
        // onward is TYPE_FOOTER.
        return position < headers.size() ? TYPE_HEADER : position >= headers.size()
                + getUsersCount() ? TYPE_FOOTER : TYPE_ITEM;
    }

    public void addHeader(View header) {
        // The same view is not added twice, and the insert is reported at the new last header
        // position.
        if (!headers.contains(header)) {
            headers.add(header);
            notifyItemInserted(headers.size() - 1);
        }
    }

    public void removeHeader(View header) {
        if (headers.contains(header)) {
            // Notified before removal because the index is read from the list while the header is
            // still in it.
            notifyItemRemoved(headers.indexOf(header));
            headers.remove(header);
        }
    }

    public void addFooter(View footer) {
        if (!footers.contains(footer)) {
            footers.add(footer);
            // The new footer takes the last position, which is getItemCount() - 1 after adding it.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeFooter(View footer) {
        if (footers.contains(footer)) {
            // The position is headers plus participants plus the footer's index, read before
            // removal.
            notifyItemRemoved(headers.size() + getUsersCount() + footers.indexOf(footer));
            footers.remove(footer);
        }
    }

    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {

        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setChatOnly(boolean chatOnly) {
        // Takes effect at the next bind; no change is notified here.
        isChatOnly = chatOnly;
    }
}
