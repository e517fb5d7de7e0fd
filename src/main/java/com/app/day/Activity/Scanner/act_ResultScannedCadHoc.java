/*
 * Takes the code from the intent, shows it, and on "Carica" posts it to the account's CadHoc
 * endpoint. A successful load clears Fragment_CadHoc_BuoniInCredito.flagRestart. rileggiSaldo then
 * fetches the balance list into Environment.structListSaldoBuoni, and chiudi hides the spinner,
 * toasts the server's description and finishes. A failed load only hides the spinner and shows the
 * error, leaving the screen open for another try.
 */
package com.app.day.Activity.Scanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_BuoniInCredito;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a CadHoc voucher code, scanned ("Scanned" from ActivityMain) or typed by hand ("Scanned"
 * plus "result"=111 from Alert.PopUpInsertQrCode), and loads it as credit. After a load the CadHoc
 * balance is read again and the entry screen Fragment_CadHoc_BuoniInCredito is popped on return.
 */
public class act_ResultScannedCadHoc extends AppCompatActivity {

    private TextView Codice, Carica, Annulla;
    private RelativeLayout Spinner;
    private String Scansionato;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scanned_cadhoc_result);

        Spinner = findViewById(R.id.spinner);
        Codice = findViewById(R.id.txt_1);
        Carica = findViewById(R.id.txt_prosegui);
        Annulla = findViewById(R.id.chiudi);

        // Only "Scanned" is read, so scanned and hand-typed codes are handled alike.
        Scansionato = getIntent().getStringExtra("Scanned");
        Codice.setText(Scansionato);

        Carica.setOnClickListener(v -> addBuonoCadHoc());
        Annulla.setOnClickListener(v -> finish());
    }

    //Carico il buono come credito
    public void addBuonoCadHoc() {
        // A missing or blank code is rejected before any request, so the spinner is never shown
        // for it.
        if (Scansionato == null || Scansionato.trim().isEmpty()) {
            Alert.PopUP_Errore(this, "Codice del buono mancante");
            return;
        }
        Spinner.setVisibility(View.VISIBLE);

        Map<String, String> parameters = new HashMap<>();
        // Trimmed so that spaces around a typed code are not sent.
        parameters.put("voucher.code", Scansionato.trim());

        CallManager.addBuonoCadHoc(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Stays empty when the reply has no description or is not JSON, which selects the
                // default toast text below.
                String descrizione = "";
                try {
                    descrizione = new JSONObject(result).optString("description");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Back in ActivityMain the scan entry screen closes itself
                Fragment_CadHoc_BuoniInCredito.flagRestart = false;
                getCadHocBalance(descrizione.isEmpty() ? "Buono caricato" : descrizione);
            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(act_ResultScannedCadHoc.this, result);
            }
        }, Engine.getContext(), parameters, Environment.API_AddBuonoCadHoc + Environment.UUID + "/add_cadhoc_voucher");
    }

    //Rileggo il saldo CadHoc, poi chiudo
    public void getCadHocBalance(final String messaggio) {
        rileggiSaldo(this, Environment.API_Account + Environment.UUID + "/cadhoc_balance", () -> chiudi(messaggio));
    }

    //Rilegge il saldo all'indirizzo dato in Environment.structListSaldoBuoni, poi prosegue (anche in caso di errore)
    static void rileggiSaldo(Activity activity, String url, final Runnable poi) {
        Map<String, String> header = new HashMap<>();
        // The bearer token goes in a header map.
        header.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getSaldBuoni(activity, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<Item_Account_SaldoBuoni> saldi = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        saldi.add(new Item_Account_SaldoBuoni(array.optJSONObject(i)));
                    }
                    // The shared list is replaced only after every element was converted, so a
                    // JSONException leaves the previous balances in place.
                    Environment.structListSaldoBuoni = saldi;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs outside the try, so the follow-up happens even when the reply cannot be
                // parsed.
                poi.run();
            }

            @Override
            public void onError(String result) {
                // A failed balance read still continues, and the old list is kept.
                poi.run();
            }
        }, Engine.getContext(), header, url);
    }

    private void chiudi(String messaggio) {
        Spinner.setVisibility(View.GONE);
        // The toast is shown before finish and stays visible after the screen closes.
        Toast.makeText(Engine.getContext(), messaggio, Toast.LENGTH_LONG).show();
        finish();
    }
}
