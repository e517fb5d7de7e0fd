/*
 * Gift card description mapped by Gson from the JSON names given in the @SerializedName
 * annotations, with @Expose marking every field for a Gson instance that filters on that
 * annotation. Instances order themselves by the numeric value of their position string, highest
 * first, through compareTo and getPosition.
 */
package com.app.day.Beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GiftCard implements Serializable, Comparable<GiftCard> {

    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("short_description")
    @Expose
    private String shortDescription;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("position")
    @Expose
    private String position;
    @SerializedName("logo")
    @Expose
    private String logo;
    @SerializedName("website_text")
    @Expose
    private String websiteText;
    @SerializedName("mobile_text")
    @Expose
    private String mobileText;
    @SerializedName("giftcard_amounts")
    @Expose
    private ArrayList<GiftcardAmount> giftcardAmounts = null;
    @SerializedName("stand_by")
    @Expose
    private boolean standBy;
    @SerializedName("max_giftcard")
    @Expose
    private String maxStandBy;
    /**
     * maxCadHoc and max_diff_payment_purchase are ints and standBy a boolean, so a missing key
     * leaves 0 or false.
     */
    @SerializedName("max_cadhoc")
    @Expose
    private int maxCadHoc;
    @SerializedName("max_diff_payment_purchase")
    @Expose
    private int max_diff_payment_purchase;

    @SerializedName("products_not_allowed")
    @Expose
    private ArrayList<String> productsNotAllowed = null;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        // Parses the string on each call: "12" gives 12, while null or non-numeric text such as ""
        // throws NumberFormatException, which compareTo then passes on.
        return new Integer(position);
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getWebsiteText() {
        return websiteText;
    }

    public void setWebsiteText(String websiteText) {
        this.websiteText = websiteText;
    }

    public String getMobileText() {
        return mobileText;
    }

    public void setMobileText(String mobileText) {
        this.mobileText = mobileText;
    }

    public ArrayList<GiftcardAmount> getGiftcardAmounts() {
        return giftcardAmounts;
    }

    public ArrayList<String> getProductsNotAllowed() {
        return productsNotAllowed;
    }

    public void setProductsNotAllowed(ArrayList<String> productsNotAllowed) {
        this.productsNotAllowed = productsNotAllowed;
    }

    public void setGiftcardAmounts(ArrayList<GiftcardAmount> giftcardAmounts) {
        this.giftcardAmounts = giftcardAmounts;
    }

    public boolean isStandBy() {
        return standBy;
    }

    public void setStandBy(boolean standBy) {
        this.standBy = standBy;
    }

    public String getMaxStandBy() {
        return maxStandBy;
    }

    public void setMaxStandBy(String maxStandBy) {
        this.maxStandBy = maxStandBy;
    }

    public int getMaxCadHoc() {
        return maxCadHoc;
    }

    public void setMaxCadHoc(int maxCadHoc) {
        this.maxCadHoc = maxCadHoc;
    }

    public int getMax_diff_payment_purchase() {
        return max_diff_payment_purchase;
    }

    public void setMax_diff_payment_purchase(int max_diff_payment_purchase) {
        this.max_diff_payment_purchase = max_diff_payment_purchase;
    }

    @Override
    public int compareTo(GiftCard giftCard) {
        // Arguments are swapped so sorting is descending: with this at position "3" and the other
        // at "1", Integer.compare(1, 3) gives -1, so the card at 3 sorts first.
        return Integer.compare(giftCard.getPosition(), this.getPosition());
    }
}
