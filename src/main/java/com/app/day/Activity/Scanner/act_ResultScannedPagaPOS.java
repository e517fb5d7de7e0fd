/*
 * Lets the user pick cloud vouchers of the default account, and a menu when that account has meal
 * choice, then asks the server for a POS payment code and opens act_PagamentoPOSAutorizzato with
 * it. onCreate fills Balance and hands it to Recycle_Buoni_Adapter, which reports each change back
 * through Totale_Valori and Totale_Importo; those two methods keep the running totals only in the
 * texts of two TextViews. The Conferma handler reads the counts from Balance and the chosen menu
 * from the shared Environment.structMealMenuSelected, which getMealMenu resets. Only after both
 * checks pass does PagaPOS send the request.
 */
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
import com.app.day.Adapter.Recycle_Mealmenu_Adapter;
import com.app.day.Beans.Item_Meal_Menu;
import com.app.day.Beans.Item_SaldoBuono;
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

/**
 * Pay at a POS with a code (from Fragment_Paga, no extras): choose the cloud vouchers (and the menu
 * when the default account has meal choice), ask the server for a payment code, then show it in
 * act_PagamentoPOSAutorizzato. Recycle_Buoni_Adapter and Recycle_Mealmenu_Adapter report every
 * change through Totale_Valori and Totale_Importo.
 */
public class act_ResultScannedPagaPOS extends AppCompatActivity {

    /**
     * recyclerView lists the vouchers in Balance; recyclerViewMenu stays hidden unless getMealMenu
     * gets at least one menu back.
     */
    RecyclerView recyclerView, recyclerViewMenu;

    /**
     * Built in onCreate from the cloud vouchers; the voucher adapter and the Conferma handler both
     * work on these same objects, so the counts set in the list are the ones sent.
     */
    ArrayList<Item_SaldoBuono> Balance;

    private TextView Conferma, TotaleBuoni, TotaleImporto, Testo;

    /**
     * Overlay shown while a request runs; every callback of getMealMenu and PagaPOS hides it
     * again.
     */
    RelativeLayout Spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scanned_scelta_buoni_pos);

        Spinner = findViewById(R.id.spinner);
        Conferma = findViewById(R.id.conferma_pagamento);
        recyclerView = findViewById(R.id.rl_recicle);
        recyclerViewMenu = findViewById(R.id.rl_recicle_menu);
        TotaleBuoni = findViewById(R.id.textView50);
        TotaleImporto = findViewById(R.id.textView51);
        Testo = findViewById(R.id.textView);

        // Totale_Valori and Totale_Importo parse these texts back
        TotaleBuoni.setText("TOTALE 0 BUONI");
        TotaleImporto.setText("\u20ac 0,00");

        //Buoni in cloud del prodotto predefinito, con i contatori a zero
        Balance = new ArrayList<>();
        // When getArrayBuoni returns null, Balance stays empty, and Conferma can then only show
        // the "at least 1 voucher" error.
        ArrayList<Item_SaldoBuono> cloud = MethodAccount.getArrayBuoni("cloud");
        if (cloud != null) {
            for (Item_SaldoBuono buono : cloud) {
                Item_SaldoBuono copia = new Item_SaldoBuono(buono);
                copia.setUsatiZero(0);
                Balance.add(copia);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new Recycle_Buoni_Adapter(Balance, act_ResultScannedPagaPOS.this, getSupportFragmentManager()));
        recyclerViewMenu.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewMenu.setVisibility(View.GONE);

        //Se l'account predefinito è di tipo "E": un buono del primo taglio, senza lista
        if (Environment.AccountPredefinito != null && Environment.AccountPredefinito.getCustomerAccount() != null
                && "E".equals(Environment.AccountPredefinito.getCustomerAccount().getCustomerType())) {
            // For type "E" the user cannot choose: list and totals are hidden, and the only
            // selection is the one set on the first voucher below.
            recyclerView.setVisibility(View.GONE);
            TotaleBuoni.setVisibility(View.GONE);
            TotaleImporto.setVisibility(View.GONE);

            // With no cloud vouchers nothing is marked and the explanatory text is left unchanged.
            if (!Balance.isEmpty()) {
                Balance.get(0).setUsatisingoli(1);
                Testo.setText(Html.fromHtml("<b>Valore Pasto:</b><br><br> " + Balance.get(0).getAmount() + " EUR"));
                Testo.setTextColor(Engine.getContext().getResources().getColor(R.color.color_nero));
            }

            // The menu is fetched only for type "E" accounts that have meal choice; for other
            // accounts recyclerViewMenu stays hidden.
            if (Environment.AccountPredefinito.getMealChioce())
                getMealMenu();
        }

        Conferma.setOnClickListener(v -> {
            // One JSON object per voucher with getUsati() above zero; for example entries of 8.00
            // used 2 and 0 times give [{"amount":8.0,"quantity":2}].
            JSONArray arrayPayment = new JSONArray();
            try {
                for (Item_SaldoBuono data : Balance) {
                    if (data.getUsati() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("amount", data.getAmount());
                        jsonObject.put("quantity", data.getUsati());
                        // meal_type is added only when a menu with a non-empty code is selected
                        // and the account has meal choice.
                        if (Environment.structMealMenuSelected != null && Environment.AccountPredefinito.getMealChioce()
                                && !Environment.structMealMenuSelected.getCodiceMenu().equals(""))
                            jsonObject.put("meal_type", Environment.structMealMenuSelected.getCodiceMenu());
                        arrayPayment.put(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (arrayPayment.length() == 0) {
                Alert.PopUP_Errore(act_ResultScannedPagaPOS.this, "Devi selezionare almeno 1 buono");
            } else if (Environment.AccountPredefinito.getMealChioce() && !Environment.structMealMenu.isEmpty()
                    && (Environment.structMealMenuSelected == null || Environment.structMealMenuSelected.getCodiceMenu().equals(""))) {
                Alert.PopUP_Errore(act_ResultScannedPagaPOS.this, "Devi selezionare almeno 1 menu");
            } else {
                PagaPOS(arrayPayment);
            }
        });
    }

    //Costruzione Riepilogo Numero buoni Selezionati
    public void Totale_Valori(int qnt) {
        // Reads the current count back from the label: "TOTALE 1 BUONO" becomes "1"; with qnt 2
        // the label turns into "TOTALE 3 BUONI", and a negative qnt lowers it.
        String testo = TotaleBuoni.getText().toString().replace("TOTALE ", "").replace(" BUONI", "").replace(" BUONO", "");
        int TotaleInt = Integer.parseInt(testo.trim()) + qnt;
        TotaleBuoni.setText("TOTALE " + TotaleInt + (TotaleInt == 1 ? " BUONO" : " BUONI"));
    }

    //Costruzione Riepilogo Valore Importo Selezionati
    public void Totale_Importo(double Importo) {
        // Reads the amount back from the label: "€ 0,00" becomes "0.00", plus 4.5 gives 4.5, shown
        // as "€ 4,50".
        String testo = TotaleImporto.getText().toString().replace("\u20ac", "").replace(",", ".");
        double TotaleDouble = Double.parseDouble(testo.trim()) + Importo;
        TotaleImporto.setText("\u20ac " + String.format("%.2f", TotaleDouble).replace(".", ","));
    }

    //Menu del prodotto predefinito
    public void getMealMenu() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        // The list and the selection are shared statics, so both are reset before the call;
        // Conferma then sees only menus loaded for this account.
        Environment.structMealMenu.clear();
        Environment.structMealMenuSelected = null;
        Spinner.setVisibility(View.VISIBLE);

        CallManager.getMealMenu(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                Spinner.setVisibility(View.GONE);
                try {
                    // A parse failure keeps any menus already added and leaves the menu list
                    // hidden only if none were added.
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        if (array.optJSONObject(i) != null)
                            Environment.structMealMenu.add(new Item_Meal_Menu(array.optJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!Environment.structMealMenu.isEmpty()) {
                    recyclerViewMenu.setAdapter(new Recycle_Mealmenu_Adapter(Environment.structMealMenu, act_ResultScannedPagaPOS.this, getSupportFragmentManager()));
                    recyclerViewMenu.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(act_ResultScannedPagaPOS.this, result);
            }
        }, Engine.getContext(), headers, Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/meal_type");
    }

    //Richiesta del codice di pagamento al POS
    public void PagaPOS(JSONArray array) {
        Spinner.setVisibility(View.VISIBLE);

        // Request body: the voucher array under "payment" plus the default account's UUID.
        JSONObject PAYMENTJSON = new JSONObject();
        try {
            PAYMENTJSON.put("payment", array);
            PAYMENTJSON.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        CallManager.setPagamentoPOS(act_ResultScannedPagaPOS.this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Missing keys come through as empty strings from optString; if the body is not a
                // JSON object only the stack trace is printed and this screen stays open.
                Spinner.setVisibility(View.GONE);
                try {
                    JSONObject risposta = new JSONObject(result);

                    Intent intent = new Intent(act_ResultScannedPagaPOS.this, act_PagamentoPOSAutorizzato.class);
                    intent.putExtra("code", risposta.optString("code"));
                    intent.putExtra("dataScadenza", risposta.optString("expiry_date"));
                    intent.putExtra("timescadenza", risposta.optString("expiry_time"));
                    intent.putExtra("istruzioni", risposta.optString("instructions"));
                    intent.putExtra("menuselezionato", Environment.structMealMenuSelected != null ? Environment.structMealMenuSelected.getDescrizioneMenu() : "");
                    startActivity(intent);
                    // Finishing removes the selection screen, so going back from the code screen
                    // skips it.
                    finish();
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(act_ResultScannedPagaPOS.this, error);
            }
        }, Engine.getContext(), PAYMENTJSON, Environment.API_PayPOS);
    }
}
