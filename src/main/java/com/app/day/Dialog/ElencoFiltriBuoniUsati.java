/*
 * Shows a two-choice filter dialog for used vouchers, with codes "0" and "1" labelled "Gift card
 * Valida" and "Gift card Utilizzata". The selection is kept in its own activity field, read
 * through getTipologiaBuoniUsati, so it does not change the main voucher code. Tapping the flagged
 * row clears the code to "", and tapping the other row selects that row's code. getMovimenti
 * stores the code, updates the activity's label and closes the dialog. Reloading is left to the
 * optional dismiss listener, which onDismiss forwards to on every close.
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

public class ElencoFiltriBuoniUsati extends DialogFragment  {

    RelativeLayout Ln_Card, Ln_Cloud;
    ImageView flag_card,  flag_cloud;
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

        // This layout has only the card and cloud rows, so no third row or flag is looked up.
        View view = Engine.getLayoutInflater().inflate(R.layout.elenco_filtri_buoni_usati, null);

        Ln_Card = (RelativeLayout) view.findViewById(R.id.ln_filter_card);
        Ln_Cloud = (RelativeLayout) view.findViewById(R.id.ln_filter_cloud);

        flag_card = (ImageView) view.findViewById(R.id.imageView13_card_flag);
        flag_cloud = (ImageView) view.findViewById(R.id.imageView13_cloud_flag);

        act = (ActivityMain) getActivity();

        Ln_Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A visible flag marks "0" as active, so a second tap clears the filter.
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

        // An unknown stored value leaves both flags as the layout defines them.
        String filter = ((ActivityMain) getActivity()).getTipologiaBuoniUsati();

        filter = filter.toLowerCase();

        if (filter.equals("")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("0")) {
            flag_card.setVisibility(View.VISIBLE);
            flag_cloud.setVisibility(View.INVISIBLE);
        }
        if (filter.equals("1")) {
            flag_card.setVisibility(View.INVISIBLE);
            flag_cloud.setVisibility(View.VISIBLE);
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

        // The code is stored before dismiss(), so a dismiss listener reading
        // getTipologiaBuoniUsati sees the new value.
        act.setTipologiaBuoniUsati(type);

        dismiss();

        // The label sits in the activity's layout. Codes other than "", "0" and "1" leave its text
        // unchanged.
        TextView label_tipologiaSelezionata = (TextView) act.findViewById(R.id.textView57);
        if(type.equals("")){
            label_tipologiaSelezionata.setText("Filtri");
        }
        if(type.equals("0")){
            label_tipologiaSelezionata.setText("Gift card Valida");
        }
        if(type.equals("1")){
            label_tipologiaSelezionata.setText("Gift card Utilizzata");
        }

        dismiss();



    }
}
