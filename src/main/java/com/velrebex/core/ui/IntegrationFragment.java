/*
 * Shows the account's call-me URL, either after sign-up or when opened from a menu entry, and lets
 * the user go on to the chooser screen, cancel, or share the URL. The URL is read from the REST
 * manager's account info when the view is built. It is read again on the UI thread when a
 * successful broker response arrives through onResponse. setFromButton must be called before the
 * view is created, since initUi reads the flag only once. setCredentials only has to come before a
 * Next click, which passes the credentials to the chooser fragment.
 */
package com.velrebex.core.ui;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velrebex.core.R;
import com.velrebex.core.interfaces.RestResponseHandlerInterface;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Util;

public class IntegrationFragment extends BaseAppFragment implements View.OnClickListener, RestResponseHandlerInterface {

    private TextView mURL;
    private Button mNext;
    private Button mCancel;
    private Button mShareButton;
    private String mUsername;
    private String mPassword;
    /**
     * True when opened from a button rather than after sign-up. It decides which controls initUi
     * hides and whether Cancel finishes the activity or pops the back stack.
     */
    private boolean mFromButton;
    public IntegrationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.integration, container, false);
        initUi(fragmentView);
        return fragmentView;
    }

    @Override
    protected void initUi(View view) {
        mURL = (TextView) view.findViewById(R.id.integrationURL);
        // Account info can still be null here. The URL then stays empty until onResponse fills it
        // in.
        if (JFacade.getInstance().getRestManager().getAccountInfo() != null)
        mURL.setText(JFacade.getInstance().getRestManager().getAccountInfo().getCallMeUrl());
        mNext = (Button) view.findViewById(R.id.integrationNextButton);
        mNext.setOnClickListener(this);
        mCancel = (Button) view.findViewById(R.id.integrationCancelButton);
        mCancel.setOnClickListener(this);
        mShareButton = (Button) view.findViewById(R.id.integrationShareButton);
        mShareButton.setOnClickListener(this);

        if (mFromButton) {
            mNext.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            view.findViewById(R.id.congratsTitle).setVisibility(View.GONE);
            view.findViewById(R.id.congratsSubText).setVisibility(View.GONE);
        }
        View menuToggle = view.findViewById(R.id.integrationMenuButton);
        menuToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer toggle only works inside a BaseActivity; in any other host the tap is
                // ignored.
                if (getActivity() instanceof BaseActivity) {
                    DrawerLayout drawerLayout = ((BaseActivity) getActivity()).getDrawerLayout();
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    else drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this listener, so they are told apart by identity.
        if (v == mNext) {
            CollapsingChooserFragment fragment = new CollapsingChooserFragment();
            fragment.setLoginAfterSignedup(mUsername, mPassword);
            // The back stack is emptied before the chooser is shown, so Back cannot return to this
            // screen after Next.
            getMainActivity().removeAllFromBackstack();
            getMainActivity().showFragmentAndClear(fragment);
        } else if (v == mCancel) {
            if (!mFromButton)
                getActivity().finish();
            else onBackPressed();
        } else if (v == mShareButton) {
            // The shared text is the reach-out string, a newline, then whatever URL the TextView
            // shows, so an empty URL yields only the prefix and the newline.
            Util.send(getContext(), getString(R.string.reach_out_to_me) + "\n" + mURL.getText().toString(), getString(R.string.share));
        }
    }


    @Override
    public boolean onBackPressed() {
        // Returns true when there is no main activity. Otherwise it pops only this entry, hides
        // the keyboard and returns false.
        if ( getMainActivity() == null) {
            return true;
        }else {
            getMainActivity().removeOnlyLastFromBackstack(false);
            getMainActivity().hideKeyboard();
            return false;
        }
    }

    public void setFromButton(boolean flag) {
        this.mFromButton = flag;
    }

    @Override
    public void onResponse(String error, JRestEvent event) {
        // A response arriving after the fragment is detached has no activity and is dropped.
        if (getActivity() != null){
            // The URL is updated only when the error check yields 0 and the action is
            // ActionBroker; every other event is ignored.
            if (ErrorCodeUtil.checkError(event.getErrorCode()) == 0){
                if (event.getAction() == JRestEvent.Action.ActionBroker){
                    // The TextView update is posted to the UI thread, because views may only be
                    // changed there.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                                if (JFacade.getInstance().getRestManager().getAccountInfo() != null) {
                                    mURL.setText(JFacade.getInstance().getRestManager().getAccountInfo().getCallMeUrl());
                                }
                                // When hosted by LoginActivity, that activity is also told to
                                // handle the refreshed account info.
                                if (getActivity() instanceof LoginActivity) {
                                    ((LoginActivity)getActivity()).manageAccountInfo();
                                }
                        }
                    });
                } // if event action
            } // if error code
        } // get activity
    }
    public void setCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }
}
