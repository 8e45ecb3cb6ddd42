package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.TimeZone;

/** Billing-cycle arithmetic for the data meter. Pure: the TimeZone is
 *  passed in rather than read from the system. */
final class DataCycle {
    /** The most recent reset instant at or before the given time. The
     *  reset day is clamped to 1..28. */
    static long boundary(long nowMillis, int resetDay, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(nowMillis);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Clamped to 28 so the day exists in every month, e.g. 31 becomes 28.
        c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(28, resetDay)));
        // A reset day still ahead this month means the last reset was a month earlier: on the 10th
        // with reset day 15, the boundary is the 15th of last month.
        if (c.getTimeInMillis() > nowMillis) c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }

    static long delta(long before, long after) {
        // A negative start or a counter that went backwards gives 0 instead of a negative delta.
        return before < 0 || after < before ? 0 : after - before;
    }

    static long add(long a, long b) {
        // Saturates at Long.MAX_VALUE instead of wrapping.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    static String bucket(String stored, String active) {
        // A null or differing stored value yields "unknown".
        return stored == null || !stored.equals(active) ? "unknown" : active;
    }
}
