package com.privonex.ucturbo;

import java.util.Calendar;
import java.util.TimeZone;

/** Start of the day, Monday-based week or calendar month in a given time zone. */
final class InsightsPeriod {
    /** @param valuePeriod 1 this Monday week, 2 this calendar month, anything else today. */
    static long start(int valuePeriod, long valueNow,TimeZone valueZone) {
        Calendar value=Calendar.getInstance(valueZone); value.setTimeInMillis(valueNow);
        // Midnight in the given zone, not the device zone.
        value.set(Calendar.HOUR_OF_DAY,0); value.set(Calendar.MINUTE,0); value.set(Calendar.SECOND,0); value.set(Calendar.MILLISECOND,0);
        // Days back to Monday: Sunday (1) gives 6, Monday (2) gives 0, Saturday (7) gives 5.
        if(valuePeriod==1) value.add(Calendar.DATE,-((value.get(Calendar.DAY_OF_WEEK)+5)%7));
        if(valuePeriod==2) value.set(Calendar.DATE,1);
        return value.getTimeInMillis();
    }
}
