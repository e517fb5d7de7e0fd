package com.app.day.Beans;

/**
 * Vouchers of one face value summed over their expiries: a voucher entry without an expiry date.
 */
public class AggregatedBuono extends Item_SaldoBuonoScadenza {

    public AggregatedBuono(double amount, int quantity, String product) {
        super(amount, quantity, "", product);
    }
}
