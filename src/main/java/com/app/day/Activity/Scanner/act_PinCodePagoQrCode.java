/*
 * Collects a six-digit code across six one-character boxes, then posts the payment to the QR
 * payment endpoint. Each box but the last moves focus forward once it holds a character. The
 * confirm button joins the trimmed box texts and calls CheckVoucherOnline only when the result has
 * exactly six characters. On success the server's reply becomes a Payment, passed with the scanned
 * data to act_PagamentoAutorizzato, and this screen closes. On error the server message is shown
 * and the user can try again.
 */
package com.app.day.Activity.Scanner;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.Payment;
import com.app.day.Beans.Qrcode_Result;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN step of a QR payment whose check asked for an authorization code. Receives "payment" (the
 * JSON array of chosen vouchers, as a string) and "Scanned" (Qrcode_Result) from
 * act_ResultScannedPagaQrCode, and pays like that screen with "pos.authorization_code" = the six
 * digits.
 */
public class act_PinCodePagoQrCode extends AppCompatActivity {

    /**
     * Boxes in on-screen order; their texts are joined in this order to form the code.
     */
    private EditText[] Cifre;
    private TextView Conferma;
    private RelativeLayout Spinner;
    private Qrcode_Result RisultatoScansionato;
    /**
     * Kept as text and parsed back into a JSON array only when paying.
     */
    private String Pagamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_paga_qrcode);

        Spinner = findViewById(R.id.spinner);
        Conferma = findViewById(R.id.conferma_pagamento);
        Cifre = new EditText[]{findViewById(R.id.cod_aut_numb_1), findViewById(R.id.cod_aut_numb_2),
                findViewById(R.id.cod_aut_numb_3), findViewById(R.id.cod_aut_numb_4),
                findViewById(R.id.cod_aut_numb_5), findViewById(R.id.cod_aut_numb_6)};

        Pagamento = getIntent().getStringExtra("payment");
        RisultatoScansionato = (Qrcode_Result) getIntent().getSerializableExtra("Scanned");

        // Ogni cifra inserita passa alla casella successiva
        for (int i = 0; i < Cifre.length - 1; i++) {
            final EditText successiva = Cifre[i + 1];
            Cifre[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only reaching one character moves on; deleting a digit does not move focus
                    // back.
                    if (s.length() == 1)
                        successiva.requestFocus();
                }
            });
        }

        Conferma.setOnClickListener(v -> {
            String pin = "";
            for (EditText cifra : Cifre)
                pin += cifra.getText().toString().trim();

            // Trimming drops blanks, so an empty or space-only box shortens the code; for example,
            // five filled boxes give length 5 and the error popup.
            if (pin.length() != Cifre.length) {
                Alert.PopUP_Errore(act_PinCodePagoQrCode.this, "Inserisci il codice di autorizzazione di 6 cifre");
            } else {
                CheckVoucherOnline(pin);
            }
        });
    }

    //Pagamento con codice di autorizzazione
    public void CheckVoucherOnline(String pin) {
        // Hidden again in both callbacks, so it stays up for exactly one request.
        Spinner.setVisibility(View.VISIBLE);

        JSONObject PAYMENTJSON = new JSONObject();
        try {
            // Parsed so the vouchers are sent as a nested array, not as a quoted string.
            PAYMENTJSON.put("payment", new JSONArray(Pagamento));
            PAYMENTJSON.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
            PAYMENTJSON.put("id_transaction", RisultatoScansionato.getPayment_Allowed().getId_Transaction());
            PAYMENTJSON.put("pos.code", RisultatoScansionato.getPOS().getCode());
            PAYMENTJSON.put("pos.authorization_code", pin);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        CallManager.setPagamentoPOS(act_PinCodePagoQrCode.this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                Spinner.setVisibility(View.GONE);
                try {
                    Payment payment = new Payment(new JSONObject(result));

                    Intent intent = new Intent(act_PinCodePagoQrCode.this, act_PagamentoAutorizzato.class);
                    intent.putExtra("pagamento", payment);
                    intent.putExtra("quantita", 0);
                    intent.putExtra("Scanned", RisultatoScansionato);
                    // Brings an existing act_PagamentoAutorizzato forward instead of stacking a
                    // new one, and finish removes the PIN screen from the back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    finish();
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(act_PinCodePagoQrCode.this, error);
            }
        }, Engine.getContext(), PAYMENTJSON, Environment.API_PayQrCode);
    }
}
