/*
 * Holds one wallet top-up: identifiers, description, product, and amount, used and available as
 * strings, plus an expiry parsed into a Date. Instances sort by that expiry date.
 */
package com.app.day.Beans;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RicaricheWallet implements Serializable, Comparable<RicaricheWallet>{


    private String UUID,CODE, Description, Product, Amount , Used , Available;
    private Date Expirydate;

    public RicaricheWallet(JSONObject jsonObject) {
        this.UUID=jsonObject.optString("uuid");
        this.CODE=jsonObject.optString("code");
        // convertDateFormat returns null for a missing or unparsable expiry_date, which leaves
        // this field null.
        this.Expirydate = convertDateFormat(jsonObject.optString("expiry_date"));
        this.Description=jsonObject.optString("description");
        this.Product=jsonObject.optString("product");
        this.Amount=jsonObject.optString("amount");
        // Amount, used and available stay as raw text; nothing here checks that available equals
        // amount minus used.
        this.Used=jsonObject.optString("used");
        this.Available=jsonObject.optString("available");
    }

    public String getUUID() {
        return UUID;
    }

    public String getCODE() {
        return CODE;
    }

    public String getDescription() {
        return Description;
    }

    public Date getExpirydate() {
        return Expirydate;
    }

    public String getAmount() {
        return Amount;
    }

    public String getProduct() {
        return Product;
    }

    public String getUsed() {
        return Used;
    }

    public String getAvailable() {
        return Available;
    }

    /**
     * Parses yyyyMMdd into a Calendar, which keeps the current time if parsing fails.
     */
    public Calendar ConvertStringToDate(String date) {
        Calendar k = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ITALIAN);
        try {
            k.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  k;
    }

    /**
     * Parses a yyyyMMdd string, formats it as yyyy-MM-dd and parses that text back. The result is
     * midnight of the same day in the default time zone. On a ParseException, for example from an
     * empty string, it prints the trace and returns null.
     */
    public Date convertDateFormat(String date) {
        SimpleDateFormat  sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date d = null;
        try {
            d = sdf.parse(date);
            String converted = output.format(d);
            d = output.parse(converted);
        } catch (ParseException e) {
            e.printStackTrace();
            d = null;
        }
        return d;
    }
    /**
     * Date.compareTo on a null expiry throws NullPointerException, so sorting requires every entry
     * to have a parsable expiry_date.
     */
    @Override
    public int compareTo(RicaricheWallet o) {
        return this.getExpirydate().compareTo(o.getExpirydate());
    }

}
