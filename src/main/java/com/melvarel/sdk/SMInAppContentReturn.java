package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the in-app contents loaded by SMManager.getInAppContents, or null on error.
 */
public interface SMInAppContentReturn {
    void onRetrieve(ArrayList<SMInAppContent> contents);
}
