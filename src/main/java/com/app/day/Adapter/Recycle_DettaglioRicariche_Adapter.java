/*
 * Lists the detail rows of a recharge as label and value pairs, and on two rows shows a transfer
 * button whose label also sets the transfer's direction. The row labelled with the cloud_residui
 * string offers a move to card. It depends on the row's value, the default account's full-online
 * flag, the recharge's move_to_card setting and, when the third row is the expiry, the expiry
 * date. The card_caricati row offers a move to cloud, depending on its value and move_to_cloud.
 * Pressing the button opens FragmentRiepilogoRicarica with the recharge and a flag telling which
 * way to move.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.app.day.Beans.DettaglioRicarica;
import com.app.day.Beans.Ricariche;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.FragmentRiepilogoRicarica;
import com.app.day.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Recycle_DettaglioRicariche_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity act;
    ArrayList<DettaglioRicarica> arrayList;
    FragmentManager F_Manager;
    Ricariche ricarica;



    public Recycle_DettaglioRicariche_Adapter( ArrayList<DettaglioRicarica> list, Activity activity, FragmentManager fragmentManager,Ricariche ricarica) {
        this.act = activity;
        this.ricarica = ricarica;
        this.arrayList = list;
        this.F_Manager = fragmentManager;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType) {
        Engine.getLayoutInflater();
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_dettaglio_ricariche, viewGroup, false);

        return new MyViewHolder(act,view);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position) {
        // A NullPointerException anywhere in binding is caught, and the row's transfer button is
        // then hidden and left without a click handler.
        try{
            // Campo_1 is the row's label and Campo_2 the value shown beside it.
            final DettaglioRicarica TITLE_HEADER = arrayList.get(position);




            ((MyViewHolder) viewHolder).CodiceRicarica.setText(TITLE_HEADER.getCampo_1());
            ((MyViewHolder) viewHolder).DataEmissione.setText(TITLE_HEADER.getCampo_2());
            ((MyViewHolder) viewHolder).divider.setVisibility(View.VISIBLE);

            // Rows are told apart by comparing their label with string resources, so labels must
            // match that resource text exactly. The text is reset to the layout's default first,
            // because a recycled holder may still carry the move-to-cloud text.
            if (TITLE_HEADER.getCampo_1().equals(Engine.getContext().getResources().getString(R.string.cloud_residui))){
                ((MyViewHolder) viewHolder).transfer.setText(((MyViewHolder) viewHolder).defaultTransferText);
                // Hidden when the value is "0", when the default account is full online, or when
                // move_to_card is "disabled" in any letter case.
                if(TITLE_HEADER.getCampo_2().equals("0")||Environment.AccountPredefinito.getIsFullOnline()||ricarica.getMove_to_card().toLowerCase().equals("disabled")){
                    ((MyViewHolder) viewHolder).transfer.setVisibility(View.INVISIBLE);
                }else{
                    // The expiry is read from the fixed index 2, so the list needs at least three
                    // rows. An IndexOutOfBoundsException here is not caught by the
                    // NullPointerException handler.
                    if (arrayList.get(2).getCampo_1().equals(Engine.getContext().getResources().getString(R.string.scadenza))) {
                        String Scadenza =arrayList.get(2).getCampo_2();
                        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
                        Date dataScadenza = new Date();
                        Date currentDate = new Date();
                        try {
                            // The date parses to midnight at the start of its day. On the expiry
                            // day itself, the comparison below therefore finds it earlier than now
                            // and hides the button.
                            dataScadenza = formato.parse(Scadenza);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            if(!Environment.AccountPredefinito.getIsFullOnline()){
                                ((MyViewHolder) viewHolder).transfer.setVisibility(View.VISIBLE);
                            }
                        }
                       if (dataScadenza.compareTo(currentDate)>=0){
                           if(!Environment.AccountPredefinito.getIsFullOnline()){
                               ((MyViewHolder) viewHolder).transfer.setVisibility(View.VISIBLE);
                           }
                       }else {
                           ((MyViewHolder) viewHolder).transfer.setVisibility(View.INVISIBLE);
                       }
                    }else{
                        // Without an expiry row, the button is shown unless the account is full
                        // online.
                        if(!Environment.AccountPredefinito.getIsFullOnline()){
                            ((MyViewHolder) viewHolder).transfer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else if (TITLE_HEADER.getCampo_1().equals(Engine.getContext().getResources().getString(R.string.card_caricati))){
                ((MyViewHolder) viewHolder).transfer.setText("SPOSTA SU CLOUD");
                // This text is the marker the click handler checks, so the two literals must stay
                // identical.
                if(TITLE_HEADER.getCampo_2().equals("0")){
                    ((MyViewHolder) viewHolder).transfer.setVisibility(View.INVISIBLE);
                }else if (ricarica.getMove_to_cloud().toLowerCase().equals("enabled")){
                    if(!Environment.AccountPredefinito.getIsFullOnline()){
                        ((MyViewHolder) viewHolder).transfer.setVisibility(View.VISIBLE);
                    }
                }else {
                    ((MyViewHolder) viewHolder).transfer.setVisibility(View.INVISIBLE);
                }
            }else {
                ((MyViewHolder) viewHolder).transfer.setVisibility(View.INVISIBLE);
            }

            ((MyViewHolder) viewHolder).transfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle data = new Bundle();
                    data.putSerializable("ricarica", ricarica);
                    // The direction comes from the button's text: true means move to cloud, false
                    // means move to card.
                    data.putBoolean("cloud", ((MyViewHolder) viewHolder).transfer.getText().equals("SPOSTA SU CLOUD"));
                    Engine.startFragment(act, new FragmentRiepilogoRicarica(), data);
                }
            });
        }catch (NullPointerException e){
            e.printStackTrace();
            ((MyViewHolder) viewHolder).transfer.setVisibility(View.INVISIBLE);
            ((MyViewHolder) viewHolder).transfer.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }



    /**
     * Holds the row views and keeps the activity for the rows it creates.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{
        Activity act;
        View item;
        TextView CodiceRicarica,DataEmissione;

        RelativeLayout Rl_Item;
        RoundCornerProgressBar progress2;
        View divider;
        TextView transfer;
        CharSequence defaultTransferText;

        public MyViewHolder(Activity act, View itemView) {
            super(itemView);
            this.item = itemView;
            this.act = act;
            divider = itemView.findViewById(R.id.divider);
            DataEmissione = itemView.findViewById(R.id.data);
            CodiceRicarica = itemView.findViewById(R.id.codice_ricarica);
            transfer = itemView.findViewById(R.id.transfer);
            // Read right after inflation, before any bind changes the text, so it keeps the
            // layout's own label for the cloud_residui rows to restore.
            defaultTransferText = transfer.getText();
        }
    }
}
