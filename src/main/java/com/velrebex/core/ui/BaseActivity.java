/*
 * Base activity that keeps a single fragment container in step with a parallel list,
 * mFragmentStack, which records the screens shown so that back-stack checks do not depend on the
 * FragmentManager's asynchronous state. The lifecycle flags isStarted (onCreate to onDestroy) and
 * isRunning (onResume to onPause) gate every navigation call. Work attempted while paused goes
 * into queueForOnResume and is replayed in onResume. Drawer menu clicks, incoming, outgoing and
 * ended calls, chat prompts and logout all end in one of the show or remove helpers, which update
 * mCurrentFragment and the parallel list together. A local broadcast carrying a Play services
 * Status opens the location settings resolution, whose outcome returns through onActivityResult.
 */
package com.velrebex.core.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.Status;
import com.velrebex.core.InstacApp;
import com.velrebex.core.ListenerProxy;
import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.managers.VideoCallsManager;
import com.velrebex.core.service.LogsUpload;
import com.velrebex.core.ui.adapter.LocationsRecyclerAdapter;
import com.velrebex.core.ui.adapter.MenuAdapter;
import com.velrebex.core.ui.adapter.OngoingCallRecyclerAdapter;
import com.velrebex.core.util.CallUtil;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.MenuUtil;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.Reachability;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.CallArguments;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base for the app's activities: subclasses build the drawer, content views and progress dialog,
 * and inherit navigation, call and chat handling along with the callbacks that the chat,
 * incoming-call, calling and PII dialog components invoke.
 */
public class BaseActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
        ChatFragment.InChatInterface,
        IncomingCallFragment.IncomingCallInterface,
        CallingFragment.CallingInterface, DialogUtil.PiiDialogInterface {

    public static final String PACKAGE_PROSPECT = "com.velrebex.prospect";
    public static final String PACKAGE_AGENT = "com.velrebex.agent";
    public static final String BR_ACTION_CAMERA_RELEASED = "velrebex camera released";

    /**
     * Registers the listener with the application-wide proxy when one exists; without a proxy the
     * listener is dropped and only a console marker is printed, so callers should not assume
     * registration succeeded.
     */
    public void initProxy(ListenerProxy.ProxyEventsListner listener) {
        if (InstacApp.getApplication().getListenerProxy() != null) {
            InstacApp.getApplication().getListenerProxy().addProxyEventsListner(listener);
        } else {
            System.out.println("!!! initProxy");
        }
    }

    /**
     * Static, so the value is shared by every activity in the process rather than held per
     * instance.
     */
    public static boolean mCoreLoaded = false;
    /**
     * Static login state shared by all BaseActivity instances; onStop reads it to decide whether
     * the reachability task may stop once the last activity is stopped.
     */
    protected static boolean mIsLoggedIn = false;
    /**
     * Filled once in onCreate from isTablet(BaseActivity), which returns false here unless a
     * subclass overrides it.
     */
    protected boolean isTablet;

    /**
     * The fragment this class treats as visible in R.id.fragment; every show helper replaces it,
     * and the remove paths recompute it from the manager or from mFragmentStack.
     */
    protected BaseFragment mCurrentFragment;
    /**
     * The screen that was current before the last back-stack push; the non-immediate pop falls
     * back to it when the parallel list empties.
     */
    protected BaseFragment mPrevFragment;

    protected BaseFragment mCurrentLeftFragment;

    protected RelativeLayout mLeftContent;
    protected FrameLayout mRightContent;
    protected LinearLayout mRightTitleLayout;
    protected LinearLayout mLeftTitleLayout;

    /**
     * True between onResume and onPause; removal calls made while it is false are queued rather
     * than run.
     */
    public boolean isRunning;
    /**
     * Set in onCreate and cleared in onDestroy, not in onStart and onStop, so it means the
     * activity has not yet been destroyed; every show helper returns early while it is false.
     */
    public boolean isStarted;
    /**
     * Static count of started BaseActivity instances across the process, raised in onStart and
     * lowered in onStop, so zero means none is visible.
     */
    private static int sessionDepth = 0;

    protected String userAgent;
    protected String app_name;

    /**
     * Parallel list of the screens shown in the main container. hasBackStack and hasBackStackSize
     * read its size instead of the FragmentManager's entry count, so every show and remove helper
     * must keep it in step.
     */
    protected ArrayList<BaseFragment> mFragmentStack;

    protected FragmentManager mFragmentManager;
    /**
     * Holds only the most recently begun transaction; each helper begins and commits its own, so
     * none is left pending between calls.
     */
    protected FragmentTransaction mTransaction;
    /**
     * Not created in this class; the progress dialog helpers do nothing while it is null.
     */
    protected ProgressDialog mPd;

    //Navigation Drawer variables
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected MenuAdapter mMenuAdapter;
    /**
     * Returned by getCurrenMenu; nothing in this class changes it from 0.
     */
    protected int mCurSelectedMenu = 0;

    /**
     * Blocks a second incoming-call screen until setIncomingCallFragmentCalled(false) clears it.
     */
    private boolean isIncomingCallFragmentCalled;

    /**
     * Handed in through setEmailPhoneDialog; onPause and onResume use its visibility to close it
     * and later reopen it through DialogUtil.pii.
     */
    protected AlertDialog mEmailPhoneDialog;

    protected Snackbar snackbar;
    /**
     * Only reset to false here, in logoutAction.
     */
    protected boolean toRelogin;

    protected SharedPreferences pref;
    /**
     * Single shared editor; createUserAgent and logoutAction write through it, so it must exist
     * before either runs.
     */
    protected SharedPreferences.Editor edit;

    /**
     * Id of the last call for which an incoming screen was opened; showIncomingCallFragment
     * ignores any later request for the same id (case-insensitive), even after the flag is
     * cleared.
     */
    private String mCallbackCallId;
    /**
     * View stored by the setContentView override and used as the snackbar anchor.
     */
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i("%s Activity lifecycle onCreate", this.getClass().toString());
        super.onCreate(savedInstanceState);

        // pref and edit are created before createUserAgent runs below, because that method commits
        // its result through edit.
        pref = PreferenceManager.getDefaultSharedPreferences(InstacApp.getApplication().getApplicationContext());
        edit = pref.edit();

        // Resolves to the isTablet(BaseActivity) overload, since the argument's static type is
        // BaseActivity.
        isTablet = isTablet(this);
        isStarted = true;
        mFragmentManager = getSupportFragmentManager();
        mFragmentStack = new ArrayList<>();

        userAgent = createUserAgent();

        String arch = System.getProperty("os.arch");
        Logger.logI("Architecture: " + arch);

        // Paired with the unregisterReceiver call in onDestroy, so the location settings prompt is
        // only handled while this instance exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationsDialogReceiver,
                new IntentFilter("com.softavail.instac.broadcast.locationdialog"));
    }

    public boolean isTablet(BaseActivity activity) {
        return false;
    }

    protected DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Builds "Android <release>;<app name> <version name>", for example "Android 9;Name 2.1", and
     * stores it under pref_user_agent with a synchronous commit before returning it. If the
     * package lookup fails, or any of the three parts is empty, the empty string is stored and
     * returned instead.
     */
    protected String createUserAgent() {
        String userAgent = "";
        String agentVersionName = "";
        String androidVersionName = "";
        String mobileOperatingSystemVersion;

        PackageManager pm = getPackageManager();
        PackageInfo pi;

        try {
            // Both version strings are only read when the package lookup succeeds; on
            // NameNotFoundException they stay empty, which forces the empty user agent below.
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            agentVersionName = pi.versionName;
            androidVersionName = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        if (!androidVersionName.isEmpty() &&
                !agentVersionName.isEmpty() &&
                !getAppName().isEmpty()) {

            mobileOperatingSystemVersion = new StringBuilder()
                    .append("Android ")
                    .append(androidVersionName)
                    .append(";")
                    .append(getAppName())
                    .append(" ")
                    .append(agentVersionName)
                    .toString();

            userAgent = mobileOperatingSystemVersion;
        }

        edit.putString("pref_user_agent", userAgent).commit();
        return userAgent;
    }

    @Override
    protected void onResume() {
        // The sequence that follows: mark the activity running, resume the proxy, reopen the PII
        // dialog if onPause closed it, then drain the deferred tasks.
        super.onResume();
        // Must be set before the queue is drained: a queued removeOnlyLastFromBackstack or
        // removeFragmentByTag checks isRunning, and if it were still false each task would
        // re-queue itself and this loop would never end.
        isRunning = true;
        InstacApp.setInBackground(false);

        if (InstacApp.getApplication().getListenerProxy() != null) {
            InstacApp.getApplication().getListenerProxy().setPaused(false);
        }

        // The flag is set in onPause when the email/phone dialog was open at that moment; the
        // dialog is reopened once and the flag cleared so the next resume does not repeat it.
        if (InstacApp.getApplication().showEmailPhoneDialog) {
            boolean isDialogShowing = (mEmailPhoneDialog != null && mEmailPhoneDialog.isShowing());
            DialogUtil.pii(this, null, false, false, isProspect(), isDialogShowing);
            InstacApp.getApplication().showEmailPhoneDialog = false;

        }
        Logger.i("%s Activity lifecycle onResume", this.getClass().toString());

        // Runs the tasks in FIFO order, one poll per iteration, so tasks added while draining also
        // run in this pass.
        while (queueForOnResume != null && queueForOnResume.size() > 0) {
            Runnable r = queueForOnResume.poll();
            r.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        InstacApp.setInBackground(true);

        if (InstacApp.getApplication().getListenerProxy() != null) {
            InstacApp.getApplication().getListenerProxy().setPaused(true);

        }

        // When the email/phone dialog is visible, its positive button is clicked to close it and
        // the application flag asks onResume to show it again; otherwise the flag is cleared so a
        // stale request is not replayed.
        if (mEmailPhoneDialog != null && mEmailPhoneDialog.isShowing()) {
            InstacApp.getApplication().showEmailPhoneDialog = true;
            mEmailPhoneDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            InstacApp.getApplication().showEmailPhoneDialog = false;
        }
        Logger.i("%s Activity lifecycle onPause", this.getClass().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts started activities across all instances, as sessionDepth is static.
        sessionDepth++;

        Logger.i("%s Activity lifecycle onStart", this.getClass().toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded so an onStop with no matching onStart cannot push the count below zero.
        if (sessionDepth > 0) {
            sessionDepth--;
        }

        // Stops the reachability task only when no BaseActivity remains started and the user is
        // logged out. For example, activities A and B started gives depth 2; stopping A leaves 1
        // and keeps the task, and stopping B reaches 0.
        if (sessionDepth == 0 && !mIsLoggedIn) {
            Reachability.getInterfaces().stopAsynchronousTask();
        }
        Logger.i("%s Activity lifecycle onStop", this.getClass().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isStarted = false;

        // Balances the registration in onCreate; the receiver holds a reference to this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationsDialogReceiver);

        // Closes dialogs tied to this window before it goes away; the email/phone dialog is
        // dismissed even when it is not showing.
        if (mPd != null && mPd.isShowing()) {
            mPd.cancel();
        }
        if (mEmailPhoneDialog != null) {
            mEmailPhoneDialog.dismiss();
            Logger.i("mEmailPhoneDialog onDestroy mEmailPhoneDialog != null");
        }
        Logger.i("%s Activity lifecycle onDestroy", this.getClass().toString());
    }

    /**
     * Closes the drawer at once, then runs the chosen menu action on the main thread 220 ms later.
     * Most entries first clear the back stack so that the new screen sits directly above the root
     * screen.
     */
    protected void handleDrawerMenuClick(final int position) {

        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // MENU_VISITORS_LIST falls through to MENU_DASHBOARD, so both open the same
                // screen.
                switch (position) {
                    case MenuUtil.MENU_VISITORS_LIST:
                    case MenuUtil.MENU_DASHBOARD: {
                        removeAllFromBackstack();
                        VanityFragment vanityFragment = new VanityFragment();
                        // showFragment also resets mFragmentStack to this single entry.
                        showFragment(vanityFragment);
                    }
                    break;

                    case MenuUtil.MENU_INVITE: {
                        removeAllFromBackstack();
                        IntegrationFragment integrationFragment = new IntegrationFragment();
                        integrationFragment.setFromButton(true);
                        showFragmentAndAddToBackstack(integrationFragment);
                    }
                    break;

                    case MenuUtil.MENU_ABOUT:
                        removeAllFromBackstack();
                        AboutFragment fragment = new AboutFragment();
                        fragment.setShowOkButton(false);
                        showFragmentAndAddToBackstack(fragment);
                        break;
                    case MenuUtil.MENU_AVAILABILITY: {
                        removeAllFromBackstack();

                        ArrayList<UserLocation> locations = new ArrayList<>();
                        // Saved locations are only loaded when agent info with an id exists;
                        // otherwise the list starts empty.
                        if (JFacade.getInstance().getRestManager().getAgentInfo() != null
                                && JFacade.getInstance().getRestManager().getAgentInfo().getId() != null) {

                            locations = LocationManager.getInstance(BaseActivity.this).getUserLocations();
                        }

                        LocationsFragment locationsFragment =
                                LocationsFragment.newInstance(locations,
                                        new LocationsRecyclerAdapter.LocationsRecyclerAdapterInterface() {
                                            @Override
                                            public void onAddNewLocationClicked() {
                                                // Allows a new location only while fewer than 100
                                                // are saved: at 99 the map opens and the 100th can
                                                // be added, and at 100 the too-many alert is shown
                                                // instead.
                                                if (LocationManager.getInstance(BaseActivity.this).getUserLocations().size() < 100) {
                                                    UserLocation location = new UserLocation();
                                                    showMapFragment(MapFragment.MapMode.AddNewLocation, location);
                                                } else {
                                                    DialogUtil.showAlertDialog(BaseActivity.this, getString(R.string.too_many_geofences));
                                                }

                                            }

                                            @Override
                                            public void onDeleteLocation(UserLocation location) {
                                                // The location is removed from the LocationManager
                                                // store; this callback does not refresh the shown
                                                // list itself.
                                                LocationManager.getInstance(BaseActivity.this).removeLocation(location);
                                            }

                                            @Override
                                            public void onEditLocation(UserLocation location) {
                                                showMapFragment(MapFragment.MapMode.EditLocation, location);
                                            }
                                        }
                                );

                        showFragmentAndAddToBackstack(locationsFragment);
                    }
                    break;

                    case MenuUtil.MENU_PROBLEM: {
                        submitReport();
                    }
                    break;

                    case MenuUtil.MENU_LOGOUT: {
                        logout();
                    }
                    break;

                    case MenuUtil.MENU_MY_INFO: {
                        showMyInfo();
                    }

                    break;
                }

            }
        }, 220);
    }

    /**
     * Opens a dialog with a free-text field; confirming sends the trimmed text (null if the field
     * was not found) to reportProblem with fromUser true and reSend false, and cancelling does
     * nothing.
     */
    public void submitReport() {
        AlertDialog.Builder problemAlertBuilder = new AlertDialog.Builder(this);
        problemAlertBuilder.setTitle(R.string.report_a_problem_dialog_header);
        View reportView = LayoutInflater.from(this).inflate(R.layout.report_problem, null);
        final EditText reportMessage = (EditText) reportView.findViewById(R.id.reportMessage);
        problemAlertBuilder.setView(reportView);

        problemAlertBuilder.setPositiveButton(R.string.report_a_problem_dialog_confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = null;
                        if (reportMessage != null) {
                            message = reportMessage.getText().toString().trim();
                        }
                        reportProblem(BaseActivity.this, true, false, message);
                    }
                });

        problemAlertBuilder.setNegativeButton(R.string.report_a_problem_dialog_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        problemAlertBuilder.setCancelable(true);
        AlertDialog problemAlert = problemAlertBuilder.create();
        problemAlert.show();
    }

    protected void showMyInfo() {
        // Clears the stack before pushing, then highlights the My Info row, resolved through the
        // adapter because row positions differ from menu ids.
        removeAllFromBackstack();
        MyInfoFragment fragment = new MyInfoFragment();
        showFragmentAndAddToBackstack(fragment);
        mMenuAdapter.setItemMenuBackgroundState(mMenuAdapter.getAdapterPosition(MenuUtil.MENU_MY_INFO));
    }

    /**
     * Opens the map editor on the back stack; both Cancel and Save pop it synchronously, and Save
     * first stamps the location with the stored username as its user id and adds it to
     * LocationManager.
     */
    private void showMapFragment(MapFragment.MapMode mode, UserLocation location) {
        MapFragment mapFragment = MapFragment.newInstance(mode, location,
                new MapFragment.MapFragmentInterface() {
                    @Override
                    public void onCancelClicked() {
                        removeOnlyLastFromBackstack(true);
                    }

                    @Override
                    public void onSaveClicked(UserLocation location) {
                        String agentId = PreferencesUtil.retrieveUsername(BaseActivity.this);
                        location.setUserId(agentId);
                        LocationManager.getInstance(BaseActivity.this).addLocation(location);
                        removeOnlyLastFromBackstack(true);
                    }
                });
        showFragmentAndAddToBackstack(mapFragment);
    }

    public boolean handleMenuItemCLick(MenuItem item) {
        return false;
    }

    /**
     * Drawer row 0 is skipped, so adapter items are read at position - 1. Menu values 4 and 5 run
     * their action without moving the row highlight; every other value highlights its row first.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (position != 0) {
            // Integer unboxing: a null adapter item would throw here.
            Integer menuClicked = ((Integer) mMenuAdapter.getItem(position - 1));
            if (menuClicked != 5 &&
                    menuClicked != 4) {
                mMenuAdapter.setItemMenuBackgroundState(position - 1);
            }

            handleDrawerMenuClick(menuClicked);
        }
    }

    /**
     * Asks for confirmation; only Yes runs logoutAction(false, true), which clears the saved
     * password and auto-login flag for non-prospect builds.
     */
    protected void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.are_you_sure_logout));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logoutAction(false, true);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * Tears down the session in order: send the logout request, mark logged out, reset the network
     * reconnect state, pop the back stack, optionally clear stored credentials, clear the session
     * and work locations, then show the login chooser screen.
     */
    protected void logoutAction(boolean autoLogin, boolean toclearLoginPref) {
        JFacade.getInstance().getRestManager().sendReqLogout();

        setIsLoggedIn(false);

        NetworkManager.getInstance().onRtcReconnectState(true, 0, false);
        // popBackStack is asynchronous, so the entry count stays fixed during the loop and one pop
        // is queued per existing entry; all of them run later together.
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++) {
            mFragmentManager.popBackStack();
        }

        toRelogin = false;
        if (toclearLoginPref && !isProspect()) {

            // Both edits share one editor and go out in the single commit on the next line.
            edit.putBoolean("pref_should_autologin", false);
            edit.putString("pref_password", "").commit();

            // Credentials and this flag are cleared only when asked and only outside the prospect
            // build.
            LocationManager.getInstance(getApplicationContext()).setUserForced(false);
        }

        clearLeftFragment();

        InstacApp.getApplication().getVcManager().clearSession(true, false);

        LocationManager.getInstance(getApplicationContext()).unregisterWorkLocations();

        InstacApp.getApplication().setLocationManagerSetUp(false);

        CollapsingChooserFragment frag = new CollapsingChooserFragment();
        // Read after the optional reset above, so after a clearing logout the chooser gets false;
        // when the prefs are kept it gets whatever was saved.
        frag.setShouldAutoLogin(pref.getBoolean("pref_should_autologin", false));
        showFragment(frag);
    }

    /**
     * Replaces the container without a back-stack record and moves the fragment to the end of
     * mFragmentStack, removing an earlier copy first so it appears once.
     */
    public void showAddedFragment(BaseAppFragment fragment) {
        if (!isStarted) {
            return;
        }
        fragment.init(this);

        mTransaction = mFragmentManager.beginTransaction();
        mTransaction.replace(R.id.fragment, fragment);
        mCurrentFragment = fragment;
        mFragmentStack.remove(fragment);
        mFragmentStack.add(fragment);

        // commitAllowingStateLoss lets the change go through even after the state has been saved,
        // at the cost of it not being restored later; every show helper here commits this way.
        mTransaction.commitAllowingStateLoss();
    }

    /**
     * Replaces the container and resets mFragmentStack to just this fragment; it adds no
     * back-stack record, so earlier FragmentManager entries are left as they are.
     */
    public void showFragment(BaseAppFragment fragment) {
        if (!isStarted) {
            return;
        }
        fragment.init(this);

        mTransaction = mFragmentManager.beginTransaction();
        mTransaction.replace(R.id.fragment, fragment);
        mCurrentFragment = fragment;
        mFragmentStack.clear();
        mFragmentStack.add(fragment);
        mTransaction.commitAllowingStateLoss();
    }

    /**
     * Same as showFragment but for fragments that are not BaseAppFragment, so no init(this) call
     * is made.
     */
    public void showCoreFragment(BaseFragment fragment) {
        if (!isStarted) {
            return;
        }
        mTransaction = mFragmentManager.beginTransaction();
        mTransaction.replace(R.id.fragment, fragment);
        mCurrentFragment = fragment;
        mFragmentStack.clear();
        mFragmentStack.add(fragment);
        mTransaction.commitAllowingStateLoss();
    }

    /**
     * Like showFragment, but also removes the current fragment explicitly within the same
     * transaction before the replace.
     */
    public void showFragmentAndClear(BaseAppFragment fragment) {
        if (!isStarted) {
            return;
        }
        fragment.init(this);

        mTransaction = mFragmentManager.beginTransaction();
        if (mCurrentFragment != null) {
            mTransaction.remove(mCurrentFragment);
        }

        mTransaction.replace(R.id.fragment, fragment);
        mCurrentFragment = fragment;

        mFragmentStack.clear();
        mFragmentStack.add(fragment);

        mTransaction.commitAllowingStateLoss();
    }

    public void showFragmentAndPopLast(BaseAppFragment fragment) {
        if (!isStarted) {
            return;
        }
        fragment.init(this);
        // Pops the top back-stack record synchronously before the new transaction, so the replace
        // lands above the screen beneath it.
        mFragmentManager.popBackStackImmediate();

        mTransaction = mFragmentManager.beginTransaction();

        mTransaction.replace(R.id.fragment, fragment);
        mCurrentFragment = fragment;
        mFragmentStack.clear();
        mFragmentStack.add(fragment);

        mTransaction.commitAllowingStateLoss();
    }

    /**
     * The left pane has its own container and current pointer and is never recorded in
     * mFragmentStack.
     */
    public void showFragmentLeft(BaseAppFragment fragment) {
        if (!isStarted) {
            return;
        }
        fragment.init(this);

        mTransaction = mFragmentManager.beginTransaction();

        mTransaction.replace(R.id.leftFragment, fragment);
        mCurrentLeftFragment = fragment;

        mTransaction.commitAllowingStateLoss();
    }

    public void showFragmentLeftAndClear(BaseAppFragment fragment) {
        if (!isStarted) {
            return;
        }
        fragment.init(this);

        mTransaction = mFragmentManager.beginTransaction();
        if (mCurrentLeftFragment != null) {
            mTransaction.remove(mCurrentLeftFragment);
        }

        mTransaction.replace(R.id.leftFragment, fragment);
        mCurrentLeftFragment = fragment;

        mTransaction.commitAllowingStateLoss();
    }

    /**
     * Only forgets the pointer; the fragment stays in the left container until something replaces
     * it.
     */
    public void clearLeftFragment() {
        mCurrentLeftFragment = null;
    }

    /**
     * Pushes a screen: the fragment's own tag() names it in the container, and its class name
     * names the back-stack record. The push is appended to mFragmentStack after the commit, and
     * the previous screen is kept in mPrevFragment.
     */
    public void showFragmentAndAddToBackstack(BaseAppFragment fragment) {
        if (!isStarted) {
            return;
        }
        if (fragment == null) {
            return;
        }

        fragment.init(this);

        mTransaction = mFragmentManager.beginTransaction();

        mTransaction.replace(R.id.fragment, fragment, fragment.tag());
        mTransaction.addToBackStack(fragment.getClass().getName());

        // When nothing is current, mPrevFragment keeps its older value rather than becoming null.
        if (mCurrentFragment != null) {
            mPrevFragment = mCurrentFragment;
        }

        mCurrentFragment = fragment;
        mTransaction.commitAllowingStateLoss();
        mFragmentStack.add(fragment);
    }

    /**
     * Core variant of the push: the class name serves both as the container tag and the back-stack
     * name, which is what the synchronous pop in removeOnlyLastFromBackstack looks up to restore
     * mCurrentFragment.
     */
    public void showCoreFragmentAndAddToBackstack(BaseFragment fragment) {

        if (!isStarted) {
            return;
        }
        if (fragment == null) {
            return;
        }

        mTransaction = mFragmentManager.beginTransaction();

        mTransaction.replace(R.id.fragment, fragment, fragment.getClass().getName());
        mTransaction.addToBackStack(fragment.getClass().getName());

        if (mCurrentFragment != null) {
            mPrevFragment = mCurrentFragment;
        }

        mCurrentFragment = fragment;
        mTransaction.commitAllowingStateLoss();
        mFragmentStack.add(fragment);
    }

    public void cancelProgressDialog() {
        if (mPd != null) {
            mPd.cancel();
        }
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.please_wait));
    }

    /**
     * Updates the message and shows the existing dialog; without a dialog created by a subclass
     * this is a no-op.
     */
    public void showProgressDialog(String msg) {
        if (mPd != null) {
            mPd.setMessage(msg);
            mPd.show();
        }
    }

    /**
     * Asks the window directly and returns null when there is no window yet.
     */
    @Override
    public View getCurrentFocus() {
        Window window = getWindow();
        return window != null ? window.getCurrentFocus() : null;
    }

    /**
     * With a focused view the keyboard is hidden from that view's window; without one
     * toggleSoftInput is used, which flips the current state rather than forcing it hidden.
     */
    void hideKeyboard() {
        final View view = getCurrentFocus();
        if (view != null) {
            hideKeyboard(view);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(0, 0);
            }
        }
    }

    void hideKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    void showKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Returns whether our current OS level is HoneyComb (3.0) or later.
     *
     * @return true if we are running HoneyComb or later.
     */
    public boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    // TODO : to work on this, to get accurate calculation on if device is tablet or not
    public boolean isTablet(Context ctx) {
        return false;
    }

    public boolean isHoneycombTablet(Context ctx) {
        return isHoneycomb() && isTablet(ctx);
    }

    /**
     * Can be null after removeAllFromBackstack until another screen is shown.
     */
    public BaseFragment getCurrenFragment() {
        return mCurrentFragment;
    }

    public int getCurrenMenu() {
        return mCurSelectedMenu;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    public boolean isIsLoggedIn() {
        return mIsLoggedIn;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        mIsLoggedIn = isLoggedIn;
    }

    /**
     * Only acts while started and running; otherwise nothing changes and nothing is queued, unlike
     * removeOnlyLastFromBackstack.
     */
    public void removeAllFromBackstack() {
        if (isStarted && isRunning) {
            try {
                // As in logoutAction, the count is fixed while the asynchronous pops are queued,
                // so one pop is queued per entry.
                for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++) {
                    mFragmentManager.popBackStack();
                }
            } catch (IllegalStateException e) {
                Logger.logD("IllegalStateException when popping backstack");
            }
            // Left null until the next show call sets it, even though the root screen remains in
            // the container.
            mCurrentFragment = null;
            // Only the first screen, shown with no back-stack record, stays.
            while (mFragmentStack.size() > 1) {
                mFragmentStack.remove(mFragmentStack.size() - 1);
            }
            if (isTablet) {
            }
        }
    }

    /**
     * Field initialiser, so the queue exists before onCreate runs even though it is declared after
     * its use in onResume.
     */
    protected Queue<Runnable> queueForOnResume = new ConcurrentLinkedQueue<>();

    /**
     * Pops the top screen and keeps mCurrentFragment and mFragmentStack in step. When the activity
     * is not running the call is queued for onResume and true is returned. It returns false when
     * mFragmentStack is empty, when an exception occurs, or on the asynchronous path when the
     * manager has no entries or the list is emptied.
     */
    public boolean removeOnlyLastFromBackstack(final boolean toDoImmediately) {
        Logger.e("removeOnlyLastFromBackstack isStarted: %s isRunning: %s hasBackStack %s", isStarted, isRunning, hasBackStack());
        Logger.logD("removeOnlyLastFromBackstack: " + Util.toString(Thread.currentThread().getStackTrace()));
        try {
            if (isStarted && isRunning) {
                if (hasBackStack()) {
                    String backStackTag;

                    if (toDoImmediately) {
                        // The synchronous pop lets the remaining records be read right away to
                        // decide which fragment is now current.
                        mFragmentManager.popBackStackImmediate();

                        if (mFragmentManager.getBackStackEntryCount() > 0) {
                            // The top record's name is used as a fragment tag; the core push
                            // helper uses the class name for both, so the lookup resolves for
                            // those screens.
                            backStackTag = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName();
                            mCurrentFragment =
                                    (BaseFragment) mFragmentManager
                                            .findFragmentByTag(backStackTag);
                        } else {
                            // With no records left the fragment now in the container becomes
                            // current.
                            mCurrentFragment = (BaseFragment) mFragmentManager.findFragmentById(R.id.fragment);
                        }
                        if (mFragmentStack.size() > 0) {
                            mFragmentStack.remove(mFragmentStack.size() - 1);
                        }

                    } else {
                        // Asynchronous pop: the manager still shows the old state, so the new
                        // current screen comes from mFragmentStack. For example [A, B, C] becomes
                        // [A, B] with B current, and [A] becomes empty with mPrevFragment current.
                        mFragmentManager.popBackStack();

                        if (mFragmentStack.size() > 1) {
                            mFragmentStack.remove(mFragmentStack.size() - 1);
                            mCurrentFragment = mFragmentStack.get(mFragmentStack.size() - 1);
                        } else if (mFragmentStack.size() == 1) {
                            mFragmentStack.remove(0);
                            mCurrentFragment = mPrevFragment;
                        }

                        // The entry count read here predates the queued pop, so with one record
                        // left this still returns true.
                        if (mFragmentManager.getBackStackEntryCount() <= 0 || mFragmentStack.size() == 0) {
                            if (isTablet) {
                            }
                            return false;
                        }
                    }
                } else {
                    if (isTablet) {
                    }
                    return false;

                }
            } else if (!isRunning) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        removeOnlyLastFromBackstack(toDoImmediately);
                    }
                };
                queueForOnResume.add(task);
            }
        } catch (final Exception e) {
            Logger.logE("removeOnlyLastFromBackstack > " + Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Pushes the chat screen for the participant's id and then reports the open chat through
     * setChatIsOpenWith, which does nothing here.
     */
    public void showChatFragmentWithVisitor(final JParticipant user) {
        if (user != null) {
            ChatFragment chatFragment = ChatFragment.newInstance(user.getId());
            showCoreFragmentAndAddToBackstack(chatFragment);
            setChatIsOpenWith(user.getId());
        }
    }

    public void setChatIsOpenWith(String visitorId) {
    }

    /**
     * Looks up the participant, accepts the first chat call that is ringing and skips ended ones,
     * then opens the chat screen whether or not one was accepted. It returns without opening
     * anything if the participant or its chat list is missing.
     */
    public void showChatWithVisitorId(final String visitorId) {
        final JParticipant user = JFacade.getInstance().getRTCManager().participantWithId(visitorId);
        if (null == user || null == user.chatCalls()) return;

        for (int i = 0; i < user.chatCalls().size(); i++) {
            final JCall call = user.chatCalls().get(i);
            JCall.CallState state = call.callState();
            if (state != JCall.CallState.CallStateEnded) {
                if (state == JCall.CallState.CallStateRinging) {
                    JFacade.getInstance().getRTCManager().acceptChat(user.chatCalls().get(i).callId());
                    break;
                }
            }
        }
        showChatFragmentWithVisitor(user);
    }

    public void navigateToCall(JParticipant user) {
        getVCM().navigateToCall(user);
    }

    protected void showIncomingCallFragment(String callId, CallArguments args) {

        Log.d("PantIncoming", "INCOMINGCALL show" + Log.getStackTraceString(new Exception()));

        // Parsed as flag || (id set && same id): the screen is skipped while one is already shown,
        // or when this id was already handled before.
        if (isIncomingCallFragmentCalled || mCallbackCallId != null && mCallbackCallId.equalsIgnoreCase(callId)) {
            return;
        }
        Logger.e("showIncomingCallFragment callId is %s", callId);

        // An empty call id shows nothing; if no screens are recorded the activity finishes, as it
        // would otherwise have nothing to display.
        if (TextUtils.isEmpty(callId)) {
            if (!hasBackStack()) {
                finish();
            }
            return;
        }


        // Set before the fragment is shown so a repeat call for the same call is ignored from here
        // on.
        isIncomingCallFragmentCalled = true;
        mCallbackCallId = callId;

        // An auto-saving screen is saved and closed before the call screen replaces it.
        if (mCurrentFragment instanceof AutoSaveableFragment) {
            ((AutoSaveableFragment) mCurrentFragment).saveAndClose();
        }

        IncomingCallFragment fragment = IncomingCallFragment.newInstance(callId, args);
        // Over a normal screen the call screen is pushed, so it can be popped back; over the
        // splash screen or on an empty stack it replaces everything and resets mFragmentStack.
        if (hasBackStack() && !(mCurrentFragment instanceof SplashFragment)) {
            showCoreFragmentAndAddToBackstack(fragment);
        } else {
            showCoreFragment(fragment);
        }

    }

    /**
     * Removes the incoming-call screen only when it is current and shows this call id; it pops
     * synchronously and may finish the activity when nothing is left. The return value says
     * whether a removal happened.
     */
    @Override
    public boolean removeIncomingCallFragment(String callId, boolean finishIfLast, boolean
            finishIfSDK) {
        boolean result = false;
        Logger.logD("IncomingCall screen: remove - " + callId + " mCurrentFragment: "
                + mCurrentFragment + " Stack.size: "
                + mFragmentStack.size());
        if (!TextUtils.isEmpty(callId) && mCurrentFragment instanceof IncomingCallFragment) {
            IncomingCallFragment current = (IncomingCallFragment) mCurrentFragment;
            if (callId.equals(current.getCallId())) {
                removeOnlyLastFromBackstack(true);
                if (finishIfLast && !hasBackStack()) {
                    finish();
                }

                result = true;
            }
        }
        return result;
    }

    /**
     * While the device is off-hook in another call a snackbar is shown instead of starting the
     * call.
     */
    public void makeVideoCallWithParticipantId(String participantId, boolean isAudioCall) {
        if (CallUtil.isCallOffHook(this)) {
            showCallOffHookAlert();
        } else {
            InstacApp.getApplication().getVcManager().initiateOutgoingCall(participantId, isAudioCall);
        }
    }

    public void showCallOffHookAlert() {
        // No snackbar without a stored content view. This local variable shadows the snackbar
        // field.
        if (null != getContentView()) {
            Snackbar snackbar = Snackbar.make(getContentView(), R.string.you_are_currently_in_call, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.error_background));
            snackbar.show();
        }
    }

    /**
     * Confirms removal of the visitor at the adapter position; Yes deletes that visitor through
     * the RTC manager and refreshes the adapter, and either button then dismisses the dialog.
     */
    public void deleteDialog(Context context, final int position, final OngoingCallRecyclerAdapter recyclerAdapter) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (recyclerAdapter != null) {
                            JFacade.getInstance().getRTCManager().deleteVisitorWithId(recyclerAdapter.getItem(position).getId());
                            recyclerAdapter.update();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_remove_this_visitor))
                .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();

    }

    /**
     * Resets the drawer highlight to Availability when leaving the map and to the visitors list
     * otherwise. The fragment's own onBackPressed returning false consumes the key, and only then
     * is the drawer or the default back handling used.
     */
    @Override
    public void onBackPressed() {

        if (mCurrentFragment != null) {
            if (mCurrentFragment instanceof MapFragment)
                mMenuAdapter.setItemMenuBackgroundState(mMenuAdapter.getAdapterPosition(MenuUtil.MENU_AVAILABILITY));
            else
                mMenuAdapter.setItemMenuBackgroundState(mMenuAdapter.getAdapterPosition(MenuUtil.MENU_VISITORS_LIST));

            if (!mCurrentFragment.onBackPressed())
                return;
        }

        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Volume keys stop a playing ringtone and are consumed, otherwise handled normally. The menu
     * key toggles an unlocked drawer and is always consumed, even when the drawer is locked or
     * missing.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean result = true;
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (InstacApp.getApplication().getVcManager() != null
                        && InstacApp.getApplication().getVcManager().isRingtonePlaying()) {
                    InstacApp.getApplication().getVcManager().stopRingtone();
                } else {
                    result = super.onKeyDown(keycode, e);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (mDrawerLayout != null && mDrawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }

                break;
            default:
                result = super.onKeyDown(keycode, e);
                break;
        }
        return result;
    }

    public void onRTCEvent(final JRTCEvent event) {

    }

    public void onRestEvent(final JRestEvent event) {

    }

    public boolean isTablet() {
        return isTablet;
    }

    public LinearLayout getLeftTitleLayout() {
        return mLeftTitleLayout;
    }

    public LinearLayout getRigthTitleLayout() {
        return mRightTitleLayout;
    }

    public RelativeLayout getLeftContent() {
        return mLeftContent;
    }

    public FrameLayout getRightContent() {
        return mRightContent;
    }

    public BaseFragment getCurrentLeftFragment() {
        return mCurrentLeftFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code passed to startResolutionForResult by mLocationsDialogReceiver.
        switch (requestCode) {
            case LocationManager.REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    // A user who accepts the settings change gets location updates started, while
                    // one who declines has the location client stopped; any other result is
                    // ignored.
                    case RESULT_OK:
                        LocationManager.getInstance(this).startLocationUpdates();
                        break;
                    case RESULT_CANCELED:
                        LocationManager.getInstance(this).stopGoogleLocationClient();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Resolved on first use and cached; createUserAgent calls it up to twice.
     */
    protected String getAppName() {
        if (app_name == null) {
            app_name = getString(R.string.app_name);
        }
        return app_name;
    }

    /**
     * Clearing the flag also drops the keep-screen-on window flag, letting the screen sleep again
     * after the call screen.
     */
    @Override
    public void setIncomingCallFragmentCalled(boolean called) {
        isIncomingCallFragmentCalled = called;
        if (!isIncomingCallFragmentCalled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public AlertDialog getEmailPhoneDialog() {
        return mEmailPhoneDialog;
    }

    @Override
    public void setEmailPhoneDialog(AlertDialog emailPhoneDialog) {
        mEmailPhoneDialog = emailPhoneDialog;
    }

    /**
     * Static so it can run from any context; it starts the LogsUpload service with the user flag,
     * the resend flag and the message as extras.
     */
    protected static void reportProblem(Context context, boolean fromUser, boolean reSend, String msg) {
        Intent msgIntent = new Intent(context, LogsUpload.class);
        msgIntent.putExtra("EXTRA_FROM_USER", fromUser);
        msgIntent.putExtra("EXTRA_RE_SEND", reSend);
        msgIntent.putExtra("EXTRA_MSG", msg);
        context.startService(msgIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.i("%s Activity lifecycle onConfigurationChanged %s", this.getClass().toString(), newConfig);
    }

    /**
     * Reads mFragmentStack, not the FragmentManager, so a single root screen shown with
     * showFragment already counts as a back stack.
     */
    public boolean hasBackStack() {
        return (mFragmentManager != null && mFragmentStack != null && mFragmentStack.size() > 0);
    }

    /**
     * Returns 0 when the manager or list is missing, so size checks elsewhere treat that as an
     * empty stack.
     */
    public int hasBackStackSize() {
        return (mFragmentManager != null && mFragmentStack != null)
                ? mFragmentStack.size() : 0;
    }

    /**
     * The static CallingFragment.callId is set at once, before the posted show runs, so a second
     * request for the same call in the meantime is rejected by the check above.
     */
    public void showCallingFragment(final String callId) {
        Logger.i("CallingFragment: ActionOutgoingCallRequest callId: %s, currId: %s", callId, CallingFragment.callId);
        if (isFinishing() || callId == null || mCurrentFragment instanceof CallingFragment
                || (CallingFragment.callId != null && callId.equals(CallingFragment.callId))) {
            return;
        }

        CallingFragment.callId = callId;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showCallingAppFragment(callId);
            }
        });
    }

    private void showCallingAppFragment(String callId) {
        CallingFragment fragment = CallingFragment.newInstance(callId);
        showCoreFragmentAndAddToBackstack(fragment);
    }

    /**
     * Shows a reply prompt only while running, with a content view, for a participant other than
     * the active chat person and outside the incoming-call and calling screens.
     */
    public void showChatSnackbar(final String participantId) {

        if (null != getContentView() &&
                isRunning &&
                participantId != null &&
                (InstacApp.getApplication().getVcManager().getActiveChatPerson() == null
                        || !InstacApp.getApplication().getVcManager().getActiveChatPerson().equalsIgnoreCase(participantId)) &&
                JFacade.getInstance().getRTCManager() != null &&
                !(mCurrentFragment instanceof IncomingCallFragment) &&
                !(mCurrentFragment instanceof CallingFragment)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    JParticipant user = JFacade.getInstance().getRTCManager().participantWithId(participantId);
                    String message = getString(R.string.chat_new);
                    // Falls back to the generic message when the participant is unknown or its
                    // trimmed name is empty.
                    if (user != null && !TextUtils.isEmpty(user.name().trim())) {
                        message = String.format(
                                getString(R.string.chat_from),
                                user.name());
                    }
                    snackbar = Snackbar.make(getContentView(),
                            message, Snackbar.LENGTH_LONG);
                    // The explicit duration of 7000 ms replaces the LENGTH_LONG passed to make.
                    snackbar.setDuration(7000);
                    snackbar.setAction(R.string.reply, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openChat(participantId);
                        }
                    });
                    snackbar.show();
                }
            });
        }
    }

    /**
     * Does nothing when the chat with this id (case-insensitive) is already the active one.
     */
    protected void openChat(final String id) {
        if (InstacApp.getApplication().getVcManager().getActiveChatPerson() == null
                || !InstacApp.getApplication().getVcManager().getActiveChatPerson().equalsIgnoreCase(id)) {
            showChatWithVisitorId(id);
        }
    }

    /**
     * Removes the fragment with the given tag. While the activity is paused the
     * removal is queued and performed on the next onResume.
     */
    public boolean removeFragmentByTag(final String tag) {
        Logger.i("removeFragmentByTag: %s", tag);
        boolean isResult = true;
        try {
            // A missing manager or tag returns false; a destroyed activity returns true without
            // doing anything.
            if (mFragmentManager != null && tag != null) {
                if (isStarted) {
                    if (!isRunning) {
                        queueForOnResume.add(new Runnable() {
                            @Override
                            public void run() {
                                removeFragmentByTag(tag);
                            }
                        });
                        Logger.i("tasks.add REMOVE_FRAGMENT_BY_TAG: %s", tag);
                        return true;

                    }
                    // When mFragmentStack is empty only the fragment in the container is checked
                    // against the tag; if the container holds no BaseAppFragment the exception
                    // path returns false.
                    if (!hasBackStack()) {
                        BaseAppFragment fragment = getCurrentVisualFragment();
                        if (fragment.tag().equals(tag)) {
                            isResult = remove(fragment);
                        } else {
                            isResult = false;
                        }
                    } else {
                        isResult = remove(getFragment(tag));
                    }
                }
            } else {
                isResult = false;
            }
        } catch (Exception e) {
            Logger.e("removeFragmentByTag: %s err: > %s", tag, Log.getStackTraceString(e));
            isResult = false;
        }
        return isResult;
    }

    public BaseAppFragment getCurrentVisualFragment() {
        if (mFragmentManager == null) {
            return null;
        }
        Fragment fragment = mFragmentManager.findFragmentById(R.id.fragment);
        // Returns null for an empty container and for fragments that are not BaseAppFragment.
        return (fragment != null && fragment instanceof BaseAppFragment)
                ? ((BaseAppFragment) fragment) : null;
    }

    public BaseAppFragment getFragment(String tag) {
        if (mFragmentManager == null || tag == null) {
            return null;
        }
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        return (fragment != null && fragment instanceof BaseAppFragment)
                ? ((BaseAppFragment) fragment) : null;
    }

    /**
     * Returns true as soon as the removal is posted, before it has run. The posted task removes
     * the fragment and executes pending transactions, then posts again so mCurrentFragment is read
     * from the container after the removal has settled.
     */
    public boolean remove(final BaseAppFragment fragment) {
        boolean isResult = true;
        if (mFragmentManager != null && fragment != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses commit, not commitAllowingStateLoss, so unlike the show helpers this
                    // removal throws if the state has already been saved.
                    mFragmentManager.beginTransaction().remove(fragment).commit();
                    mFragmentManager.executePendingTransactions();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentFragment = getCurrentVisualFragment();
                        }
                    });

                }
            });
        } else {
            isResult = false;
        }
        return isResult;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Only records the view as the snackbar anchor; the superclass is not called, so this overload
     * does not attach the view to the window.
     */
    @Override
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    @Override
    public boolean isProspect() {
        return InstacApp.getApplication().isProspect();
    }

    @Override
    public boolean isSmartVideoBuild() {
        // Compares two fixed strings, so the result does not change at runtime.
        return "AGENT".equalsIgnoreCase("SMARTVIDEO");
    }

    @Override
    public void sendNotification(String message) {
        InstacApp.sendNotification(this, message);
    }

    @Override
    public boolean isInCallActivityResumed() {
        return InstacApp.getApplication().isInCallActivityResumed;
    }

    @Override
    public void openPii(Util.SimpleListener listener, boolean force, boolean fromDelay) {
        boolean isDialogShowing = (mEmailPhoneDialog != null && mEmailPhoneDialog.isShowing());
        DialogUtil.pii(this, listener, force, fromDelay, isProspect(), isDialogShowing);
    }

    @Override
    public void stopNavigationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void restoreNavigationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public boolean isExternalLogin() {
        return false;
    }

    @Override
    public void sendNotificationMissedCall(Context c, String callId, String callerName, String callerId) {
        InstacApp.sendNotificationMissedCall(this, callId, callerName, callerId);
    }

    @Override
    public Intent getLastGcmIntent() {
        return InstacApp.getApplication().getLastGcmIntent();
    }

    @Override
    public void setLastGcmIntent(Intent intent) {
        InstacApp.getApplication().setLastGcmIntent(intent);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * With exactly one recorded screen the incoming-call screen is swapped for the dashboard by
     * popping it; otherwise the incoming screen for this call is removed and the activity may
     * finish if nothing remains.
     */
    @Override
    public void handleCallAnswered(String callId) {
        if (isRunning() && hasBackStackSize() == 1) {
            VanityFragment fragment = new VanityFragment();
            showFragmentAndPopLast(fragment);
        } else {
            removeIncomingCallFragment(callId, true, false);
        }
    }

    /**
     * With a chat, an empty stack posts a missed-call notification, while a non-empty one gets a
     * call-back-chat intent delivered straight to onNewIntent without starting an activity.
     * Without a chat the notification is always posted and the activity finishes on an empty
     * stack.
     */
    @Override
    public void handleCallEnded(boolean isHaveChat, String callId, String callerName, final String visitorId) {
        if (isHaveChat) {
            if (hasBackStackSize() <= 0) {
                sendNotificationMissedCall(this, callId, callerName, visitorId);
            } else {
                Intent intChatBack = new Intent(this, LoginActivity.class);
                intChatBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intChatBack.setAction("ACTION_CALL_BACK_CHAT");
                intChatBack.putExtra("id", callId);
                intChatBack.putExtra("EXTRA_NOTIFY_MISSED_CALL", true);
                intChatBack.putExtra("EXTRA_OPEN_CHAT_WITH", visitorId);
                onNewIntent(intChatBack);
            }
        } else {
            sendNotificationMissedCall(this, callId, callerName, visitorId);
            if (hasBackStackSize() <= 0) {
                finish();
            }
        }
    }

    @Override
    public VideoCallsManager getVCM() {
        return InstacApp.getApplication().getVcManager();
    }

    @Override
    public boolean removeOnlyLastFromBackStack(boolean toDoImmediately, boolean checkSDK) {
        return removeOnlyLastFromBackstack(toDoImmediately);
    }

    @Override
    public void removeChatFragment(JParticipant visitor) {
        // return to an accepted video call on this device before closing the chat
        if (visitor != null && visitor.videoCalls().size() > 0) {
            for (int i = 0; i < visitor.videoCalls().size(); i++) {
                JCall call = visitor.videoCalls().get(i);
                if (call.callState() == JCall.CallState.CallStateAccepted
                        && call.isConnectedToThisDevice()) {
                    navigateToCall(visitor);
                }
            }
        }

        // Always popped asynchronously after the optional call navigation above.
        removeOnlyLastFromBackstack(false);
    }

    /**
     * Registered on the local broadcast manager in onCreate and unregistered in onDestroy. It
     * expects a Play services Status under the "status" extra, and the result comes back through
     * onActivityResult with LocationManager.REQUEST_CHECK_SETTINGS.
     */
    private BroadcastReceiver mLocationsDialogReceiver = new BroadcastReceiver() {
        // An IntentSender.SendIntentException from startResolutionForResult is swallowed, so no
        // dialog appears and onActivityResult is not called.
        @Override
        public void onReceive(Context context, Intent intent) {

            System.out.println();
            try {
                Status status = intent.getParcelableExtra("status");
                status.startResolutionForResult(BaseActivity.this, LocationManager.REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException e) {
                // silence
            }
        }
    };
}
