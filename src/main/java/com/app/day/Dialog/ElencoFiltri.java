/*
 * Shows a filter dialog over ActivityMain and reloads the transaction list from the server when
 * the user picks a transaction type. onCreateView reads the activity's current filter to decide
 * which row shows its check flag. Tapping the flagged row clears the filter by passing an empty
 * string, and tapping any other row selects that row's type. getMovimenti closes the dialog, asks
 * for the default account's transactions through CallManager and fills the shared Environment
 * lists on success. It then has the activity redraw and stores the new filter and title there. The
 * host activity must be an ActivityMain, because it is cast without a check.
 */
package com.app.day.Dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.Movimenti.Movimenti;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ElencoFiltri extends DialogFragment {

    RelativeLayout Ln_Card, Ln_Cloud, Ln_Online;
    /**
     * The check marks carry the current selection: their visibility is set from the activity's
     * filter in onCreateView and read back by the click handlers to decide between toggling off
     * and selecting.
     */
    ImageView flag_card,  flag_cloud, flag_online;
    /**
     * Cached here so the network callbacks in getMovimenti, which run after dismiss(), can still
     * reach the activity without going through the fragment.
     */
    ActivityMain act;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = Engine.getLayoutInflater().inflate(R.layout.elenco_filtri, null);

        Ln_Card = (RelativeLayout) view.findViewById(R.id.ln_filter_card);
        Ln_Cloud = (RelativeLayout) view.findViewById(R.id.ln_filter_cloud);
        Ln_Online = (RelativeLayout) view.findViewById(R.id.ln_filter_online);
        flag_card = (ImageView) view.findViewById(R.id.imageView13_card_flag);
        flag_cloud = (ImageView) view.findViewById(R.id.imageView13_cloud_flag);
        flag_online = (ImageView) view.findViewById(R.id.imageView13_online_flag);

        act = (ActivityMain) getActivity();

        // The online row is always hidden here, so its listener below cannot be reached from this
        // layout and only card or cloud can be chosen.
        Ln_Online.setVisibility(View.GONE);

        // Accounts flagged as full online lose the card row as well, which leaves only the cloud
        // choice.
        if(Environment.AccountPredefinito.getIsFullOnline()){
            Ln_Card.setVisibility(View.GONE);
        }


        Ln_Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A visible flag means card is the active filter, so a second tap clears the
                // filter instead of asking for card again.
                if(flag_card.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("Card");
                }

            }
        });

        Ln_Cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(flag_cloud.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("Cloud");
                }

            }
        });

        Ln_Online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(flag_online.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("Online");
                }

            }
        });

        // The activity stores the type in the case it was passed, for example "Card". Lowercasing
        // it gives "card", which turns on flag_card. A value outside the four cases leaves the
        // flags as the layout defines them.
        String filter = ((ActivityMain) getActivity()).getTipologiaFiltoSelezionato();

        filter = filter.toLowerCase();

        if (filter.equals("")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
            flag_online.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("card")) {
            flag_card.setVisibility(View.VISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
            flag_online.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("cloud")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.VISIBLE);
            flag_online.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("online")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
            flag_online.setVisibility(View.VISIBLE);
        }

        return view;

    }


    @Override
    public void onStart() {
        super.onStart();
        // The dialog takes 80% of the display width with integer arithmetic, for example 1080 -
        // (1080*20)/100 = 864 pixels.
        Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        width = width - ((width * 20) / 100);
        getDialog().getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A touch outside the dialog closes it without sending any request.
        getDialog().setCanceledOnTouchOutside(true);

    }


    /**
     * The dialog closes first and the activity's spinner stands in as progress. The request
     * carries the session token as a Bearer header.
     */
    public void getMovimenti(final String type){
        dismiss();
        Map<String, String> map = new HashMap<String, String>();
        act.getSpinner().setVisibility(View.VISIBLE);
        map.put("Authorization", "Bearer " + Environment.Token);
        // The lists are replaced before the request, so they stay empty until onSuccess fills
        // them; a body that does not parse puts the previous lists back.
        final ArrayList<Movimenti> previousMovimenti = Environment.structListMovimenti;
        final ArrayList<Integer> previousMesi = Environment.structListMesiDaMostrare;
        Environment.structListMovimenti = new ArrayList<>();
        Environment.structListMesiDaMostrare = new ArrayList<>();
        // "Card" becomes "?type=card". An empty type adds no query, so the server is asked for
        // every transaction of the account.
        String params = "";
        if(!type.equals("")){
            params = "?type=" + type.toLowerCase();
        }


        // The URL is the transactions base, then the default account's UUID, then "/transactions",
        // then the optional type query.
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    act.getSpinner().setVisibility(View.GONE);
                    JSONArray ArrayJson = new JSONArray(result);
                    // Each array element becomes one Movimenti and is appended in server order to
                    // the list that was emptied before the request.
                    for (int i =0; i<ArrayJson.length(); i++){
                        Environment.structListMovimenti.add(new Movimenti(ArrayJson.optJSONObject(i)));
                    }

                    // The filter and title are stored only after the list has been rebuilt, so a
                    // parse failure keeps the previous filter selected.
                    act.RestartListOfMovimenti();
                    act.setTipologiaFiltoSelezionato(type);
                    if(type.equals("")){
                        // Clearing the filter puts the generic title back; otherwise the title
                        // shows the type as passed, for example "Cloud".
                        act.getTitolo().setText("Filtra");
                    }else{
                        act.getTitolo().setText(type);
                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                    Environment.structListMovimenti = previousMovimenti;
                    Environment.structListMesiDaMostrare = previousMesi;
                    act.RestartListOfMovimenti();
                }
            }

            @Override
            public void onError(String result) {
                // Only the spinner is handled here. The lists are not put back as they are in the
                // parse-failure path, and the filter and title keep their old values.
                act.getSpinner().setVisibility(View.GONE);
            }
        }, Engine.getContext(), map, Environment.API_Movimenti + Environment.AccountPredefinito.getUUID() + "/transactions" + params);
    }
}
