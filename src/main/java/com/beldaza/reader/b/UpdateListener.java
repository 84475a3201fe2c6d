/*
 * Receives an update check's outcome; the dispatcher calls at most one of these per check, and
 * none when the app is current.
 */
package com.beldaza.reader.b;

public interface UpdateListener {
    public void onForcedUpdate(UpdateInfo info);
    public void onOptionalUpdate(UpdateInfo info);
    public void onUpdateIncompatibleOs(UpdateInfo info);
    public void onUnsupported(UpdateInfo info);
    public void onError(String errorDescription);
}
