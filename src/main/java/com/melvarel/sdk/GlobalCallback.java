package com.melvarel.sdk;

/**
 * Called once a load or a process is done, with its result (null when there is none).
 */
interface GlobalCallback {
    void onAfterProcess(Object result);
}
