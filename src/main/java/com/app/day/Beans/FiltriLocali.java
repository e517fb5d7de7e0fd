/*
 * Filter option read from JSON with a type, a code and a description.
 */
package com.app.day.Beans;

import org.json.JSONObject;

public class FiltriLocali {

    private String type,codice,Descrizione;

    public FiltriLocali(JSONObject jsonObject) {
        this.type = jsonObject.optString("type");
        // An empty or missing "code" falls back to "field": {"code":"","field":"X"} gives codice
        // "X"; if both are absent codice is "".
        if(!jsonObject.optString("code").equals(""))
            this.codice = jsonObject.optString("code");
        else
            this.codice = jsonObject.optString("field");

        this.Descrizione = jsonObject.optString("description");
    }

    public String getType() {
        return type;
    }

    public String getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return Descrizione;
    }


}
