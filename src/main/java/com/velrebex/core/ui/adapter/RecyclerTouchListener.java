package com.velrebex.core.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Swipe options for list rows: dragging a row's foreground to the left uncovers the option views
 * of its background. The row snaps open or shut; one row is open at a time, and a touch anywhere
 * but on its options closes it. Taps and long presses on a closed row still reach the row's own
 * listeners. Rows without the foreground view (headers, footers) are left alone.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener, OnActivityTouchListener {

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }

    private final RecyclerView mRecyclerView;
    private final int mTouchSlop;
    private final long mAnimationTime;

    private List<Integer> mOptionViewIds = new ArrayList<>();
    private int mForegroundId;
    private int mBackgroundId;
    private OnSwipeOptionsClickListener mSwipeListener;

    // The gesture in progress
    private View mTouchedRow;
    private View mTouchedForeground;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mTouchedOptionId;
    private boolean mSwallowGesture;

    // The open row
    private View mOpenRow;
    private View mOpenForeground;

    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mAnimationTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // A recycled row view must not come back shifted, and the open row closes once rebound.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                resetForeground(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                if (view == mOpenRow) {
                    mOpenRow = null;
                    mOpenForeground = null;
                }
                resetForeground(view);
            }
        });
    }

    /**
     * Ids of the option views in the background that react to taps.
     */
    public RecyclerTouchListener setSwipeOptionViews(Integer... viewIds) {
        mOptionViewIds = new ArrayList<>(Arrays.asList(viewIds));
        return this;
    }

    public RecyclerTouchListener setSwipeable(int foregroundId, int backgroundId, OnSwipeOptionsClickListener listener) {
        mForegroundId = foregroundId;
        mBackgroundId = backgroundId;
        mSwipeListener = listener;
        return this;
    }

    /**
     * A touch anywhere in the activity (raw screen coordinates): a touch that starts outside the
     * open row closes it.
     */
    @Override
    public void getTouchCoordinates(MotionEvent ev) {
        if (mOpenRow != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && !contains(mOpenRow, ev.getRawX(), ev.getRawY())) {
            closeOpenRow();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return handleTouch(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        handleTouch(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Returns true while the gesture is this listener's (a swipe, a tap on an option, or a touch
     * that only closes the open row), so the list and its rows do not get it.
     */
    private boolean handleTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(e);
            case MotionEvent.ACTION_MOVE:
                return onMove(e);
            case MotionEvent.ACTION_UP:
                return onUp(e);
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mTouchedForeground.animate().translationX(0).setDuration(mAnimationTime);
                }
                endGesture();
                return false;
            default:
                return mSwiping || mSwallowGesture;
        }
    }

    private boolean onDown(MotionEvent e) {
        endGesture();
        if (mOpenRow != null) {
            mTouchedOptionId = findOption(mOpenRow, e.getRawX(), e.getRawY());
            if (mTouchedOptionId == 0) {
                closeOpenRow();
            }
            // Either an option is tapped or the touch only closes the row.
            mSwallowGesture = true;
            return true;
        }
        View row = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        View foreground = row != null ? row.findViewById(mForegroundId) : null;
        if (foreground == null || openWidth(row) == 0) {
            return false;
        }
        mTouchedRow = row;
        mTouchedForeground = foreground;
        mDownX = e.getX();
        mDownY = e.getY();
        return false;
    }

    private boolean onMove(MotionEvent e) {
        if (mSwallowGesture) {
            return true;
        }
        if (mTouchedRow == null) {
            return false;
        }
        float dx = e.getX() - mDownX;
        if (!mSwiping) {
            if (Math.abs(e.getY() - mDownY) > mTouchSlop) {
                // The list scrolls.
                endGesture();
                return false;
            }
            if (dx > -mTouchSlop) {
                return false;
            }
            mSwiping = true;
        }
        float width = openWidth(mTouchedRow);
        mTouchedForeground.setTranslationX(Math.max(-width, Math.min(0, dx)));
        return true;
    }

    private boolean onUp(MotionEvent e) {
        boolean handled = mSwiping || mSwallowGesture;
        if (mSwiping) {
            int width = openWidth(mTouchedRow);
            boolean open = -mTouchedForeground.getTranslationX() > width / 2f;
            mTouchedForeground.animate().translationX(open ? -width : 0).setDuration(mAnimationTime);
            if (open) {
                mOpenRow = mTouchedRow;
                mOpenForeground = mTouchedForeground;
            }
        } else if (mTouchedOptionId != 0 && mOpenRow != null
                && findOption(mOpenRow, e.getRawX(), e.getRawY()) == mTouchedOptionId) {
            int optionId = mTouchedOptionId;
            int position = mRecyclerView.getChildAdapterPosition(mOpenRow);
            closeOpenRow();
            if (mSwipeListener != null) {
                mSwipeListener.onSwipeOptionClicked(optionId, position);
            }
        }
        endGesture();
        return handled;
    }

    private void endGesture() {
        mTouchedRow = null;
        mTouchedForeground = null;
        mSwiping = false;
        mTouchedOptionId = 0;
        mSwallowGesture = false;
    }

    private void closeOpenRow() {
        if (mOpenForeground != null) {
            mOpenForeground.animate().translationX(0).setDuration(mAnimationTime);
        }
        mOpenRow = null;
        mOpenForeground = null;
    }

    private void resetForeground(View row) {
        View foreground = row.findViewById(mForegroundId);
        if (foreground != null && row != mOpenRow) {
            foreground.animate().cancel();
            foreground.setTranslationX(0);
        }
    }

    /**
     * How far the foreground moves to uncover the visible options: from the left edge of the
     * leftmost one to the row's right edge. 0 when the row shows no option.
     */
    private int openWidth(View row) {
        View background = row.findViewById(mBackgroundId);
        int left = Integer.MAX_VALUE;
        for (Integer id : mOptionViewIds) {
            View option = background != null ? background.findViewById(id) : null;
            if (option != null && option.isShown()) {
                left = Math.min(left, screenLeft(option));
            }
        }
        return left == Integer.MAX_VALUE ? 0 : Math.max(0, screenLeft(row) + row.getWidth() - left);
    }

    /**
     * Id of the shown option under the raw coordinates, or 0.
     */
    private int findOption(View row, float rawX, float rawY) {
        View background = row.findViewById(mBackgroundId);
        for (Integer id : mOptionViewIds) {
            View option = background != null ? background.findViewById(id) : null;
            if (option != null && option.isShown() && contains(option, rawX, rawY)) {
                return id;
            }
        }
        return 0;
    }

    private static int screenLeft(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    private static boolean contains(View view, float rawX, float rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }
}
