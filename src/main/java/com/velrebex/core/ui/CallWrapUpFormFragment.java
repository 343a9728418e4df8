/*
 * Shows and edits the details of one call wrap-up (subject, name, email, phone) once a category
 * has been picked for it. The wrap-up comes from setData on first display, or after recreation
 * from the id and type saved in onSaveInstanceState and looked up again through the rest manager;
 * with neither, the fragment pops itself. Submitting copies the field texts into the wrap-up and
 * passes it to the main activity. Backing out resets the type to none, sends the update and pops
 * the fragment, while saveAndClose also pops the category list left underneath.
 */
package com.velrebex.core.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrebex.core.R;
import com.velrebex.core.jni.CallWrapType;
import com.velrebex.core.jni.JCallWrap;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.util.DialogUtil;

public class CallWrapUpFormFragment extends BaseAppFragment implements AutoSaveableFragment{

    private TextView mDescrView;
    private TextView mNameView;
    private TextView mEmailView;
    private TextView mPhoneView;
    /**
     * Shared with the select fragment when that one calls setData, so type changes made here are
     * seen there too; null until set or restored.
     */
    private JCallWrap mCallWrap;
    /**
     * Kept because the view is built in onCreateView but only filled in onActivityCreated.
     */
    private View fragmentView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fragmentView = inflater.inflate(R.layout.call_wrapup_selected, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved id replaces any wrap-up given through setData; if the lookup finds nothing,
        // mCallWrap becomes null and the fragment pops below.
        if (savedInstanceState != null) {
            String id = savedInstanceState.getString(CallWrapUpSelectFragment.CALL_WRAP_ID);
            int type = savedInstanceState.getInt(CallWrapUpSelectFragment.CALL_WRAP_TYPE);
            if (id != null) {
                mCallWrap = JFacade.getInstance()
                        .getRestManager()
                        .findCallWrapWithId(id);
                if (mCallWrap != null) {
                    // The saved type is written back onto the looked-up wrap-up so that the title
                    // and label match the category chosen before recreation.
                    mCallWrap.setType(CallWrapType.swigToEnum(type));
                }
            }
        }
        // initUi dereferences mCallWrap throughout, so without one the fragment removes itself
        // instead of drawing.
        if (mCallWrap != null) {
            initUi(fragmentView);
        } else {
            back();
        }
    }

    /**
     * Must be called before the fragment reaches onActivityCreated on a fresh start, or the
     * fragment pops itself right away.
     */
    public void setData(JCallWrap callWrap) {
        mCallWrap = callWrap;
    }

    @Override
    protected void initUi(View v) {
        View back = v.findViewById(R.id.btnLeft);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        View submit = v.findViewById(R.id.submitButton);
        if (submit != null) {
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alert is shown only when submitForm returns false.
                    if (!submitForm()) {
                        DialogUtil.showAlertDialog(getContext(), getString(R.string.alert_enter_all_fields));
                    }
                }
            });
        }

        // The subject fills the editable description field and also serves as its content
        // description.
        String description = mCallWrap.subject();
        mDescrView = (TextView)v.findViewById(R.id.editDescr);
        mDescrView.setContentDescription(description);
        mDescrView.setText(description);

        TextView descriptiontLabel = (TextView)v.findViewById(R.id.callWrapupDescr);
        descriptiontLabel.setText(getDescriptionLabel());

        TextView titleView = (TextView)v.findViewById(R.id.txtTitle);
        titleView.setText(getTitle());

        mNameView = (TextView)v.findViewById(R.id.callWrapUpName);
        mNameView.setText(mCallWrap.name());

        mEmailView = (TextView)v.findViewById(R.id.callWrapUpEmail);
        mEmailView.setText(mCallWrap.email());

        mPhoneView = (TextView)v.findViewById(R.id.callWrapUpPhone);
        mPhoneView.setText(mCallWrap.phone());
    }

    /**
     * The main activity is read before onBackPressed pops this fragment. If the list fragment is
     * then current, it is popped as well, so both wrap-up screens close.
     */
    void closeWrapUp() {
        LoginActivity mainAct = getMainActivity();
        onBackPressed();
        if (mainAct != null && (mainAct.mCurrentFragment instanceof CallWrapUpSelectFragment)) {
            mainAct.removeOnlyLastFromBackstack(false);
        }
    }

    /**
     * Example: CallWrapAppointment or CallWrapCallback gives call_wrap_q_when; CallWrapNone
     * matches no branch and keeps the what-happened default.
     */
    private @StringRes int getDescriptionLabel() {
        @StringRes int label = R.string.call_wrap_q_what_happened;

        CallWrapType type = mCallWrap.type();
        if (type == CallWrapType.CallWrapSale) {
            label = R.string.call_wrap_q_what_sell;
        } else if (type == CallWrapType.CallWrapAppointment ||
                type == CallWrapType.CallWrapCallback) {
            label = R.string.call_wrap_q_when;
        } else if (type == CallWrapType.CallWrapOther) {
            label = R.string.call_wrap_q_what_happened;
        }
        return label;
    }

    /**
     * Each of the four categories maps to its menu string; CallWrapNone or any other value keeps
     * the generic wrap-up title.
     */
    private @StringRes int getTitle() {
        @StringRes int title = R.string.call_wrap_up_title;

        CallWrapType type = mCallWrap.type();
        if (type == CallWrapType.CallWrapSale) {
            title = R.string.call_wrap_menu_sale_made;
        } else if (type == CallWrapType.CallWrapAppointment) {
            title = R.string.call_wrap_menu_appointment_set;
        } else if (type == CallWrapType.CallWrapCallback) {
            title = R.string.call_wrap_menu_callback;
        } else if (type == CallWrapType.CallWrapOther) {
            title = R.string.call_wrap_menu_other;
        }
        return title;
    }

    /**
     * Returns false once the back press has been handled here, and true only when there is no main
     * activity. Leaving resets the type to CallWrapNone and sends that to the rest manager before
     * popping.
     */
    @Override
    public boolean onBackPressed() {
        boolean skipActivityBackPressed = true;
        if (getMainActivity() != null) {
            skipActivityBackPressed = false;
            mCallWrap.setType(CallWrapType.CallWrapNone);
            JFacade.getInstance().getRestManager().updateCallWrap(mCallWrap);
            back();
        }
        return skipActivityBackPressed;
    }

    private void back() {
        if (getMainActivity() != null) {
            getMainActivity().hideKeyboard();
            getMainActivity().removeOnlyLastFromBackstack(false);
        }
    }

    /**
     * The wrap-up is handed over with false, whereas the list fragment's back path passes true.
     */
    private boolean submitForm(){
        boolean isValid = false;
        if (updateCallWrapup()) {
            getMainActivity().handleCallWrapUp(mCallWrap, false);
            isValid = true;
        }
        return  isValid;
    }


    /**
     * Copies all four texts into the wrap-up without checking them and returns true in every case.
     */
    private boolean updateCallWrapup() {

        boolean isValid = true;

        String description = mDescrView.getText().toString();
        String name = mNameView.getText().toString();
        String email = mEmailView.getText().toString();
        String phone = mPhoneView.getText().toString();

        mCallWrap.setSubject(description);
        mCallWrap.setName(name);
        mCallWrap.setEmail(email);
        mCallWrap.setPhone(phone);
        return isValid;
    }

    /**
     * The edited fields are sent first. closeWrapUp then runs onBackPressed, which sets the type
     * to CallWrapNone and sends a second update.
     */
    @Override
    public void saveAndClose() {
        updateCallWrapup();
        JFacade.getInstance().getRestManager().updateCallWrap(mCallWrap);
        closeWrapUp();
    }

    /**
     * Null when no wrap-up has been set or restored.
     */
    @Override
    public String getCallId() {
        return mCallWrap != null ? mCallWrap.callId() : null;
    }

    /**
     * Only the id and numeric type are stored, under the keys defined by the list fragment;
     * onActivityCreated uses them to find the wrap-up again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mCallWrap != null) {
            outState.putString(CallWrapUpSelectFragment.CALL_WRAP_ID, mCallWrap.callId());
            outState.putInt(CallWrapUpSelectFragment.CALL_WRAP_TYPE, mCallWrap.type().swigValue());
        }
        super.onSaveInstanceState(outState);
    }
}
