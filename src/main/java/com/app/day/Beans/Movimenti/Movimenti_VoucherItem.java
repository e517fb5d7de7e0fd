/*
 * Holds a voucher amount and count, built either from a JSON object or directly from two values.
 */
package com.app.day.Beans.Movimenti;

import java.io.Serializable;

import org.json.JSONObject;

public class Movimenti_VoucherItem implements Serializable {

    private double Amount;
    private int Quantity;

    /**
     * Used when the movement carries only a voucher count, with the movement's own amount passed
     * in.
     */
    public Movimenti_VoucherItem(double  amount,int quantity)
    {
        this.Amount=amount;
        this.Quantity=quantity;
    }


    /**
     * optDouble gives NaN and optInt gives 0 when their keys are absent.
     */
    public Movimenti_VoucherItem(JSONObject object) {
        this.Amount = object.optDouble("amount");
        this.Quantity = object.optInt("quantity");

    }

    public double getAmount() {
        return Amount;
    }

    public int getQuantity() {
        return Quantity;
    }
}
