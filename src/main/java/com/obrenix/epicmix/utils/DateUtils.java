/*
 * Parses server timestamps and turns dates into display text, with every formatter pinned to
 * America/Denver rather than the device's zone. getRelativeDisplayDate shows a time as minutes or
 * hours ago when it is earlier than the reference time but after the end of the previous day
 * (23:59:59.999). Any other time is shown as an MM/dd/yyyy date.
 */
package com.obrenix.epicmix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static final SimpleDateFormat NETWORK_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat LONG_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
    public static final SimpleDateFormat MMDDYYYY_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    
    static {
        TimeZone tz = getDefaultTimeZone();
        
        NETWORK_DATE_FORMAT.setTimeZone(tz);
        LONG_DATE_FORMAT.setTimeZone(tz);
        MMDDYYYY_FORMAT.setTimeZone(tz);
    }

    public static TimeZone getDefaultTimeZone() {
        return TimeZone.getTimeZone("America/Denver");
    }
    
    public static Date parseNetworkDate(String dateString) {
        Date date = null;
        
        try {
            date = NETWORK_DATE_FORMAT.parse(dateString);
        } catch (ParseException pe) {
            date = null;
        }
        
        return date;
    }

    public static String getRelativeDisplayDate(Date toDate, Date fromDate) {
        TimeZone tz = getDefaultTimeZone();
        Calendar toCal = Calendar.getInstance();
        toCal.setTimeZone(tz);
        toCal.setTime(toDate);
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTimeZone(tz);
        fromCal.setTime(fromDate);
        Calendar cutoff = Calendar.getInstance();
        cutoff.setTimeZone(tz);
        cutoff.setTime(fromDate);
        cutoff.add(Calendar.DAY_OF_MONTH, -1);
        cutoff.set(Calendar.HOUR_OF_DAY, cutoff.getActualMaximum(Calendar.HOUR_OF_DAY));
        cutoff.set(Calendar.MINUTE, cutoff.getActualMaximum(Calendar.MINUTE));
        cutoff.set(Calendar.SECOND, cutoff.getActualMaximum(Calendar.SECOND));
        cutoff.set(Calendar.MILLISECOND, cutoff.getActualMaximum(Calendar.MILLISECOND));
        String s;
        
        // Times that are not strictly earlier than fromDate (equal or in the future), or that fall
        // on or before the cutoff, get the plain date. For example, with fromDate at 10:00 today,
        // 22:00 yesterday prints as MM/dd/yyyy.
        if (!fromCal.after(toCal) || !toCal.after(cutoff)) {
            s = MMDDYYYY_FORMAT.format(toDate);
        } else {
            Calendar hourCutoff = (Calendar) fromCal.clone();
            hourCutoff.add(Calendar.HOUR_OF_DAY, -1);
            long diff = fromCal.getTimeInMillis() - toCal.getTimeInMillis();
            
            if (toCal.after(hourCutoff)) {
                // diff is a long count of milliseconds, so the integer division already truncates.
                // A 30-second gap gives 0, which is shown as 1 minute, and a 90-second gap also
                // gives 1 minute.
                long minutes = (long) Math.floor(diff / (60 * 1000));
                
                if (0 == minutes) {
                    minutes = 1;
                }
                
                s = "About " + minutes + " " + (minutes == 1 ? "minute" : "minutes") + " ago";
            } else {
                // Reached for gaps of an hour or more within the same day; for example, a
                // 150-minute gap gives "About 2 hours ago".
                long hours = (long) Math.floor(diff / (60 * 60 * 1000));
                s = "About " + hours + " " + (hours == 1 ? "hour" : "hours") + " ago";
            }
        }
        
        return s;
    }
    
    public static String getRelativeDisplayDate(Date toDate) {
        return getRelativeDisplayDate(toDate, new Date());
    }
    
}
