package com.velrebex.core.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row of the list to the left uncovers buttons under it, each buttonWidth wide; the row
 * stays open until a button is tapped, another row is swiped or the list is touched elsewhere.
 * The helper attaches itself to the list.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    private final RecyclerView mRecyclerView;
    private final int mButtonWidth;
    private final GestureDetector mGestureDetector;
    /**
     * Adapter position of the open row, or -1, and the buttons drawn under it.
     */
    private int mSwipedPos = -1;
    private int mButtonsPos = -1;
    private List<UnderlayButton> mButtons = new ArrayList<>();

    public SwipeHelper(Context context, RecyclerView recyclerView, int buttonWidth) {
        super(0, ItemTouchHelper.LEFT);
        mRecyclerView = recyclerView;
        mButtonWidth = buttonWidth;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (UnderlayButton button : mButtons) {
                    if (button.onTap(e.getX(), e.getY(), mSwipedPos)) {
                        recoverSwipedItem();
                        break;
                    }
                }
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                RecyclerView.ViewHolder open = mSwipedPos < 0 ? null : rv.findViewHolderForAdapterPosition(mSwipedPos);
                if (open == null) {
                    return false;
                }
                // Touches on the row itself go to the ItemTouchHelper, which lets it be swiped
                // back; what reaches this point in its band is on the buttons.
                if (e.getY() >= open.itemView.getTop() && e.getY() < open.itemView.getBottom()) {
                    mGestureDetector.onTouchEvent(e);
                } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    recoverSwipedItem();
                }
                return false;
            }
        });
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /**
     * Adds the buttons of the row that starts to swipe.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * The swiped row stays open over its buttons; a row open before closes.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        if (mSwipedPos != pos) {
            recoverSwipedItem();
        }
        mSwipedPos = pos;
    }

    /**
     * The row is back in place: swiped back by hand, or rebound.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder.getAdapterPosition() == mSwipedPos) {
            mSwipedPos = -1;
            mButtonsPos = -1;
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        if (pos >= 0 && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            if (mButtonsPos != pos) {
                // A row that starts to swipe gets its own buttons; the open row keeps its own.
                List<UnderlayButton> buttons = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buttons);
                if (mSwipedPos >= 0 && mSwipedPos != pos) {
                    recoverSwipedItem();
                }
                mButtons = buttons;
                mButtonsPos = pos;
            }
            View itemView = viewHolder.itemView;
            // The full swipe (the row's width) uncovers exactly the buttons.
            translationX = dX * mButtons.size() * mButtonWidth / itemView.getWidth();
            float right = itemView.getRight();
            for (int i = mButtons.size() - 1; i >= 0; i--) {
                float left = right + translationX / mButtons.size();
                mButtons.get(i).draw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()));
                right = left;
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Closes the open row by rebinding it.
     */
    private void recoverSwipedItem() {
        int pos = mSwipedPos;
        mSwipedPos = -1;
        mButtonsPos = -1;
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        if (pos >= 0 && adapter != null && pos < adapter.getItemCount()) {
            adapter.notifyItemChanged(pos);
        }
    }

    public interface UnderlayButtonClickListener {
        /**
         * pos is the adapter position of the row the button was under.
         */
        void onClick(int pos);
    }

    /**
     * A button under a row: its background colour, an optional icon (0 for none) and its text.
     */
    public static class UnderlayButton {
        private final Context mContext;
        private final String mText;
        private final float mTextSize;
        private final int mTextColor;
        private final int mBackgroundColor;
        private final int mImageResId;
        private final UnderlayButtonClickListener mClickListener;
        private RectF mClickRegion;

        public UnderlayButton(Context context, String text, float textSize, int textColor, int backgroundColor, int imageResId, UnderlayButtonClickListener clickListener) {
            mContext = context;
            mText = text;
            mTextSize = textSize;
            mTextColor = textColor;
            mBackgroundColor = backgroundColor;
            mImageResId = imageResId;
            mClickListener = clickListener;
        }

        private boolean onTap(float x, float y, int pos) {
            if (mClickRegion != null && mClickRegion.contains(x, y)) {
                mClickListener.onClick(pos);
                return true;
            }
            return false;
        }

        private void draw(Canvas c, RectF rect) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(mBackgroundColor);
            c.drawRect(rect, p);

            Drawable icon = mImageResId != 0 ? ContextCompat.getDrawable(mContext, mImageResId) : null;
            if (icon != null) {
                int size = Math.min(icon.getIntrinsicWidth(), (int) rect.height() / 2);
                int left = (int) (rect.centerX() - size / 2f);
                int top = (int) (rect.centerY() - size / 2f);
                icon.setBounds(left, top, left + size, top + size);
                icon.draw(c);
            } else {
                p.setColor(mTextColor);
                p.setTextSize(mTextSize);
                p.setTextAlign(Paint.Align.CENTER);
                Rect bounds = new Rect();
                p.getTextBounds(mText, 0, mText.length(), bounds);
                c.drawText(mText, rect.centerX(), rect.centerY() + bounds.height() / 2f, p);
            }
            mClickRegion = rect;
        }
    }
}
