/*
 * Converts a period code and a reference time into a half-open [from, to) millisecond range of
 * local calendar days: 0 today, 1 yesterday, 2 the Monday week, 3 the month, 4 everything, 5 the
 * day of selectedSource.
 */
package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.TimeZone;

final class TimelineRange {
    static long[] range(int period, long now, long selectedSource, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone); calendar.setTimeInMillis(period == 5 ? selectedSource : now);
        calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
        if (period == 4) return new long[]{0, Long.MAX_VALUE};
        if (period == 1) calendar.add(Calendar.DATE, -1);
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so (d+5)%7 gives days since Monday;
        // Wednesday is (4+5)%7, which is 2 days back.
        if (period == 2) calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        if (period == 3) calendar.set(Calendar.DATE, 1);
        long from = calendar.getTimeInMillis();
        if (period == 2) calendar.add(Calendar.DATE, 7); else if (period == 3) calendar.add(Calendar.MONTH, 1); else calendar.add(Calendar.DATE, 1);
        return new long[]{from, calendar.getTimeInMillis()};
    }
}
