/*
 * A Button with a flat colour background for each state (pressed, focused, normal) and its own
 * touch handling. onTouchEvent marks the button pressed on down and posts a long-press check. On
 * up it clicks unless the long press already fired, and it drops the press when the finger leaves
 * the slop area or the gesture is cancelled. mPrePressed, mHasPerformLongPress and the pending
 * CheckForLongPress are shared between the touch handler and the posted runnable.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.garsadex.ssl.vpn.common.Values;

public class FlatButton extends Button {

	private static final String TAG = "FlatButton";
	
	public FlatButton(Context context, String caption) {
		super(context);
		
		setText(caption);
		setTextColor(Color.WHITE);
		setPadding(0, 0, 0, 0);
		// StateListDrawable takes the first matching state set, so pressed must precede focused
		// and the empty set must come last as the catch-all.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(
				new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, 
				new ColorDrawable(Values.colors.FLATBTN_PRESSED_BG));
		bg.addState(
				new int[]{android.R.attr.state_enabled,android.R.attr.state_focused},
				new ColorDrawable(Color.GRAY));
		bg.addState(
				new int[]{}, 
				new ColorDrawable(Values.colors.FLATBTN_NORMAL_BG));
		setBackgroundDrawable(bg);
	}
	
	
    /**
     * Runs after the long-press delay and fires only if the button is still pressed, still has a
     * parent, and has not been detached and re-attached since the down event, which is checked
     * through an unchanged window attach count.
     */
    private class CheckForLongPress implements Runnable {
        private int mOriginalWindowAttachCount;

        public void run() {
            if (isPressed() && (getParent() != null)
                    && mOriginalWindowAttachCount == getWindowAttachCount()) {
                if (performLongClick()) {
                    mHasPerformLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }

	/**
     * Remove the longpress detection timer.
     */
    private void removeLongPressCallback() {
        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
    }
    
    /**
     * Hit test in view-local coordinates, widened by slop on every side; for example, a 100 px
     * wide button with slop 20 accepts x from -20 up to but not including 120.
     */
    private boolean pointInView_2(float localX, float localY, float slop) {
        return localX >= -slop && localY >= -slop && localX < ((getRight() - getLeft()) + slop) &&
                localY < ((getBottom() - getTop()) + slop);
    }
	
    
    private boolean mPrePressed = false;
    private boolean mHasPerformLongPress = false;
    private CheckForLongPress mPendingCheckForLongPress = null;
    private int mTouchSlop = 20;
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        if (isClickable() || isLongClickable()) {
        	// Slop is read from the platform configuration on each event, replacing the initial
        	// 20.
        	mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        	
        	
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:  {
                	mHasPerformLongPress = false;
            		mPrePressed = true;
            		 setPressed(true);
                    if (isLongClickable()) {
                        // The check is created once and reused; its attach count is refreshed on
                        // each down so later re-attachments are measured from this press.
                        if (mPendingCheckForLongPress == null) {
                        	mPendingCheckForLongPress = new CheckForLongPress();
                        }
                        mPendingCheckForLongPress.rememberWindowAttachCount();
                    }
                    // A long press needs 3000 ms of holding.
                    postDelayed(mPendingCheckForLongPress, 3000 );
                    break;
                }
                case MotionEvent.ACTION_UP:
                	// Release clicks only while the press is live and no long press has fired; the
                	// callback is removed first so the long press cannot also fire after the
                	// click.
                	if(isPressed() || mPrePressed)
                	{
                		if(!mHasPerformLongPress){
                			removeLongPressCallback();
                			performClick();
                		}
                		mHasPerformLongPress = false;
                		setPressed(false);
                	}
                	mPrePressed = false;
                	break;
                // Cancel clears the press and any pending long press without clicking.
                case MotionEvent.ACTION_CANCEL:
                	if(mPrePressed)
                	{
                		removeLongPressCallback();
                		mHasPerformLongPress = false;
                		mPrePressed = false;
                	}
                	setPressed(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                	 final int x = (int) event.getX();
                     final int y = (int) event.getY();

                     // Be lenient about moving outside of buttons
                     if (!pointInView_2(x, y, mTouchSlop)) {
                         // Outside button
                         if(mPrePressed){
                        	 removeLongPressCallback();
                             mHasPerformLongPress = false;
                             mPrePressed = false;
                      	}
                         setPressed(false);
                     }
            
            }
        
        	

            // While the button is clickable or long-clickable every event is consumed, so parents
            // never see it; otherwise false lets it pass on.
            return true;
        }

        return false;
	}
}
