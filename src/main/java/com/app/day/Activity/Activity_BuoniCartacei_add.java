/*
 * Lets the user pick paper voucher brands and registers them as an account, then refreshes the
 * account list and balances before opening ActivityMain. The brand list comes from
 * Environment.structListVoucherBrand and is shown through Recycle_Brand_Voucher_Adapter, which
 * shares the ElencoVoucherAttivati list with this activity. Confirming calls AddAccountCartaceo,
 * whose success starts a chain: getAccountList picks the default account, then
 * getBuoniAccountCadHoc or getBuoniAccount loads balances into Environment.structListSaldoBuoni
 * and starts ActivityMain. The spinner made visible at the start is hidden again only on some
 * error paths and when getBuoniAccount gets a reply.
 */
package com.app.day.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Adapter.Recycle_Brand_Voucher_Adapter;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_BuoniCartacei_add extends AppCompatActivity {

    /**
     * Progress overlay shown while the chain of add-account requests runs.
     */
    RelativeLayout Spinner;

    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    TextView conferma;
    Switch predefinito;
    /**
     * Sent as is_default; it starts true only when no default account exists yet, and otherwise
     * stays false until the switch is turned on.
     */
    boolean boo_predefinito =false;

    /**
     * Selected brand values, handed to the adapter; this activity never adds to it, so every entry
     * comes from the adapter, and all entries are sent joined with "|".
     */
    ArrayList<String> ElencoVoucherAttivati;

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_buoni_cartacei);
        Spinner =  findViewById(R.id.spinner);
        recyclerView = findViewById(R.id.rl_recicle);
        conferma= findViewById(R.id.textView3);
        predefinito= findViewById(R.id.predefinito);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ElencoVoucherAttivati = new ArrayList<>();

        // Without a loaded brand list no adapter is set and nothing is shown; the list then stays
        // empty, so confirming always reports that no voucher is selected.
        if (Environment.structListVoucherBrand != null) {
            adapter = new Recycle_Brand_Voucher_Adapter(Environment.structListVoucherBrand, this, getSupportFragmentManager(), ElencoVoucherAttivati,null);
            recyclerView.setAdapter(adapter);
        }
        // With no default account yet, the new account is proposed as default by checking the
        // switch.
        if(Environment.AccountPredefinito==null){
            predefinito.setChecked(true);
            boo_predefinito=true;
        }
        // The listener is attached after the initial setChecked, so that call does not reach it;
        // this is why the flag is set by hand just above.
        predefinito.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked==true){
                boo_predefinito=true;
            }else boo_predefinito=false;
        });

        conferma.setOnClickListener(view -> {
            // Empty selections are rejected here, so AddAccountCartaceo normally runs with at
            // least one value.
            if (ElencoVoucherAttivati.isEmpty()) {
                Alert.PopUP_Errore(Activity_BuoniCartacei_add.this, "Selezionare almeno un buono");
            } else {
                AddAccountCartaceo();
            }
        });
    }

    /**
     * Sends the selection and the default flag to the chose_paper_voucher_brand endpoint of the
     * user's account; on success it starts the account refresh chain.
     */
    public void AddAccountCartaceo() {

        Spinner.setVisibility(View.VISIBLE);

        Map<String, String> header = new HashMap<>();

        StringBuilder buoniSelezionati = new StringBuilder();

        // Joins the values with a trailing separator that is cut below: ["12", "7"] gives "12|7|"
        // and then "12|7".
        for (String elen : ElencoVoucherAttivati) {
            buoniSelezionati.append(elen).append("|");
        }
        // Only an empty selection reaches this branch; otherwise substring would be asked for an
        // end index of -1 and throw.
        if (buoniSelezionati.toString().equals("")) {
            header.put("voucher.voucher_brands", "");
        } else {
            String voucherBrands = buoniSelezionati.substring(0, buoniSelezionati.length() - 1);
            header.put("voucher.voucher_brands", voucherBrands);
        }
        // The flag travels as the strings "1" and "0".
        if (boo_predefinito == true) {
            header.put("is_default", "1");
        } else {
            header.put("is_default", "0");
        }
        CallManager.addBuoniCart(Activity_BuoniCartacei_add.this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The body has to parse as a JSON object; if it does not, the exception is
                    // printed and the chain stops there.
                    JSONObject jo = new JSONObject(result);
                    getAccountList();
                    Bundle bundle = new Bundle();
                    bundle.putString("esito", "OK");
                    // Analytics records the outcome under a single event name, with esito set to
                    // OK here and to ERRORE on failure.
                    mFirebaseAnalytics.logEvent(Environment.Fire_Event_AddAccount_Cartaceo, bundle);
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(Activity_BuoniCartacei_add.this, result);
                Bundle bundle = new Bundle();
                bundle.putString("esito", "ERRORE");
                mFirebaseAnalytics.logEvent(Environment.Fire_Event_AddAccount_Cartaceo, bundle);
            }
        }, Engine.getContext(), header, Environment.API_Account + Environment.UUID + "/chose_paper_voucher_brand");
    }


    /**
     * Starts the given activity without finishing this one, so this screen stays on the back
     * stack.
     */
    public void StartIntent(Class<?> act) {
        Intent activity_step1 = new Intent(Activity_BuoniCartacei_add.this, act);
        Activity_BuoniCartacei_add.this.startActivity(activity_step1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the user's accounts into a fresh Environment.structListAccount_Assoc, chooses
     * Environment.AccountPredefinito and then loads balances for it.
     */
    public void getAccountList() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        // Replaced before the request, so while it runs, other code sees an empty account list.
        Environment.structListAccount_Assoc = new ArrayList<>();

        CallManager.getAccountList(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Cleared so that an account from an earlier load cannot stay default.
                    Environment.AccountPredefinito = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JsonItem = jsonArray.optJSONObject(i);
                        // Recupera l'oggetto 'account_type' all'interno di ogni elemento
                        String account_type = JsonItem.optString("account_type");
                        // Controlla se l'account_type è diverso da "W"
                        if (!account_type.equals("W")) {
                            // Crea un nuovo oggetto Account utilizzando il costruttore
                            // che accetta JSONObject e aggiungilo alla lista se soddisfa la condizione
                            Item_Account item = new Item_Account(JsonItem);
                            Environment.structListAccount_Assoc.add(item);
                            // Later matches overwrite earlier ones, so the last qualifying account
                            // wins: with CadHoc active it is the last "H" account, otherwise the
                            // last active one; for example, active accounts A then B make B the
                            // default.
                            if (Environment.CadHocIsActive) {
                                if (item.getTypeAccount().equals("H")) {
                                    Environment.AccountPredefinito = item;
                                }
                            } else {
                                if (item.isAccountAttivo()) {
                                    Environment.AccountPredefinito = item;
                                }
                            }
                        }
                    }
                    // Runs after the list is built but before the fallback below fills a missing
                    // default.
                    Engine.PW_setTagAccount();

                    // AccountPredefinito is cleared before the loop, so with no match the first
                    // account becomes the default. With no non-"W" account, get(0) throws
                    // IndexOutOfBoundsException, which the JSONException handler does not catch.
                    if (Environment.AccountPredefinito == null) {
                        Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);
                    }

                    // The chosen default decides which balance endpoint is queried next.
                    if (MethodAccount.AccountIsCadHoc()) {
                        getBuoniAccountCadHoc();
                    } else {
                        getBuoniAccount();
                    }
                } catch (JSONException e) {
                    Spinner.setVisibility(View.GONE);
                    Alert.PopUP_Errore(Activity_BuoniCartacei_add.this, e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(Activity_BuoniCartacei_add.this, result);
            }
        }, Engine.getContext(), header, Environment.API_Account + Environment.UUID + "/account_list");

    }
    /**
     * Loads CadHoc balances for the user's account, marks CadHoc active both in Environment and in
     * the saved "cadHocActive" preference, then opens the main screen.
     */
    public void getBuoniAccountCadHoc() {
        String API_SUPER_BUONI = Environment.API_Account + Environment.UUID + "/cadhoc_balance";

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getSaldBuoni(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Environment.structListSaldoBuoni = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JsonItem = jsonArray.optJSONObject(i);
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(JsonItem));
                    }
                    Environment.CadHocIsActive = true;
                    Engine.getPrefMan().saveBoolean("cadHocActive", true);
                    StartIntent(ActivityMain.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Spinner.setVisibility(View.GONE);
                    Alert.PopUP_Errore(Activity_BuoniCartacei_add.this, e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                // A failed balance call still opens the main screen, with an empty balance list
                // and the CadHoc flags left as they were.
                Environment.structListSaldoBuoni = new ArrayList<>();
                StartIntent(ActivityMain.class);
            }
        }, Engine.getContext(), header, API_SUPER_BUONI);
    }

    /**
     * Loads balances for the default account, which must already be set, since getUUID is called
     * on it directly.
     */
    public void getBuoniAccount() {
        String API_SUPER_BUONI;

        // With a UUID "abc" the URL ends in "abc/balance"; without a UUID the plain "balance" path
        // is used.
        if (Environment.AccountPredefinito.getUUID() != null) {
            API_SUPER_BUONI = Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance";
        } else {
            API_SUPER_BUONI = Environment.API_USER_ACCOUNT + "balance";
        }


        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getSaldBuoni(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Hidden before parsing, so a parse error shows its popup without the overlay.
                Spinner.setVisibility(View.GONE);
                try {
                    Environment.structListSaldoBuoni=new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject JsonItem = jsonArray.optJSONObject(i);
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(JsonItem));
                    }
                    StartIntent(ActivityMain.class);
                } catch (JSONException e) {
                    // On a parse error the activity stays open, and the balance list is the new
                    // one created above.
                    Alert.PopUP_Errore(Activity_BuoniCartacei_add.this, e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
                Environment.structListSaldoBuoni=new ArrayList<>();
                StartIntent(ActivityMain.class);
            }
        }, Engine.getContext(), header, API_SUPER_BUONI);
    }



    /**
     * Logs a screen_view event each time the screen comes back to the foreground, not only the
     * first time it is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, Environment.Fire_SClass_Homepage);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, Environment.Fire_SName_Gestisci_prodotto_cartaceo_new);
        mFirebaseAnalytics.logEvent( "screen_view", bundle);
    }
}
