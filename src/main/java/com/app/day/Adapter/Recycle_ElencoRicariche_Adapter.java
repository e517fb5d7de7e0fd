/*
 * Fills a list of top-ups (Ricariche) from the ArrayList passed in, with one row per element, and
 * opens a detail fragment when a row is tapped. onCreateViewHolder inflates item_lista_ricariche,
 * and MyViewHolder looks up that row's views once. onBindViewHolder then writes the code, issue
 * date and voucher counters into those views. Both the holder and the binding read
 * Environment.AccountPredefinito.getIsFullOnline(). In full-online mode only the voucher at index
 * 1 is shown. Otherwise index 0 feeds the card bar and index 1 feeds the second bar.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.app.day.Beans.Ricariche;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.FragmentDettaglioRicarica;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Calendar;

public class Recycle_ElencoRicariche_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<Ricariche> arrayList;
    Activity act;
    FragmentManager F_Manager;


    /**
     * Stores the list by reference, so the caller's later changes to it show up once the adapter
     * is notified; act is handed to each holder and used to open the detail fragment.
     */
    public Recycle_ElencoRicariche_Adapter(ArrayList<Ricariche> arrayList, Activity act, FragmentManager F_Manager) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Engine.getLayoutInflater();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_ricariche, parent, false);

        return new MyViewHolder(act, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The whole binding runs inside a catch for NullPointerException. A null status, start
        // date, voucher list or default account stops binding at that point without a crash, and
        // the later steps for this row, including the click listener, are left unset.
        try {

            // The date text comes from the start Calendar, whose MONTH is zero-based. The code
            // adds 1 to the month and gives values under 10 a leading zero, while the day is not
            // padded. For example, DAY_OF_MONTH 5 with MONTH 2 gives "del 5/03/<year> >".
            final Ricariche ricarica = arrayList.get(position);
            // The status must be non-null because equals is called on it; "renewable" paints the
            // code red and any other value paints it black.
            if (ricarica.getRenew_status().equals("renewable")) {
                ((MyViewHolder) holder).CodiceRicarica.setTextColor(Engine.getContext().getResources().getColor(R.color.cl_rosso));
            } else {
                ((MyViewHolder) holder).CodiceRicarica.setTextColor(Engine.getContext().getResources().getColor(R.color.color_nero));
            }
            ((MyViewHolder) holder).CodiceRicarica.setText(Engine.getContext().getResources().getString(R.string.ricariche) + " " + ricarica.getCODE());
            ((MyViewHolder) holder).DataEmissione.setText("del " + ricarica.getStartDate().get(Calendar.DAY_OF_MONTH) + "/" + (ricarica.getStartDate().get(Calendar.MONTH) + 1 < 10 ? ("0" + (ricarica.getStartDate().get(Calendar.MONTH) + 1)) : (ricarica.getStartDate().get(Calendar.MONTH) + 1)) + "/" + ricarica.getStartDate().get(Calendar.YEAR) + " >");

            // Remaining is quantity minus used, and the bar gets remaining/quantity*100 as a
            // float: quantity 10 with 3 used gives the text "7/10" and a progress of 70. A
            // quantity of 0 makes the float division yield NaN or infinity rather than throw.
            // Full-online rows hide the card counter and show only voucher 1, in orange. Other
            // rows show voucher 0 on the card bar and voucher 1 on the second bar. Both branches
            // read get(1), so a list with fewer than two vouchers throws
            // IndexOutOfBoundsException, which the catch below does not handle.
            if (Environment.AccountPredefinito.getIsFullOnline()) {

                ((MyViewHolder) holder).view_sep_fullonline.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).view_sep_standard.setVisibility(View.GONE);

                ((MyViewHolder) holder).ProgressNumberCard.setVisibility(View.GONE);
                ((MyViewHolder) holder).progressCard.setVisibility(View.GONE);
                ((MyViewHolder) holder).type_card.setVisibility(View.GONE);

                ((MyViewHolder) holder).ProgressNumber.setText(ricarica.getArrayVoucher().get(1).getQuantity() - ricarica.getArrayVoucher().get(1).getUsed() + "/" + ricarica.getArrayVoucher().get(1).getQuantity());
                ((MyViewHolder) holder).progress2.setProgress(((float) (ricarica.getArrayVoucher().get(1).getQuantity() - ricarica.getArrayVoucher().get(1).getUsed()) / ricarica.getArrayVoucher().get(1).getQuantity()) * 100);

                ((MyViewHolder) holder).ProgressNumber.setTextColor(Engine.getContext().getResources().getColor(R.color.color_arancio));
                ((MyViewHolder) holder).progress2.setProgressColor(Engine.getContext().getResources().getColor(R.color.color_arancio));
                ((MyViewHolder) holder).type_cloud.setTextColor(Engine.getContext().getResources().getColor(R.color.color_arancio));

            } else {
                ((MyViewHolder) holder).view_sep_fullonline.setVisibility(View.GONE);
                ((MyViewHolder) holder).view_sep_standard.setVisibility(View.VISIBLE);

                ((MyViewHolder) holder).ProgressNumberCard.setText(ricarica.getArrayVoucher().get(0).getQuantity() - ricarica.getArrayVoucher().get(0).getUsed() + "/" + ricarica.getArrayVoucher().get(0).getQuantity());
                ((MyViewHolder) holder).progressCard.setProgress(((float) (ricarica.getArrayVoucher().get(0).getQuantity() - ricarica.getArrayVoucher().get(0).getUsed()) / ricarica.getArrayVoucher().get(0).getQuantity()) * 100);

                ((MyViewHolder) holder).ProgressNumber.setText(ricarica.getArrayVoucher().get(1).getQuantity() - ricarica.getArrayVoucher().get(1).getUsed() + "/" + ricarica.getArrayVoucher().get(1).getQuantity());
                ((MyViewHolder) holder).progress2.setProgress(((float) (ricarica.getArrayVoucher().get(1).getQuantity() - ricarica.getArrayVoucher().get(1).getUsed()) / ricarica.getArrayVoucher().get(1).getQuantity()) * 100);

            }

            ((MyViewHolder) holder).item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ricarica is final, so the listener captures this row's object. It travels in
                    // the Bundle under "Elemento" as a Serializable, and Engine.startFragment
                    // opens FragmentDettaglioRicarica with the activity given to the constructor.
                    Bundle bn = new Bundle();
                    bn.putSerializable("Elemento", ricarica);
                    Engine.startFragment(act, new FragmentDettaglioRicarica(), bn);
                }
            });

        } catch (NullPointerException ignored) {
        }

    }


    @Override
    public int getItemCount() {
        // The row count is exactly the list size; there are no header or footer rows.
        return arrayList.size();
    }

    /**
     * Looks up each row's views once per inflated layout, so binding only writes values into the
     * cached fields.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView DataEmissione, CodiceRicarica, ProgressNumber, ProgressNumberCard, type_card, type_cloud, text_buonipasto_res;
        RoundCornerProgressBar progress2, progressCard;
        Activity act;
        View item, view_sep_standard, view_sep_fullonline;
        RelativeLayout Rl_Item;

        public MyViewHolder(Activity act, View itemView) {
            super(itemView);
            item = itemView;
            this.act = act;

            DataEmissione = (TextView) itemView.findViewById(R.id.data);
            CodiceRicarica = (TextView) itemView.findViewById(R.id.codice_ricarica);
            ProgressNumber = (TextView) itemView.findViewById(R.id.number_progress);
            progress2 = (RoundCornerProgressBar) itemView.findViewById(R.id.progress);
            ProgressNumberCard = (TextView) itemView.findViewById(R.id.number_progress_card);
            progressCard = (RoundCornerProgressBar) itemView.findViewById(R.id.progress_card);
            type_card = (TextView) itemView.findViewById(R.id.type_card);
            type_cloud = (TextView) itemView.findViewById(R.id.type);
            text_buonipasto_res = (TextView) itemView.findViewById(R.id.textView18);


            // The full-online labels are set once, from the account state at the moment the holder
            // is created. Binding never touches these two texts, so they keep whatever was set
            // here.
            if (Environment.AccountPredefinito.getIsFullOnline()) {
                type_cloud.setText("BUONI");
                text_buonipasto_res.setText("RESIDUO:");
            }

            view_sep_standard = (View) itemView.findViewById(R.id.view_standard);
            view_sep_fullonline = (View) itemView.findViewById(R.id.view_fullonline);
            Rl_Item = (RelativeLayout) itemView.findViewById(R.id.rl_item);


        }
    }

}
