/*
 * A full-screen lock screen for the work area that asks for a pattern password before the user can
 * return to the app. On create, and on each resume while no dialog is up, refreshView reads the
 * lock info from WorkConfig. It shows the pattern lock view when a password is stored and the
 * personal-area warning view when none is. A right password resets WorkConfig's wrong count and
 * finishes with RESULT_OK. A wrong one bumps the local and WorkConfig counts, and at the limit a
 * dialog offers logout, which starts the launcher with ACTION_LOGOUT_NOW and closes this screen.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activity.BaseAuthActivity;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.activitylock.view.LockPageView;
import com.garsadex.activitylock.view.PersonalAreaWarnView;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;
import com.garsadex.work.WorkConfig;

public class LockActivityForWork extends BaseAuthActivity implements LockPageView.OnForgotPasswordListener,
		LockPageView.OnSubmitListener {
	/**
	 * Logout targets this exact launcher component, so the intent reaches only that activity
	 * rather than being resolved by action alone.
	 */
	private static final String LAUNCHER_PACKAGE = "com.garsadex.vpn.client.phone";
	private static final String LAUNCHER_CLASS = "com.garsadex.vpn.client.launcher.Launcher";
	public static final String ACTION_LOGOUT_NOW = "com.garsadex.vpn.client.phone.action.LOGOUT_NOW";

	private static final String TAG = LockActivityForWork.class.getSimpleName();

	/**
	 * mShowMode records the current content view, so switchToWarnView and switchToLockView call
	 * setContentView only when the mode actually changes.
	 */
	private static final int SHOW_NONE = 0;
	private static final int SHOW_LOCK_VIEW = 1;
	private static final int SHOW_WARN_VIEW = 2;

	private int mShowMode = SHOW_NONE;

	private LockPageView mLockView = null;
	private PersonalAreaWarnView mWarnView = null;

	/**
	 * These three fields are overwritten by updateLockInfo on every refreshView; the initial
	 * values match the defaults it uses when WorkConfig has no lock info.
	 */
	private int mWrongTimes = 0;
	private String mPassword = "";
	private int mMaxWrongTimes = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.setActivityOrientation(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Protection is switched on as soon as the lock opens; in this class it is switched off
		// only after a correct password in onSubmit.
		mActivityMonitor.setProtectEnabled(true);

		refreshView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here could call onPatternInvalid again when the attempts are used up, which
		// would stack a second failure dialog over the one already shown.
		if (isShowingDialog()) {
			// 如果有对话框显示,则不刷新界面
			return;
		}
		refreshView();
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so the lock cannot be
		// dismissed without authenticating or logging out.
		moveTaskToBack(true);
	}

	private void refreshView() {
		if (!updateLockInfo()) {
			switchToWarnView();
		} else {
			switchToLockView();
			// Remaining tries are clamped at zero; for example, max 5 with 3 wrong shows 2 left,
			// and 7 wrong shows 0 and then opens the invalid-pattern dialog.
			int leftTimes = mMaxWrongTimes - mWrongTimes;
			if (leftTimes < 0) {
				leftTimes = 0;
			}
			String tips = String.format(Values.strings.PATTERN_LOCK_AUTH_FAILED, leftTimes);
			mLockView.setDisplayMode(0, tips);
			if (mWrongTimes >= mMaxWrongTimes) {
				// 手势密码已失效
				onPatternInvalid();
			}
		}
	}

	@Override
	public void onSubmit(String curPassword) {
		// TextUtils.equals is null-tolerant, and the lock view is shown only when the stored
		// password is non-empty.
		if (TextUtils.equals(mPassword, curPassword)) {
			// 密码正确
			WorkConfig.getInstance().resetUnlockWrongTimes();
			setResult(Activity.RESULT_OK);
			mActivityMonitor.setProtectEnabled(false);
			Log.forEvent(6918, "pattern-lock auth passed");
			finish();
		} else {
			// 密码错误
			Log.error(TAG, "max wrong times:%d,current wrong times:%d", mMaxWrongTimes, mWrongTimes);
			mWrongTimes++;// 错误次数要增加1次
			// Example: max 5 and 4 previous failures give 5 after the increment, leaving 0, so the
			// invalid-pattern dialog opens right after the tip is updated.
			int leftTimes = mMaxWrongTimes - mWrongTimes;
			if (leftTimes < 0) {
				leftTimes = 0;
			}
			String tips = String.format(Values.strings.PATTERN_LOCK_AUTH_FAILED, leftTimes);
			mLockView.setDisplayMode(0, tips);
			// 同步更新WorkConfig中的unlockWrongTimes
			WorkConfig.getInstance().incUnlockWrongTimes();
			Log.forEvent(6917, "pattern-lock auth failed");
			if (leftTimes <= 0) {
				Log.error(TAG, "pattern unlock fail %d times, goto login activity", mMaxWrongTimes);
				onPatternInvalid();
			}
		}
	}

	@Override
	public void onForgotPassword() {
		// Confirming the forgot-password dialog logs out; cancelling does nothing and leaves the
		// lock view in place.
		showFailureDialog(DLG_CANCEL_RELOGIN, Values.strings.PATTERN_LOCK_FORGOT_PWD_TITLE,
				Values.strings.PATTERN_LOCK_FORGOT_PWD_CONTENT, new BaseAuthActivity.FailureDialogCallback() {
					@Override
					public void onSubmit(int dialogId) {
						LockActivityForWork.this.logout();
					}

					@Override
					public void onCancel(int dialogId) {
					}
				});
	}

	/**
	 * 手势密码已失效
	 */
	private void onPatternInvalid() {
		// Cancelling only hides the task; the count stays at the limit, so the next refreshView on
		// resume shows this dialog again.
		showFailureDialog(DLG_RELOGIN_OK, Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_TITLE,
				Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_CONTENT, new BaseAuthActivity.FailureDialogCallback() {

					@Override
					public void onCancel(int dialogId) {
						LockActivityForWork.this.moveTaskToBack(true);
					}

					@Override
					public void onSubmit(int dialogId) {
						LockActivityForWork.this.logout();
					}
				});
	}

	/**
	 * 注销
	 */
	private void logout() {
		// Logout is delegated to the launcher by an explicit intent; finish() then removes this
		// lock screen from the stack.
		ComponentName launcherName = new ComponentName(LAUNCHER_PACKAGE, LAUNCHER_CLASS);
		Intent autoLogout = new Intent(LockActivityForWork.ACTION_LOGOUT_NOW);
		autoLogout.setComponent(launcherName);
		startActivity(autoLogout);
		finish();
	}

	private void switchToWarnView() {
		if (mShowMode != SHOW_WARN_VIEW) {
			if (mWarnView == null) {
				mWarnView = new PersonalAreaWarnView(this);
			}
			setContentView(mWarnView);
			mShowMode = SHOW_WARN_VIEW;
		}
	}

	private void switchToLockView() {
		if (mShowMode != SHOW_LOCK_VIEW) {
			// The view is built once and its listeners are registered only at creation, so later
			// switches reuse the same instance with its state intact.
			if (mLockView == null) {
				mLockView = new LockPageView(this, 0, false);
				// LockPageView的监听设置
				mLockView.setOnSubmitListener(this);
				mLockView.setOnForgotPasswordListener(this);
			}
			setContentView(mLockView);
			mShowMode = SHOW_LOCK_VIEW;
		}
	}

	/**
	 * 
	 * @return true: 手势密码，false: 工作区域警告
	 */
	private boolean updateLockInfo() {
		// Returns false, which selects the warning view, whenever the stored password is empty or
		// no lock info exists; in the latter case the fields fall back to an empty password, max 5
		// and 0 wrong.
		boolean result = true;
		WorkConfig.LockInfo lockInfo = WorkConfig.getInstance().getLockInfo();
		if (lockInfo != null) {
			mPassword = lockInfo.getPassword();
			mMaxWrongTimes = lockInfo.getMaxWrongTimes();
			mWrongTimes = lockInfo.getWrongTimes();
			Log.info(TAG, "max wrong times:%d, current wrong times:%d", mMaxWrongTimes, mWrongTimes);
		} else {
			mPassword = "";
			mMaxWrongTimes = 5;
			mWrongTimes = 0;
		}

		if (TextUtils.isEmpty(mPassword)) {
			result = false;
			Log.info(TAG, "lock password is empty");
		}
		return result;
	}
}
