/*
 * Holds the app's shared mutable state as public static fields that any class reads and writes
 * directly: server endpoints, web links, the signed-in session, cached server lists, preference
 * key names and analytics and push event names. Every endpoint string is concatenated once, when
 * the class is first initialized. Lists start empty, except structListSaldoBuoni and
 * structListRicariche, which use null to mean "not loaded yet". FragmentCadHocList, for example,
 * reads Token and UUID to build its requests and replaces structListBuoniCadhoc and
 * structListRicaricheWallet after each successful fetch.
 */
package com.app.day.Engine;

import com.app.day.Beans.BuoniCadHoc.BuoniCadHoc;
import com.app.day.Beans.CouponBean;
import com.app.day.Beans.Disponibilita_Bean;
import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.FiltroLocaliBean;
import com.app.day.Beans.GiftCard;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrandDetails;
import com.app.day.Beans.GiftCardCadhoc.itemGiftDate;
import com.app.day.Beans.GiftCardCadhoc.itemMovimentiDetails;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.Item_Meal_Menu;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.Item_SaldoBuonoScadenza;
import com.app.day.Beans.LocaleBean.Locale;
import com.app.day.Beans.Movimenti.Movimenti;
import com.app.day.Beans.NotificheBean;
import com.app.day.Beans.PromoBean;
import com.app.day.Beans.Ricariche;
import com.app.day.Beans.RicaricheWallet;
import com.app.day.Beans.Utente;
import com.app.day.Beans.Voucher_Brand;
import com.app.day.Beans.objCadHoc;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * App-wide state and settings: server addresses, the signed-in session, the lists loaded from the
 * server, preference keys and the names sent to analytics and push.
 */
public class Environment {

    //region Server
    // The one setting: every API_* below is built from it.
    public static String BaseUrl = "http://127.0.0.1:18080/";
    /**
     * Takes the value BaseUrl had at class initialization. It is a separate copy, so a later
     * change to either field leaves the other unchanged.
     */
    public static String TESTBaseUrl = BaseUrl;

    /**
     * These are ordinary static fields, so each URL is built only once. If BaseUrl is reassigned
     * at runtime, every API_* keeps the old host until it is rebuilt. Callers add the user id and
     * a path after the prefix: with UUID "u1", FragmentCadHocList requests BaseUrl +
     * "users/u1/cadhoc_list".
     */
    public static String API_Account = BaseUrl + "users/";
    public static String API_ModificaPrefer = BaseUrl + "users/";
    public static String API_RemoveAccElet = BaseUrl + "users/";
    public static String API_Unsubscribe = BaseUrl + "users/";
    public static String API_BuoniCadHoc = BaseUrl + "users/";
    public static String API_AddBuonoCadHoc = BaseUrl + "users/";
    /**
     * The next several endpoints share the same user_accounts/ prefix. The caller's suffix is the
     * only thing that tells them apart.
     */
    public static String API_USER_ACCOUNT = BaseUrl + "user_accounts/";
    public static String API_Movimenti = BaseUrl + "user_accounts/";
    public static String API_Ricariche = BaseUrl + "user_accounts/";
    public static String API_Disponibilita = BaseUrl + "user_accounts/";
    public static String API_GestisciCloud = BaseUrl + "user_accounts/";
    public static String API_BloccoCard = BaseUrl + "user_accounts/";
    /**
     * There is no trailing slash here, unlike the users/ and user_accounts/ prefixes. Anything
     * appended must therefore start with its own separator or be a query string.
     */
    public static String API_CadhocMovimenti = BaseUrl + "cadhoc";
    /**
     * The gift card brand endpoint is absolute, while API_PurchaseGift just below it is relative.
     */
    public static String API_GiftForBrand = BaseUrl + "giftcards/";
    // Relative: the callers put BaseUrl or TESTBaseUrl in front.
    public static String API_PurchaseGift = "giftcards/purchase";
    /**
     * The terms and privacy documents are served as static files from the same host as the API.
     */
    public static String API_PDF_TerminiCondizioniCH = BaseUrl + "docs/terms_cadhoc.pdf";
    public static String API_PDF_TerminiCondizioni = BaseUrl + "docs/terms.pdf";
    public static String API_PDF_Privacy = BaseUrl + "docs/privacy.pdf";
    /**
     * The shop list and the shop reviews use the same URL. Callers must tell them apart by the
     * method or the path they add.
     */
    public static String API_Locali = BaseUrl + "pos";
    public static String API_Review_Locale = BaseUrl + "pos";
    /**
     * The lookup/ group and the CadHoc shop endpoints share one host. Changing BaseUrl moves all
     * of them together.
     */
    public static String API_LocaliCadHoc = BaseUrl + "cadhoc/shops";
    public static String API_TypeLoca = BaseUrl + "lookup/pos_types";
    public static String API_TypeLocaCadHoc = BaseUrl + "lookup/cadhoc_shop_types";
    public static String API_PausaSana = BaseUrl + "lookup/pausa_sana";
    public static String API_PiattiPausaSana = BaseUrl + "lookup/pausa_sana_dishes";
    public static String API_TipoCucina = BaseUrl + "lookup/cuisine_types";
    public static String API_Servizi = BaseUrl + "lookup/services";
    public static String API_AccordingMenu = BaseUrl + "lookup/according_menu";
    public static String API_voucher = BaseUrl + "lookup/voucher_brands";
    public static String API_PROMO = BaseUrl + "promo";
    public static String API_Partners = BaseUrl + "partners";
    public static String API_PartnerCadHoc = BaseUrl + "cadhoc/partners";
    /**
     * The payment and conversion endpoints all sit under payments/ or cadhoc/. None of them
     * carries a trailing slash.
     */
    public static String API_PayQrCONLINE = BaseUrl + "payments/check_qrcode";
    public static String API_PayQrCode = BaseUrl + "payments/pay_qrcode";
    public static String API_PayPOS = BaseUrl + "payments/pay_pos";
    public static String API_ConvertBuoni = BaseUrl + "payments/convert_vouchers";
    public static String API_MoveToWallet = BaseUrl + "cadhoc/move_to_wallet";
    public static String API_PayBuoniCadhoc = BaseUrl + "cadhoc/pay_barcode";
    public static String API_DeleteBarCode = BaseUrl + "cadhoc/delete_barcode";
    public static String API_Login_Welfare = BaseUrl + "welfare/login";
    public static String API_Nitifica = BaseUrl + "notifications/";
    /**
     * The logout endpoint is built from BaseUrl like the others, so it points at the same server
     * as the login session.
     */
    public static String API_LogoutKeyCloak = BaseUrl + "auth/logout";
    // List of published app versions read by the splash update check.
    public static String VersionListUrl = BaseUrl + "versioniapp.json";
    //endregion

    //region Web pages (opened in a WebView or a browser)
    public static String MAP_Placeholder_CH = "https://www.example.com/img/map_placeholder_ch.png";
    /**
     * These map images and landing pages are fixed addresses. Changing BaseUrl does not move them.
     */
    public static String MAP_Placeholder_BPE = "https://www.example.com/img/map_placeholder_bpe.png";
    public static String MAP_Landing_CH = "https://www.example.com/landing/ch";
    public static String MAP_Landing_BPE = "https://www.example.com/landing/bpe";
    // Registration page; replaced by the link read from the version list.
    public static String LinkPerRegistrazione = "https://www.example.com/registrazione";
    // Fixed fields of the Welfare login form.
    public static String SITE_WF_TOKEN = "app";
    /**
     * These constant values are sent unchanged with every Welfare login.
     */
    public static String SITE_WF_DEVICE = "android";
    public static String SITE_WF_SOLUZIONI = "welfare";
    // Welfare session state, despite the Pref_ prefix: the portal URL and session id of the last
    // Welfare login, and the page shown while a new login runs.
    public static String Pref_WelfareLink = null;
    /**
     * This stays null until a Welfare login stores it, so readers must handle null before opening
     * the portal.
     */
    public static String Pref_WelfareSession = null;
    public static String Pref_WelfareLink_Placeholder = "about:blank";
    public static long TimeStampZone = 0;
    //endregion

    //region Session
    public static String Token = null;
    /**
     * The session fields are null until a login fills them. Both FragmentCadHocList requests read
     * Token and UUID at call time, so both must be set before those requests run.
     */
    public static String RefreshToken = null;
    public static String UUID = null;
    public static String Email = null;
    // JWT claims "security" and "sms" as text ("true", "false", ...).
    public static String Security = null;
    public static String Sms = null;
    /**
     * The signed-in user and their default account are null until loaded. Code that dereferences
     * them must run after login.
     */
    public static Utente UtenteLoggato = null;
    public static Item_Account AccountPredefinito = null;

    // Conceal crypto and entity used by Engine.EncryptValue / DecryptValue.
    public static Crypto crypto = null;
    /**
     * crypto and entity are used as a pair and both stay null until initialized. EncryptValue and
     * DecryptValue need both to be set first.
     */
    public static Entity entity = null;

    /**
     * These flags default to false at process start and keep whatever value was last assigned
     * while the process lives.
     */
    public static boolean CadHocIsActive = false;
    public static boolean WelfareIsActive = false;
    // Set to reload the CadHoc vouchers the next time the home screen opens.
    public static boolean restartBuoni = false;
    // Selects TESTBaseUrl for the gift card purchase.
    public static boolean webappFlagIsActive = false;
    // The user already accepted an amount above the one entered.
    public static boolean PW_CH_over_editimport = false;
    // Reload the CadHoc balance the next time the pay screen opens.
    public static boolean PW_CH_refreshBalance = false;
    //endregion

    //region Values of gc_used for a gift card
    public static String giftUtilizzata = "1";
    /**
     * The gc_used values are held as strings, so they are compared as text ("1" or "0"), not as
     * numbers.
     */
    public static String giftNonUtilizzata = "0";
    //endregion

    //region Lists loaded from the server
    public static ArrayList<Item_Account> structListAccount_Assoc = new ArrayList<>();
    // Null until the first balance load (ActivityMain reloads the balance when it finds null).
    public static ArrayList<Item_Account_SaldoBuoni> structListSaldoBuoni = null;
    /**
     * Lists created empty let readers iterate without a null check. structListSaldoBuoni and
     * structListRicariche are the exceptions: they use null to mean "not fetched".
     */
    public static ArrayList<Voucher_Brand> structListVoucherBrand = new ArrayList<>();
    public static ArrayList<PromoBean> structListPartner = new ArrayList<>();
    public static ArrayList<GiftCard> structListPartnerCadHoc = new ArrayList<>();
    public static ArrayList<PromoBean> structListPromo = new ArrayList<>();
    public static ArrayList<CouponBean> structListCoupon = new ArrayList<>();
    public static ArrayList<NotificheBean> structListNotifiche = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListTypeLocali = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListTypeLocaliCadHoc = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListPausaSana = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListPiattiPausaSana = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListServizi = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListServiziConsegna = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListTypeCucina = new ArrayList<>();
    public static ArrayList<FiltriLocali> structListMenuConcordati = new ArrayList<>();
    public static ArrayList<Locale> structListLocali = new ArrayList<>();
    /**
     * This stays null until a shop filter is built, so readers must check it before use.
     */
    public static FiltroLocaliBean FiltroPerLocali = null;
    public static ArrayList<Movimenti> structListMovimenti = new ArrayList<>();
    public static ArrayList<Integer> structListMesiDaMostrare = new ArrayList<>();
    public static ArrayList<Ricariche> structListRicariche = null; // null = not loaded: the home row fetches it first
    public static ArrayList<Disponibilita_Bean> structListDisponib = new ArrayList<>();
    public static ArrayList<Item_Meal_Menu> structMealMenu = new ArrayList<>();
    /**
     * This stays null until a menu entry is selected.
     */
    public static Item_Meal_Menu structMealMenuSelected = null;
    // Coupon code -> code to show, read from the push tags.
    public static JSONObject structTagsCoupon = null;

    // CadHoc
    public static objCadHoc NewStructCadHoc = null;
    /**
     * FragmentCadHocList.getBuoniCadHoc replaces this list as a whole, and only after the full
     * JSON array has parsed. A failed parse keeps the previous list.
     */
    public static ArrayList<BuoniCadHoc> structListBuoniCadhoc = new ArrayList<>();
    /**
     * FragmentCadHocList.getWalletRicariche replaces this list the same way, as a whole and only
     * after a full parse.
     */
    public static ArrayList<RicaricheWallet> structListRicaricheWallet = new ArrayList<>();
    public static ArrayList<itemGiftBrand> structListBrandGift = new ArrayList<>();
    public static ArrayList<itemGiftDate> structListDateGift = new ArrayList<>();
    public static ArrayList<itemGiftBrandDetails> structLisDetailsGift = new ArrayList<>();
    public static ArrayList<itemMovimentiDetails> structLisDetailsMovimenti = new ArrayList<>();
    public static ArrayList<Item_SaldoBuono> arrayBuoni = new ArrayList<>();
    public static ArrayList<Item_SaldoBuonoScadenza> arrayBuoniMax = new ArrayList<>();
    //endregion

    //region Preference keys
    public static String PREF_FIRSTSTART = "firstStart";
    /**
     * These are the names under which values are saved. Renaming one means anything saved under
     * the old name is no longer found.
     */
    public static String Pref_Token = "token";
    public static String Pref_REFRESH_Token = "refreshToken";
    public static String Pref_UUid = "uuid";
    public static String Pref_EMAIL = "email";
    public static String Pref_REMENBER = "remember";
    public static String Pref_USERNAME = "welfareUsername";
    /**
     * The Welfare login credentials are stored under their own keys, separate from the main
     * session token keys.
     */
    public static String Pref_PASSWORD_WF = "welfarePassword";
    public static String Pref_LINKWELFARE = "welfareLink";
    public static String Pref_TIMESTAMP = "welfareTimestamp";
    //endregion

    //region Firebase events
    public static String Fire_Event_AddAccount_Bpe = "add_account_elettronico";
    public static String Fire_Event_AddAccount_Cartaceo = "add_account_cartaceo";
    public static String Fire_Event_FirstActivation = "first_activation";
    public static String Fire_Event_Show_Promo = "show_promo";
    public static String Fire_Event_Show_PartnerOnline = "show_partner_online";
    //endregion

    //region Firebase screen classes
    public static String Fire_SClass_Homepage = "Homepage";
    public static String Fire_SClass_Info = "Info";
    public static String Fire_SClass_Login = "Login";
    public static String Fire_SClass_Mappa = "Mappa";
    public static String Fire_SClass_ModPro = "ModificaProfilo";
    public static String Fire_SClass_Notifiche = "Notifiche";
    public static String Fire_SClass_Online = "Online";
    public static String Fire_SClass_Paga = "Paga";
    public static String Fire_SClass_Promo = "Promo";
    public static String Fire_SClass_CH_Homepage = "CH_Homepage";
    public static String Fire_SClass_CH_Elenco = "CH_Elenco";
    public static String Fire_SClass_CH_GiftCard_Acq = "CH_GiftCard_Acquistate";
    public static String Fire_SClass_CH_GiftCard_Acquisto = "CH_GiftCard_Acquisto";
    public static String Fire_SClass_CH_Mappa = "CH_Mappa";
    public static String Fire_SClass_CH_Movimenti = "CH_Movimenti";
    public static String Fire_SClass_CH_Online = "CH_Online";
    public static String Fire_SClass_CH_Paga = "CH_Paga";
    //endregion

    //region Firebase screen names
    public static String Fire_SName_Homepage = "Homepage";
    public static String Fire_SName_Info = "Info";
    public static String Fire_SName_Login = "Login";
    public static String Fire_SName_Aggiorna_Profilo = "Aggiorna profilo";
    public static String Fire_SName_Blocco_Card = "Blocco card";
    public static String Fire_SName_il_mio_profilo = "Il mio profilo";
    public static String Fire_SName_Gestisci_prodotto = "Gestisci prodotto";
    public static String Fire_SName_Gestisci_prodotto_cartaceo = "Gestisci prodotto cartaceo";
    public static String Fire_SName_Gestisci_prodotto_cartaceo_new = "Nuovo prodotto cartaceo";
    public static String Fire_SName_Gestisci_prodotto_elettronico = "Gestisci prodotto elettronico";
    public static String Fire_SName_Gestisci_prodotto_elettronico_new = "Nuovo prodotto elettronico";
    public static String Fire_SName_Gestisci_cloud = "Gestisci cloud";
    public static String Fire_SName_Gestisci_cloud_conferma = "Gestisci cloud conferma";
    public static String Fire_SName_Movimenti = "Movimenti";
    public static String Fire_SName_Notifiche = "Notifiche";
    public static String Fire_SName_Online = "Online";
    public static String Fire_SName_Paga = "Paga";
    public static String Fire_SName_Paga_con_codice = "Paga con codice";
    public static String Fire_SName_Paga_con_qrcode = "Paga con QR code";
    public static String Fire_SName_Promo = "Promo";
    public static String Fire_SName_Ricariche_tutte = "Ricariche tutte";
    public static String Fire_SName_Ricariche_attive = "Ricariche attive";
    public static String Fire_SName_Ricariche_spostaSuCard = "Ricariche sposta su card";
    public static String Fire_SName_Dettaglio_Promo = "Dettaglio promo";
    public static String Fire_SName_Dettaglio_Delivery_Online = "Dettaglio delivery online";
    public static String Fire_SName_Mappa = "Mappa";
    public static String Fire_SName_Mappa_Stradale = "Mappa stradale";
    public static String Fire_SName_Lista = "Lista";
    public static String Fire_SName_Locale_Dettaglio = "Locale dettaglio";
    public static String Fire_SName_Locale_Dettaglio_posizione = "Locale dettaglio posizione";
    public static String Fire_SName_CH_Homepage = "CH Homepage";
    public static String Fire_SName_CH_Mappa = "CH Mappa";
    public static String Fire_SName_CH_Gestisci_Wallet = "CH Gestisci wallet";
    public static String Fire_SName_CH_Carica_Buoni = "CH Carica buoni";
    /**
     * The two tabs of FragmentCadHocList log under these two names.
     */
    public static String Fire_SName_CH_Elenco_Buoni = "CH Elenco buoni";
    public static String Fire_SName_CH_Elenco_Ricariche = "CH Elenco ricariche";
    public static String Fire_SName_CH_Movimenti = "CH Movimenti";
    public static String Fire_SName_CH_ListaGift_Brand = "CH Lista gift brand";
    public static String Fire_SName_CH_ListaGift_Brand_Dett = "CH Lista gift brand dettaglio";
    public static String Fire_SName_CH_ListaGift_Data = "CH Lista gift data";
    public static String Fire_SName_CH_ListaGift_Data_Dett = "CH Lista gift data dettaglio";
    public static String Fire_SName_CH_AcquistaGift = "CH Acquista gift";
    public static String Fire_SName_CH_Paga = "CH Paga";
    public static String Fire_SName_CH_Barcode = "CH Barcode";
    //endregion

    //region Pushwoosh events
    public static String PW_Paga_PNR = "Paga_PNR";
    public static String PW_Event_Coupon_Show = "Coupon_Show";
    public static String PW_Event_Coupon_Go = "Coupon_Go";
    public static String PW_Event_SpostaSuCloud = "SpostaSuCloud";
    public static String PW_Event_ChangeSecurity = "ChangeSecurity";
    /**
     * Despite lacking the PW_ prefix, these three fields belong to the push event group.
     */
    public static String Cambio_CloudPerc = "Cambio_CloudPerc";
    public static String Show_Promo = "Show_Promo";
    public static String Show_PartnerOnline = "Show_PartnerOnline";
    public static String PW_Event_CH_AppAndroOpened = "CH_AppAndroOpened";
    public static String PW_Event_CH_OpenTab_Home_CH = "CH_OpenTab_Home_CH";
    public static String PW_Event_CH_OpenTabMapGeneric = "CH_OpenTabMapGeneric";
    public static String PW_Event_CH_OpenTabMapCH = "CH_OpenTabMapCH";
    public static String PW_Event_CH_OpenTabMapBPE = "CH_OpenTabMapBPE";
    public static String PW_Event_CH_OpenTabOnline_BPE = "CH_OpenTabOnline_BPE";
    public static String PW_Event_CH_OpenTab_Paga_BPE = "CH_OpenTab_Paga_BPE";
    public static String PW_Event_CH_OpenTabPromo = "CH_OpenTabPromo";
    public static String PW_Event_CH_OpenTab_GiftcardCH = "CH_OpenTab_GiftcardCH";
    public static String PW_Event_CH_OpenTab_PagaCH = "CH_OpenTab_PagaCH";
    public static String PW_Event_CH_Paga = "CH_Paga";
    public static String PW_Event_CH_Acquisto_GIFT = "CH_Acquisto_GIFT";
    //endregion
}
