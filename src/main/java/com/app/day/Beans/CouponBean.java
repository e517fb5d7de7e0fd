/*
 * Coupon record filled from one JSON object, mapping fixed upper-case keys onto eight string
 * fields; the setters allow later changes.
 */
package com.app.day.Beans;

import org.json.JSONObject;

public class CouponBean {




    /**
     * All values, including the start and end dates, stay raw strings; nothing here parses or
     * checks them.
     */
    private String Type,ID_Coupon,DataInizio,DataFine,RifCodiceSconto,UrlPageTo,ImageCouponLogo,ImageCouponDetails;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getID_Coupon() {
        return ID_Coupon;
    }

    public void setID_Coupon(String ID_Coupon) {
        this.ID_Coupon = ID_Coupon;
    }

    public String getDataInizio() {
        return DataInizio;
    }

    public void setDataInizio(String dataInizio) {
        DataInizio = dataInizio;
    }

    public String getDataFine() {
        return DataFine;
    }

    public void setDataFine(String dataFine) {
        DataFine = dataFine;
    }

    public String getRifCodiceSconto() {
        return RifCodiceSconto;
    }

    public void setRifCodiceSconto(String rifCodiceSconto) {
        RifCodiceSconto = rifCodiceSconto;
    }

    public String getUrlPageTo() {
        return UrlPageTo;
    }

    public void setUrlPageTo(String urlPageTo) {
        UrlPageTo = urlPageTo;
    }

    public String getImageCouponLogo() {
        return ImageCouponLogo;
    }

    public void setImageCouponLogo(String imageCouponLogo) {
        ImageCouponLogo = imageCouponLogo;
    }

    public String getImageCouponDetails() {
        return ImageCouponDetails;
    }

    public void setImageCouponDetails(String imageCouponDetails) {
        ImageCouponDetails = imageCouponDetails;
    }

    /**
     * Each field comes from optString, so a missing key gives an empty string, never null; for
     * example an object without "C_URL" leaves getUrlPageTo() returning "".
     */
    public CouponBean(JSONObject object){
        // Most JSON keys differ from the field names: C_ID feeds ID_Coupon, C_DATAINIZIO and
        // C_DATAFINE the dates, C_REFDISCOUNT the discount reference, IMAGE and IMAGE_DET the two
        // images.
        this.Type = object.optString("TYPE");
        this.ID_Coupon = object.optString("C_ID");
        this.DataInizio = object.optString("C_DATAINIZIO");
        this.DataFine = object.optString("C_DATAFINE");
        this.RifCodiceSconto = object.optString("C_REFDISCOUNT");
        this.UrlPageTo = object.optString("C_URL");
        this.ImageCouponLogo = object.optString("IMAGE");
        this.ImageCouponDetails = object.optString("IMAGE_DET");
    }







}
