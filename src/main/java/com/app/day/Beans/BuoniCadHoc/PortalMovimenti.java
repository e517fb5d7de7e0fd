/*
 * Holds one portal record of a movement list that Gson fills rather than hand-written parsing.
 * Each field's @SerializedName gives the JSON key it maps to, and the public no-argument
 * constructor lets Gson create the instance before it sets the fields. The @Expose marks take
 * effect only when the Gson instance is built to exclude unexposed fields.
 */
package com.app.day.Beans.BuoniCadHoc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PortalMovimenti implements Serializable {

    /**
     * The order identifier is kept as text and stays null if the key is missing from the JSON.
     */
    @SerializedName("order_uuid")
    @Expose
    private String orderUuid;
    @SerializedName("order_description")
    @Expose
    private String orderDescription;
    /**
     * Partner description has no counterpart in the JSON-object-based Portal, so this class
     * carries more data than that one.
     */
    @SerializedName("partner_description")
    @Expose
    private String partnerDescription;
    /**
     * As a primitive boolean this defaults to false when the key is absent, so a missing flag
     * reads as false.
     */
    @SerializedName("download_receipt")
    @Expose
    private boolean downloadReceipt;
    /**
     * Separate flag for the cancellation receipt, with the same false default.
     */
    @SerializedName("download_receipt_cancellation")
    @Expose
    private boolean downloadReceiptCancellation;

    /**
     * No args constructor for use in serialization
     *
     */
    public PortalMovimenti() {
    }

    /**
     *
     * @return
     * The orderUuid
     */
    public String getOrderUuid() {
        return orderUuid;
    }

    /**
     *
     * @param orderUuid
     * The order_uuid
     */
    public void setOrderUuid(String orderUuid) {
        this.orderUuid = orderUuid;
    }

    /**
     *
     * @return
     * The orderDescription
     */
    public String getOrderDescription() {
        return orderDescription;
    }

    /**
     *
     * @param orderDescription
     * The order_description
     */
    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
    }

    /**
     *
     * @return
     * The partnerDescription
     */
    public String getPartnerDescription() {
        return partnerDescription;
    }

    /**
     *
     * @param partnerDescription
     * The partner_description
     */
    public void setPartnerDescription(String partnerDescription) {
        this.partnerDescription = partnerDescription;
    }

    /**
     *
     * @return
     * The downloadReceipt
     */
    public boolean getDownloadReceipt() {
        return downloadReceipt;
    }

    /**
     *
     * @param downloadReceipt
     * The download_receipt
     */
    public void setDownloadReceipt(boolean downloadReceipt) {
        this.downloadReceipt = downloadReceipt;
    }

    /**
     *
     * @return
     * The downloadReceiptCancellation
     */
    public boolean getDownloadReceiptCancellation() {
        return downloadReceiptCancellation;
    }

    /**
     *
     * @param downloadReceiptCancellation
     * The download_receipt_cancellation
     */
    public void setDownloadReceiptCancellation(boolean downloadReceiptCancellation) {
        this.downloadReceiptCancellation = downloadReceiptCancellation;
    }

}
