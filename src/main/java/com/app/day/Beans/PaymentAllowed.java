/*
 * Parses a payment authorisation response into a transaction id, an operation code, a flag and a
 * list of balance entries. Each balance element becomes an Item_SaldoBuono.
 */
package com.app.day.Beans;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class PaymentAllowed implements Serializable {
    private String Id_Transaction, OperationCode;
    private boolean PaymentAllowed;
    private ArrayList<Item_SaldoBuono> Balance;

    public PaymentAllowed(JSONObject jsonObject) {
        this.Id_Transaction = jsonObject.optString("id_transaction");
        this.OperationCode = jsonObject.optString("operation_code");
        // The flag exposed by isPaymentAllowed is read from "authorization_code_required";
        // optBoolean gives false when the key is absent.
        this.PaymentAllowed = jsonObject.optBoolean("authorization_code_required");
        this.Balance = new ArrayList<>();
        // The "balance" array must be present: optJSONArray returns null otherwise, and length()
        // then throws NullPointerException. The array is looked up again on every pass.
        for (int i = 0; i < jsonObject.optJSONArray("balance").length(); i++) {
            this.Balance.add(new Item_SaldoBuono(jsonObject.optJSONArray("balance").optJSONObject(i)));
        }
    }

    public String getId_Transaction() {
        return Id_Transaction;
    }

    public String getOperationCode() {
        return OperationCode;
    }

    /**
     * Returns the live list, so changes made by callers are seen by this object.
     */
    public ArrayList<Item_SaldoBuono> getBalance() {
        return Balance;
    }

    public boolean isPaymentAllowed() {
        return PaymentAllowed;
    }

    public void setPaymentAllowed(boolean paymentAllowed) {
        PaymentAllowed = paymentAllowed;
    }
}
