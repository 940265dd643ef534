/*
 * After each test, resets static state by reflection. It clears JobManager's private instance
 * field, invalidates every JobApi's cached proxy, resets JobConfig and sets the SnackbarManager
 * singleton to null. The next test's application then builds all of them fresh.
 */
package com.elremex.android.android_army_knife;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new SAKApplication for every test, but android-job keeps a static JobManager
 * and per-API proxies bound to the first test's application: drop them after each test. The
 * material library's SnackbarManager is a static singleton too: an indefinite Snackbar left by one
 * test would hold back the next test's Snackbars.
 */
public abstract class AppTestBase {
    @After
    public void resetAndroidJob() throws Exception {
        // getDeclaredField throws NoSuchFieldException when a field is absent; the throws clause
        // passes it on, failing the test in its @After step.
        Field f = JobManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
        JobConfig.reset();
        // The class is looked up by name, and its static field is set to null so the next use
        // creates a new manager.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }
}
