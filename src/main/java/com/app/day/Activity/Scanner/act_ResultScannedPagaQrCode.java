package com.app.day.Activity.Scanner;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_Buoni_Adapter;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.Payment;
import com.app.day.Beans.Qrcode_Result;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class act_ResultScannedPagaQrCode extends AppCompatActivity {

    RecyclerView.Adapter RecycleAdapter;

    RecyclerView.LayoutManager layoutManager;

    RecyclerView recyclerView;

    ArrayList<Item_SaldoBuono> Balance;

    private JSONObject PAYMENTJSON;

    private Qrcode_Result RisultatoScansionato;

    private TextView Indirizzo_1, Indirizzo_2, Conferma, TotaleBuoni, TotaleImporto, Testo;

    RelativeLayout Spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scanned_scelta_buoni);

        Spinner = findViewById(R.id.spinner);
        Conferma = findViewById(R.id.conferma_pagamento);
        recyclerView = findViewById(R.id.rl_recicle);
        Indirizzo_1 = findViewById(R.id.indirizzo_1);
        Indirizzo_2 = findViewById(R.id.indirizzo_2);
        TotaleBuoni = findViewById(R.id.textView50);
        TotaleImporto = findViewById(R.id.textView51);
        Testo = findViewById(R.id.textView);

        //Prendo il risultato dello scanner
        RisultatoScansionato = (Qrcode_Result) getIntent().getSerializableExtra("Scanned");

        //Prendo il valore del PIN dEL QR CODE
        boolean Pin = getIntent().getBooleanExtra("showPin", false);

        // Recycle View
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The RecyclerView's own size does not depend on how many items it holds.
        recyclerView.setHasFixedSize(true);

        //Setto l'indirizzo del punto vendita
        Indirizzo_1.setText(RisultatoScansionato.getPOS().getName());
        Indirizzo_2.setText(RisultatoScansionato.getPOS().getLocation().getAddress().getStreetAddress().getStreet_Name() + ", " + RisultatoScansionato.getPOS().getLocation().getAddress().getCity());

        //Riempo la lista se esiste l'array
        if (RisultatoScansionato != null) {
            //Prendo la lista dei NuoviBuoni
            Balance = RisultatoScansionato.getPayment_Allowed().getBalance();

            if (Balance != null) {
                //Carico i dati nella Recycle
                RecycleAdapter = new Recycle_Buoni_Adapter(Balance, act_ResultScannedPagaQrCode.this, getSupportFragmentManager());
                recyclerView.setAdapter(RecycleAdapter);
            }
        }

        //Se l'account predefinito è di tipo "E"
        if(Environment.AccountPredefinito != null) {
            if (Environment.AccountPredefinito.getCustomerAccount() != null) {
                if(Environment.AccountPredefinito.getCustomerAccount().getCustomerType() != null) {
                    // The hidden list and totals and the single-voucher summary apply only to
                    // customer type "E".
                    if (Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E")) {
                        //Nascondo lista e totali
                        recyclerView.setVisibility(View.GONE);

                        TotaleBuoni.setVisibility(View.GONE);
                        TotaleImporto.setVisibility(View.GONE);

                        //Setto tpo Amount Buono
                        Item_SaldoBuono ItemBuono =  Balance.get(0);
                        // Type "E" accounts see no list, so the first balance entry is set through
                        // setUsatisingoli(1) here; Balance must be non-null and non-empty at this
                        // point.
                        ItemBuono.setUsatisingoli(1);
                        Balance.set(0, ItemBuono);

                        //Se il buono ha la scelta del piatto o di un menu
                        if(Environment.structMealMenu != null && Environment.structMealMenuSelected != null)
                        {
                            //Se l'array non è vuoto e la descrizione del menu non è vuota
                            if (!Environment.structMealMenu.isEmpty() && !Environment.structMealMenuSelected.getDescrizioneMenu().equals(""))
                            {
                                String Riepilogo = "<b>Menù Selezionato:</b><br><br> " + Environment.structMealMenuSelected.getDescrizioneMenu();
                                Testo.setText(Html.fromHtml(Riepilogo));
                                Testo.setTextColor(Engine.getContext().getResources().getColor(R.color.color_nero));
                            }
                        }
                        else
                        {
                            //Costruisco il riepilogo
                            String Riepilogo = "<b>Valore Pasto:</b><br><br> " + ItemBuono.getAmount() + " EUR";
                            Testo.setText(Html.fromHtml(Riepilogo));
                            Testo.setTextColor(Engine.getContext().getResources().getColor(R.color.color_nero));
                        }
                    }
                }
            }
        }

        //Parte l'evento di pagamento
        Conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mostro lo spinner
                Spinner.setVisibility(View.VISIBLE);

                //Param della chiamata
                Boolean LastStep = false;

                //Mando al Backendv
                if (Balance != null) {
                    //Array contenitore
                    JSONArray arrayPayment = new JSONArray();
                    for (Item_SaldoBuono data : Balance) {
                        JSONObject jsonObject = new JSONObject();
                        //Se il buono è staro Usato
                        if (data.getUsati() > 0) {
                            // Only entries with a positive count go into the payment array, and
                            // one is enough to let the payment proceed.
                            LastStep = true;
                            try {
                                jsonObject.put("amount", data.getAmount());
                                jsonObject.put("quantity", data.getUsati());

                                if(Environment.structMealMenuSelected != null)
                                {
                                    // meal_type is added only when a menu is selected, the account
                                    // allows a meal choice and the menu code is non-empty.
                                    if(Environment.AccountPredefinito.getMealChioce())
                                    {
                                        //Se l'opzione di Menu comprende la scelta del menu
                                        if (!Environment.structMealMenuSelected.getCodiceMenu().equals("")){
                                            jsonObject.put("meal_type", Environment.structMealMenuSelected.getCodiceMenu());
                                        }
                                    }
                                }
                                arrayPayment.put(jsonObject);
                            } catch (JSONException e) {
                                //Stoppo lo Spinner
                                Spinner.setVisibility(View.GONE);
                                e.printStackTrace();
                            }
                        }
                    }

                    //Controllo se sono state inseriti dei buoni
                    if (!LastStep) {
                        //Stoppo lo Spinner
                        Spinner.setVisibility(View.GONE);

                        //Devi selezionare un buono
                        Alert.PopUP_Errore(act_ResultScannedPagaQrCode.this, "Devi selezionare almeno 1 buono");
                    } else {

                        //Se il QR CODE contiene il popup sul PIN
                        if (Pin) {
                            //Stoppo lo Spinner
                            Spinner.setVisibility(View.GONE);

                            //Chiamo l'activity del PIN
                            Intent intent = new Intent(act_ResultScannedPagaQrCode.this, act_PinCodePagoQrCode.class);
                            intent.putExtra("payment", arrayPayment.toString());
                            intent.putExtra("Scanned", RisultatoScansionato);

                            // Brings an existing instance of the target activity to the front
                            // instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);

                        }
                        else {
                            //Altrimenti eseguo il pagamento online
                            CheckVoucherOnline(arrayPayment);
                        }
                    }
                }

            }
        });
    }

    //Costruzione Riepilogo Numero buoni Selezionati
    public void Totale_Valori(int qnt) {
        //Estraggo la stringa
        String testo = TotaleBuoni.getText().toString().replace("TOTALE ", "").replace(" BUONI", "").replace(" BUONO", "");

        //Converto a int
        int TotaleInt = Integer.parseInt(testo);

        //Sommo i due buoni
        TotaleInt = TotaleInt + qnt;
        //Setto il testo della label
        if (TotaleInt == 0) {
            TotaleBuoni.setText("TOTALE " + TotaleInt + " BUONI");
        } else if (TotaleInt == 1) {
            TotaleBuoni.setText("TOTALE " + TotaleInt + " BUONO");
        } else {
            TotaleBuoni.setText("TOTALE " + TotaleInt + " BUONI");
        }
    }

    //Costruzione Riepilogo Valore Importo Selezionati
    public void Totale_Importo(double Importo) {
        //Estraggo la stringa
        String testo = TotaleImporto.getText().toString().replace("€ ", "").replace(",", ".");
        //Converto a double
        double TotaleDouble = Double.parseDouble(testo);
        //Sommo i due buoni
        TotaleDouble = TotaleDouble + Importo;
        //Setto il testo della label
        TotaleImporto.setText(" " + "\u20ac" + " " + String.format("%.2f", TotaleDouble));
    }

    //Controllo voucher Online
    public void CheckVoucherOnline(JSONArray array) {
        //Oggetto principale
        PAYMENTJSON = new JSONObject();

        try {
            //Passo l'array
            PAYMENTJSON.put("payment", array);
            // Dotted names are literal keys of one flat object, not nested objects; the
            // authorization code is sent empty in this flow.
            PAYMENTJSON.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
            PAYMENTJSON.put("id_transaction", RisultatoScansionato.getPayment_Allowed().getId_Transaction());
            PAYMENTJSON.put("pos.code", RisultatoScansionato.getPOS().getCode());
            PAYMENTJSON.put("pos.authorization_code", "");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        //Passo l'oggetto costruito prima
        CallManager.setPagamentoPOS(act_ResultScannedPagaQrCode.this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The first parse only checks the response; a body that is not a JSON object ends
                // in the empty catch with no navigation.
                try {
                    //Verifico che la risposta sia un JSON valido
                    new JSONObject(result);
                    //Stoppo lo Spinner
                    Spinner.setVisibility(View.GONE);
                    //Oggetto per il trasferimento alla schermata finale
                    Payment payment = null;

                    try {
                        payment = new Payment(new JSONObject(result));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //se l'oggetto ha dei dati
                    if(payment != null) {
                        //Chiamo l'activity del Pagamento Autorizzato
                        Intent intent = new Intent(act_ResultScannedPagaQrCode.this, act_PagamentoAutorizzato.class);
                        intent.putExtra("pagamento", payment);
                        intent.putExtra("quantita", 0);
                        intent.putExtra("Scanned", RisultatoScansionato);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }

                } catch (JSONException exception) {}
            }

            @Override
            public void onError(String error) {
                //Messaggio Errore
                Alert.PopUP_Errore(act_ResultScannedPagaQrCode.this, error );
                //Stoppo lo Spinner
                Spinner.setVisibility(View.GONE);
            }
        }, Engine.getContext(), PAYMENTJSON, Environment.API_PayQrCode);
    }
}
