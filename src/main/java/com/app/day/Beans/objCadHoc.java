/*
 * Parses a wallet summary from JSON: a wallet total kept as text, plus three lists of
 * objNewCadoHoc entries read from the balance, balance_expiry and wallet_expiry arrays. Each list
 * is created before its array is read, so after construction every list is non-null, and it is
 * simply empty when its array is missing. The getters hand out the live lists, so changes made by
 * callers show up here, and the setters replace a list outright.
 */
package com.app.day.Beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class objCadHoc {

    private ArrayList<objNewCadoHoc> Balance;
    private ArrayList<objNewCadoHoc> BalanceExpiry;
    private ArrayList<objNewCadoHoc> WalletExpiry;
    private String wallerTotale;

    public objCadHoc(JSONObject oJSONObject) {
        this.wallerTotale = oJSONObject.optString("wallet");
        Balance = new ArrayList<objNewCadoHoc>();
        JSONArray jsonBalance = oJSONObject.optJSONArray("balance");
        if(jsonBalance != null) {
            for (int i = 0; i < jsonBalance.length(); i++) {
                JSONObject jsonCBO = jsonBalance.optJSONObject(i);
                // Array elements that are not JSON objects are skipped rather than causing a
                // failure, so the list may be shorter than the array; for example, [{...}, 5,
                // {...}] yields two entries.
                if(jsonCBO != null)
                    Balance.add(new objNewCadoHoc(jsonCBO));
            }
        }
        BalanceExpiry = new ArrayList<objNewCadoHoc>();
        JSONArray jsonBalanceExpiry = oJSONObject.optJSONArray("balance_expiry");
        if(jsonBalanceExpiry != null) {
            for (int i = 0; i < jsonBalanceExpiry.length(); i++) {
                JSONObject jsonCBOE = jsonBalanceExpiry.optJSONObject(i);
                if(jsonCBOE != null)
                    BalanceExpiry.add(new objNewCadoHoc(jsonCBOE));
            }
        }
        WalletExpiry = new ArrayList<objNewCadoHoc>();
        JSONArray jsonWalletExpiry = oJSONObject.optJSONArray("wallet_expiry");
        if(jsonWalletExpiry != null) {
            for (int i = 0; i < jsonWalletExpiry.length(); i++) {
                JSONObject jsonCBWE = jsonWalletExpiry.optJSONObject(i);
                if(jsonCBWE != null)
                    WalletExpiry.add(new objNewCadoHoc(jsonCBWE));
            }
        }
    }

    public ArrayList<objNewCadoHoc> getBalance() {
        return Balance;
    }

    /**
     * A setter can store null, which removes the non-null guarantee the constructor gives.
     */
    public void setBalance(ArrayList<objNewCadoHoc> balance) {
        Balance = balance;
    }

    public ArrayList<objNewCadoHoc> getBalanceExpiry() {
        return BalanceExpiry;
    }

    public void setBalanceExpiry(ArrayList<objNewCadoHoc> balanceExpiry) {
        BalanceExpiry = balanceExpiry;
    }

    public ArrayList<objNewCadoHoc> getWalletExpiry() {
        return WalletExpiry;
    }

    public void setWalletExpiry(ArrayList<objNewCadoHoc> walletExpiry) {
        WalletExpiry = walletExpiry;
    }

    public String getWallerTotale() {
        return wallerTotale;
    }

    public void setWallerTotale(String wallerTotale) {
        this.wallerTotale = wallerTotale;
    }
}
