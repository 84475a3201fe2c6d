/*
 * Checks under Robolectric that resource ids the subscription and viewer modules hold as fixed
 * numbers resolve to the resource entry names they are written for. It also checks that a layout
 * inflated by number carries the pinned view id. A renumbered resource makes the entry-name
 * comparison fail here instead of showing the wrong resource at run time.
 */
package com.beldaza.reader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.beldaza.bqviewercontrols.ViewerResources;
import com.beldaza.subscription.SubscriptionResourceIds.SubscriptionStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids that the code writes as numbers name the resources they are meant to. */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourceIdsTest {

    @Test
    public void numericIdsResolveToTheirResources() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("subscription_update_card", ctx.getResources().getResourceEntryName(SubscriptionStrings.subscription_update_card));
        assertEquals("expandable_tag_tap_offset", ctx.getResources().getResourceEntryName(ViewerResources.Dimen.expandable_tag_tap_offset));
        assertEquals("notification_template_big_media", ctx.getResources().getResourceEntryName(ViewerResources.Layout.notification_template_big_media));
        // The layout is inflated into a parent so that findViewById can look the pinned id up; if
        // the id were missing, the lookup would return null and getId would throw instead of the
        // assertion failing.
        FrameLayout parent = new FrameLayout(ctx);
        LayoutInflater.from(ctx).inflate(ViewerResources.Layout.bottom_bar_view, parent, true);
        assertEquals(ViewerResources.Id.seek_page, parent.findViewById(ViewerResources.Id.seek_page).getId());
    }
}
