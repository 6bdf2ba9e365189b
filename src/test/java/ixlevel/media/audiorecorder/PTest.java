package ixlevel.media.audiorecorder;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trial, premium and rating rules. */
@RunWith(RobolectricTestRunner.class)
public class PTest {
    private static final long HOUR = 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Moves the trial start back, as if that much time had passed since the first use. */
    private void startedAgo(long millis) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("premium_trial_start_millis", System.currentTimeMillis() - millis).commit();
    }

    @Test
    public void trialCountsDownThenOnlyPremiumAllowsPro() {
        assertEquals(72, P.getTrialLeftHours(context));
        assertTrue(P.ifAllowPro(context));
        assertTrue(P.ifShowAds(context));

        startedAgo(5 * HOUR + 1);
        assertEquals(67, P.getTrialLeftHours(context));
        assertFalse(P.ifPremiumTrialExpired(context));

        startedAgo(72 * HOUR);
        assertEquals(0, P.getTrialLeftHours(context));
        assertTrue(P.ifPremiumTrialExpired(context));
        assertFalse(P.ifAllowPro(context));
        assertTrue(P.ifShowPremiumDrawerItem(context));

        P.setPremiumStatus(context, true);
        assertTrue(P.ifAllowPro(context));
        assertFalse(P.ifShowAds(context));
        assertFalse(P.ifShowProMark(context));
        assertFalse(P.ifShowPremiumDrawerItem(context));
        assertFalse(P.ifShowPremiumReminder(context));
    }

    @Test
    public void asksForRateAfterRecordingsUntilAsked() {
        P.incrementRecordingCount(context);
        P.incrementRecordingCount(context);
        assertFalse(P.ifAskForRate(context));
        P.incrementRecordingCount(context);
        assertTrue(P.ifAskForRate(context));
        P.setIfAskedForRate(context, true);
        assertFalse(P.ifAskForRate(context));
    }
}
