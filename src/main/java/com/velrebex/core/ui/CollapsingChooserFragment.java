/*
 * Shows three collapsible panels for login, sign-up and joining by short link. Opening one panel
 * animates any other open panel closed, and the headers stay disabled until the animation ends.
 * Login, autologin, sign-up and short-link requests go to the JFacade rest manager, mostly on
 * background threads. Results return through the two onResponse callbacks, which post UI work
 * through mHandler. The static flags mShouldAutoLogin and mLoginStarted are shared by every
 * instance and decide in onActivityCreated whether an automatic login starts. A successful login,
 * or an established RTC channel after a short-link join, replaces the screen with VanityFragment.
 */
package com.velrebex.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.interfaces.RTCResponseHandlerInterface;
import com.velrebex.core.interfaces.RestResponseHandlerInterface;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Errors;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.Util;

import java.util.List;

/**
 * Acts as its own click listener for the login, forgot-password, error-close, sign-up, next and
 * report views, and as the receiver of both REST and RTC response events.
 */
public class CollapsingChooserFragment extends BaseAppFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RestResponseHandlerInterface, RTCResponseHandlerInterface {

    private View fragmentView;

    private View mLoginHeader;
    private View mSignUpHeader;
    private View mJoinHeader;

    private View mLoginContainer;
    private View mSignUpContainer;
    private View mJoinContainer;

    private ImageView mJoinArrow;
    private ImageView mLoginArrow;
    private ImageView mSignUpArrow;

    private LinearLayout mErrorLayout;
    private TextView mErrorText;
    private TextView mErrorClose;
    private TextView mForgotPasswordText;
    private CheckBox mRememberCheckbox;
    private EditText mMobileNumEdit;
    private EditText mPasswordEdit;
    private EditText mCompanyEdit;

    private Button mLoginButton;

    private EditText mShortURL;
    private Button mNextButton;

    /**
     * Set by setLoginAfterSignedup and consumed once in onCreateView, which then logs in with
     * mTempUsername and mTempPassword.
     */
    private boolean mLoggedInAfterSignup = false;
    private String mTempUsername;
    private String mTempPassword;

    /**
     * Static, so the value is shared by all instances and survives recreation of the fragment;
     * setShouldAutoLogin writes it and onActivityCreated clears it after one attempt.
     */
    private static boolean mShouldAutoLogin = false;
    /**
     * Static; becomes true when a login or autologin starts and false again on failure or in
     * onLogin. While it is true, onActivityCreated starts no further autologin.
     */
    private static boolean mLoginStarted = false;
    /**
     * When non-null at initUi time, the join panel is shown and the name is submitted at once as a
     * short link, then the field is cleared.
     */
    private String mAgentName;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPhoneNumber;
    private EditText mCompany;
    private EditText mPassword;
    private EditText mRepeatPassword;
    private Button mEnter;

    /**
     * Boxed and null until set, so it must be assigned before login() or autologin() runs; their
     * threads unbox it with `!`, which would throw on null.
     */
    private Boolean reLoginAfterLogout;

    /**
     * Prefixes used by manageShortUrl to rewrite plain-http or scheme-less links to https.
     */
    private static final String HTTP_URL = "http://";
    private static final String HTTPS_URL = "https://";

    /**
     * Holds the intent delivered to onNewIntent until updateShortURL reads its data; onPause also
     * clears it, so a link is acted on at most once.
     */
    private Intent mIntent;

    /**
     * Recomputes connectivity from the context rather than reading intent extras. It is registered
     * in onResume and unregistered in onPause on the app's local broadcast manager.
     */
    private BroadcastReceiver mNetworkAvailabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOnline = NetworkManager.isNetworkConnected(context);
            updateNetworkGauge(isOnline);
        }
    };

    private ImageView mNetworkGauge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // fragmentView must be assigned before initUi, because initLoginUI calls updateServerText,
        // which looks up views through fragmentView.
        fragmentView = inflater.inflate(R.layout.fragment_collapsing_chooser, container, false);
        initUi(fragmentView);

        stopNavigationDrawer();

        // Both temporary credentials must be non-empty. Otherwise the flag stays set and no login
        // is attempted.
        if (mLoggedInAfterSignup) {
            if (mTempUsername != null && !mTempUsername.isEmpty() && mTempPassword != null && !mTempPassword.isEmpty()) {
                signedUp();
                mLoggedInAfterSignup = false;
            }
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts with this exact action string reach the gauge, and only while the
        // fragment is resumed.
        InstacApp.getApplication().getLocalBroadcastManager().registerReceiver(mNetworkAvailabilityReceiver,
                new IntentFilter("InstacApp.network-status-update"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getMainActivity().hideKeyboard();
        restoreLockModePrevious();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Autologin runs at most once per setShouldAutoLogin(true). If setUsernameAndPassword
        // prefilled a saved password, a normal credential login is used; otherwise the server-side
        // autologin request is sent.
        if (!mLoginStarted && mShouldAutoLogin && NetworkManager.isNetworkConnected(getActivity()) && (mAgentName == null)) {
            if (!mPasswordEdit.getText().toString().equals("")) {
                loginClick();
            } else {
                reLoginAfterLogout = false;
                mLoginStarted = true;
                autologin();
            }
            mShouldAutoLogin = false;
        }

        // In the smart-video layout the window stops resizing for the keyboard while this view
        // exists; onDestroyView switches back to adjust-resize.
        if (isSmartVideo()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isSmartVideo()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected void initUi(View view) {
        // Order matters here. initJoinUI must run before the mAgentName block, which writes to
        // mShortURL. initLoginUI sets up mPasswordEdit, which onActivityCreated reads later.
        initLoginUI(view);

        initJoinUI(view);

        mSignUpHeader = view.findViewById(R.id.signUpHeader);
        mSignUpContainer = view.findViewById(R.id.signUpContainer);
        initSignUpUI(view);

        // Each header toggles its own panel through onSignUp, onLogin or onJoin; the shared
        // header-enabled state keeps taps from overlapping animations.
        mSignUpHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUp();
            }
        });

        mErrorLayout = (LinearLayout) view.findViewById(R.id.welcomeBottomLayout);
        mErrorText = (TextView) view.findViewById(R.id.welcomeErrorText);
        mErrorClose = (TextView) view.findViewById(R.id.welcomeErrorClose);
        mErrorClose.setOnClickListener(this);

        mLoginHeader = view.findViewById(R.id.loginHeader);
        mLoginContainer = view.findViewById(R.id.loginContainer);

        // In smart-video mode the login panel is expanded from the start, and its header gets no
        // click listener, so tapping cannot collapse it.
        if (isSmartVideo()) {
            initSmartVideoLogin(view);
            expand(mLoginContainer);
        } else {
            mLoginHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLogin();
                }
            });
        }

        mJoinHeader = view.findViewById(R.id.joinHeader);
        mJoinContainer = view.findViewById(R.id.joinContainer);
        mJoinHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJoin();
            }
        });
        // Opens the join panel and submits the preset name as a short link straight away, as if
        // Next had been pressed.
        if (mAgentName != null) {
            mJoinContainer.setVisibility(View.VISIBLE);
            mShortURL.setText(mAgentName);
            manageShortUrl(mAgentName);
            mAgentName = null;
        }

        mJoinArrow = (ImageView) view.findViewById(R.id.joinArrow);
        mLoginArrow = (ImageView) view.findViewById(R.id.loginArrow);
        mSignUpArrow = (ImageView) view.findViewById(R.id.signUpArrow);

        TextView copyrightView = (TextView) view.findViewById(R.id.copyrightText);
        initCopyrightView(copyrightView);

        TextView appVerionView = (TextView) view.findViewById(R.id.appVersionText);
        initAppVersionView(appVerionView);

        mNetworkGauge = (ImageView) view.findViewById(R.id.speedGauge);
        // Sets the gauge from the current state right away, since the receiver only reports later
        // changes.
        updateNetworkGauge(NetworkManager.isNetworkConnected(getActivity()));
    }

    private void initSmartVideoLogin(View view) {
        int bg = ContextCompat.getColor(view.getContext(), R.color.transparent);
        View logInHeader = view.findViewById(R.id.loginHeader);
        logInHeader.setBackgroundColor(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // Converts 50 dp to pixels through the display density; at density 2.0 the header becomes
        // 100 px tall.
        lp.height = (int)(50 * getResources().getDisplayMetrics().density);
        logInHeader.setLayoutParams(lp);
        logInHeader.setVisibility(View.VISIBLE);
        // The arrow is hidden because this header is not clickable in smart-video mode.
        logInHeader.findViewById(R.id.loginArrow).setVisibility(View.GONE);

        View logInContainer = view.findViewById(R.id.loginContainer);
        logInContainer.setBackgroundColor(bg);

        TextView loginText = (TextView) view.findViewById(R.id.loginTextView);
        loginText.setTextSize(20);
        loginText.setPadding(0, 0, 0, 0);
        loginText.setTextColor(ContextCompat.getColor(view.getContext(), R.color.background_white));
        loginText.setVisibility(View.VISIBLE);
    }

    private void initLoginUI(View view) {
        mPasswordEdit = (EditText) view.findViewById(R.id.signInPasswordEdit);
        mPasswordEdit.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_password),
                null, null, null);
        mMobileNumEdit = (EditText) view.findViewById(R.id.signInMobileEdit);
        mMobileNumEdit.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_email),
                null, null, null);
        mCompanyEdit = (EditText) view.findViewById(R.id.signInCompanyEdit);
        // The company field on the login panel stays hidden, and loginClick never reads it.
        mCompanyEdit.setVisibility(View.GONE);
        mLoginButton = (Button) view.findViewById(R.id.signInEnterButton);
        mLoginButton.setOnClickListener(this);
        mForgotPasswordText = (TextView) view.findViewById(R.id.signInForgotPassText);
        mForgotPasswordText.setOnClickListener(this);
        mForgotPasswordText.setPaintFlags(mForgotPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgotPasswordText.setVisibility(isSmartVideo() ? View.GONE : View.VISIBLE);
        mRememberCheckbox = (CheckBox) view.findViewById(R.id.signInRememberCheckbox);
        // Prefills saved credentials before the checkbox listener is attached, so the prefill
        // cannot trigger onCheckedChanged.
        setUsernameAndPassword();
        mRememberCheckbox.setOnCheckedChangeListener(this);
        // With the checkbox hidden, onLogin always takes the branch for an unchecked or hidden
        // checkbox when it writes the remember preferences.
        mRememberCheckbox.setVisibility(View.GONE);
        // The saved server name defaults to the production host; updateServerText hides the label
        // when it equals that default.
        updateServerText(pref.getString("pref_server", "prod.service.example"));
    }

    private void initSignUpUI(View view) {
        mFirstName = (EditText) view.findViewById(R.id.signUpFirstName);
        mFirstName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_name),
                null, null, null);

        mLastName = (EditText) view.findViewById(R.id.signUpLastName);
        mLastName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_name),
                null, null, null);

        mEmail = (EditText) view.findViewById(R.id.signUpEmail);
        mEmail.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_email),
                null, null, null);

        mPhoneNumber = (EditText) view.findViewById(R.id.signUpPhoneNumber);
        mPhoneNumber.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_phone_number),
                null, null, null);

        mCompany = (EditText) view.findViewById(R.id.signUpCompany);
        mCompany.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_company),
                null, null, null);

        mPassword = (EditText) view.findViewById(R.id.signUpPassword);
        mPassword.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_password),
                null, null, null);

        mRepeatPassword = (EditText) view.findViewById(R.id.signUpRepeatPassword);
        mRepeatPassword.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_password),
                null, null, null);

        mEnter = (Button) view.findViewById(R.id.signUpEnterButton);
        mEnter.setOnClickListener(this);
    }

    private void initJoinUI(View view) {
        mNextButton = (Button) view.findViewById(R.id.welcomeNextButton);
        mNextButton.setOnClickListener(this);

        mShortURL = (EditText) view.findViewById(R.id.welcomeEdit);
        mShortURL.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_link),
                null, null, null);
        // Keeps Next enabled only while the link field holds non-whitespace text.
        mShortURL.addTextChangedListener(new GenericTextWatcher());

        // Handles a link that arrived through onNewIntent before the view existed, if mIntent
        // still holds it.
        updateShortURL();

        TextView submitReport = (TextView) view.findViewById(R.id.submitReportTextView);
        submitReport.setOnClickListener(this);
        // Underlined to look like a link; the click is matched by view id in onClick.
        submitReport.setPaintFlags(submitReport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing view identity with the stored fields; the report view has no
        // field and is matched by id instead.
        if (v == mLoginButton) {
            loginClick();
        } else if (v == mForgotPasswordText) {
            ResetFragment fragment = new ResetFragment();
            getMainActivity().showFragmentAndAddToBackstack(fragment);
        } else if (v == mErrorClose) {
            mErrorLayout.setVisibility(View.GONE);
        } else if (v == mEnter) {
            // The sign-up request is sent on the calling thread, and its result arrives as
            // ActionSignup in the REST onResponse.
            if (validate()) {
                String firstName = mFirstName.getText().toString().trim();
                String lastName = mLastName.getText().toString().trim();
                String phoneNumber = mPhoneNumber.getText().toString().trim();
                // The email is lowercased before use and is passed in two argument positions of
                // sendReqSignup.
                String email = mEmail.getText().toString().trim().toLowerCase();
                String company = mCompany.getText().toString().trim();
                String psw = mPassword.getText().toString().trim();

                mErrorLayout.setVisibility(View.GONE);
                showProgressDialog();
                JFacade.getInstance().getRestManager().sendReqSignup(firstName, lastName, email, phoneNumber, email, company, psw);
                LoginActivity.setCrashlytics(email, true, true);
            }
        } else if (v == mNextButton) {
            String shortURL = mShortURL.getText().toString();
            manageShortUrl(shortURL);
        }
        else if(v.getId() == R.id.submitReportTextView) {
            if(getBaseActivity() != null) {
                getBaseActivity().submitReport();
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one alert dialog
     * appears. The passwords are compared after trimming, so "abc " and "abc" count as matching.
     */
    private boolean validate() {
        boolean enableEntering = false;
        if (mFirstName.getText().toString().trim().equals("")) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.please_enter_first_name));
        } else if (mLastName.getText().toString().trim().equals("")) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.please_enter_last_name));
        } else if (mPhoneNumber.getText().toString().trim().equals("")) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.please_enter_mobile_number));
        } else if (mEmail.getText().toString().trim().equals("")) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.please_enter_email));
        } else if (mCompany.getText().toString().trim().equals("")) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.please_enter_company));
        } else if (mPassword.getText().toString().trim().equals("")) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.please_enter_password));
        } else if (!mPassword.getText().toString().trim().equals(mRepeatPassword.getText().toString().trim())) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.passwords_do_not_match));
        } else {
            enableEntering = true;
        }
        return enableEntering;
    }

    /**
     * serverText must be non-null because equals is called on it. Only the exact production host
     * hides the label; any other value makes it visible.
     */
    private void updateServerText(String serverText) {
        ((TextView) fragmentView.findViewById(R.id.serverAddress)).setText(serverText);
        if (serverText.equals("prod.service.example")) {
            fragmentView.findViewById(R.id.serverAddress).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.serverAddress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The saved password is filled in only when a saved username exists. An empty stored value
     * counts as absent.
     */
    private void setUsernameAndPassword() {
        String username = pref.getString("pref_username", "");

        if (!username.equals("")) {

            mMobileNumEdit.setText(username);
            String password = pref.getString("pref_password", "");
            if (!password.equals("")) {
                mPasswordEdit.setText(password);
            }
        }
    }

    /**
     * Only afterTextChanged does any work; it needs mNextButton to exist and does nothing before
     * initJoinUI has run.
     */
    private class GenericTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            if (mNextButton != null) {

                String text = editable.toString();

                if (text == null || text.trim().equals("")) {
                    mNextButton.setEnabled(false);
                } else {
                    mNextButton.setEnabled(true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * When the pending intent carries a data Uri, the Uri is copied into the link field and a Next
     * tap is simulated. mIntent is cleared even when the views are not there yet, which drops the
     * link.
     */
    private void updateShortURL() {
        if (mIntent != null) {
            Uri uriData = mIntent.getData();
            if (uriData != null) {
                if (mShortURL != null && mNextButton != null) {
                    mShortURL.setText(uriData.toString());
                    onClick(mNextButton);
                }
            }
            mIntent = null;
        }
    }

    private void manageShortUrl(String shortURL) {
        if (shortURL.startsWith("videome://")) {
            shortURL = shortURL.replace("videome://", HTTPS_URL);
        }
        if (Patterns.WEB_URL.matcher(shortURL).matches()) {
            String origUrl = null;
            // A scheme-less input keeps its original in origUrl so it can be restored when there
            // is no path. A plain-http input is switched to https and keeps no original.
            if (!shortURL.startsWith(HTTP_URL)) {
                if (!shortURL.startsWith(HTTPS_URL)) {
                    origUrl = shortURL;
                    shortURL = HTTPS_URL + shortURL;
                }
            } else {
                shortURL = shortURL.replace(HTTP_URL, HTTPS_URL);
            }
            Uri uriData = Uri.parse(shortURL);
            if (uriData != null) {
                List<String> pathSegs = uriData.getPathSegments();
                if (pathSegs != null && pathSegs.size() > 0) {
                    shortURL = pathSegs.get(0);
                    if (pathSegs.size() > 1) {
                        shortURL += "/" + pathSegs.get(1);
                    }
                } else if (origUrl != null) {
                    shortURL = origUrl;
                }
            }
        }
        // The prospect and logged-in flags are set as soon as the request starts, before any
        // response.
        if (NetworkManager.isNetworkConnected(getActivity())) {
            loginAnonymous(shortURL);
            InstacApp.getApplication().setProspect(true);
            getBaseActivity().setIsLoggedIn(true);
        } else {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.alert_there_is_no_coverage));
        }
    }

    /**
     * The request runs on its own thread. Only an immediate error code from sending it reaches
     * onError; success continues through the RTC onResponse once the channel is established.
     */
    private void loginAnonymous(final String shortUrl) {
        getMainActivity().hideKeyboard();
        updateserverByUrl(shortUrl);
        showProgressDialog();

        final String userAgent = getBaseActivity().getUserAgent();
        // The message is resolved on the calling thread before the worker starts, because
        // getString needs the fragment to be attached.
        final String networkIssue = getString(R.string.alert_network_issue);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int error = JFacade.getInstance().getRestManager().sendReqGetShortUrlInfo(shortUrl, userAgent);
                LoginActivity.setCrashlytics(shortUrl, false, false);
                if (ErrorCodeUtil.checkError(error) != 0) {
                    onError(networkIssue);
                }
            }
        }).start();
    }

    /**
     * Chooses the server from substrings of the given value. Anything matching neither host clears
     * the server info with null.
     */
    private void updateserverByUrl(String shortUrl) {
        if (shortUrl.contains("shortlink.example")) {
            InstacApp.getApplication().setServerInfo("test.service.example");
        } else if (shortUrl.contains("join.service.example")) {
            InstacApp.getApplication().setServerInfo("prod.service.example");
        } else {
            InstacApp.getApplication().setServerInfo(null);
        }
    }

    /**
     * Four reserved password values switch the active server, update the label and clear the
     * password field instead of logging in. The other checks then run in order: connectivity
     * first, then non-empty username and password.
     */
    private void loginClick() {
        String username = mMobileNumEdit.getText().toString().trim().toLowerCase();
        String password = mPasswordEdit.getText().toString().trim();
        if (password.equals("takemetodev")) {
            updateServerText("dev.service.example");
            InstacApp.getApplication().setServerInfo("dev.service.example");
            mPasswordEdit.setText("");
        } else if (password.equals("takemetobeta")) {
            updateServerText("beta.service.example");
            InstacApp.getApplication().setServerInfo("beta.service.example");
            mPasswordEdit.setText("");
        } else if (password.equals("takemetoprod")) {
            updateServerText("prod.service.example");
            InstacApp.getApplication().setServerInfo("prod.service.example");
            mPasswordEdit.setText("");
        } else if (password.equals("takemetotest")) {
            updateServerText("test.service.example");
            InstacApp.getApplication().setServerInfo("test.service.example");
            mPasswordEdit.setText("");
        } else if (NetworkManager.isNetworkConnected(getActivity())) {
            // reLoginAfterLogout is set to false before login() starts, which meets the thread's
            // non-null precondition.
            if (!username.trim().isEmpty() && !password.trim().isEmpty()) {
                mLoginStarted = true;
                reLoginAfterLogout = false;
                login(username, password);
                mErrorLayout.setVisibility(View.GONE);
            } else {
                DialogUtil.showAlertDialog(getActivity(), getString(R.string.incorrect_username_password));
            }
        } else {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.alert_there_is_no_coverage));
        }
    }

    /**
     * On the worker thread, the login returns early without a request if the activity is gone. An
     * immediate failure code resets mLoginStarted and shows the network-issue message. A success
     * is handled later as ActionLogin in onResponse.
     */
    private void login(final String username, final String password) {
        getMainActivity().hideKeyboard();
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!reLoginAfterLogout) {
                    LoginActivity activity = getMainActivity();
                    if (activity == null) {
                        return;
                    }

                    activity.isRunning = true;
                    String userAgent = activity.getUserAgent();
                    int error = JFacade.getInstance().getRestManager().login(username, password, false, userAgent);
                    LoginActivity.setCrashlytics(username, true, false);

                    if (ErrorCodeUtil.hasFailed(error)) {
                        mLoginStarted = false;
                        if (getActivity() != null) {
                            onError(getString(R.string.alert_network_issue));
                        }
                    }
                }
                // Reset on every path of the thread, so a later call starts with the flag cleared.
                reLoginAfterLogout = false;
            }
        }).start();
    }

    /**
     * Works like login() but asks the server to log in with its stored session. The account email,
     * when account info is available afterwards, goes to the same reporting call that login uses.
     */
    private void autologin() {
        getMainActivity().hideKeyboard();
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!reLoginAfterLogout) {
                    int error = JFacade.getInstance().getRestManager().sendReqAutoLogin();
                    if (JFacade.getInstance().getRestManager().getAccountInfo() != null) {
                        LoginActivity.setCrashlytics(JFacade.getInstance().getRestManager().getAccountInfo().getEmail(), true, false);
                    }
                    if (ErrorCodeUtil.checkError(error) != 0) {
                        mLoginStarted = false;
                        if (getActivity() != null) {
                            onError(getString(R.string.alert_network_issue));
                        }
                    }
                }
                reLoginAfterLogout = false;
            }
        }).start();
    }

    /**
     * Only sign-up and login actions are handled. A successful sign-up opens IntegrationFragment
     * with the username and password echoed in the event. A successful login continues through
     * loggedIn. On failure, BAD_REQUEST on sign-up puts the already-exists line before the generic
     * message. UNAUTHORIZED on login shows the wrong-credentials text. Any other login error code
     * appears in a snackbar.
     */
    @Override
    public void onResponse(String ip, JRestEvent restEvent) {
        int errorCode = ErrorCodeUtil.getCode(restEvent.getErrorCode());
        boolean error = ErrorCodeUtil.checkError(restEvent.getErrorCode()) != 0;
        if (!error) {
            if (restEvent.getAction() == JRestEvent.Action.ActionSignup) {
                String email = restEvent.getInfoKey("username").toLowerCase();
                String password = restEvent.getInfoKey("password");

                IntegrationFragment integrationFragment = new IntegrationFragment();
                integrationFragment.setCredentials(email, password);
                getMainActivity().showFragmentAndAddToBackstack(integrationFragment);

                cancelProgressDialog();
            }
            if (restEvent.getAction() == JRestEvent.Action.ActionLogin) {
                loggedIn();
            }
        } else {
            cancelProgressDialog();
            if (restEvent.getAction() == JRestEvent.Action.ActionSignup) {
                String errorText = getString(R.string.account_creation_failed);
                if (errorCode == Errors.BAD_REQUEST) {
                    errorText = getString(R.string.account_already_exists) + "\n" + errorText;
                }
                onError(errorText);
            } else if (restEvent.getAction() == JRestEvent.Action.ActionLogin) {
                // Clearing the flag lets a later onActivityCreated or click start a new login.
                mLoginStarted = false;
                if (errorCode == Errors.UNAUTHORIZED) {
                    onError(getString(R.string.incorrect_username_password));
                } else {
                    onErrorSnackbar(errorCode);
                }
            }
        }
    }

    /**
     * hasError starts from the event's code. On success only an established channel navigates to
     * VanityFragment; on failure only a channel-failure event replaces the message. An error is
     * shown only when the final message is non-empty.
     */
    @Override
    public void onResponse(String ip, JRTCEvent rtcEvent) {
        boolean hasError = ErrorCodeUtil.checkError(rtcEvent.getErrorCode()) != 0;
        String errorString = rtcEvent.getErrorDescription();
        if (ErrorCodeUtil.checkError(rtcEvent.getErrorCode()) == 0) {
            if (rtcEvent.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel) {
                hasError = false;
                VanityFragment vanityFragment = new VanityFragment();
                if (getMainActivity() != null) {
                    getMainActivity().showFragment(vanityFragment);
                    cancelProgressDialog();
                }
            }
        } else {
            if (rtcEvent.getAction() == JRTCEvent.Action.ActionCommunicationChannelDidFail) {
                hasError = true;
                errorString = "WebSocket connection failed.";
            }
        }
        if (hasError && !errorString.isEmpty()) {
            onError(errorString);
            cancelProgressDialog();
        }
    }

    /**
     * Runs on mHandler's thread and is dropped when mHandler is null or the activity is gone. The
     * first character is uppercased, so "network issue" becomes "Network issue"; error must be
     * non-empty, since substring(0, 1) throws on "".
     */
    private void onError(final String error) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getBaseActivity() != null) {
                        getBaseActivity().hideKeyboard();
                        cancelProgressDialog();
                        mErrorLayout.setVisibility(View.VISIBLE);
                        String upperCaseError = error.substring(0, 1).toUpperCase() + error.substring(1);
                        mErrorText.setText(upperCaseError);
                        mErrorText.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Completes a login on the handler's thread. It saves the credentials and the autologin flag
     * when a username is known, marks the user available, resets mLoginStarted and replaces the
     * screen with VanityFragment.
     */
    private void onLogin(String userName, String pass) {
        InstacApp.getApplication().setProspect(false);

        if (userName != null) {
            // Only the preference writes are guarded; any exception is logged and the save
            // continues.
            try {
                edit.putString("pref_username", userName);
                edit.putString("pref_password", pass);
            } catch (Exception e) {
                Logger.logE(Util.toString(e.getStackTrace()));
            }

            if (mRememberCheckbox.getVisibility() == View.VISIBLE && mRememberCheckbox.isChecked()) {
                edit.putBoolean("pref_should_autologin", true);
                edit.putBoolean("pref_remember", true);
            } else {
                if (InstacApp.getApplication().isProspect()) {
                    edit.putBoolean("pref_should_autologin", false);
                } else {
                    edit.putBoolean("pref_should_autologin", true);
                }
                edit.putBoolean("pref_remember", false);
            }
            // commit writes the preferences synchronously before navigation starts.
            edit.commit();
        }
        PreferencesUtil.saveUserAvailability(getActivity(), PreferencesUtil.UserAvailability.Available);
        // Marks the location manager as forced for this user after a login.
        LocationManager.getInstance(getActivity().getApplicationContext()).setUserForced(true);

        getMainActivity().hideKeyboard();
        mLoginStarted = false;
        getBaseActivity().setIsLoggedIn(true);
        VanityFragment vanityFragment = new VanityFragment();
        // Tablets show VanityFragment in the left pane; phones empty the back stack first so Back
        // cannot return to this screen.
        if (getMainActivity().isTablet) {
            getMainActivity().showFragmentLeftAndClear(vanityFragment);
        } else {
            getMainActivity().removeAllFromBackstack();
            getMainActivity().showFragmentAndClear(vanityFragment);
        }
    }

    /**
     * Reads the fields on the calling thread and posts onLogin to mHandler. When either field is
     * missing, onLogin gets null and skips saving credentials.
     */
    private void loggedIn() {
        String userName = null;
        String pass = null;
        if (mMobileNumEdit != null && mPasswordEdit != null) {
            userName = mMobileNumEdit.getText().toString().trim().toLowerCase();
            pass = mPasswordEdit.getText().toString().trim();
        }

        final String username = userName;
        final String password = pass;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLogin(username, password);
                }
            });
        }
    }

    /**
     * Uses the credentials given to setLoginAfterSignedup; onCreateView checks them before calling
     * this, so the username cannot be null when it is lowercased.
     */
    private void signedUp() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLogin(mTempUsername.toLowerCase(), mTempPassword);
                }
            });
        }
    }

    /**
     * Stores the intent and handles it at once. If the views are not created yet, updateShortURL
     * clears it without acting.
     */
    @Override
    public void onNewIntent(Intent intent) {
        mIntent = intent;

        updateShortURL();
    }

    @Override
    public void onPause() {
        super.onPause();
        InstacApp.getApplication().getLocalBroadcastManager().unregisterReceiver(mNetworkAvailabilityReceiver);
        // Drops any pending link so a stale intent is not acted on after resuming.
        mIntent = null;
    }

    public void setShouldAutoLogin(boolean shouldAutoLogin) {
        // Writes the static field, so the setting applies to whichever instance reaches
        // onActivityCreated next.
        CollapsingChooserFragment.mShouldAutoLogin = shouldAutoLogin;
    }

    public void setAgentName(String agentName) {
        this.mAgentName = agentName;
    }

    public void setLoginAfterSignedup(String username, String password) {
        // Only takes effect if set before onCreateView, where it is checked and consumed.
        mLoggedInAfterSignup = true;
        mTempUsername = username;
        mTempPassword = password;
    }

    /**
     * Formats the numeric code into the network error string and shows it as a long snackbar on
     * the handler's thread. Nothing is shown when the screen is finishing.
     */
    private void onErrorSnackbar(final int errorCode) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        String error = String.format(getString(R.string.error_network), errorCode);
                        Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * A panel counts as open when its container height is non-zero. Tapping an open panel closes
     * it. Otherwise the open panel, if there is one, is closed and this one opened, so at most one
     * panel is open when no animation is running. hasRunningAnimation locks the headers until an
     * animation ends.
     */
    private void onSignUp() {

        if (!hasRunningAnimation()) {

            if (mSignUpContainer.getHeight() != 0) {
                collapse(mSignUpContainer);
                animateView(null, mSignUpArrow);
            } else {
                if (mLoginContainer.getHeight() != 0) {
                    animateView(mSignUpArrow, mLoginArrow);
                    collapse(mLoginContainer);
                } else if (mJoinContainer.getHeight() != 0) {
                    animateView(mSignUpArrow, mJoinArrow);
                    collapse(mJoinContainer);
                } else {
                    animateView(mSignUpArrow, null);
                }
                expand(mSignUpContainer);
            }
            getMainActivity().hideKeyboard();
        }
    }

    /**
     * Same accordion rule as onSignUp, applied to the login panel.
     */
    private void onLogin() {
        if (!hasRunningAnimation()) {

            if (mLoginContainer.getHeight() != 0) {
                collapse(mLoginContainer);
                animateView(null, mLoginArrow);
            } else {
                if (mSignUpContainer.getHeight() != 0) {
                    animateView(mLoginArrow, mSignUpArrow);
                    collapse(mSignUpContainer);
                } else if (mJoinContainer.getHeight() != 0) {
                    animateView(mLoginArrow, mJoinArrow);
                    collapse(mJoinContainer);
                } else {
                    animateView(mLoginArrow, null);
                }
                expand(mLoginContainer);
            }
            getMainActivity().hideKeyboard();
        }
    }

    /**
     * Same accordion rule as onSignUp, applied to the join panel.
     */
    private void onJoin() {
        if (!hasRunningAnimation()) {

            if (mJoinContainer.getHeight() != 0) {
                collapse(mJoinContainer);
                animateView(null, mJoinArrow);
            } else {
                if (mSignUpContainer.getHeight() != 0) {
                    animateView(mJoinArrow, mSignUpArrow);
                    collapse(mSignUpContainer);
                } else if (mLoginContainer.getHeight() != 0) {
                    animateView(mJoinArrow, mLoginArrow);
                    collapse(mLoginContainer);
                } else {
                    animateView(mJoinArrow, null);
                }
                expand(mJoinContainer);
            }
            getMainActivity().hideKeyboard();
        }
    }

    /**
     * Either argument may be null. The expanding arrow keeps its rotated pose because fillAfter is
     * set; the collapsing arrow plays rotate_collapse without it.
     */
    private void animateView(View expandArrow, View collapseArrow) {
        Animation showAnimationArrow = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_expand);
        Animation hideAnimationArrow = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_collapse);
        showAnimationArrow.setFillAfter(true);

        if (collapseArrow != null) {
            collapseArrow.startAnimation(hideAnimationArrow);
        }
        if (expandArrow != null) {
            expandArrow.startAnimation(showAnimationArrow);
        }
    }

    /**
     * Measures the view at the parent's exact width, or unconstrained when the parent has no width
     * yet, with an unconstrained height to find its natural height. It then grows the height from
     * 0 to that target over 500 ms. With a target of 300 px, interpolatedTime 0.5 gives 150 px.
     * The end height stays a fixed pixel value, and the animation end re-enables the headers.
     */
    private void expand(final View view) {
        int parentWidth = ((View) view.getParent()).getWidth();
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableViews(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        a.setDuration(500);
        view.startAnimation(a);
    }

    /**
     * Shrinks from the current layout-param height to 0 over 500 ms. From 300 px, interpolatedTime
     * 0.25 gives 300 - 75 = 225. Ending at 0 is what makes getHeight() report the panel as closed.
     */
    private void collapse(final View view) {
        final int currentHeight = view.getLayoutParams().height;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = currentHeight - (int) (currentHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enableViews(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        a.setDuration(500);

        view.startAnimation(a);
    }

    /**
     * Works as a lock. It returns true while any header is disabled; otherwise it disables all
     * three headers and returns false, so the caller owns the animation until expand or collapse
     * re-enables them.
     */
    private boolean hasRunningAnimation() {
        boolean needToDelay = true;
        if (mLoginHeader.isEnabled() && mSignUpHeader.isEnabled() && mJoinHeader.isEnabled()) {
            needToDelay = false;
            enableViews(false);
        }
        return needToDelay;
    }

    /**
     * All three headers always change together, which is what hasRunningAnimation relies on.
     */
    private void enableViews(boolean enable) {
        mLoginHeader.setEnabled(enable);
        mSignUpHeader.setEnabled(enable);
        mJoinHeader.setEnabled(enable);
    }

    private void initCopyrightView(TextView copyrightView) {
        AboutFragment.initCopyrightView(copyrightView);
    }

    private void initAppVersionView(TextView appVersionView) {
        AboutFragment.initAppVersionView(appVersionView);
    }

    /**
     * Posts to the main looper so the icon can be updated from any thread. The update is skipped
     * when the fragment has no activity or the gauge has not been looked up yet.
     */
    private void updateNetworkGauge(final boolean isNetworkAvailable) {

        Context context = getActivity();

        if (context != null && mNetworkGauge != null) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable) {
                        mNetworkGauge.setImageResource(R.drawable.ic_speed_max);
                    } else {
                        mNetworkGauge.setImageResource(R.drawable.ic_speed_low);
                    }
                }
            });
        }
    }
}
