/*
 * Shows a three-choice filter dialog for the voucher list and applies the choice locally, without
 * a network call. The rows come from ids shared with the transaction filter layout, but they stand
 * for the codes "0", "1" and "2", which getMovimenti labels "Validi", "Utilizzati" and "Scaduti".
 * The flags are set from the activity's stored voucher code. Tapping the flagged row clears the
 * code to "", and tapping another row selects that row's code. The chosen code is saved on
 * ActivityMain, the activity's label is updated and the activity rebuilds the voucher list.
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
import android.widget.TextView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Engine;
import com.app.day.R;

public class ElencoFiltriBuoni extends DialogFragment {

    /**
     * The field names follow the layout ids: the card, cloud and online rows hold codes "0", "1"
     * and "2".
     */
    RelativeLayout Ln_Card, Ln_Cloud, Ln_Online;
    ImageView flag_card,  flag_cloud, flag_online;
    ActivityMain act;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = Engine.getLayoutInflater().inflate(R.layout.elenco_filtri_buoni, null);

        Ln_Card = (RelativeLayout) view.findViewById(R.id.ln_filter_card);
        Ln_Cloud = (RelativeLayout) view.findViewById(R.id.ln_filter_cloud);
        Ln_Online = (RelativeLayout) view.findViewById(R.id.ln_filter_online);
        flag_card = (ImageView) view.findViewById(R.id.imageView13_card_flag);
        flag_cloud = (ImageView) view.findViewById(R.id.imageView13_cloud_flag);
        flag_online = (ImageView) view.findViewById(R.id.imageView13_online_flag);

        act = (ActivityMain) getActivity();

        Ln_Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A visible flag marks "0" as active, so tapping again clears the filter.
                if(flag_card.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("0");
                }

            }
        });

        Ln_Cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(flag_cloud.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("1");
                }

            }
        });

        Ln_Online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(flag_online.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("2");
                }

            }
        });

        // Lowercasing leaves the numeric codes unchanged. Any value other than "", "0", "1" or "2"
        // leaves the flags as the layout defines them.
        String filter = ((ActivityMain) getActivity()).getTipologiaBuoniSelezionato();

        filter = filter.toLowerCase();

        if (filter.equals("")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
            flag_online.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("0")) {
            flag_card.setVisibility(View.VISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
            flag_online.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("1")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.VISIBLE);
            flag_online.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("2")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
            flag_online.setVisibility(View.VISIBLE);
        }

        return view;

    }


    @Override
    public void onStart() {
        super.onStart();
        Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // The dialog takes 80% of the screen width, for example 720 - 144 = 576 pixels.
        width = width - ((width * 20) / 100);
        getDialog().getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

    }


    /**
     * The code is stored before RestartListOfBuoni runs, so the rebuild already sees the new
     * selection.
     */
    public void getMovimenti(final String type){

        act.setTipologiaBuoniSelezionato(type);

        dismiss();

        // The label lives in the activity's view hierarchy, not in the dialog, so the lookup still
        // works after dismiss(). A code outside the four cases leaves its text unchanged.
        TextView label_tipologiaSelezionata = (TextView) act.findViewById(R.id.textView57);
        if(type.equals("")){
            label_tipologiaSelezionata.setText("Filtri");
        }
        if(type.equals("1")){
            label_tipologiaSelezionata.setText("Utilizzati");
        }
        if(type.equals("0")){
            label_tipologiaSelezionata.setText("Validi");
        }
        if(type.equals("2")){
            label_tipologiaSelezionata.setText("Scaduti");
        }

        // This is the step that makes the new filter visible in the list.
        act.RestartListOfBuoni();
    }
}
