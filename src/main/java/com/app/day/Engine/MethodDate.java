/*
 * Static helpers that convert between compact yyyyMMdd date strings and display forms, compute
 * today plus an offset, check expiry and map weekday positions to short labels. Most methods parse
 * with SimpleDateFormat into a Calendar, read its fields and build a string by hand. On a parse
 * failure they return null or the input unchanged. checkDataExpired gets today from
 * getStringDataOdierna in the same yyyyMMdd form, so both sides of its comparison sit at midnight.
 */
package com.app.day.Engine;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MethodDate {

    public static int getYear(){
        Calendar cal1 = Calendar.getInstance();
        return cal1.get(Calendar.YEAR);
    }

    /**
     * Rearranges an 8-character yyyyMMdd value into day, month and year joined by divisore,
     * without checking the digits. Any other length, including empty, returns the fixed
     * placeholder whatever divisore is.
     */
    public static String getDataStringNotifica(String data, String divisore){
        if(data.length() == 8){
            return data.substring(6,8) + divisore +  data.substring(4,6)  + divisore + data.substring(0,4);
        }
        else
            return "0000-00-00";
    }

    /**
     * Calendar months are 0-based, hence the +1. Only the month gets a leading zero, so month
     * index 2 with day 5 ends in -03-5.
     */
    public static String ConvertiGiornoSelezionato(Calendar calendar){
        return calendar.get(Calendar.YEAR) + "-" +  ((calendar.get(Calendar.MONTH) + 1) < 10 ?  ("0"+ (calendar.get(Calendar.MONTH)+1)) : (calendar.get(Calendar.MONTH) + 1))
                + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the long month name in the device locale for a 1-based month number. The fixed year
     * and day only make the string parseable. A non-numeric dateTo throws NumberFormatException
     * from Integer.parseInt before the try.
     */
    public static String ConvertiGiornoSelezionato(String dateTo){
        Calendar calendarEnd = Calendar.getInstance();
        String date = "2019" + "-" +  Integer.parseInt(dateTo) + "-"
                + "1";
        try {
            // The default lenient parser rolls out-of-range months over instead of failing, so 13
            // becomes the first month of the following year.
            calendarEnd.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return calendarEnd.getDisplayName(Calendar.MONTH,Calendar.LONG, Locale.getDefault());
    }

    /**
     * Calendar.add carries across month and year ends, and a negative offset goes back in time.
     */
    public static String getStringDataOdierna(int giorniPiuAggiunti){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, giorniPiuAggiunti);

        // Month and day are each padded to two digits so the result always has the yyyyMMdd shape.
        // For example, month index 0 and day 7 end in 0107.
        return cal.get(Calendar.YEAR) + "" +  ((cal.get(Calendar.MONTH) + 1) > 9 ?  (cal.get(Calendar.MONTH)+1) : ("0" + (cal.get(Calendar.MONTH) + 1))) + "" + (cal.get(Calendar.DAY_OF_MONTH) > 9 ? cal.get(Calendar.DAY_OF_MONTH) : ("0" + cal.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Returns an unpadded day, a slash, a padded month, a line break and then the year. For
     * example, day 4 of month index 8 gives 4/09 above the year. Returns null on a parse failure.
     */
    public static String converisioneDataPerGift(String data) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return (cal.get(Calendar.DAY_OF_MONTH) + "/" + ((cal.get(Calendar.MONTH) + 1) < 10 ?
                ("0" + (cal.get(Calendar.MONTH) + 1))
                : (cal.get(Calendar.MONTH) + 1)) + "\n" + cal.get(Calendar.YEAR));

    }

    /**
     * Pads both day and month, leaves out the year and puts the line break after the slash.
     */
    public static String converisioneDataPerGift2(String data) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        int giornoMese = cal.get(Calendar.DAY_OF_MONTH);
        int mese = cal.get(Calendar.MONTH) + 1;
        return (
                (giornoMese < 10 ? ("0"  + (giornoMese)) : (String.valueOf(giornoMese))) +
                        "/\n" + (mese < 10 ? ("0" + (mese)) : String.valueOf(mese))
                );

    }

    public static String converisioneData(String data) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return (cal.get(Calendar.DAY_OF_MONTH) + "/" + ((cal.get(Calendar.MONTH) + 1) < 10 ?
                ("0" + (cal.get(Calendar.MONTH) + 1))
                : (cal.get(Calendar.MONTH) + 1)) + "/" + cal.get(Calendar.YEAR));
    }

    /**
     * Returns true once today is on or after the expiry day. An empty or unparseable value returns
     * false.
     */
    public static boolean checkDataExpired(String scadenzaCoupon){
        if(scadenzaCoupon.isEmpty())
            return false;

        try {
            Date scadenzaCouponDate = new SimpleDateFormat("yyyyMMdd").parse(scadenzaCoupon);
            // Today is rebuilt from a yyyyMMdd string, so both dates carry midnight and only the
            // day counts. When they are equal, before() is false and the coupon counts as expired.
            Date dataOdiernaDate = new SimpleDateFormat("yyyyMMdd").parse(getStringDataOdierna(0));
            boolean status = dataOdiernaDate.before(scadenzaCouponDate);
            return !status;

        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the day after pDate as yyyyMMdd, so the last day of a month rolls to 01 of the next.
     * On a parse failure the input comes back unchanged, because formattedDate starts as pDate.
     */
    public static String formatDataValidation(String pDate){
        if(pDate.isEmpty())
            return "";

        String formattedDate = pDate;
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyyMMdd");

        Calendar c = Calendar.getInstance();
        try {
            c.setTime(originalFormat.parse(pDate));
            c.add(Calendar.DATE, 1);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH)+1;
            int year = c.get(Calendar.YEAR);
            DecimalFormat df = new DecimalFormat("00");
            formattedDate = String.valueOf(year) + df.format(month)
                    + df.format(day);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Turns yyyyMMdd into dd/MM/yyyy. On any exception the source string is returned as it is.
     */
    public static String formatDateToDisplay(String sourceData){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date d = sdf.parse(sourceData);

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            return formatter.format(d);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return sourceData;
    }

    /**
     * Positions 0 to 6 map in order from LUN to DOM. Any other position returns an empty string.
     */
    public static String getNameOfGiornoSettimanale(int position){
        if(position == 0)
            return "LUN";

        if(position == 1)
            return "MAR";

        if(position == 2)
            return "MER";

        if(position == 3)
            return "GIO";

        if(position == 4)
            return "VEN";

        if(position == 5)
            return "SAB";

        if(position == 6)
            return "DOM";

        return "";
    }
}
