/*
 * Shows the details of one recharge passed in the fragment arguments under "Elemento". Label and
 * value rows built by PopolaArray feed the RecyclerView adapter, and the recharge's renew status
 * decides which renewal control is shown. Voucher counts come from the recharge's voucher list,
 * with card rows only for accounts that are not fully online. Tapping renew posts the recharge
 * code, the default account's UUID and the total of remaining card vouchers to the renew_recharge
 * endpoint. The spinner shows until a reply arrives, then a popup gives the result.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_DettaglioRicariche_Adapter;
import com.app.day.Beans.BuoniCadHoc.RicaricheVoucher;
import com.app.day.Beans.DettaglioRicarica;
import com.app.day.Beans.Ricariche;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDettaglioRicarica extends Fragment {

    RecyclerView ListaRicariche;
    TextView Rinnova, rinnovocorso;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied.
        View view = Engine.getLayoutInflater().inflate(R.layout.layout_dettaglio_ricarica, null);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);

        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

        Rinnova = view.findViewById(R.id.textView52);

        rinnovocorso = view.findViewById(R.id.rinnovocorso);

        ListaRicariche = view.findViewById(R.id.dettaglio_ricarica);

        layoutManager = new LinearLayoutManager(getActivity());

        ListaRicariche.setLayoutManager(layoutManager);

        ListaRicariche.setHasFixedSize(true);

        ListaRicariche.setNestedScrollingEnabled(false);

        // A missing "Elemento" key gives null, which the checks below handle.
        Ricariche ricarica = (Ricariche) getArguments().getSerializable("Elemento");


        ((ActivityMain)getActivity()).ShowActionBarWithText("");

        if (ricarica != null) {

            ((ActivityMain)getActivity()).ShowActionBarWithText("Ricarica " + ricarica.getCODE());

            adapter = new Recycle_DettaglioRicariche_Adapter(PopolaArray(ricarica), getActivity(), getActivity().getSupportFragmentManager(), ricarica);

            ListaRicariche.setAdapter(adapter);
        }
        // A null recharge hides both views. The first two statuses compare exactly, "renewed"
        // ignores case, and any other status, including unknown ones, shows the renew button.
        if (ricarica == null || ricarica.getRenew_status().equals("not renewable")){
            Rinnova.setVisibility(View.GONE);
            rinnovocorso.setVisibility(View.GONE);
        }else
            if (ricarica.getRenew_status().equals("renewal in progress")){
                // INVISIBLE keeps the button's space in the layout, unlike GONE above.
                Rinnova.setVisibility(View.INVISIBLE);
                rinnovocorso.setText("La richiesta di rinnovo è stata ricevuta, ma non è ancora elaborata ");
                rinnovocorso.setVisibility(View.VISIBLE);
            }else if (ricarica.getRenew_status().toLowerCase().equals("renewed")){
                Rinnova.setVisibility(View.INVISIBLE);
                rinnovocorso.setText("La ricarica è già stata rinnovata");
                rinnovocorso.setVisibility(View.VISIBLE);
            }else {
                Rinnova.setVisibility(View.VISIBLE);
                rinnovocorso.setVisibility(View.INVISIBLE);
                Rinnova.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a default account the tap does nothing, since the request needs
                        // its UUID.
                        if (Environment.AccountPredefinito != null) {
                            setGestisciCloud(ricarica);
                        }
                    }
                });
            }
        return view;
    }

    /**
     * Rows in order: code, description, expiry, start, amount, then card counts when shown, then
     * cloud counts.
     */
    public ArrayList<DettaglioRicarica> PopolaArray(Ricariche ricarica) {

        ArrayList<DettaglioRicarica> array = new ArrayList<>();

        array.add(new DettaglioRicarica(getResources().getString(R.string.codice), ricarica.getCODE()));

        array.add(new DettaglioRicarica(getResources().getString(R.string.descrizione), ricarica.getDescription()));

        array.add(new DettaglioRicarica(getResources().getString(R.string.scadenza),

                (ricarica.getExpirydate().get(Calendar.DAY_OF_MONTH)) + "/" +

                        (((ricarica.getExpirydate().get(Calendar.MONTH) + 1) < 10) ? ("0" + (ricarica.getExpirydate().get(Calendar.MONTH) + 1)): (ricarica.getExpirydate().get(Calendar.MONTH) + 1)) + "/"

                        + ricarica.getExpirydate().get(Calendar.YEAR)));

        array.add(new DettaglioRicarica(getResources().getString(R.string.ini_valida),

                (ricarica.getStartDate().get(Calendar.DAY_OF_MONTH)) + "/" +

                        (((ricarica.getStartDate().get(Calendar.MONTH) + 1) < 10) ? ("0" + (ricarica.getStartDate().get(Calendar.MONTH) + 1)): (ricarica.getStartDate().get(Calendar.MONTH) + 1)) + "/"

                        + ricarica.getStartDate().get(Calendar.YEAR)));

        // Swaps the decimal point for a comma and appends the euro sign, so "12.50" becomes "12,50
        // €".
        array.add(new DettaglioRicarica(getResources().getString(R.string.amount), ricarica.getAmount().replace(".", ",") + " €"));

        if(Environment.AccountPredefinito != null) {
            // Card rows appear only for accounts that are not fully online; cloud rows are always
            // added.
            if (!Environment.AccountPredefinito.getIsFullOnline()) {
                array.add(new DettaglioRicarica(getResources().getString(R.string.card_caricati), "" + getVoucherCaricati("card", ricarica)));

                array.add(new DettaglioRicarica(getResources().getString(R.string.card_utilizzati), "" + getVoucherUtilizzati("card", ricarica)));

                array.add(new DettaglioRicarica(getResources().getString(R.string.card_residui), "" + getVoucherResidui("card", ricarica)));
            }
        }

        array.add(new DettaglioRicarica(getResources().getString(R.string.cloud_caricati), getVoucherCaricati("cloud", ricarica) + ""));

        array.add(new DettaglioRicarica(getResources().getString(R.string.cloud_utilizzati), getVoucherUtilizzati("cloud", ricarica) + ""));

        array.add(new DettaglioRicarica(getResources().getString(R.string.cloud_residui), getVoucherResidui("cloud", ricarica) + ""));

        return array;
    }

    /**
     * Uses the first voucher whose type equals name exactly; later vouchers of the same type are
     * ignored and no match gives 0. Quantity 10 with 3 used gives 7.
     */
    public int getVoucherResidui(String name, Ricariche ricarica) {
        for (RicaricheVoucher rv : ricarica.getArrayVoucher()) {
            if (rv.getType().equals(name)) {
                return (rv.getQuantity() - rv.getUsed());
            }
        }
        return 0;
    }

    /**
     * Same first-match lookup as getVoucherResidui, returning the used count.
     */
    public int getVoucherUtilizzati(String name, Ricariche ricarica) {
        for (RicaricheVoucher rv : ricarica.getArrayVoucher()) {
            if (rv.getType().equals(name)) {
                return rv.getUsed();
            }
        }
        return 0;
    }

    /**
     * Same first-match lookup, returning the loaded quantity.
     */
    public int getVoucherCaricati(String name, Ricariche ricarica) {
        for (RicaricheVoucher rv : ricarica.getArrayVoucher()) {
            if (rv.getType().equals(name)) {
                return rv.getQuantity();
            }
        }
        return 0;
    }

    /**
     * Reads Environment.AccountPredefinito without a null check; the renew click checks it before
     * calling.
     */
    public void setGestisciCloud(Ricariche ricarica) {
        Map<String, String> params = new HashMap<String, String>();
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
        params.put("user_account.recharge.code", ricarica.getCODE());
        params.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
        // Sends the remaining card vouchers as a string, summed by AllVoucherResidui.
        params.put("user_account.recharge.residue", AllVoucherResidui(ricarica));

        CallManager.setRinnovaRicarica(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The reply's description field, empty if absent, is shown through the error
                    // popup even on success.
                    JSONObject object = new JSONObject(result);
                    ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                    Alert.PopUP_Errore(getActivity(), object.optString("description"));
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), params, Environment.BaseUrl + "/orders/renew_recharge");
    }
    /**
     * Sums remaining vouchers over every card voucher and matches the type without regard to case,
     * unlike the first-match getters. Card vouchers with 10 minus 3 and 5 minus 5 give "7".
     */
    public String AllVoucherResidui(Ricariche ricarica) {
        int toret = 0;
        for (RicaricheVoucher rv : ricarica.getArrayVoucher()) {
            if(rv.getType().toLowerCase().equals("card")) {

                toret += (rv.getQuantity() - rv.getUsed());
            }
        }
        return toret + "";
    }
}
