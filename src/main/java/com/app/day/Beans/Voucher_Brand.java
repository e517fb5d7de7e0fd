/*
 * Holds a voucher brand's code, description and two flag values, all copied as strings from JSON.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Voucher_Brand implements Serializable {
    private String Brand_Codice, Brand_Description, Brand_isConsip, Brand_isSolidal;

    public Voucher_Brand(JSONObject oJSONObject) {
        Brand_Codice = oJSONObject.optString("voucher_brand_code");
        Brand_Description = oJSONObject.optString("voucher_brand_description");
        // The is_consip and is_solidal values are kept as the raw strings from the JSON, with no
        // conversion to boolean here.
        Brand_isConsip = oJSONObject.optString("is_consip");
        Brand_isSolidal = oJSONObject.optString("is_solidal");
    }

    public String getBrand_Codice() {
        return Brand_Codice;
    }

    public String getBrand_Description() {
        return Brand_Description;
    }

    public String getBrand_isConsip() {
        return Brand_isConsip;
    }

    public String getBrand_isSolidal() {
        return Brand_isSolidal;
    }
}
