/*
 * Commits fragment replacements and records, per level, the container id used last, so a deeper
 * level can find its parent fragment. replaceFragment wraps the commit in a Runnable. The Runnable
 * runs at once, or, while the registered activity is paused, waits in pending until register is
 * called while unpaused. The single instance and its state are shared by all activities.
 */
package com.beldaza.reader.core.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows fragments by level: level 0 in a container of the activity, level n in a container of the
 * fragment shown at level n-1. A transaction asked for while the activity is paused waits until
 * the activity is unpaused and registered again, since a fragment manager refuses commits after
 * its state was saved.
 */
public class FragmentNavigator {

    private static final FragmentNavigator instance = new FragmentNavigator();

    /**
     * Maps each level to its container id; it is filled only as transactions run, and a level
     * never shown reads as 0.
     */
    private final SparseIntArray containers = new SparseIntArray();
    private final List<Runnable> pending = new ArrayList<>();
    private FragmentActivity activity;
    private boolean paused;

    public static FragmentNavigator getInstance() {
        return instance;
    }

    public void setPaused(Activity activity, boolean paused) {
        this.paused = paused;
    }

    public void register(Activity activity) {
        this.activity = (FragmentActivity) activity;
        if (!paused) {
            // The queue is emptied before running, so each waiting transaction runs once; each
            // still commits through the activity captured when it was requested.
            List<Runnable> waiting = new ArrayList<>(pending);
            pending.clear();
            for (Runnable transaction : waiting) {
                transaction.run();
            }
        }
    }

    public void replaceFragment(final Activity activity, final int level, final int containerId, final Fragment fragment,
                                final boolean addToBackStack, final String tag) {
        Runnable transaction = new Runnable() {
            @Override
            public void run() {
                // Recorded when the transaction runs, not when it is requested, so a deferred
                // transaction updates the level map only once it commits.
                containers.put(level, containerId);
                FragmentTransaction ft = managerFor((FragmentActivity) activity, level).beginTransaction()
                        .replace(containerId, fragment);
                if (addToBackStack) {
                    ft.addToBackStack(tag);
                }
                ft.commit();
            }
        };
        // Only a request for the registered activity waits; a request for any other activity
        // commits at once.
        if (paused && activity == this.activity) {
            pending.add(transaction);
        } else {
            transaction.run();
        }
    }

    public void showFragment(Activity activity, int level, int containerId, Fragment fragment, boolean addToBackStack, String tag) {
        replaceFragment(activity, level, containerId, fragment, addToBackStack, tag);
    }

    public void navigate(Activity activity, int level, int containerId, Fragment fragment, boolean addToBackStack, String tag) {
        replaceFragment(activity, level, containerId, fragment, addToBackStack, tag);
    }

    private FragmentManager managerFor(FragmentActivity activity, int level) {
        FragmentManager manager = activity.getSupportFragmentManager();
        for (int i = 0; i < level; i++) {
            // Pending commits are flushed first so that a parent committed just before can be
            // found. For level 2 the walk goes from the activity's manager to the fragment in
            // level 0's container, then to the fragment in level 1's container, and returns that
            // fragment's child manager; a missing parent stops the walk at the manager reached so
            // far.
            manager.executePendingTransactions();
            Fragment parent = manager.findFragmentById(containers.get(i));
            if (parent == null) {
                break;
            }
            manager = parent.getChildFragmentManager();
        }
        return manager;
    }
}
