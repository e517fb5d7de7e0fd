/*
 * Reads only the order description of a portal JSON object; optString keeps the field non-null
 * even when the key is absent.
 */
package com.app.day.Beans.BuoniCadHoc;

import java.io.Serializable;

import org.json.JSONObject;

public class Portal implements Serializable {
    private String orderDescription;
    public Portal(JSONObject jsonObject) {
        orderDescription = jsonObject.optString("order_description");
    }

    public String getOrderDescription() {
        return orderDescription;
    }
}
