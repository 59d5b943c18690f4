/*
 * Builds a popup from a LinearLayout of TextViews, one per added ActionItem, and shows it in a
 * focusable PopupWindow below an anchor view. Items must be added before show. Each item's click
 * listener calls the item listener with the item's captured position and action id, then dismisses
 * the window, which in turn calls the dismiss listener. Both listeners are read at click or
 * dismiss time, so they can be set before or after items are added.
 */
package com.zalvono.DSdownload.widgets.NewQuickAction3D;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup of action items anchored to a view. A click reports the item's position and
 * action id, then closes the popup.
 */
public class QuickAction {
    private final Context mContext;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    /**
     * Counts the items added so far; its value at each add becomes that item's position, starting
     * at 0.
     */
    private int mItemCount = 0;
    private int mAnimStyle = 0;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * LinearLayout.HORIZONTAL lays the items out in a row, any other value in a column.
     */
    public QuickAction(Context context, int orientation) {
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == LinearLayout.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // The last argument makes the window focusable, so it takes key input such as Back; with
        // the background and outside touch set below, a tap outside also closes it.
        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setOutsideTouchable(true);
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        // Post-increment: the first item gets position 0 and the counter moves on to 1.
        final int pos = mItemCount++;
        // Converts 12 dp to pixels for this screen; at a density of 2.0 that is 24 px, giving 24
        // px above and below the text and 48 px at the sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                mContext.getResources().getDisplayMetrics());

        TextView item = new TextView(mContext);
        item.setText(action.getTitle());
        item.setTextColor(Color.BLACK);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        item.setPadding(padding * 2, padding, padding * 2, padding);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                // Dismisses only after the listener returns, so the listener runs while the popup
                // is still showing.
                mWindow.dismiss();
            }
        });
        mTrack.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * 0 shows the popup without animation; any other style uses the platform's dialog animation.
     */
    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public void show(View anchor) {
        mWindow.setAnimationStyle(mAnimStyle == 0 ? 0 : android.R.style.Animation_Dialog);
        mWindow.showAsDropDown(anchor);
    }
}
