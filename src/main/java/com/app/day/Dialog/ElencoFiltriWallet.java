/*
 * Shows the wallet filter choices in a centered dialog and writes the chosen code back to
 * ActivityMain. onCreateView reads the activity's current selection to mark the matching row, and
 * wires each row's click to getRicariche. A tap on the row that is already marked clears the
 * filter to an empty string; a tap on any other row sets that row's code. getRicariche stores the
 * code on the activity, relabels the activity's filter TextView and dismisses, and onDismiss then
 * forwards to the listener the caller registered, which can read the new selection from the
 * activity.
 */
package com.app.day.Dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Engine;
import com.app.day.R;

public class ElencoFiltriWallet extends DialogFragment {

    // 0 - carta
    // 1 - cloud
    // 2 - non piu' validi

    // ""- tutti

    RelativeLayout Ln_Card,Ln_Cloud,Ln_Online;
    /**
     * Check marks for the three rows; their visibility also records which filter is active when a
     * row is tapped.
     */
    ImageView flag_card,flag_cloud,flag_online;

    /**
     * Optional; set by the caller before showing and called after the dialog closes.
     */
    DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    ActivityMain act;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /**
         * creazione view
         * */
        final View view = Engine.getLayoutInflater().inflate(R.layout.elenco_filtri_buoni, null);

        Ln_Card = view.findViewById(R.id.ln_filter_card);
        Ln_Cloud = view.findViewById(R.id.ln_filter_cloud);
        Ln_Online = view.findViewById(R.id.ln_filter_online);

        flag_card = view.findViewById(R.id.imageView13_card_flag);
        flag_cloud = view.findViewById(R.id.imageView13_cloud_flag);
        flag_online = view.findViewById(R.id.imageView13_online_flag);

        // Kept for getRicariche; the host must be an ActivityMain or this cast throws
        // ClassCastException.
        act = (ActivityMain) getActivity();

        Ln_Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A visible mark means this filter is already active, so the tap turns filtering
                // off; e.g. with "0" selected, tapping the card row again sends "".
                if( flag_card.getVisibility() == View.VISIBLE )
                    getRicariche("");
                else
                    getRicariche("0");
            }
        });

        Ln_Cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( flag_cloud.getVisibility() == View.VISIBLE )
                    getRicariche("");
                else
                    getRicariche("1");

            }
        });

        Ln_Online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( flag_online.getVisibility() == View.VISIBLE )
                    getRicariche("");
                else
                    getRicariche("2");

            }
        });

        // Only the four exact codes below change the marks; any other value leaves each flag with
        // the visibility the layout gives it.
        String filtro_selezionato = ((ActivityMain) getActivity()).getTipologiaWalletSelezionato().toLowerCase();

        if( filtro_selezionato.equals("") )
        {
            flag_card.setVisibility( View.INVISIBLE );
            flag_cloud.setVisibility( View.INVISIBLE );
            flag_online.setVisibility( View.INVISIBLE );
        }

        if( filtro_selezionato.equals("0") )
        {
            flag_card.setVisibility( View.VISIBLE );
            flag_cloud.setVisibility( View.INVISIBLE );
            flag_online.setVisibility( View.INVISIBLE );
        }

        if( filtro_selezionato.equals("1") )
        {
            flag_card.setVisibility( View.INVISIBLE );
            flag_cloud.setVisibility( View.VISIBLE );
            flag_online.setVisibility( View.INVISIBLE );
        }

        if( filtro_selezionato.equals("2") )
        {
            flag_card.setVisibility( View.INVISIBLE );
            flag_cloud.setVisibility( View.INVISIBLE );
            flag_online.setVisibility( View.VISIBLE );
        }

        /* *
         * Ritorna la view del Dialogs to Show.
         * */
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Width is the display width minus 20 percent, in integer math: 1080 px gives 1080*20/100
        // = 216, so the dialog is 864 px wide.
        int width = getDialog().getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int percentuale = 20;
        int size = width*percentuale/100;
        size = width - size;

        getDialog().getWindow().setLayout(size, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        // A transparent window background removes the default dialog frame behind the inflated
        // layout.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
    }

    public void getRicariche(String selezione)    // 1- utilizzate
    {
        // Runs before the label update and dismiss, so the activity already holds the new code
        // when the dismiss listener fires.
        act.setTipologiaWalletSelezionato(selezione);

        // Looks the view up in the host activity's layout, not in this dialog, so that layout must
        // contain textView57.
        TextView textFiltro = act.findViewById(R.id.textView57);

        // A code outside these four leaves the label text unchanged.
        if( selezione.equals("") )
            textFiltro.setText("Filtri");

        if( selezione.equals("1") )        // cloud
            textFiltro.setText("Utilizzati");

        if( selezione.equals("0") )        // carta
            textFiltro.setText("Validi");

        if( selezione.equals("2") )        // non piu' validi
            textFiltro.setText("Scaduti");

        dismiss();
    }
}
