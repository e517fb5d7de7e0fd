/*
 * Describes one reload entry by its type and its quantity and used counts.
 */
package com.app.day.Beans.BuoniCadHoc;

import java.io.Serializable;

import org.json.JSONObject;

public class RicaricheVoucher implements Serializable {
    private String Type;
    private int Quantity, Used;

    public RicaricheVoucher(JSONObject oJSONObject) {
        Type = oJSONObject.optString("type");
        // Counts arrive as strings and are parsed immediately, so a missing or non-numeric
        // quantity or used value makes the constructor throw NumberFormatException.
        Quantity = Integer.parseInt(oJSONObject.optString("quantity"));
        Used = Integer.parseInt(oJSONObject.optString("used"));
    }

    public String getType() {
        return Type;
    }

    public int getQuantity() {
        return Quantity;
    }

    public int getUsed() {
        return Used;
    }

}
