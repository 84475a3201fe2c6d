/*
 * Base screen for showing an InternalInAppMessage that arrives in the "Notification" intent extra.
 * It titles the screen with the message, resolves text and disabled colors from the theme, and
 * adds the message's buttons to the options menu using their array index as the item id.
 * Subclasses call createLayout from their onCreate and onCreateOptionsMenu(menu, menuId) with
 * their own resource ids. They then route a selected item id to onButtonSelected. onStop
 * broadcasts a local dismiss event each time the screen stops.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

class MainActivity extends SMBaseActivity {

    int textColor;
    int disabledColor;
    InternalInAppMessage inAppMessage;
    Menu menu;

    private LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    void createLayout(Bundle savedInstanceState, int layoutId) {
        // The theme is applied before onCreateBase, so super.onCreate and setContentView already
        // see it.
        setTheme(R.style.Theme_SMTheme);
        onCreateBase(savedInstanceState);
        setContentView(layoutId);

        // Also loads inAppMessage, which the options menu and onButtonSelected read later.
        applyNotificationTitle();

        resolveColors();
    }

    void onCreateBase(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void applyNotificationTitle() {
        ActionBar actionBar = getSupportActionBar();
        // Deserializes through the message's readExternal. If the extra is absent this gives null,
        // and the default title is kept.
        inAppMessage = (InternalInAppMessage) getIntent().getSerializableExtra("Notification");

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (inAppMessage != null)
            setTitle(inAppMessage.title);
    }

    void resolveColors() {
        TypedValue primaryTextColor = resolveThemeAttribute(android.R.attr.textColorPrimary);
        // A resourceId of 0 means the attribute resolved to a literal color in data, not to a
        // color resource that still needs loading.
        if (primaryTextColor.resourceId == 0) {
            textColor = primaryTextColor.data;
        }
        else {
            // LOLLIPOP_MR1 is API 22, so this branch covers API 23 and up, where the theme-aware
            // getColor overload exists.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                textColor = getResources().getColor(primaryTextColor.resourceId, getTheme());
            }
            else {
                textColor = getResources().getColor(primaryTextColor.resourceId);
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            disabledColor = getResources().getColor(R.color.sm_disabled, getTheme());
        }
        else {
            disabledColor = getResources().getColor(R.color.sm_disabled);
        }
    }

    TypedValue resolveThemeAttribute(int attrRes){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(attrRes, typedValue, true);
        return typedValue;
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        onConfigurationChangedBase(newConfig);
    }

    void onConfigurationChangedBase(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onStop() {
        // Sent before super.onStop on every stop, including when the user leaves for another app.
        Intent intent = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        getLocalBroadcastManager().sendBroadcast(intent);
        super.onStop();
    }

    boolean onOptionsItemSelectedBase(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //region Menu

    public boolean onCreateOptionsMenu(Menu menu, int menuId) {
        if (menu != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(menuId, menu);
        }

        // Each button j is added with item id j and order j. This makes the item id equal to the
        // index into buttons, which onButtonSelected relies on.
        if (this.inAppMessage != null && menu != null && this.inAppMessage.buttons != null) {
            for (int j = 0; j < inAppMessage.buttons.length; j++) {

                menu.add(0, j, j, inAppMessage.buttons[j].label);
            }
        }

        // Stored even when null, replacing any earlier menu.
        this.menu = menu;

        return true;
    }

    void onButtonSelected(int index) {
        if (this.inAppMessage != null) {
            // The caller must pass a valid index into buttons, which must be non-null. Only a
            // missing message is guarded.
            SMNotificationButton button = inAppMessage.buttons[index];
            getButtonFactory().onButtonClick(button, inAppMessage);
        }

    }

    //endregion

    //region Utility

    ButtonFactory getButtonFactory() {
        // A new factory is created on every call, so no state is kept between clicks.
        return new ButtonFactory(this);
    }

    //endregion
}
