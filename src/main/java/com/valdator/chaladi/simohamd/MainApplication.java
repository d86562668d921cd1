/*
 * Keeps the running Application in a static field and builds one shared LayoutInflater from it on
 * first request, reusing it afterwards; getLayoutInflater relies on onCreate having set instance
 * first.
 */
package com.valdator.chaladi.simohamd;

import android.app.Application;
import android.view.LayoutInflater;

public class MainApplication extends Application {

    private static MainApplication instance;
    private static LayoutInflater layoutInflater;

    public static LayoutInflater getLayoutInflater(){
        if (layoutInflater == null)
            layoutInflater = LayoutInflater.from(instance);
        return layoutInflater;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
