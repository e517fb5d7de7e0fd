/*
 * Holds one top-up: identifiers, description, amount and currency as strings, start and expiry
 * dates as Calendar values, several status and move strings, and a list of RicaricheVoucher. The
 * constructor accepts "vouchers" either as an array or as a single object and turns both into the
 * same list. Instances sort by start date, so Collections.sort puts the earliest start first.
 */
package com.app.day.Beans;

import com.app.day.Beans.BuoniCadHoc.RicaricheVoucher;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ricariche implements Serializable, Comparable<Ricariche> {

    private String UUID,CODE,Description,Amount,Currency,
                    renew_status, move_to_cloud, new_validity,move_to_card,move_to_card_warning;
    private Calendar Expirydate,StartDate;
    private ArrayList<RicaricheVoucher> ArrayVoucher;

    public Ricariche(JSONObject jsonObject) {
        this.UUID=jsonObject.optString("uuid");
        this.CODE=jsonObject.optString("code");
        this.Description=jsonObject.optString("description");
        // Both dates go through ConvertStringToDate, so an absent or malformed date ends up as the
        // current time rather than null.
        this.Expirydate = ConvertStringToDate(jsonObject.optString("expiry_date"));
        this.StartDate = ConvertStringToDate(jsonObject.optString("start_date"));
        this.Amount=jsonObject.optString("amount");
        this.Currency=jsonObject.optString("currency");
        this.renew_status=jsonObject.optString("renew_status");
        this.move_to_cloud=jsonObject.optString("move_to_cloud");
        this.new_validity=jsonObject.optString("new_validity");
        this.move_to_card=jsonObject.optString("move_to_card");
        this.move_to_card_warning=jsonObject.optString("move_to_card_warning");
        this.ArrayVoucher= new ArrayList<>();
        // A single object under "vouchers" is wrapped in a one-element JSONArray so the same loop
        // can build it. That loop then runs exactly once.
        if (jsonObject.optJSONArray("vouchers")==null && jsonObject.optJSONObject("vouchers")!=null){
            JSONArray jsonArray=new JSONArray();
            jsonArray.put(jsonObject.optJSONObject("vouchers"));
            for (int i = 0; i < jsonArray.length(); i++) {
                this.ArrayVoucher.add(new RicaricheVoucher(jsonArray.optJSONObject(i)));
            }
        }else {

            // This branch runs when "vouchers" is an array, but also when the key is absent or
            // holds neither type. In those last cases optJSONArray returns null and length()
            // throws NullPointerException, so the key must be present.
            for (int i = 0; i < jsonObject.optJSONArray("vouchers").length(); i++) {
                this.ArrayVoucher.add(new RicaricheVoucher(jsonObject.optJSONArray("vouchers").optJSONObject(i)));
            }
        }
    }

    public String getUUID() {
        return UUID;
    }

    public String getCODE() {
        return CODE;
    }

    public String getDescription() {
        return Description;
    }

    public Calendar getExpirydate() {
        return Expirydate;
    }

    public Calendar getStartDate() {
        return StartDate;
    }

    public String getAmount() {
        return Amount;
    }

    public String getCurrency() {
        return Currency;
    }

    /**
     * Substitutes "0" only when the field is null; an absent key was stored by optString as "" and
     * is returned as such.
     */
    public String getValidity() {
            return this.new_validity == null ? "0" : this.new_validity;
    }

    public String getMove_to_card() {
        return move_to_card;
    }
    public void setMove_to_card(String move_to_card) { this.move_to_card = move_to_card; }

    public String getMove_to_card_warning() {
        return move_to_card_warning;
    }
    public void setMove_to_card_warning(String move_to_card_warning) { this.move_to_card_warning = move_to_card_warning; }

    public ArrayList<RicaricheVoucher> getArrayVoucher() {
        return ArrayVoucher;
    }

    /**
     * Parses an eight-digit yyyyMMdd string into a fresh Calendar. On ParseException, for example
     * from the empty string a missing key produces, the trace is printed and the Calendar keeps
     * the current time. The method therefore never returns null.
     */
    public Calendar ConvertStringToDate(String date) {
        Calendar k = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ITALIAN);
        try {
            k.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return k;
    }

    public String getRenew_status() {
        return renew_status;
    }

    public String getMove_to_cloud() {
        return move_to_cloud;
    }
    public void setMove_to_cloud(String move_to_cloud) { this.move_to_cloud = move_to_cloud; }

    /**
     * Orders by the instant each Calendar holds. A start date that failed to parse carries its
     * construction time and so sorts near the present.
     */
    @Override
    public int compareTo(Ricariche o) {
        return this.getStartDate().compareTo(o.getStartDate());
    }

}
