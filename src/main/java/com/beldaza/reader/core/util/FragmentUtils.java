package com.beldaza.reader.core.util;

import android.support.v4.app.Fragment;

/**
 * Finds the object a fragment reports to: the nearest parent fragment that implements the given
 * type, else the host activity when it does, else null.
 */
public class FragmentUtils {

    public static <T> T getListener(Fragment fragment, Class<T> type) {
        for (Fragment parent = fragment.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
        }
        return type.isInstance(fragment.getActivity()) ? type.cast(fragment.getActivity()) : null;
    }

    public static <T> T findListener(Fragment fragment, Class<T> type) {
        return getListener(fragment, type);
    }

    public static <T> T getCallback(Fragment fragment, Class<T> type) {
        return getListener(fragment, type);
    }
}
