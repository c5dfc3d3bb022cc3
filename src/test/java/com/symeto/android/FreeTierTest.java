/*
 * Checks FreeTier's daily allowance of three downloads, which starts again from zero when the
 * stored date is not today, and its 480-pixel cap on video height.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeTierTest extends AppTest {
    @Test
    public void theDaysCountStartsAgainOnANewDate() {
        // A stale date with a used count, so init must reset the count rather than carry the three
        // over.
        app.getSharedPreferences("symeto-quota", 0).edit().putString("date", "2020-01-01").putInt("count", 3).commit();
        FreeTier tier = FreeTier.INSTANCE;
        tier.init(app);
        assertEquals(0, tier.usedToday());
        for (int i = 0; i < 3; i++) assertTrue(tier.tryConsume());
        assertFalse(tier.tryConsume());
        assertEquals(3, tier.usedToday());
        assertEquals(0, tier.remaining());
    }

    @Test
    public void videoIsCappedAt480() {
        FreeTier tier = FreeTier.INSTANCE;
        // Audio has no height, so it gets null, and a video with no height asked for gets the cap.
        assertNull(tier.clampHeight("audio", 720));
        assertEquals(480, (int) tier.clampHeight("mp4", 720));
        assertEquals(360, (int) tier.clampHeight("mp4", 360));
        assertEquals(480, (int) tier.clampHeight("mp4", null));
    }
}
