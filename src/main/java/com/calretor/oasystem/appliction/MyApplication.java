/*
 * App-wide Application object carrying a public long download id; startup does nothing beyond the
 * default.
 */
package com.calretor.oasystem.appliction;

import android.app.Application;

public class MyApplication extends Application {
    public long downLoadId;

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
