package com.quavilor.padifyreader.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Basic helper methods for all things date related.
 */
public class DateHelpers
{
    /**
     * Calculate the next update time: a random time of day within the given hours, one day ahead.
     *
     * @param timeFrom Starting hour.
     * @param timeTo Finishing hour (exclusive).
     * @return Date.
     */
    public static Date getNextUpdateTime (int timeFrom, int timeTo)
    {
        // Create a Calendar to calculate the hour and minute.
        Calendar nextDate = Calendar.getInstance();
        // The hour falls in [timeFrom, timeTo), so 9 and 17 give 9 to 16. timeTo must exceed
        // timeFrom, or nextInt throws.
        nextDate.set(Calendar.HOUR_OF_DAY, getRandomValue(timeFrom, timeTo));
        // Minutes and seconds fall in 0 to 59. Milliseconds keep the current value.
        nextDate.set(Calendar.MINUTE, getRandomValue(0, 60));
        nextDate.set(Calendar.SECOND, getRandomValue(0, 60));

        // Advance one day.
        nextDate.add(Calendar.DAY_OF_MONTH, 1);

        // Return the time.
        return nextDate.getTime();
    }

    /**
     * Generate a random value with a minimum and a maximum.
     *
     * @param min Inclusive minimum.
     * @param max Exclusive maximum.
     * @return A random value in [min, max).
     */
    private static int getRandomValue (int min, int max)
    {
        Random random = new Random();

        // A non-positive range (max <= min) makes nextInt throw IllegalArgumentException.
        return (random.nextInt(max - min) + min);
    }

    /**
     * Return a Date from an input String.
     *
     * Date Format "Tue, 19 Aug 2014 13:14:13"
     *
     * @param date The date string.
     * @return The parsed Date, or null if it cannot be parsed.
     */
    public static Date getDateFromString (String date)
    {
        Date result = null;
        try
        {
            // Locale.ENGLISH keeps "Tue" and "Aug" parseable on devices set to other languages. A
            // new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
            // A null or malformed string throws here and falls through to the null result.
            result = sdf.parse(date);
        }
        catch (Exception e)
        {
            // If anything goes wrong just return NULL.
        }
        return result;
    }
}
