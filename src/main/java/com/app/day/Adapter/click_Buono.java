/*
 * Callback contract through which voucher and gift-card selection code reports ticked items and
 * running totals to its host. It also asks the host for the selected, voucher and wallet amounts.
 * It only declares methods, so any rules on totals or call order are left to the implementers.
 */
package com.app.day.Adapter;

import com.app.day.Beans.GiftcardAmount;
import com.app.day.Beans.Item_SaldoBuono;

import java.util.ArrayList;

public interface click_Buono {

    public double findImportSelected();

    public double findImportBuoni();

    public double findImportWallet();

    public void UpdateTotale(double importortotalegiftcard, boolean selectedCheckBoxGift);

    public void UpdateTotaleBuoni(double importortotalegiftcard, boolean selectedCheckBoxGift);

    public void UpdateTotaleGift(double importortotalegiftcard, boolean selectedCheckBoxGift);

    public void UpdateArrayBuoni(Item_SaldoBuono item, boolean selectedCheckbox);

    public void UpdateArrayBuoniGift(GiftcardAmount item, boolean selectedCheckbox);

    public boolean verifyTotaleBuoni(double importortotalegiftcard, boolean selectedCheckBoxGift);

    void calculateBuoni(ArrayList<Item_SaldoBuono> getlistBuoni, Double fl);
    void calculateBuoniGift(double fl);
}
