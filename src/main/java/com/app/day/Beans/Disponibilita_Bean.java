/*
 * Groups the voucher availabilities of one weekday: a day label plus a list of time slot entries.
 */
package com.app.day.Beans;

import java.util.ArrayList;

public class Disponibilita_Bean {

    private String GiornoSettimana;
    private ArrayList<Disponibilita_Voucher_Bean> Vouchers;

    public Disponibilita_Bean(String giornoSettimana) {
        GiornoSettimana = giornoSettimana;
        // The list starts empty and getVouchers returns this same list, so slots added through it
        // land in this bean.
        Vouchers = new ArrayList<>();
    }

    public String getGiornoSettimana() {
        return GiornoSettimana;
    }

    public void setGiornoSettimana(String giornoSettimana) {
        GiornoSettimana = giornoSettimana;
    }

    public ArrayList<Disponibilita_Voucher_Bean> getVouchers() {
        return Vouchers;
    }

    public void setVouchers(ArrayList<Disponibilita_Voucher_Bean> vouchers) {
        Vouchers = vouchers;
    }
}
