/*
 * Binds a list of vouchers to rows where the user picks how many units of each value to spend,
 * reporting every change to the hosting payment activity. Each bind looks at the account: when it
 * is electronic, plus and minus listeners are attached, and customer type "E" selects a branch
 * that stores an absolute count with setUsatisingoli, while other types pass +1 or -1 to setUsati.
 * Each tap updates the row's count and amount text and calls aggiornaTotali, which forwards the
 * deltas to the QR-code or POS activity. The count field is one value shared by every row, and
 * most handlers reload it from the tapped row's text before using it.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.Scanner.act_ResultScannedPagaPOS;
import com.app.day.Activity.Scanner.act_ResultScannedPagaQrCode;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_Buoni_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, so the usage counts set by the click handlers change these same item
     * objects.
     */
    ArrayList<Item_SaldoBuono> arrayList;
    private static final int TYPE_HEADER = 0;
    Activity act;
    FragmentManager F_Manager;
    /**
     * One count for the whole adapter, not one per row; handlers overwrite it, so its value only
     * reflects the last row that was tapped.
     */
    int quantita = 0;


    public Recycle_Buoni_Adapter(ArrayList<Item_SaldoBuono> arrayList, Activity act, FragmentManager fragmentManager) {
        this.act = act;
        this.arrayList = arrayList;
        F_Manager = fragmentManager;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Both branches inflate the same layout, so the number of items does not change how a row
        // looks.
        if (arrayList.size()==1){
            v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_pagamento_vuocher, parent, false);
        }else{
            v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_pagamento_vuocher, parent, false);
        }
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // After any listeners are set, the row's amount is computed from the count in its own text
        // times the voucher value, with the decimal point turned into a comma, e.g. count "2" and
        // value 5.29 give "10,58 €".
        final Item_SaldoBuono item_account = arrayList.get(position);
        // When the account is not electronic, this method attaches no click listeners, so the row
        // only displays its values.
        if (MethodAccount.AccountIsElettronico()){
            if (Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E")) {
                ((MyViewHolder) holder).Aggiungi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Compares the shared count, not the row's text, against the units
                        // available; the count is then set to 1 rather than increased, and one
                        // unit's amount goes to the totals.
                        if (quantita < item_account.getQuantity()) {
                            quantita = 1;
                            aggiornaTotali(act, quantita, (item_account.getAmount() * quantita));
                            item_account.setUsatisingoli(quantita);
                            ((MyViewHolder) holder).numero.setText(""+quantita);
                            ((MyViewHolder) holder).importo.setText( String.format("%.2f",(item_account.getAmount()*quantita))+" €");
                        }

                    }
                });
                ((MyViewHolder) holder).Diminuisci.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row text must hold a plain integer, since it is parsed back into the
                        // shared count before each decrement.
                        quantita = Integer.parseInt(((MyViewHolder) holder).numero.getText().toString());
                        if (quantita > 0) {

                            quantita -= 1;
                            // Passes negative deltas so the host subtracts one unit, e.g. a 5.00
                            // voucher sends -1 and -5.00.
                            aggiornaTotali(act, -1, -item_account.getAmount());
                            item_account.setUsatisingoli(quantita);
                            ((MyViewHolder) holder).numero.setText(""+quantita);
                            ((MyViewHolder) holder).importo.setText(  String.format("%.2f",(item_account.getAmount()*quantita))+" €");

                        }
                    }
                });

            }else{


                ((MyViewHolder) holder).Aggiungi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloads the count from this row's text so the limit check uses this
                        // row's value and not whatever another row left in the shared field.
                        quantita = Integer.parseInt(((MyViewHolder) holder).numero.getText().toString());
                        if (quantita < item_account.getQuantity()) {

                            // Adds one unit and its value to the host totals before the row text
                            // shows the new count, e.g. from 2 with a 5.00 voucher the row shows 3
                            // and 15.00.
                            aggiornaTotali(act, 1, item_account.getAmount());
                            item_account.setUsati(1);
                            ((MyViewHolder) holder).numero.setText((quantita + 1) + "");
                            ((MyViewHolder) holder).importo.setText((String.format("%.2f", (quantita + 1) * item_account.getAmount()) + " €"));
                        }
                    }
                });
                ((MyViewHolder) holder).Diminuisci.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quantita = Integer.parseInt(((MyViewHolder) holder).numero.getText().toString());
                        if (quantita > 0) {

                            // Removes one unit and its value from the host totals; the check above
                            // keeps the row count from going below zero.
                            aggiornaTotali(act, -1, -item_account.getAmount());
                            item_account.setUsati(-1);
                            ((MyViewHolder) holder).numero.setText((quantita - 1) + "");
                            ((MyViewHolder) holder).importo.setText( String.format("%.2f", (quantita - 1) * item_account.getAmount()) + " €");
                        }
                    }
                });

            }
        }

        ((MyViewHolder) holder).importo.setText(String.format("%.2f",(Integer.parseInt(((MyViewHolder) holder).numero.getText().toString())* item_account.getAmount())).replace(".",",")+" €");
        ((MyViewHolder) holder).valore.setText( ("Valore buono " + String.format("%.2f", item_account.getAmount()) + " €").replace(".", ",") );

    }

    /**
     * One row per voucher entry in the list.
     */
    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Forwards a count delta and an amount delta to whichever of the two payment activities hosts
     * the list. Any other activity receives nothing.
     */
    public void aggiornaTotali(Activity activity, int numero, double importo) {
        if (activity instanceof act_ResultScannedPagaQrCode) {
            act_ResultScannedPagaQrCode scannedPagaQrCode = ((act_ResultScannedPagaQrCode) activity);
            scannedPagaQrCode.Totale_Valori(numero);
            scannedPagaQrCode.Totale_Importo(importo);
        }
        if (activity instanceof act_ResultScannedPagaPOS) {
            act_ResultScannedPagaPOS scannedPOS = ((act_ResultScannedPagaPOS) activity);
            scannedPOS.Totale_Valori(numero);
            scannedPOS.Totale_Importo(importo);
        }


    }


    /**
     * Caches the row's views, looked up once when the row is inflated so each bind reuses them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView Diminuisci, Aggiungi,valore,importo,numero;
        ImageView img_partner;

        public MyViewHolder(View view) {
            super(view);
            img_partner = (ImageView) view.findViewById(R.id.imageView14);
            Diminuisci = (TextView) view.findViewById(R.id.minus);
            Aggiungi = (TextView) view.findViewById(R.id.plus);
            valore =(TextView) view.findViewById(R.id.valore);
            importo =(TextView) view.findViewById(R.id.importo2);
            numero = (TextView)view.findViewById(R.id.numero);
        }
    }


}
