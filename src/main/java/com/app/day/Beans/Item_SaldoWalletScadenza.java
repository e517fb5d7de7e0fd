/*
 * Holds a wallet amount tied to a product and an expiry string, built from JSON or from separate
 * values. Its used-units counter starts at zero either way.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Item_SaldoWalletScadenza implements Serializable{

    private double Amount;
    String Product, Expiry;
    private int Usati;

    /**
     * Only the amount is parsed, so only a missing or non-numeric "amount" throws. An absent
     * expiry_date or product becomes an empty string.
     */
    public Item_SaldoWalletScadenza(JSONObject jsonObject) {
        this.Amount = Double.parseDouble(jsonObject.optString("amount"));
        this.Expiry = jsonObject.optString("expiry_date");
        this.Product = jsonObject.optString("product");
        this.Usati = 0;
    }

    public Item_SaldoWalletScadenza(double amount, String expiry, String product) {
        this.Amount = amount;
        this.Expiry = expiry;
        this.Product = product;
        this.Usati = 0;
    }

    public double getAmount() {
        return Amount;
    }

    public String getExpiry() {
        return Expiry;
    }

    public String getProduct() {
        return Product;
    }

    public int getUsati() {
        return Usati;
    }

    public void setUsatisingoli(int usati) {
        Usati=usati;
    }

    /**
     * Adds the argument to the counter; setUsatisingoli overwrites it instead.
     */
    public void setUsati(int usati) {
        Usati +=usati;
    }

    public void setAmount(double amount) {
        Amount = amount;
    }
}
