/*
 * Converts between Joda DateTime, java.util.Date, strings and numeric year, month and day forms,
 * and builds localized labels such as today, yesterday, "n days ago" and elapsed-time phrases from
 * Android string resources. The API timestamp pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' appears in
 * three methods. getDateTimeFromString and convertDateToApiString fix the zone to UTC, while
 * parseDateTimeString formats in the DateTime's own zone. The methods keep no state and do not
 * call each other, except formatDateComparedToToday, which uses getDaysBetween; a Context is taken
 * only to read strings.
 */
package com.welmero.android.utils;

import android.content.Context;

import com.welmero.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtils
{

    /**
     * 3 × 86,400,000 ms per day.
     */
    public static final long THREE_DAYS = 259200000;
    /**
     * 8 × 86,400,000 ms per day.
     */
    public static final long EIGHT_DAYS = 691200000;

    public static String parseDateHuman(Context context, DateTime dateTime)
    {
        // Compares the DateTime's calendar date in its own zone with today's date in the default
        // zone; any other day is rendered with the pattern "d MMM", such as "5 Mar".
        if (dateTime.toLocalDate().equals(new LocalDate()))
        {
            return context.getString(R.string.today);
        }
        else
        {
            return dateTime.toString("d MMM");
        }
    }

    public static String parseDateHumanPlus(Context context, DateTime dateTime)
    {
        if (dateTime.toLocalDate().equals(new LocalDate()))
        {
            return context.getString(R.string.today);
        }
        else
        {
            // Same test as parseDateHuman, but other days get the "on" string and a space in front
            // of the "d MMM" text.
            return context.getString(R.string.on) + " " + dateTime.toString("d MMM");
        }
    }

    public static String parseDateHumanNewLine(DateTime dateTime)
    {
        // Every space becomes a line break, so "5 Mar" turns into "5" above "Mar".
        return dateTime.toString("d MMM").replace(" ", "\n");
    }

    public static String parseDateString(DateTime dateTime)
    {
        return dateTime.toString("yyyy-MM-dd");
    }

    public static DateTime getDateFromDay(int day)
    {
        // Treats day as a count of days since the epoch and returns midnight UTC of that day. The
        // cast to long comes before the multiplication, so large counts do not overflow int. Day 1
        // gives 86,400,000 ms, which is 2 January 1970 UTC.
        return new DateTime((long) day * 24 * 60 * 60 * 1000L);
    }

    public static String getMonthFromDate(DateTime dateTime)
    {
        return dateTime.monthOfYear().getAsText(Locale.getDefault());
    }

    public static String getWeekdayFromDate(DateTime dateTime)
    {
        return dateTime.dayOfWeek().getAsText(Locale.getDefault());
    }

    /**
     * Returns {year, month, day} with months counted 0 to 11, as java.util.Calendar counts them;
     * March gives 2.
     */
    public static int[] getYearMonthDayFromDateFirstMonthIsZero(DateTime dateTime)
    {
        int year = dateTime.getYear();
        int month = dateTime.getMonthOfYear() - 1;
        int day = dateTime.getDayOfMonth();

        return new int[] { year, month, day };
    }

    /**
     * Returns {year, month, day} with months counted 1 to 12; March gives 3.
     */
    public static int[] getYearMonthDayFromDateFirstMonthIsOne(DateTime dateTime)
    {
        int year = dateTime.getYear();
        int month = dateTime.getMonthOfYear();
        int day = dateTime.getDayOfMonth();

        return new int[] { year, month, day };
    }

    /**
     * Takes a zero-based month and pads the month and day to two digits. For example, (5, 2, 1970)
     * gives "1970-03-05". The year is not padded.
     */
    public static String getStringFromDayMonthYearFirstMonthIsZero(int day, int month, int year)
    {
        int monthToUse = month + 1;

        String monthToUseString = String.valueOf(monthToUse);
        if (monthToUseString.length() == 1)
        {
            monthToUseString = "0" + monthToUse;
        }

        String dayToUseString = String.valueOf(day);
        if (dayToUseString.length() == 1)
        {
            dayToUseString = "0" + day;
        }

        return year + "-" + monthToUseString + "-" + dayToUseString;
    }

    /**
     * Expects day/month/year separated by slashes and returns {year, zero-based month, day},
     * whatever the method name's order. For example, "05/03/1970" gives {1970, 2, 5}. Fewer than
     * three parts throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    public static int[] getDayMonthYearFromFacebookStringFirstMonthIsZero(String dateString)
    {
        String[] splittedString = dateString.split("/");

        int year = Integer.valueOf(splittedString[2]);
        int month = Integer.valueOf(splittedString[1]) - 1;
        int day = Integer.valueOf(splittedString[0]);

        return new int[] { year, month, day };
    }

    public static int getDayOfMonthFromDate(DateTime dateTime)
    {
        return dateTime.getDayOfMonth();
    }

    public static String formatDateInterval(Context context, DateTime dateTimeOne, DateTime dateTimeTwo)
    {
        // The absolute value makes the argument order irrelevant.
        long diffMilli = Math.abs(dateTimeOne.getMillis() - dateTimeTwo.getMillis());
        int days;
        int hours;
        int minutes;

        // Anything under one minute.
        if (diffMilli < 60000)
        {
            return context.getString(R.string.justnow);
        }

        // More than ten 365-day years, each 31,536,000,000 ms.
        if (diffMilli > 10 * 31536000000L)
        {
            return context.getString(R.string.never);
        }

        // Splits the difference into whole days, hours and minutes. For example, 90,061,000 ms
        // gives 1 day, 1 hour and 1 minute, and the leftover seconds are dropped.
        days = (int) (diffMilli / 86400000);

        hours = (int) ((diffMilli % 86400000) / 3600000);

        minutes = (int) ((diffMilli % 86400000 % 3600000) / 60000);

        // The ago_before and ago_after strings wrap whatever unit text is appended in between.
        String message = "" + context.getString(R.string.ago_before);

        if (days != 0)
        {
            if (days == 1)
            {
                message += context.getString(R.string.oneday);
            }
            else
            {
                // The count is placed directly before the unit string; any space must come from
                // the resource.
                message += days + context.getString(R.string.days);
            }
        }
        // Hours are only reached when days is 0, and minutes only when hours is also 0, so the
        // message names a single unit. For example, 1 hour 2 minutes yields just the one-hour
        // string, and 90,061,000 ms yields just the one-day string.
        if (days == 0)
        {
            if ((days != 0) && (hours != 0) && (minutes != 0))
            {
                message += ", ";
            }
            else if ((days != 0) && (hours != 0 || minutes != 0))
            {
                message += context.getString(R.string.and);
            }

            if (hours != 0)
            {
                if (hours == 1)
                {
                    message += context.getString(R.string.onehour);
                }
                else
                {
                    message += hours + context.getString(R.string.hours);
                }
            }
            if (hours == 0)
            {
                if ((days != 0) && (hours != 0) && (minutes != 0))
                {
                    message += context.getString(R.string.and);
                }
                else if ((days != 0) && (minutes != 0))
                {
                    message += context.getString(R.string.and);
                }
                else if ((days == 0) && (hours != 0) && (minutes != 0))
                {
                    message += context.getString(R.string.and);
                }

                if (minutes != 0)
                {
                    if (minutes == 1)
                    {
                        message += context.getString(R.string.oneminute);
                    }
                    else
                    {
                        message += minutes + context.getString(R.string.minutes);
                    }
                }
            }
        }

        message += (context.getString(R.string.ago_after));

        return message;
    }

    public static int getDaysBetween(DateTime dateTimeOne, DateTime dateTimeTwo)
    {
        // Whole days from the first to the second; the result is negative when the second is
        // earlier.
        return Days.daysBetween(dateTimeOne, dateTimeTwo).getDays();
    }

    public static String formatDateComparedToToday(Context context, DateTime dateTimeToCompareWithToday)
    {
        // Whole days from the start of today to the start of the given day, so any time yesterday
        // is -1. A negative result is past, a positive one is future, and 0 returns the today
        // string.
        DateTime dateTimeToday = new DateTime().withTimeAtStartOfDay();

        int daysBetweenInt = getDaysBetween(dateTimeToday, dateTimeToCompareWithToday.withTimeAtStartOfDay());

        if (daysBetweenInt < 0)
        {
            if (daysBetweenInt == -1)
            {
                return context.getString(R.string.yesterday);
            }
            else
            {
                // For example, a day three days back gives daysago1 + "3" + daysago2.
                return context.getString(R.string.daysago1) + String.valueOf(Math.abs(daysBetweenInt)) + context.getString(R.string.daysago2);
            }

        }
        else if (daysBetweenInt > 0)
        {
            if (daysBetweenInt == 1)
            {
                return context.getString(R.string.tomorrow);
            }
            else
            {
                // For example, five days ahead gives the "in" string + "5" + the days string.
                return context.getString(R.string.in) + String.valueOf(Math.abs(daysBetweenInt)) + context.getString(R.string.days);
            }
        }

        return context.getString(R.string.today);
    }

    public static DateTime getDateTimeFromString(String timestamp)
    {
        // The text must match exactly, including milliseconds and the literal Z, or Joda throws
        // IllegalArgumentException. The result is in UTC.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();

        return dateTimeFormatter.parseDateTime(timestamp);
    }

    public static String parseDateTimeString(DateTime dateTime)
    {
        // The fields are written in the DateTime's own zone, and the trailing Z is only a literal
        // character.
        return dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public static int getDaysFromDateTime(DateTime dateTime)
    {
        MutableDateTime mutableDateTime = new MutableDateTime();
        // In UTC, where instant 0 falls on that date; west of it, it is still 31 December 1969.
        mutableDateTime.setZone(DateTimeZone.UTC);
        mutableDateTime.setDate(0); //set to epoch date: year 1970, month 1, day 1

        // Dates alone are compared, so the time of day of either side plays no part. The +1 makes
        // the epoch day itself day 1. For example, 2 January 1970 gives 2.
        return Days.daysBetween(mutableDateTime.toDateTime().toLocalDate(), dateTime.toLocalDate()).getDays() + 1;
    }

    /**
     * Below 1,000 m the value is shown in metres, otherwise in kilometres. Both are rounded to
     * whole numbers in the default locale, so 1,499 gives "1 km" and 1,500 gives "2 km".
     */
    public static String convertDistanceToHumanString(double distanceInMeters)
    {
        double displayDistance;
        String suffix;

        if (distanceInMeters < 1000)
        {
            displayDistance = distanceInMeters;
            suffix = " m";
        }
        else
        {
            displayDistance = distanceInMeters / 1000;
            suffix = " km";
        }

        return String.format("%.0f", displayDistance) + suffix;
    }

    public static String convertDateToApiString(Date date)
    {
        // Uses the default locale; the literal 'Z' marks UTC, so the time is written in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }
}
