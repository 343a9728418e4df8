/*
 * Runs the password reset screen: the user enters an email, and Enter checks that it is not blank,
 * hides the error banner, shows progress and sends the reset request. onResponse closes the
 * progress dialog and normalizes the error code with ErrorCodeUtil. On success for the reset
 * action it shows a confirmation and pops this fragment; on any error it shows a generic failure
 * text in the banner through onError. The navigation drawer is stopped in onCreateView and its
 * previous lock mode is restored in onDestroy, so these two calls belong together.
 */
package com.velrebex.core.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrebex.core.R;
import com.velrebex.core.interfaces.RestResponseHandlerInterface;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.ErrorCodeUtil;

public class ResetFragment extends BaseAppFragment implements View.OnClickListener, RestResponseHandlerInterface {
    private EditText mEmailName;
    private TextView mErrorText;
    private TextView mErrorClose;
    private LinearLayout mErrorLayout;
    private Button mEnter;
    private View mBack;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.reset_password, container, false);

        initUi(view);
        // Paired with restoreLockModePrevious in onDestroy.
        stopNavigationDrawer();
        return view;
    }

    protected void initUi(View view) {
        mEmailName = (EditText) view.findViewById(R.id.resetEmail);
        mEmailName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_email), null, null, null);

        mEnter = (Button) view.findViewById(R.id.resetEnterButton);
        mEnter.setOnClickListener(this);

        mBack = view.findViewById(R.id.btnBack);
        mBack.setOnClickListener(this);

        // The error banner and its text come from views that use sign-up ids in this layout.
        mErrorLayout = (LinearLayout) view.findViewById(R.id.signUpBottomLayout);
        mErrorText = (TextView) view.findViewById(R.id.signUpErrorText);
        mErrorClose = (TextView) view.findViewById(R.id.signUpErrorClose);
        mErrorClose.setOnClickListener(this);
    }

    /**
     * A single listener serves three views and tells them apart by reference.
     */
    public void onClick(View v) {
        if (v == mEnter) {
            if (validate()) {
                // The email is trimmed, so leading and trailing spaces are never sent.
                String email = mEmailName.getText().toString().trim();
                mErrorLayout.setVisibility(View.GONE);
                showProgressDialog();
                JFacade.getInstance().getRestManager().sendReqResetPassword(email);
            }
        } else if (v == mBack) {
            onBackPressed();
        } else if (v == mErrorClose) {
            mErrorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks only for blank input, so "   " counts as empty and shows an alert. The email format
     * is not checked.
     */
    private boolean validate() {
        boolean value = true;

        if (mEmailName.getText().toString().trim().equals("")) {
            DialogUtil.showAlertDialog(getActivity(), getString(R.string.please_enter_email));
            value = false;
        }
        return value;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        if (getMainActivity() == null)
        {
            handled = true;
        } else
        {
            getMainActivity().removeOnlyLastFromBackstack(false);
            getMainActivity().hideKeyboard();
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        restoreLockModePrevious();
    }

    @Override
    public void onResponse(String url, JRestEvent event) {
        // Cancels progress for every event before looking at its type or action.
        cancelProgressDialog();
        int errCode = ErrorCodeUtil.checkError(event.getErrorCode());
        BaseActivity activity = getMainActivity();
        boolean ok = false;
        boolean error = errCode != 0;
        // If the code is 0 but the action is not a password reset, error stays false, so neither
        // the confirmation nor the error banner appears.
        if (errCode == 0) {
            System.out.println("EVENT  " + event.getAction());
            if (event.getAction() == JRestEvent.Action.ActionResetPassword) {
                error = false;
                DialogUtil.showAlertDialog(getActivity(), getString(R.string.you_successfully_reset_password));
                activity.removeOnlyLastFromBackstack(ok);
            }
        }
        if (error) {
            CharSequence text = activity.getString(R.string.reset_password_failed);
            onError(text.toString());
        }
    }

    /**
     * Runs through mHandler and is skipped once the base activity is gone. The first character is
     * upper-cased, so "reset failed" becomes "Reset failed". The message must be non-empty for the
     * substring calls to work.
     */
    public void onError(final String error) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getBaseActivity() != null) {
                        getBaseActivity().hideKeyboard();
                        cancelProgressDialog();
                        mErrorLayout.setVisibility(View.VISIBLE);
                        String errorFormatted = error.substring(0, 1).toUpperCase() + error.substring(1);
                        mErrorText.setText(errorFormatted);
                        mErrorText.requestFocus();
                    }
                }
            });
        }
    }
}
