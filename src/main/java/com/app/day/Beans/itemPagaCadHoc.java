/*
 * Describes a payment voucher item read from JSON, keeping every field as a string, amount and
 * expiry date included, and turns the stored barcode type name into a ZXing BarcodeFormat on
 * request.
 */
package com.app.day.Beans;

import com.google.zxing.BarcodeFormat;

import java.io.Serializable;

import org.json.JSONObject;

public class itemPagaCadHoc implements Serializable {
    private String code,block,number,secretCode,amount,ExpiryDate,BarCodeType;

    public itemPagaCadHoc(JSONObject jsonObject) {
        code = jsonObject.optString("code");
        block = jsonObject.optString("block");
        number = jsonObject.optString("number");
        secretCode = jsonObject.optString("secret_code");
        amount = jsonObject.optString("amount");
        ExpiryDate = jsonObject.optString("expiry_date");
        BarCodeType = jsonObject.optString("barcode_type");
    }

    public String getCode() {
        return code;
    }

    public String getBlock() {
        return block;
    }

    public String getNumber() {
        return number;
    }

    public String getSecretCode() {
        return secretCode;
    }

    public String getAmount() {
        return amount;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public BarcodeFormat getBarCodeType() {
        return enumTypeBarCode(this.BarCodeType);
    }

    public BarcodeFormat enumTypeBarCode(String TypeCode){
        // CODE_128 is the default, and the only name checked, "CODE128", maps to that same format,
        // so "QR" or any other name also yields CODE_128.
        BarcodeFormat ret = BarcodeFormat.CODE_128;
        if(TypeCode.equals("CODE128"))
            ret = BarcodeFormat.CODE_128;
        return ret;
    }
}
