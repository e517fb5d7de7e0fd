package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Qrcode_Result implements Serializable {
    private Pos POS;
    private PaymentAllowed Payment_Allowed;

    /**
     * Both "pos" and "payment_allowed" must be present. Each nested constructor reads from its
     * object without a null check.
     */
    public Qrcode_Result(JSONObject jsonObject) {
        this.POS = new Pos(jsonObject.optJSONObject("pos"));
        this.Payment_Allowed = new PaymentAllowed(jsonObject.optJSONObject("payment_allowed"));
    }

    public Pos getPOS() {
        return POS;
    }

    public PaymentAllowed getPayment_Allowed() {
        return Payment_Allowed;
    }
}
