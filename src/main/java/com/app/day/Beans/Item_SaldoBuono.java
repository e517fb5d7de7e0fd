/*
 * Holds one balance entry read from JSON: an amount, a quantity and a counter of used units that
 * callers change through the setters. The copy constructor gives a caller a separate instance
 * whose counter can move without touching the source's counter.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Item_SaldoBuono implements Serializable {

    private double Amount;
    private int Quantity;
    private int Usati;

    /**
     * optString gives "" for a missing key, so a missing or non-numeric amount or quantity makes
     * the parse throw NumberFormatException. The used counter always starts at zero.
     */
    public Item_SaldoBuono(JSONObject jsonObject) {
        this.Amount = Double.parseDouble(jsonObject.optString("amount"));
        this.Quantity = Integer.parseInt(jsonObject.optString("quantity"));
        this.Usati =0;
    }

    public Item_SaldoBuono(Item_SaldoBuono old) {
        this.Amount = old.getAmount();
        this.Quantity = old.getQuantity();
        this.Usati = old.getUsati();
    }

    public double getAmount() {
        return Amount;
    }

    public int getQuantity() {
        return Quantity;
    }

    public int getUsati() {
        return Usati;
    }

    public void setUsatisingoli(int usati) {
        Usati=usati;
    }

    public void setAmount(double amount) {
        Amount = amount;
    }

    public void setQuantity(int quantity) {
        Quantity = quantity;
    }

    /**
     * Adds to the counter instead of replacing it: with Usati at 2, setUsati(3) leaves 5.
     * setUsatisingoli and setUsatiZero overwrite the counter instead.
     */
    public void setUsati(int usati) {
        Usati += usati;
    }
    /**
     * Subtracts from the counter with no lower bound: with Usati at 1, setUsatiMeno(3) leaves -2.
     */
    public void setUsatiMeno(int usati) {
        Usati -= usati;
    }
    public void setUsatiZero(int usati) {
        Usati =usati;
    }
}
