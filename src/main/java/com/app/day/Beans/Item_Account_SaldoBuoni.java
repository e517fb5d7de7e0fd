/*
 * Voucher balance summary for one account, read from JSON: a type label, a premium flag, a wallet
 * total and three lists of balance entries, each entry built by its own item class from one
 * element of a JSON array.
 */
package com.app.day.Beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Item_Account_SaldoBuoni {
    /**
     * Struttura formale dell'account
     */
    private String TipologiaBuono;
    private Boolean EnablePremium;
    private Double totalWallet;
    private  ArrayList<Item_SaldoBuono> ArrayBuoni; // buoni pasto no scadenza
    private ArrayList<Item_SaldoBuonoScadenza> ArrayBuoniScadenza; // buoni pasto  scadenza
    private ArrayList<Item_SaldoWalletScadenza> ArrayWalletScadenza;

    public Item_Account_SaldoBuoni(JSONObject jsonObject){
        this.TipologiaBuono = jsonObject.optString("type");
        // optBoolean gives false when "enable_premium" is missing or not a boolean-like value.
        this.EnablePremium = jsonObject.optBoolean("enable_premium");
        JSONArray arrayBuoni = jsonObject.optJSONArray("balance");
        // Each list is created before its array is read, so a missing "balance", "balance_expiry"
        // or "wallet_expiry" key leaves an empty list, never null.
        this.ArrayBuoni = new ArrayList<>();
        if(arrayBuoni != null) {
            // optJSONObject(i) gives null for an element that is not an object, and that null
            // reaches the entry constructor.
            for(int i=0; i<arrayBuoni.length(); i++)
                ArrayBuoni.add(new Item_SaldoBuono(arrayBuoni.optJSONObject(i)));
        }
        // optDouble returns NaN, not zero, when "wallet" is missing or not numeric, so
        // getTotalWallet then yields a boxed NaN.
        totalWallet = jsonObject.optDouble("wallet");

        JSONArray arrayBuoniScadenza = jsonObject.optJSONArray("balance_expiry");
        this.ArrayBuoniScadenza = new ArrayList<>();
        if(arrayBuoniScadenza != null) {
            for(int i=0; i<arrayBuoniScadenza.length(); i++)
                ArrayBuoniScadenza.add(new Item_SaldoBuonoScadenza(arrayBuoniScadenza.optJSONObject(i)));
        }
        JSONArray arrayWalletScadenza = jsonObject.optJSONArray("wallet_expiry");
        this.ArrayWalletScadenza = new ArrayList<>();
        if(arrayWalletScadenza != null) {
            for(int i=0; i<arrayWalletScadenza.length(); i++)
                ArrayWalletScadenza.add(new Item_SaldoWalletScadenza(arrayWalletScadenza.optJSONObject(i)));
        }
    }

    public String getTipologiaBuono() {
        return TipologiaBuono;
    }

    public Boolean getEnablePremium() {
        return EnablePremium;
    }

    public ArrayList<Item_SaldoBuono> getArrayBuoni() {
        return ArrayBuoni;
    }

    public ArrayList<Item_SaldoBuonoScadenza> getArrayBuoniScadenza() {
        return ArrayBuoniScadenza;
    }

    public ArrayList<Item_SaldoWalletScadenza> getArrayWalletScadenza() {
        return ArrayWalletScadenza;
    }

    public Double getTotalWallet() {
        return totalWallet;
    }
}
