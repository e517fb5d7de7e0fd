/*
 * Shows the same three-choice voucher filter as the plain voucher dialog, but leaves the follow-up
 * work to whoever opened it. The rows map to codes "0", "1" and "2", labelled "Validi",
 * "Utilizzati" and "Scaduti". Tapping the flagged row clears the code to "", and tapping another
 * row selects that row's code. getMovimenti stores the code on ActivityMain, updates the
 * activity's label and closes the dialog, but it does not rebuild the list itself. Any further
 * reaction goes through the optional dismiss listener, which onDismiss forwards to every time the
 * dialog closes, including a touch outside it.
 */
package com.app.day.Dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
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

public class ElencoFiltriBuoniNew extends DialogFragment  {

    RelativeLayout Ln_Card, Ln_Cloud, Ln_Online;
    ImageView flag_card,  flag_cloud, flag_online;
    ActivityMain act;
    /**
     * The caller's callback may be null, in which case closing the dialog notifies no one.
     */
    DialogInterface.OnDismissListener onDismissListener;

    /**
     * Takes effect for any dismissal that happens after it is set, so it is normally set before
     * the dialog is shown.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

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

                // A visible flag means "0" is active, so tapping again clears the filter.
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

        // Digits are unaffected by lowercasing. An unknown value leaves the flags as the layout
        // defines them.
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
        // The dialog takes 80% of the screen width, for example 1080 - 216 = 864 pixels.
        width = width - ((width * 20) / 100);
        getDialog().getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

    }


    public void getMovimenti(final String type){

        // The code is stored before dismiss(), so a dismiss listener that reads
        // getTipologiaBuoniSelezionato sees the new selection.
        act.setTipologiaBuoniSelezionato(type);

        dismiss();

        // The label belongs to the activity's layout. A code outside the four cases leaves its
        // text unchanged.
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
        dismiss();
    }
}
