/*
 * Shows a two-choice gift card filter whose codes are the strings "not-used" and "used". Its only
 * effect is to store the chosen code on ActivityMain and close. The flags are set from the
 * activity's stored gift code. Tapping the flagged row clears the code to "", and tapping the
 * other row selects that row's code. No label or list is touched here, so reacting to the choice
 * is up to the caller's dismiss listener, which onDismiss forwards to on every close.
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

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Engine;
import com.app.day.R;

public class ElencoFiltriGiftCard extends DialogFragment  {

    RelativeLayout Ln_Utilizzata, Ln_NonUtilizzata;
    ImageView flag_Utilizzata,  flag_NonUtilizzata;
    ActivityMain act;
    /**
     * The caller's callback may be null, in which case closing the dialog notifies no one.
     */
    DialogInterface.OnDismissListener onDismissListener;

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

        View view = Engine.getLayoutInflater().inflate(R.layout.elenco_filtri_gift, null);

        // The "not used" row and its flag come from the card ids, and the "used" row comes from
        // the cloud id with a second card flag id.
        Ln_NonUtilizzata = (RelativeLayout) view.findViewById(R.id.ln_filter_card);
        Ln_Utilizzata = (RelativeLayout) view.findViewById(R.id.ln_filter_cloud);

        flag_NonUtilizzata = (ImageView) view.findViewById(R.id.imageView13_card_flag2);
        flag_Utilizzata = (ImageView) view.findViewById(R.id.imageView13_card_flag3);

        act = (ActivityMain) getActivity();

        Ln_NonUtilizzata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A visible flag means "not-used" is active, so tapping again clears the filter.
                if(flag_NonUtilizzata.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("not-used");
                }

            }
        });

        Ln_Utilizzata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(flag_Utilizzata.getVisibility() == View.VISIBLE){
                    getMovimenti("");
                }else{
                    getMovimenti("used");
                }

            }
        });

        String filter = ((ActivityMain) getActivity()).getTipologiaGiftSelezionato();

        filter = filter.toLowerCase();

        // A value matching none of the cases leaves both flags as the layout defines them.
        switch (filter) {
            case "":
                flag_NonUtilizzata.setVisibility(View.INVISIBLE);
                flag_Utilizzata.setVisibility(View.INVISIBLE);
                break;
            case "not-used":
                flag_NonUtilizzata.setVisibility(View.VISIBLE);
                flag_Utilizzata.setVisibility(View.INVISIBLE);
                break;
            case "used":
                flag_NonUtilizzata.setVisibility(View.INVISIBLE);
                flag_Utilizzata.setVisibility(View.VISIBLE);
                break;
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
     * The code is stored before dismiss(), so a dismiss listener reading
     * getTipologiaGiftSelezionato already sees the new code.
     */
    public void getMovimenti(final String type){

        ((ActivityMain) getActivity()).setTipologiaGiftSelezionato(type);

        dismiss();

    }
}
