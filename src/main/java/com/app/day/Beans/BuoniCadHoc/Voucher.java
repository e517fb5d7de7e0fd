/*
 * Each field is read once in the constructor with org.json's opt methods, so missing keys never
 * throw. Values are kept as sent, with no date or amount parsing.
 */
package com.app.day.Beans.BuoniCadHoc;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The voucher of one cadhoc_list entry. Dates are yyyyMMdd (datetime "yyyyMMdd HHmmss"); absent
 * strings give "" and an absent used gives false.
 */
public class Voucher implements Serializable {
    private String number;
    private String block;
    private String amount;
    private String expiryDate;
    private String datetime;
    private boolean used;

    public Voucher(JSONObject jsonObject) {
        number = jsonObject.optString("number");
        block = jsonObject.optString("block");
        // The amount stays the text sent and is not turned into a number here.
        amount = jsonObject.optString("amount");
        expiryDate = jsonObject.optString("expiry_date");
        datetime = jsonObject.optString("datetime");
        // org.json's optBoolean also takes the string "true", in any case, as true.
        used = jsonObject.optBoolean("used");
    }

    public String getNumber() {
        return number;
    }

    public String getBlock() {
        return block;
    }

    public String getAmount() {
        return amount;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getDatetime() {
        return datetime;
    }

    public boolean getUsed() {
        return used;
    }
}
