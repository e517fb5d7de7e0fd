/*
 * Lets the user choose how many CadHoc vouchers of each value to move into the wallet, then sends
 * that choice to the backend. onCreateView builds Buoni from MethodAccount's "cadhoc" list with
 * every selected count set to zero, and gives that same list to the adapter. Counts set through
 * the adapter are read back from those items when Attiva is tapped. The running total shown in
 * Totale is kept by UpdateTotaleBuoni, which reads the label's own text back as its starting
 * value. The remaining click_Buono callbacks do nothing here or return zero.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_PagamentoBuoni_Cadhoc_Adapter;
import com.app.day.Adapter.click_Buono;
import com.app.day.Beans.GiftcardAmount;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Attiva buoni" (Fragment_Account row Ln_Attiva_CH, Fragment_CadHoc_Cloud second tile): choose how
 * many CadHoc vouchers of each value to activate on the wallet (cloud) and move them there. After
 * the move the CadHoc balance is reloaded and the home is shown.
 */
public class Fragment_CadHoc_AddBuoniCloud extends Fragment implements click_Buono {

    View view;
    RecyclerView recyclerView;
    TextView Totale, Attiva, NoBuoni;
    /**
     * Buoni is the list the adapter shows, and the click handler reads the same list, so counts
     * changed on its items reach the request.
     */
    ArrayList<Item_SaldoBuono> Buoni;

    public Fragment_CadHoc_AddBuoniCloud() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_cadhoc_add_buonicadhoc, container, false);

        ((ActivityMain) getActivity()).ShowActionBarWithText("Attiva buoni");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Homepage, Environment.Fire_SName_CH_Gestisci_Wallet);

        recyclerView = view.findViewById(R.id.rl_recicle);
        Totale = view.findViewById(R.id.totale);
        Attiva = view.findViewById(R.id.txt_prosegui);
        NoBuoni = view.findViewById(R.id.no_buoni_message);

        //Buoni CadHoc per taglio, con i contatori a zero
        Buoni = new ArrayList<>();
        // A null result leaves Buoni empty, and the NoBuoni message is then shown.
        ArrayList<Item_SaldoBuono> cadhoc = MethodAccount.getArrayBuoni("cadhoc");
        if (cadhoc != null) {
            for (Item_SaldoBuono buono : cadhoc) {
                Item_SaldoBuono copia = new Item_SaldoBuono(buono);
                // Every row starts at zero, so nothing is selected when the screen opens.
                copia.setUsatiZero(0);
                Buoni.add(copia);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new Recycle_PagamentoBuoni_Cadhoc_Adapter(Buoni, getActivity(), getFragmentManager(), this));
        NoBuoni.setVisibility(Buoni.isEmpty() ? View.VISIBLE : View.GONE);
        // This starting text has to stay in the form UpdateTotaleBuoni parses back: digits with a
        // comma, then the euro sign.
        Totale.setText("0,00 \u20AC");

        Attiva.setOnClickListener(v -> {
            JSONArray vouchers = new JSONArray();
            try {
                for (Item_SaldoBuono buono : Buoni) {
                    // Only values with a count above zero go into the request, so a value left at
                    // zero is not sent.
                    if (buono.getUsati() > 0) {
                        JSONObject voucher = new JSONObject();
                        voucher.put("amount", String.valueOf(buono.getAmount()));
                        voucher.put("quantity", buono.getUsati());
                        vouchers.put(voucher);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With nothing picked, only the error popup appears and no request is made.
            if (vouchers.length() == 0)
                Alert.PopUP_Errore(getActivity(), "Devi selezionare almeno 1 buono");
            else
                moveToWallet(vouchers);
        });
        return view;
    }

    public void moveToWallet(JSONArray vouchers) {
        JSONObject parameters = new JSONObject();
        try {
            // The request body holds the user's UUID and the array of value and quantity pairs.
            parameters.put("user.uuid", Environment.UUID);
            parameters.put("vouchers", vouchers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((ActivityMain) getActivity()).showSpinner(true);
        CallManager.moveToWallet(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                String descrizione = "";
                try {
                    // optString gives an empty string when "description" is missing. That empty
                    // string, or a body that is not JSON, falls back to the text "Buoni attivati".
                    descrizione = new JSONObject(result).optString("description");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Alert.PopUpComunicazione(getActivity(), "Attiva buoni", descrizione.isEmpty() ? "Buoni attivati" : descrizione);
                // Reloads the CadHoc balance, then shows the home
                ((ActivityMain) getActivity()).getBuoniAccountCadHoc(true);
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).showSpinner(false);
                // The error text from the call is shown as it arrives.
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), parameters, Environment.API_MoveToWallet);
    }

    @Override
    public void UpdateTotaleBuoni(double valore, boolean add) {
        // The total is parsed back from the label. For example, "10,00 €" becomes "10.00 " and
        // then 10.0; adding a 10 € voucher gives 20.0, which is written back as "20,00 €".
        double total = Double.parseDouble(Totale.getText().toString().replace(",", ".").replace("\u20AC", "").trim());
        total = add ? total + valore : total - valore;
        Totale.setText(String.format("%.2f", total).replace(".", ",") + " \u20AC");
    }

    @Override
    public boolean verifyTotaleBuoni(double valore, boolean add) {
        // No amount to reach here: every addition goes through without asking
        return false;
    }

    @Override
    public void UpdateArrayBuoni(Item_SaldoBuono item, boolean add) {
        // The adapter keeps the count on the item itself
    }

    @Override
    public void UpdateTotale(double valore, boolean add) {
    }

    @Override
    public void UpdateTotaleGift(double valore, boolean add) {
    }

    @Override
    public void UpdateArrayBuoniGift(GiftcardAmount item, boolean add) {
    }

    /**
     * This screen has no selected, voucher or wallet amount to report, so these three lookups
     * return 0.
     */
    @Override
    public double findImportSelected() {
        return 0;
    }

    @Override
    public double findImportBuoni() {
        return 0;
    }

    @Override
    public double findImportWallet() {
        return 0;
    }

    /**
     * No amount needs to be covered when activating, so no automatic voucher choice is made.
     */
    @Override
    public void calculateBuoni(ArrayList<Item_SaldoBuono> items, Double amount) {
    }

    @Override
    public void calculateBuoniGift(double amount) {
    }
}
