package com.velrebex.core.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrebex.core.R;

public class SplashFragment extends BaseAppFragment {
    private TextView copyright;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.splash, container, false);
        copyright = (TextView) view.findViewById(R.id.copyrightText);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView; onDestroy undoes it by restoring the previous
        // lock mode.
        stopNavigationDrawer();
        AboutFragment.initCopyrightView(copyright);
    }

    protected void initUi(View view) {
        //ignore
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        restoreLockModePrevious();
    }
}
