/*
 * Account model built either empty from a type code or from a JSON object. For type "E" it holds
 * customer data; for any other type it holds the allowed voucher brands parsed from a
 * pipe-separated string. Flag strings such as full_online are kept raw and turned into booleans by
 * the getIs… methods, where "S" means yes.
 */
package com.app.day.Beans;

import com.app.day.Beans.ItemAccount_Elettronico.Elett_Customer;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Item_Account implements Serializable{

    private boolean isPrefefinito; // indica che l'account è predefinito
    private String full_online, hidden_online, otp_denied, meal_choice;

    /**
     * Leaves UUID and the other account strings null, the account inactive, and the four flag
     * strings empty.
     */
    public Item_Account(String type_account){
        this.isPrefefinito = false;
        this.full_online = "";
        this.hidden_online  = "";
        this.otp_denied = "";
        this.meal_choice = "";
        this.UUID = null;
        this.TypeAccount = type_account;
    }

    /**
     * Struttura formale dell'account
     */
    private String UUID,TypeAccount,Cloud_percentage,Cloud_forced, PagamentoAppAutorized;


    private boolean AccountAttivo;
    private Elett_Customer CustomerAccount; // Elettronico
    private ArrayList<String> ListaVoucherBrand; // Cartacei

    public Item_Account(JSONObject jsonObject){
        this.isPrefefinito = false;
        this.full_online = "";
        this.hidden_online  = "";
        this.otp_denied = "";
        this.meal_choice = "";
        this.TypeAccount = jsonObject.optString("account_type");
        this.UUID = jsonObject.optString("uuid");
        this.Cloud_percentage = jsonObject.optString("cloud_percentage");
        this.Cloud_forced = jsonObject.optString("cloud_forced");
        this.PagamentoAppAutorized = jsonObject.optString("app_payment_authorized");
        
        // Only the exact string "1" activates the account; "true", "0" or a missing key all give
        // false.
        this.AccountAttivo = jsonObject.optString("is_active").equals("1");

        this.full_online = jsonObject.optString("full_online");
        this.hidden_online = jsonObject.optString("hidden_online");
        this.otp_denied = jsonObject.optString("otp_denied");
        this.meal_choice = jsonObject.optString("meal_choice");
        // elettronico: dati cliente; altrimenti voucher cartacei
        if(this.TypeAccount.equals("E"))
            this.CustomerAccount = new Elett_Customer(jsonObject.optJSONObject("customer"));
        else{
            // Only one of CustomerAccount and ListaVoucherBrand is set per instance; the other
            // stays null.
            this.ListaVoucherBrand = new ArrayList<>();
            // split takes a regex, so the pipe is escaped; "A||B|" splits to A, "", B with the
            // trailing empty dropped, and the loop keeps A and B, while a missing key gives one
            // empty piece and an empty list.
            String [] voucherPermessi = jsonObject.optString("vouchers_type").split("\\|");
            for (int i = 0; i<voucherPermessi.length;i++){
                if(!voucherPermessi[i].equals(""))
                    this.ListaVoucherBrand.add(voucherPermessi[i]);
            }
        }
    }

    public String getTypeAccount() {
        return TypeAccount;
    }

    public boolean isAccountAttivo() {
        return AccountAttivo;
    }

    public Elett_Customer getCustomerAccount() {
        return CustomerAccount;
    }

    public String getUUID() {
        return UUID;
    }

    public String getPagamentoAppAutorized() {
        return PagamentoAppAutorized;
    }

    public ArrayList<String> getListaVoucherBrand() {
        return ListaVoucherBrand;
    }

    public String getCloud_percentage() {
        return Cloud_percentage;
    }

    public String getCloud_forced(){
        return Cloud_forced;
    }

    public boolean isPrefefinito() {
        return isPrefefinito;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public boolean getIsFullOnline() {
        // Only this flag check guards against null; the other three call trim on a value that both
        // constructors set to a non-null string.
        return this.full_online != null && this.full_online.toUpperCase().equals("S");
    }

    public boolean getIsTabOnliHidden() {
        return this.hidden_online.trim().toUpperCase().equals("S");
    }

    public boolean getIsOtpEnabled() {
        // Inverted flag: OTP is enabled unless otp_denied is "S" in any case, so an empty or
        // missing value enables it.
        return !this.otp_denied.trim().equalsIgnoreCase("S");
    }

    public boolean getMealChioce() {return this.meal_choice.trim().equalsIgnoreCase("S");}
}
