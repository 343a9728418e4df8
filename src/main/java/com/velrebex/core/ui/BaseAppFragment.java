package com.velrebex.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;

/**
 * Base of the screens BaseActivity shows with its show* methods, which call init before every
 * transaction. A screen the system recreates gets no init call, so onAttach does the same work.
 */
public abstract class BaseAppFragment extends BaseFragment {

    private static final int NO_LOCK_MODE = -1;

    /**
     * Main-thread handler, null once the screen is destroyed, so late posts are dropped.
     */
    protected Handler mHandler;
    /**
     * The default preferences, the same file as BaseActivity.pref. Set before onCreateView.
     */
    protected SharedPreferences pref;
    protected SharedPreferences.Editor edit;

    private int mPrevLockMode = NO_LOCK_MODE;

    public void init(BaseActivity activity) {
        bind(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bind(context);
    }

    private void bind(Context context) {
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            edit = pref.edit();
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * The back-stack entries are named with the class name and screens are looked up by it, so the
     * tag must be the class name too.
     */
    public String tag() {
        return getClass().getName();
    }

    /**
     * Called by each screen itself once its view is inflated.
     */
    protected abstract void initUi(View view);

    /**
     * The host as LoginActivity, or null when detached or hosted by another activity. Safe on any
     * thread.
     */
    public LoginActivity getMainActivity() {
        Activity activity = getActivity();
        return activity instanceof LoginActivity ? (LoginActivity) activity : null;
    }

    public BaseActivity getBaseActivity() {
        Activity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    protected void showProgressDialog() {
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showProgressDialog();
                }
            });
        }
    }

    protected void showProgressDialog(final String msg) {
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showProgressDialog(msg);
                }
            });
        }
    }

    /**
     * May be called from response callbacks off the main thread.
     */
    protected void cancelProgressDialog() {
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.cancelProgressDialog();
                }
            });
        }
    }

    /**
     * Locks the drawer closed and keeps the mode it had, for restoreLockModePrevious. Activities
     * without a drawer are left alone.
     */
    protected void stopNavigationDrawer() {
        BaseActivity activity = getBaseActivity();
        if (activity != null && activity.getDrawerLayout() != null) {
            mPrevLockMode = activity.getDrawerLayout().getDrawerLockMode(Gravity.LEFT);
            activity.stopNavigationDrawer();
        }
    }

    protected void restoreLockModePrevious() {
        BaseActivity activity = getBaseActivity();
        if (activity != null && activity.getDrawerLayout() != null && mPrevLockMode != NO_LOCK_MODE) {
            activity.getDrawerLayout().setDrawerLockMode(mPrevLockMode);
            mPrevLockMode = NO_LOCK_MODE;
        }
    }

    protected void unLockNavigationDrawer() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.restoreNavigationDrawer();
        }
    }

    /**
     * True when there is no activity any more or it is finishing; dialogs and snackbars are then
     * skipped.
     */
    public boolean isFinishing() {
        Activity activity = getActivity();
        return activity == null || activity.isFinishing();
    }

    protected boolean isSmartVideo() {
        BaseActivity activity = getBaseActivity();
        return activity != null && activity.isSmartVideoBuild();
    }
}
