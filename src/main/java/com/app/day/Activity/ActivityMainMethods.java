/*
 * Loads lookup lists for the main screen: voucher brands, venue types, healthy-break venues,
 * cuisine types, agreed menus, services and CadHoc venue types. Each method builds a bearer header
 * from Environment.Token, creates a fresh list, stores it in an Environment field at once and only
 * then starts the request. So anyone reading that field sees an empty list until the response
 * arrives, and the same list object is then filled in place. Responses are read as JSON arrays,
 * one bean per element. Server errors leave the published list empty, and nothing is returned to
 * the caller.
 */
package com.app.day.Activity;

import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.Voucher_Brand;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMainMethods {

    /**
     * Publishes an empty brand list in Environment.structListVoucherBrand and fills it when
     * CallManager reports success; the paper-voucher screen reads that field.
     */
    public static void getVoucherBrands(ActivityMain act) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<Voucher_Brand> brands = new ArrayList<>();
        // Assigned before the call, so a screen opened while the request runs already gets a
        // non-null list, which gains items later.
        Environment.structListVoucherBrand = brands;

        CallManager.getVoucherBrands(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // creo il json array
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject yields null for an element that is not a JSON object, and
                        // that null is passed on to the bean constructor.
                        JSONObject JSONItem = jsonArray.optJSONObject(i);

                        Voucher_Brand Item = new Voucher_Brand(JSONItem);
                        // This writes into the list created by this call, so a response never
                        // fills the list of a later call.
                        brands.add(Item);
                    }

                } catch (JSONException e) {
                }

            }

            // An error response adds nothing, so the published list stays empty until this method
            // runs again.
            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), header, Environment.API_voucher);
    }

    /**
     * Fills Environment.structListTypeLocali from API_TypeLoca, asking for 150 entries per page
     * through the query string; only one request is made, so only that page is read.
     */
    public static void getListaTipologieLocali(ActivityMain act) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<FiltriLocali> typeLocali = new ArrayList<>();
        Environment.structListTypeLocali = typeLocali;

        // CallManager.getTypeLocali serves every lookup here except voucher brands; the URL passed
        // last decides which list the server returns.
        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // creo il json array
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JSONItem = jsonArray.optJSONObject(i);
                        FiltriLocali Item = new FiltriLocali(JSONItem);
                        typeLocali.add(Item);
                    }

                } catch (JSONException e) {
                    // If the body is not a JSON array, the JSONArray constructor throws before any
                    // item is added, so the list stays empty.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), header, Environment.API_TypeLoca + "?per_page=150");
    }

    /**
     * Same flow as the venue-type loader, but reads API_PausaSana into
     * Environment.structListPausaSana.
     */
    public static void getListaPausaSana(ActivityMain act) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<FiltriLocali> pausaSana = new ArrayList<>();
        Environment.structListPausaSana = pausaSana;

        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JSONItem = jsonArray.optJSONObject(i);
                        FiltriLocali Item = new FiltriLocali(JSONItem);
                        pausaSana.add(Item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), header, Environment.API_PausaSana + "?per_page=150");
    }

    /**
     * Reads API_TipoCucina into Environment.structListTypeCucina, with the list published before
     * the request like the others.
     */
    public static void getListaTipoCucina(ActivityMain act) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<FiltriLocali> typeCucina = new ArrayList<>();
        Environment.structListTypeCucina = typeCucina;
        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // creo il json array
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JSONItem = jsonArray.optJSONObject(i);
                        FiltriLocali Item = new FiltriLocali(JSONItem);
                        typeCucina.add(Item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), header, Environment.API_TipoCucina + "?per_page=150");
    }

    /**
     * Reads API_AccordingMenu into Environment.structListMenuConcordati with the same 150-per-page
     * query.
     */
    public static void getListaMenuConcordati(ActivityMain act) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<FiltriLocali> menuConcordati = new ArrayList<>();
        Environment.structListMenuConcordati = menuConcordati;

        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // creo il json array
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JSONItem = jsonArray.optJSONObject(i);
                        FiltriLocali Item = new FiltriLocali(JSONItem);
                        menuConcordati.add(Item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), header, Environment.API_AccordingMenu + "?per_page=150");
    }

    /**
     * Loads services from API_Servizi, without a page-size query, into two lists published up
     * front: delivery services and all other services.
     */
    public static void getListaServizi(ActivityMain act) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<FiltriLocali> servizi = new ArrayList<>();
        Environment.structListServizi = servizi;
        final ArrayList<FiltriLocali> serviziConsegna = new ArrayList<>();
        Environment.structListServiziConsegna = serviziConsegna;

        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // creo il json array
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JSONItem = jsonArray.optJSONObject(i);
                        FiltriLocali Item = new FiltriLocali(JSONItem);

                        // The type match is exact and case-sensitive, so only "consegna" goes to
                        // the delivery list; any other type, including "Consegna", is handled as a
                        // normal service.
                        if (Item.getType().equals("consegna")) {
                            serviziConsegna.add(Item);
                        } else {
                            // The description is lower-cased and trimmed before comparing, so "
                            // Ricarica Card " becomes "ricarica card" and ends up in neither list.
                            if (!Item.getDescrizione().toLowerCase().trim().equals("ricarica card"))
                                servizi.add(Item);
                        }
                    }

                } catch (JSONException e) {
                }

            }

            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), header, Environment.API_Servizi);
    }

    /**
     * Reads API_TypeLocaCadHoc into Environment.structListTypeLocaliCadHoc; on a parse error the
     * list stays empty and nothing is printed.
     */
    public static void getListaTipologieLocaliCadHoc(ActivityMain act) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<FiltriLocali> typeLocaliCadHoc = new ArrayList<>();
        Environment.structListTypeLocaliCadHoc = typeLocaliCadHoc;

        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // creo il json array
                    JSONArray jsonArray = new JSONArray(result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JSONItem = jsonArray.optJSONObject(i);
                        FiltriLocali Item = new FiltriLocali(JSONItem);
                        typeLocaliCadHoc.add(Item);
                    }

                } catch (JSONException e) {
                }

            }

            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), header, Environment.API_TypeLocaCadHoc + "?per_page=150");
    }
}
