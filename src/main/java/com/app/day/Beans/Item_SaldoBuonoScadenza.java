/*
 * Holds a balance entry tied to an expiry string and a product, built either from JSON or from
 * separate values. In both constructors the used-units counter starts at zero.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Item_SaldoBuonoScadenza implements Serializable {
    private double Amount;
    private int Quantity;
    String Expiry, Product;
    private int Usati;


    /**
     * Amount and quantity are parsed from optString text, so a missing key gives "" and throws
     * NumberFormatException. Expiry and product simply stay "" when absent.
     */
    public Item_SaldoBuonoScadenza(JSONObject jsonObject) {
        this.Amount = Double.parseDouble(jsonObject.optString("amount"));
        this.Quantity = Integer.parseInt(jsonObject.optString("quantity"));
        this.Expiry = jsonObject.optString("expiry_date");
        this.Product = jsonObject.optString("product");
        this.Usati = 0;
    }

    /**
     * The boxed Double is unboxed on assignment, so passing null throws NullPointerException.
     */
    public Item_SaldoBuonoScadenza(Double Amount, int quantity, String expiry, String product) {
        this.Amount = Amount;
        this.Quantity = quantity;
        this.Expiry = expiry;
        this.Product = product;
        this.Usati = 0;
    }

    public double getAmount() {
        return Amount;
    }

    public int getQuantity() {
        return Quantity;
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
        Usati = usati;
    }

    public void setQuantity(int quantity) {
        Quantity = quantity;
    }

    public void setAmount(double amount) {
        Amount = amount;
    }

    /**
     * Accumulates: the argument is added to Usati, whereas setUsatisingoli replaces the counter
     * outright.
     */
    public void setUsati(int usati) {
        Usati += usati;
    }
}
