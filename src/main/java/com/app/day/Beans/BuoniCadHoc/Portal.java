package com.app.day.Beans.BuoniCadHoc;

import org.json.JSONObject;

public class Portal {
    private String orderDescription;
    /**
     * An absent order_description gives "".
     */
    public Portal(JSONObject jsonObject) {
        orderDescription = jsonObject.optString("order_description");
    }

    public String getOrderDescription() {
        return orderDescription;
    }
}
