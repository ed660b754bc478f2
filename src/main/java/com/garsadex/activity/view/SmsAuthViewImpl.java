/*
 * Adds a "get again" button with a countdown to the base authentication dialog view for SMS codes.
 * A java.util.Timer ticks once a second on its own thread and only posts a message. TimerHandler,
 * on the Looper of the thread that built the view, decrements mTimeout and updates the button.
 * While the count is above zero the button is disabled and shows the seconds left; at zero the
 * timer is cancelled and the button is enabled again. Clicks on the button are forwarded to the
 * SmsAuthEvent listener.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.delegate.SmsAuthEvent;
import com.garsadex.activity.delegate.SmsAuthView;
import com.garsadex.ssl.vpn.common.Values;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SmsAuthViewImpl extends BaseAuthDlgViewImpl implements SmsAuthView {
    private static final int MSG_SET_REGET_TIMEOUT = 1;
    private SmsAuthEvent mListener = null;
    private Button mReget = null;
    private int mTimeout;
    private Timer mTimer;
    private final Handler mTimerHandler = new TimerHandler(this);

    public SmsAuthViewImpl(Context context, int regetTimeout) {
        super(context, Values.strings.SMS_AUTH_TITLE);

        setTips(Values.strings.SMS_AUTH_TIPS_SENT);

        // 加一条线
        TextView line = new TextView(context);
        line.setBackgroundColor(Values.colors.AUTH_DLG_LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        line.setLayoutParams(lp);
        // The line and button are inserted at positions 3 and 4 of this layout's child list rather
        // than appended.
        this.addView(line, 3);

        // 加一个“重新获取”按钮
        mReget = new AuthDlgButton(context, Values.strings.SMS_AUTH_REGET);
        this.addView(mReget, 4);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mReget.setLayoutParams(lp);
        mReget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRegetSms(SmsAuthViewImpl.this);
                }
            }
        });
        // Starts the countdown at once, so the button begins disabled when regetTimeout is
        // positive.
        setRegetTimeout(regetTimeout);
    }

    public void setSmsAuthEventListener(SmsAuthEvent listener) {
        // The same listener goes to the base class and is kept here for the reget click.
        super.setAuthEventListener(listener);
        mListener = listener;
    }

    @Override
    public void setRegetTimeout(int timeout) {
        // Any running timer is cancelled first so two timers never decrement mTimeout together.
        // For example, 60 shows the label with (60) and disabled, then (59) after one second, and
        // after 60 ticks the plain label, enabled.
        if (timeout > 0) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }

            mTimeout = timeout;
            mTimer = new Timer();
            setRegetButtonStatus(timeout);

            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimerHandler.sendEmptyMessage(MSG_SET_REGET_TIMEOUT);
                }
            }, 1000, 1000);
        } else {
            // A zero or negative timeout changes the button only when a countdown is running: it
            // stops the countdown and re-enables the button. With no timer it leaves the button as
            // it is.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
                setRegetButtonStatus(timeout);
            }
        }
    }

    private void setRegetButtonStatus(int timeout) {
        if (timeout > 0) {
            mReget.setText(Values.strings.SMS_AUTH_REGET + "(" + timeout + ")");
            mReget.setEnabled(false);
        } else {
            mReget.setText(Values.strings.SMS_AUTH_REGET);
            mReget.setEnabled(true);
        }
    }

    @Override
    public void setRegetEnabled(boolean enabled) {
        // Sets the enabled state directly; the next tick of a running countdown sets it again.
        mReget.setEnabled(enabled);
    }

    private static class TimerHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a discarded view alive; messages that
         * arrive after it is collected are ignored.
         */
        private final WeakReference<SmsAuthViewImpl> mTarget;

        public TimerHandler(SmsAuthViewImpl target) {
            mTarget = new WeakReference<SmsAuthViewImpl>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            SmsAuthViewImpl target = mTarget.get();
            if (MSG_SET_REGET_TIMEOUT == msg.what && target != null) {
                target.mTimeout--;
                target.setRegetButtonStatus(target.mTimeout);
                // At zero setRegetButtonStatus has just re-enabled the button; cancelling stops
                // further ticks, and a new countdown needs another setRegetTimeout call.
                if (target.mTimeout == 0) {
                    target.mTimer.cancel();
                    target.mTimer = null;
                }
            }
        }
    }
}
