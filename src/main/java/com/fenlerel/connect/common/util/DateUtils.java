/*
 * Static helpers that shift Dates, format and parse them, cut them to the start of the day, and
 * sort an elapsed time into coarse labels. Two shared SimpleDateFormat fields serve
 * getFullFormatedDate and trimHours. The other methods build their own formatter or Calendar per
 * call. Calendar-based steps follow the default time zone, while addHours and addMilliseconds add
 * fixed millisecond amounts.
 */
package com.fenlerel.connect.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static final long MS_IN_ONE_HOUR = 3600000;
    /**
     * Shared in the same way as FORMAT_EXTENDED, and used by trimHours for both format and parse.
     * Concurrent callers therefore use one SimpleDateFormat instance.
     */
    public static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * not thread safe
     */
    public static final DateFormat FORMAT_EXTENDED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Calendar carries overflow into the month and year, so adding 1 to the 31st of January lands
     * on the 1st of February. Across a daylight-saving change the local time of day is kept.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days); //minus number would decrement the days
        return cal.getTime();
    }

    /**
     * Adds exactly 3,600,000 ms per hour with no calendar rules, so a negative count moves back in
     * time.
     */
    public static Date addHours(Date date, long hours) {
        return new Date(date.getTime() + MS_IN_ONE_HOUR * hours);
    }

    public static Date addMilliseconds(Date date, long milliseconds) {
        return new Date(date.getTime() + milliseconds);
    }

    public static String getFullFormatedDate(Date date) {
        if (date == null) {
            return null;
        }
        return FORMAT_EXTENDED.format(date);
    }

    /**
     * Returns the milliseconds from now until the given time as a decimal string; the value is
     * negative when that time has already passed.
     */
    public static String getLeftMilliseconds(Date timeOfExecution) {
        if (timeOfExecution == null) {
            return null;
        }
        return String.valueOf(timeOfExecution.getTime() - new Date().getTime());
    }

    public static String getNowFormatted() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String s = f.format(new Date());
        return s;
    }

    public static Date getStartOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * A since value of zero or below yields an empty string. Checks run in order on whole-unit
     * counts: 10 days gives week 1, so "1 week - 2 weeks". 25 days gives week 3, so "2 weeks - 1
     * month". 35 days gives month 1, so "1 month - 3 months". 120 days gives month 4, so "> 3
     * months". A since later than now gives a negative diff and "< 1 day".
     */
    public static String getTimeSinceString(long now, long since) {
        if (since > 0) {
            long diff = now - since;
            long days = diff / (24 * 60 * 60 * 1000);
            long week = diff / (7 * 24 * 60 * 60 * 1000);
            long month = diff / (30l * 24 * 60 * 60 * 1000);

            if (diff < (24 * 60 * 60 * 1000))
                return "< 1 day";
            if (days <= 7)
                return "1 day - 1 week";
            if (week >= 1 && week <= 2)
                return "1 week - 2 weeks";
            if (week >= 3 && week < 5)
                return "2 weeks - 1 month";
            if (month >= 1 && month <= 3)
                return "1 month - 3 months";
            return "> 3 months";
        }
        return "";
    }


    /**
     * parse date format: YYYY-MM-DD HH:MM:SS
     */
    public static Date parseIsoDate(String date) {
        // Parses in UTC, not the default zone. On a ParseException the input is logged and null is
        // returned.
        Date ret = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            ret = df.parse(date);
        } catch (ParseException e) {
            UtilLogger.log("failed to parse iso date", e, date);
        }
        return ret;
    }

    /**
     * Formats only the date and parses it back, which yields midnight in the default zone, like
     * getStartOfDay. Because the text comes from FORMAT itself, the parse failure branch is only a
     * wrapper.
     */
    public static Date trimHours(Date date) {
        try {
            String string = FORMAT.format(date);
            return FORMAT.parse(string);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
