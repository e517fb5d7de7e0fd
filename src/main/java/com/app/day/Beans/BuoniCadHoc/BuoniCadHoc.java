/*
 * Builds a voucher entry from a JSON object with optional voucher, pos and portal sub-objects,
 * each parsed into its own bean only when present, so any of the three getters may return null.
 * Two orderings are offered: the natural order sorts ascending by the voucher's datetime, then
 * expiry date, then number, while compareToBuoniLista sorts descending by expiry date, then block,
 * then number.
 */
package com.app.day.Beans.BuoniCadHoc;

import java.io.Serializable;

import org.json.JSONObject;

public class BuoniCadHoc implements Serializable, Comparable<BuoniCadHoc> {
    private Voucher voucher;
    private Portal portal;
    private Pos pos;

    public BuoniCadHoc(JSONObject jsonObject) {
        JSONObject jsonVoucher = jsonObject.optJSONObject("voucher");
        if(jsonVoucher != null){
            this.voucher = new Voucher(jsonVoucher);
        }
        JSONObject jsonPos = jsonObject.optJSONObject("pos");
        if(jsonPos != null){
            this.pos = new Pos(jsonPos);
        }
        JSONObject jsonPortal = jsonObject.optJSONObject("portal");
        if(jsonPortal != null){
            this.portal = new Portal(jsonPortal);
        }
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public Pos getPos() {
        return pos;
    }

    public Portal getPortal() {
        return portal;
    }

    @Override
    public int compareTo(BuoniCadHoc o) {
        // Each later key is consulted only on a tie; for example, two entries with equal datetime
        // and expiry date are ordered by number alone.
        int ret = this.getVoucher().getDatetime().compareTo(o.getVoucher().getDatetime());
        if (ret == 0)
            ret = this.getVoucher().getExpiryDate().compareTo(o.getVoucher().getExpiryDate());
        if (ret == 0)
            ret = this.getVoucher().getNumber().compareTo(o.getVoucher().getNumber());
        return ret;
    }

    public int compareToBuoniLista(BuoniCadHoc o) {
        int ret = o.getVoucher().getExpiryDate().compareTo(this.getVoucher().getExpiryDate());
        if (ret == 0)
            ret = o.getVoucher().getBlock().compareTo(this.getVoucher().getBlock());
        if (ret == 0)
            ret = o.getVoucher().getNumber().compareTo(this.getVoucher().getNumber());
        return ret;
    }
}
