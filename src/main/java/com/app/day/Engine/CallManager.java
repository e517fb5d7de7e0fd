/*
 * Builds Volley HTTP requests for the app's server calls and hands each one to
 * Singleton.getInstance(con).addToRequestQueue. Each named call method picks one factory, which
 * fixes the HTTP verb, the body format (form fields, a JSON object built from a Map, or a
 * caller-built JSONObject) and whether an Authorization bearer header is taken from
 * Environment.Token. Every factory turns a success into text for VolleyCallback.onSuccess. A
 * failure becomes a single onError string, usually the "description" field of the server's JSON
 * error body. Environment.Token is shared state read by the token factories, so it has to hold the
 * current token before those requests send their headers.
 */
package com.app.day.Engine;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.app.day.Activity.BaseActivity;
import com.app.day.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CallManager {

    //LOGIN
    public static void Login(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Sends the map as a flat JSON object with no auth header. A server error whose code is
        // 1036 is shown with the localized pass_valida text, and a failure with no response body
        // is shown as "Login fallito".
        Singleton.getInstance(con).addToRequestQueue(MethodPOST(activity, url, volleyCallback, parameters));
    }

    //LOGOUT
    public static void LogOut(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Logout goes out as a form-encoded POST through MethodPostForKeyCloack. That factory sets
        // no retry policy, so Volley's default timeout and retry settings apply.
        Singleton.getInstance(con).addToRequestQueue(MethodPostForKeyCloack(activity, url, volleyCallback, parameters));
    }

    //LOGIN
    public static void LoginWelfare(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Unlike Login, the map is sent as form fields rather than JSON, and the reply reaches
        // onSuccess as raw text. No retry follows the three-minute timeout.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_NEW(activity, url, volleyCallback, parameters));
    }

    //PASSWORD DIMENTICATA
    public static void forgetPassword(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Shares MethodPOST with Login, so a failure without a response body is also reported as
        // "Login fallito".
        Singleton.getInstance(con).addToRequestQueue(MethodPOST(activity, url, volleyCallback, parameters));
    }

    //REGISTRA UTENZA
    public static void Registrazione(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Same factory as Login: no token, a JSON body of string values, and the same 1036 and
        // "Login fallito" handling.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST(activity, url, volleyCallback, parameters));
    }

    //CANCELLA CONTO
    public static void RemoveAccount(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Bearer-token JSON POST with one retry allowed, so if the first attempt times out, the
        // same POST is sent a second time.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //UNSUBSCRIBE ACCOUNT
    public static void UnsubscribeAccount(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, JSONObject parameters, String url) {
        // The caller's JSONObject is sent as-is, so nested objects or arrays it contains are kept.
        // The Map-based wrappers can only send flat string values.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenJSON(activity, url, volleyCallback, parameters));
    }

    //IMPOSTA CONTO
    public static void ImpostaAccountPredefinito(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //ADD BUONI ELETTRONICI
    public static void addBuoniElett(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map; the reply is passed on as the JSON
        // object's text.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //CALL-BACK PER CHIAMATA MENU-SECTION &CO
    public static void getMealMenu(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // GET through MethodGET, where the map entries become request headers rather than query
        // parameters. Any query string must already be part of url.
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //CONVERTI BUONI
    public static void setConvertBuoni(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body; one retry on timeout.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //PAGAMENTO POS
    public static void setPagamentoPOS(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, JSONObject parameters, String url) {
        // Caller-built JSON body with a bearer header. The reply must be a JSON object, or the
        // request fails as a parse error.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenJSON(activity, url, volleyCallback, parameters));
    }

    //CHECK-QR-CODE-PAGAMENTO
    public static void checkQrcodePay(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //BARCODEPAY
    public static void payBarCode(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, JSONObject parameters, String url) {
        // Uses the factory that sends a JSON body but does not parse the reply, so onSuccess gets
        // raw text even when it is not a JSON object.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenJSONARRAY(activity, url, volleyCallback, parameters));
    }

    //DELETEBARCODE
    public static void deleteBarCode(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, JSONObject parameters, String url) {
        // Same raw-text factory as payBarCode: a JSON body, a bearer header, and the reply left
        // unparsed.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenJSONARRAY(activity, url, volleyCallback, parameters));
    }


    //MOVETOWALLET
    public static void moveToWallet(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, JSONObject parameters, String url) {
        // Raw-text reply with a JSON body and bearer header, like payBarCode.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenJSONARRAY(activity, url, volleyCallback, parameters));
    }

    //BLOCCO CARD
    public static void setBloccoCard(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //GESTISCI CLOUD
    public static void setGestisciCloud(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, Integer> parameters, String url) {
        // The map holds Integers, so the JSON body carries numbers instead of strings.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenIntegerParameter(activity, url, volleyCallback, parameters));
    }

    //RINNOVA RICARICA
    public static void setRinnovaRicarica(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //ADD BUONI CARRELLO
    public static void addBuoniCart(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //GET LISTA MOVIMENTI
    public static void getMovimenti(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // GET whose map entries are sent as headers. MethodGET adds no token of its own.
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET LISTA RICARICHE
    public static void getRicaricheWallet(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET DISPONIBILITA
    public static void getDisponibilita(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET VOUCHER-BRANDS
    public static void getVoucherBrands(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET PDFSTREAM
    public static void getPdfStream(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Uses the same StringRequest GET as the others, so the reply is delivered to onSuccess as
        // a decoded string, not as bytes.
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET RISTORANTE
    public static void getListaLocali(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET TYPELOCALI
    public static void getTypeLocali(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url){
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET PROMO
    public static void getPromo(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET SALDOBUONI
    public static void getSaldBuoni(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    /**
     * Like the other GET calls, header entries come only from parameters.
     */
    public static void getAccountList(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET NOTIFY
    public static void getNotify(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET PARTNER
    public static void getPartnerList(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //GET INFOUTENTE
    public static void getInfoUtente(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //SEND SELECTION GIFT
    public static void sendSelectionGift(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //GET CARD DELIVER ADDRESS
    public static void getCardDeliveryAddress(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }

    //ADD BUONO CAD HOC
    public static void addBuonoCadHoc(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //SET CARD DELIVER ADDRESS
    public static void setCardDeliveryAddress(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // Token POST with a flat JSON body built from the map.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //GET TRACING
    public static void getTracking(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        Singleton.getInstance(con).addToRequestQueue(MethodGET(activity, url, volleyCallback, parameters));
    }



    //RINNOVA TOKEN
    public static void rinnovaToken(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, Map<String, String> parameters, String url) {
        // The renewal request itself carries the current Environment.Token as its bearer. The
        // reply only goes to onSuccess as text; nothing here writes it back to Environment.Token.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithToken(activity, url, volleyCallback, parameters));
    }

    //UPDATE USER
    public static void updateUser(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, JSONObject parameters, String url) {
        // Caller-built JSON body with a bearer header; one retry on timeout.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenJSON(activity, url, volleyCallback, parameters));
    }

    //NOTIFY
    public static void NotifiyReaded(final Activity activity, BaseActivity.VolleyCallback volleyCallback, Context con, JSONObject parameters, String url) {
        // Caller-built JSON body with a bearer header. The reply must be a JSON object.
        Singleton.getInstance(con).addToRequestQueue(MethodPOST_WithTokenJSON(activity, url, volleyCallback, parameters));
    }


    //GET (parametri are sent as request headers)
    public static Request<String> MethodGET(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, final Map<String, String> parametri) {

        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers the decoded body string to the callback unchanged.
                volleyCallback.onSuccess(response);
            }
        };

        // Reduces any failure to one onError string. A timeout gives the literal "Timeout Error".
        // Otherwise the server body is parsed as JSON and its description field is passed on,
        // which is an empty string when the field is absent.
        Response.ErrorListener respErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (e instanceof TimeoutError) {
                    volleyCallback.onError("Timeout Error");
                } else {
                    try {
                        // networkResponse is null when no HTTP response arrived, for example on a
                        // connection failure, and that throws NullPointerException here. A body
                        // that is not a JSON object throws JSONException. Both cases end in
                        // onError with an empty string.
                        JSONObject data = new JSONObject(new String(e.networkResponse.data));
                        volleyCallback.onError(data.optString("description"));
                    } catch (JSONException err) {
                        err.printStackTrace();
                        volleyCallback.onError("");
                    } catch (NullPointerException nerr) {
                        nerr.printStackTrace();
                        volleyCallback.onError("");
                    }
                }
            }
        };

        // getHeaders returns the caller's map itself, so every entry is sent as a header and no
        // Authorization header is added here. If the endpoint needs a token, the caller has to put
        // it in parametri.
        StringRequest strReq = new StringRequest(Request.Method.GET, url, respListener, respErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                return parametri;
            }
        };

        // Initial timeout is 180000 ms with one retry and backoff multiplier 1. Volley adds
        // current timeout times multiplier on each retry, so the second attempt may wait 360000
        // ms, making the worst case 540000 ms, nine minutes.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                1,
                1
        ));
        return strReq;
    }

    //NEW METHOD
    public static StringRequest MethodPOST_NEW(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, final Map<String, String> parametri) {

        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                volleyCallback.onSuccess(response);
            }
        };

        // Same failure mapping as MethodGET: the timeout text first, then the JSON description,
        // otherwise an empty string.
        Response.ErrorListener respErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (e instanceof TimeoutError) {
                    volleyCallback.onError("Timeout Error");
                } else {
                    try {
                        JSONObject data = new JSONObject(new String(e.networkResponse.data));
                        volleyCallback.onError(data.optString("description"));
                    } catch (JSONException err) {
                        err.printStackTrace();
                        volleyCallback.onError("");
                    } catch (NullPointerException nerr) {
                        nerr.printStackTrace();
                        volleyCallback.onError("");
                    }
                }
            }
        };

        // For a POST StringRequest, Volley form-encodes the map returned by getParams as the body.
        // Here that is parametri itself, so its entries go out as key=value pairs, and the reply
        // is handed on as raw text.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, respListener, respErrorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return parametri;
            }
        };

        // Zero retries: there is a single attempt that fails after 180000 ms, so Volley never
        // resends this POST.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                0,
                1
        ));
        return strReq;
    }

    //POST
    public static JsonObjectRequest MethodPOST(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, final Map<String, String> parametri) {

        // new JSONObject(parametri) sends every value as a JSON string, and the reply is parsed
        // into a JSONObject. A reply that is not a JSON object becomes a parse error, which
        // carries no networkResponse.
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(parametri),
                (JSONObject response) -> {
                    volleyCallback.onSuccess(response.toString());
                }, e -> {
            // There is no TimeoutError branch. Timeouts, connection failures and reply parse
            // errors all have a null networkResponse, so they reach the NullPointerException catch
            // and report "Login fallito".
            try {
                JSONObject data = new JSONObject(new String(e.networkResponse.data));
                // optInt returns 0 when code is missing or not numeric, so only an explicit 1036
                // replaces the server text with pass_valida. That string is read through activity,
                // so a null activity would also fall into the NullPointerException catch.
                if (data.optInt("code") == 1036) {
                    volleyCallback.onError(activity.getResources().getString(R.string.pass_valida));
                } else {
                    volleyCallback.onError(data.optString("description"));
                }
            } catch (JSONException err) {
                err.printStackTrace();
                volleyCallback.onError("");
            } catch (NullPointerException err2) {
                err2.printStackTrace();
                volleyCallback.onError("Login fallito");
            }
        });

        // Zero retries with a 180000 ms timeout: one attempt only.
        req.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                0,
                1
        ));
        return req;
    }

    //POST WITH TOKEN

    public static JsonObjectRequest MethodPOST_WithToken(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, final Map<String, String> parametri) {

        // The body is the map as a flat JSON object. Success passes response.toString(), so the
        // caller receives compact JSON text rather than the server's original bytes.
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(parametri),
                (JSONObject response) -> {
                    volleyCallback.onSuccess(response.toString());
                }, e -> {
            // Without a timeout check, timeouts and connection failures have no networkResponse
            // and report an empty string, as do error bodies that are not JSON.
            try {
                String json = new String(e.networkResponse.data);
                JSONObject data = new JSONObject(new String(e.networkResponse.data));
                volleyCallback.onError(data.optString("description"));
            } catch (JSONException err) {
                err.printStackTrace();
                volleyCallback.onError("");
            } catch (NullPointerException err2) {
                err2.printStackTrace();
                volleyCallback.onError("");
            }
        }) {
            // Headers are rebuilt whenever Volley asks for them, so the bearer value is whatever
            // Environment.Token holds when the request is sent, and again on a retry, not when it
            // was created. A null Token is sent as "Bearer null".
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + Environment.Token);
                return params;
            }
        };

        // One retry with multiplier 1: the first attempt waits 180000 ms and the retry waits
        // 360000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                1,
                1
        ));
        return req;
    }

    /**
     * Sends a DELETE with a JSON body and authenticates with a header named token, instead of the
     * Authorization bearer form used by the POST factories.
     */
    public static JsonObjectRequest MethodDELETE_WithTokenJSON(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, JSONObject parameters) {

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.DELETE,
                url,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        volleyCallback.onSuccess(response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Any parsed error body yields its description field whatever its code. A missing
                // response or a body that is not JSON gives an empty string.
                try {
                    JSONObject data = new JSONObject(new String(e.networkResponse.data));
                    if (data.optInt("code") == 2001) {
                        volleyCallback.onError(data.optString("description"));
                    } else {
                        volleyCallback.onError(data.optString("description"));
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                    volleyCallback.onError("");
                } catch (NullPointerException err2) {
                    err2.printStackTrace();
                    volleyCallback.onError("");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The value is Environment.Token as stored, without a Bearer prefix, read when
                // Volley requests the headers.
                params.put("token", Environment.Token);
                return params;
            }
        };

        // One retry; the second attempt's timeout doubles to 360000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                1,
                1
        ));
        return req;
    }

    //POST JSON
    public static JsonObjectRequest MethodPOST_WithTokenJSON(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, JSONObject parameters) {

        // JsonObjectRequest turns parameters into text when the request is constructed, so edits
        // to that JSONObject after this call do not change what is sent.
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        volleyCallback.onSuccess(response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Error text comes from the server's description field; no response or a body that
                // is not JSON gives an empty string.
                try {
                    JSONObject data = new JSONObject(new String(e.networkResponse.data));
                    volleyCallback.onError(data.optString("description"));
                } catch (JSONException err) {
                    err.printStackTrace();
                    volleyCallback.onError("");
                } catch (NullPointerException err2) {
                    err2.printStackTrace();
                    volleyCallback.onError("");
                }
            }
        }) {
            // Bearer value is read from Environment.Token when Volley sends the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + Environment.Token);
                return params;
            }
        };

        // One retry; timeouts of 180000 ms and then 360000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                1,
                1
        ));
        return req;
    }

    //POST JSON BODY WITH TOKEN, STRING RESPONSE
    public static StringRequest MethodPOST_WithTokenJSONARRAY(Activity activity, String url, BaseActivity.VolleyCallback volleyCallback, JSONObject json) {


        // A StringRequest leaves the reply unparsed, so onSuccess gets raw text, which may be a
        // JSON array, plain text or empty. A JsonObjectRequest would reject anything but a JSON
        // object.
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    volleyCallback.onSuccess(response);
                }, error -> {
            // Same mapping as the JSON factories, with no timeout branch, so a timeout reports an
            // empty string.
            try {
                JSONObject data = new JSONObject(new String(error.networkResponse.data));
                volleyCallback.onError(data.optString("description"));
            } catch (JSONException err) {
                err.printStackTrace();
                volleyCallback.onError("");
            } catch (NullPointerException err2) {
                err2.printStackTrace();
                volleyCallback.onError("");
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Bearer header read from Environment.Token at send time.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + Environment.Token);
                return headers;
            }

            /**
             * Passing data to request Body
             * @throws AuthFailureError
             */
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Unlike the JsonObjectRequest factories, json is serialized here when Volley
                // reads the body, so it reflects the object's state at send time. getBytes uses
                // the platform default charset.
                return json.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                // This override is what declares the body as JSON. Without it, StringRequest would
                // label the body as form-encoded.
                return "application/json";
            }
        };

        // One retry: 180000 ms for the first attempt, then 360000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                1,
                1
        ));
        return jsonObjReq;
    }


    /**
     * Works like MethodPOST_WithToken, except the map holds Integers and new JSONObject keeps them
     * as JSON numbers, so an entry mapped to 3 is sent as 3, not "3".
     */
    public static JsonObjectRequest MethodPOST_WithTokenIntegerParameter(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, final Map<String, Integer> parametri) {

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(parametri),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        volleyCallback.onSuccess(response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Error text comes from the description field, or an empty string when there is no
                // response or the body is not JSON.
                try {
                    JSONObject data = new JSONObject(new String(e.networkResponse.data));
                    volleyCallback.onError(data.optString("description"));
                } catch (JSONException err) {
                    err.printStackTrace();
                    volleyCallback.onError("");
                } catch (NullPointerException err2) {
                    err2.printStackTrace();
                    volleyCallback.onError("");
                }
            }
        }) {
            // Bearer value from Environment.Token at send time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + Environment.Token);
                return params;
            }

        };

        // One retry; the timeout grows from 180000 ms to 360000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.MINUTES.toMillis(3),
                1,
                1
        ));
        return req;
    }

    //POST WITHOUT TOKEN
    public static StringRequest MethodPOST_WELFARE(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, final Map<String, String> parametri) {

        // Success text goes to the callback unparsed.
        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                volleyCallback.onSuccess(response);
            }
        };

        Response.ErrorListener respErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // A timeout is reported as the literal "Timeout Error" before any attempt to read
                // the response body.
                if (e instanceof TimeoutError) {
                    volleyCallback.onError("Timeout Error");
                } else {
                    try {
                        JSONObject data = new JSONObject(new String(e.networkResponse.data));
                        volleyCallback.onError(data.optString("description"));
                    } catch (JSONException err) {
                        err.printStackTrace();
                        volleyCallback.onError("");
                    } catch (NullPointerException nerr) {
                        nerr.printStackTrace();
                        volleyCallback.onError("");
                    }
                }
            }
        };

        // Only username, password and recaptcha are copied from parametri, and token, device and
        // soluzioni come from the SITE_WF fields of Environment. Any other entries are dropped,
        // and a missing key puts null into the form map.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, respListener, respErrorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", parametri.get("username"));
                params.put("password", parametri.get("password"));
                params.put("token", Environment.SITE_WF_TOKEN);
                params.put("device", Environment.SITE_WF_DEVICE);
                params.put("soluzioni", Environment.SITE_WF_SOLUZIONI);
                params.put("recaptcha", parametri.get("recaptcha"));
                return params;
            }
        };

        // No retry policy is set, so Volley's default timeout and retry settings apply.
        return strReq;
    }


    /**
     * Form-encoded POST that sends the caller's map unchanged as the body, with the same
     * timeout-then-description error mapping as MethodGET. LogOut uses it.
     */
    public static StringRequest MethodPostForKeyCloack(final Activity activity, String url, final BaseActivity.VolleyCallback volleyCallback, final Map<String, String> parametri) {

        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                volleyCallback.onSuccess(response);
            }
        };

        Response.ErrorListener respErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (e instanceof TimeoutError) {
                    // A timeout gives the literal "Timeout Error"; other failures fall through to
                    // body parsing.
                    volleyCallback.onError("Timeout Error");
                } else {
                    try {
                        JSONObject data = new JSONObject(new String(e.networkResponse.data));
                        volleyCallback.onError(data.optString("description"));
                    } catch (JSONException err) {
                        err.printStackTrace();
                        volleyCallback.onError("");
                    } catch (NullPointerException nerr) {
                        nerr.printStackTrace();
                        volleyCallback.onError("");
                    }
                }
            }
        };

        // getParams returns parametri itself, so exactly the caller's entries are form-encoded as
        // the body.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, respListener, respErrorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return parametri;
            }
        };

        // Volley's default retry policy applies because none is set here.
        return strReq;
    }
}
