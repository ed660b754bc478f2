/*
 * Tracks the app's activities through one process-wide instance hooked into the Application.
 * Lifecycle callbacks record each created activity and the currently resumed one, and they detect
 * a return to the foreground. Two broadcast receivers feed the same shared flags: one marks
 * screen-off, the other marks the app as hidden when a trim-memory broadcast reaches the UI-hidden
 * level. When protection is on, resuming any activity outside the protected list starts every live
 * protected activity again, so it reorders to the front. init must run once with the Application
 * before anything here fires, and each listener slot holds a single listener that the next setter
 * replaces.
 */
package com.garsadex.activitylock;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garsadex.ssl.vpn.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityMonitor {

    /**
     * Extra key, set to true on every intent that moves a protected activity back to the front
     * from onActivityResumed.
     */
    public static final String KEY_PROTECTED_SWITCH = "ActivityMonitor.IsProtectedSwitch";
    private static final String TAG = ActivityMonitor.class.getSimpleName() ;
    /**
     * Guards init so the callbacks and receivers are registered only once per process.
     */
    private boolean mInited = false;

    /**
     * Set by the screen-off receiver and cleared only after a FOREGROUND event is delivered, so a
     * resume after screen-off counts as a return even when no trim broadcast arrived.
     */
    private boolean mScreenOff = false;

    /**
     * While false, onActivityResumed skips the protected-list check entirely.
     */
    private boolean mProtectorEnabled = false;

    /**
     * Set when the trim broadcast reports the UI hidden, and cleared at the end of every
     * onActivityResumed.
     */
    private boolean mInBackground = false;
    
    /**
     * Shared empty reference meaning "no foreground activity", so mForegroundActivity itself is
     * never null and getForegroundActivity can call get() without a check.
     */
    private final WeakReference<Activity> NULL_ACTIVITY = new WeakReference<Activity>(null);

    private WeakReference<Activity> mForegroundActivity = NULL_ACTIVITY;

    /**
     * Single slot: setAppSwitchEventListener overwrites any earlier listener, and null means no
     * switch events are sent.
     */
    private AppSwitchEventListener mSwitchListener = null;
    
    private ActivityLifecycleListener mLifecycleListener = null;

    private ActivityMonitor() {

    }

    /**
     * Gets FOREGROUND together with the resumed activity, or BACKGROUND with a null activity.
     */
    public static interface AppSwitchEventListener {
        int FOREGROUND = 0;
        int BACKGROUND = 1;

        void onAppSwitchTo(int state, Activity topActivity);
    }

    /**
     * The callbacks in this class deliver only CREATED to this listener.
     */
    public static interface ActivityLifecycleListener {
        int CREATED = 0;
        int STARTED = 1;
        int RESUMED = 2;
        int PAUSED = 3;
        int STOPPED = 4;
        int DESTROYED = 5;

        void onActivityLifecycleChanged(Activity activity, int state);
    }

    /**
     * Holder idiom: the JVM initializes INSTANCE once, on the first getInstance call.
     */
    private static class InstanceHolder {
        static final ActivityMonitor INSTANCE = new ActivityMonitor();
    }

    public static ActivityMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final BroadcastReceiver ON_TRIM_MEMORY_RECEIVER = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The level defaults to 0 when the extra is missing, which is below
            // TRIM_MEMORY_UI_HIDDEN, so such a broadcast changes nothing.
            int level = intent.getIntExtra("level", 0);
            Log.debug(TAG, "onTrimMemory: " + level);
            if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                Log.info(TAG, "level:%d", level);

                // Forgets the foreground activity, so getForegroundActivity returns null until the
                // next resume.
                mInBackground = true;
                mForegroundActivity = NULL_ACTIVITY;

                if (mSwitchListener != null) {
                    mSwitchListener.onAppSwitchTo(AppSwitchEventListener.BACKGROUND, null);
                }
            }
        }
    };

    private final BroadcastReceiver SCREEN_STATE_LISTENER = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only ACTION_SCREEN_OFF is registered; screen-on is not tracked, and the flag is
            // reset only in onActivityResumed.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.debug(TAG, "Screen Off");

                mScreenOff = true;
            }
        }
    };

    /**
     * Only the create, resume and destroy callbacks change state; the others only log.
     */
    private final Application.ActivityLifecycleCallbacks ACTIVITY_MONITOR =
            new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStarted(Activity activity) {
                    Log.debug(TAG, "onActivityStarted: " +
                            activity.getClass().getName() + ", InBackground: " + mInBackground);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Log.debug(TAG, "onActivityResumed: " +
                            activity.getClass().getName() + ", InBackground: " + mInBackground);

                    // Every resume replaces the foreground reference, before the protection check
                    // runs.
                    mForegroundActivity = new WeakReference<Activity>(activity);

                    // A protected activity resuming is left alone; any other resume restarts each
                    // protected activity that is still alive on top of it. Example: the list holds
                    // [Lock] and Main resumes, so an intent for Lock's class is started from Main.
                    if (mProtectorEnabled) {
                        boolean protect = true;
                        for (WeakReference<Activity> item : mProtectedList) {
                            if (item.get() == activity) {
                                protect = false;
                                break;
                            }
                        }

                        if (protect) {
                            for (WeakReference<Activity> item : mProtectedList) {
                                Activity target = item.get();
                                if (target != null) {
                                    Log.debug(TAG, "move to front: " + target.getClass().getName());

                                    // The resumed activity serves as context and the protected
                                    // activity's class as target. REORDER_TO_FRONT moves an
                                    // existing instance in the task instead of creating one, and
                                    // SINGLE_TOP avoids a duplicate when it is already on top.
                                    Intent intent = new Intent(activity, target.getClass());
                                    intent.putExtra(KEY_PROTECTED_SWITCH, true);
                                    intent.setFlags(
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                            | Intent.FLAG_FROM_BACKGROUND
                                            );
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    }

                    // Reduces to mInBackground || mScreenOff. mScreenOff is cleared only when a
                    // listener exists, so without one a later resume still counts as a return from
                    // screen-off.
                    if ((mInBackground ||
                        (!mInBackground && mScreenOff)) && mSwitchListener != null) {
                        mSwitchListener.onAppSwitchTo(
                                AppSwitchEventListener.FOREGROUND, activity);
                        mScreenOff = false;
                    }

                    // Cleared after the check, so only the first resume after going to the
                    // background reports FOREGROUND.
                    mInBackground = false;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Log.debug(TAG, "onActivityPaused: " +
                            activity.getClass().getName() + ", InBackground: " + mInBackground);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Log.debug(TAG, "onActivityStopped: " +
                            activity.getClass().getName() + ", InBackground: " + mInBackground);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Searches from the newest entry and removes only the first match; entries
                    // whose activity was already collected stay in the list.
                    for (int i = mActivityStack.size() - 1; i >= 0; i--) {
                        if (activity == mActivityStack.get(i).get()) {
                            mActivityStack.remove(i);
                            break;
                        }
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Appended in creation order, so the stack runs oldest first.
                    mActivityStack.add(new WeakReference<Activity>(activity)); 
                    
                    if (mLifecycleListener != null) {
                        mLifecycleListener.onActivityLifecycleChanged(activity,
                                ActivityLifecycleListener.CREATED);
                    }
                }
            };

    /**
     * Activities to keep in front while protection is on. Weak references do not keep a destroyed
     * activity alive, and cleared entries are skipped during the resume check.
     */
    private List<WeakReference<Activity>> mProtectedList =
            new ArrayList<WeakReference<Activity>>();

    /**
     * Record the historical activity stack
     */
    private List<WeakReference<Activity>> mActivityStack =
            new ArrayList<WeakReference<Activity>>();  

    /**
     * A second call is ignored, even with a different Application. The trim receiver listens for
     * an app-defined action, so it reacts only when other code sends that action with a "level"
     * extra.
     */
    public void init(Application app) {
        if (!mInited) {
            app.registerActivityLifecycleCallbacks(ACTIVITY_MONITOR);

            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            app.registerReceiver(SCREEN_STATE_LISTENER, screenFilter);

            IntentFilter trimFilter = new IntentFilter("com.garsadex.action.ON_TRIM_MEMORY");
            app.registerReceiver(ON_TRIM_MEMORY_RECEIVER, trimFilter);

            mInited = true;
        }
    }

    public void setProtectEnabled(boolean enable) {
        mProtectorEnabled = enable;
    }

    /**
     * Identical instances are not added twice; insertion order is the order in which protected
     * activities are restarted.
     */
    public void addToProtectedList(Activity activity) {
        for (WeakReference<Activity> item : mProtectedList) {
            if (item.get() == activity) {
                return;
            }
        }

        Log.debug(TAG, "protect: " + activity.getClass().getName());

        mProtectedList.add(new WeakReference<Activity>(activity));
    }

    /**
     * Removes only the first entry for this exact instance and does nothing when it is absent.
     */
    public void delFromProtectedList(Activity activity) {
        Iterator<WeakReference<Activity>> iter = mProtectedList.iterator();
        while (iter.hasNext()) {
            WeakReference<Activity> item = iter.next();
            if (item.get() == activity) {
                iter.remove();
                Log.debug(TAG, "unprotect: " + activity.getClass().getName());
                break;
            }
        }
    }

    /**
     * Finishes all activities recorded in the activity stack.
     */
    public void finishAllActivity() {
        // Walks oldest to newest. finish() does not shrink the list during the loop, because
        // entries are removed later in onActivityDestroyed.
        for (int i = 0; i < mActivityStack.size(); i++) {
            Activity activity = mActivityStack.get(i).get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Null before the first resume, after a UI-hidden trim, or once the activity has been
     * collected.
     */
    public Activity getForegroundActivity() {
        return mForegroundActivity.get();
    }

    /**
     * Replaces any earlier listener; passing null stops switch events.
     */
    public void setAppSwitchEventListener(AppSwitchEventListener listener) {
        mSwitchListener = listener;
    }
    
    public void setActivityLifecycleListener(ActivityLifecycleListener listener) {
        mLifecycleListener = listener;
    }
}
