/*
 * Checks MethodDate's expiry test against days relative to today and its next-day computation
 * across month and year ends.
 */
package com.app.day.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** The date rules that coupon expiry and voucher validity rest on. */
public class MethodDateTest {

    /**
     * Builds a yyyyMMdd date offset days from today in the default time zone, the format
     * MethodDate reads.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    @Test
    public void couponCountsAsExpiredFromItsExpiryDayOn() {
        assertTrue(MethodDate.checkDataExpired(day(-1)));
        // The expiry day itself already counts as expired.
        assertTrue(MethodDate.checkDataExpired(day(0)));
        assertFalse(MethodDate.checkDataExpired(day(1)));
        // An empty date is treated as not expired rather than failing.
        assertFalse(MethodDate.checkDataExpired(""));
    }

    @Test
    public void validityIsTheDayAfterAndRollsOverTheYear() {
        assertEquals("20250101", MethodDate.formatDataValidation("20241231"));
        // Leap day rolls into the first of March.
        assertEquals("20240301", MethodDate.formatDataValidation("20240229"));
        // Empty input gives empty output.
        assertEquals("", MethodDate.formatDataValidation(""));
    }
}
