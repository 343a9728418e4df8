/*
 * Shows the list of ongoing calls and visitors, keeps it current from call, chat, visitor, network
 * and presence events, and lets a non-prospect user switch their availability. The local broadcast
 * receivers are registered in onResume and unregistered in onPause, so they only fire while the
 * screen is resumed. Each receiver either rebuilds the whole adapter or finds the participant that
 * owns a call id and refreshes it. RTC and REST manager callbacks drive the quality gauge, the
 * availability switch and, for prospect users, a dialog offering video, chat or audio with the
 * first listed participant. Most UI changes from callbacks are posted to the main looper, and the
 * swipe touch listener built in onActivityCreated is attached and detached together with the
 * receivers.
 */
package com.velrebex.core.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;
import com.velrebex.core.interfaces.RTCResponseHandlerInterface;
import com.velrebex.core.interfaces.RestResponseHandlerInterface;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JProperties;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.managers.VideoCallsManager;
import com.velrebex.core.ui.adapter.OngoingCallRecyclerAdapter;
import com.velrebex.core.ui.adapter.OngoingCallRecyclerAdapterListener;
import com.velrebex.core.ui.adapter.RecyclerTouchListener;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.VideoCall;

import java.util.ArrayList;

/**
 * Implements both manager response interfaces; the two onResponse overloads near the end split
 * REST events from RTC events.
 */
public class VanityFragment extends BaseAppFragment implements RTCResponseHandlerInterface, RestResponseHandlerInterface
{
    private RecyclerView                mOngoingCallRecyclerView;
    private OngoingCallRecyclerAdapter  mRecyclerAdapter;
    private RecyclerTouchListener       onTouchListener;
    /**
     * Holds the choose-action dialog while it exists. Callbacks check it before showing another
     * dialog, dismiss it on an incoming call or a floor feature change, and onStop dismisses it
     * and clears it.
     */
    private AlertDialog                 mAlertDialog;
    private ImageView                   mVanityGauge;
    /**
     * Availability switch: checked means available, unchecked means do not disturb.
     */
    private SwitchCompat mSeekBar;
    private TextView                    mAvailableLabel;
    private TextView                    mNotAvailableLabel;
    /**
     * Overlay shown while the network is unavailable; initUi makes it swallow every touch so the
     * list below cannot be used.
     */
    private View                        mReconnectingView;
    private View                        mVanityPresenceContainer;
    private OngoingCallRecyclerAdapterListener mAdapterListener;

    /**
     * Kept in a field so setSeekbarChecked can detach it and reattach the same instance around a
     * programmatic change.
     */
    private CompoundButton.OnCheckedChangeListener mStatusCheckboxListener;


    /**
     * Any call event rebuilds the whole list, including a fresh chat-only flag.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateAdapter();
        }
    };
    private BroadcastReceiver mActiveUserUpdate = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateAdapter();
        }
    };
    /**
     * Refreshes only the row of the participant whose video call matches the id. getExtras() must
     * be non-null, or this throws.
     */
    private BroadcastReceiver mIncomingCallReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String callId = intent.getExtras().getString("callId");
            updateVideoCall(callId);
        }
    };
    /**
     * Looks the participant up by chat call id, because no visitor id is passed.
     */
    private BroadcastReceiver mChatEnded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String callId = intent.getExtras().getString("callId");
            updateChatCall(callId, null);
        }
    };
    private BroadcastReceiver mChatAcceptedByOther = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String callId = intent.getExtras().getString("callId");
            updateChatCall(callId, null);
        }
    };
    private BroadcastReceiver mOutgoingCallReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String callId = intent.getExtras().getString("callId");
            updateVideoCall(callId);
        }
    };
    /**
     * Looks the participant up directly by visitor id. A missing extra yields null, and
     * updateChatCall then does nothing.
     */
    private BroadcastReceiver mNewMessage = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String visitorId = intent.getStringExtra("visitorId");
            updateChatCall(null, visitorId);
        }
    };
    /**
     * Rebuilds the whole list; the visitor id is passed on but not used for a targeted change.
     */
    private BroadcastReceiver mRemovedVisitor = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String visitorId = intent.getStringExtra("visitorId");
            deleteVisitor(visitorId);
        }
    };
    private BroadcastReceiver mInactiveVisitor = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String visitorId = intent.getStringExtra("visitorId");
            updateVisitor(visitorId);
        }
    };
    /**
     * After refreshing, opens the chat screen for the visitor who owns the accepted chat, unless
     * one of that visitor's video calls is in the ringing state.
     */
    private BroadcastReceiver mAcceptedChat = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String callId = intent.getStringExtra("callId");
            updateChatCall(callId, null);

            JParticipant visitor = getVisitorWithChatCallId(callId);
            // Stays false when the visitor has no video calls, so the chat screen opens in that
            // case.
            boolean isRinginFound = false;
            if (visitor != null)
            {
                if (visitor.videoCalls().size() > 0)
                {
                    for (int i = 0 ; i < visitor.videoCalls().size() ; i++)
                    {
                        if (visitor.videoCalls().get(i).callState() == JCall.CallState.CallStateRinging)
                        {
                            isRinginFound = true;
                            break;
                        }
                    }
                }

                if (!isRinginFound)
                {
                    // Runs only when a visitor was found and none of their video calls is ringing.
                    getBaseActivity().showChatFragmentWithVisitor(visitor);
                }

            }
        }
    };

    /**
     * Sets the side menu for the account type before the view exists: true for regular users,
     * false for prospects.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (getMainActivity().mMenuAdapter != null)
        {
            getMainActivity().mMenuAdapter.updateMenuUI(!InstacApp.getApplication().isProspect());
        }
    }

    /**
     * Runs on every return to the foreground; onStop dismissed the previous dialog, so prospects
     * are offered the action dialog again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        showChooseActionDialog();
    }

    /**
     * A missing extra counts as available, so the reconnecting overlay stays hidden.
     */
    private BroadcastReceiver mNetworkAvailabilityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final boolean isNetworkAvailable = intent.getBooleanExtra("isNetworkAvailable", true);
            updateNetworkGauge(isNetworkAvailable);
            showReconnectingView(isNetworkAvailable);
        }
    };

    /**
     * A missing extra defaults to state 2, which VideoCall.GaugeState.get turns into an enum
     * value.
     */
    private BroadcastReceiver mCallQualityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int qualityInt = intent.getIntExtra("gaugeState", 2);
            updateInCallGauge(qualityInt);
        }
    };

    private BroadcastReceiver mLearnedLocationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            openLearnedLocationChoosingDialog();
        }
    };

    /**
     * Shows network state on the gauge only while no last call id is recorded. During a call,
     * updateInCallGauge owns the gauge, and this method does not overwrite the quality reading.
     */
    private void updateNetworkGauge(final boolean isNetworkAvailable)
    {
        final Context context = getActivity();
        if (context != null && mVanityGauge != null && (InstacApp.getApplication().getVcManager().getLastCallId() == null))
        {
            // The drawable is set on the main looper because this is called from broadcast
            // receivers and manager callbacks.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isNetworkAvailable) {
                        mVanityGauge.setImageResource(R.drawable.ic_speed_max);
                    } else {
                        mVanityGauge.setImageResource(R.drawable.ic_speed_low);
                    }
                }
            });
        }
    }

    /**
     * The null check runs inside the posted runnable, so calls made before initUi has found the
     * overlay are harmless.
     */
    private void showReconnectingView(final boolean isNetworkAvailable)
    {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mReconnectingView != null)
                    {
                        if (isNetworkAvailable)
                        {
                            mReconnectingView.setVisibility(View.GONE);
                        } else
                        {
                            mReconnectingView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
    }

    /**
     * Turns an integer quality state into one of three gauge drawables. Unlike the network gauge,
     * it updates whether or not a call id is recorded.
     */
    private void updateInCallGauge(final int qualityState)
    {
        final Context context = getActivity();
        if (context != null && mVanityGauge != null)
        {
            final VideoCall.GaugeState gaugeState = VideoCall.GaugeState.get(qualityState);
            // Starts at 0 and keeps that value for any state other than LOW, MEDIUM or MAX.
            int gaugeResource = 0;
            switch (gaugeState)
            {
                case LOW:
                    gaugeResource = R.drawable.ic_speed_low;
                    break;
                case MEDIUM:
                    gaugeResource = R.drawable.ic_speed_medium;
                    break;
                case MAX:
                    gaugeResource = R.drawable.ic_speed_max;
                    break;
            }

            // Copied into a final local so the anonymous Runnable can capture it.
            final int gaugeResourceFinal = gaugeResource;

            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    mVanityGauge.setImageResource(gaugeResourceFinal);
                }
            });


        }
    }

    /**
     * Sets the chat-only flag before update() so the rebuilt rows use the account's current
     * capabilities.
     */
    public void updateAdapter()
    {
        setChatOnly();
        if (mRecyclerAdapter != null)
        {
            mRecyclerAdapter.update();
        }
    }

    /**
     * Scans every participant and each of their chat calls, and returns the first whose call id
     * matches, ignoring case. For example, "Ab12" matches a call id of "AB12". Returns null when
     * nothing matches.
     */
    public JParticipant getVisitorWithChatCallId(String callId)
    {
        JCall call;
        for (long i = 0; i < JFacade.getInstance().getRTCManager().participantsCount(); i++)
        {
            JParticipant participant = JFacade.getInstance().getRTCManager().participantAtIndex(i);
            if (participant.chatCalls().size() > 0)
            {
                for (int j = 0; j < participant.chatCalls().size(); j++)
                {
                    call = participant.chatCalls().get(j);
                    if (call.callId().equalsIgnoreCase(callId))
                    {
                        return participant;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getVisitorWithChatCallId, but over video calls, and participants returned as
     * null are skipped.
     */
    public JParticipant getVisitorWithVideoCallId(String callId)
    {
        JCall call;
        for (long i = 0; i < JFacade.getInstance().getRTCManager().participantsCount(); i++)
        {
            JParticipant participant = JFacade.getInstance().getRTCManager().participantAtIndex(i);
            if (participant != null && participant.videoCalls().size() > 0)
            {
                for (int j = 0; j < participant.videoCalls().size(); j++)
                {
                    call = participant.videoCalls().get(j);
                    if (call.callId().equalsIgnoreCase(callId))
                    {
                        return participant;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A visitor id takes priority over a call id. If neither resolves to a participant, nothing is
     * refreshed; otherwise every row is rebound, not just the visitor's.
     */
    public void updateChatCall(String callId, String visitorId)
    {
        JParticipant visitor = null;
        if (visitorId != null)
        {
            visitor = JFacade.getInstance().getRTCManager().participantWithId(visitorId);
        }
        else if (callId != null)
        {
            visitor = getVisitorWithChatCallId(callId);
        }
        if (visitor != null)
        {
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes a row only when the participant is found and is present in the adapter (indexOf
     * above -1).
     */
    public void updateVideoCall(String callId)
    {
        JParticipant visitor = getVisitorWithVideoCallId(callId);
        if (visitor != null)
        {
            int indexOfUser = mRecyclerAdapter.indexOf(visitor);
            if (indexOfUser > -1)
            {
                // Stores the call id on the adapter before the row is rebound, so the rebound row
                // can read it.
                mRecyclerAdapter.setNewOutgoingCallId(callId);
                mRecyclerAdapter.notifyItemChanged(indexOfUser);
            }
        }
    }

    /**
     * Rebuilds the entire list; the id argument does not narrow the refresh.
     */
    public void updateVisitor(String visitorId)
    {
        mRecyclerAdapter.update();
    }

    /**
     * Same full rebuild as updateVisitor; the removed visitor drops out when the adapter reloads
     * its data.
     */
    public void deleteVisitor(String visitorId)
    {
        mRecyclerAdapter.update();
    }

    /**
     * The host must be a BaseActivity, because the activity is cast to one to unlock the drawer.
     * That lets the drawer open by swipe on this screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        ((BaseActivity) getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        View view = inflater.inflate(R.layout.vanity_fragment, container, false);
        initUi(view);
        return view;
    }

    /**
     * The swipe listener is built here rather than in onCreateView because it needs the
     * RecyclerView that initUi has already found.
     */
    @Override
    public void onActivityCreated(Bundle b)
    {
        super.onActivityCreated(b);
        initialize(getActivity());
    }

    @Override
    public void onCreate(Bundle mSavedInstanceState)
    {
        super.onCreate(mSavedInstanceState);
    }

    /**
     * Each receiver registered here has a matching unregister in onPause, so events arriving while
     * paused are not delivered.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        updateTitleText();
        getActivity().invalidateOptionsMenu();

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mMessageReceiver, new IntentFilter(VideoCallsManager.CALL_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mActiveUserUpdate, new IntentFilter(VideoCallsManager.ACTIVE_USER_UPDATE_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager().registerReceiver(
                mNewMessage, new IntentFilter(VideoCallsManager.NEW_CHAT_MESSAGE));


        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mIncomingCallReceiver, new IntentFilter(VideoCallsManager.INCOMING_CALL_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mOutgoingCallReceiver, new IntentFilter(VideoCallsManager.OUTGOING_CALL_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager().registerReceiver(
                mRemovedVisitor, new IntentFilter(VideoCallsManager.USER_DELETED_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager().registerReceiver(
                mInactiveVisitor, new IntentFilter(VideoCallsManager.VISITOR_BECAME_INACTIVE_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager().registerReceiver(
                mAcceptedChat, new IntentFilter(VideoCallsManager.ACCEPTED_CHAT_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mChatEnded, new IntentFilter(VideoCallsManager.CHAT_ENDED_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mChatAcceptedByOther, new IntentFilter(VideoCallsManager.CHAT_ACCEPTED_BY_OTHER_EVENT));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mNetworkAvailabilityReceiver, new IntentFilter("InstacApp.network-status-update"));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mCallQualityReceiver, new IntentFilter("video_quality_gauge_broadcast"));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(userStatusReceiver, new IntentFilter("InstacApp.update-user-status"));

        InstacApp.getApplication().getLocalBroadcastManager()
                .registerReceiver(mLearnedLocationReceiver, new IntentFilter("InstacApp.user-median-location"));

        // Rebuilds the list after the receivers are registered, which covers any changes made
        // while the fragment was paused.
        updateAdapter();

        // When the network manager is not flagged as disconnected, the network is assumed
        // available without asking the system; otherwise the system is asked.
        boolean isNetworkAvailable = NetworkManager.getInstance().isDisconnected() ? NetworkManager.isNetworkAvailable(getContext()) : true;
        showReconnectingView(isNetworkAvailable);
        updateNetworkGauge(isNetworkAvailable);

        managePresenceControlsVisibility();

        // Paired with removeOnItemTouchListener in onPause, so the listener is never attached
        // twice.
        mOngoingCallRecyclerView.addOnItemTouchListener(onTouchListener);

        // check pending call wrap-up once the connection has resumed
        if (NetworkManager.getInstance().isConnectionResumed() && JFacade.getInstance().getRTCManager().isConnected())
        {
            // Handler() binds to the current thread's looper. onResume runs on the main thread, so
            // the wrap-up check runs after the resume pass finishes.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getMainActivity() != null)
                    {
                        getMainActivity().checkPendingCallWrapUp();
                    }
                }
            });
        }
    }

    /**
     * Undoes everything onResume registered. Because unregistering is one-to-one, a receiver added
     * in onResume must also be removed here.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        mOngoingCallRecyclerView.removeOnItemTouchListener(onTouchListener);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mMessageReceiver);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mActiveUserUpdate);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mNewMessage);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mRemovedVisitor);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mInactiveVisitor);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mAcceptedChat);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mIncomingCallReceiver);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mOutgoingCallReceiver);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mChatEnded);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mChatAcceptedByOther);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mNetworkAvailabilityReceiver);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mCallQualityReceiver);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(userStatusReceiver);
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mLearnedLocationReceiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Wires up views from the inflated layout and sets the starting state of the list, gauge,
     * overlay and availability switch.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initUi(View view)
    {
        if (InstacApp.getApplication().isProspect())
        {
            ((TextView)view.findViewById(R.id.vanityTitleText)).setText(R.string.dashboard_list);

        }

        mOngoingCallRecyclerView = (RecyclerView) view.findViewById(R.id.ongoingCallContainerRecyclerView);

        // Receives whatever mAlertDialog holds at this point. The adapter listener gets the same
        // adapter, so swipe and row actions act on one data set.
        mRecyclerAdapter = new OngoingCallRecyclerAdapter(getActivity(), mAlertDialog);
        mAdapterListener = new OngoingCallRecyclerAdapterListener(getBaseActivity(), mRecyclerAdapter);
        mRecyclerAdapter.setActionListener(mAdapterListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mOngoingCallRecyclerView.setLayoutManager(layoutManager);
        mOngoingCallRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mOngoingCallRecyclerView.setAdapter(mRecyclerAdapter);
        // The first rebuild happens here, before onResume rebuilds again.
        updateAdapter();

        // Button that toggles the navigation drawer on the left edge.
        View view_ = view.findViewById(R.id.vanityMenuButton);// self menu button

        view_.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() instanceof BaseActivity)
                {
                    DrawerLayout drawerLayout = ((BaseActivity)getActivity()).getDrawerLayout();
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                    {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                    else
                    {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            }
        });

        mVanityGauge = (ImageView)view.findViewById(R.id.incallQualityGauge);
        mReconnectingView = view.findViewById(R.id.reconnectingViewContainer);
        mReconnectingView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;// do nothing, just block touches
            }
        });
        TextView reconnectingTextView = (TextView)view.findViewById(R.id.reconnectingViewText);
        reconnectingTextView.setText(String.format(getString(R.string.reconnecting_to), getString(R.string.app_name)));
        // Sets the gauge's starting image from current connectivity; it is skipped when a last
        // call id is already recorded.
        updateNetworkGauge(NetworkManager.isNetworkConnected(getActivity()));

        mAvailableLabel = ((TextView)view.findViewById(R.id.availableLabel));
        mNotAvailableLabel = ((TextView) view.findViewById(R.id.notAvailableLabel));
        mVanityPresenceContainer = view.findViewById(R.id.vanityPresenceContainer);

        mSeekBar = ((SwitchCompat)view.findViewById(R.id.vanityPresenceSeekBar));
        // Only non-prospect users get the switch; for prospects the whole presence container is
        // hidden.
        if (!InstacApp.getApplication().isProspect())
        {
            mStatusCheckboxListener = new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Runs only for user-driven toggles, because setSeekbarChecked removes this
                    // listener while it changes the switch programmatically.
                    Logger.d("VanityFragment Availability onCheckedChanged");
                    if (getActivity() != null)
                    {
                        final int textExplain;
                        final PreferencesUtil.UserAvailability button;
                        if (isChecked == false)
                        {
                            textExplain = R.string.not_available;
                            button = PreferencesUtil.UserAvailability.DoNotDisturb;
                        }
                        else
                        {
                            textExplain = R.string.available;
                            button = PreferencesUtil.UserAvailability.Available;
                        }
                        // Order: the state goes to the RTC layer first, then the toast, then the
                        // choice is saved to preferences. Nothing is saved when the fragment is
                        // detached.
                        JFacade.getInstance().getRTCManager().setSelfState(isChecked);
                        showStatusText(textExplain);
                        PreferencesUtil.saveUserAvailability(getActivity(), button);
                    }
                    // Runs even when the activity is gone, so any toggle marks the location
                    // manager's user-forced flag.
                    LocationManager.getInstance(getContext()).setUserForced(true);
                }
            };
            mSeekBar.setOnCheckedChangeListener(mStatusCheckboxListener);
            // Sets the switch from the RTC layer's current self properties, but only if their
            // state flag bit is set.
            setAvailableStatus(JFacade.getInstance().getRTCManager().getProperties());

        }
        else
        {
            mVanityPresenceContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chat-only means chat capable and not video capable. For example, chat true with video false
     * gives true, and both true gives false. Nothing changes when account info is missing.
     */
    private void setChatOnly()
    {

        if (JFacade.getInstance() != null && JFacade.getInstance().getRestManager() != null && JFacade.getInstance().getRestManager().getAccountInfo() != null)
        {
            boolean isChatOnly = JFacade.getInstance().getRestManager().getAccountInfo().isChatCapable() && !JFacade.getInstance().getRestManager().getAccountInfo().isVideoCapable();

            if (mRecyclerAdapter != null)
            {
                mRecyclerAdapter.setChatOnly(isChatOnly);
            }
        }
    }

    /**
     * Logs the call stack for tracing, then updates the switch, toast and label colours on the
     * main looper. Availability values other than Available and DoNotDisturb leave everything
     * untouched.
     */
    private void setSeekbarStatus(final PreferencesUtil.UserAvailability availability)
    {
        Logger.logD("setSeekbarStatus  availability = " + availability + Util.toString(Thread.currentThread().getStackTrace()));
        if(mSeekBar != null && getActivity() != null)
        {
            if (!InstacApp.getApplication().isProspect())
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again inside the runnable because the fragment can detach
                        // between posting and running.
                        if (getContext() != null)
                        {
                            switch (availability)
                            {
                                case Available:
                                    setSeekbarChecked(true);
                                    showStatusText(R.string.available);
                                    mAvailableLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                    mNotAvailableLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.half_transparent_black));
                                    break;

                                case DoNotDisturb:
                                    setSeekbarChecked(false);
                                    showStatusText(R.string.not_available);
                                    mAvailableLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.half_transparent_black));
                                    mNotAvailableLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Detaches the listener so a programmatic change does not call setSelfState and save
     * preferences again, which would echo the server's own state back to it.
     */
    private void setSeekbarChecked(boolean checked)
    {
        if(mSeekBar != null && !InstacApp.getApplication().isProspect())
        {
            mSeekBar.setOnCheckedChangeListener(null);
            mSeekBar.setChecked(checked);
            mSeekBar.setOnCheckedChangeListener(mStatusCheckboxListener);
        }
    }

    /**
     * Posted to the main looper because it is also called from the REST broker callback.
     */
    private void managePresenceControlsVisibility()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mVanityPresenceContainer != null)
                {
                    final int visibility = InstacApp.getApplication().isProspect() ? View.GONE : View.VISIBLE;
                    mVanityPresenceContainer.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Toasts appear only while resumed, so updates arriving in the background stay silent.
     */
    private void showStatusText(int textRes)
    {
        if (isResumed())
        {
            Toast.makeText(getContext(), textRes, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prospect-only entry point. It offers actions for the adapter's first participant and does
     * nothing when the list is empty or the adapter is not built yet.
     */
    private void showChooseActionDialog()
    {

        if(InstacApp.getApplication().isProspect() && mRecyclerAdapter != null && mRecyclerAdapter.getUsersCount() > 0)
        {
            JParticipant participant = mRecyclerAdapter.getItem(0);
            // Floor features are read from the RTC manager and narrowed to int for the dialog.
            int floorFeatures = (int)JFacade.getInstance().getRTCManager().getFloorFeatures();

            showChooseActionDialog(participant, floorFeatures);
        }
    }

    /**
     * Returns early when the fragment is finishing or detached, when a video call is already
     * active, or when there is no participant; the reasons are logged.
     */
    private void showChooseActionDialog(final JParticipant participant, final int floorFeatures)
    {
        if (isFinishing() || !isAdded() || JFacade.getInstance().getRTCManager().hasActiveVideoCall() || participant == null)
        {
            Logger.logI("!!! showChooseActionDialog: return " + isFinishing() + " " + !isAdded() + " " + (mAlertDialog != null && mAlertDialog.isShowing()) + " " + JFacade.getInstance().getRTCManager().hasActiveVideoCall() + " " + (participant == null));
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Rechecked on the main thread, so a dialog already on screen is not replaced and
                // a finishing activity gets none.
                if ((mAlertDialog == null || !mAlertDialog.isShowing()) && getMainActivity() != null && !getMainActivity().isFinishing())
                {
                    boolean isProspect = InstacApp.getApplication().isProspect();
                    // Tells the dialog whether the email or phone dialog is already showing.
                    boolean isEmailOrPhoneDialogShown = (getMainActivity().getEmailPhoneDialog() != null && getMainActivity().getEmailPhoneDialog().isShowing());

                    mAlertDialog = DialogUtil.showChooseActionDialog((BaseActivity)getActivity(),
                            participant,
                            new DialogUtil.ActionListener()
                            {
                                @Override
                                public void onVideoButtonClicked()
                                {
                                    if (!isFinishing())
                                    {
                                        // Video and audio differ only in the boolean passed: false
                                        // here, true for audio.
                                        getBaseActivity().makeVideoCallWithParticipantId(participant.getId(), false);
                                    }
                                }

                                @Override
                                public void onChatButtonClicked()
                                {
                                    if (!isFinishing())
                                    {
                                        getBaseActivity().showChatFragmentWithVisitor(participant);
                                    }
                                }

                                @Override
                                public void onAudioButtonClicked()
                                {
                                    if (!isFinishing())
                                    {
                                        getBaseActivity().makeVideoCallWithParticipantId(participant.getId(), true);
                                    }
                                }
                            },
                                floorFeatures,
                                isProspect,
                                isEmailOrPhoneDialogShown);

                    if (mAlertDialog != null)
                    {
                        // Cancelling the dialog, for example with back, logs the user out through
                        // the base activity.
                        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                if (VanityFragment.this.getBaseActivity() != null)
                                {
                                    VanityFragment.this.getBaseActivity().logoutAction(false, true);
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Shown only while the fragment is resumed. It lists the learned locations stored in
     * preferences, and each location the user saves is added to the location manager in order.
     */
    private void openLearnedLocationChoosingDialog()
    {
        if (getActivity() != null && isResumed())
        {
            ArrayList<UserLocation> locations = PreferencesUtil.retrieveLearnedLocations(getActivity());
            LocationDialog
                    .showLearnedLocationsDialog(getActivity(),
                            new LocationDialog.LearnedLocationsInterface()
                            {
                                @Override
                                public void onSaveLocations(ArrayList<UserLocation> locations)
                                {
                                    for (UserLocation location : locations)
                                    {
                                        LocationManager.getInstance(getActivity()).addLocation(location);
                                    }
                                }
                            }, locations).show();
        }
    }

    /**
     * Package-private, unlike the other receivers. A missing status extra defaults to 1 before
     * conversion through UserAvailability.get.
     */
    BroadcastReceiver userStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int status = intent.getIntExtra("status", 1);
            final PreferencesUtil.UserAvailability availability = PreferencesUtil.UserAvailability.get(status);
            setSeekbarStatus(availability);
        }
    };

    /**
     * Calls manageAccountInfo only when account info exists and the host is a LoginActivity;
     * prospects skip it entirely.
     */
    public void updateTitleText()
    {
        if (getMainActivity() != null && !InstacApp.getApplication().isProspect())
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isFinishing())
                    {
                        if (JFacade.getInstance().getRestManager().getAccountInfo() != null)
                        {
                            if (getActivity() instanceof LoginActivity)
                            {
                                ((LoginActivity) getActivity()).manageAccountInfo();
                            }
                        }
                    }
                }
            });
        }
    }


    /************************************************************************************************
     * 													MANAGERS LISTENERS
     ************************************************************************************************/

    @Override
    public void onResponse(String mError, final JRestEvent mEvent)
    {
        // When the broker action arrives, refreshes account info, starts the location client,
        // records that location setup is done, and shows or hides the presence controls.
        if (mEvent.getAction() == JRestEvent.Action.ActionBroker)
        {
            if (getActivity() != null)
            {
                updateTitleText();
                LocationManager.getInstance(getActivity()).startGoogleLocationClient();
                InstacApp.getApplication().setLocationManagerSetUp(true);
                managePresenceControlsVisibility();
            }
        }
    }

    /**
     * Dispatches RTC events by action. Only the floor-feature, call-connected and agent/visitor
     * update branches post their adapter work to the main looper; the others call straight
     * through.
     */
    @Override
    public void onResponse(String error, JRTCEvent event)
    {
        if (event.getAction() == JRTCEvent.Action.ActionIncomingCallRequest)
        {
            if (mAlertDialog != null)
            {
                // The dialog is dismissed but the field keeps its reference; later checks use
                // isShowing() to allow a new dialog.
                mAlertDialog.dismiss();
            }
        }
        else if (event.getAction() == JRTCEvent.Action.ActionCallEnded
                && getActivity() != null)
        {
            // After a call ends, the gauge goes back to showing network state and prospects are
            // offered the action dialog again.
            updateNetworkGauge(NetworkManager.isNetworkConnected(getActivity()));
            showChooseActionDialog();
        }
        else if (event.getAction() == JRTCEvent.Action.ActionFloorFeaturesUpdated)
        {
            // Read here only for the log; showChooseActionDialog reads the features again itself.
            final int floorFeatures = (int)JFacade.getInstance().getRTCManager().getFloorFeatures();
            Logger.logI("ActionFloorFeaturesUpdated:" + floorFeatures);

            // Dismissed first so showChooseActionDialog, which skips when a dialog is showing, can
            // open one built with the new features.
            if (mAlertDialog != null)
            {
                mAlertDialog.dismiss();
            }
            showChooseActionDialog();
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Rebinds every row after the feature change; this runs on the main looper.
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            });
        }
        else if (event.getAction() == JRTCEvent.Action.ActionCallConnected)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateAdapter();
                }
            });
        }
        else if (event.getAction() == JRTCEvent.Action.ActionDidUpdateAgent)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateAdapter();
                }
            });
        }
        else if (event.getAction() == JRTCEvent.Action.ActionDidUpdateVisitor)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateAdapter();
                }
            });
        }
        else if(event.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel)
        {
            // Once the communication channel is up, prospects get the action dialog if a
            // participant is listed.
            showChooseActionDialog();
        }
        else if(event.getAction() == JRTCEvent.Action.ActionSelfPropertiesDidUpdate)
        {
            setAvailableStatus(event.getProperties());
        }
    }

    /**
     * Applies properties only when the PropertyState bit is set in flags, using the enum ordinal
     * as the mask. If that ordinal were 2, flags 6 pass (6 & 2 == 2) and flags 5 do not.
     * Availability maps true to 1 and false to 0 before going through UserAvailability.get.
     */
    private void setAvailableStatus(JProperties props)
    {
        if(props != null && (props.flags() & JProperties.PropertyFlags.PropertyState.ordinal()) == JProperties.PropertyFlags.PropertyState.ordinal())
        {
            PreferencesUtil.UserAvailability availability = PreferencesUtil.UserAvailability.get(props.isAvailable() ? 1 : 0);
            setSeekbarStatus(availability);
        }
    }

    /************************************************************************************************
     * 															OTHER
     ************************************************************************************************/

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mOngoingCallRecyclerView.setAdapter(null);
    }

    /**
     * Dismisses the dialog and clears the field, so onStart always builds a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Registers the row ids that act as swipe buttons, plus the front and background views that
     * slide; taps on those buttons come back through onSwipeOptionClicked.
     */
    private void initialize(Context context)
    {
        onTouchListener = new RecyclerTouchListener(getActivity(),mOngoingCallRecyclerView);

        onTouchListener.setSwipeOptionViews(R.id.txtCallEnd, R.id.txtChat, R.id.txtCall, R.id.txtHangUp, R.id.txtResume, R.id.txtTake).setSwipeable(R.id.rowFront, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewID, int position) {
                // Ignores taps when the listener or adapter is missing, or when the position falls
                // outside the current list, for example a stale position after the list shrank.
                if (mAdapterListener == null || mRecyclerAdapter == null || position >= mRecyclerAdapter.getUsersCount() || position < 0) {
                    return;
                }

                JParticipant user = mRecyclerAdapter.getItem(position);
                if (user == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder();

                // Picks the action from the tapped view id. Only the Call branch acts without
                // checking the user's calls first; Chat and Take need at least one chat or video
                // call.
                if (viewID == R.id.txtCall) {
                    sb.append("Call");
                    mAdapterListener.onInitiateVideoCall(user);
                } else if (viewID == R.id.txtCallEnd) {
                    sb.append((viewID == R.id.txtHangUp) ? "Hang Up" : "Call End");
                    mAdapterListener.onRejectCall(user);
                } else if (viewID == R.id.txtHangUp) {
                    // Hang up rejects both the call and the chat message for this user.
                    sb.append("Hang Up");
                    mAdapterListener.onRejectCall(user);
                    mAdapterListener.onRejectMessage(user);
                } else if (viewID == R.id.txtChat) {
                    sb.append("Chat");
                    if (user.chatCalls().size() > 0) {
                        mAdapterListener.onAcceptMessage(user);
                    }
                } else if (viewID == R.id.txtResume) {
                    // Resume only logs; no action is sent.
                    sb.append("Resume");
                } else if (viewID == R.id.txtTake) {
                    sb.append("Take the call");
                    if (user.videoCalls().size() > 0) {
                        mAdapterListener.onPickUpCall(user);
                    }
                }

                // The three %s placeholders take the position, user name and user id passed to
                // Logger.d.
                sb.append(" clicked for position %s, user: %s, id: %s");
                Logger.d(sb.toString(), position, user.name(), user.getId());
            }
        });
    }
}
