/*
 * Shows one row per item with a quantity and a euro amount, each row with a minus button, a
 * counter and a plus button that pick how many of that item to use. The counter starts from the
 * item's getUsati value and is then read back from its own text on every click. Each change is
 * passed to the listener: UpdateTotaleBuoni with the amount and UpdateArrayBuoni with the item,
 * flagged true for an add and false for a removal. Before an add, verifyTotaleBuoni can require a
 * confirmation popup, which the shared flag Environment.PW_CH_over_editimport skips once the user
 * has accepted it.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Engine.Alert;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;

/**
 * Each row's handlers read and change the same list entries that the caller passed in.
 */
public class Recycle_PagamentoBuoni_Cadhoc_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<Item_SaldoBuono> arrayList;
    Activity act;
    FragmentManager F_Manager;
    /**
     * Receives every counter change. Its verifyTotaleBuoni result decides whether an add must be
     * confirmed first.
     */
    click_Buono listener;
    /**
     * getItemViewType returns these two values, but onCreateViewHolder inflates the same row
     * layout for both.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    public Recycle_PagamentoBuoni_Cadhoc_Adapter(ArrayList<Item_SaldoBuono> arrayList, Activity act, FragmentManager F_Manager, click_Buono listener) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paga_buonicadhoc, parent, false);
        return new Recycle_PagamentoBuoni_Cadhoc_Adapter.MyViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //stablish the value for each row
        Recycle_PagamentoBuoni_Cadhoc_Adapter.MyViewHolder viewHolder = (Recycle_PagamentoBuoni_Cadhoc_Adapter.MyViewHolder) holder;
        // Every holder comes from onCreateViewHolder, so the cast to MyViewHolder holds.
        populateItemRows(viewHolder, position);
    }


    private void populateItemRows(final Recycle_PagamentoBuoni_Cadhoc_Adapter.MyViewHolder viewHolder, final int position) {
        // A null entry leaves the recycled holder's texts and listeners as they were.
        if (arrayList != null && arrayList.get(position) != null) {
            // The concatenation passes a String, because setText(int) would treat the number as a
            // resource id.
            viewHolder.TitoloLocale.setText(arrayList.get(position).getQuantity() + "");
            // Formats with the default locale and then turns dots into commas. For example, with a
            // dot locale 5.2 gives "5.20 €", which becomes "5,20 €".
            String importo = String.format("%.2f", arrayList.get(position).getAmount()) + " €";
            viewHolder.ValoreSingoloBuono.setText(importo.replace(".", ","));

            // Only a quantity of exactly 1 takes the singular label, so 0 and anything above 1
            // show "Buoni".
            if (arrayList.get(position).getQuantity() == 1) {
                viewHolder.labelBuono.setText("Buono");
            } else
                viewHolder.labelBuono.setText("Buoni");

            viewHolder.numberBuoni.setText(arrayList.get(position).getUsati() + "");

            // The handlers capture the position from bind time and the holder whose counter they
            // change.
            viewHolder.bt_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds only while the shown counter is below the quantity. For example, with a
                    // quantity of 3 and a counter of 2, one more add reaches 3.
                    if (Integer.parseInt(viewHolder.numberBuoni.getText() + "") < arrayList.get(position).getQuantity()) {
                        // The flag is static and is only ever set to true here, so once a popup is
                        // accepted, later adds skip the check.
                        if (!Environment.PW_CH_over_editimport) {
                            // The amount about to be added goes to the listener, whose answer of
                            // true makes the user confirm first.
                            if (listener.verifyTotaleBuoni(arrayList.get(position).getAmount(), true)) {
                                Alert.PopUpCallBack(act, "Il valore Cadhoc erogabile è differente dal valore inserito. Sei sicuro di volere continuare?", "CONTINUA", "ANNULLA", new BaseActivity.VolleyCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        // Setting the flag before updating means later adds go
                                        // straight to the else branch below.
                                        Environment.PW_CH_over_editimport = true;

                                        int value = Integer.parseInt(viewHolder.numberBuoni.getText() + "");
                                        listener.UpdateTotaleBuoni(arrayList.get(position).getAmount(), true);
                                        value++;
                                        viewHolder.numberBuoni.setText(value + "");
                                        // The item is changed before UpdateArrayBuoni, so the
                                        // listener receives it after setUsati(1).
                                        arrayList.get(position).setUsati(1);
                                        listener.UpdateArrayBuoni(arrayList.get(position), true);
                                    }

                                    // Cancelling the popup leaves the counter, the totals and the
                                    // item unchanged.
                                    @Override
                                    public void onError(String result) {

                                    }
                                });
                            } else {
                                int value = Integer.parseInt(viewHolder.numberBuoni.getText() + "");
                                listener.UpdateTotaleBuoni(arrayList.get(position).getAmount(), true);
                                value++;
                                viewHolder.numberBuoni.setText(value + "");
                                arrayList.get(position).setUsati(1);
                                listener.UpdateArrayBuoni(arrayList.get(position), true);
                            }
                        } else {

                            int value = Integer.parseInt(viewHolder.numberBuoni.getText() + "");
                            listener.UpdateTotaleBuoni(arrayList.get(position).getAmount(), true);
                            value++;
                            viewHolder.numberBuoni.setText(value + "");
                            arrayList.get(position).setUsati(1);
                            listener.UpdateArrayBuoni(arrayList.get(position), true);
                        }
                    } else {
                        // When the counter is already at the quantity, it is rewritten to the
                        // quantity and nothing is added.
                        viewHolder.numberBuoni.setText(arrayList.get(position).getQuantity() + "");
                    }
                }
            });

            viewHolder.bt_reduce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int value = Integer.parseInt(viewHolder.numberBuoni.getText() + "");
                    // The counter never goes below zero. At zero the text is rewritten to "0" and
                    // the listener is not called.
                    if (value > 0) {
                        listener.UpdateTotaleBuoni(arrayList.get(position).getAmount(), false);
                        value--;
                        viewHolder.numberBuoni.setText(value + "");
                        // Unlike an add, the listener gets the item before setUsatiMeno(1) changes
                        // it.
                        listener.UpdateArrayBuoni(arrayList.get(position), false);
                        arrayList.get(position).setUsatiMeno(1);
                    } else
                        viewHolder.numberBuoni.setText("0");

                    arrayList.get(position).setUsatiMeno(0);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (arrayList != null)
            return arrayList.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is reported as the loading type.
        return arrayList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    /**
     * Caches the row's views once so each bind only sets their contents.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rl_item_locale_list;
        TextView TitoloLocale, ValoreSingoloBuono, labelBuono, bt_reduce, numberBuoni, bt_add;

        public MyViewHolder(View v) {
            super(v);
            rl_item_locale_list = v.findViewById(R.id.rl_item_locale_list);
            TitoloLocale = v.findViewById(R.id.textView102);
            ValoreSingoloBuono = v.findViewById(R.id.textView104);
            labelBuono = v.findViewById(R.id.textView103);
            bt_reduce = v.findViewById(R.id.bt_meno);
            numberBuoni = v.findViewById(R.id.valore);
            bt_add = v.findViewById(R.id.bt_plus);
        }
    }


}
