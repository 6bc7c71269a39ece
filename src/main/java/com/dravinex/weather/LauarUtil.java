package com.dravinex.weather;

import android.content.Context;

/** Chinese lunar calendar. PLACEHOLDER: filled in by the LauarUtil work. */
public class LauarUtil {
    public static long[] calElement(int year, int month, int day) {
        return new long[7];
    }

    public static int monthDays(int lunarYear, int lunarMonth) {
        return 30;
    }

    public static String getchina(Context context, int day) {
        return "";
    }
}
