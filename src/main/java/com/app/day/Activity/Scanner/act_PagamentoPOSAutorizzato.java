/*
 * Confirms a point-of-sale payment code: onCreate takes the code, expiry, instructions and
 * optional menu from the intent, passes the code to AccountStorage, shows it, and sends a push
 * event tagged qr_pagato. It builds one info text that is both displayed and shared. Back is
 * disabled, and the close button restarts ActivityMain in a cleared task.
 */
package com.app.day.Activity.Scanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.PagamentoPos.AccountStorage;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;

public class act_PagamentoPOSAutorizzato extends AppCompatActivity {

    private TextView data_ora;
    private TextView codice_op;
    private TextView info;
    private TextView Chiudi;
    private TextView Condividi;
    private TextView indirizzo_1;
    private TextView indirizzo_2;

    String data = "";
    String Codice;
    String dataScadenza;
    String timescadenza;
    String testo = "";
    String istruzioni;
    String menuSelezionato;

    /**
     * The back key is swallowed, so the close button is the only way out.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pay_pos_ok);

        data_ora = findViewById(R.id.data_ora);
        codice_op = findViewById(R.id.codice_op);
        info = findViewById(R.id.textView59);
        RelativeLayout Rl_Container = findViewById(R.id.container);
        Chiudi = findViewById(R.id.chiudi);
        Condividi = findViewById(R.id.codividi);

        Codice = getIntent().getStringExtra("code");
        dataScadenza = getIntent().getStringExtra("dataScadenza");
        timescadenza = getIntent().getStringExtra("timescadenza");
        istruzioni = getIntent().getStringExtra("istruzioni");
        menuSelezionato = getIntent().getStringExtra("menuselezionato");

        AccountStorage.SetAccount(act_PagamentoPOSAutorizzato.this, Codice);

        codice_op.setText(Codice);

        TagsBundle bundle = new TagsBundle.Builder()
                .putBoolean("qr_pagato", true)
                .build();

        Engine.PW_setEvent(Environment.PW_Paga_PNR,bundle);

        Chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent INT = new Intent(act_PagamentoPOSAutorizzato.this, ActivityMain.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included,
                // so the main screen starts with nothing behind it.
                INT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(INT);
            }
        });

        // yyyyMMdd -> dd-MM-yyyy
        if (dataScadenza.length() == 8) {
            data = dataScadenza.substring(6,8) + "-" + dataScadenza.substring(4,6) + "-" + dataScadenza.substring(0,4);
        }

        testo += "Codice valido fino alle ore " + timescadenza + " del giorno " + data;

        // The menu line is added only when the extra is present and not blank after trimming.
        if (menuSelezionato != null && !menuSelezionato.trim().equals("")) {
            testo += "\n\nMenù Selezionato: " + menuSelezionato;
        }

        // Instructions are appended unchecked, so a missing extra adds the text null.
        testo += "\n\n" + istruzioni;

        Condividi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text puts the code first, then the full info text, which already
                // ends with the instructions.
                sendIntent.putExtra(Intent.EXTRA_TEXT,"Comunica il codice all'esercente " + Codice + "\n\n" + testo);
                sendIntent.setType("text/plain");

                // testo is read at click time, when it is already complete.
                startActivity(Intent.createChooser(sendIntent, "Condividi attraverso : "));
            }
        });

        info.setText(testo);
    }
}
