/*
 * Checks LauarUtil.calElement against known lunar dates, including a leap month and a 29-day
 * twelfth month, and checks getchina's day names.
 */
package com.dravinex.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauarUtilTest {

    /** {lunar year, month, day, leap} of a Gregorian date. */
    private static long[] lunar(int year, int month, int day) {
        long[] l = LauarUtil.calElement(year, month, day);
        // Slots 3 to 5 are dropped because calElement leaves them 0.
        return new long[] {l[0], l[1], l[2], l[6]};
    }

    @Test
    public void knownDates() {
        Context c = RuntimeEnvironment.getApplication();
        assertArrayEquals(new long[] {2024, 1, 1, 0}, lunar(2024, 2, 10));
        assertEquals("初一", LauarUtil.getchina(c, 1));
        // the leap second month of 2023
        assertArrayEquals(new long[] {2023, 2, 1, 1}, lunar(2023, 3, 22));
        // the last day of 2024's twelfth month, which has 29 days
        assertArrayEquals(new long[] {2024, 12, 29, 0}, lunar(2025, 1, 28));
        // monthDays gives 29 or 30 from a size bit, and these two checks pin both outcomes.
        assertEquals(29, LauarUtil.monthDays(2024, 12));
        assertEquals(30, LauarUtil.monthDays(2024, 11));
        assertEquals("廿九", LauarUtil.getchina(c, 29));
        assertArrayEquals(new long[] {2026, 8, 15, 0}, lunar(2026, 9, 25));
        assertEquals("十五", LauarUtil.getchina(c, 15));
        // Day 10 takes the general branch, pre[0] plus str[9]. Days 20 and 30 take the day > 10
        // multiple-of-ten branch, str[1] or str[2] plus str[9].
        assertEquals("初十", LauarUtil.getchina(c, 10));
        assertEquals("二十", LauarUtil.getchina(c, 20));
        assertEquals("三十", LauarUtil.getchina(c, 30));
    }
}
