/*
 * Reads one wallet amount from JSON. A missing or non-numeric "amount" makes the constructor throw
 * NumberFormatException.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Item_SaldoWallet implements Serializable {
    private double Amount;

    public Item_SaldoWallet(JSONObject jsonObject) {
        this.Amount = Double.parseDouble(jsonObject.optString("amount"));
    }

    public double getAmount() {
        return Amount;
    }
}
