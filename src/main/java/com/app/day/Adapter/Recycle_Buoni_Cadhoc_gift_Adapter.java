/*
 * Binds a list of gift card amounts to rows with plus and minus buttons. Each row's counter shows
 * how many cards of that amount the hosting fragment has already recorded. The listener passed in
 * is also cast to Fragment_Online_CadHocW_Dettaglio, so it must be that fragment. Its maps of
 * added gift cards and added vouchers, and its partner limits, are the shared state every check
 * reads. A plus press checks the gift count limit and the selected total against what is
 * available, then asks the listener to record the card, update the total and recalculate. A minus
 * press undoes one card the same way.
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

import com.app.day.Beans.GiftcardAmount;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Engine.Alert;
import com.app.day.Fragment.Cadhoc.Fragment_Online_CadHocW_Dettaglio;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Map;

public class Recycle_Buoni_Cadhoc_gift_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity act;
    ArrayList<GiftcardAmount> arrayList;
    FragmentManager F_Manager;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    click_Buono listener;
    Double selected;

    public Recycle_Buoni_Cadhoc_gift_Adapter(ArrayList<GiftcardAmount> list1, Activity activity, FragmentManager fragmentManager, click_Buono listener) {
        this.act = activity;
        this.arrayList = list1;
        this.F_Manager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_cadhoc_gift, viewGroup, false);

        return new MyViewHolder(view);
    }

   @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        populateItemRows((MyViewHolder) holder, position);
    }

    private void populateItemRows(final MyViewHolder viewHolder, final int position) {
        // Null entries are the loading placeholders reported by getItemViewType; they get no new
        // text or click handlers.
        if (arrayList.get(position)!=null){

            // Only the amount and euro sign go through replace, so an amount of "12.5" shows as
            // "Valore 12,5 €". The counter is set from the fragment's stored count on every bind,
            // so a recycled row shows this amount's count, not the previous row's.
            viewHolder.ValoreSingoloBuono.setText("Valore "+(arrayList.get(position).getAmount()+" €").replace(".",","));
            viewHolder.numberBuoni.setText("" + countGiftAdded(arrayList.get(position).getAmount()));
            viewHolder.bt_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The per-order voucher maximum; it only decides which error message appears
                    // when the advance cap is exceeded.
                    int quantita = ((Fragment_Online_CadHocW_Dettaglio)listener).getPartnerSelected().getMaxCadHoc();
                    int numeroBuoniAggiunti = checkBuoniAdd();
                    double totaleImportoSelezionato = listener.findImportBuoni();
                    double totaleResiduoCaHoC = listener.findImportWallet();
                    double totaleAnticipoMax = ((Fragment_Online_CadHocW_Dettaglio)listener).getTotaleBuoniMax();
                    double totSelected = 0;
                    totSelected = listener.findImportSelected();

                    double valore = Double.parseDouble(arrayList.get(position).getAmount());
                    double totaleAnticipo  ;
                    // totaleAnticipo is the smaller of the advance cap and the selected import,
                    // plus the wallet residue. With cap 50, selected 80 and residue 10 it is 50 +
                    // 10 = 60.
                    if(totaleAnticipoMax < totaleImportoSelezionato){
                        totaleAnticipo = totaleAnticipoMax+totaleResiduoCaHoC;
                    }else{
                        totaleAnticipo = totaleImportoSelezionato + totaleResiduoCaHoC;
                    }
                    // totSelected is what the selected total would become if this card were added.
                    totSelected = totSelected + valore;

                // Checks run in this order: gift count limit, then overall availability, then the
                // advance cap. With the numbers above, a current total of 55 plus a 10 card gives
                // 65, which passes 90 but fails 60. The voucher-count message then appears only if
                // the added vouchers already equal the per-order maximum.
                if(checkMaxGiftAdd()){
                    Alert.PopUP_Errore(act,"Puoi acquistare massimo 20 Gift Card per ordine. Se ne desideri di più ripeti l’acquisto.");
                } else if (totSelected > totaleImportoSelezionato + totaleResiduoCaHoC) {
                    Alert.PopUP_Errore(act, "Non è possibile selezionare un importo superiore alla propria disponibilità.");
                } else if (totSelected > totaleAnticipo) {
                    if(numeroBuoniAggiunti == quantita){
                        Alert.PopUP_Errore(act, "Puoi utilizzare massimo 20 Buoni Cadhoc per ordine. Se desideri utilizzarne di più ripeti l’acquisto.");
                    } else {
                        Alert.PopUP_Errore(act, "Non è possibile selezionare un importo superiore alla propria disponibilità.");
                    }
                }else{
                    if(!checkMaxGiftAdd()) {
                        // The row's text is the counter itself, so it must hold a plain integer or
                        // parseInt throws.
                        int value = Integer.parseInt(viewHolder.numberBuoni.getText().toString());
                        value++;
                        viewHolder.numberBuoni.setText("" + value);
                        listener.UpdateArrayBuoniGift(arrayList.get(position), true);
                        valore = Double.parseDouble(arrayList.get(position).getAmount());
                        listener.UpdateTotaleGift(valore, true);
                        // The total is read back from the listener after the update instead of
                        // reusing the local sum, so calculateBuoniGift gets the listener's own
                        // figure.
                        totSelected = listener.findImportSelected();
                        listener.calculateBuoniGift(totSelected);
                    }
                }

                }
            });
            viewHolder.bt_reduce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int value = Integer.parseInt(viewHolder.numberBuoni.getText().toString());
                    // At zero the fragment is left untouched and the text is only reset, but the
                    // recalculation below still runs.
                    if(value > 0){
                        double valore = Double.parseDouble(arrayList.get(position).getAmount());
                        listener.UpdateTotaleGift(valore,false);
                        value--;
                        viewHolder.numberBuoni.setText(""+value);
                        listener.UpdateArrayBuoniGift(arrayList.get(position),false);
                    }else{
                        viewHolder.numberBuoni.setText("0");
                    }
                    double totSelected = listener.findImportSelected();
                    listener.calculateBuoniGift(totSelected);
                }
            });

        }
    }

    /**
     * Counts every gift card across all amount buckets and returns true only when the count equals
     * the partner's stand-by maximum. That maximum is parsed from a string, so a non-numeric value
     * makes parseInt throw.
     */
    public boolean checkMaxGiftAdd(){
        boolean condition = false;

        int numerElementiDaInserire = 0;

        for (Map.Entry<Double,ArrayList<GiftcardAmount>> mapElement : ((Fragment_Online_CadHocW_Dettaglio)listener).getHashMapListItemGift().entrySet()) {

            ArrayList<GiftcardAmount> listElement = mapElement.getValue();

            for (GiftcardAmount buono:listElement) {
                numerElementiDaInserire++;
            }
        }
        if(numerElementiDaInserire == Integer.parseInt(((Fragment_Online_CadHocW_Dettaglio) listener).getPartnerSelected().getMaxStandBy()))
            condition = true;

        return condition;
    }

    /**
     * The key is the amount parsed to Double, so "10" and "10.0" reach the same bucket; an amount
     * with no bucket counts as zero.
     */
    private int countGiftAdded(String amount) {
        // The fragment keeps the added cards under their amount.
        ArrayList<GiftcardAmount> added = ((Fragment_Online_CadHocW_Dettaglio)listener).getHashMapListItemGift().get(Double.parseDouble(amount));
        return added == null ? 0 : added.size();
    }

    /**
     * Returns the number of vouchers added across all buckets of the fragment's voucher map; the
     * plus handler compares it with the per-order voucher maximum.
     */
    public int checkBuoniAdd(){
        int numerElementiDaInserire = 0;

        for (Map.Entry<Double,ArrayList<Item_SaldoBuono>> mapElement : ((Fragment_Online_CadHocW_Dettaglio)listener).getHashMapListItem().entrySet()) {

            ArrayList<Item_SaldoBuono> listElement = mapElement.getValue();

            for (Item_SaldoBuono buono:listElement) {
                numerElementiDaInserire++;
            }
        }

        return numerElementiDaInserire;
    }


    @Override
    public int getItemCount() {
        return arrayList.size();
    }



    @Override
    public int getItemViewType(int position) {
        // Null items report the loading type, but onCreateViewHolder ignores viewType and inflates
        // the item layout for both types.
        return arrayList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rl_item_locale_list;
        TextView ValoreSingoloBuono, numberBuoni, bt_add, bt_reduce;

        public MyViewHolder(View view) {
            super(view);
            rl_item_locale_list = view.findViewById(R.id.rl_item_locale_list);
            ValoreSingoloBuono = view.findViewById(R.id.textView104);
            bt_reduce = view.findViewById(R.id.bt_meno);
            numberBuoni = view.findViewById(R.id.valore);
            bt_add = view.findViewById(R.id.bt_plus);

        }
    }

}
