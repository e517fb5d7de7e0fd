package com.app.day.Beans;

import org.json.JSONObject;

/**
 * A partner as sent by the partner list (same JSON as PromoBean); its image is the logo.
 */
public class Partner_Bean extends PromoBean {

    public Partner_Bean(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getUrl() {
        return getLogo();
    }
}
