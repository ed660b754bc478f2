/*
 * Builds a pattern-lock page entirely in code and runs it in one of two modes fixed at
 * construction. In TYPE_AUTH each finished pattern is converted to a letter string and passed to
 * the OnSubmitListener. In TYPE_RECORD the user draws a pattern twice, and it is submitted only
 * when both strings match. Recording progress lives in mRecordState and mPassword.
 * RECORD_PATTERN_LISTENER advances it, a delayed NextPhaseHandler message moves it to the second
 * phase, and the reset button rolls it back. Callers register listeners through the setters and
 * can use setDisplayMode and reset to report a result.
 */
package com.garsadex.activitylock.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.view.UIHelper;
import com.garsadex.activitylock.view.LockPatternView.Cell;
import com.garsadex.activitylock.view.LockPatternView.DisplayMode;
import com.garsadex.activitylock.view.LockPatternView.OnPatternListener;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.lang.ref.WeakReference;
import java.util.List;

public class LockPageView extends LinearLayout {
	private static final String TAG = "EasyApp.Lock.LockPageView";

	/**
	 * 密码错误
	 */
	public static final int DISPLAY_WRONG = 0;
	/**
	 * 密码正确
	 */
	public static final int DISPLAY_CORRECT = 1;

	/**
	 * 验证解锁模式时的View
	 */
	public static final int TYPE_AUTH = 0;
	/**
	 * 录入手势密码模式时的View
	 */
	public static final int TYPE_RECORD = 1;

	/**
	 * 录入手势密码模式的第一阶段, 输入第一个密码
	 */
	private static final int RECORD_FIRST_PHASE = 0;
	/**
	 * 录入手势密码模式的第二阶段, 校验第二个密码
	 */
	private static final int RECORD_SECOND_PHASE = 1;

	/**
	 * 提示View
	 */
	private TextView mTipsView = null;
	/**
	 * 解锁View
	 */
	private LockPatternView mLockView = null;
	/**
	 * 重置按钮
	 */
	private Button mResetButton = null;
	/**
	 * 忘记密码按钮
	 */
	private Button mForgotPasswordButton = null;
	/**
	 * 切换用户按钮
	 */
	private Button mSwitchUserButton = null;
	private boolean mShowSwitchButton = false;

	private OnSubmitListener mSubmitListener = null;
	private OnForgotPasswordListener mForgotListener = null;
	private OnSwitchUserListener mSwitchListener = null;

	/**
	 * 手势密码当前模式(解锁 or 录入), 见TYPE_AUTH和TYPE_RECORD
	 */
	private final int mType;
	/**
	 * 第一个录入的密码
	 */
	private String mPassword = null;
	/**
	 * 录入手势密码模式的密码录入阶段
	 */
	private int mRecordState = RECORD_FIRST_PHASE;

	/**
	 * Any type other than TYPE_AUTH gets the record callback, but the layout branches below test
	 * each constant separately. So a value other than 0 or 1 gets neither the title bar nor the
	 * auth extras.
	 */
	public LockPageView(Context context, int type, boolean showSwitchButton) {
		super(context);

		mType = type;

		// The listener fields declared further down are instance initializers, which run before
		// this constructor body, so they are already non-null here.
		if (mType == TYPE_AUTH) {
			mPatternListener = AUTH_PATTERN_LISTENER;
		} else {
			mPatternListener = RECORD_PATTERN_LISTENER;
		}

		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER_HORIZONTAL);
		Drawable backgroundDrawable = null;
		if (UIHelper.isTablet(context))
			backgroundDrawable = new BitmapDrawable(this.getResources(),
					UIHelper.loadBitmapFromAssets(context,
							"pattern_lock_bg_pad.png"));
		else
			backgroundDrawable = new BitmapDrawable(this.getResources(),
					UIHelper.loadBitmapFromAssets(context,
							"pattern_lock_bg_phone.png"));
		setBackground(backgroundDrawable);

		// 如果是录入界面, 需要创建一个标题条
		if (mType == TYPE_RECORD) {
			final LinearLayout titleLayout = new LinearLayout(context);
			addView(titleLayout);
			titleLayout.setBackgroundColor(Values.colors.PATTERN_LOCK_TITLEBAR);
			titleLayout.setOrientation(HORIZONTAL);
			titleLayout.setGravity(Gravity.CENTER_VERTICAL);
			int height = LayoutParams.WRAP_CONTENT;
			TypedValue tv = new TypedValue();
			// Sizes the title bar to the theme's action bar height. If the theme does not define
			// it, the bar falls back to WRAP_CONTENT.
			if (context.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				height = TypedValue.complexToDimensionPixelSize(tv.data,
						context.getResources().getDisplayMetrics());
			}
			titleLayout.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, height));
			TextView title = new TextView(context);
			titleLayout.addView(title);
			title.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			UIHelper.formatTextView(title, false);
			title.setTextColor(Color.WHITE);
			title.setText(Values.strings.PATTERN_LOCK_RECORD_TITLE);

			// 一个占位View, 使重置按钮靠右
			View expandView = new View(context);
			titleLayout.addView(expandView);
			expandView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT,1f));
			expandView.setVisibility(View.INVISIBLE);

			mResetButton = new Button(context);
			titleLayout.addView(mResetButton);
			mResetButton.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			int[][] states = new int[][] { Button.PRESSED_ENABLED_STATE_SET,
					Button.EMPTY_STATE_SET };
			int[] colors = new int[] { Values.colors.PATTERN_LOCK_TEXT_PRESSED,
					Color.WHITE };
			ColorStateList cs = new ColorStateList(states, colors);
			mResetButton.setTextColor(cs);
			mResetButton.setBackgroundColor(Color.TRANSPARENT);
			// The reset button stays hidden until a second-phase mismatch shows it, and clicking
			// it hides it again.
			mResetButton.setVisibility(View.INVISIBLE);
			mResetButton.setOnClickListener(RESET_PATTERN_LISTENER);
			UIHelper.formatTextView(mResetButton, false);
			mResetButton.setText(Values.strings.PATTERN_LOCK_RECORD_ACTION_RESET);
		}

		// 顶部留白
		View topSpace = new View(context);
		addView(topSpace);
		int topSpaceHeight = UIHelper.dp2px(32);
		topSpace.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, topSpaceHeight));
		topSpace.setVisibility(View.INVISIBLE);

		if (mType == TYPE_AUTH) {
			final BitmapDrawable icon = new BitmapDrawable(this.getResources(),
					UIHelper.loadBitmapFromAssets(context,
							"pattern_lock_keyhole.png"));
			final View iconView = new View(context);
			addView(iconView);
			int width = UIHelper.dp2px(64);
			int height = UIHelper.dp2px(64);
			iconView.setLayoutParams(new LayoutParams(width, height));
			iconView.setBackgroundDrawable(icon);
		}

		// 提示条
		mTipsView = new TextView(context);
		addView(mTipsView);
		// The tips view (weight 1) and the container (weight 7) split the height left after the
		// fixed views in a 1:7 ratio. Inside the container, the pattern view takes 6 parts and the
		// bottom bar 1 part. The bottom bar exists only in auth mode, so in record mode the
		// pattern view fills the container.
		mTipsView.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, 0, 1));
		mTipsView.setGravity(Gravity.CENTER);
		mTipsView.setTextColor(Color.WHITE);
		mTipsView.setText(Values.strings.PATTERN_LOCK_RECORD_DRAW);

		// 容器
		LinearLayout linear = new LinearLayout(context);
		addView(linear);
		linear.setOrientation(VERTICAL);
		linear.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, 0, 7));
		linear.setGravity(Gravity.CENTER_HORIZONTAL);

		// 手势密码输入框
		mLockView = new LockPatternView(context);
		linear.addView(mLockView);
		mLockView.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, 0, 6));
		mLockView.setOnPatternListener(mPatternListener);

		// 底部忘记密码/切换用户按钮
		if (mType == TYPE_AUTH) {
			LinearLayout bottomLayout = new LinearLayout(context);
			linear.addView(bottomLayout);
			bottomLayout.setOrientation(HORIZONTAL);
			bottomLayout.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 1));

			mForgotPasswordButton = new Button(context);
			mForgotPasswordButton.setBackgroundColor(Color.TRANSPARENT);
			int[][] states = new int[][] { Button.PRESSED_ENABLED_STATE_SET,
					Button.EMPTY_STATE_SET };
			int[] colors = new int[] { Values.colors.PATTERN_LOCK_TEXT_PRESSED,
					Color.WHITE };
			ColorStateList cs = new ColorStateList(states, colors);
			mForgotPasswordButton.setTextColor(cs);
			mForgotPasswordButton.setOnClickListener(FORGOT_PASSWORD_LISTENER);
			mForgotPasswordButton
					.setText(Values.strings.PATTERN_LOCK_FORGOT_PWD);
			// With a single button, weight 1 and centre gravity centre it in the bar. With two
			// buttons, an invisible weight-1 spacer pushes forgot-password to the left edge and
			// switch-user to the right edge.
			if (!showSwitchButton) {
				LayoutParams p = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
				p.gravity = Gravity.CENTER;
				mForgotPasswordButton.setLayoutParams(p);
				bottomLayout.addView(mForgotPasswordButton);
			} else {
				mForgotPasswordButton.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// The inner-side padding of each button is zeroed so its text lines up with the
				// bar edge.
				int l = mForgotPasswordButton.getPaddingLeft();
				int t = mForgotPasswordButton.getPaddingTop();
				int b = mForgotPasswordButton.getPaddingBottom();
				mForgotPasswordButton.setPadding(l, t, 0, b);
				bottomLayout.addView(mForgotPasswordButton);

				View v = new View(context);
				bottomLayout.addView(v);
				v.setVisibility(View.INVISIBLE);
				v
						.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT, 0, 1f));

				mSwitchUserButton = new Button(context);
				bottomLayout.addView(mSwitchUserButton);
				mSwitchUserButton.setBackgroundColor(Color.TRANSPARENT);
				int r = mSwitchUserButton.getPaddingRight();
				t = mSwitchUserButton.getPaddingTop();
				b = mSwitchUserButton.getPaddingBottom();
				mSwitchUserButton.setPadding(0, t, r, b);
				mSwitchUserButton.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				int[][] states2 = new int[][] {
						Button.PRESSED_ENABLED_STATE_SET,
						Button.EMPTY_STATE_SET };
				int[] colors2 = new int[] {
						Values.colors.PATTERN_LOCK_TEXT_PRESSED, Color.WHITE };
				ColorStateList cs2 = new ColorStateList(states2, colors2);
				mSwitchUserButton.setTextColor(cs2);
				mSwitchUserButton.setOnClickListener(SWITCH_USER_LISTENER);
				mSwitchUserButton.setText(Values.strings.PATTERN_LOCK_SWITCH_USR);
			}
		}
	}

	/**
	 * 手势密码输入完成监听
	 */
	public static interface OnSubmitListener {
		/**
		 * 提交手势密码
		 * 
		 * @param password
		 *            手势密码
		 */
		public void onSubmit(String password);
	}

	/**
	 * 忘记密码监听
	 */
	public static interface OnForgotPasswordListener {
		public void onForgotPassword();
	}

	/**
	 * 切换用户监听
	 */
	public static interface OnSwitchUserListener {
		public void onSwitchUser();
	}

	/**
	 * A null or unset listener is allowed; matching events are then simply ignored.
	 */
	public void setOnSubmitListener(OnSubmitListener listener) {
		mSubmitListener = listener;
	}

	public void setOnForgotPasswordListener(OnForgotPasswordListener listener) {
		mForgotListener = listener;
	}

	public void setOnSwitchUserListener(OnSwitchUserListener listener) {
		mSwitchListener = listener;
	}

	/**
	 * 清空当前输入
	 */
	public void reset() {
		// Only the drawn pattern is cleared; the record phase, stored first pattern and tip text
		// are kept.
		mLockView.clearPattern();
	}

	/**
	 * 立即设置显示模式
	 * 
	 * @param mode
	 *            显示模式(见DISPLAY_CORRECT和DISPLAY_WRONG)
	 * @param tip
	 *            提示条显示文字
	 */
	public void setDisplayMode(int mode, String tip) {
		// Any mode other than DISPLAY_WRONG is shown as correct, with white tip text.
		mTipsView.setText(tip);
		if (mode == DISPLAY_WRONG) {
			mLockView.setDisplayMode(DisplayMode.Wrong);
			mTipsView.setTextColor(Values.colors.PATTERN_LOCK_TIPS_ERROR);

		} else {
			mLockView.setDisplayMode(DisplayMode.Correct);
			mTipsView.setTextColor(Color.WHITE);
		}
	}

	private final OnClickListener FORGOT_PASSWORD_LISTENER = new View.OnClickListener() {
		public void onClick(View v) {
			if (mForgotListener != null) {
				mForgotListener.onForgotPassword();
			}
		}
	};

	private final OnClickListener SWITCH_USER_LISTENER = new View.OnClickListener() {
		public void onClick(View v) {
			if (mSwitchListener != null) {
				mSwitchListener.onSwitchUser();
			}
		}
	};

	/**
	 * 点击手势密码重置按钮, 重新录入手势密码
	 */
	private final OnClickListener RESET_PATTERN_LISTENER = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Returns to the first phase. The old mPassword is left in place but is overwritten by
			// the next accepted first pattern before any comparison.
			mRecordState = RECORD_FIRST_PHASE;
			mLockView.clearPattern();
			mTipsView.setText(Values.strings.PATTERN_LOCK_RECORD_DRAW);
			mTipsView.setTextColor(Color.WHITE);
			v.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * 发送延时消息的Handler
	 */
	private static class NextPhaseHandler extends Handler {
		/**
		 * 进入手势密码录入第二阶段
		 */
		public static final int MSG_GOTO_NEXT_PHASE = 0x123;

		/**
		 * The page is held weakly, so a pending delayed message does not keep it reachable; if it
		 * has been collected, the message is dropped.
		 */
		private WeakReference<LockPageView> mTarget = null;

		public NextPhaseHandler(LockPageView target) {
			mTarget = new WeakReference<LockPageView>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			final LockPageView target = mTarget.get();
			if (target == null)
				return;

			if (msg.what == MSG_GOTO_NEXT_PHASE) {
				target.mLockView.clearPattern();
				target.mTipsView
						.setText(Values.strings.PATTERN_LOCK_RECORD_DRAW_NEXT);
				target.mTipsView.setTextColor(Color.WHITE);
				// Re-enables the input that the first phase disabled while waiting for this
				// message.
				target.mLockView.setEnabled(true);
				target.mRecordState = RECORD_SECOND_PHASE;
			}
		}
	}

	/**
	 * 稍候进入手势密码录入的第二阶段
	 */
	private void gotoNextPhaseDelay() {
		// After 500 ms the accepted first pattern is cleared and input resumes in the second
		// phase. Until then, the view is disabled, so no second pattern can arrive early.
		new NextPhaseHandler(this).sendEmptyMessageDelayed(
				NextPhaseHandler.MSG_GOTO_NEXT_PHASE, 500);
	}

	// 手势数据回调
	// **********************************************************************************************

	private final OnPatternListener mPatternListener;

	/**
	 * "解锁"时View的数据回调监听
	 */
	private final OnPatternListener AUTH_PATTERN_LISTENER = new OnPatternListener() {
		@Override
		public void onPatternStart() {

		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			// In auth mode every detected pattern is submitted, whatever its length. The drawing
			// stays on screen until the caller uses reset or setDisplayMode.
			if (mSubmitListener != null) {
				final String password = LockPatternUtils
						.patternToString(pattern);
				mSubmitListener.onSubmit(password);
			}
		}

		@Override
		public void onPatternCleared() {
		}

		@Override
		public void onPatternCellAdded(List<Cell> pattern) {

		}
	};

	/**
	 * "录入"时View的数据回调监听
	 */
	private final OnPatternListener RECORD_PATTERN_LISTENER = new OnPatternListener() {
		@Override
		public void onPatternStart() {

		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			// 进行了一个手势录入之后, 回调到这里

			// 如果连接点少于4个(不含4个), 也就是最少只有4个, 那么报错
			if (pattern.size() < 4) {
				// The phase is not changed, so a too-short pattern in either phase just waits for
				// another attempt.
				mTipsView.setText(Values.strings.PATTERN_LOCK_RECORD_DRAW_ERROR);
				mTipsView.setTextColor(Values.colors.PATTERN_LOCK_TIPS_ERROR);
				mLockView.setDisplayMode(DisplayMode.Wrong);
				return;
			}

			// Accepts the first pattern, shows it as correct and blocks further input until
			// NextPhaseHandler switches to the second phase.
			if (mRecordState == RECORD_FIRST_PHASE) {
				mPassword = LockPatternUtils.patternToString(pattern);
				mLockView.setDisplayMode(DisplayMode.Correct);
				mLockView.setEnabled(false);
				gotoNextPhaseDelay();

			} else {
				final String newPass = LockPatternUtils.patternToString(pattern);
				// mPassword is always set here, because the second phase is only reached after a
				// first-phase pattern was stored. On a mismatch the state stays in the second
				// phase. The user can draw again or press reset to start over.
				if (!mPassword.equals(newPass)) {
					mTipsView
							.setText(Values.strings.PATTERN_LOCK_RECORD_DRAW_MISMATCH);
					mTipsView.setTextColor(Values.colors.PATTERN_LOCK_TIPS_ERROR);
					mLockView.setDisplayMode(DisplayMode.Wrong);
					mResetButton.setVisibility(View.VISIBLE);
					Log.forEvent(6916, "pattern mismatch");
				} else {
					mTipsView.setText(Values.strings.PATTERN_LOCK_RECORD_DRAW_DONE);
					mTipsView.setTextColor(Color.WHITE);
					mLockView.setDisplayMode(DisplayMode.Correct);
					Log.forEvent(6915, "pattern recored");

					// 回调提交监听
					if (mSubmitListener != null) {
						// mPassword equals newPass at this point. The state remains in the second
						// phase, so any later pattern is compared and, if equal, submitted again.
						mSubmitListener.onSubmit(mPassword);
					}
				}
			}
		}

		@Override
		public void onPatternCleared() {
			// Only the error colour is undone; whatever tip text was set stays visible.
			mTipsView.setTextColor(Color.WHITE);
		}

		@Override
		public void onPatternCellAdded(List<Cell> pattern) {

		}
	};
}
