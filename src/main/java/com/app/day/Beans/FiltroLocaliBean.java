/*
 * Mutable search criteria for the venue list: position, accepted payment kinds, a name, a city and
 * address, and several multi-value filters held as dash-joined strings. Each multi-value filter
 * has two setters: the set… one appends a dash and the value, while the Replaceset… one overwrites
 * the whole string, so appending after a Replace call builds on the replaced value.
 */
package com.app.day.Beans;

public class FiltroLocaliBean {

    /**
     * Zero coordinates are the starting value; nothing here tells them apart from a real position
     * at 0,0.
     */
    private double latitudine = 0.0;
    private double longitudine = 0.0;
    /**
     * Defaults select card payment and paper CadHoc only; the app, QR code and digital flags start
     * false.
     */
    private boolean CardPayment = true;
    private boolean AppPayment = false;
    private boolean QrcodePayment = false;
    private boolean cadHocCartaceo = true;
    private boolean cadHocDigitale = false;
    private String NameLocale = "";
    private String Categories = "";
    private String Tipologie = "";
    /***
     * FILTRI
     */
    private String Citta = "";
    private String Indirizzo = "";
    private String menu_according = ""; // Menù Concordati
    private String filtro_servizi = "" ; // Servizi
    private String filtro_consegna = ""; // Servizi_consegna;

    public double getLatitudine() {
        return latitudine;
    }

    public void setLatitudine(double latitudine) {
        this.latitudine = latitudine;
    }

    public double getLongitudine() {
        return longitudine;
    }

    public void setLongitudine(double longitudine) {
        this.longitudine = longitudine;
    }

    public boolean isCardPayment() {
        return CardPayment;
    }

    public void setCardPayment(boolean cardPayment) {
        CardPayment = cardPayment;
    }

    public boolean isAppPayment() {
        return AppPayment;
    }

    public void setAppPayment(boolean appPayment) {
        AppPayment = appPayment;
    }

    public String getNameLocale() {
        return NameLocale;
    }

    public void setNameLocale(String nameLocale) {
        NameLocale = nameLocale;
    }

    public String getCategories() {
        return Categories;
    }

    public void setCategories(String categories) {
        // Appends rather than replaces: from the empty default, setCategories("A") then
        // setCategories("B") gives "-A-B", with a leading dash.
        Categories = this.Categories + "-" + categories ;
    }

    public String getTipologie() {
        return Tipologie;
    }

    public String getCitta() {
        return Citta;
    }

    public void setCitta(String citta) {
        Citta = citta;
    }

    public String getIndirizzo() {
        return Indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        Indirizzo = indirizzo;
    }

    public void setTipologie(String tipologie) {
        // Same append rule as setCategories: from the empty default, adding "1" then "2" leaves
        // "-1-2".
        Tipologie = this.Tipologie + "-" + tipologie;
    }

    /**
     * Overwrites the whole string with no dash added, so ReplacesetCategories("") clears the
     * accumulated values.
     */
    public void ReplacesetCategories(String categories) {
        Categories = categories;
    }

    public void ReplacesetMENU(String menu_according) {
        this.menu_according = menu_according;
    }

    public void ReplacesetTipologie(String tipologie) {
        Tipologie = tipologie;
    }

    public void Replacesetfiltri(String filtro_servizi) {
        this.filtro_servizi = filtro_servizi;
    }

    public void ReplacesetfiltriConsegna(String filtro_consegna) {
        this.filtro_consegna = filtro_consegna;
    }

    public String getMenu_according() {
        return menu_according;
    }

    public void setMenu_according(String menu_according) {
        // Appends like the other set methods; only ReplacesetMENU overwrites this field.
        this.menu_according = this.menu_according + "-" + menu_according;
    }

    public String getFiltro_servizi() {
        return filtro_servizi;
    }

    public void setFiltro_servizi(String filtro_servizi) {
        // Appends "-" plus the value; Replacesetfiltri is the overwriting counterpart.
        this.filtro_servizi = this.filtro_servizi + "-" + filtro_servizi;
    }

    public String getFiltro_consegna() {
        return filtro_consegna;
    }

    public void setFiltro_consegna(String filtro_consegna) {
        // Appends "-" plus the value; ReplacesetfiltriConsegna is the overwriting counterpart.
        this.filtro_consegna = this.filtro_consegna + "-" + filtro_consegna;
    }

    public boolean isQrcodePayment() {
        return QrcodePayment;
    }

    public void setQrcodePayment(boolean qrcodePayment) {
        QrcodePayment = qrcodePayment;
    }

    public boolean isCadHocCartaceo() {
        return cadHocCartaceo;
    }

    public void setCadHocCartaceo(boolean cadHocCartaceo) {
        this.cadHocCartaceo = cadHocCartaceo;
    }

    public boolean isCadHocDigitale() {
        return cadHocDigitale;
    }

    public void setCadHocDigitale(boolean cadHocDigitale) {
        this.cadHocDigitale = cadHocDigitale;
    }
}
