/*
 * Watches the app's activities through lifecycle callbacks and works in one of three run modes. In
 * login mode, when a resumed activity matches a configured SSOItem, its controls are replayed step
 * by step on mHandler's thread (clicked, checked, typed or selected), and values the user edited
 * are saved when that activity pauses. In record mode, a scheduled executor polls the server every
 * second and forwards each answer to the handler; a UI-info command makes the handler capture the
 * foreground activity with its dialogs, scale the image, collect control data and upload both from
 * the executor. An invalid rand code, or too many failed polls, stops recording and opens a verify
 * or reconnect flow. Success restarts recording; failure logs the VPN out.
 */
package com.garsadex.sso;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.garsadex.activity.EasyappUtil;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSOMonitor implements AuthManager.SSOAuthResultListener,
		SSOReConnect.OnReConnectResultListener,
		SSOVerifyCode.OnVerifyResultListener {
	/**
	 * Holds the monitor only weakly, so queued messages do not keep it alive; messages that arrive
	 * after it is collected are dropped. Server command results come from the polling thread, and
	 * post failures come from upload tasks.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SSOMonitor> mRef;

		public MyHandler(SSOMonitor monitor) {
			mRef = new WeakReference<SSOMonitor>(monitor);
		}

		@Override
		public void handleMessage(Message msg) {
			SSOMonitor monitor = mRef.get();

			if (monitor != null) {
				switch (msg.what) {
				case MSG_SERVER_COMMAND:
					monitor.onServerCommand(msg);
					break;

				case MSG_POST_FAIL:
					monitor.onPostFail(msg.arg1, (String) msg.obj);
					break;
				}
			}
		}
	}

	/**
	 * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
	 * initialization makes that creation thread-safe.
	 */
	private static final class InstanceHolder {
		private static final SSOMonitor INSTANCE = new SSOMonitor();
	}

	/**
	 * Reason recording was stopped. It stays set while a verify or reconnect flow is open and is
	 * cleared by that flow's callback or by any record-mode change.
	 */
	private static final int ERR_NONE = 0;
	private static final int ERR_RANDCODE = 1;
	private static final int ERR_NET = 2;

	private static final int MSG_SERVER_COMMAND = 0x1;
	private static final int MSG_POST_FAIL = 0x2;

	private static final String TAG = SSOMonitor.class.getSimpleName();
	/**
	 * Consecutive failed polls tolerated: with 3, the fourth failure in a row (count 4 > 3) opens
	 * the reconnect flow.
	 */
	private static final int MAX_CONN_FAIL_COUNT = 3;
	/**
	 * Delay in milliseconds before mLoginTask retries after a step could not be performed.
	 */
	private static final int LOGIN_CHECK_TIMER_INTERNAL = 500;
	private static final int RECORD_CHECK_TIMER_INTERNAL = 1000; // 1 second

	/**
	 * Resolved once in the static block; getWindowDecorViews reads private fields of this class by
	 * reflection to list all window root views.
	 */
	private static Class<?> mWindowManagerClass;
	public static final int RUN_MODE_NONE = 0;
	public static final int RUN_MODE_LOGIN = 1;
	public static final int RUN_MODE_RECORD = 2;

	static {
		try {
			String CLASS_NAME;

			// WindowManagerGlobal exists from API 17; older releases keep the root views in
			// WindowManagerImpl. A missing class makes this class fail to initialize, while a
			// SecurityException only leaves the field null.
			if (Build.VERSION.SDK_INT >= 17)
				CLASS_NAME = "android.view.WindowManagerGlobal";
			else
				CLASS_NAME = "android.view.WindowManagerImpl";
			mWindowManagerClass = Class.forName(CLASS_NAME);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private Application mApp;
	/**
	 * The resumed, non-ignored activity. On pause it is replaced by a reference to null, so get()
	 * returns null between a pause and the next resume.
	 */
	private WeakReference<Activity> mForegroundActivity;
	/**
	 * Created by startRecord and shut down by stopRecord; it runs both the polling task and the UI
	 * uploads.
	 */
	private ScheduledExecutorService mTimer;

	private MyHandler mHandler;
	private ViewHierarchy mViewHierarchy;

	private boolean mInited = false;
	private int mRunMode = RUN_MODE_NONE;
	private boolean mRecording = false;
	private boolean mLogining = false;
	/**
	 * When true, tryLogin skips button steps; checkLogin sets it from the matched item's
	 * loginAvailable.
	 */
	private boolean mIgnoreButton = false;

	private int mConnFailCount = 0;
	/**
	 * Login items from the auth result. Many methods iterate it directly, so it must be set while
	 * login mode is active.
	 */
	private ArrayList<SSOItem> mSSOInfo;
	private SSOVerifyCode mVerify;
	private SSOReConnect mReConn;

	/**
	 * mPendingError is set when an activity is destroyed during an error flow, so the next resume
	 * in record mode rebuilds the flow on the new activity.
	 */
	private int mCurError = ERR_NONE;
	private boolean mPendingError = false;
	private android.app.ProgressDialog mProgDialog;

	/**
	 * Created in init; startLogin posts it, and it reposts itself until login finishes or
	 * mLogining is cleared.
	 */
	private Runnable mLoginTask;

	private final Application.ActivityLifecycleCallbacks ACTIVITY_MONITOR = new Application.ActivityLifecycleCallbacks() {

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// A resume either rebuilds an error flow torn down with its old activity, or tries
			// auto-login; checkLogin does nothing outside login mode.
			if (!ignoreTheActivity(activity)) {
				Log.info(TAG, "activity:" + activity.getClass().getName());
				mForegroundActivity = new WeakReference<Activity>(activity);

				if (mRunMode == RUN_MODE_RECORD && mCurError != ERR_NONE
						&& mPendingError) {
					mPendingError = false;

					switch (mCurError) {
					case ERR_RANDCODE:
						mVerify = new SSOVerifyCode(activity, SSOMonitor.this);
						mVerify.execute();
						break;

					case ERR_NET:
						mReConn = new SSOReConnect(activity, SSOMonitor.this);
						mReConn.execute();
						break;
					}

				} else {
					checkLogin();
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Stops queued login retries before saving, so replay cannot write into fields while
			// their values are being read.
			if (!ignoreTheActivity(activity)) {
				Log.info(TAG, "activity:" + activity.getClass().getName());
				mForegroundActivity = new WeakReference<Activity>(null);

				stopLogin();
				saveCustomValue(activity);
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Runs for every destroyed activity, ignored ones included: it finishes the open error
			// dialog flow and marks it pending for the next resume.
			if (mCurError != ERR_NONE) {
				switch (mCurError) {
				case ERR_RANDCODE:
					if (mVerify != null) {
						mVerify.finish();
						mVerify = null;
					}
					break;

				case ERR_NET:
					if (mReConn != null) {
						mReConn.finish();
						mReConn = null;
					}
					break;
				}

				mPendingError = true;
			}
		}

		@Override
		public void onActivityCreated(Activity activity,
				Bundle savedInstanceState) {
		}
	};

	public static SSOMonitor getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The handler binds to the looper of the thread that first calls getInstance.
	 */
	private SSOMonitor() {
		mHandler = new MyHandler(SSOMonitor.this);
		mViewHierarchy = new ViewHierarchy();
	}

	/**
	 * Calls after the first are ignored, so callbacks and the auth listener are registered only
	 * once.
	 */
	public void init(Application app) {
		if (!mInited) {
			Log.info(TAG, String.format("init monitor, pid:%d, tid:%d",
					android.os.Process.myPid(), android.os.Process.myTid()));

			mApp = app;
			mForegroundActivity = new WeakReference<Activity>(null);
			app.registerActivityLifecycleCallbacks(ACTIVITY_MONITOR);
			AuthManager.getInstance().registerSSOAuthResultListener(this);
			mLoginTask = new Runnable() {

				@Override
				public void run() {
					// tryLogin returns true both when all steps are done and when it has already
					// posted a delayed continuation, so no extra retry is queued in either case.
					if (mLogining && !tryLogin()) {
						mHandler.postDelayed(this, LOGIN_CHECK_TIMER_INTERNAL);
					}
				}
			};
			mInited = true;
		}
	}

	/**
	 * Tears down the old mode, then starts the new one; the same mode is a no-op. Record mode may
	 * only switch to NONE: RECORD→LOGIN is refused and logged, while RECORD→NONE stops recording.
	 */
	public void switchRunMode(int mode) {
		if (mRunMode != mode) {
			if (!(mRunMode == RUN_MODE_RECORD && mode != RUN_MODE_NONE)) {
				switch (mRunMode) {
				case RUN_MODE_LOGIN:
					enableLogin(false);
					break;

				case RUN_MODE_RECORD:
					enableRecord(false);
					break;
				}

				mRunMode = mode;

				switch (mRunMode) {
				case RUN_MODE_LOGIN:
					enableLogin(true);
					break;

				case RUN_MODE_RECORD:
					enableRecord(true);
					break;
				}
			} else {
				 Log.info(TAG, "can't switch record mode to login mode");
			}
		}
	}

	/**
	 * Clears any error state, so a stale verify or reconnect state never carries into a new
	 * recording session.
	 */
	private void enableRecord(boolean isEnable) {
		mCurError = ERR_NONE;

		if (isEnable)
			startRecord();
		else
			stopRecord();
	}

	/**
	 * Walks every step of each item that has custom controls and fills those controls with the
	 * value stored under the control's toString key. The step cursor is reset afterwards, so
	 * replay starts at step zero.
	 */
	private void updateCustomValue() {
		CustomValue customVal = CustomValue.getInstance();
		SSOItem ssoItem;
		SSOControl ssoCtrl;

		for (int i = 0, len = mSSOInfo.size(); i < len; i++) {
			ssoItem = mSSOInfo.get(i);

			if (ssoItem.hasCustomControl()) {
				ssoItem.resetLoginStep();
				while (true) {
					ssoCtrl = ssoItem.peekControl();
					if (ssoCtrl == null)
						break;

					ssoItem.nextStep();
					if (ssoCtrl.valueIsCustom()) {
						// get the custom value and update
						ssoCtrl.setTextValue(customVal.getValue(ssoCtrl
								.toString()));
					}
				}
				ssoItem.resetLoginStep();
			}
		}
	}

	/**
	 * With a null mSSOInfo, enabling falls into the else branch, which clears state and saves
	 * values. CustomValue must be initialized before updateCustomValue reads it.
	 */
	private void enableLogin(boolean isEnable) {
		if (isEnable && mSSOInfo != null) {
			CustomValue.getInstance().init(mApp.getApplicationContext());
			updateCustomValue();
			checkLogin();
		} else {
			mSSOInfo = null;
			stopLogin();
			CustomValue.getInstance().save();
		}
	}

	private void startRecord() {
		mRecording = true;
		mConnFailCount = 0;
		// The fixed delay starts the next poll 1000 ms after the previous one ends. A second
		// thread lets an upload run while polling continues.
		mTimer = Executors.newScheduledThreadPool(2);
		mTimer.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				fetchServerCommand();
			}
		}, 0, RECORD_CHECK_TIMER_INTERNAL, TimeUnit.MILLISECONDS);
	}

	private void stopRecord() {
		mRecording = false;

		if (mTimer != null) {
			// shutdownNow interrupts a running poll or upload. Results queued afterwards are
			// dropped by onServerCommand's mRecording check.
			mTimer.shutdownNow();
			mTimer = null;
		}
	}

	/**
	 * All step cursors are reset before the first post, so replay always begins with the first
	 * control.
	 */
	private void startLogin() {
		mLogining = true;

		if (mLoginTask != null) {
			resetLoginState();
			mHandler.post(mLoginTask);
		}
	}

	private void stopLogin() {
		if (mLogining) {
			mLogining = false;

			if (mLoginTask != null)
				mHandler.removeCallbacks(mLoginTask);
		}
	}

	/**
	 * Runs on the executor and blocks on the network. arg1 carries the command; arg2 carries the
	 * error type for errors or the image size limit for UI-info requests.
	 */
	private void fetchServerCommand() {
		SSOClient client = new SSOClient(
				SSOConfig.getString("record_url"),
				SSOConfig.getString("rand_code"));
		int command = client.sendIdleRequest();

		Message msg = mHandler.obtainMessage(MSG_SERVER_COMMAND, command, 0,
				null);
		if (command == SSOClient.SERVER_COMMAND_ERROR) {
			// request error
			msg.arg2 = client.getLastErrorType();
			msg.obj = client.getLastError();
		} else if (command == SSOClient.SERVER_COMMAND_UI_INFO) {
			// capture request with the max image length
			msg.arg2 = client.getImageMaxLength();
		}

		mHandler.sendMessage(msg);
	}

	/**
	 * Leaves every mode, clears the stored login, logs out and shows EasyappUtil with the
	 * disconnect reason; NEW_TASK is needed because it starts from the application context.
	 */
	private void goEasyappLauncher() {
		switchRunMode(RUN_MODE_NONE);
		AuthManager.getInstance().getGarsadexAuth().clearLoginInfo();
		AuthManager.getInstance().getGarsadexAuth().vpnSuccessLogout();

		Intent intent = new Intent(mApp.getApplicationContext(),
				EasyappUtil.class);
		intent.putExtra("EasyApp.ShowMeReason", EasyappUtil.REASON_NET_DISCONNECT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_FROM_BACKGROUND);
		mApp.startActivity(intent);
	}

	/**
	 * Dismisses any dialog already shown, so at most one is tracked; nothing is shown when no
	 * context is given.
	 */
	private void showProgDialog(final Context activity, final String title,
			final String message) {

		if (mProgDialog != null) {
			mProgDialog.dismiss();
			mProgDialog = null;
		}

		if (activity != null) {
			mProgDialog = android.app.ProgressDialog.show(
					mForegroundActivity.get(), Values.strings.PROGRESS_TITLE,
					Values.strings.PROGRESS_LOGOUT_TEXT);
		}
	}

	private void hideProgressDialog() {
		if (mProgDialog != null) {
			mProgDialog.dismiss();
			mProgDialog = null;
		}
	}

	/**
	 * Runs on the handler thread. IDLE and UI_INFO reset the failure count; ERROR increments it
	 * and may open an error flow.
	 */
	private void onServerCommand(Message msg) {
		if (!mRecording) {
			Log.warn(TAG, "sso record is disable now");
			return;
		}

		int command = msg.arg1;

		if (command == SSOClient.SERVER_COMMAND_IDLE) {
			resetErrorCount();
		} else if (command == SSOClient.SERVER_COMMAND_ERROR) {
			int errorType = msg.arg2;
			String error = (String) msg.obj;
			incErrorCount(errorType, error);
		} else if (command == SSOClient.SERVER_COMMAND_UI_INFO) {
			int imageMaxLength = msg.arg2;
			resetErrorCount();
			captureCurrentActivity(imageMaxLength);
		}
	}

	/**
	 * Shrinks the longer side to maxLength and never enlarges. Example: 1080x1920 with max 960
	 * gives 960/1920 = 0.5; square images use the height branch.
	 */
	private float getScale(Bitmap bmp, int maxLength) {
		float scale = 1.0f;

		if (bmp.getWidth() > bmp.getHeight()) {
			if (bmp.getWidth() > maxLength)
				scale = ((float) maxLength) / bmp.getWidth();
		} else {
			if (bmp.getHeight() > maxLength)
				scale = ((float) maxLength) / bmp.getHeight();
		}

		return scale;
	}

	/**
	 * Returns null when scaling throws; the caller then keeps the unscaled image.
	 */
	public Bitmap zoomImage(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = null;

		try {
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			Log.error(TAG, "scale bitmap fail", e);
		}

		return resizedBitmap;
	}

	private void resetErrorCount() {
		mConnFailCount = 0;
	}

	/**
	 * Error type 2 opens verification at once. Other errors open reconnect only after more than
	 * MAX_CONN_FAIL_COUNT consecutive failures. Without a foreground activity it only counts, and
	 * polling goes on.
	 */
	private void incErrorCount(int errorType, String error) {
		mConnFailCount++;
		Activity activity = mForegroundActivity.get();

		if (activity != null) {
			// error type 2: the rand code is invalid
			if (errorType == 2) {
				stopRecord();
				mCurError = ERR_RANDCODE;
				Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
				mVerify = new SSOVerifyCode(activity, this);
				mVerify.execute();
				return;
			} else if (mConnFailCount > MAX_CONN_FAIL_COUNT) {
				stopRecord();
				mCurError = ERR_NET;
				Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
				mReConn = new SSOReConnect(activity, this);
				mReConn.execute();
				return;
			}
		}
	}

	/**
	 * Runs on the handler thread, so the toast for a failed upload is created there and not on the
	 * executor.
	 */
	private void onPostFail(int errorType, String error) {
		Log.error(TAG, "post fail,error：" + error);
		Activity activity = mForegroundActivity.get();

		if (activity != null) {
			Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on an executor thread. A failure is handed to the handler as MSG_POST_FAIL with the
	 * error type and message.
	 */
	private void postUIInfo(JSONObject uiObj, Bitmap bmp) {
		SSOClient client = new SSOClient(
				SSOConfig.getString("record_url"),
				SSOConfig.getString("rand_code"));

		if (!client.sendUIInfoRequest(uiObj, bmpToByteArray(bmp))) {
			String error = client.getLastError();
			int errorType = client.getLastErrorType();
			Message msg = mHandler.obtainMessage(MSG_POST_FAIL, errorType, 0,
					error);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns the top view of the activity window's hierarchy, or null when the window or decor is
	 * missing.
	 */
	private View getRootView(Activity activity) {
		assert (activity != null);

		View rootView = null;
		Window window = activity.getWindow();
		if (window != null) {
			View decorView = window.getDecorView();
			if (decorView != null)
				rootView = decorView.getRootView();
		}

		return rootView;
	}

	/**
	 * Captures the root view plus dialogs and scales the image to the server's limit. The scale
	 * and root rectangle are stored in mViewHierarchy before getControls runs, so control data is
	 * gathered with the same scale as the image. The upload then runs on mTimer.
	 */
	private void captureCurrentActivity(int imageMaxLength) {
		Activity activity = mForegroundActivity.get();

		if (activity != null) {
			final View contentView = activity
					.findViewById(android.R.id.content);
			if (contentView != null) {
				// Get top level root view.
				View rootView = getRootView(activity);
				if (rootView == null) {
					Log.error(TAG, "get root view fail");
					return;
				}

				Bitmap tmpBmp;

				// capture current activity screen shot, include dialog
				ArrayList<View> dialogViews = getDialogViews(activity);
				tmpBmp = capActivity(rootView, dialogViews);
				if (tmpBmp == null) {
					Log.error(TAG, "get current activity screen capture fail");
					return;
				}

				float scale = getScale(tmpBmp, imageMaxLength);
				Bitmap scaleBmp = zoomImage(tmpBmp, scale);
				if (scaleBmp != null) {
					// The original is recycled only once a scaled copy exists; if scaling failed,
					// the original is sent with scale 1.
					tmpBmp.recycle();
					tmpBmp = scaleBmp;
					mViewHierarchy.setScale(scale);
				} else {
					mViewHierarchy.setScale(1.0f);
				}

				Rect rootRect = ViewHierarchy.getScreenPosition(rootView);
				mViewHierarchy.setRootRect(rootRect);

				// get all control info
				JSONArray controls = mViewHierarchy.getControls(contentView,
						dialogViews);
				Log.info(TAG, "prepare post");

				try {
					final Bitmap pBmp = tmpBmp;
					final JSONObject uiObj = new JSONObject();

					uiObj.put("id", activity.getClass().getSimpleName());
					uiObj.put("size",
							String.format("%dx%d", pBmp.getWidth(),
									pBmp.getHeight()));
					uiObj.put("controls", controls);

					// Compression and network work are kept off the handler thread by running them
					// on the executor.
					mTimer.execute(new Runnable() {

						@Override
						public void run() {
							postUIInfo(uiObj, pBmp);
						}
					});
				} catch (Exception e) {
					Log.error(TAG, "post ui info fail", e);
				}
			} else {
				Log.error(TAG, "get content view fail");
			}
		}
	}

	/**
	 * Shows progress and registers a one-shot listener; on logout or cancel it removes itself,
	 * hides the dialog and opens the launcher. The listener is added before vpnLogout, so a result
	 * delivered during that call is not missed. If logout cannot start, the listener is removed at
	 * once.
	 */
	private void logoutVpn() {
		Log.info(TAG, "logout now");
		showProgDialog(mForegroundActivity.get(),
				Values.strings.PROGRESS_TITLE,
				Values.strings.PROGRESS_LOGOUT_TEXT);

		final AuthManager am = AuthManager.getInstance();
		IGarsadexAuth auth = am.getGarsadexAuth();

		final AuthManager.AuthResultListener listener = new AuthManager.AuthResultListener() {

			@Override
			public boolean onRegetSmsCallback(int result) {
				return false;
			}

			@Override
			public boolean onInitSuccess(AuthManager manager) {
				Log.info(TAG, ".");
				return false;
			}

			@Override
			public boolean onInitFailed(AuthManager manager) {
				Log.info(TAG, ".");
				return false;
			}

			@Override
			public boolean onAuthSuccess(int type, String message,
					AuthManager manager) {
				Log.info(TAG, ".");
				return false;
			}

			@Override
			public boolean onAuthFailed(int type, String message,
					AuthManager manager) {
				Log.info(TAG, ".");
				return false;
			}

			@Override
			public boolean onAuthCancel(AuthManager manager) {
				Log.info(TAG, ".");
				am.delAuthResultListener(this);
				hideProgressDialog();
				goEasyappLauncher();

				return true;
			}

			@Override
			public boolean onAuthLogout(AuthManager manager) {
				Log.info(TAG, ".");
				am.delAuthResultListener(this);
				hideProgressDialog();
				goEasyappLauncher();

				return true;
			}
		};
		am.addAuthResultListener(listener);

		if (!auth.vpnLogout()) {
			Log.error(TAG, "logout vpn fail");
			am.delAuthResultListener(listener);
			hideProgressDialog();
		} else {
			Log.info(TAG, "logout start");
		}
	}

	// SSOVerifyCode callback
	@Override
	public void onVerifyResult(boolean isSuccess) {
		// Success restarts polling with the failure count at zero; failure logs the VPN out.
		mCurError = ERR_NONE;

		if (isSuccess)
			startRecord();
		else
			logoutVpn();
	}

	// SSOReConnect callback
	@Override
	public void onReConnectResult(boolean isSuccess) {
		// Mirrors onVerifyResult: the error is cleared, then recording restarts on success or the
		// VPN logs out on failure.
		mCurError = ERR_NONE;

		if (isSuccess)
			startRecord();
		else
			logoutVpn();
	}

	/**
	 * Draws the root into an ARGB_8888 bitmap of its size, then draws each dialog shifted by its
	 * screen offset from the root. Example: root at (0,0) and dialog at (100,600) draws the dialog
	 * at (100,600). A zero-sized root makes createBitmap throw, so null is returned.
	 */
	private Bitmap capActivity(View rootView, ArrayList<View> dialogViews) {
		assert (rootView != null);

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(rootView.getWidth(),
					rootView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			rootView.draw(canvas);

			if (dialogViews != null) {
				int[] rootLoc = new int[2];
				rootView.getLocationOnScreen(rootLoc);
				for (View view : dialogViews) {
					int[] loc = new int[2];
					view.getLocationOnScreen(loc);
					canvas.save();
					canvas.translate(loc[0] - rootLoc[0], loc[1] - rootLoc[1]);
					view.draw(canvas);
					canvas.restore();
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "capture activity fail", e);
		}

		return bitmap;
	}

	private byte[] bmpToByteArray(Bitmap bitmap) {
		assert (bitmap != null);

		byte[] array = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// PNG is lossless, so the quality value 80 has no effect; null is returned if
			// compression fails.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos)) {
				Log.error(TAG, "compress bitmap fail");
			} else {
				array = baos.toByteArray();
			}
		} catch (Exception e) {
			Log.error(TAG, "compress bitmap exception", e);
		}

		return array;
	}

	/**
	 * Returns true once the view is found, even when a click fails or the type is unknown. It
	 * returns false only when the content view or control view is missing, which makes tryLogin
	 * retry later from the same step.
	 */
	private boolean performAction(Activity activity, SSOControl control) {
		assert (activity != null && control != null);

		View contentView = activity.findViewById(android.R.id.content);
		if (contentView == null) {
			Log.error(TAG, "find content view fail,id:"
					+ SSOItem.getSSOId(activity));
			return false;
		}

		View view = mViewHierarchy.findViewById(contentView, control);
		if (view != null) {
			String viewType = SSOControl.getViewLoginType(view);
			if (viewType.equals("button")) {
				// performClick returns false when no click listener ran; a down/up touch is then
				// sent at the bottom-right pixel in view coordinates, e.g. (199,79) for a 200x80
				// button.
				if (view.performClick() == false) {
					// fall back to a touch event near the bottom right corner
					int x = view.getWidth() - 1;
					int y = view.getHeight() - 1;
					long downTime = SystemClock.uptimeMillis();
					MotionEvent downEvent = MotionEvent.obtain(downTime,
							downTime, MotionEvent.ACTION_DOWN, x, y, 0);
					view.dispatchTouchEvent(downEvent);
					downEvent.recycle();
					MotionEvent touchEvent = MotionEvent.obtain(
							downTime,
							SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
							x, y, 0);

					if (view.dispatchTouchEvent(touchEvent) == false) {
						Log.error(TAG,
								String.format("click button %s fail", control));
					}

				}
			} else if (viewType.equals("checkbox")) {
				((CheckBox) view).setChecked(control.getCheckedValue());
			} else if (viewType.equals("radiobutton")) {
				((RadioButton) view).setChecked(control.getCheckedValue());
			} else if (viewType.equals("edittext")) {
				((EditText) view).setText(control.getTextValue());
			} else if (viewType.equals("listview")) {
				((Spinner) view).setSelection(control.getIndexValue());
			} else {
				Log.error(TAG, "view type unknown");
			}

			return true;
		} else {
			Log.error(TAG, "find view fail,id:" + SSOItem.getSSOId(activity));
			return false;
		}
	}

	/**
	 * Uses the first item matching the foreground activity and runs its controls from the current
	 * step. Returns false when there is no activity, no match, or an action failed; the step is
	 * not advanced in that case, so the retry repeats it.
	 */
	private boolean tryLogin() {
		Activity activity = mForegroundActivity.get();
		if (activity != null) {
			SSOItem ssoItem = null;

			for (int i = 0, len = mSSOInfo.size(); i < len; i++) {
				ssoItem = mSSOInfo.get(i);

				if (ssoItem.equalSSOId(activity)) {
					break;
				} else {
					ssoItem = null;
				}
			}

			if (ssoItem != null) {
				SSOControl ssoCtrl = null;

				while (true) {
					ssoCtrl = ssoItem.peekControl();

					if (ssoCtrl == null) {
						Log.info(TAG, "login finish");
						return true;
					} else {
						// A skipped button still advances the step, so the remaining fields are
						// filled but submission is left to the user.
						boolean isContinue = false;

						// skip the button when login is not available or a custom value is missing
						if (ssoCtrl.getType().equals("button")
								&& (mIgnoreButton || !ssoItem
										.allCustomValueExist())) {
							isContinue = true;
						}

						if (!isContinue) {
							if (!performAction(activity, ssoCtrl)) {
								Log.error(TAG,
										"action fail,sso ctrl:" + ssoCtrl);
								return false;
							}
						}

						ssoItem.nextStep();

						// The step was already advanced, so the delayed post resumes at the next
						// control; returning true prevents mLoginTask from queuing a second retry.
						if (ssoCtrl.getDelay() > 0) {
							mHandler.postDelayed(mLoginTask,
									ssoCtrl.getDelay());
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns null on any reflection failure, including when the window manager class could not be
	 * resolved.
	 */
	@SuppressWarnings("unchecked")
	public View[] getWindowDecorViews() {
		Field viewsField;
		Field instanceField;
		View[] views;

		try {
			viewsField = mWindowManagerClass.getDeclaredField("mViews");
			instanceField = mWindowManagerClass
					.getDeclaredField(getWindowManagerString());
			viewsField.setAccessible(true);
			instanceField.setAccessible(true);

			Object instance = instanceField.get(null);

			// From API 19 the private mViews field is an ArrayList; earlier releases use an array.
			if (Build.VERSION.SDK_INT >= 19) {
				ArrayList<View> mViews = (ArrayList<View>) viewsField
						.get(instance);
				views = mViews.toArray(new View[0]);
			} else {
				views = (View[]) viewsField.get(instance);
			}

		} catch (Exception e) {
			e.printStackTrace();
			views = null;
		}

		return views;
	}

	/**
	 * Name of the static field holding the window manager instance: one name for API 17 and up,
	 * one for 13 to 16, one for older releases.
	 */
	private String getWindowManagerString() {
		if (Build.VERSION.SDK_INT >= 17)
			return "sDefaultWindowManager";
		else if (Build.VERSION.SDK_INT >= 13)
			return "sWindowManager";
		else
			return "mWindowManager";
	}

	private void resetLoginState() {
		for (int i = 0, len = mSSOInfo.size(); i < len; i++) {
			SSOItem ssoItem = mSSOInfo.get(i);
			ssoItem.resetLoginStep();
		}
	}

	/**
	 * In login mode, reads each custom-value control's EditText for the item matching the pausing
	 * activity. A changed value is stored and copied into the control, so the next replay uses it;
	 * storage is saved only when something changed.
	 */
	private void saveCustomValue(Activity activity) {
		assert (activity != null);

		if (mRunMode == RUN_MODE_LOGIN) {
			SSOItem ssoItem = null;

			for (int i = 0, len = mSSOInfo.size(); i < len; i++) {
				ssoItem = mSSOInfo.get(i);
				if (ssoItem.equalSSOId(activity)) {
					break;
				} else {
					ssoItem = null;
				}
			}

			if (ssoItem != null) {
				View contentView = activity
						.findViewById(android.R.id.content);
				if (contentView == null)
					return;

				boolean hasChange = false;
				ssoItem.resetLoginStep();

				while (ssoItem.peekControl() != null) {
					SSOControl ssoCtrl = ssoItem.peekControl();
					ssoItem.nextStep();

					if (ssoCtrl.valueIsCustom()) {
						// find the view which need user input the value
						View view = mViewHierarchy.findViewById(contentView,
								ssoCtrl);
						if (view != null) {
							String ctrlStr = ssoCtrl.toString();
							String oldValue = CustomValue.getInstance()
									.getValue(ctrlStr);
							String newValue = ((EditText) view).getText()
									.toString();

							// With no stored value, an empty field counts as unchanged and is not
							// saved.
							if (oldValue == null)
								oldValue = "";

							if (!TextUtils.equals(oldValue, newValue)) {
								// save the new custom value to local storage
								CustomValue.getInstance().updateValue(ctrlStr,
										newValue);
								// update the SSO data
								ssoCtrl.setTextValue(newValue);
								hasChange = true;
							}
						} else {
							Log.error(TAG, "find control fail,id:"
									+ ssoCtrl.toString());
						}
					}
				}

				ssoItem.resetLoginStep();
				if (hasChange)
					CustomValue.getInstance().save();
			}
		}
	}

	/**
	 * Only the first matching item is used. The button flag is set before startLogin, because
	 * tryLogin reads it on every step.
	 */
	private void checkLogin() {
		if (mRunMode == RUN_MODE_LOGIN) {
			Activity activity = mForegroundActivity.get();
			SSOItem ssoItem = null;

			for (int i = 0, len = mSSOInfo.size(); i < len; i++) {
				ssoItem = mSSOInfo.get(i);
				if (ssoItem.equalSSOId(activity)) {
					mIgnoreButton = !ssoItem.loginAvailable();
					Log.info(TAG, "try login");

					ssoItem.markLogin();
					startLogin();
					break;
				}
			}
		}
	}

	/**
	 * Null activities and any activity whose class chain includes that splash class are ignored.
	 * Names are compared as strings, so that class never has to be loaded.
	 */
	private boolean ignoreTheActivity(Activity activity) {
		boolean flag = true;

		if (activity != null) {
			flag = false;
			Class<?> cls = activity.getClass();

			while (cls != null) {
				if (cls.getName().equals("org.kymjs.aframe.ui.activity.BaseSplash")) {
					flag = true;
					break;
				}
				cls = cls.getSuperclass();
			}
		}

		return flag;
	}

	/**
	 * Filters all window root views down to those isDialog attributes to this activity; the list
	 * is empty when reflection fails.
	 */
	private ArrayList<View> getDialogViews(Activity activity) {
		ArrayList<View> dialogViews = new ArrayList<View>();
		View[] decorViews = getWindowDecorViews();

		if (decorViews != null) {
			for (final View decorView : decorViews) {
				if (isDialog(activity, decorView))
					dialogViews.add(decorView);
			}
		}

		return dialogViews;
	}

	/**
	 * A decor view belongs to the activity's dialogs when it is shown, when its context (unwrapped
	 * once from ContextThemeWrapper) is the activity or its base context, and when it is not the
	 * activity's own decor.
	 */
	private boolean isDialog(Activity activity, View decorView) {
		boolean isDialog = false;

		if (decorView != null && decorView.isShown() && activity != null) {

			Context dialogCtx = null;
			if (decorView != null)
				dialogCtx = decorView.getContext();

			if (dialogCtx instanceof ContextThemeWrapper)
				dialogCtx = ((ContextThemeWrapper) dialogCtx).getBaseContext();

			Context actCtx = activity;
			Context baseActCtx = activity.getBaseContext();

			if ((actCtx.equals(dialogCtx) || baseActCtx.equals(dialogCtx))
					&& decorView != activity.getWindow().getDecorView())
				isDialog = true;
		}

		return isDialog;
	}

	// SSO auth success callback
	@Override
	public void onAuthSuccess(ArrayList<SSOItem> ssoInfo) {
		// The item list must be stored before the mode switch, because enableLogin only enters
		// login when mSSOInfo is non-null.
		mSSOInfo = ssoInfo;
		switchRunMode(RUN_MODE_LOGIN);
	}

	// SSO auth logout callback
	@Override
	public void onAuthLogout() {
		switchRunMode(RUN_MODE_NONE);
	}

	/**
	 * Same effect as onAuthSuccess, for callers that supply the items directly.
	 */
	public void setSSOinfo(ArrayList<SSOItem> ssoInfo) {
		mSSOInfo = ssoInfo;
		switchRunMode(RUN_MODE_LOGIN);
	}
}
