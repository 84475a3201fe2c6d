package com.beldaza.reader.viewers.epubviewer.activities;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity.showDialog skips the dialog's onCreate before onPrepareDialog; this
 * shadow runs the framework's own showDialog, which creates the dialog first, as a device does.
 * It shadows the AppCompat activities (the reader is one), not Activity: Robolectric keeps the
 * shadows it made for the plain activities of earlier test classes.
 */
@Implements(AppCompatActivity.class)
public class ManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
