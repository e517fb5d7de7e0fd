/*
 * Holds one order row filled by Gson. Every field except partner is kept as the raw JSON string,
 * with no conversion. Absent keys leave fields null.
 */
package com.app.day.Beans.GiftCardCadhoc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One gift-card order (order_list): its totals and partner. order_total_amount may use "," or ".".
 */
public class itemGiftDate implements Serializable {
    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("order_uuid")
    @Expose
    private String orderUuid;
    @SerializedName("order_date")
    @Expose
    private String orderDate;
    /**
     * Engine.formatStringForDouble can read either form: "12,50" and "12.50" both give 12.5.
     */
    @SerializedName("order_total_amount")
    @Expose
    private String orderTotalAmount;
    @SerializedName("order_total_quantity")
    @Expose
    private String orderTotalQuantity;
    /**
     * Parsed as a nested itemGiftBrand object, and null when the key is absent.
     */
    @SerializedName("partner")
    @Expose
    private itemGiftBrand partner;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getOrderTotalAmount() {
        return orderTotalAmount;
    }

    public String getOrderTotalQuantity() {
        return orderTotalQuantity;
    }

    public itemGiftBrand getPartner() {
        return partner;
    }
}
