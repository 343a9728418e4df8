/*
 * Shows a chat screen for one participant, whose id comes from the fragment arguments and is
 * resolved through JFacade's RTC manager. The lifecycle methods wire the views and the popup menu.
 * onResponse receives SDK events and routes them to helpers that update the input box, the header,
 * the transfer banner and the popup actions. History is paged: reaching the top of the list calls
 * getNextMessages, and a later ActionDidRetrieveMessagesForVisitor event compares message counts
 * to either rebuild the adapter through reloadMessageHistory or retry up to RETRY_COUNT times.
 * Many UI changes are posted to the main looper, and the paths share mVisitor, mCall, mAdapter,
 * mIsLoading, mItemCount and mScrollToBottom.
 */
package com.velrebex.core.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrebex.core.interfaces.BaseCallInterface;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JCall.CallState;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.ui.adapter.ChatAdapter;
import com.velrebex.core.util.AvatarUtil;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.R;

/**
 * The hosting context is expected to implement InChatInterface. The fragment is also the
 * TextWatcher of the message box, so typing toggles the send button.
 */
public class ChatFragment extends BaseFragment implements TextWatcher {

    /**
     * Limit on how many times a page is re-requested when the message count does not change (see
     * onActionDidRetrieveMessagesForVisitor).
     */
    private static final int RETRY_COUNT = 10;
    /**
     * Result code, as extracted by ErrorCodeUtil.getCode from callParticipantWithChat, that makes
     * sendMessage fall back to sendChatMessageToParticipantWithId.
     */
    private static final int HAS_CHAT_CALL = 4014;
    /**
     * Both offsets are in dp and are multiplied by the display density before use. At density 2.0,
     * 30 becomes a 60 px scroll offset and 70 a 140 px toast offset.
     */
    private static final int SCROLL_OFFSET_TOP = 30;
    private static final int TOAST_OFFSET_TOP = 70;

    /**
     * Stores the participant id under "open_chat_for_user_id", the key that manageBundleArguments
     * reads back in onActivityCreated.
     */
    public static ChatFragment newInstance(String partId) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("open_chat_for_user_id", partId);
        fragment.setArguments(args);
        return fragment;
    }

    private ImageView mVisitorImage;
    private View mVisitorAvatar;
    private View mVisitorStatus;
    private TextView mVisitorName;
    private TextView mVisitorState;
    private TextView mSendButton;
    /**
     * Set when getNextMessagesForParticipant reports a pending page (state 1) and cleared by
     * resetLoading. While it is set, reaching the top shows the toast instead of sending another
     * request, and unchanged page responses may be retried.
     */
    private boolean mIsLoading;
    private EditText mChatMessageEdit;
    private JParticipant mVisitor;
    /**
     * The chat call this screen treats as current. setVisitor, ActionChatAccepted and
     * ActionOutgoingChatRequest set it. initInactiveUi, setAccepted, the transfer checks and
     * showRequestAction read it. Null means no call, which enables the input with the start-chat
     * hint.
     */
    private JCall mCall;
    private ChatAdapter mAdapter;
    private RecyclerView mChatList;
    private LinearLayoutManager mLayoutManager;
    private InChatInterface mInChat;
    /**
     * Built once per view in initPopupMenu. The show* helpers toggle item visibility on
     * mActionsMenu, and showPopup refreshes the items just before the helper displays them.
     */
    private MenuPopupHelper mActionMenuHelper;
    private Menu mActionsMenu;
    /**
     * Set in initInChat from the account info. When true, the call action is hidden and makeCall
     * returns at once.
     */
    private boolean isChatOnly = false;
    /**
     * Null until onActivityCreated fills the box with the default greeting. setVisitor sets it to
     * an empty string when the participant has an accepted chat on another device, and the null
     * test in onActivityCreated then skips the greeting.
     */
    private String msg_default = null;
    /**
     * Adapter item count captured in getNextMessages before a page is requested. It tells whether
     * a response added messages, and reloadMessageHistory uses it to keep the reading position.
     */
    private int mItemCount = 0;
    /**
     * A single toast reused by showToast, the failure handler and onScrollCalled, so its text can
     * be swapped and onPause can cancel it.
     */
    private Toast mToast;
    private View mTransferStateContainer;
    private TextView mTransferState;
    /**
     * Kept so that ActionDidUpdateEndPoints can refresh an open transfer dialog.
     */
    private TransferDialog mTransferDialog;
    private TextView mTransferCancel;
    /**
     * Chooses where reloadMessageHistory lands: true jumps to the newest message, false restores
     * the position the reader had before a page loaded by scrolling up.
     */
    private boolean mScrollToBottom;
    /**
     * Counts responses in a row that did not change the message count. It is reset by
     * resetLoading.
     */
    private int mRetryCount = 0;
    /**
     * Refreshed on every scroll and added into the restore position in reloadMessageHistory.
     */
    private int mFirstCompletelyVisibleItemPosition;

    //region override Fragment

    @Override
    public void onAttach(Context context) {
        // mInChat is kept only when the context implements InChatInterface. onResume, onPause and
        // many helpers call it directly, so hosts are expected to implement the interface.
        super.onAttach(context);
        if (context instanceof InChatInterface) {
            mInChat = (InChatInterface) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.chat_layout, container, false);
        // Created here with the load-more text and pinned to the top edge, TOAST_OFFSET_TOP dp
        // down. Later calls replace its text.
        mToast = Toast.makeText(view.getContext(), getString(R.string.chat_history_load_more), Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.TOP, 0, (int) (TOAST_OFFSET_TOP * getResources().getDisplayMetrics().density));
        mVisitorState = (TextView) view.findViewById(R.id.visitorState);

        mTransferStateContainer = view.findViewById(R.id.transferStateContainer);
        // The transfer banner starts hidden. showTransferState reveals it when a transfer call on
        // this device has a message to show.
        mTransferStateContainer.setVisibility(View.GONE);
        mTransferState = (TextView) view.findViewById(R.id.transferState);
        mTransferCancel = (TextView) view.findViewById(R.id.transferCancel);
        mTransferCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel does something only while the visitor still has a transfer call.
                if (mVisitor != null && mVisitor.getTransferCall() != null) {
                    JFacade.getInstance().getRTCManager().cancelTransferCall(mVisitor);
                }
            }
        });
        mChatList = (RecyclerView) view.findViewById(R.id.chatList);
        mChatList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom coordinate means the list got shorter, so the view jumps to the
                // newest message to keep it in sight.
                if (bottom < oldBottom) {
                    scrollToBottom();
                }
            }
        });
        mLayoutManager = new LinearLayoutManager(view.getContext());
        // stackFromEnd makes a short history sit at the bottom of the list, next to the input.
        mLayoutManager.setStackFromEnd(true);
        mChatList.setLayoutManager(mLayoutManager);

        mSendButton = (TextView) view.findViewById(R.id.chatMessageSendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If another user is ringing or chatting with this participant, a confirmation
                // dialog comes before sending. Otherwise the message goes out at once.
                if (isParticipantEngaged())
                    warnBeforeSendMessage();
                else
                    sendMessage();
            }
        });
        mChatMessageEdit = (EditText) view.findViewById(R.id.chatMessageEdit);
        mChatMessageEdit.addTextChangedListener(this);
        mChatMessageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME send key takes the same path as the send button. Returning true consumes
                // the action; other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (isParticipantEngaged())
                        warnBeforeSendMessage();
                    else
                        sendMessage();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        View btnMore = view.findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        // The popup is built before any state update, so the show* helpers called later from
        // onResume and onResponse have a menu to toggle.
        initPopupMenu(btnMore);
        mVisitorName = (TextView) view.findViewById(R.id.visitorName);
        // mVisitorAvatar and mVisitorImage both look up R.id.visitorImage, so they resolve to the
        // same view.
        mVisitorAvatar = view.findViewById(R.id.visitorImage);
        mVisitorImage = (ImageView) view.findViewById(R.id.visitorImage);
        mVisitorStatus = view.findViewById(R.id.visitorStatus);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
        mInChat.stopNavigationDrawer();

        // Marks this participant as the active chat person and clears their unread count. onPause
        // undoes both.
        if (mVisitor != null) {
            mInChat.getVCM().setActiveChatPerson(mVisitor.getId());
        }
        if (mVisitor != null) {
            JFacade.getInstance().getRTCManager().resetParticipantUnreadChatMessages(mVisitor.getId());
        }

        // initInactiveUi runs first, so the input is already disabled for an inactive visitor, and
        // the keyboard opens only for an active one.
        initInactiveUi();
        if (mChatMessageEdit != null && mVisitor != null && !mVisitor.isInactive())
            Util.showKeyboard(mChatMessageEdit);
        setAccepted();
        updateVisitorState(mVisitor);
        updateTransferState(mVisitor);

        // While NetworkManager reports that the connection is resuming, history is not loaded. The
        // load-more toast shows instead, and the list is detached unless the adapter holds exactly
        // one item; mItemCount drops to 0 so the next count comparison treats every message as
        // new. The flag is set after initMessageHistory, but the reload it posts reads the flag
        // later, so the flag still applies to this load.
        if (!NetworkManager.getInstance().isConnectionResuming()) {
            initMessageHistory();
            mScrollToBottom = true;
        } else {
            mToast.show();
            if (mAdapter != null && (mAdapter.getItemCount() != 1)) {
                mChatList.setAdapter(null);
                mItemCount = 0;
            }
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: clears unread messages again, restores the drawer, clears the active
        // chat person, and drops the keyboard, popup and toast before the fragment leaves the
        // screen.
        if (mVisitor != null) {
            JFacade.getInstance().getRTCManager().resetParticipantUnreadChatMessages(mVisitor.getId());
        }
        mInChat.restoreNavigationDrawer();

        mInChat.getVCM().setActiveChatPerson(null);
        if (mChatMessageEdit != null)
            Util.hideKeyboard(mChatMessageEdit);
        if (mActionMenuHelper != null)
            mActionMenuHelper.dismiss();
        if (mToast != null) {
            mToast.cancel();
        }
        super.onPause();
    }

    //endregion override Fragment

    //region private UI

    private void initInChat() {
        // Called from onActivityCreated after manageBundleArguments, so mVisitor is already set,
        // or still null, when the adapter, header name, avatar and status are filled in.
        initChatAdapter();

        mChatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The position is saved on every scroll for reloadMessageHistory. Loading starts
                // when scrolling up (dy negative) with item 0 fully visible.
                mFirstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                if ((dy < 0 && mFirstCompletelyVisibleItemPosition == 0)) {
                    Logger.i("onScrolled");
                    onScrollCalled();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Also fires when a drag or fling ends with item 0 fully visible, so both
                // callbacks can fire for one gesture. The mIsLoading check in onScrollCalled can
                // turn the second into just a toast.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    Logger.i("onScrollStateChanged");
                    onScrollCalled();
                }
            }
        });

        // isChatOnly becomes true for an account that can chat but not do video. It stays false
        // when the account info is not available.
        if (JFacade.getInstance() != null && JFacade.getInstance().getRestManager() != null && JFacade.getInstance().getRestManager().getAccountInfo() != null) {
            isChatOnly = JFacade.getInstance().getRestManager().getAccountInfo().isChatCapable() && !JFacade.getInstance().getRestManager().getAccountInfo().isVideoCapable();
        }
        mVisitorName.setText(mVisitor == null ? "" : mVisitor.name());
        updateAvatarView();
        updateStatus(true);
    }

    /**
     * A request already in flight only shows the load-more toast. Otherwise the next page is
     * requested, and mScrollToBottom is cleared so the reload keeps the reader near the older
     * messages.
     */
    private void onScrollCalled() {
        if (mIsLoading) {
            mToast.show();
        } else {
            mScrollToBottom = false;
            getNextMessages();
        }
    }

    /**
     * This method is part of UIThead
     */
    private void reloadMessageHistory() {
        // Returns early once the fragment is detached, since getResources needs an attached
        // fragment. Otherwise it posts a fresh adapter, positions the list, ends loading and
        // cancels the toast.
        Logger.i("reloadMessageHistory");
        if (!isAdded()) {
            Logger.i("ChatFragment is added to activity:" + isAdded());
            return;
        }
        initChatAdapter();

        if (mScrollToBottom) {
            scrollToBottom();
        } else {
            // Keeps the reader's place after a page. With mAdapter reporting 40 items, mItemCount
            // 20 captured before the request and first visible position 0, the list scrolls to 40
            // - 20 + 0 + 1 = 21, placed SCROLL_OFFSET_TOP dp below the top.
            mLayoutManager.scrollToPositionWithOffset(mAdapter.getItemCount() - mItemCount + mFirstCompletelyVisibleItemPosition + 1, (int) (SCROLL_OFFSET_TOP * getResources().getDisplayMetrics().density));
        }

        // The loading cycle ends here, so retries start from zero for the next page.
        resetLoading();

        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * PopupMenu is used to inflate R.menu.action_buttons and to hold the click listener. Display
     * goes through MenuPopupHelper so icons are forced to show, and the cast requires the menu to
     * be a MenuBuilder.
     */
    private void initPopupMenu(final View view) {
        // inflating popup with menu
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        mActionsMenu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.action_buttons, mActionsMenu);

        // setting on click listener to the popup menu items
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps the three action ids to makeCall, showTransferDialog and
                // requestInformation. Any other id returns false, leaving it unhandled.
                int id = item.getItemId();
                boolean result = true;
                if (id == R.id.action_call) {
                    makeCall();
                } else if (id == R.id.action_transfer) {
                    showTransferDialog();
                } else if (id == R.id.action_request) {
                    requestInformation();
                } else {
                    result = false;
                }
                return result;
            }
        });
        mActionMenuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) mActionsMenu, view);
        mActionMenuHelper.setForceShowIcon(true);
    }

    /**
     * Prospects see no avatar. Otherwise the view is made visible and loadAvatar fills it.
     */
    private void updateAvatarView() {
        if (mInChat.isProspect()) {
            mVisitorAvatar.setVisibility(View.GONE);
            mVisitorImage.setVisibility(View.GONE);
        } else {
            mVisitorAvatar.setVisibility(View.VISIBLE);
            mVisitorImage.setVisibility(View.VISIBLE);
            loadAvatar();
        }
    }

    /**
     * A non-empty avatar value is loaded through AvatarUtil. A null or empty one calls
     * cancelLoadAvatar on the view and then sets the no_avatar drawable.
     */
    private void loadAvatar() {
        if (mVisitor != null && mVisitor.avatar() != null && mVisitor.avatar().length() > 0) {
            AvatarUtil.loadAvatar(mVisitorImage, mVisitor.avatar());
        } else {
            AvatarUtil.cancelLoadAvatar(mVisitorImage);
            mVisitorImage.setImageResource(R.drawable.no_avatar);
        }
    }

    /**
     * The status dot is hidden for prospects. Otherwise isOnline picks the online or offline
     * drawable.
     */
    private void updateStatus(boolean isOnline) {
        if (mInChat.isProspect()) {
            mVisitorStatus.setVisibility(View.GONE);
        } else {
            mVisitorStatus.setVisibility(View.VISIBLE);

            if (isOnline) {
                mVisitorStatus.setBackgroundResource(R.drawable.status_online);
            } else {
                mVisitorStatus.setBackgroundResource(R.drawable.status_offline);
            }
        }
    }

    /**
     * The text is trimmed, so whitespace-only input sends nothing, even though afterTextChanged
     * enabled the button.
     */
    private void sendMessage() {
        String message = mChatMessageEdit.getText().toString().trim();
        if (mChatMessageEdit == null || message.length() < 1)
            return;

        // First tries to open a chat that carries the message. A HAS_CHAT_CALL code sends it on
        // the existing chat instead, and that second result replaces checkError.
        int checkError = JFacade.getInstance().getRTCManager().callParticipantWithChat(mVisitor.getId(), message);
        Logger.i("callParticipantWithChat: %s, checkError: %s, getCode: %s", checkError, ErrorCodeUtil.checkError(checkError), ErrorCodeUtil.getCode(checkError));
        //if call already exists
        if (ErrorCodeUtil.getCode(checkError) == HAS_CHAT_CALL) {
            checkError = JFacade.getInstance().getRTCManager().sendChatMessageToParticipantWithId(mVisitor.getId(), message);
        }

        // A zero result clears the box. Any other result is logged, and initInactiveUi is posted
        // so the input reflects the participant's current state.
        if (checkError == 0) {
            mChatMessageEdit.setText("");
        } else {
            Logger.d("Could not send chat message (%s)", checkError);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initInactiveUi();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are resolved before initInChat so the adapter and header see the participant.
        manageBundleArguments();
        initInChat();

        Util.showKeyboard(mChatMessageEdit);

        // The default greeting goes in only for a non-prospect with no current call, and only
        // while msg_default is null, with the cursor placed at its end.
        if (msg_default == null && mCall == null && !mInChat.isProspect()) {
            msg_default = getString(R.string.chat_msg_default);
            mChatMessageEdit.setText(msg_default);
            mChatMessageEdit.setSelection(msg_default.length());
            mChatMessageEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping while the box still holds the greeting replaces its first character
                    // with itself, which keeps the text the same, then selects all so the next
                    // keystroke overwrites the greeting.
                    if (mChatMessageEdit.getText().toString().equals(msg_default)) {
                        mChatMessageEdit.requestFocus();

                        Editable editText = mChatMessageEdit.getText();
                        if (editText.length() > 0) {
                            editText.replace(0, 1, editText.subSequence(0, 1), 0, 1);
                            mChatMessageEdit.selectAll();
                        }
                    }
                }
            });
        }
    }

    private void manageBundleArguments() {
        // Missing arguments, or a null or empty id, leave mVisitor unset. The participant is
        // applied only if the RTC manager knows it and its chatCalls list is not null.
        Bundle args = getArguments();

        if (args == null) {
            return;
        }

        String partId = args.getString("open_chat_for_user_id");
        if (partId == null || partId.isEmpty()) {
            return;
        }

        JParticipant part = JFacade.getInstance().getRTCManager().participantWithId(partId);
        if (part != null && part.chatCalls() != null) {
            setVisitor(part);
        }

    }

    //endregion private UI

    //region public UI

    @Override
    public boolean onBackPressed() {
        // Returns true and removes nothing when detached from an activity. Otherwise it asks the
        // host to remove this chat, hides the keyboard and returns false. initInactiveUi with no
        // visitor and ActionCallPickedupByOther also route through here.
        boolean shouldLock;
        if (getActivity() == null)
            shouldLock = true;
        else {
            // removing chat fragment
            mInChat.removeChatFragment(mVisitor);
            Util.hideKeyboard(mChatMessageEdit);
            shouldLock = false;
        }

        return shouldLock;
    }

    //endregion public UI

    private void scrollToBottom() {
        // stopScroll ends any ongoing scroll before the jump. The jump is posted so it runs after
        // pending layout and adapter changes, and an empty adapter is skipped because count - 1
        // would be -1.
        if (mChatList != null) {
            mChatList.stopScroll();
            mChatList.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && mAdapter.getItemCount() > 0) {
                        mChatList.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    //region SDK Callback

    @Override
    public void onResponse(String requestId, final JRTCEvent response) {
        // Events are dropped once the activity is gone or finishing. Otherwise the action picks a
        // branch, and UI work inside a branch is posted to the main looper.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (response.getAction() == JRTCEvent.Action.ActionChatEnded) {
            // A chat end matters only when its identifier matches the current call. Then the input
            // state and the adapter flags are refreshed.
            if (mCall != null && response.getCallArgs().identifier().equals(mCall.callId())) {
                new Handler(getActivity().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        initInactiveUi();
                        setAccepted();
                    }
                });
            }
        } else if (response.getAction() == JRTCEvent.Action.ActionCallEnded) {
            // A finished call can change hasActiveVideoCall and the participant state, so the call
            // action is recomputed.
            updateVideoButton();
        } else if (response.getAction() == JRTCEvent.Action.ActionDidReceiveChatMessage) {
            if (getActivity() != null && response.getParticipant() != null) {
                // A message from this participant scrolls the list to the bottom. A message from
                // anyone else raises a notification with the new_message text.
                if (response.getParticipant().getId().equalsIgnoreCase(mVisitor.getId())) {
                    new Handler(getActivity().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom();
                        }
                    });
                } else {
                    mInChat.sendNotification(getResources().getString(R.string.new_message));
                }
            }
        } else if (response.getAction() == JRTCEvent.Action.ActionVisitorDidBecomeInactive) {
            if (response.getParticipant() == null)
                return;
            // Only this participant becoming inactive matters. initInactiveUi then disables the
            // input and shows the offline status.
            String guid = response.getParticipant().getId();
            if (guid.equalsIgnoreCase(mVisitor.getId())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        initInactiveUi();
                    }
                });
            }
        } else if (response.getAction() == JRTCEvent.Action.ActionChatAccepted) {
            // Each missing piece returns early. The accepted call's participantId, or its
            // visitorId when that is null, must match mVisitor ignoring case.
            if (response.getCallArgs() == null)
                return;

            if (mVisitor == null) {
                return;
            }

            String callId = response.getCallArgs().identifier();
            if (callId == null)
                return;

            JCall call = JFacade.getInstance().getRTCManager().getCall(callId);

            if (call == null) {
                return;
            }

            // Check current visitor
            String visitorId = call.participantId();
            if (visitorId == null) {
                visitorId = call.visitorId();
            }
            if (visitorId == null)
                return;
            if (!visitorId.equalsIgnoreCase(mVisitor.getId()))
                return;

            // A matching accepted chat rebuilds the adapter and reloads history from the newest
            // message before becoming mCall and refreshing the input.
            resetMessages();

            mCall = call;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initInactiveUi();
                    setAccepted();
                }
            });

            Logger.logI("pii: ActionChatAccepted loginActivity " + mInChat.isProspect() + " req: " + JFacade.getInstance().getRestManager().getVisitorPIIRequirements());
            // For prospects, when the in-call activity is not resumed and
            // getVisitorPIIRequirements is not null, an accepted incoming chat calls openPii with
            // no listener.
            if (getActivity() != null && !(getActivity().isFinishing()) && mInChat.isProspect() && !mInChat.isInCallActivityResumed() && JFacade.getInstance().getRestManager() != null && JFacade.getInstance().getRestManager().getVisitorPIIRequirements() != null) {
                if (call.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
                    Logger.i("pii: ActionChatAccepted Direction: %s", call.callDirection());
                    mInChat.openPii(null, false, false);
                }
            }
        } else if (response.getAction() == JRTCEvent.Action.ActionOutgoingChatRequest) {
            if (response.getCallArgs() == null)
                return;

            String callId = response.getCallArgs().identifier();
            final JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
            if (call == null || mVisitor == null)
                return;

            // mCall takes the call only if it runs on this device. Otherwise mCall is cleared, so
            // initInactiveUi shows the no-call state.
            if (mVisitor.getId().equalsIgnoreCase(call.participantId())) {
                mCall = (call.isConnectedToThisDevice()) ? call : null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing())
                            return;
                        initInactiveUi();
                        setAccepted();
                        updateAvatar();
                    }
                });
            }
        } else if (response.getAction() == JRTCEvent.Action.ActionDidUpdateVisitor) {
            final JParticipant part = response.getParticipant();
            if (part == null)
                return;

            // Only updates for the open participant count. The header state and call action
            // refresh now; the posted block swaps in the updated participant unless the connection
            // is reported resumed, then redraws the input, name and avatar.
            if (mVisitor == null || !mVisitor.getId().equalsIgnoreCase(part.getId()))
                return;

            updateVisitorState(part);
            updateVideoButton();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing())
                        return;

                    if (!NetworkManager.getInstance().isConnectionResumed())
                        setVisitor(part);
                    initInactiveUi();
                    if (mVisitorName != null) {
                        String visitorName = mVisitor == null ? "" : mVisitor.name();
                        try {
                            mVisitorName.setContentDescription(visitorName);
                            mVisitorName.setText(visitorName);
                        } catch (Exception e) {
                            Logger.logE(Log.getStackTraceString(e));
                        }
                    }
                    updateAvatarView();
                }
            });
        } else if (response.getAction() == JRTCEvent.Action.ActionIncomingChatRequest) {
            acceptIncomingChatRequest(response);
        } else if (response.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel) {
            // A newly established channel triggers a history load, which either requests a page or
            // renders what is already stored.
            initMessageHistory();
        } else if (response.getAction() == JRTCEvent.Action.ActionDidUpdateEndPoints) {
            // New endpoints refresh the transfer dialog if one was opened.
            if (mTransferDialog != null)
                mTransferDialog.update();

        } else if (response.getAction() == JRTCEvent.Action.ActionCallTransferDidBegin) {
            // When a transfer begins, the banner is updated and the transfer action is recomputed,
            // since a ringing transfer hides it.
            updateTransferState(mVisitor);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateTransferCallBtn();
                }
            });
        } else if (response.getAction() == JRTCEvent.Action.ActionCallTransferDidFinish) {
            final JParticipant p = response.getParticipant();
            // The banner changes only for this visitor with a transfer call. The transfer action
            // is recomputed either way.
            if (p != null && p.getTransferCall() != null &&
                    mVisitor != null && p.getId().equalsIgnoreCase(mVisitor.getId())) {
                updateTransferState(p);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateTransferCallBtn();
                }
            });
        } else if (response.getAction() == JRTCEvent.Action.ActionCallPickedupByOther) {
            // Another user took the call, so this screen closes itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        } else if (response.getAction() == JRTCEvent.Action.ActionDidSendChatMessage) {
            // nothing to do
        } else if (response.getAction() == JRTCEvent.Action.ActionDidEnqueueChatMessage) {
            // A queued outgoing message scrolls the list so it is visible.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            });
        } else if (response.getAction() == JRTCEvent.Action.ActionDidRetrieveMessagesForVisitor) {
            // An error shows the failure toast and ends loading. While the connection is
            // suspended, loading ends without touching the list. Otherwise the counts are
            // compared.
            if (ErrorCodeUtil.checkError(response.getErrorCode()) != 0) {
                int error = ErrorCodeUtil.getCode(response.getErrorCode());
                String err = response.getErrorDescription();
                Logger.e("ActionDidRetrieveMessagesForVisitor failed code:%d %s", error, err);
                getNextMessagesForParticipantFailed();
            } else {
                if (NetworkManager.getInstance().isConnectionSuspended()) {
                    Logger.i("ActionDidRetrieveMessagesForVisitor isConnectionSuspended:true");
                    resetLoading();
                } else {
                    onActionDidRetrieveMessagesForVisitor(response);
                }
            }
        }
    }
    //endregion SDK Callback

    //region private

    private void resetMessages() {
        // Posts a fresh adapter, then loads history so it lands on the newest message.
        initChatAdapter();

        //show message history from most recent message
        mScrollToBottom = true;
        initMessageHistory();
    }

    private void getNextMessagesForParticipantFailed() {
        // The toast text is posted, but loading state is cleared at once, so the next scroll to
        // the top can request again.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mToast.setText(getString(R.string.chat_history_failed));
                mToast.show();
            }
        });
        resetLoading();
    }

    private void onActionDidRetrieveMessagesForVisitor(JRTCEvent response) {
        JParticipant part = response.getParticipant();
        // Responses for other participants are ignored.
        if (part == null || mVisitor == null || !mVisitor.getId().equalsIgnoreCase(part.getId()))
            return;

        long count = JFacade.getInstance().getRTCManager().getParticipantMessagesCount(part.getId());
        Logger.i("ActionDidRetrieveMessagesForVisitor count:%d, itemCount:%d, isLoading:%s", count, mItemCount, mIsLoading);

        // A count that is not zero and differs from mItemCount means the page changed something,
        // so a reload is posted. For example, mItemCount 20 and count 20 counts as a retry: while
        // mIsLoading holds and mRetryCount is 1 to 10 it asks again, scrolling to the bottom only
        // if count is 0. The 11th unchanged response, or one that arrives when not loading,
        // reports failure.
        if (count != 0 && count != mItemCount) {
            Logger.i("onRetrieveMessages count:%d", count);
            onRetrieveMessages();
        } else {
            mRetryCount++;
            if (mIsLoading && mRetryCount <= RETRY_COUNT) {
                mScrollToBottom = count != 0 ? false : true;
                requestMessages();
            } else
                getNextMessagesForParticipantFailed();
        }
    }

    private void resetLoading() {
        // Ends a paging cycle: clears the retry counter and the loading flag.
        mRetryCount = 0;
        mIsLoading = false;
    }

    private void requestMessages() {
        // Posted so getNextMessages runs on the main thread after the current callback. It is
        // skipped if the activity is gone or the fragment is detached by then.
        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null || getActivity().isFinishing() || !isAdded())
                    return;

                getNextMessages();
            }
        });
    }

    private void onRetrieveMessages() {
        // Does nothing before onCreateView has made the list. Otherwise the reload is posted to
        // the main looper.
        if (mChatList == null)
            return;

        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reloadMessageHistory();
            }
        });
    }

    private void initMessageHistory() {
        // No stored messages means a page is requested and the list lands on the bottom. Otherwise
        // what is already stored is rendered.
        if (mVisitor == null)
            return;

        long count = JFacade.getInstance().getRTCManager().getParticipantMessagesCount(mVisitor.getId());
        Logger.i("initMessageHistory: count:%d", count);

        if (count == 0) {
            mScrollToBottom = true;
            requestMessages();
        } else {
            onRetrieveMessages();
        }
    }

    private void initChatAdapter() {
        // Each call posts a new ChatAdapter built with the prospect flag and the current visitor.
        // Stopping the scroll and clearing the recycled view pool before setAdapter keeps view
        // holders from the previous adapter out of the new one.
        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.i("initChatAdapter");
                mAdapter = new ChatAdapter(mInChat.isProspect());
                mAdapter.setVisitor(mVisitor);
                updateAvatar();
                mChatList.stopScroll();
                RecyclerView.RecycledViewPool viewPool = mChatList.getRecycledViewPool();
                viewPool.clear();
                mChatList.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void getNextMessages() {
        // Snapshots the stored count and the adapter size before requesting. The returned state is
        // handled now; the page itself is reported later through
        // ActionDidRetrieveMessagesForVisitor.
        if (mVisitor == null)
            return;

        long count = JFacade.getInstance().getRTCManager().getParticipantMessagesCount(mVisitor.getId());
        mItemCount = (mAdapter == null) ? 0 : mAdapter.getItemCount();
        int state = JFacade.getInstance().getRTCManager().getNextMessagesForParticipant(mVisitor);
        handleGetNextMessagesForParticipant(state, count);
    }

    private void handleGetNextMessagesForParticipant(int state, long count) {
        // State -1 is a failure. State 0 means nothing more: loading ends, and the avatar
        // refreshes when there are no messages, otherwise the no_more toast shows. State 1 means a
        // page is pending. Other values are only logged.
        switch (state) {
            case -1:
                getNextMessagesForParticipantFailed();
                break;
            case 0:
                resetLoading();
                if (count == 0)
                    updateAvatar();
                else
                    showToast(getString(R.string.chat_history_no_more));
                break;
            case 1:
                mIsLoading = true;
                showToast(getString(R.string.chat_history_loading));
                break;
            default:
                break;
        }

        Logger.i("getNextMessagesForParticipant: state:%d message count:%d, retry count:%d", state, count, mRetryCount);
    }

    /**
     * Reuses mToast, so a newer message replaces the text of the one on screen.
     */
    private void showToast(String message) {
        mToast.setText(message);
        mToast.show();
    }

    private void updateVideoButton() {
        // Posts showVideoBtns so menu changes happen on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showVideoBtns();
            }
        });
    }

    /**
     * Accepts an incoming chat automatically when it is for the open participant. Requests for
     * others are left alone here.
     */
    private void acceptIncomingChatRequest(JRTCEvent response) {
        if (response.getCallArgs() == null)
            return;

        String callId = response.getCallArgs().identifier();
        if (callId == null)
            return;

        final JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
        if (call == null)
            return;
        if (!call.participantId().equalsIgnoreCase(mVisitor.getId()))
            return;

        JFacade.getInstance().getRTCManager().acceptCall(callId);
    }

    /**
     * The transfer action is refreshed first. The call action shows only when the account is not
     * chat-only, there is no active video call, the participant is not in a call, and the
     * participant is video-capable and active.
     */
    private void showVideoBtns() {
        updateTransferCallBtn();

        if (isChatOnly) {
            showMakeCallAction(false);
        } else if (!JFacade.getInstance().getRTCManager().hasActiveVideoCall() && !isParticipantCallEngaged() && isParticipantVideoCapable()) {
            showMakeCallAction(true);
        } else {
            showMakeCallAction(false);
        }
    }

    /**
     * Transfer is hidden for prospects, with no current call, with a missing or inactive visitor,
     * or while a transfer call is ringing or accepted.
     */
    private void updateTransferCallBtn() {
        if (mInChat.isProspect()) {
            showTransferCallAction(false);
        } else if (mCall == null) {
            showTransferCallAction(false);
        } else if (mVisitor != null && !mVisitor.isInactive()) {

            // check if already has transfer call ringing or accepted
            JCall transfer = mVisitor.getTransferCall();
            if (transfer != null &&
                    (transfer.callState() == JCall.CallState.CallStateRinging ||
                            transfer.callState() == JCall.CallState.CallStateAccepted)) {
                showTransferCallAction(false);
            } else {
                showTransferCallAction(true);
            }
        } else {
            showTransferCallAction(false);
        }
    }

    private void showParticipantUpdatedInfo() {
        // Shows a long toast when the participant has an email or a phone. Both values are
        // formatted into info_participant.
        if (mVisitor != null && (!TextUtils.isEmpty(mVisitor.email()) || !TextUtils.isEmpty(mVisitor.telephone()))) {
            String msg = String.format(getString(R.string.info_participant), mVisitor.email(), mVisitor.telephone());
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the input state in this order: no visitor closes the chat; an inactive visitor
     * disables the input, hides the call action and shows offline.
     */
    private void initInactiveUi() {
        if (mVisitor == null)
            onBackPressed();
        else if (mVisitor.isInactive()) {
            mChatMessageEdit.setEnabled(false);
            mChatMessageEdit.setText("");
            mChatMessageEdit.setHint(getString(R.string.inactive_user));

            if (mVisitor.isInactive())
                showMakeCallAction(false);
            updateTransferCallBtn();
            updateStatus(false);
        } else if (mCall != null && (mCall.callId() == null || mCall.callId().trim().length() == 0)) {
            mChatMessageEdit.setEnabled(false);
            mChatMessageEdit.setText("");
            mChatMessageEdit.setHint(getString(R.string.chat_not_active));
            updateStatus(true);
        } else {
            // No call enables the input with the start-chat hint. A ringing call changes only the
            // hint and leaves the enabled state as it was. An ended call enables the input with
            // the rejected hint. Any other state enables it with type_here.
            if (mCall == null) {
                mChatMessageEdit.setEnabled(true);
                mChatMessageEdit.setHint(R.string.type_to_start_chat);
                showRequestAction();
            } else {
                if (mCall.callState() == JCall.CallState.CallStateRinging) {
                    mChatMessageEdit.setHint(String.format(getString(R.string.connecting_to), mVisitor.name()));
                } else if (mCall.callState() == JCall.CallState.CallStateEnded) {
                    mChatMessageEdit.setEnabled(true);
                    mChatMessageEdit.setHint(getString(R.string.chat_rejected));
                    showVideoBtns();
                } else {
                    mChatMessageEdit.setEnabled(true);
                    mChatMessageEdit.setHint(getString(R.string.type_here));
                    showVideoBtns();
                }
            }
            updateStatus(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Checks the untrimmed length, so spaces alone enable the button even though sendMessage
        // drops them.
        if (editable.toString().length() > 0) {
            mSendButton.setEnabled(true);
        } else {
            mSendButton.setEnabled(false);
        }
    }

    //endregion private

    //region public

    public void setVisitor(JParticipant part) {
        // Updates the adapter, its flags and the avatar, and resets unread messages. Then it scans
        // chatCalls: the first accepted call on this device becomes mCall, and accepted calls on
        // other devices set msg_default to an empty string. If nothing matches, mCall keeps its
        // earlier value.
        mVisitor = part;
        if (mAdapter != null)
            mAdapter.setVisitor(mVisitor);
        setAccepted();
        updateAvatar();

        if (mVisitor != null) {
            JFacade.getInstance().getRTCManager().resetParticipantUnreadChatMessages(mVisitor.getId());

            if (mVisitor.chatCalls().size() > 0) {

                for (int i = 0; i < mVisitor.chatCalls().size(); i++) {
                    final JCall call = mVisitor.chatCalls().get(i);
                    if (call == null)
                        continue;

                    if (call.callState() == CallState.CallStateAccepted) {
                        if (call.isConnectedToThisDevice()) {
                            mCall = call;
                            break;
                        } else {
                            msg_default = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Read by the makeCall listener to get the participant when it runs.
     */
    public JParticipant getVisitor() {
        return mVisitor;
    }
    //endregion public

    //region private

    private void setAccepted() {
        // The adapter's started flag follows whether there is a current call. Accepted is false
        // only while our outgoing chat rings. The request action also depends on mCall, so it is
        // refreshed here.
        if (mAdapter != null) {
            mAdapter.setStarted(mCall != null);
            mAdapter.setAccepted(!isRingingOut());
        }

        showRequestAction();
    }

    private boolean isRingingOut() {
        // True only for an outgoing current call that is still ringing.
        return mCall != null && mCall.callState() == CallState.CallStateRinging && mCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing;
    }

    private boolean isConnected() {
        // True for an accepted current call on this device, the condition showRequestAction needs.
        return mCall != null && mCall.callState() == CallState.CallStateAccepted && mCall.isConnectedToThisDevice();
    }

    private void updateAvatar() {
        // Posted, so the adapter refresh runs on the main thread. It is skipped while there is no
        // adapter.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null)
                    mAdapter.updateAvatar();
            }
        });
    }

    private void showVisitorState(final String message) {
        // Posted and guarded against a finished activity or a missing view. Exceptions from
        // setting the text are logged instead of thrown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || mVisitorState == null) {
                    return;
                }
                try {
                    mVisitorState.setText(message);
                    mVisitorState.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Logger.logE(Log.getStackTraceString(e));
                }
            }
        });
    }

    private void hideVisitorState() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mVisitorState != null) {
                    mVisitorState.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateVisitorState(final JParticipant part) {
        // Ignored unless part is the open participant. The peer name falls back to
        // getAnsweredByUser when empty. A ringing or in-progress call or chat handled by someone
        // else shows a banner; any other state hides it.
        if (mVisitor == null || part == null || !mVisitor.getId().equalsIgnoreCase(part.getId()))
            return;

        String peerName = part.peerName();
        if (peerName == null || peerName.length() == 0)
            peerName = getAnsweredByUser();

        switch (part.getState()) {
            case StateCallRingingBySomeoneElse:
            case StateChatRingingBySomeoneElse:
                showVisitorState(String.format(getString(R.string.info_contacted_from), peerName));
                break;
            case StateCallInProgressBySomeoneElse:
            case StateChatInProgressBySomeoneElse:
                showVisitorState(String.format(getString(R.string.info_being_helped_by), peerName));
                break;
            default:
                hideVisitorState();
                break;
        }
    }

    private String getAnsweredByUser() {
        // Uses the first accepted chat call's answeredByUser. It falls back to peerName when that
        // is empty or, ignoring case, equals peerEmail. For example, an answeredByUser equal to
        // peerEmail is shown as peerName.
        JCall call = null;
        if (mVisitor.chatCalls().size() > 0) {

            for (int i = 0; i < mVisitor.chatCalls().size(); i++) {
                if (mVisitor.chatCalls().get(i).callState() == CallState.CallStateAccepted) {
                    call = mVisitor.chatCalls().get(i);
                    break;
                }
            }
        }

        String answeredByUser = "";
        if (call != null)
            answeredByUser = call.answeredByUser();
        if (answeredByUser == null || answeredByUser.length() == 0)
            answeredByUser = mVisitor.peerName();
        else if (mVisitor.peerEmail().equalsIgnoreCase(answeredByUser))
            answeredByUser = mVisitor.peerName();

        return answeredByUser;
    }

    private void hideTransferState() {
        // Posted, so the banner is hidden on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mTransferStateContainer != null) {
                    mTransferStateContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showTransferState(final String message, final boolean showCancel) {
        // A null or empty message leaves the banner unchanged. The cancel link shows only when
        // showCancel is set.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mTransferStateContainer != null && message != null && message.length() > 0) {
                    mTransferStateContainer.setVisibility(View.VISIBLE);
                    if (mTransferState != null)
                        mTransferState.setText(message);
                    if (mTransferCancel != null)
                        mTransferCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void updateTransferState(final JParticipant part) {
        // A null participant hides the banner. A missing transfer call, or one not on this device,
        // leaves the banner as it is.
        if (part == null) {
            hideTransferState();
        } else {
            JCall transferCall = part.getTransferCall();
            if (transferCall == null || !transferCall.isConnectedToThisDevice())
                return;

            String transferTo = transferCall.participantName();
            String message;
            boolean showCancel = false;

            // Ringing shows progress with cancel. Accepted names the target. An ended call checks
            // endReason ignoring case: "rejected" shows rejected; "caller hangup" with answerTime
            // 0 shows canceled, and with answerTime above 0 shows accepted. Any other end reason
            // shows accepted if answered, else failed.
            switch (transferCall.callState()) {
                case CallStateRinging:
                    message = getString(R.string.transfer_call_in_progress);
                    showCancel = true;
                    break;
                case CallStateAccepted:
                    message = String.format(getString(R.string.transfer_call_accepted_by), transferTo);
                    break;
                case CallStateEnded:
                    if ("rejected".equalsIgnoreCase(transferCall.endReason())) {
                        message = getString(R.string.transfer_rejected);
                    } else if ("caller hangup".equalsIgnoreCase(transferCall.endReason())) {
                        if (transferCall.answerTime() > 0) {
                            message = String.format(getString(R.string.transfer_call_accepted_by), transferTo);
                        } else {
                            message = getString(R.string.transfer_canceled);
                        }
                    } else {
                        if (transferCall.answerTime() > 0) {
                            message = String.format(getString(R.string.transfer_call_accepted_by), transferTo);
                        } else {
                            message = getString(R.string.transfer_failed);
                        }
                    }
                    break;
                default:
                    message = getString(R.string.transfer_failed);
                    break;
            }

            showTransferState(message, showCancel);
        }
    }

    private void warnBeforeSendMessage() {

        // Yes sends the message. Both buttons dismiss the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        sendMessage();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getResources().getString(R.string.are_you_sure_you_want_to_send_message);
        builder.setMessage(message).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    private boolean isParticipantEngaged() {
        // True for the four states where another user is ringing or talking with the participant.
        // False with no visitor.
        boolean result = false;
        if (mVisitor != null) {
            switch (mVisitor.getState()) {
                case StateCallRingingBySomeoneElse:
                case StateChatRingingBySomeoneElse:
                case StateCallInProgressBySomeoneElse:
                case StateChatInProgressBySomeoneElse:
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private boolean isParticipantCallEngaged() {
        // True only for a call in progress, by anyone. Ringing and chat states do not count.
        boolean result = false;
        if (mVisitor != null) {
            Logger.i("CallEngaged: ChatFragment state: " + mVisitor.getState());
            switch (mVisitor.getState()) {
                case StateCallInProgressBySomeoneElse:
                case StateCallInProgress:
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private boolean isParticipantVideoCapable() {
        Logger.i("Capable: ChatFragment video: %s chat: %s", (mVisitor != null) ? mVisitor.videoCapable() : "null", (mVisitor != null) ? mVisitor.chatCapable() : "null");
        // Requires a video-capable participant that is not inactive. The log prints "null" when
        // there is no visitor.
        return mVisitor != null && mVisitor.videoCapable() && !mVisitor.isInactive();
    }

    private void showTransferDialog() {
        // Needs a current call with an id. The dialog is kept so endpoint updates can refresh it.
        if (mCall != null && mCall.callId() != null && mVisitor != null) {
            mTransferDialog = new TransferDialog(getContext(), mCall.callId(), mVisitor);
            mTransferDialog.show();
        }
    }

    // Action Buttons

    private void makeCall() {
        // Does nothing when detached, finishing or chat-only. The work goes to openPii as a
        // listener, which asks the VCM to switch to each accepted video call of the participant
        // and then places a video call with callParticipantWithVideo.
        if (getActivity() == null || getActivity().isFinishing() || isChatOnly)
            return;

        mInChat.openPii(new Util.SimpleListener() {
                            @Override
                            public void run() {
                                JParticipant part = getVisitor();

                                if (part != null) {
                                    if (part.videoCalls().size() > 0) {

                                        for (int i = 0; i < part.videoCalls().size(); i++) {
                                            if (part.videoCalls().get(i).callState() == CallState.CallStateAccepted)
                                                mInChat.getVCM().switchToInCall(part.videoCalls().get(i).callId(), part.videoCalls().get(i).to());
                                        }
                                    }
                                    JFacade.getInstance().getRTCManager().callParticipantWithVideo(part.getId());
                                }
                            }
                        }
                , false, false);

    }

    private void requestInformation() {
        // Requires a live activity and a visitor with an id. The request is sent and the
        // info_asked toast confirms it.
        if (getActivity() == null || getActivity().isFinishing() ||
                mVisitor == null || TextUtils.isEmpty(mVisitor.getId()))
            return;

        JFacade.getInstance().getRTCManager().requestVisitorPersonalInfo(mVisitor.getId());
        Toast.makeText(getContext(), R.string.info_asked, Toast.LENGTH_LONG).show();
    }

    private void showMakeCallAction(boolean enabled) {
        // These toggles do nothing before initPopupMenu has built the menu.
        if (mActionsMenu != null) {
            mActionsMenu.findItem(R.id.action_call).setVisible(enabled);
        }
    }

    private void showTransferCallAction(boolean enabled) {
        if (mActionsMenu != null) {
            mActionsMenu.findItem(R.id.action_transfer).setVisible(enabled);
        }
    }

    private void showRequestAction() {
        if (mActionsMenu != null) {
            // Visible only when connected on this device, when the user is an agent and the
            // visitor lacks a phone or email, and when this is not a smart video build.
            boolean enabled = isConnected() && hasMissingInfo() && !mInChat.isSmartVideoBuild();
            mActionsMenu.findItem(R.id.action_request).setVisible(enabled);
        }
    }

    private boolean hasMissingInfo() {
        // True for an agent whose visitor is missing a telephone or an email.
        return JFacade.getInstance().getRTCManager().isAgent() && mVisitor != null &&
                (TextUtils.isEmpty(mVisitor.telephone()) || TextUtils.isEmpty(mVisitor.email()));
    }

    public void showPopup() {
        // Does nothing while the popup is showing. Otherwise the items are recomputed right before
        // display, so they match the current call state.
        if (!mActionMenuHelper.isShowing()) {
            showVideoBtns();
            showRequestAction();
            mActionMenuHelper.show();
        }
    }

    //endregion private

    //region Interface

    public interface InChatInterface extends BaseCallInterface {
        /**
         * Host contract: onAttach stores the context as this interface, and the fragment calls it
         * for drawer control, PII prompts, notifications, removing itself and checks on the host's
         * state.
         */
        boolean isInCallActivityResumed();

        boolean isSmartVideoBuild();

        void removeChatFragment(JParticipant part);

        void openPii(Util.SimpleListener simpleListener, boolean b, boolean isPassphrase);

        void stopNavigationDrawer();

        void restoreNavigationDrawer();

        void sendNotification(String message);
    }

    //endregion Interface
}
