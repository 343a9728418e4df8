/*
 * Shows the availability settings screen: one switch, two panels that expand and collapse
 * (time-based and location-based), and a list of user locations. initUi wires every view once,
 * restores the stored mode from PreferencesUtil and opens the matching panel. The two panels take
 * turns through expand and collapse, which share mCurrentExpandedContainer and the enabled state
 * of both headers. Day toggles, start and end times and the mode are written to PreferencesUtil as
 * the user changes them. Location rows go through LocationsRecyclerAdapter, fed by newInstance, by
 * addLocationToList and by a successful broker REST response.
 */
package com.velrebex.core.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;
import com.velrebex.core.interfaces.RestResponseHandlerInterface;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JProperties;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.TimeBasedAvailabilityManager;
import com.velrebex.core.ui.adapter.LocationsRecyclerAdapter;
import com.velrebex.core.util.DialogUtil;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.SwipeHelper;
import com.velrebex.core.util.TimeUtil;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationsFragment extends BaseAppFragment implements RestResponseHandlerInterface {

    /**
     * Base text size in pixels for the swipe "remove" button; initOnSwipe scales it by the system
     * font scale.
     */
    private static final float FONT_SIZE = 16;
    private final String mRightArrow = "\u21E8";  // unicode for right arrow
    private final String mDownArrow = "\u21E9";  // unicode for down arrow

    private View mTimeHeader;
    private View mLocationHeader;
    private View mTimeContainer;
    private View mTimeView;
    /**
     * Panel body whose expand animation finished last, or null after resetTimeLocationViews;
     * header clicks do nothing while it is null or already equals their own body.
     */
    private View mCurrentExpandedContainer;
    private View mLocationView;
    private View mNavigationBar;
    private View mAvailabilityContainer;
    private TextView mTimeArrow;
    private TextView mLocationArrow;
    /**
     * Target height for the location body when it expands: screen height minus the fixed chrome
     * measured in getVisibleViewsHeight.
     */
    private int mEmptyHeightForLocations;

    private RecyclerView mLocationsRecyclerView;
    private LocationsRecyclerAdapter mRecyclerAdapter;

    private ArrayList<UserLocation> mUserLocations;
    private LocationsRecyclerAdapter.LocationsRecyclerAdapterInterface mActionListener;

    /**
     * Sets the fields directly on the instance rather than through arguments; onSaveInstanceState
     * writes only the location list, so only that list comes back from the saved state.
     */
    public static LocationsFragment newInstance(ArrayList<UserLocation> userLocations, LocationsRecyclerAdapter.LocationsRecyclerAdapterInterface actionListener) {
        LocationsFragment fragment = new LocationsFragment();
        fragment.mUserLocations = userLocations;
        fragment.mActionListener = actionListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View fragmentView = inflater.inflate(R.layout.fragment_locations, container, false);
        // After recreation the list is read back from the key used in onSaveInstanceState,
        // replacing whatever newInstance set.
        if(savedInstanceState != null){
            mUserLocations = savedInstanceState.getParcelableArrayList("mUserLocations");
        }
        initUi(fragmentView);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        unLockNavigationDrawer();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when no main activity is reachable; otherwise it pops only the top back
        // stack entry, hides the keyboard and returns false.
        if(getMainActivity() == null){
            return true;
        } else {
            getMainActivity().removeOnlyLastFromBackstack(false);
            getMainActivity().hideKeyboard();
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("mUserLocations", mUserLocations);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leaving the screen asks the availability manager to re-check settings, which picks up
        // any changes the user made here.
        TimeBasedAvailabilityManager.getInstance(InstacApp.getApplication().getApplicationContext()).checkSettings();

        // Closes the left drawer if it is open so it does not stay open over the next screen.
        if(getActivity() instanceof BaseActivity){
            DrawerLayout drawerLayout = ((BaseActivity) getActivity()).getDrawerLayout();
            if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }


    }

    @Override
    protected void initUi(View view) {
        final View menuToggle = view.findViewById(R.id.availabilityMenuButton);
        // Toggles the left drawer; it does nothing when the host is not a BaseActivity.
        menuToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof BaseActivity){
                    DrawerLayout drawerLayout = ((BaseActivity)getActivity()).getDrawerLayout();
                    if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            }
        });

        mNavigationBar = view.findViewById(R.id.availabilityNavigationBar);
        mAvailabilityContainer  = view.findViewById(R.id.availabilityContainer);
        mTimeHeader = view.findViewById(R.id.timeHeader);
        mLocationHeader = view.findViewById(R.id.locationHeader);
        mTimeArrow = (TextView)view.findViewById(R.id.timeHeaderArrow);
        mLocationArrow = (TextView)view.findViewById(R.id.locationHeaderArrow);


        // Initialize available locations list
        mLocationsRecyclerView = (RecyclerView) view.findViewById(R.id.locationsRecyclerView);
        // The adapter is built from the same list object held in mUserLocations, and that field is
        // what onSaveInstanceState writes.
        mRecyclerAdapter = new LocationsRecyclerAdapter(getContext(), mUserLocations);
        mRecyclerAdapter.setActionListener(mActionListener);
        mLocationsRecyclerView.setAdapter(mRecyclerAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout with stack-from-end reverses the on-screen order of the adapter items.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        mLocationsRecyclerView.setLayoutManager(layoutManager);
        mLocationsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Must run after the adapter and layout manager are set, because the swipe helper attaches
        // to mLocationsRecyclerView and reads mRecyclerAdapter.
        initOnSwipe();

        mTimeContainer = view.findViewById(R.id.timeContainer);
        // Computed before layout, so getVisibleViewsHeight mostly falls back to measuring.
        // Example: a 1920 px tall screen with 600 px of chrome gives 1320 px for the location
        // body.
        mEmptyHeightForLocations = this.getResources().getDisplayMetrics().heightPixels - getVisibleViewsHeight();

        initTimeContainer(view);
        initLocationContainer(view);

        mTimeView = view.findViewById(R.id.timeBody);
        mLocationView = view.findViewById(R.id.locationBody);
        // Both bodies start at height 0, so collapse returns early for them and expand grows them
        // from 0.
        mTimeView.getLayoutParams().height = 0;
        mLocationView.getLayoutParams().height = 0;

        SwitchCompat availabilitySwitch = (SwitchCompat) view.findViewById(R.id.availabilitySwitch);
        // Turned off while the timetable property is active on or off, so the user cannot change
        // the mode by hand then.
        availabilitySwitch.setEnabled(!isTimetableBase());

        PreferencesUtil.UserSetAvailability availability = PreferencesUtil.retrieveUserSetAvailabilityPref(getActivity());
        // Restores the panel state to the stored mode. DoNotSet leaves both panels closed and
        // mCurrentExpandedContainer null. Both other modes open one panel.
        switch (availability){
            case DoNotSet:
                resetTimeLocationViews();
                availabilitySwitch.setChecked(false);
                break;
            case SetTimeBased:
                availabilitySwitch.setChecked(true);
                showLocationViews(false);
                break;
            case SetLocationBased:
                availabilitySwitch.setChecked(true);
                showLocationViews(true);
                break;
        }
        // The listener is attached only after setChecked, so restoring the state does not save the
        // preference again.
        availabilitySwitch.setOnCheckedChangeListener(new AvailabilitySwitchListener());

        Button btnAddLocation = (Button) view.findViewById(R.id.add_work_address_button);
        btnAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerAdapter.addLocationBtnClicked();
            }
        });

    }

    /**
     * True only when the RTC properties exist and report TimetableActiveOn or TimetableActiveOff;
     * null properties or any other value give false.
     */
    private boolean isTimetableBase() {
        final JProperties properties = JFacade.getInstance().getRTCManager().getProperties();
        if(properties != null){
            switch (properties.timetable()){
                case TimetableActiveOn:
                case TimetableActiveOff:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * A fixed layout height is returned as is; only WRAP_CONTENT triggers a measure pass to find a
     * real height.
     */
    private int getViewHeight(View view) {
        int height = view.getLayoutParams().height;
        if(height == LinearLayout.LayoutParams.WRAP_CONTENT){
            view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            height = view.getMeasuredHeight();
        }
        return height;
    }

    private int getVisibleViewsHeight() {
        // Each view uses its laid-out height when it has one, and otherwise falls back to
        // getViewHeight, since during initUi nothing is laid out yet and getHeight returns 0.
        final int toolbarHeight = mNavigationBar.getHeight() == 0 ? getViewHeight(mNavigationBar) : mNavigationBar.getHeight();
        final int availabilityContainer = mAvailabilityContainer.getHeight() == 0 ? getViewHeight(mAvailabilityContainer) : mAvailabilityContainer.getHeight();
        final int availabilityHeader =  mTimeHeader.getHeight() == 0 ? getViewHeight(mTimeHeader) : mTimeHeader.getHeight();
        final int locationHeader = mLocationHeader.getHeight() == 0 ? getViewHeight(mLocationHeader) : mLocationHeader.getHeight();

        // Sum of toolbar, availability container, time header (only when the time container is not
        // GONE), location header (only when not GONE) and the status bar.
        return toolbarHeight
                + availabilityContainer
                + (mTimeContainer.getVisibility() == View.GONE ? 0 : availabilityHeader)
                + (mLocationHeader.getVisibility() == View.GONE ? 0 : locationHeader)
                + getStatusBarHeight();
    }

    /**
     * true opens the location body and closes the time body; false does the reverse. The arrows
     * are set to match right away, without waiting for the animation.
     */
    private void showLocationViews(boolean locationBase) {
        mTimeArrow.setText(locationBase ? mRightArrow : mDownArrow);
        mLocationArrow.setText(locationBase ? mDownArrow : mRightArrow);
        collapse(locationBase ? mTimeView : mLocationView);
        expand(locationBase ? mLocationView : mTimeView);
    }

    private void resetTimeLocationViews() {
        mTimeArrow.setText(mRightArrow);
        mLocationArrow.setText(mRightArrow);
        collapse(mTimeView);
        collapse(mLocationView);
        // With no expanded container, neither header click listener reacts until the switch opens
        // a panel again.
        mCurrentExpandedContainer = null;
    }

    private class AvailabilitySwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on always opens the location panel and saves SetLocationBased.
            // Turning it off closes both panels and saves DoNotSet.
            if(isChecked){
                showLocationViews(true);
                PreferencesUtil.saveUserSetAvailabilityPref(getActivity(), PreferencesUtil.UserSetAvailability.SetLocationBased);
            } else {
                resetTimeLocationViews();
                PreferencesUtil.saveUserSetAvailabilityPref(getActivity(), PreferencesUtil.UserSetAvailability.DoNotSet);
            }
        }
    }

    private void initTimeContainer(View view){
        final View timeHeader = view.findViewById(R.id.timeHeader);
        initAvailabilityTimes(view);
        initAvailabilityDays(view);

        timeHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reacts only when the location body is the expanded one. hasRunningAnimation also
                // disables both headers, and the expand or collapse listeners turn them back on
                // when they end.
                if(mCurrentExpandedContainer != null && mCurrentExpandedContainer != mTimeView){
                    mTimeArrow.setText(mDownArrow);
                    mLocationArrow.setText(mRightArrow);
                    if(!hasRunningAnimation()) {
                        collapse(mLocationView);
                        expand(mTimeView);
                        PreferencesUtil.saveUserSetAvailabilityPref(getActivity(), PreferencesUtil.UserSetAvailability.SetTimeBased);
                    }
                }
            }
        });
    }

    private void initAvailabilityTimes(View view){
        TextView startTimeText = (TextView) view.findViewById(R.id.startTimeText);
        initStartTime(startTimeText);

        TextView endTimeText = (TextView) view.findViewById(R.id.endTimeText);
        initEndTime(endTimeText);

        TimeClickListener timeClickListener = new TimeClickListener();
        view.findViewById(R.id.startTimeContainer).setOnClickListener(timeClickListener);
        view.findViewById(R.id.endTimeContainer).setOnClickListener(timeClickListener);
    }

    private void initStartTime(TextView view) {
        Date startTime = PreferencesUtil.retrieveUserSetAvailabilityTimeStart(getActivity());
        // With no stored start, 08:00 is used and saved, so later reads and the time picker see a
        // value.
        if (startTime == null) {
            startTime = TimeUtil.getDate(8, 0);

            PreferencesUtil.saveUserSetAvailabilityTimeStart(getActivity(), startTime);
            view.setText(TimeUtil.format(startTime));
        } else {
            view.setText(TimeUtil.format(startTime));
        }
    }

    private void initEndTime(TextView view) {
        Date endTime = PreferencesUtil.retrieveUserSetAvailabilityTimeEnd(getActivity());
        // With no stored end, 22:00 is used and saved in the same way as the start time.
        if (endTime == null) {
            endTime = TimeUtil.getDate(22, 0);

            PreferencesUtil.saveUserSetAvailabilityTimeEnd(getActivity(), endTime);
            view.setText(TimeUtil.format(endTime));
        } else {
            view.setText(TimeUtil.format(endTime));
        }
    }

    private void initAvailabilityDays(View view) {
        int availabilityDaysOfWeek = PreferencesUtil.retrieveUserSetAvailabilityDaysOfWeek(getActivity());
        // -1 means no days stored yet; 31 is the default set of days
        if (availabilityDaysOfWeek == -1) {
            PreferencesUtil.saveUserSetAvailabilityDaysOfWeek(getActivity(), 31);
        }

        // The locale's first weekday decides the order of the labels in the seven day slots.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int firstDay = calendar.getFirstDayOfWeek();

        DayClickListener dayClickListener = new DayClickListener();
        // getShortWeekdays returns an array indexed by the Calendar day constants, SUNDAY (1) to
        // SATURDAY (7), so index 0 is skipped and the length is 8.
        String[] weekDays = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        int viewIndex = 1;
        // The slots are positional: getDayView maps slot 1 to the view with id sundayView, and so
        // on. Example: with Monday (2) first, days 2 to 7 fill slots 1 to 6 and Sunday fills slot
        // 7.
        if (firstDay > Calendar.SUNDAY) {
            for (int day = firstDay; day < weekDays.length; ++day) {
                TextView dayView = getDayView(view, viewIndex++);
                String dayText = weekDays[day];
                initDayView(dayView, dayText.substring(0, 1).toUpperCase(), PreferencesUtil.getDay(day), dayClickListener);
            }

            for (int day = Calendar.SUNDAY; day < firstDay; ++day) {
                TextView dayView = getDayView(view, viewIndex++);
                String dayText = weekDays[day];
                initDayView(dayView, dayText.substring(0, 1).toUpperCase(), PreferencesUtil.getDay(day), dayClickListener);
            }

        } else {
            // Sunday-first locales fill each slot with the day of the same index.
            for (int day = 1; day < weekDays.length; ++day) {
                TextView dayView = getDayView(view, day);
                String dayText = weekDays[day];
                initDayView(dayView, dayText.substring(0, 1).toUpperCase(), PreferencesUtil.getDay(day), dayClickListener);

            }
        }
    }

    private void initDayView(TextView dayView, String text, int firstDay, DayClickListener dayClickListener){
        dayView.setText(text);
        // The tag holds the PreferencesUtil value for this day; DayClickListener reads it back to
        // update the stored days.
        dayView.setTag(firstDay);
        selectAvailableDay(dayView, firstDay);
        dayView.setOnClickListener(dayClickListener);
    }

    /**
     * Maps a slot index from 1 to 7 to a day view by the Calendar constants; any other index
     * returns null.
     */
    private static TextView getDayView(View view, int i) {
        TextView dayView = null;
        switch (i) {
            case Calendar.SUNDAY:
                dayView = (TextView) view.findViewById(R.id.sundayView);
                break;
            case Calendar.MONDAY:
                dayView = (TextView) view.findViewById(R.id.mondayView);
                break;
            case Calendar.TUESDAY:
                dayView = (TextView) view.findViewById(R.id.tuesdayView);
                break;
            case Calendar.WEDNESDAY:
                dayView = (TextView) view.findViewById(R.id.wednesdayView);
                break;
            case Calendar.THURSDAY:
                dayView = (TextView) view.findViewById(R.id.thursdayView);
                break;
            case Calendar.FRIDAY:
                dayView = (TextView) view.findViewById(R.id.fridayView);
                break;
            case Calendar.SATURDAY:
                dayView = (TextView) view.findViewById(R.id.saturdayView);
                break;
        }
        return dayView;
    }

    private void selectAvailableDay(View v, int dayOfWeek) {
        // Reads the stored days again on each call, so every day view reflects the value saved
        // most recently.
        int userSetAvailabilityDaysOfWeek = PreferencesUtil.retrieveUserSetAvailabilityDaysOfWeek(getActivity());
        if (PreferencesUtil.isDaySet(dayOfWeek, userSetAvailabilityDaysOfWeek)) {
            v.setSelected(true);
            v.setBackgroundResource(R.drawable.circle_button_selector_inverted);
        } else {
            v.setSelected(false);
            v.setBackgroundResource(R.drawable.circle_button_selector);
        }
    }

    private void initLocationContainer(View view) {
        View moreInfo = view.findViewById(R.id.moreInfoLocationBase);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreInfoDialog(getActivity());
            }
        });

        View locationHeader = view.findViewById(R.id.locationHeader);
        locationHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the time header listener: it reacts only when the time body is the
                // expanded one, and then swaps to the location panel and saves SetLocationBased.
                if (mCurrentExpandedContainer != null && mCurrentExpandedContainer != mLocationView) {
                    mLocationArrow.setText(mDownArrow);
                    mTimeArrow.setText(mRightArrow);
                    if (!hasRunningAnimation()) {
                        collapse(mTimeView);
                        expand(mLocationView);
                        PreferencesUtil.saveUserSetAvailabilityPref(getActivity(), PreferencesUtil.UserSetAvailability.SetLocationBased);
                    }
                }
            }
        });
    }

    private void showMoreInfoDialog(Context context) {
        DialogUtil.showAlertDialog(context, context.getString(R.string.more_info_explained), context.getString(R.string.more_info));
    }

    /**
     * Does nothing when called before initUi has created the adapter.
     */
    public void addLocationToList(UserLocation userLocation) {
        if(mRecyclerAdapter != null){
            mRecyclerAdapter.add(userLocation);
        }
    }

    private void expand(final View view) {
        expand(view, 0);
    }

    private void expand(final View view, int lastKnownHeight) {
        int targetHeight;
        // A lastKnownHeight of 0 means the height must be worked out: the measured content height,
        // or mEmptyHeightForLocations for the location body.
        if(lastKnownHeight == 0){
            view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            targetHeight = view.getMeasuredHeight();
            if (view.getId() == R.id.locationBody) {
                targetHeight = mEmptyHeightForLocations;
            }
        } else {
            targetHeight = lastKnownHeight;
        }

        final int finalTargetHeight = targetHeight;
        // Height grows linearly with the interpolated time. Example: a target of 1320 px at time
        // 0.5 gives 660 px, and at 1.0 gives the full 1320.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Обновляем высоту
                view.getLayoutParams().height = (int) (finalTargetHeight * interpolatedTime);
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
                // return clickable views
                enableViews(true);
                // The container is recorded only after the animation ends, so header clicks made
                // during the animation still see the previous container.
                mCurrentExpandedContainer = view;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Set animation duration in ms
        a.setDuration(500);
        view.startAnimation(a);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the system status bar dimension by name; if the resource is not found the
        // method returns 0.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void collapse(final View view) {
        final int currentHeight = view.getLayoutParams().height;
        // An already collapsed view gets no animation, so its end listener never runs and the
        // headers stay as they were.
        if (currentHeight == 0) {
            return;
        }

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Shrinks from the height at the start down to 0. Example: 800 px at time 0.25
                // gives 800 - 200 = 600 px.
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
                // return clickable views
                enableViews(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Set animation duration in ms
        a.setDuration(500);
        view.startAnimation(a);
    }

    private void enableViews(boolean needEnable){
        mTimeHeader.setEnabled(needEnable);
        mLocationHeader.setEnabled(needEnable);
    }

    /**
     * Despite the name, this also changes state: when both headers are enabled it disables them
     * and returns false, so the caller may start the animations. It returns true when a header is
     * already disabled.
     */
    private boolean hasRunningAnimation() {
        boolean result = true;
        if (mTimeHeader.isEnabled() && mLocationHeader.isEnabled()) {
            // disable views, nobody can click them during animation process
            enableViews(false);
            result = false;
        }
        return result;
    }

    private class DayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the selection state from before the toggle: a selected day is cleared from the
            // stored days, and an unselected one is set.
            updateAvailabilityDays(v.isSelected(), (int) v.getTag());
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                v.setBackgroundResource(R.drawable.circle_button_selector_inverted);
            } else {
                v.setBackgroundResource(R.drawable.circle_button_selector);
            }
        }

        private void updateAvailabilityDays(boolean isSelected, int dayOfWeek) {
            int availabilityDaysOfWeek = PreferencesUtil.retrieveUserSetAvailabilityDaysOfWeek(getActivity());
            if (isSelected) {
                availabilityDaysOfWeek = PreferencesUtil.clearDay(dayOfWeek, availabilityDaysOfWeek);
            } else {
                availabilityDaysOfWeek = PreferencesUtil.setDay(dayOfWeek, availabilityDaysOfWeek);
            }

            PreferencesUtil.saveUserSetAvailabilityDaysOfWeek(getActivity(), availabilityDaysOfWeek);
        }
    }

    /**
     * Opens the picker for the start or end time container. When no time is stored it seeds the
     * picker with the current time.
     */
    private class TimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Date time = null;

            if (v.getId() == R.id.startTimeContainer) {
                time = PreferencesUtil.retrieveUserSetAvailabilityTimeStart(getActivity());

            } else if (v.getId() == R.id.endTimeContainer) {
                time = PreferencesUtil.retrieveUserSetAvailabilityTimeEnd(getActivity());
            }

            if (time == null) {
                time = new Date(System.currentTimeMillis());
            }

            showTimePickerDialog(v, time.getTime());
        }
    }

    private void showTimePickerDialog(View v, long time) {
        // The view id and time travel in the arguments Bundle, so the dialog can rebuild them
        // after recreation.
        DialogFragment newFragment = TimePickerFragment.newInstance(v.getId(), time);
        newFragment.show(getBaseActivity().getSupportFragmentManager(), "timePicker");
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private long mTime;
        private int mViewId;

        public static TimePickerFragment newInstance(int viewId, long time) {
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            Bundle args = new Bundle();
            args.putInt("viewId", viewId);
            args.putLong("time", time);
            timePickerFragment.setArguments(args);
            return timePickerFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Read here rather than in newInstance, so the fields are filled again each time the
            // dialog is built.
            mViewId = getArguments().getInt("viewId");
            mTime = getArguments().getLong("time");

            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mTime);
            // The picker shows the hour and minute of the seeded time, in 24-hour mode when the
            // device setting asks for it.
            return new TimePickerDialog(getActivity(), this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Date newTime = TimeUtil.getDate(hourOfDay, minute);

            if (mViewId == R.id.startTimeContainer) {
                Date endTime = PreferencesUtil.retrieveUserSetAvailabilityTimeEnd(getActivity());
                // The start must be strictly before the stored end. Example: with the end at
                // 22:00, picking 22:00 as the start shows the warning and saves nothing.
                if (endTime != null && newTime.getTime() >= endTime.getTime()) {
                    DialogUtil.showAlertDialog(getActivity(), getActivity().getString(R.string.start_time_warning));
                } else {
                    PreferencesUtil.saveUserSetAvailabilityTimeStart(getActivity(), newTime);
                    // The label is found through the activity's view tree, not through this
                    // dialog.
                    TextView startTimeText = (TextView) getActivity().findViewById(R.id.startTimeText);
                    startTimeText.setText(TimeUtil.format(newTime));
                }

            } else if (mViewId == R.id.endTimeContainer) {
                Date startTime = PreferencesUtil.retrieveUserSetAvailabilityTimeStart(getActivity());
                // The end must be strictly after the stored start; an equal time is rejected as
                // well.
                if (startTime != null && newTime.getTime() <= startTime.getTime()) {
                    DialogUtil.showAlertDialog(getActivity(), getActivity().getString(R.string.end_time_warning));
                } else {
                    PreferencesUtil.saveUserSetAvailabilityTimeEnd(getActivity(), newTime);
                    TextView startTimeText = (TextView) getActivity().findViewById(R.id.endTimeText);
                    startTimeText.setText(TimeUtil.format(newTime));
                }
            }
        }
    }

    @Override
    public void onResponse(String action, JRestEvent event) {
        // Runs only when an activity exists, the error check returns 0 and the event is a broker
        // action; the callback is posted to the UI thread.
        if(getActivity() != null && ErrorCodeUtil.checkError(event.getErrorCode()) == 0 && event.getAction() == JRestEvent.Action.ActionBroker){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof LoginActivity) {
                        ((LoginActivity)getActivity()).manageAccountInfo();
                    }
                    // change preferences and init
                    LocationManager.getInstance(getActivity());
                    InstacApp.getApplication().setLocationManagerSetUp(true);
                    // Adds the manager's user locations to the list through the adapter.
                    mRecyclerAdapter.addAll(LocationManager.getInstance(getActivity()).getUserLocations());
                }
            });
        }
    }

    private void initOnSwipe(){
        float size = FONT_SIZE;
        try {
            // Scales the base size by the system font scale, so the measured width matches the
            // button text. Example: a scale of 1.15 gives 18.4 px. If the setting is missing, 16
            // px is kept.
            float fontScale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE);
            size = FONT_SIZE * fontScale;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        final float textFontSize = size;
        Paint p = new Paint();
        p.setTextSize(textFontSize);
        int padding = 20;
        // The button width is the measured width of the remove label plus 20 px of padding.
        int btnRemoveWidth = (int)(padding + p.measureText(getContext().getResources().getString(R.string.remove_location)));

        new SwipeHelper(getContext(), mLocationsRecyclerView, btnRemoveWidth) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Returning 0 turns off swiping for rows the server added, so only the user's own
                // locations can be removed.
                return mRecyclerAdapter.getItem(position).isAddedByServer() ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new UnderlayButton(
                        LocationsFragment.this.getContext(),
                        LocationsFragment.this.getContext().getResources().getString(R.string.remove_location),
                        textFontSize,
                        ContextCompat.getColor(LocationsFragment.this.getContext(), R.color.white),
                        ContextCompat.getColor(LocationsFragment.this.getContext(), R.color.remove_location_background),
                        0,
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                // Hands the row position to the adapter, which handles the
                                // removal.
                                mRecyclerAdapter.removeLocationBtnClicked(pos);
                            }
                        }
                ));
            }
        };
    }
}
