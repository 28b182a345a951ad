/*
 * Turns a millisecond count into an ISO 8601 style duration string, and turns named ranges into
 * start/end millisecond pairs. to8601Period splits the count into fixed units, treating a month as
 * 30 days and a year as 12 of those months. Period is a mutable holder of two epoch-millisecond
 * values with Date views. CommonPeriod computes its Period from a Calendar set to the current time
 * in the default zone each time it is asked, so results change from call to call.
 */
package com.fenlerel.connect.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    /**
     * Splits the count into units by repeated modulo and division: ms, then seconds, minutes,
     * hours, days, months and years. For example, 90061000 gives 1 day, 1 hour, 1 minute, 1 second
     * and 0 ms, so the result is "P1DT1H1M1S". An input of zero produces "PT0S".
     */
    public static String to8601Period(long milliseconds) {
        long ms = milliseconds % 1000;
        milliseconds = milliseconds / 1000;
        long sec = milliseconds % 60;
        milliseconds = milliseconds / 60;
        long min = milliseconds % 60;
        milliseconds = milliseconds / 60;
        long hours = milliseconds % 24;
        milliseconds = milliseconds / 24;
        long days = milliseconds % 30;//totally approximate!
        milliseconds = milliseconds / 30;
        long months = milliseconds % 12;
        milliseconds = milliseconds / 12;
        long years = milliseconds;
        StringBuilder val = new StringBuilder("P");
        if (years != 0) {
            val.append(years);
            val.append('Y');
        }
        if (months != 0) {
            val.append(months);
            val.append('M');
        }
        if (days != 0) {
            val.append(days);
            val.append('D');
        }
        // When a date part was written and hours, minutes and seconds are all zero, the time
        // section is dropped, so 86400000 gives "P1D". Any leftover ms are not printed in this
        // case.
        if (val.length() > 1 && hours == 0 && min == 0 && sec == 0) {
            return val.toString();
        }
        val.append('T');
        if (hours != 0) {
            val.append(hours);
            val.append('H');
        }
        // A length above 2 means something besides "PT" is already present, either date parts or
        // hours. Minutes are then written even when zero, so 3600000 gives "PT1H0M0S".
        if (val.length() > 2 || min != 0) {
            val.append(min);
            val.append('M');
        }
        val.append(sec);
        if (ms != 0) {
            val.append('.');
            val.append(ms);
        }
        val.append('S');
        return val.toString();
    }


    /**
     * Start and end are epoch milliseconds; the Date getters wrap them in new Date objects on each
     * call.
     */
    public static class Period {
        private long start;
        private long end;

        public Period() {
        }

        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getEnd() {
            return end;
        }

        public Date getEndAsDate() {
            return new Date(getEnd());
        }

        public long getStart() {
            return start;
        }

        public Date getStartAsDate() {
            return new Date(getStart());
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public void setStart(long start) {
            this.start = start;
        }
    }

    public static enum CommonPeriod {
        currentMonth("Current month"),
        prevMonth("Previous month"),
        last30Days("Last 30 days"),
        upUntilNow("Up until now"),
        ;

        private String label;

        private CommonPeriod(String label) {
            this.label = label;
        }

        /**
         * Only day and month fields are moved, so start and end keep the current time of day
         * rather than midnight. For example, at 10:00 on the 15th, prevMonth runs from 10:00 on
         * the 1st of the previous month to 10:00 on its last day. The end is reached by stepping
         * back one day from the 1st of this month. The start is then reached by stepping forward
         * one day and back one month.
         */
        public Period getAsPeriod() {
            Calendar cal = Calendar.getInstance();
            Period period;
            switch (this) {
                case currentMonth:
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    long start = cal.getTime().getTime();
                    period = new Period(start, System.currentTimeMillis());
                    return period;
                case prevMonth:
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    long end = cal.getTime().getTime();
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.MONTH, -1);
                    start = cal.getTime().getTime();
                    period = new Period(start, end);
                    return period;
                case last30Days:
                    cal.add(Calendar.DAY_OF_MONTH, -30);
                    period = new Period(cal.getTime().getTime(), System.currentTimeMillis());
                    return period;
                case upUntilNow:
                    period = new Period(0, System.currentTimeMillis());
                    return period;
                // Every constant has a case above, so null comes back only for a constant added
                // without its own case.
                default:
                    return null;
            }
        }

        public String getLabel() {
            return label;
        }
    }
}
