/*
 * Counts downloads per day in the "symeto-quota" preferences, next to the date they belong to, so
 * a new date reads as zero without any reset. init must run first, since getPrefs throws until the
 * application context is stored. tryConsume checks and increments under the object's lock, and
 * clampHeight caps video height separately.
 */
package com.symeto.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

import kotlin.jvm.internal.Intrinsics;

/**
 * Free-tier quota, enforced on-device: a daily download count kept in
 * SharedPreferences, plus a height cap for video.
 */
public final class FreeTier {

    public static final FreeTier INSTANCE;
    public static final int DAILY_LIMIT = 3;
    public static final int MAX_HEIGHT = 480;
    private static Context app;

    private final SharedPreferences getPrefs() {
        Context context = app;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("app");
            throw null;
        }
        return context.getSharedPreferences("symeto-quota", 0);
    }

    private FreeTier() {
    }

    static {
        FreeTier freeTier = new FreeTier();
        INSTANCE = freeTier;
    }

    public final void init(Context context) {
        if (app == null) {
            Context applicationContext = context.getApplicationContext();
            app = applicationContext;
        }
    }

    private final String today() {
        String string = LocalDate.now().toString();
        return string;
    }

    public final synchronized int usedToday() {
        SharedPreferences prefs = getPrefs();
        // A stored date other than today's, or none, means nothing used today. The old count stays
        // stored until tryConsume overwrites both keys.
        return Intrinsics.areEqual(prefs.getString("date", null), today()) ? prefs.getInt("count", 0) : 0;
    }

    public final int remaining() {
        // Example: 1 used leaves 2; 3 or more used gives 0, never a negative.
        int left = 3 - usedToday();
        return left < 0 ? 0 : left;
    }

    public final Integer clampHeight(String kind, Integer height) {
        // Audio gets null. Video that is null or above 480 becomes 480, so 720 gives 480 while 360
        // stays 360.
        return kind.equals("audio") ? null : Integer.valueOf((height == null || height.intValue() > 480) ? 480 : height.intValue());
    }

    public final boolean tryConsume() {
        FreeTier freeTier = this;
        synchronized (freeTier) {
            int used = usedToday();
            if (used < 3) {
                freeTier.getPrefs().edit().putString("date", freeTier.today()).putInt("count", used + 1).commit();
                return true;
            }
            return false;
        }
    }
}
