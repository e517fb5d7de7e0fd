package com.app.day.Beans;

import org.json.JSONObject;

/**
 * One entry of the CadHoc balance lists (balance, balance_expiry, wallet_expiry). Amount and
 * quantity are kept as the raw strings; an absent key gives "".
 */
public class objNewCadoHoc {

    private String amount, quantity;

    public objNewCadoHoc(JSONObject jsonObject) {
        this.amount = jsonObject.optString("amount");
        this.quantity = jsonObject.optString("quantity");
    }

    public String getAmount() {
        return amount;
    }

    public String getQuantity() {
        return quantity;
    }
}
