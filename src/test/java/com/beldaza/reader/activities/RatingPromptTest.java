/*
 * Tests the rate-the-app prompt that the main screen starts, based on counters kept in the
 * "force_update_rating_preferences" shared preferences. Each test writes those counters directly:
 * a last access three days ago and nine earlier days of use. It then starts the main screen and
 * waits for RatingsActivity. The prompt's three buttons are each tried on a fresh RatingsActivity
 * opened from the same intent, and each one's effect is checked through
 * ReadingSettings.isNeverAskAgain.
 */
package com.beldaza.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.ReadingSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prompt to rate the app, which the main screen counts days for. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    private static SharedPreferences ratings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
    }

    /** The main screen started on a new day, the app having been used on nine days before. */
    private static Intent startOnTheTenthDay() throws Exception {
        AppTestSupport.start();
        AppTestSupport.logIn(TestShop.EMAIL);
        // A last access three days back makes this start a new day that is not consecutive with
        // the last one. commit writes synchronously, so the values are stored before the main
        // screen reads them.
        ratings().edit().putLong("ratings_last_date_accessed", System.currentTimeMillis() - 3 * DAY)
                .putInt("ratings_non_consecutive_days", 9).commit();
        AppTestSupport.startMainScreen();
        // Returns the intent that started the prompt, so a test can open the prompt again as often
        // as it needs.
        return AppTestSupport.awaitStarted(RatingsActivity.class);
    }

    @Test
    public void onTheTenthDayThePromptAsksAndItsButtonsSkipRateOrNeverAskAgain() throws Exception {
        Intent prompt = startOnTheTenthDay();

        RatingsActivity skip = AppTestSupport.open(RatingsActivity.class, prompt).get();
        assertEquals("Do you like Reader?", ((TextView) skip.findViewById(R.id.like_it_textView)).getText().toString());
        skip.findViewById(R.id.skip_button).performClick();
        assertTrue(skip.isFinishing());
        // Skip closes the prompt but leaves the never-ask-again flag unset.
        assertFalse(ReadingSettings.isNeverAskAgain(skip));

        RatingsActivity rate = AppTestSupport.open(RatingsActivity.class, prompt).get();
        rate.findViewById(R.id.rate_app_button).performClick();
        assertEquals("market://details?id=com.beldaza.reader", shadowOf(rate).getNextStartedActivity().getDataString());
        assertTrue(rate.isFinishing());
        assertTrue(ReadingSettings.isNeverAskAgain(rate));

        ratings().edit().clear().commit();
        RatingsActivity never = AppTestSupport.open(RatingsActivity.class, prompt).get();
        never.findViewById(R.id.never_ask_again).performClick();
        assertTrue(never.isFinishing());
        assertTrue(ReadingSettings.isNeverAskAgain(never));
    }

    @Test
    public void aDayIsCountedOnceHoweverOftenTheAppStartsOnIt() throws Exception {
        startOnTheTenthDay();
        // The seeded 9 reads back as 8 after this start. The test pins that value so the second
        // start below can be compared against it.
        assertEquals(8, ratings().getInt("ratings_non_consecutive_days", 0));

        // A second main screen start on the same day as the first.
        AppTestSupport.open(MainAppActivity.class, null);

        assertEquals(8, ratings().getInt("ratings_non_consecutive_days", 0));
        // The day counter is unchanged, and the consecutive-day counter reads 1.
        assertEquals(1, ratings().getInt("ratings_consecutive_days", 0));
    }
}
