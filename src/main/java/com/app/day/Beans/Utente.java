/*
 * Represents a user profile built from a JSON object. The constructor copies in names, contact
 * details, consent identifiers, fiscal code, postal address and three login-method flags, which
 * getters and setters can later read or replace. The fields are also public, so other code may
 * change them directly, bypassing the setters. Completion status is kept as the raw string from
 * the JSON and is interpreted only by isCompleteUser.
 */
package com.app.day.Beans;

import org.json.JSONObject;

public class Utente {

    /**
     * Every text field holds exactly what optString returns, so none is null right after
     * construction, though setters can later store null.
     */
    public String id_personal_data, id_owner_products_marketing, id_third_party_products_marketing,
            Nome,Cognome,email, mobile, complete_user, terms_and_conditions, fiscal_code;

    public String address, city, zip_code, province;

    /**
     * The constructor overwrites these initial false values; optBoolean also returns false when
     * the key is missing or is not a boolean, so a missing flag still reads as false.
     */
    public Boolean login_bio = false;
    public Boolean login_otp = false;
    public Boolean login_sms = false;

    public Utente(JSONObject jsonObject)
    {
        Nome = jsonObject.optString("first_name");
        Cognome= jsonObject.optString("last_name");
        mobile= jsonObject.optString("mobile");
        complete_user = jsonObject.optString("complete_user");
        terms_and_conditions= jsonObject.optString("terms_and_conditions");
        id_personal_data = jsonObject.optString("personal_data");
        id_owner_products_marketing= jsonObject.optString("owner_products_marketing");
        id_third_party_products_marketing= jsonObject.optString("third_party_products_marketing");
        email= jsonObject.optString("email");
        fiscal_code = jsonObject.optString("fiscal_code");
        address = jsonObject.optString("address");
        city = jsonObject.optString("city");
        zip_code = jsonObject.optString("zip_code");
        province = jsonObject.optString("province");
        // JSON keys differ from the field names here: biometric, otp and sms fill the login_
        // flags.
        login_bio = jsonObject.optBoolean("biometric");
        login_otp = jsonObject.optBoolean("otp");
        login_sms = jsonObject.optBoolean("sms");
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNome() {
        return Nome;
    }

    public String getCognome() {
        return Cognome;
    }

    public String getId_personal_data() {
        return id_personal_data;
    }

    public String getId_owner_products_marketing() {
        return id_owner_products_marketing;
    }

    public String getId_third_party_products_marketing() {
        return id_third_party_products_marketing;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getFiscal_code() {
        return fiscal_code;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip_code() {
        return zip_code;
    }

    public String getProvince() {
        return province;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public void setCognome(String cognome) {
        Cognome = cognome;
    }

    public void setId_personal_data(String id_personal_data) {
        this.id_personal_data = id_personal_data;
    }

    public void setId_owner_products_marketing(String id_owner_products_marketing) {
        this.id_owner_products_marketing = id_owner_products_marketing;
    }

    public void setId_third_party_products_marketing(String id_third_party_products_marketing) {
        this.id_third_party_products_marketing = id_third_party_products_marketing;
    }

    public void setFiscal_code(String fiscal_code) {
        this.fiscal_code = fiscal_code;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip_code(String zip_code) {
        this.zip_code = zip_code;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * Only the exact string "1" counts as complete; null, "0" or any other text returns false. The
     * null test must come first because equals is called on the field itself.
     */
    public boolean isCompleteUser() {
        if(complete_user != null && !complete_user.isEmpty() && complete_user.equals("1")){
            return true;
        }
        return false;
    }

    /**
     * Takes the raw string, so callers must pass "1" for isCompleteUser to return true.
     */
    public void setComplete_user(String complete_user) {
        this.complete_user = complete_user;
    }

    public String getTerms_and_conditions() {
        return terms_and_conditions;
    }

    public void setTerms_and_conditions(String terms_and_conditions) {
        this.terms_and_conditions = terms_and_conditions;
    }

    /**
     * The boxed Boolean getters may return null if a setter stored null, even though the
     * constructor never leaves these fields null.
     */
    public Boolean getLogin_bio() {
        return login_bio;
    }

    public void setLogin_bio(Boolean login_bio) {
        this.login_bio = login_bio;
    }

    public Boolean getLogin_otp() {
        return login_otp;
    }

    public void setLogin_otp(Boolean login_otp) {
        this.login_otp = login_otp;
    }

    public Boolean getLogin_sms() {
        return login_sms;
    }

    public void setLogin_sms(Boolean login_sms) {
        this.login_sms = login_sms;
    }
}
