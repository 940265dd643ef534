package com.elremex.android.common;

import android.app.Application;

/**
 * DDApplication class, keeping a static reference to its instance.
 */
public class DDApplication extends Application {
    /**
     * One shared instance per application
     */
    public static DDApplication instance;

    /**
     * Set when the framework constructs the application. Until then, instance is null.
     */
    public DDApplication() {
        instance = this;
    }

    public static DDApplication getInstance() {
        return instance;
    }

    public String getAppName() {
        return "DDApp";
    }
}
