package com.velrebex.core.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrebex.core.R;

import java.util.Calendar;

/**
 * App name, version and copyright. Opened from the drawer menu it has no OK button; back or OK
 * pops it.
 */
public class AboutFragment extends BaseAppFragment {

    private boolean mShowOkButton = true;

    public AboutFragment() {

    }

    /**
     * Read only while the view is built, so call it before the screen is shown.
     */
    public void setShowOkButton(boolean show) {
        mShowOkButton = show;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        initUi(view);
        return view;
    }

    @Override
    protected void initUi(View view) {
        initAppVersionView((TextView) view.findViewById(R.id.appVersionText));
        initCopyrightView((TextView) view.findViewById(R.id.copyrightText));

        View okButton = view.findViewById(R.id.aboutOkButton);
        okButton.setVisibility(mShowOkButton ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        view.findViewById(R.id.aboutMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
    public boolean onBackPressed() {
        if (getMainActivity() == null) {
            return true;
        } else {
            getMainActivity().removeOnlyLastFromBackstack(false);
            return false;
        }
    }

    /**
     * "© <year>..." from the copyright string with the current year. Shared by the splash and
     * login screens.
     */
    static void initCopyrightView(TextView copyrightView) {
        Calendar cal = Calendar.getInstance();
        copyrightView.setText(String.format(copyrightView.getContext().getString(R.string.copyright),
                Integer.toString(cal.get(Calendar.YEAR))));
    }

    /**
     * "v" and the installed versionName, or an empty text when the package cannot be read.
     */
    static void initAppVersionView(TextView appVersionView) {
        Context context = appVersionView.getContext();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersionView.setText(pInfo == null ? "" : "v" + pInfo.versionName);
    }
}
