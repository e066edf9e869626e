/*
 * Formats timestamps as relative text and defines fixed time spans in milliseconds. Both rely on
 * the platform DateUtils; formatting reads the application context from Application.
 */
package meteor.test.and.grade.internet.connection.speee.tracking;

import android.text.format.DateUtils;

import meteor.test.and.grade.internet.connection.speee.Application;

public final class DateFormatter {

    public static String formatRelative(long timestamp){
        // Times are rounded to at least minutes. Anything older than a week is shown as a date,
        // and relative parts are abbreviated.
        CharSequence relativeTime = DateUtils.getRelativeDateTimeString(
                Application.getAppContext(),
                timestamp, 
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        return relativeTime.toString();
    }

    public enum TimeRange {
        HOUR(DateUtils.HOUR_IN_MILLIS),
        DAY(DateUtils.DAY_IN_MILLIS),
        /**
         * Each constant reads the millis of one declared before it, so the declaration order must
         * stay as is.
         */
        WEEK(DAY.millis * 7),
        MONTH(DAY.millis * 31),
        THREE_MONTHS(MONTH.millis * 3),
        /**
         * MONTH is 31 days, so this is 31 * 12 * 50 = 18600 days, which fits easily in a long.
         */
        ALL_TIME(MONTH.millis * 12 * 50);

        public long millis;

        TimeRange(long millis) {
            this.millis = millis;
        }
    }
}
