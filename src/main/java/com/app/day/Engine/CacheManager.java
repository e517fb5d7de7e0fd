/*
 * Keeps objects in memory by string key, together with the time each was saved, and hands them
 * back only while they are younger than 30 days. saveCachedObject writes both maps together and
 * clearCache resets them together. A key counts as present only if both maps hold it. Expired
 * entries are not removed; they simply read as null.
 */
package com.app.day.Engine;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CacheManager {

    private HashMap<String, Object> cachedObject = null;
    private HashMap<String, Date> dateObject = null;

    public CacheManager() {
        cachedObject = new HashMap<>();
        dateObject = new HashMap<>();
    }

    public Object getCachedObject(String key) {
        if (!cachedObject.containsKey(key))
            return null;

        if (!dateObject.containsKey(key))
            return null;

        // getDateDiff returns the saved time minus now, so a past date gives a negative day count,
        // which is negated below.
        Date d = dateObject.get(key);
        // The stored value is returned only while its age in days stays below 30.
        if(-getDateDiff(d) < 30) {
            return cachedObject.get(key);
        }

        return null;
    }

    public void saveCachedObject(String key, Object obj) throws IOException {
       if (cachedObject.containsKey(key)) {
            cachedObject.remove(key);
            dateObject.remove(key);
       }

       cachedObject.put(key, obj);
       dateObject.put(key, new Date());
    }

    public long getDateDiff(Date date) {
        //1 minute = 60 seconds
        //1 hour = 60 x 60 = 3600
        //1 day = 3600 x 24 = 86400

        Date now = new Date();
        Calendar dNow = Calendar.getInstance();
        Calendar ddate = Calendar.getInstance();

        dNow.setTime(now);
        ddate.setTime(date);

        long milliseconds1 = dNow.getTimeInMillis();
        long milliseconds2 = ddate.getTimeInMillis();
        long diff = milliseconds2 - milliseconds1;

        // Division truncates toward zero: an entry saved 29.9 days ago gives -29, negated to 29,
        // so it is still returned; one saved 30 days ago gives -30 and reads as null.
        return diff / (24 * 60 * 60 * 1000);
    }

    public void clearCache() {
        // Fresh maps replace the old ones, dropping every entry at once.
        cachedObject = new HashMap<>();
        dateObject = new HashMap<>();
    }
}
