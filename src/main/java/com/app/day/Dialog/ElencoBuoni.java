/*
 * Dialog that lists voucher balances from Environment.structListSaldoBuoni for the voucher type
 * set through setTipologiaBuono. The setters must be called before the view is created, because
 * onCreateView reads those fields once. For cadhoc it either merges wallet entries by expiry or
 * merges voucher entries by amount and expiry, then sorts them and binds one of two adapters.
 * Other types show the matching item's list unchanged. onStart then sizes and places the window
 * from the bound adapter's row count.
 */
package com.app.day.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.Item_SaldoBuonoScadenza;
import com.app.day.Beans.Item_SaldoWalletScadenza;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodDate;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ElencoBuoni extends DialogFragment {

    RecyclerView.Adapter adapter;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;

    /**
     * In the non-cadhoc branch it is replaced by the list of the last matching item. It is not
     * cleared in onCreateView, so with no match it keeps whatever it held before.
     */
    ArrayList<Item_SaldoBuono> Elenco_Saldo = new ArrayList<>();
    /**
     * Filled only in the cadhoc branch when showInfoDetails is false, by replacing it with a new
     * sorted list.
     */
    ArrayList<Item_SaldoBuonoScadenza> Elenco_SaldoBuoni = new ArrayList<>();
    ArrayList<Item_SaldoWalletScadenza> Elenco_SaldoBuoniWallet = new ArrayList<>();

    /**
     * Compared against each item's type after that type is lowercased. A value containing
     * uppercase letters therefore matches no item.
     */
    String TipologiaBuono;
    /**
     * Only C and W are told apart. When the cadhoc list is bound it must be non-null, because both
     * row adapters call equals on it.
     */
    String TipoCadhoc;
    /**
     * Chooses between wallet entries grouped by expiry (true) and voucher entries grouped by
     * amount and expiry (false).
     */
    boolean showInfoDetails = false;

    TextView TitleDettaglio;
    TextView TitleValore;
    TextView TitleScadenza;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the shared Engine inflater and no parent, not with the inflater passed in.
        View view = Engine.getLayoutInflater().inflate(R.layout.dettaglio_valori_buoni, null);


        TitleDettaglio = view.findViewById(R.id.textView130);
        TitleValore = view.findViewById(R.id.textView34);
        TitleScadenza = view.findViewById(R.id.textView35);


        // Emptied so that, when structListSaldoBuoni is null, the cadhoc adapters get no rows
        // instead of rows from an earlier view creation.
        Elenco_SaldoBuoniWallet.clear();
        Elenco_SaldoBuoni.clear();

        recyclerView = view.findViewById(R.id.rl_elenco_buoni);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 10, 0);

        // For non-cadhoc types the first column header counts vouchers.
        if (TipologiaBuono != null && !TipologiaBuono.equals("cadhoc")) {
            TitleDettaglio.setText("Numero Buoni");
        }

        // W rows leave the value column empty, so its header is hidden to match.
        if (TipoCadhoc != null && TipoCadhoc.equals("W")) {
            TitleValore.setVisibility(View.GONE);
        } else {
            TitleValore.setVisibility(View.VISIBLE);
        }

        if (TipologiaBuono != null && TipologiaBuono.equals("cadhoc")) {

            if (Environment.structListSaldoBuoni != null) {
                Map<String, Item_SaldoBuonoScadenza> mapBuoniCadhoc = new HashMap<>();
                Map<String, Item_SaldoWalletScadenza> mapBuoniWallet = new HashMap<>();

                for (Item_Account_SaldoBuoni item : Environment.structListSaldoBuoni) {
                    // Each item's type must be non-null for toLowerCase to succeed.
                    if (item.getTipologiaBuono().toLowerCase().equals(TipologiaBuono)) {
                        if (showInfoDetails) {
                            ArrayList<Item_SaldoWalletScadenza> elencoWallet = item.getArrayWalletScadenza();
                            for (Item_SaldoWalletScadenza buoni : elencoWallet) {
                                String expiry = buoni.getExpiry();
                                // Entries with the same expiry collapse into one row. For example,
                                // 5 and 7.5 with the same expiry become one row of 12.5.
                                if (mapBuoniWallet.containsKey(expiry)) {
                                    // Somma l'amount per le scadenze già presenti
                                    Item_SaldoWalletScadenza buoniEsistente = mapBuoniWallet.get(expiry);
                                    buoniEsistente.setAmount(buoniEsistente.getAmount() + buoni.getAmount());
                                } else {
                                    // A new object is stored, so the later setAmount calls change
                                    // this copy and not the entry held in structListSaldoBuoni.
                                    mapBuoniWallet.put(expiry, new Item_SaldoWalletScadenza(buoni.getAmount(), buoni.getExpiry(), buoni.getProduct()));
                                }
                            }
                        } else {
                            ArrayList<Item_SaldoBuonoScadenza> elenco = item.getArrayBuoniScadenza();
                            for (Item_SaldoBuonoScadenza buoni : elenco) {
                                // The key joins the amount's text and the expiry. Amount 8.0 with
                                // expiry X gives 8.0_X, so only equal amounts with equal expiries
                                // merge.
                                String amount = buoni.getAmount() + "_" + buoni.getExpiry();
                                if (mapBuoniCadhoc.containsKey(amount)) {
                                    // Somma la quantity per le combinazioni esistenti
                                    Item_SaldoBuonoScadenza buoniEsistente = mapBuoniCadhoc.get(amount);
                                    // For example, 8.0 x 3 and 8.0 x 2 with the same expiry become
                                    // a single row of 8.0 x 5.
                                    buoniEsistente.setQuantity(buoniEsistente.getQuantity() + buoni.getQuantity());
                                } else {
                                    mapBuoniCadhoc.put(amount, new Item_SaldoBuonoScadenza(buoni.getAmount(), buoni.getQuantity(), buoni.getExpiry(), buoni.getProduct()));
                                }
                            }
                        }
                    }
                }


                if (!showInfoDetails) {
                    if (Elenco_SaldoBuoni != null) {
                        Elenco_SaldoBuoni = new ArrayList<>(mapBuoniCadhoc.values());
                        // Orders by amount ascending, then by expiry compared as strings when
                        // amounts are equal.
                        Collections.sort(Elenco_SaldoBuoni, new Comparator<Item_SaldoBuonoScadenza>() {
                            @Override
                            public int compare(Item_SaldoBuonoScadenza o1, Item_SaldoBuonoScadenza o2) {
                                // Confronta prima per amount utilizzando compare di Double
                                int amountComparison = Double.compare(o1.getAmount(), o2.getAmount());

                                // Se i valori di amount sono uguali, confronta per expiration date
                                if (amountComparison == 0) {
                                    return o1.getExpiry().compareTo(o2.getExpiry());
                                } else {
                                    return amountComparison;
                                }
                            }
                        });
                    }
                }

                if (showInfoDetails) {
                    if (Elenco_SaldoBuoniWallet != null) {
                        // HashMap values come out in no set order, so the sort below fixes the
                        // display order.
                        Elenco_SaldoBuoniWallet = new ArrayList<>(mapBuoniWallet.values());
                        Collections.sort(Elenco_SaldoBuoniWallet, new Comparator<Item_SaldoWalletScadenza>() {
                            @Override
                            public int compare(Item_SaldoWalletScadenza o1, Item_SaldoWalletScadenza o2) {
                                // Expiry strings are compared lexicographically.
                                return o1.getExpiry().compareTo(o2.getExpiry());
                            }
                        });
                    }
                }

            }


            // If structListSaldoBuoni was null, the chosen list is still the emptied one and the
            // dialog shows no rows.
            if (!showInfoDetails) {
                if (Elenco_SaldoBuoni != null) {
                    adapter = new Recycle_Elenco_Buoni_Adapter(Elenco_SaldoBuoni, getActivity(), getFragmentManager(), "cadhoc", TipoCadhoc);
                    recyclerView.setAdapter(adapter);
                }
            } else {
                if (Elenco_SaldoBuoniWallet != null) {
                    adapter = new Recycle_Elenco_Buoni_Wallet_Adapter(Elenco_SaldoBuoniWallet, getActivity(), getFragmentManager());
                    recyclerView.setAdapter(adapter);
                }
            }


        } else {
            // Non-cadhoc rows put the value where the expiry header normally sits, so the headers
            // are relabelled.
            TitleValore.setText("");
            TitleScadenza.setText("Valore");

            if (Environment.structListSaldoBuoni != null) {
                // With several matching items, the last one's list is kept.
                for (Item_Account_SaldoBuoni item : Environment.structListSaldoBuoni) {
                    if (item.getTipologiaBuono().toLowerCase().equals(TipologiaBuono)) {
                        Elenco_Saldo = item.getArrayBuoni();
                    }
                }
            }


            adapter = new Recycle_Elenco_Buoni_Generico_Adapter(Elenco_Saldo, getActivity(), getFragmentManager());
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    /**
     * Binds merged voucher groups. The row format depends on tipologiaBuono and tipoCadhoc, with
     * values fixed at construction.
     */
    class Recycle_Elenco_Buoni_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        Activity act;
        ArrayList<Item_SaldoBuonoScadenza> arrayList;
        FragmentManager F_Manager;
        private String tipologiaBuono;
        private String tipoCadhoc;

        public Recycle_Elenco_Buoni_Adapter(ArrayList<Item_SaldoBuonoScadenza> arrayList, Activity act, FragmentManager fragmentManager,String tipologia,String tipo) {
            this.act = act;
            this.tipologiaBuono = tipologia;
            this.tipoCadhoc = tipo;
            this.arrayList = arrayList;
            this.F_Manager = fragmentManager;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buoni, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            populateItemRows((MyViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return (arrayList == null) ? 0 : arrayList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries report a loading type, but onCreateViewHolder inflates the same row
            // layout for every type.
            return arrayList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        private void populateItemRows(MyViewHolder viewHolder, int position) {
            Item_SaldoBuonoScadenza tempItem;
            tempItem = arrayList.get(position);

            // For C, the row shows unit amount times count and the product in bold. Amount 8.0
            // with quantity 5 shows a value of formatDouble(40.0).
            if(tipologiaBuono.equals("cadhoc") && tipoCadhoc.equals("C")) {
                viewHolder.Quantita.setText(Engine.formatDouble(tempItem.getAmount()) + " € x " + tempItem.getQuantity());
                viewHolder.Scadenza.setText(MethodDate.converisioneData(tempItem.getExpiry()));
                viewHolder.Valore.setText(Engine.formatDouble(tempItem.getAmount()*tempItem.getQuantity()) + " €");
                viewHolder.Valore.setTypeface(null, Typeface.BOLD);
            }else if(tipologiaBuono.equals("cadhoc") && tipoCadhoc.equals("W"))
            {
                // For W, only the amount in bold and the expiry are set; the value cell is left as
                // the layout gives it.
                viewHolder.Quantita.setText(Engine.formatDouble(tempItem.getAmount())+ " €");
                viewHolder.Quantita.setTypeface(null, Typeface.BOLD);
                viewHolder.Scadenza.setText(MethodDate.converisioneData(tempItem.getExpiry()));
            }else{
                // Any other combination puts the amount in the first column and the quantity with
                // a euro sign in the expiry column.
                viewHolder.Quantita.setText("" + Engine.formatDouble(tempItem.getAmount()));
                viewHolder.Scadenza.setText(tempItem.getQuantity()+ " €");
            }
        }

        /**
         * The three holders share the same view ids; textView140 serves as the value here and as
         * the description in the other adapters.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView Quantita;
            TextView Scadenza;
            TextView Valore;

            public MyViewHolder(View view) {
                super(view);

                Quantita = view.findViewById(R.id.textView139);
                Valore = view.findViewById(R.id.textView140);
                Scadenza = view.findViewById(R.id.textView141);

            }

        }

    }

    /**
     * Binds wallet entries merged by expiry, reading the enclosing dialog's showInfoDetails and
     * TipoCadhoc at bind time.
     */
    class Recycle_Elenco_Buoni_Wallet_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        Activity act;
        ArrayList<Item_SaldoWalletScadenza> arrayList;
        FragmentManager F_Manager;

        public Recycle_Elenco_Buoni_Wallet_Adapter(ArrayList<Item_SaldoWalletScadenza> arrayList, Activity act, FragmentManager fragmentManager) {
            this.act = act;
            this.arrayList = arrayList;
            this.F_Manager = fragmentManager;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buoni, parent, false);
            return new Recycle_Elenco_Buoni_Wallet_Adapter.MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            populateItemRows((Recycle_Elenco_Buoni_Wallet_Adapter.MyViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return (arrayList == null) ? 0 : arrayList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return arrayList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        private void populateItemRows(Recycle_Elenco_Buoni_Wallet_Adapter.MyViewHolder viewHolder, int position) {
            Item_SaldoWalletScadenza tempItem;
            tempItem = arrayList.get(position);

            // The branch follows the flag's value when each row binds, not its value when the
            // adapter was created.
            if(showInfoDetails)
            {
                // C shows the amount in plain weight; every other type shows it in bold.
                if(TipoCadhoc.equals("C")) {

                    viewHolder.Quantita.setText(Engine.formatDouble(tempItem.getAmount())+ " €");
                    viewHolder.Descrizione.setText("");
                    viewHolder.Scadenza.setText(MethodDate.converisioneData(tempItem.getExpiry()));
                }else {
                    viewHolder.Quantita.setText(Engine.formatDouble(tempItem.getAmount())+ " €");
                    viewHolder.Quantita.setTypeface(null, Typeface.BOLD);
                    viewHolder.Descrizione.setText("");
                    viewHolder.Scadenza.setText(MethodDate.converisioneData(tempItem.getExpiry()));
                }
            }
            else
            {
                // With the flag off, every row shows a fixed count of 1 and the raw, unconverted
                // expiry string.
                viewHolder.Quantita.setText("1");
                viewHolder.Descrizione.setText("");
                viewHolder.Scadenza.setText(tempItem.getExpiry());
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView Quantita;
            TextView Scadenza;
            TextView Descrizione;

            public MyViewHolder(View view) {
                super(view);

                Quantita = view.findViewById(R.id.textView139);
                Descrizione = view.findViewById(R.id.textView140);
                Scadenza = view.findViewById(R.id.textView141);

            }

        }

    }

    /**
     * Binds the plain voucher list used for types other than cadhoc: the count in the first
     * column, the value in the third.
     */
    class Recycle_Elenco_Buoni_Generico_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        Activity act;
        ArrayList<Item_SaldoBuono> arrayList;
        FragmentManager F_Manager;

        public Recycle_Elenco_Buoni_Generico_Adapter(ArrayList<Item_SaldoBuono> arrayList, Activity act, FragmentManager fragmentManager) {
            this.act = act;
            this.arrayList = arrayList;
            this.F_Manager = fragmentManager;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buoni, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            populateItemRows((MyViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return (arrayList == null) ? 0 : arrayList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return arrayList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        private void populateItemRows(MyViewHolder viewHolder, int position) {
            Item_SaldoBuono tempItem;
            tempItem = arrayList.get(position);

            Typeface typeface = null;

            // The bundled bold font is loaded only on API 23 and above. Below that, typeface stays
            // null and setTypeface(null) applies the default face.
            if (Build.VERSION.SDK_INT >= 23) {
                typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_bold);
            }


            // The quantity passes through formatDouble, so it is shown with that helper's number
            // format.
            viewHolder.Quantita.setText("" + Engine.formatDouble(tempItem.getQuantity()));
            viewHolder.Quantita.setTypeface(typeface);
            // Two decimals in the device's default locale, so 5.2 shows as 5.20 € or 5,20 €
            // depending on locale.
            viewHolder.Scadenza.setText(String.format("%.2f", tempItem.getAmount()) + " €");
            viewHolder.Scadenza.setTypeface(typeface);
            viewHolder.Descrizione.setText("");
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView Quantita;
            TextView Scadenza;
            TextView Descrizione;

            public MyViewHolder(View view) {
                super(view);

                Quantita = view.findViewById(R.id.textView139);
                Descrizione = view.findViewById(R.id.textView140);
                Scadenza = view.findViewById(R.id.textView141);

            }

        }

    }

    /**
     * Read only in onCreateView, so it must be set before the dialog is shown.
     */
    public void setTipologiaBuono(String tipologiaBuono) {
        TipologiaBuono = tipologiaBuono;
    }

    public void setTipoCadhoc(String TipoCadhoc) {
        this.TipoCadhoc = TipoCadhoc;
    }
    /**
     * Must also be set before the view is created. Both the branch choice and the wallet adapter
     * read it.
     */
    public void setShowInfoDetails(boolean showInfoDetails) {
        this.showInfoDetails = showInfoDetails;
    }

    @Override
    public void onStart() {
        super.onStart();
        int width = getDialog().getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // onCreateView sets an adapter in every branch, so this reads the row count of whichever
        // list was bound.
        int num_elementi = recyclerView.getAdapter().getItemCount();
        int percentuale_height = 10;

        // The window is 10% narrower than the display, using integer arithmetic: 1080 gives 108,
        // so the width is 972, and 1079 gives 107, so the width is 972.
        int percentuale_width = percentuale_height * width / 100;
        int new_width = width - percentuale_width;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // With TOP gravity, y is an offset in pixels from the top of the screen.
        params.gravity = Gravity.TOP | Gravity.CENTER;
        // Used to ajust the y position according to your needs
        params.y = 500;
        getDialog().getWindow().setAttributes(params);

        // Up to 6 rows wrap their content. From 7 rows on, the height is fixed at half the
        // display, e.g. 2400 gives 1200, and the list scrolls inside it.
        if (num_elementi <= 6) {
            getDialog().getWindow().setLayout(new_width, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            // oltre 6 elementi l'altezza della dialog è limitata a metà schermo
            int dialog_height = getDialog().getWindow().getWindowManager().getDefaultDisplay().getHeight() / 2;
            getDialog().getWindow().setLayout(new_width, dialog_height);
        }

        // A transparent window background lets only the inflated layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(true);
    }
}
