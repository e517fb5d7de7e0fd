/*
 * Collects the details of an electronic voucher account, checks them and registers the account
 * with the backend, then reloads the user's account list before moving on. onCreate wires up the
 * form and the default switch. The confirm button runs the field checks and, only when all of them
 * pass, AddAccountElettronico posts the form. A successful add logs an analytics event and calls
 * getAccountList, which rebuilds the shared Environment account list and default account. It then
 * opens either the paper voucher add screen or the main screen, depending on the "continua" extra
 * read at creation.
 */
package com.app.day.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Beans.Item_Account;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_BuoniElett_add extends AppCompatActivity {
    EditText Edt_Matricol, Edt_Cod_Cliente, Edt_Cod_Card, Edt_CVV, Edt_Cod_Fisc;
    TextView Txt_Conferma;
    /**
     * Read once from the "continua" extra in onCreate. When true, the success path of
     * getAccountList keeps any existing default account and opens the paper voucher add screen
     * instead of the main screen.
     */
    boolean Continua;
    Switch predefinito;
    /**
     * Sent as is_default "1" or "0". The switch listener keeps it in step with the switch, and
     * onCreate sets it true up front when the shared account list exists and is empty.
     */
    boolean boo_predefinito = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Progress overlay, shown when the add call starts and hidden on the error paths and after the
     * account list has been processed.
     */
    RelativeLayout Spinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_buoni_elett);
        Continua = getIntent().getBooleanExtra("continua",false);
        Spinner = findViewById(R.id.spinner);
        Edt_Matricol = findViewById(R.id.input_matricola);
        Edt_Cod_Cliente = findViewById(R.id.input_cod_cliente);
        Edt_Cod_Card = findViewById(R.id.input_cod_carta);
        Edt_CVV = findViewById(R.id.input_cvv);
        Edt_Cod_Fisc = findViewById(R.id.input_cod_fiscale);
        Edt_Cod_Fisc.setText("");
        Txt_Conferma = findViewById(R.id.txt_prosegui);
        predefinito = findViewById(R.id.predefinito);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);



        // The switch is pre-checked only when the list has been loaded and holds no accounts, so a
        // first account becomes the default unless the user unchecks it. A null list leaves the
        // switch unchecked.
        if (Environment.structListAccount_Assoc != null)
            if (Environment.structListAccount_Assoc.isEmpty()) {
                predefinito.setChecked(true);
                boo_predefinito = true;
            }

        // Checks run in this order: matricola, customer code, card code, codice fiscale presence,
        // then codice fiscale format. The first failure shows a single error popup and stops, so
        // AddAccountElettronico runs only when all checks pass. The CVV field is not among the
        // checked fields.
        Txt_Conferma.setOnClickListener(view -> {
            if (!Edt_Matricol.getText().toString().isEmpty()) {
                if (!Edt_Cod_Cliente.getText().toString().isEmpty()) {
                    if (!Edt_Cod_Card.getText().toString().isEmpty()) {
                        if (!Edt_Cod_Fisc.getText().toString().isEmpty()) {
                            if (Engine.codiceFiscaleValid(Edt_Cod_Fisc.getText().toString().trim())){
                                AddAccountElettronico();
                            }
                            else{
                                Alert.PopUP_Errore(this, "Formato Codice Fiscale errato");
                            }
                        } else {
                            Alert.PopUP_Errore(this, "Il Codice Fiscale \u00e8 obbligatorio");
                        }
                    } else {
                        Alert.PopUP_Errore(this, "Campo Codice Card mancante");
                    }
                } else {
                    Alert.PopUP_Errore(this, "Campo Codice Cliente mancante");
                }
            } else {
                Alert.PopUP_Errore(this, "Campo Matricola mancante");
            }
        });

        predefinito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked)
                    boo_predefinito = true;
                else
                    boo_predefinito = false;

            }
        });

    }






    /**
     * Shows the spinner and posts the form fields under dotted keys to the add_account endpoint
     * for the current UUID. The spinner stays visible on success because getAccountList hides it
     * once the list is rebuilt.
     */
    public void AddAccountElettronico() {
        String url = Environment.API_Account + Environment.UUID + "/add_account";
        Map params = new HashMap<>();

        Spinner.setVisibility(View.VISIBLE);

        params.put("account_type", "E");
        params.put("customer.customer_id", Edt_Cod_Cliente.getText().toString());
        params.put("customer.person.person_id", Edt_Matricol.getText().toString());
        params.put("card.card_code", Edt_Cod_Card.getText().toString());
        params.put("card.card_validation_value", Edt_CVV.getText().toString());
        params.put("customer.person.vat", Edt_Cod_Fisc.getText().toString());
        params.put("is_default",  boo_predefinito ? "1" : "0");

        CallManager.addBuoniElett(
                Activity_BuoniElett_add.this,
                new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // only checks that the response is valid JSON
                            new JSONObject(response);

                            // onError logs the same keys under the same event name with result
                            // ERROR, so both outcomes share one event.
                            Bundle params = new Bundle();
                            // Inserisco nei parametri della funzione i dati desiderati per ogni tipo di parametro da lanciare
                            params.putString("prod_type", "E");
                            params.putString("matricola", Edt_Cod_Card.getText().toString());
                            params.putString("rete", Edt_Cod_Cliente.getText().toString());
                            params.putString("esito", "OK");
                            mFirebaseAnalytics.logEvent(Environment.Fire_Event_AddAccount_Bpe, params);
                            // The spinner is still visible at this point; getAccountList hides it
                            // when its own call finishes.
                            getAccountList();
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // The user stays on the form, so the fields can be corrected and confirmed
                        // again.
                        Spinner.setVisibility(View.GONE);

                        Toast myToast = Toast.makeText(Engine.getContext(),message,Toast.LENGTH_LONG);
                        myToast.show();

                        Bundle params = new Bundle();
                        // Inserisco nei parametri della funzione i dati desiderati per ogni tipo di parametro da lanciare
                        params.putString("prod_type", "E");
                        params.putString("matricola", Edt_Cod_Card.getText().toString());
                        params.putString("rete", Edt_Cod_Cliente.getText().toString());
                        params.putString("esito", "ERROR");
                        mFirebaseAnalytics.logEvent(Environment.Fire_Event_AddAccount_Bpe, params);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fetches the account list with the bearer token and rebuilds
     * Environment.structListAccount_Assoc and Environment.AccountPredefinito from it. It then
     * registers account tags through Engine.PW_setTagAccount and navigates to the next screen.
     */
    public void getAccountList(){

        String url = Environment.API_Account + Environment.UUID + "/account_list";

        Map params = new HashMap<>();
        params.put("Authorization", "Bearer " + Environment.Token);

        // The shared list is replaced before the request, so other code reading it sees an empty
        // list until the response is parsed.
        Environment.structListAccount_Assoc = new ArrayList<Item_Account>();

        CallManager.getAccountList(
                Activity_BuoniElett_add.this,
                new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonarray = new JSONArray(response);
                            // The default is cleared only when not continuing, so a default chosen
                            // earlier survives unless the loop finds an active account.
                            if (!Continua)
                                Environment.AccountPredefinito = null;

                            for (int i = 0; i < jsonarray.length(); i++) {
                                // Entries of account type "W" are skipped. Among the rest, the
                                // last one reporting isAccountAttivo() becomes the default: with
                                // active accounts at positions 0 and 2, position 2 wins.
                                if (!jsonarray.optJSONObject(i).optString("account_type").equals("W")) {
                                    Item_Account account1 = new Item_Account(jsonarray.optJSONObject(i));
                                    Environment.structListAccount_Assoc.add(account1);
                                    if (account1.isAccountAttivo())
                                        Environment.AccountPredefinito = account1;
                                }
                            }
                            Engine.PW_setTagAccount();
                            Spinner.setVisibility(View.GONE);

                            if(Continua) {
                                StartIntent(Activity_BuoniCartacei_add.class);
                            }
                            else{
                                // When no active account was found, the first kept account becomes
                                // the default.
                                if (Environment.AccountPredefinito == null)
                                    Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);
                                StartIntent(ActivityMain.class);
                            }


                        } catch (JSONException e) {
                            Spinner.setVisibility(View.GONE);
                            Alert.PopUP_Errore(Activity_BuoniElett_add.this, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Spinner.setVisibility(View.GONE);
                        Alert.PopUP_Errore(Activity_BuoniElett_add.this,message);
                    }
                },
                Engine.getContext(),
                params,
                url);
    }

    /**
     * Logs a screen view on every resume, so each return to this form counts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, Environment.Fire_SClass_Homepage);
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, Environment.Fire_SName_Gestisci_prodotto_elettronico_new);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
