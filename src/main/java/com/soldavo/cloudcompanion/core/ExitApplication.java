package com.soldavo.cloudcompanion.core;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's activities so that exit can finish them all.
 */
public class ExitApplication {
    private static ExitApplication _instance;
    private final List<Activity> _activities = new LinkedList<Activity>();

    public static synchronized ExitApplication getInstance() {
        if (_instance == null)
            _instance = new ExitApplication();
        return _instance;
    }

    public synchronized void addActivity(Activity activity) {
        for (Activity old : new LinkedList<Activity>(_activities))
            if (old.isDestroyed())
                _activities.remove(old);
        _activities.add(activity);
    }

    /**
     * Finishes every registered activity; the process itself stays.
     */
    public synchronized void exit(Context context) {
        for (Activity activity : _activities)
            activity.finish();
        _activities.clear();
    }
}
