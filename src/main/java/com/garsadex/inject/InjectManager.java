/*
 * Decides once per process whether the app runs inside a host package rather than the standalone
 * easyapp package. If it does, it reads two manifest meta-data strings naming the host's
 * Application class and launcher activity. When both are present, the multidex solution is chosen
 * and a launcher ComponentName is built; otherwise the traditional solution stays. A single lazily
 * created instance holds the results, so init must run before the getters report anything.
 */
package com.garsadex.inject;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.Log;

public class InjectManager
{
    private static final String TAG = "InjectManager";

    public static final int SOLUTION_TRADITIONAL = 0;
    public static final int SOLUTION_MULTIDEX = 1;

    /**
     * Manifest meta-data keys read from the host package; both values must be non-empty to select
     * SOLUTION_MULTIDEX.
     */
    private static final String ORIGINAL_APPLICATION_KEY = "com.garsadex.easyapp.application";
    private static final String ORIGINAL_LAUNCHER_KEY = "com.garsadex.easyapp.launcher";

    private boolean mInited = false;
    private boolean mIsInjected = false;
    private int mInjectSolution = SOLUTION_TRADITIONAL;
    private String mApplicationClassName;
    private ComponentName mLauncherComponent;

    public static InjectManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private InjectManager()
    {
    }

    public void init(Context applicationContext)
    {
        // Only the first call does any work; later calls keep the earlier results, even those left
        // by a failed lookup.
        if (mInited)
        {
            Log.warn(TAG, "init twice");
            return;
        }
        mInited = true;
        // Running under any package other than the easyapp itself means it was injected into a host app
        mIsInjected = !applicationContext.getPackageName().equals("com.garsadex.ssl.easyapp");
        if (!mIsInjected)
        {
            Log.info(TAG, "not injected");
            return;
        }

        try
        {
            android.content.pm.ApplicationInfo applicationInfo = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);

            if (applicationInfo == null || applicationInfo.metaData == null)
            {
                Log.warn(TAG, "meta data is null");
                return;
            }
            // Assigned even when the launcher value is missing, so a non-null class name alone
            // does not mean the multidex solution was chosen.
            mApplicationClassName = applicationInfo.metaData.getString(ORIGINAL_APPLICATION_KEY);
            String launcherClassName = applicationInfo.metaData.getString(ORIGINAL_LAUNCHER_KEY);
            if (!TextUtils.isEmpty(mApplicationClassName) && !TextUtils.isEmpty(launcherClassName))
            {
                mInjectSolution = SOLUTION_MULTIDEX;
                mLauncherComponent = new ComponentName(applicationContext, launcherClassName);
            }

            Log.info(TAG, "mIsInjected: " + mIsInjected + ", mInjectSolution: " + mInjectSolution + ", mApplicationClassName: " + mApplicationClassName + ", LauncherClassName: " + launcherClassName);

        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            // On a missing package the fields keep what was set so far: injected true, traditional
            // solution, null class name and component.
            e.printStackTrace();
        }
    }

    public boolean isInjected()
    {
        return mIsInjected;
    }

    public int getInjectSolution()
    {
        return mInjectSolution;
    }

    public String getApplicationClassName()
    {
        return mApplicationClassName;
    }

    public ComponentName getLauncherComponent()
    {
        return mLauncherComponent;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class InstanceHolder
    {
        static final InjectManager INSTANCE = new InjectManager();
    }
}
