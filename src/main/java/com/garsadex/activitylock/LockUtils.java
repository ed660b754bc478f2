/*
 * A singleton that connects ActivityMonitor callbacks to the lock screens, registering itself as
 * both listeners when it is first created. While enabled by resume(), an app switch whose type is
 * not 1 launches LockActivityForWork when WorkConfig reports a work app and LockActivity
 * otherwise, unless that lock is already the target activity. mLocking then makes each lifecycle
 * state 0 of any other activity relaunch the lock, until the matching lock activity reports in.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.work.WorkConfig;

public class LockUtils implements ActivityMonitor.ActivityLifecycleListener, ActivityMonitor.AppSwitchEventListener {
	private static final String TAG = "EasyApp.Lock";

	private boolean mEnabled = false;
	private boolean mLocking = false;

	private ActivityMonitor mActivityMonitor = ActivityMonitor.getInstance();

	private LockUtils() {
		mActivityMonitor.setAppSwitchEventListener(this);
		mActivityMonitor.setActivityLifecycleListener(this);
	}

	private static class InstanceHolder {
		static final LockUtils INSTANCE = new LockUtils();
	}

	public static LockUtils getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void pause() {
		mEnabled = false;
	}

	public void resume() {
		mEnabled = true;
	}

	@Override
	public void onAppSwitchTo(int toType, Activity activity) {
		// Locking is skipped when the destination activity is already the lock matching the
		// current work or non-work mode, which avoids launching a lock over itself.
		if (mEnabled && toType != 1 && ((WorkConfig.getInstance().isCurrentAppInWork() && !(activity instanceof LockActivityForWork)) || (!WorkConfig.getInstance()
				.isCurrentAppInWork() && !(activity instanceof LockActivity)))) {
			mLocking = true;
			startLockActivity(activity);
			Log.debug(TAG, "Starting LockActivity...");
		}
	}

	@Override
	public void onActivityLifecycleChanged(Activity activity, int state) {
		if (mLocking) {
			// The lock activity's own event ends the locking phase; other activities reporting
			// state 0 get the lock started again.
			if ((WorkConfig.getInstance().isCurrentAppInWork() && activity instanceof LockActivityForWork) || (!WorkConfig.getInstance().isCurrentAppInWork() && activity instanceof LockActivity)) {
				mLocking = false;
			} else if (state == 0) {
				startLockActivity(activity);
			}
		}
	}

	private void startLockActivity(Activity activity) {
		Intent intent = null;
		if (WorkConfig.getInstance().isCurrentAppInWork()) {
			intent = new Intent(activity, LockActivityForWork.class);
		} else {
			intent = new Intent(activity, LockActivity.class);
		}

		intent.setFlags(537001988);
		// Every launch passes LockActivity.TYPE_AUTH under the EasyApp.Lock.AuthType extra,
		// whichever lock class is used.
		intent.putExtra("EasyApp.Lock.AuthType", LockActivity.TYPE_AUTH);
		activity.startActivity(intent);
	}
}
