package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Runtime-permission helper. Requests and rationale checks need an Activity context; any other
 * context only logs.
 */
class PermissionManager {

  Context context;

  PermissionManager(Context context) {
    this.context = context;
  }

  /**
   * Checks whether all the given permissions are granted when the app targets Android 6.0+
   *
   * @return Are the permissions already granted?
   */
  boolean hasPermissions(String[] permissions) {
    boolean hasPermissions = true;

    // Apps targeting API 22 or lower get their permissions at install, so they count as granted.
    // If the package lookup fails, the version stays 0 and true is returned.
    PackageManager packageManager = context.getPackageManager();
    int targetSdkVersion = 0;
    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
          0);
      if (applicationInfo != null)
        targetSdkVersion = applicationInfo.targetSdkVersion;
    }
    catch (Exception e) {
      SMLog.e("SM_SDK", "The app package was not found...", e);
    }

    if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
      // Once one permission is denied, the result stays false. An empty array gives true.
      for (String permission : permissions) {
        if (hasPermissions && ContextCompat.checkSelfPermission(context,
            permission) == PackageManager.PERMISSION_GRANTED) {
          hasPermissions = true;
        }
        else {
          hasPermissions = false;
        }
      }
    }

    return hasPermissions;
  }

  /**
   * Should the rationale be shown to the user?
   *
   * @return Whether or not the rationale should be shown
   */
  boolean shouldShowRationale(String permission) {
    boolean showRationale;
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
    else {
      SMLog.d("SM_SDK", "The context given is not an Activity!");
      showRationale = false;
    }
    return showRationale;
  }

  /**
   * Shows a Snackbar with informations about the requested permission.
   */
  void showRationaleSnackbar(View view, int messageResId, final String[] permissions,
      final int refreshPermissionRequestCode) {
    // The indefinite Snackbar stays until OK is tapped, which then starts the request.
    Snackbar snackbar = Snackbar.make(view, messageResId, Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction("OK", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestPermissions(permissions, refreshPermissionRequestCode);
      }
    });
    snackbar.show();
  }

  /**
   * Launches the permission request on the context given if an Activity.
   */
  void requestPermissions(String[] permissions, int refreshPermissionRequestCode) {
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      ActivityCompat.requestPermissions(activity, permissions, refreshPermissionRequestCode);
    }
    else {
      SMLog.d("SM_SDK", "The context given is not an Activity! The permission cannot be requested.");
    }
  }

  /**
   * Checks if all the permission are granted. This method displays the permission rationale and launches the permission request if necessary.
   * In case the permissions were not granted beforehand this will return false, else this will return true.
   */
  boolean checkPermissions(View view, int messageResId, String[] permissions,
      int refreshPermissionRequestCode) {
    if (!hasPermissions(permissions)) {
      boolean shouldShowRationale = false;
      // The rationale is shown if any one of the permissions asks for it.
      for (String permission : permissions) {
        if (!shouldShowRationale && !shouldShowRationale(permission)) {
          shouldShowRationale = false;
        }
        else {
          shouldShowRationale = true;
        }
      }

      if (shouldShowRationale) {
        showRationaleSnackbar(view, messageResId, permissions, refreshPermissionRequestCode);
      }
      else {
        requestPermissions(permissions, refreshPermissionRequestCode);
      }
      // false means a rationale or request is now pending. The result arrives through the
      // Activity's permission callback with refreshPermissionRequestCode.
      return false;
    }

    return true;
  }
}
