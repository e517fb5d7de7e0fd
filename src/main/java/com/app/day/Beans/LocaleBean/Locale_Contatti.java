/*
 * Reads a venue's phone number and website URL from the contact object nested in a JSONObject.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale_Contatti implements Serializable {

    private String Numero;
    private String UrlSitoWeb;
    public Locale_Contatti (JSONObject jsonObject){

        // Without contact both fields stay null; with it, phone and website must both be present,
        // or the chained calls throw NullPointerException.
        if(jsonObject.optJSONObject("contact")!=null){

            this.Numero=jsonObject.optJSONObject("contact").optJSONObject("phone").optString("number");
            this.UrlSitoWeb=jsonObject.optJSONObject("contact").optJSONObject("website").optString("url");

        }
    }
    public String getNumero(){
       return Numero.equals("null")? null : Numero;
    }

    public String getUrlSitoWeb(){
        return UrlSitoWeb.equals("null")? null : UrlSitoWeb;
    }
}
