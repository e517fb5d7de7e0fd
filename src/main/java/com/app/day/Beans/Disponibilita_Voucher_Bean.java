/*
 * Immutable pair of a time slot and its voucher count, both kept as strings and set only in the
 * constructor.
 */
package com.app.day.Beans;

public class Disponibilita_Voucher_Bean {

    private String Orario;
    private String NumeroVouchers;

    public Disponibilita_Voucher_Bean(String orario, String numeroVouchers) {
        Orario = orario;
        NumeroVouchers = numeroVouchers;
    }

    public String getOrario() {
        return Orario;
    }

    public String getNumeroVouchers() {
        return NumeroVouchers;
    }
}
