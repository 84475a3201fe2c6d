/*
 * Fills the shared User from a server-shaped JSON reply, writes it to disk, blanks its user info,
 * and loads the file back. It expects identity, login and subscription fields to return.
 * User.getInstance() is a single object, so the setUserInfo blanking keeps the assertions from
 * passing on values still in memory.
 */
package com.beldaza.reader.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user as the server sent it is written to disk and read back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void userSavedAndReloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = User.getInstance();
        // Keys are unquoted and strings single-quoted, which org.json's lenient parser accepts.
        // The subscription flags sit under subscription and under subscription.latestOperation.
        user.updateFromJson(new JSONObject("{user:{id:'u-17',email:'ana@example.com',name:'Ana',surname:'Gil',"
                + "paymentData:{adyen:{card:true,expiring:true}},"
                + "subscription:{status:'courtesy',cancelled:true,pendingPayments:false,"
                + "subscriptionEndDateTimestamp:1700000000000,canReadSubscriptionBooksEndDateTimestamp:1800000000000,"
                + "maxSubscriptionBooks:5,latestOperation:{isGift:false,isCoupon:true,fromTrial:true}}}}"));
        user.writeToDisk(context);
        user.setUserInfo(null, null, null, null, null);

        user.loadFromFile(context);

        assertEquals("u-17", user.getId());
        assertEquals("ana@example.com", user.getEmail());
        assertEquals("Gil", user.getSurname());
        assertTrue(user.isLoggedIn());
        assertEquals("courtesy", user.getSubscriptionStatus());
        assertTrue(user.isCancelled() && user.isCoupon() && user.isFromTrial() && user.isExpiring());
        // The two subscription timestamps differ. Expecting the later one tells getCanReadEndDate
        // apart from the subscription end date.
        assertEquals(1800000000000L, user.getCanReadEndDate().getTime());
    }
}
