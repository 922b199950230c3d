/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which no package registry
 * serves. It has only the members MainActivity calls. The menu layout is inflated into a panel
 * that lies over the activity's window on the side the mode names, leaving the behind offset of
 * content uncovered and dimmed by the fade degree, with the shadow at the panel's edge. The menu
 * is shown, hidden and toggled by its calls; a tap on the uncovered content closes it, and closing
 * calls the closed listener. There is no swipe to open (as with touch mode none).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int RIGHT = 1;

    private final LinearLayout panel;
    private final View shadow;
    private int mode;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showContent();
            }
        });
        panel = new LinearLayout(context);
        panel.setClickable(true);
        shadow = new View(context);
        panel.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 0 puts the menu on the left, 1 on the right. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        // Only touch mode none is offered: the content never opens the menu by a swipe.
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        LayoutParams params = (LayoutParams) panel.getLayoutParams();
        int offset = getResources().getDimensionPixelSize(resId);
        params.setMargins(mode == RIGHT ? offset : 0, 0, mode == RIGHT ? 0 : offset, 0);
    }

    public void setFadeDegree(float degree) {
        setBackgroundColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int resId) {
        View menu = LayoutInflater.from(getContext()).inflate(resId, panel, false);
        panel.addView(menu, mode == RIGHT ? 1 : 0,
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void showMenu() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showContent() {
        if (isMenuShowing()) {
            setVisibility(GONE);
            if (onClosedListener != null) {
                onClosedListener.onClosed();
            }
        }
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }
}
