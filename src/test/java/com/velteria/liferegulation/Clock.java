package com.velteria.liferegulation;

import static org.junit.Assert.assertTrue;

import org.junit.rules.ExternalResource;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The app reads the wall clock through Calendar.getInstance(). This rule shifts the default time
 * zone so that the local time of day is a chosen one, and restores the zone after the test.
 */
final class Clock extends ExternalResource {
    private static final long DAY = 24 * 3600_000L;
    private TimeZone saved;

    @Override
    protected void before() {
        saved = TimeZone.getDefault();
    }

    @Override
    protected void after() {
        TimeZone.setDefault(saved);
    }

    /** Makes it now hour:minute local time, and returns today's day of the week. */
    int at(int hour, int minute) {
        long offset = Math.floorMod(hour * 3600_000L + minute * 60_000L - System.currentTimeMillis() % DAY, DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "test"));
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    static void assertNear(long expected, Long actual) {
        assertTrue("expected about " + new Date(expected) + ", got " + (actual == null ? null : new Date(actual)),
                actual != null && Math.abs(expected - actual) < 60_000);
    }

    /** Today (plus days) at hour:minute:00 local time. */
    static long today(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
