/*
 * Holds one gift-card order as Gson reads it from JSON: each field is filled from the key in its
 * @SerializedName, and @Expose also marks it for a Gson instance set up to honour that annotation.
 * Every value, amounts and dates included, is kept as raw text, and the brand the card belongs to
 * sits in the nested partner object. Besides parsed orders, the int constructor makes list
 * placeholders whose only content is a marker in orderId.
 */
package com.app.day.Beans.GiftCardCadhoc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * There is no no-argument constructor, so Gson creates parsed instances without running the int
 * constructor, and orderId keeps whatever the JSON held.
 */
public class itemGiftBrandDetails implements Serializable {
        @SerializedName("order_id")
        @Expose
        private String  orderId;
        @SerializedName("order_uuid")
        @Expose
        private String  orderUuid;
        @SerializedName("order_row")
        @Expose
        private String  orderRow;
        @SerializedName("order_date")
        @Expose
        private String  orderDate;
        @SerializedName("order_time")
        @Expose
        private String  orderTime;
        @SerializedName("gc_amount")
        @Expose
        private String  gcAmount;
        @SerializedName("gc_code")
        @Expose
        private String  gcCode;
        @SerializedName("gc_expiration_date")
        @Expose
        private String  gcExpirationDate;
        /**
         * Kept as text, so a check for a used card has to compare strings rather than test a
         * boolean.
         */
        @SerializedName("gc_used" )
        @Expose
        private String gcUsed;
        @SerializedName("partner" )
        @Expose
        private itemGiftBrand partner;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    public void setOrderUuid(String orderUuid) {
        this.orderUuid = orderUuid;
    }

    public String getOrderRow() {
        return orderRow;
    }

    public void setOrderRow(String orderRow) {
        this.orderRow = orderRow;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }


    public String getGcAmount() {
        return gcAmount;
    }

    public void setGcAmount(String gcAmount) {
        this.gcAmount = gcAmount;
    }

    public String getGcExpirationDate() {
        return gcExpirationDate;
    }

    public void setGcExpirationDate(String gcExpirationDate) {
        this.gcExpirationDate = gcExpirationDate;
    }

    public String getGcUsed() {
        return gcUsed;
    }

    public void setGcUsed(String gcUsed) {
        this.gcUsed = gcUsed;
    }

    public itemGiftBrand getPartner() {
        return partner;
    }

    public void setPartner(itemGiftBrand partner) {
        this.partner = partner;
    }

    /**
     * Any type other than 0 or 1 leaves every field, orderId included, null.
     */
    public itemGiftBrandDetails (int type ){
        if (type==0) this.orderId="footer";
        if (type==1) this.orderId="loading";
    } // Placeholder item: 0 marks a footer, 1 marks a loading row.

    public String getGcCode() {
        return gcCode;
    }

    public void setGcCode(String gcCode) {
        this.gcCode = gcCode;
    }
}
