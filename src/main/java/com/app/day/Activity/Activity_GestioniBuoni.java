/*
 * Lets the user pick one voucher type to add (electronic, paper or "cadhoc") and routes to the
 * matching flow. Three toggle buttons act as a single-choice group over three Boolean flags. The
 * proceed button opens the electronic or paper add screen, or calls addBuonoCadHoc. After the
 * cadhoc enable call succeeds and the user confirms the dialog, getAccountList rebuilds the shared
 * account list and default account, then calls one of two balance loaders; each fills
 * Environment.structListSaldoBuoni and opens the main screen. Options for types the user already
 * holds are hidden at creation.
 */
package com.app.day.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_GestioniBuoni extends AppCompatActivity {

    RadioButton Buoni_Elett, Buoni_Cart,Buoni_Cadhoc;
    RelativeLayout Spinner,rl_cadhoc;
    /**
     * At most one flag is true at a time, because each click handler toggles its own flag and
     * clears the other two.
     */
    Boolean Bool_BuoniElettr = false, Bool_Buoni_Cart = false, Bool_Buoni_Cadhoc  = false;
    TextView Txt_Prosegui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_selezione_tipologia_buoni);
        Buoni_Elett = findViewById(R.id.buoni_elett);
        Buoni_Cart = findViewById(R.id.buoni_cart);
        Buoni_Cadhoc = findViewById(R.id.buoni_cadhoc);
        Spinner = findViewById(R.id.spinner);
        rl_cadhoc = findViewById(R.id.rl_cadhoc);
        Txt_Prosegui = findViewById(R.id.txt_prosegui);


        // A click toggles this option and its check icon, then clears the other two options and
        // their icons, so a second click on the same option leaves nothing selected.
        Buoni_Elett.setOnClickListener(view -> {
            if (Bool_BuoniElettr) {
                Bool_BuoniElettr = false;
                Buoni_Elett.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);
            } else {
                Bool_BuoniElettr = true;
                Buoni_Elett.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.check, 0);
            }

            Bool_Buoni_Cart = false;
            Bool_Buoni_Cadhoc=false;
            Buoni_Cart.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);
            Buoni_Cadhoc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);
        });


        Buoni_Cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            if (Bool_Buoni_Cart) {
                Bool_Buoni_Cart = false;
                Buoni_Cart.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);
            } else {
                Bool_Buoni_Cart = true;
                Buoni_Cart.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.check, 0);
            }

            Bool_BuoniElettr = false;
            Bool_Buoni_Cadhoc=false;
            Buoni_Elett.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);
            Buoni_Cadhoc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);

            }
        });

        Buoni_Cadhoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Bool_Buoni_Cadhoc) {
                    Bool_Buoni_Cadhoc = false;
                    Buoni_Cadhoc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);
                } else {
                    Bool_Buoni_Cadhoc = true;
                    Buoni_Cadhoc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.check, 0);
                }

                Bool_Buoni_Cart = false;
                Bool_BuoniElettr = false;
                Buoni_Elett.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);
                Buoni_Cart.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.checkvuoto, 0);

            }
        });

        // The flags are checked in the order electronic, cadhoc, paper, and with nothing selected
        // the click does nothing. The electronic flow receives the paper flag as its "continua"
        // extra, which that screen uses to choose where to go after adding.
        Txt_Prosegui.setOnClickListener(view -> {
            if (Bool_BuoniElettr) {
                Intent intent = new Intent(Activity_GestioniBuoni.this, Activity_BuoniElett_add.class);
                intent.putExtra("continua",Bool_Buoni_Cart);
                startActivity(intent);
            }else if(Bool_Buoni_Cadhoc){
               addBuonoCadHoc();
            } else if (Bool_Buoni_Cart) {
                Intent intent = new Intent(Activity_GestioniBuoni.this, Activity_BuoniCartacei_add.class);
                startActivity(intent);
            }
        });

        //se l'account cadhoc è già stato abilitato non mostro i bottoni per abilitarlo
        if(MethodAccount.haveAccountCadHoc()) {
            rl_cadhoc.setVisibility(View.GONE);
            Buoni_Cadhoc.setVisibility(View.GONE);
        }


        //se l'account buoni cartacei è già stato abilitato non mostro il bottone per abilitarlo
        if(MethodAccount.haveAccountCartaceo()) {
            Buoni_Cart.setVisibility(View.GONE);
        }


    }



    /**
     * Shows the spinner and posts account type "H" to the enable_cadhoc endpoint for the current
     * UUID.
     */
    public void addBuonoCadHoc() {
        String url = Environment.API_Account + Environment.UUID + "/enable_cadhoc";
        Spinner.setVisibility(View.VISIBLE);

        Map params = new HashMap<>();
        params.put("account_type", "H");

        CallManager.addBuonoCadHoc(
                Activity_GestioniBuoni.this,
                new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The spinner is hidden before parsing. A response that is not JSON, or
                        // whose status is not "OK", therefore ends with no message, and the user
                        // stays on this screen.
                        Spinner.setVisibility(View.GONE);
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                        } catch (JSONException e) {
                        }
                        if (object != null) {
                            String status = object.optString("status");
                            String description = object.optString("description");
                            if (status.equals("OK")) {
                                try {
                                    // The dialog can't be dismissed without its button. Only
                                    // pressing it marks cadhoc as active and reloads the accounts,
                                    // which changes how getAccountList picks the default account.
                                    new MaterialDialog.Builder(Activity_GestioniBuoni.this)
                                            .content(description)
                                            .cancelable(false)
                                            .positiveText("Continua")
                                            .contentColor(getResources().getColor(R.color.color_grigioscuro))
                                            .onPositive((dialog, which) -> {
                                                Environment.CadHocIsActive=true;
                                                getAccountList();
                                            })
                                            .show();
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Spinner.setVisibility(View.GONE);
                        // Errors from the enable call show a titled popup, and the selection flags
                        // are left as they were, so the user can press proceed again.
                        Alert.PopUpComunicazione(Activity_GestioniBuoni.this, "Errore", message);

                    }
                },
                Engine.getContext(),
                params,
                url
        );
    }


    public void StartIntent(Class Destinazione) {
        Intent intent = new Intent(this, Destinazione);
        startActivity(intent);
    }

    /**
     * Shows the spinner, replaces the shared account list and requests it with the bearer token.
     * On success it picks the default account and chains to a balance loader; the spinner stays up
     * through that chain until the loader finishes.
     */
    public void getAccountList(){
        Spinner.setVisibility(View.VISIBLE);
        String url = Environment.API_Account + Environment.UUID + "/account_list";
        Map params = new HashMap<>();
        params.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListAccount_Assoc = new ArrayList<>();

        CallManager.getAccountList(
                Activity_GestioniBuoni.this,
                new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonarray = new JSONArray(response);
                            // The default is cleared unconditionally here, so it is always chosen
                            // from this response.
                            Environment.AccountPredefinito = null;

                            for (int i = 0; i < jsonarray.length(); i++) {
                                // Accounts of type "W" are left out of the list. When cadhoc is
                                // marked active, the last account of type "H" becomes the default;
                                // otherwise the last account reporting isAccountAttivo() does,
                                // since each match overwrites the one before.
                                if (!jsonarray.optJSONObject(i).optString("account_type").equals("W")) {
                                    Item_Account account1 = new Item_Account(jsonarray.optJSONObject(i));
                                    Environment.structListAccount_Assoc.add(account1);
                                    if(Environment.CadHocIsActive){
                                        if(account1.getTypeAccount().equals("H")){
                                            Environment.AccountPredefinito = account1;
                                        }
                                    }else{
                                        if (account1.isAccountAttivo())
                                            Environment.AccountPredefinito = account1;
                                    }

                                }
                            }
                            // Account tags are registered from the rebuilt list before the default
                            // fallback below runs.
                            Engine.PW_setTagAccount();
                            // The default is cleared before the loop, so when nothing in the
                            // list matches, the first account is used.
                            if (Environment.AccountPredefinito == null)
                                Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);

                            // MethodAccount.AccountIsCadHoc() picks the balance source: either the
                            // cadhoc balance endpoint or the per-account balance of the chosen
                            // default.
                            if(MethodAccount.AccountIsCadHoc()){
                                getBuoniAccountCadHoc();
                            }else {
                                getBuoniAccount();
                            }


                        } catch (JSONException e) {
                            Spinner.setVisibility(View.GONE);
                            Alert.PopUP_Errore(Activity_GestioniBuoni.this, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // A failed list call leaves the shared list empty, because it was replaced
                        // before the request.
                        Spinner.setVisibility(View.GONE);
                        Alert.PopUP_Errore(Activity_GestioniBuoni.this, message);
                    }
                },
                Engine.getContext(),
                params,
                url);
    }

    /**
     * Loads cadhoc balances into Environment.structListSaldoBuoni, then opens the main screen.
     */
    public void getBuoniAccountCadHoc() {
        Spinner.setVisibility(View.VISIBLE);
        String url = Environment.API_Account + Environment.UUID + "/cadhoc_balance";
        Map params = new HashMap<>();
        params.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getSaldBuoni(
                Activity_GestioniBuoni.this,
                new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // The list is replaced before parsing, so a malformed response leaves
                            // it empty rather than holding older balances.
                            Environment.structListSaldoBuoni = new ArrayList<Item_Account_SaldoBuoni>();
                            JSONArray jsonarray = new JSONArray(response);
                            for (int i = 0; i < jsonarray.length(); i++) {
                                Item_Account_SaldoBuoni saldoBuono = new Item_Account_SaldoBuoni(jsonarray.optJSONObject(i));
                                Environment.structListSaldoBuoni.add(saldoBuono);
                            }
                            // Marks cadhoc as active both in memory and in saved preferences under
                            // "cadHocActive", and only after the balance response has parsed.
                            Environment.CadHocIsActive=true;
                            Engine.getPrefMan().saveBoolean("cadHocActive", true);
                            Spinner.setVisibility(View.GONE);
                            StartIntent(ActivityMain.class);

                        } catch (JSONException e) {

                            e.printStackTrace();
                            Spinner.setVisibility(View.GONE);
                            Alert.PopUP_Errore(Activity_GestioniBuoni.this, e.getMessage());

                        }
                    }

                    @Override
                    public void onError(String message) {
                        // A failed balance call still opens the main screen, with an empty balance
                        // list and no message.
                        Environment.structListSaldoBuoni =new ArrayList<Item_Account_SaldoBuoni>();
                        Spinner.setVisibility(View.GONE);
                        StartIntent(ActivityMain.class);
                    }
                },
                Engine.getContext(),
                params,
                url
        );
    }

    /**
     * Loads balances for the default account. The URL uses the account's UUID when it is non-null
     * and non-empty, otherwise the plain balance path under API_USER_ACCOUNT.
     * Environment.AccountPredefinito must already be set, which getAccountList does before calling
     * this.
     */
    public void getBuoniAccount() {
        String url = "";
        if (Environment.AccountPredefinito.getUUID() != null && !Environment.AccountPredefinito.getUUID().isEmpty())
            url = Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance";
        else
            url = Environment.API_USER_ACCOUNT + "balance";

        Map params = new HashMap<>();
        params.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getSaldBuoni(
                Activity_GestioniBuoni.this,
                new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {

                            // Replaced before parsing, as in getBuoniAccountCadHoc, so a parse
                            // failure leaves an empty list, shows the error popup and keeps the
                            // user on this screen.
                            Environment.structListSaldoBuoni = new ArrayList<Item_Account_SaldoBuoni>();
                            JSONArray jsonarray = new JSONArray(response);
                            for (int i = 0; i < jsonarray.length(); i++) {
                                Item_Account_SaldoBuoni saldoBuono = new Item_Account_SaldoBuoni(jsonarray.optJSONObject(i));
                                Environment.structListSaldoBuoni.add(saldoBuono);
                            }

                            Spinner.setVisibility(View.GONE);
                            StartIntent(ActivityMain.class);

                        } catch (JSONException e) {
                            Spinner.setVisibility(View.GONE);
                            Alert.PopUP_Errore(Activity_GestioniBuoni.this, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // Unlike the cadhoc loader, neither path here changes the cadhoc flags.
                        Environment.structListSaldoBuoni =new ArrayList<Item_Account_SaldoBuoni>();
                        Spinner.setVisibility(View.GONE);
                        StartIntent(ActivityMain.class);
                    }
                },
                Engine.getContext(),
                params,
                url
        );
    }
}
