package com.app.day.Beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One fixed value of a gift card, an element of GiftCard.giftcard_amounts. The amount stays the
 * raw string sent (a decimal with a dot, e.g. "25.00"); callers parse it.
 */
public class GiftcardAmount implements Serializable {

    @SerializedName("amount")
    @Expose
    private String amount;

    public String getAmount() {
        return amount;
    }
}
