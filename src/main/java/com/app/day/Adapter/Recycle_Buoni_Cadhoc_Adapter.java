/*
 * Binds the Cadhoc voucher rows, each showing the units available, the value of one voucher, a
 * singular or plural label and how many are already used. The add button first counts every
 * voucher already chosen across all amounts against the selected partner's maximum, then the units
 * of this row, and, unless the user has already accepted going over, asks the listener whether the
 * entered value would be exceeded and shows a confirmation popup. Each accepted add or remove
 * updates the listener's total, the row's count text, the item's usage and the listener's voucher
 * collection. The listener must be a Fragment_Online_CadHocW_Dettaglio, since it is cast to that
 * class to read the partner and the chosen vouchers.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Engine.Alert;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Cadhoc.Fragment_Online_CadHocW_Dettaglio;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Map;

public class Recycle_Buoni_Cadhoc_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<Item_SaldoBuono> arrayList;
    Activity act;
    FragmentManager F_Manager;
    /**
     * Null entries are reported as the loading type, yet every row inflates the same layout and
     * null entries are left unbound.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Receives total and voucher-list updates; it is also cast to
     * Fragment_Online_CadHocW_Dettaglio, so any other implementation fails on add.
     */
    click_Buono listener;

    public Recycle_Buoni_Cadhoc_Adapter(ArrayList<Item_SaldoBuono> arrayList, Activity act, FragmentManager fragmentManager,click_Buono listener) {
        this.act = act;
        this.arrayList = arrayList;
        F_Manager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paga_buonicadhoc, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        populateItemRows((MyViewHolder) holder, position);

    }

    private void populateItemRows(MyViewHolder holder, final int position) {
        // Skips binding when the list or the item at this position is null, so no text or listener
        // is set for such rows.
        if (arrayList != null && arrayList.get(position)!=null) {
            holder.TitoloLocale.setText("" + arrayList.get(position).getQuantity());
            holder.ValoreSingoloBuono.setText((String.format("%.2f", arrayList.get(position).getAmount()) + " €").replace(".", ","));
            // Exactly one unit gets the singular label; zero or several get the plural.
            if (arrayList.get(position).getQuantity()==1){
               holder.labelBuono.setText("Buono");
            }else{
                holder.labelBuono.setText("Buoni");
            }

                // The count shown starts from the item's stored usage, so it survives rebinding.
                holder.numberBuoni.setText("" + arrayList.get(position).getUsati());
                holder.bt_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int  maxCasuali=((Fragment_Online_CadHocW_Dettaglio)listener).getPartnerSelected().getMaxCadHoc();
                        // Stops at the partner's limit on vouchers per order, e.g. with a maximum
                        // of 20 and 20 already chosen, the error popup appears and nothing
                        // changes.
                        if(checkBuoniAdd() <maxCasuali) {
                            int modifica = Integer.parseInt(holder.numberBuoni.getText().toString());
                            if (modifica < arrayList.get(position).getQuantity()) {
                                // This static flag becomes true after the user accepts exceeding
                                // the entered value once, and from then on adds skip the check and
                                // the prompt.
                                if(!Environment.PW_CH_over_editimport) {
                                    boolean ckeck = listener.verifyTotaleBuoni(arrayList.get(position).getAmount(), true);

                                    if (ckeck) {
                                        // The total, the row count, the usage and the voucher
                                        // collection change only if the user confirms; cancelling
                                        // leaves all of them as they were.
                                        Alert.PopUpCallBack(act, "Stai superando il valore inserito. Sei sicuro di volere continuare?", "CONTINUA", "ANNULLA", new BaseActivity.VolleyCallback() {
                                            @Override
                                            public void onSuccess(String response) {
                                                Environment.PW_CH_over_editimport = true;
                                                // Order is total, displayed count, item usage, then
                                                // the listener's collection, so the collection
                                                // receives the item already marked with one more
                                                // use.
                                                listener.UpdateTotale(arrayList.get(position).getAmount(), true);
                                                holder.numberBuoni.setText((modifica + 1) + "");
                                                arrayList.get(position).setUsati(1);
                                                listener.UpdateArrayBuoni(arrayList.get(position), true);
                                            }

                                            @Override
                                            public void onError(String messageError) {

                                            }
                                        });
                                    } else {
                                        listener.UpdateTotale(arrayList.get(position).getAmount(), true);
                                        holder.numberBuoni.setText((modifica + 1) + "");
                                        arrayList.get(position).setUsati(1);
                                        listener.UpdateArrayBuoni(arrayList.get(position), true);

                                    }
                                }else{
                                    listener.UpdateTotale(arrayList.get(position).getAmount(), true);
                                    holder.numberBuoni.setText((modifica + 1) + "");
                                    arrayList.get(position).setUsati(1);
                                    listener.UpdateArrayBuoni(arrayList.get(position), true);
                                }

                            } else {
                                // At the row's available quantity, the display is pinned to that
                                // quantity instead of going higher.
                                holder.numberBuoni.setText("" + arrayList.get(position).getQuantity());
                            }
                        }else{
                            Alert.PopUP_Errore(act,"Puoi utilizzare massimo 20 Buoni Cadhoc per ordine. Se desideri utilizzarne di più ripeti l’acquisto.");
                        }
                    }
                });
                holder.bt_reduce.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int modifica = Integer.parseInt(holder.numberBuoni.getText().toString());
                        if (modifica > 0) {
                            // On removal the listener's collection is updated before the item's
                            // usage is reduced, the reverse of the add order.
                            listener.UpdateTotale(arrayList.get(position).getAmount(), false);
                            holder.numberBuoni.setText("" + (modifica - 1));
                            listener.UpdateArrayBuoni(arrayList.get(position),false);
                            arrayList.get(position).setUsatiMeno(1);

                        } else {
                            // At zero, the display is reset to "0" and no total or collection
                            // change is made.
                            holder.numberBuoni.setText( "0");
                        }
                        arrayList.get(position).setUsatiMeno(0);
                    }
                });

        }
    }

    // Counts the vouchers already added, over all amounts
    public int checkBuoniAdd() {
        // Counts one per element in every amount's list, e.g. lists of two for 5.0 and one for
        // 10.0 give 3.
        int coutnt = 0;
        for (Map.Entry<Double,ArrayList<Item_SaldoBuono>> entry:((Fragment_Online_CadHocW_Dettaglio)listener).getHashMapListItem().entrySet()) {
            for (Item_SaldoBuono list : entry.getValue()) {
                 coutnt++;
            }


        }
        return coutnt;
    }
    @Override
    public int getItemCount() {
        // A null list yields no rows instead of failing.
        return arrayList != null ? arrayList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return (arrayList.get(position) == null) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Holds the row views; the count of used vouchers is shown in the view with id valore, and
     * TitoloLocale shows the available quantity.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView bt_reduce, bt_add, TitoloLocale,ValoreSingoloBuono,labelBuono,numberBuoni;
        RelativeLayout rl_item_locale_list;

        public MyViewHolder(View view) {
            super(view);

            rl_item_locale_list = (RelativeLayout) view.findViewById(R.id.rl_item_locale_list) ;
            TitoloLocale = (TextView) view.findViewById(R.id.textView102);
            ValoreSingoloBuono = (TextView) view.findViewById(R.id.textView104);
            labelBuono = (TextView) view.findViewById(R.id.textView103);
            bt_reduce = (TextView) view.findViewById(R.id.bt_meno);
            numberBuoni = (TextView) view.findViewById(R.id.valore);
            bt_add = (TextView) view.findViewById(R.id.bt_plus);
        }
    }

}
