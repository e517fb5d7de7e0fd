/*
 * Reads a payment's operation colour, an optional point of sale and two description lines from
 * JSON.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Payment implements Serializable{
    private String OperationColor;
    private Pos POS;
    private String descrizione_1="";
    private String descrizione_2="";

    public Payment(JSONObject jsonObject) {
        this.OperationColor = jsonObject.optString("operation_color");
        // A Pos is built only when a "pos" object exists, so getPOS returns null for payments
        // without one and callers must check for that.
        if (jsonObject.optJSONObject("pos")!=null)      this.POS = new Pos(jsonObject.optJSONObject("pos"));

        // The explicit "" defaults match the field initialisers, so the descriptions are never
        // null.
        this.descrizione_1 = jsonObject.optString("descrizione_1","");
        this.descrizione_2 = jsonObject.optString("descrizione_2","");
    }

    public String getOperationColor() {
        return OperationColor;
    }

    public Pos getPOS() {
        return POS;
    }

    public String getDescrizione_1() {
        return descrizione_1;
    }

    public String getDescrizione_2() {
        return descrizione_2;
    }
}
