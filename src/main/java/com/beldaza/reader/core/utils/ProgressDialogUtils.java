package com.beldaza.reader.core.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Shows fragments over an activity's content. A fragment asked for while the activity is paused
 * waits until it resumes (showPendingDialogs), since a paused activity cannot take one.
 */
public class ProgressDialogUtils {

    private static ProgressDialogUtils instance;

    private final HashSet<Activity> paused = new HashSet<Activity>();
    private final LinkedList<Object[]> pending = new LinkedList<Object[]>();

    public static synchronized ProgressDialogUtils getInstance() {
        if (instance == null) {
            instance = new ProgressDialogUtils();
        }
        return instance;
    }

    public void setActivityPaused(Activity activity, boolean isPaused) {
        if (isPaused) {
            paused.add(activity);
        } else {
            paused.remove(activity);
        }
        dropFinished();
    }

    private void dropFinished() {
        Iterator<Activity> activities = paused.iterator();
        while (activities.hasNext()) {
            if (activities.next().isFinishing()) {
                activities.remove();
            }
        }
        Iterator<Object[]> requests = pending.iterator();
        while (requests.hasNext()) {
            if (((Activity) requests.next()[0]).isFinishing()) {
                requests.remove();
            }
        }
    }

    /**
     * Shows the fragments that waited for this activity to resume.
     */
    public void showPendingDialogs(Activity activity) {
        LinkedList<Object[]> shown = new LinkedList<Object[]>();
        for (Object[] request : pending) {
            if (request[0] == activity) {
                shown.add(request);
            }
        }
        pending.removeAll(shown);
        for (Object[] request : shown) {
            showFragment(activity, (Integer) request[1], (Integer) request[2], (Fragment) request[3], (Boolean) request[4], (String) request[5]);
        }
    }

    /**
     * Puts a fragment in a container of the activity, with an enter animation (0 for none), kept
     * in the back stack when asked.
     */
    public void showFragment(Activity activity, int animation, int containerId, Fragment fragment, boolean addToBackStack, String tag) {
        if (paused.contains(activity)) {
            pending.add(new Object[] { activity, animation, containerId, fragment, addToBackStack, tag });
            return;
        }
        FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        if (animation != 0) {
            transaction.setCustomAnimations(animation, 0);
        }
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
