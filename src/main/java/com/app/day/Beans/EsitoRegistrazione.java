/*
 * Read-only result of a registration call, taken from the "esito" and "description" JSON members;
 * a missing member becomes an empty string.
 */
package com.app.day.Beans;

import org.json.JSONObject;

public class EsitoRegistrazione {

    private String Esito;
    private String Description;

    public EsitoRegistrazione(JSONObject jsonObject){
        this.Esito = jsonObject.optString("esito");
        this.Description = jsonObject.optString("description");
    }

    public String getEsito() {
        return Esito;
    }

    public String getDescription() {
        return Description;
    }
}
