package com.app.day.Activity.Scanner;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Activity.BaseActivity;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.FragmentIntermediate;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a paper-voucher scan ("Scanned" from ActivityMain, request code 456). The scanned codes
 * are kept until they are converted into online vouchers of the default account, so the user can
 * close this screen, scan another voucher from FragmentIntermediate and convert them together.
 */
public class act_ResultScannedOnline extends AppCompatActivity {

    /**
     * Static, so the codes survive between the NO_HISTORY instances of this screen. Cleared after a
     * conversion or a refused one.
     */
    static ArrayList<String> Scansionati = new ArrayList<>();

    private TextView Numero, Elenco, Converti, AltroBuono;
    private RelativeLayout Spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scanned_result);

        Spinner = findViewById(R.id.spinner);
        Numero = findViewById(R.id.quantita);
        Elenco = findViewById(R.id.txt_1);
        Converti = findViewById(R.id.txt_prosegui);
        AltroBuono = findViewById(R.id.chiudi);

        String scansionato = getIntent().getStringExtra("Scanned");
        if (scansionato != null && !scansionato.trim().isEmpty() && !Scansionati.contains(scansionato.trim()))
            Scansionati.add(scansionato.trim());
        mostraScansionati();

        Converti.setOnClickListener(v -> convertiBuoni());
        // Torno alla schermata di scansione per il buono successivo
        AltroBuono.setOnClickListener(v -> finish());
    }

    private void mostraScansionati() {
        Numero.setText(Scansionati.size() == 1 ? "1 BUONO" : Scansionati.size() + " BUONI");
        Elenco.setText(TextUtils.join("\n", Scansionati));
    }

    //Converto i buoni scansionati in buoni online
    public void convertiBuoni() {
        if (Scansionati.isEmpty()) {
            Alert.PopUP_Errore(this, "Devi scansionare almeno 1 buono");
            return;
        }
        if (Environment.AccountPredefinito == null || Environment.AccountPredefinito.getUUID() == null) {
            Alert.PopUP_Errore(this, "Nessun prodotto predefinito");
            return;
        }
        Spinner.setVisibility(View.VISIBLE);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
        parameters.put("vouchers", TextUtils.join("|", Scansionati));

        CallManager.setConvertBuoni(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                String descrizione = "";
                try {
                    descrizione = new JSONObject(result).optString("description");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Scansionati.clear();
                // Back in ActivityMain the scan entry screen closes itself
                FragmentIntermediate.flagRestart = false;
                getBuoniAccount(descrizione.isEmpty() ? "Buoni convertiti" : descrizione);
            }

            @Override
            public void onError(String result) {
                // A refused code would stay in the list and refuse every later conversion
                Scansionati.clear();
                mostraScansionati();
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(act_ResultScannedOnline.this, result);
            }
        }, Engine.getContext(), parameters, Environment.API_ConvertBuoni);
    }

    //Rileggo il saldo del prodotto predefinito (i buoni online sono cambiati), poi chiudo
    public void getBuoniAccount(final String messaggio) {
        act_ResultScannedCadHoc.rileggiSaldo(this, Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance", () -> chiudi(messaggio));
    }

    private void chiudi(String messaggio) {
        Spinner.setVisibility(View.GONE);
        Toast.makeText(Engine.getContext(), messaggio, Toast.LENGTH_LONG).show();
        finish();
    }
}
