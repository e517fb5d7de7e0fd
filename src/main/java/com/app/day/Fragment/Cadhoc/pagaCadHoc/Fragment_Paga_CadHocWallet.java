/*
 * Payment screen where the user types an amount and pays it with Cadhoc vouchers plus a wallet
 * balance. caricaDati binds the views and reads balances from MethodAccount. Confirming an amount
 * with the keyboard's Done action checks it against the available total, then calls
 * calculateBuoni: MethodSelectorCh picks vouchers and wallet amounts, the matching voucher rows
 * are marked, and hashMapListItem gets one entry per voucher unit. Totals live only as formatted
 * TextView text that getAmount parses back, so those labels are the state shared by the editor,
 * the adapter callbacks and the Pay button. Pay compares the covered total with the requested
 * amount, asks for confirmation when they differ, and payBuoniCadhoc posts the selection and opens
 * the outcome screen.
 */
package com.app.day.Fragment.Cadhoc.pagaCadHoc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_PagamentoBuoni_Cadhoc_Adapter;
import com.app.day.Adapter.click_Buono;
import com.app.day.Beans.GiftcardAmount;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.Item_SaldoBuonoScadenza;
import com.app.day.Beans.Item_SaldoWalletScadenza;
import com.app.day.Beans.itemPagaCadHoc;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodSelectorCh;
import com.app.day.R;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements click_Buono so the voucher list adapter, which is handed this fragment, can call back
 * into the selection and totals methods below.
 */
public class Fragment_Paga_CadHocWallet extends Fragment implements click_Buono {

    /**
     * Face value of a voucher mapped to the selected voucher rows of that value, one list entry
     * per unit; payBuoniCadhoc turns each key into an amount with a quantity equal to the list
     * size.
     */
    Map<Double, ArrayList<Item_SaldoBuono> > hashMapListItem;
    /**
     * Replaced by a new adapter each time a Done amount is applied; caricaDati creates the first
     * one only when arrayBuoni is not null.
     */
    RecyclerView.Adapter RecycleAdapter;
    RecyclerView.LayoutManager layoutManager;
    RelativeLayout layoutBuoniC;
    RelativeLayout layoutBuoniW;
    RecyclerView recyclerView;
    ImageView imageView42;
    LinearLayout layoutBuoni;
    RelativeLayout rl_totale_da_pagare;
    /**
     * Set true once a typed amount has been applied through Done, reset to false by caricaDati.
     */
    Boolean re_bool = false;
    /**
     * Loading overlay that stays visible while getBuoniAccountCadHoc waits for the balance
     * response.
     */
    RelativeLayout Spinner;

    /**
     * The *Selected labels show how much of the amount vouchers and wallet cover; txtAmountVoucher
     * and txtAmountWallet show the balances available.
     */
    TextView txtAmountVoucherSelected;
    TextView txtAmountWalletSelected;
    TextView txtAmountVoucher;
    TextView txtAmountWallet;
    TextView textViewTotalAvailable;

    /**
     * txtAmountSelected holds the amount the user asked for and txtAmountTotal what the chosen
     * vouchers and wallet actually cover, and Pay compares the two; txtAmountTotalH shows the
     * whole available Cadhoc balance.
     */
    TextView txtPaga;
    TextView txtAmountTotalH;
    TextView txtAmountSelected;
    TextView txtAmountTotal;

    EditText edtIimporto;

    /**
     * Single-colour tints for the Pay button, built in caricaDati; the empty state set matches
     * every state, so the colour changes only when the code swaps the list.
     */
    ColorStateList btDisabled;
    ColorStateList btEnabled;

    View view;
    /**
     * Transaction id from the last successful payment response, passed on to the outcome screen.
     */
    String transaction = "";
    /**
     * Voucher rows from MethodAccount; calculateBuoni writes usage counts into these same objects,
     * which the adapter displays.
     */
    ArrayList<Item_SaldoBuono> arrayBuoni = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // The root view is stored because caricaDati looks up every child view through it.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_paga_cadhoc_wallet, container, false );
        ((ActivityMain)getActivity()).ShowActionBarWithText("Paga");
        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        ((ActivityMain)getActivity()).getNavigation().setVisibility(View.GONE);
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Paga, Environment.Fire_SName_CH_Paga );

        // Reports that the pay tab was opened, with esito set to open_Android.
        TagsBundle tagsBundle = new TagsBundle.Builder().putString("esito", "open_Android").build();
        Engine.PW_setEvent( Environment.PW_Event_CH_OpenTab_PagaCH, tagsBundle);

        // Must run before any listener below is set, because it binds edtIimporto, txtPaga,
        // recyclerView and the other views those listeners use.
        caricaDati();

        // Another fragment can post a result under requestKey on the parent manager; the listener
        // is tied to this fragment's lifecycle.
        getParentFragmentManager().setFragmentResultListener("requestKey", this, (requestKey, result) -> {
            // Controlla se il flag 'resetImporto' è true
            boolean resetImporto = result.getBoolean("resetImporto", false);
            // With the flag absent or false the amount field is left as it is.
            if (resetImporto) {
                // Resetta l'EditText dell'importo
                edtIimporto.setText("");
                edtIimporto.setHint("_ _ , _ _ €");
            }
        });

        // Ripristina lo stato se il Bundle è disponibile
        if (savedInstanceState != null) {
            // Ripristina il testo salvato nell'EditText
            String savedText = savedInstanceState.getString("importo", "");
            // Restores the amount stored under "importo"; the TextWatcher is attached later, so
            // this setText does not reach it.
            edtIimporto.setText(savedText);  // Ripristina l'importo

        }
        // With a covered total of 0 or less, tapping Pay does nothing.
        txtPaga.setOnClickListener(view -> {
            if( getAmount(txtAmountTotal) > 0 ){
                // Exact comparison of the two parsed labels: asking 30 € when the selection covers
                // only 25 € goes through the confirmation dialog, while equal values pay straight
                // away.
                if( getAmount(txtAmountTotal) != getAmount(txtAmountSelected) ){
                    PopUpConfermaPaga();
                }else {
                    payBuoniCadhoc();
                }
            }
        });

        //definizione action sull'importo da pagare
        edtIimporto.setOnClickListener(view -> {
            // Tapping the field always discards the current amount and turns off
            // PW_CH_over_editimport.
            edtIimporto.setText("");  // Pulisci il campo
            edtIimporto.setHint("");
            Environment.PW_CH_over_editimport = false;

            // Collapses the voucher list in the same way as the focus handler and the header
            // toggle: zero height, GONE, down arrow.
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.getLayoutParams().height = 0;
                recyclerView.setVisibility(View.GONE);
                imageView42.setImageResource(R.mipmap.down);
                imageView42.setVisibility(View.VISIBLE);
            }
        });

        // Attached after caricaDati and the state restore, so their setText calls never reach it.
        edtIimporto.addTextChangedListener(new TextWatcher() {
            // Last text the watcher handled; a change equal to it is ignored.
            private String current = "";
            private boolean isInitialInteraction = true; // Flag per gestire l'interazione iniziale

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Salta la formattazione durante l'interazione iniziale
                if (isInitialInteraction) {
                    // The first change after the watcher is attached is passed through without any
                    // handling.
                    isInitialInteraction = false; // Disattiva il flag dopo il primo trigger
                    return;
                }

                if (!charSequence.toString().equals(current)) {
                    // The watcher detaches itself while it handles a change.
                    edtIimporto.removeTextChangedListener(this); // Rimuovi il listener per evitare loop infiniti
                    // Only the euro sign, commas and dots are removed, so "12,50 €" becomes "1250
                    // " with its trailing space kept.
                    String input = charSequence.toString().replaceAll("[€,.]", ""); // Rimuovi il simbolo € e la virgola/punto

                    // A field left with no digits gets the placeholder hint back, and the watcher
                    // is attached again.
                    if (input.isEmpty()) {
                        current = "";
                        edtIimporto.setHint("_ _ , _ _ €");
                        edtIimporto.addTextChangedListener(this); // Riaggiungi il listener
                        return;
                    }

                    // Determina se l'importo include decimali (virgola o punto)
                    boolean hasDecimals = charSequence.toString().contains(",") || charSequence.toString().contains(".");
                    // Both branches only test that the stripped text parses; on a parse failure
                    // the watcher is attached again.
                    try {
                        if (hasDecimals) {
                            // Gestione per importi con decimali (virgola o punto)
                            Double.parseDouble(input);
                        } else {
                            // Gestione per importi interi
                            Double.parseDouble(input);
                        }
                    } catch (NumberFormatException e) {
                        edtIimporto.addTextChangedListener(this); // Riaggiungi il listener
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        //definizione action sull'importo da pagare
        edtIimporto.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action is handled; any other action reaches the final return false
            // unchanged.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Cleared whenever a check below fails, through setText("") followed by
                // calculateBuoni with 0, which zeroes the labels and the marked rows.
                String input = edtIimporto.getText().toString().trim();  // Rimuovi spazi bianchi
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Keeps only commas and dots to count separators: "12,50" keeps one and passes,
                // "1.234,50" keeps two and is rejected.
                String removedChar = input.replaceAll("[^,.]", "");
                if(removedChar.length() > 1){
                    edtIimporto.setHint("_ _ , _ _ €");
                    edtIimporto.setText("");
                    txtPaga.setEnabled(false);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                    txtPaga.setBackgroundTintList(btDisabled);

                    // A zero amount makes calculateBuoni clear every usage count and set all four
                    // totals to 0; notifyDataSetChanged then redraws the rows.
                    calculateBuoni( arrayBuoni, Double.valueOf("0"));
                    RecycleAdapter.notifyDataSetChanged();

                    Alert.PopUpCallBack(getActivity(), "E\' stato inserito un importo non corretto", "Chiudi", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) { }
                        @Override
                        public void onError(String result) { }
                    });
                    return true;
                }
                // Verifica se l'importo è 0 o non valido
                else if (input.equals("0") || input.equals("0,00") || input.equals("0.00") || input.equals("")) {
                    edtIimporto.setHint("_ _ , _ _ €");
                    edtIimporto.setText("");
                    txtPaga.setEnabled(false);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                    txtPaga.setBackgroundTintList(btDisabled);

                    calculateBuoni( arrayBuoni, Double.valueOf("0"));
                    RecycleAdapter.notifyDataSetChanged();

                    Alert.PopUpCallBack(getActivity(), "E\' stato inserito un importo non corretto", "Chiudi", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) { }
                        @Override
                        public void onError(String result) { }
                    });
                    return true;
                }

                // Upper bound for the amount: the whole Cadhoc total from MethodAccount.
                double saldoDisponibile = MethodAccount.findTotaleCh();

                try {
                    // Accepts the field's own formatted text, e.g. "12,50 €" becomes "12.50" and
                    // so 12.5.
                    double importo = Double.parseDouble(input.replace(",", ".").replace(" €", ""));
                    // Verifica se l'importo è maggiore al saldo disponibile
                    if (importo > saldoDisponibile) {
                        edtIimporto.setHint("_ _ , _ _ €");
                        edtIimporto.setText("");
                        txtPaga.setEnabled(false);
                        txtPaga.setBackgroundTintList(btDisabled);
                        layoutBuoniC.setClickable(false);
                        layoutBuoniC.setEnabled(false);
                        imageView42.setVisibility(View.INVISIBLE);
                        calculateBuoni( arrayBuoni, Double.valueOf("0"));
                        RecycleAdapter.notifyDataSetChanged();

                        // Mostra una notifica o messaggio di avviso
                        Alert.PopUpCallBack(getActivity(), "Hai inserito un importo superiore alla tua disponibilità", "Chiudi", null, new BaseActivity.VolleyCallback() {
                            @Override
                            public void onSuccess(String result) { }
                            @Override
                            public void onError(String result) { }
                        });

                        edtIimporto.setText("");
                        txtPaga.setEnabled(false);
                        txtPaga.setBackgroundTintList(btDisabled);
                        layoutBuoniC.setClickable(false);
                        layoutBuoniC.setEnabled(false);
                        imageView42.setVisibility(View.INVISIBLE);
                        return true;
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    txtPaga.setEnabled(false);  // Disabilita il bottone in caso di errore nel parsing
                    txtPaga.setBackgroundTintList(btDisabled);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                    return false;
                }

                if (!input.isEmpty()) {
                    try {
                        double importo = Double.parseDouble(input.replace(",", ".").replace(" €", ""));
                        String result;

                        // Verifica se l'importo è intero o ha decimali
                        if (importo == Math.floor(importo)) {
                            // Formatta senza decimali e utilizza € subito dopo il numero
                            result = String.format(Locale.getDefault(), "%d €", (long) importo);  // Solo intero
                        } else {
                            // Formatta con due decimali e utilizza € subito dopo il numero
                            result = String.format(Locale.getDefault(), "%.2f €", importo).replace('.', ',');
                        }

                        edtIimporto.setText(result);
                        // Puts the cursor before the trailing " €": for "12,50 €", length 7, it
                        // lands at index 5, right after the digits.
                        edtIimporto.setSelection(result.length() - 2);

                        // Fills in the marked voucher rows, hashMapListItem and the four total
                        // labels for this amount.
                        calculateBuoni(arrayBuoni, Double.valueOf(importo));

                        //aggiorno gli importi
                        this.RecycleAdapter = new Recycle_PagamentoBuoni_Cadhoc_Adapter(arrayBuoni, getActivity(), getFragmentManager(), this);
                        // A new adapter over the freshly marked arrayBuoni shows the usage counts;
                        // the fragment is passed in again as its click_Buono callback.
                        recyclerView.setAdapter(RecycleAdapter);
                        re_bool = true;

                        //AbilitItaBottone

                        double amountTotal = getAmount(txtAmountTotal);

                        // The voucher header opens only for a positive amount, and Pay is enabled
                        // only if the selector covered something, as read back from
                        // txtAmountTotal.
                        if( importo > 0 ){
                            layoutBuoniC.setClickable(true);
                            layoutBuoniC.setEnabled(true);
                            imageView42.setVisibility(View.VISIBLE);

                            if(amountTotal > 0 ){

                                txtPaga.setBackgroundTintList(btEnabled);
                                txtPaga.setEnabled(true);
                            }else{
                                txtPaga.setEnabled(false);
                                txtPaga.setBackgroundTintList(btDisabled);
                            }
                        }else {
                            txtPaga.setEnabled(false);
                            txtPaga.setBackgroundTintList(btDisabled);
                            layoutBuoniC.setClickable(false);
                            layoutBuoniC.setEnabled(false);
                            imageView42.setVisibility(View.INVISIBLE);
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        txtPaga.setEnabled(false);  // Disabilita il bottone in caso di errore nel parsing
                        txtPaga.setBackgroundTintList(btDisabled);
                        layoutBuoniC.setClickable(false);
                        layoutBuoniC.setEnabled(false);
                        imageView42.setVisibility(View.INVISIBLE);
                    }
                } else {
                    edtIimporto.setHint("_ _ , _ _ €");
                    txtPaga.setEnabled(false);  // Disabilita il bottone se non c'è input
                    txtPaga.setBackgroundTintList(btDisabled);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                }
            }
            // Returning false leaves the Done action unconsumed.
            return false;
        });

        // Gaining focus collapses the voucher list and clears the hint; losing focus formats the
        // text with the same rules as the Done handler.
        edtIimporto.setOnFocusChangeListener((v2, hasFocus) -> {
            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (hasFocus) {
                edtIimporto.setHint("");
                imm2.showSoftInput(v2, InputMethodManager.SHOW_IMPLICIT);

                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.getLayoutParams().height = 0;
                    recyclerView.setVisibility(View.GONE);
                    imageView42.setImageResource(R.mipmap.down);
                    imageView42.setVisibility(View.VISIBLE);
                }

            } else {
                // Nasconde la tastiera quando l'utente lascia il focus dal campo
                imm2.hideSoftInputFromWindow(v2.getWindowToken(), 0);

                // Formattazione del campo in base all'importo (intero o decimale)
                String input = edtIimporto.getText().toString().trim();  // Rimuovi spazi bianchi
                if (!input.isEmpty()) {
                    try {
                        double importo = Double.parseDouble(input.replace(",", ".").replace(" €", ""));
                        String result;
                        // Verifica se l'importo è intero o ha decimali
                        if (importo == (long) importo) {
                            // Formatta senza decimali e utilizza € subito dopo il numero
                            result = String.format(Locale.getDefault(), "%d €", (long) importo);  // Solo intero
                        } else {
                            // Formatta con due decimali e utilizza € subito dopo il numero
                            result = String.format(Locale.getDefault(), "%.2f €", importo).replace('.', ',');
                        }

                        edtIimporto.setText(result);
                        // Cursor goes before the trailing " €", as in the Done handler.
                        edtIimporto.setSelection(result.length() - 2);

                    } catch (NumberFormatException e) {
                        // importo non valido: il campo resta invariato
                    }
                } else {
                    // An empty field gets the placeholder back once it loses focus.
                    edtIimporto.setHint("_ _ , _ _ €");
                }
            }
        });

        //definisco dove hai un click apri/chiudi la lista buoni
        layoutBuoniC.setOnClickListener(view -> {
            // Toggles the voucher list under the voucher header; the arrow icon shows whether it
            // is open.
            if (recyclerView.getVisibility() == View.VISIBLE) {
                // Se è già visibile, nascondila
                recyclerView.getLayoutParams().height = 0;
                recyclerView.setVisibility(View.GONE);  // Nascondi removendo lo spazio
                imageView42.setImageResource(R.mipmap.down);
                imageView42.setVisibility(View.VISIBLE);
            } else {
                // Se non è visibile, calcola l'altezza disponibile e mostrala
                int layoutBuoniHeight = layoutBuoni.getHeight();
                // The open height is the container height minus the header height twice and 15 px:
                // with a 900 px container and a 100 px header the list gets 900 - 100 - 115 = 685
                // px.
                int layoutBuoniCHeight = layoutBuoniC.getHeight();

                // Calcola l'altezza rimanente, togliendo due volte l'altezza di layoutBuoniC e altri 15 px
                int availableHeight = layoutBuoniHeight - layoutBuoniCHeight - (layoutBuoniCHeight + 15);

                // Applica l'altezza calcolata a rl_elenco_buoni
                recyclerView.getLayoutParams().height = availableHeight;
                recyclerView.setVisibility(View.VISIBLE);  // Mostra la lista
                imageView42.setImageResource(R.mipmap.ico_freccia_up);
                imageView42.setVisibility(View.VISIBLE);
            }
        });

        ((ActivityMain)getActivity()).addBrithness(2);

        // Returned view is the one stored in the view field.
        return view;
    }

    /**
     * Binds the views, sets Pay, the voucher header and the arrow to their disabled state, fills
     * the balance labels, and hides the voucher or wallet section when that source is empty.
     */
    public void caricaDati(){

        //inizializzo variabili standard
        hashMapListItem = new HashMap<>();
        recyclerView = (RecyclerView) view.findViewById( R.id.rl_elenco_buoni );
        layoutBuoniC = (RelativeLayout) view.findViewById( R.id.layoutBuoni_C );
        layoutBuoniW = (RelativeLayout) view.findViewById( R.id.layoutBuoni_W );
        layoutBuoni = (LinearLayout) view.findViewById( R.id.ln_buoni );

        rl_totale_da_pagare = (RelativeLayout) view.findViewById( R.id.rl_totale_da_pagare );
        Spinner = (RelativeLayout) view.findViewById( R.id.spinner );

        txtAmountSelected = (TextView) view.findViewById( R.id.textView101 );
        txtAmountTotal = (TextView) view.findViewById( R.id.textView100);

        txtAmountTotalH = (TextView) view.findViewById( R.id.textViewAmount);
        textViewTotalAvailable = (TextView) view.findViewById( R.id.textViewTotalAvailable );

        txtAmountVoucher = (TextView) view.findViewById( R.id.textView97_imp2 );
        txtAmountVoucherSelected = (TextView) view.findViewById( R.id.textView97_imp );

        txtAmountWallet = (TextView) view.findViewById( R.id.textView97_imp4 );
        txtAmountWalletSelected = (TextView) view.findViewById( R.id.textView97_imp3 );

        edtIimporto = (EditText) view.findViewById( R.id.textView132);
        edtIimporto.setText("");
        edtIimporto.setHint("_ _ , _ _ €");

        //inizializzo stato bottone pagamento disabilitato
        int[][] states = new int[][] { new int[0] };
        // One empty state array with one colour makes a list whose colour is used in every view
        // state.
        int[] colors = new int[] {
                Engine.getContext().getResources().getColor(R.color.color_grigiochiaro)
        };
        btDisabled = new ColorStateList(states, colors);

        states = new int[][] { new int[0] };
        colors = new int[] {
                Engine.getContext().getResources().getColor(R.color.color_arancio)
        };
        btEnabled = new ColorStateList(states, colors);

        txtPaga = view.findViewById( R.id.textView98);
        // Pay starts disabled until a valid amount gets a positive covered total.
        txtPaga.setEnabled(false);

        txtPaga.setBackgroundTintList(btDisabled);

        // The voucher header cannot be opened before an amount has been applied.
        layoutBuoniC.setClickable(false);
        layoutBuoniC.setEnabled(false);

        imageView42 = view.findViewById(R.id.imageView42);
        imageView42.setVisibility(View.INVISIBLE);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize( true );
        // The list stays hidden until the header toggle gives it a height.
        recyclerView.setVisibility(View.GONE);

        re_bool = false;
        Environment.PW_CH_over_editimport = false;

        // When a refresh was requested, balances are fetched again asynchronously and the flag is
        // cleared at once so one request is made per flag.
        if( Environment.PW_CH_refreshBalance ){
            getBuoniAccountCadHoc();
            Environment.PW_CH_refreshBalance = false;
        }

        // Read now from the balance data already held; the refresh callback reads it again when
        // the response arrives.
        arrayBuoni = MethodAccount.getArrayBuoni("cadhoc");
        // Counts the sources that are empty, one for vouchers and one for wallet; 2 means nothing
        // can pay.
        int tipo = 0;

        txtAmountTotalH.setText( Engine.formatDouble(MethodAccount.findTotaleCh()) +  " €");

        String textTot = " TOTALE DISPONIBILE";
        Integer colorArancio = Engine.getContext().getResources().getColor(R.color.color_arancio);
        SpannableString ss = new SpannableString(textTot);
        // Span 1 to 7 colours only "TOTALE", because the text begins with a space at index 0.
        ss.setSpan(new ForegroundColorSpan(colorArancio), 1, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewTotalAvailable.setText(ss);

        txtAmountVoucher.setText( Engine.formatStringAsDouble(MethodAccount.findValoreBuoniCadHoc() ) +  " €" );
        // findValoreBuoniCadHoc returns a string, so an empty voucher balance is matched as the
        // text "0".
        if(MethodAccount.findValoreBuoniCadHoc().equals("0")){
            // imposto le visibilità
            layoutBuoniC.setVisibility(View.GONE);
            tipo += 1;
        }

        if(MethodAccount.findTotaleWallet() > 0){
            txtAmountWallet.setText( Engine.formatDouble(MethodAccount.findTotaleWallet())+  " €" );

        }else{
            layoutBuoniW.setVisibility(View.GONE);
            tipo += 1;
        }

        // nessun buono e nessun saldo wallet: l'importo non è modificabile
        if(tipo == 2){
            // With neither vouchers nor a wallet balance the field is blanked and can no longer be
            // focused, clicked or edited.
            edtIimporto.setHint("_ _ , _ _ €");
            edtIimporto.setText("");
            edtIimporto.setEnabled(false);
            edtIimporto.setFocusable(false);
            edtIimporto.setFocusableInTouchMode(false);
            edtIimporto.setClickable(false);
        }

        // With a null voucher array no adapter is set, and the list shows nothing.
        if( arrayBuoni != null ){
            RecycleAdapter = new Recycle_PagamentoBuoni_Cadhoc_Adapter(arrayBuoni, getActivity(), getFragmentManager(), this);
            recyclerView.setAdapter(RecycleAdapter);
        }

        // A total of exactly 0 also shows a notice that credit is needed to buy.
        if( MethodAccount.findTotaleCh() == 0) {
            Alert.PopUpComunicazione( getActivity(), "", "Per poter acquistare devi avere del credito Cadhoc" );
        }


    }

    /**
     * Parses labels in the "1.234,56 €" style: dots go as thousand separators, the comma becomes
     * the decimal point, and the euro sign and spaces are removed, which gives 1234.56.
     */
    public double getAmount(TextView textView) {
        // Recupera il testo dalla TextView
        String text = textView.getText().toString();

        // Rimuovi il punto se presente (assumendo che sia un separatore delle migliaia)
        text = text.replace(".", "");

        // Sostituisci la virgola decimale con il punto
        text = text.replace(",", ".");

        // Rimuovi il simbolo euro dal testo (se presente)
        text = text.replace("€", "").trim();


        // Prova a convertire il testo in un valore double
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Unparseable text counts as 0, so a blank label disables the Pay checks rather than
            // throwing.
            return 0.0;  // Ritorna 0 se la conversione fallisce
        }
    }

    /**
     * Moves the requested amount up or down by importo through its label: 10 € plus 5 shows 15 €.
     */
    public void UpdateTotale(double importo, boolean add){
        double valueExists = getAmount(txtAmountSelected);
        if(add){
            valueExists = valueExists + importo;
        }else{
            valueExists = valueExists - importo;
        }
        txtAmountSelected.setText( Engine.formatDouble(valueExists) +  " €");
    }

    /**
     * Tells the caller whether adding importo in vouchers would bring the covered total above the
     * requested amount; for a removal it always answers false.
     */
    @Override
    public boolean verifyTotaleBuoni(double importo, boolean add) {

        double valueBuoni = getAmount(txtAmountVoucherSelected);
        double totImp = getAmount(txtAmountSelected);

        if(add){
            valueBuoni = valueBuoni + importo;
            // The new covered total is the new voucher sum plus the wallet share ricalcolaWallet
            // returns for it: with 30 requested, 20 in vouchers and a wallet share of 10, the
            // total 30 is not above 30, so false.
            double totalenew = MethodSelectorCh.ricalcolaWallet( totImp, valueBuoni, false ) + valueBuoni;
            return totalenew > totImp;
        }

        return add;
    }

    /**
     * Applies a voucher delta and recomputes the wallet share only when a wallet balance exists.
     * Pay's tint and enabled state follow the new total.
     */
    public void UpdateTotaleBuoni(double importo, boolean add){

        // Voucher sum read back from its label, then moved by importo.
        double valueBuoni = getAmount(txtAmountVoucherSelected);
        if(add){
            valueBuoni = valueBuoni + importo;
        }else{
            valueBuoni = valueBuoni - importo;
        }
        txtAmountVoucherSelected.setText( Engine.formatDouble(valueBuoni) +  " €" );

        double totWallet = 0;

        //se abbiamo un saldo wallet lo consideriamo
        if(MethodAccount.findTotaleWallet() > 0){
            // The wallet share comes from the requested amount and the new voucher sum.
            totWallet = MethodSelectorCh.ricalcolaWallet( getAmount(txtAmountSelected), valueBuoni, false );
            txtAmountWalletSelected.setText( Engine.formatDouble(totWallet) +  " €" );

            txtAmountTotal.setText( Engine.formatDouble(valueBuoni + totWallet) +  " €" );
        }else{
            txtAmountTotal.setText( Engine.formatDouble(valueBuoni) +  " €" );
        }

        // Without a wallet, totWallet stays 0, so the vouchers alone decide whether Pay is
        // enabled.
        if( valueBuoni + totWallet > 0){
            txtPaga.setBackgroundTintList( btEnabled );
            txtPaga.setEnabled(true);
        }else{
            txtPaga.setBackgroundTintList( btDisabled );
            txtPaga.setEnabled(false);
        }
    }

    /**
     * Zeroes the requested-amount label and empties the voucher selection map before a new
     * calculation.
     */
    public void azzeramentoHash(){
        txtAmountSelected.setText( Engine.formatDouble(0) +  " €" );
        if(hashMapListItem != null){
            hashMapListItem.clear();
        }
    }

    /**
     * Adds or removes one voucher under its face value, the map key.
     * Adding the same instance several times is how a quantity above one is recorded. Removal
     * takes out one matching entry and drops the key once its list is empty, so no zero-quantity
     * voucher reaches the request.
     */
    public void UpdateArrayBuoni(Item_SaldoBuono buoni, boolean add){
        if(add){
            // The Double face value is the key, so every row with the same value goes under one
            // entry.
            if (hashMapListItem.containsKey( buoni.getAmount() ) ) {
                hashMapListItem.get( buoni.getAmount() ).add(buoni);
            } else {
                ArrayList<Item_SaldoBuono> listItemBuoni = new ArrayList<Item_SaldoBuono>();
                listItemBuoni.add(buoni);
                hashMapListItem.put( buoni.getAmount(), listItemBuoni);
            }
        }else{
            if (hashMapListItem.containsKey( buoni.getAmount() ) ) {
                // Removes only the first matching entry, lowering the quantity for that value by
                // one.
                hashMapListItem.get( buoni.getAmount() ).remove(buoni);
                if( hashMapListItem.get( buoni.getAmount() ).isEmpty() ) {
                    hashMapListItem.remove(buoni.getAmount());
                }
            }
        }
    }

    /**
     * Builds the payment request from hashMapListItem and the wallet label, shows the activity
     * spinner, and on success opens Fragment_EsitoPagamentoCadhoc with the returned vouchers.
     */
    public void payBuoniCadhoc(){
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);

        //creao l'oggetto da spedire
        JSONObject oggettoMain = new JSONObject();
        JSONArray jaVoucher = new JSONArray();
        JSONArray jaWallet = new JSONArray();

        JSONObject param;

        // scorro gli array dei buoni

        for(Map.Entry<Double, ArrayList<Item_SaldoBuono>> entry : hashMapListItem.entrySet()) {
            // Each face value becomes one object: a key 10.0 with three entries gives quantity 3
            // and amount "10.0".
            param = new JSONObject();
            try {
                param.put("quantity", entry.getValue().size()  );
                param.put("amount", entry.getKey()+"");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Empty lists are left out of the vouchers array.
            if (entry.getValue().size() > 0)
                jaVoucher.put(param);
        }

        JSONObject oggettoA = new JSONObject();
        try {
            oggettoA.put("vouchers", jaVoucher);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject oggettoC = new JSONObject();
        try {
            // The wallet share is whatever txtAmountWalletSelected shows, parsed back through
            // getAmount.
            double paramNew = getAmount(txtAmountWalletSelected);
            // A payment (vouchers or wallet) marks balances for reload, so the next caricaDati
            // fetches fresh data. The error callback clears the flag again.
            Environment.PW_CH_refreshBalance = true;
            oggettoC.put("amount", paramNew+"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The wallet array always holds exactly one entry, even when its amount is 0.0.
        jaWallet.put( oggettoC );

        try {
            oggettoA.put("wallet", jaWallet);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Final body: user.uuid at the top level, and payment holding the vouchers and wallet
            // arrays.
            oggettoMain.put("user.uuid", Environment.UUID);
            oggettoMain.put("payment", oggettoA);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posted to API_PayBuoniCadhoc; both callbacks hide the activity spinner.
        CallManager.payBarCode(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                TagsBundle tagsBundle = new TagsBundle.Builder().putBoolean("esito", true).build();
                Engine.PW_setEvent( Environment.PW_Event_CH_Paga, tagsBundle);

                // Adds one to the user's CH_ActionPagaCount counter in Pushwoosh.
                Tags pwvalue =  Tags.incrementInt("CH_ActionPagaCount", 1);
                Pushwoosh.getInstance().setTags(pwvalue);

                ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                JSONArray ja = null;

                // A body that cannot be parsed is ignored: the list stays empty and transaction
                // keeps its earlier value.
                try {
                    JSONObject jsonObjectMain = new JSONObject(result);
                    ja = jsonObjectMain.optJSONArray("vouchers");
                    transaction = jsonObjectMain.optString("transaction.uuid");
                }catch (JSONException e) {
                }

                ArrayList<itemPagaCadHoc> pagamenti = new ArrayList<itemPagaCadHoc>();
                // Every object in vouchers becomes one itemPagaCadHoc for the outcome screen.
                if(ja != null){
                    for (int i = 0; i < ja.length(); i++)
                    {
                        pagamenti.add(new itemPagaCadHoc(ja.optJSONObject(i)));
                    }
                }

                // cambio la flag utilizzo buono anche nell'array dei buoni
                for(Item_SaldoBuono isb : arrayBuoni){
                    // Usage counts are cleared so the rows show nothing selected when this screen
                    // is shown again.
                    isb.setUsatisingoli( 0 );
                }

                // The outcome screen replaces frameContent and goes on the back stack, with the
                // list and transaction id as arguments.
                Fragment fragment = new Fragment_EsitoPagamentoCadhoc();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                Bundle bundle = new Bundle();

                bundle.putSerializable("array", pagamenti);
                bundle.putSerializable("transaction", transaction );
                fragment.setArguments(bundle);
                ft.replace(R.id.frameContent, fragment);
                ft.addToBackStack(null);
                ft.commit();


            }

            @Override
            public void onError(String result) {

                TagsBundle tagsBundle = new TagsBundle.Builder().putBoolean("esito", false).build();
                Engine.PW_setEvent( Environment.PW_Event_CH_Paga, tagsBundle);

                // No refresh after a failed payment, since the flag set while building the request
                // is cleared here.
                Environment.PW_CH_refreshBalance = false;

                ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUpComunicazione(getActivity(), "Errore", result);
            }
        }, Engine.getContext(), oggettoMain, Environment.API_PayBuoniCadhoc);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Zeroes every row and the selection, then lets MethodSelectorCh.scegliRisorse pick vouchers
     * and wallet parts for importo; the selector's total goes to txtAmountTotal and the requested
     * amount to txtAmountSelected.
     */
    @Override
    public void calculateBuoni(ArrayList<Item_SaldoBuono> findBuoni, Double importo) {

        //azzero tutti i buoni
        for(Item_SaldoBuono isb : findBuoni){
            isb.setUsatisingoli(0);
        }

        // Also sets txtAmountSelected to 0; it is written again below with the requested amount.
        azzeramentoHash();

        // For 0 only the labels are zeroed and the selector is not called.
        if( importo == 0){
            Double totUsateWallet = 0.0;
            Double totImportoBuoni = 0.0;
            Double calcolatoTot = 0.0;
            txtAmountVoucherSelected.setText( Engine.formatDouble(totImportoBuoni) +  " €" );
            txtAmountWalletSelected.setText( Engine.formatDouble(totUsateWallet) +  " €" );
            txtAmountSelected.setText( Engine.formatDouble(importo) +  " €" );
            txtAmountTotal.setText( Engine.formatDouble(calcolatoTot) +  " €" );
            return;
        }

        // A null result leaves every row unmarked and all covered totals at 0, while the requested
        // amount is still shown.
        MethodSelectorCh.Result risultati;
        risultati = MethodSelectorCh.scegliRisorse( importo );

        boolean trovati = false;
        ArrayList<Item_SaldoBuonoScadenza> v1 = new ArrayList<>() ;
        ArrayList<Item_SaldoWalletScadenza> v2 = new ArrayList<>() ;
        Double totUsateWallet = 0.0;
        Double totImportoBuoni = 0.0;
        Double calcolatoTot = 0.0;

        if (risultati != null) {
            v1 = risultati.getFirstValue();
            v2 = risultati.getSecondValue();
            calcolatoTot = risultati.getcalcolatoValue();

            // Marks every row whose face value equals a chosen voucher; setUsati adds, so each
            // chosen voucher adds 1 to that row.
            for(Item_SaldoBuonoScadenza isbs : v1){
                for (int i = 0; i < findBuoni.size(); i++) {
                    if (isbs.getAmount() == findBuoni.get(i).getAmount()){
                        trovati = true;
                        findBuoni.get(i).setUsati(1);
                    }
                }
            }

            // The wallet share is the sum of the wallet parts the selector chose.
            for(Item_SaldoWalletScadenza iswd : v2){
                totUsateWallet += iswd.getAmount();
            }
        }

        //calcolo il valore totale dei buoni considerando se ce ne sono di uguale valore
        if (trovati){
            // Example: chosen vouchers 10, 10 and 5 with one row each for 10 and 5 give usage
            // counts 2 and 1, a voucher total of 25, and a map holding two entries under 10.0 and
            // one under 5.0.
            for (int i = 0; i < findBuoni.size(); i++) {
                int volte = findBuoni.get(i).getUsati();
                if (findBuoni.get(i).getUsati() > 0 ) {

                    // Each row counts face value times usage.
                    totImportoBuoni += (findBuoni.get(i).getAmount() * findBuoni.get(i).getUsati());

                    for (int a = 0; a < volte; a++) {
                        UpdateArrayBuoni(findBuoni.get(i), true);
                    }
                }
            }
        }

        txtAmountVoucherSelected.setText( Engine.formatDouble(totImportoBuoni) +  " €" );
        txtAmountWalletSelected.setText( Engine.formatDouble(totUsateWallet) +  " €" );

        // The requested amount and the covered total are shown separately, so Pay can detect a
        // difference.
        txtAmountSelected.setText( Engine.formatDouble(importo) +  " €" );
        txtAmountTotal.setText( Engine.formatDouble(calcolatoTot) +  " €" );
    }

    /**
     * Gift card callbacks of click_Buono do nothing on this screen, and the find methods below
     * report 0.
     */
    @Override
    public void calculateBuoniGift(double valSel) {
    }

    @Override
    public double findImportBuoni() {
        return 0;
    }

    @Override
    public double findImportWallet() {
        return 0;
    }

    @Override
    public double findImportSelected() {
        return 0;
    }

    @Override
    public void UpdateArrayBuoniGift(GiftcardAmount itemGiftcardValue, boolean b) {
    }
    @Override
    public void UpdateTotaleGift(double valSel, boolean b) {
    }

    /**
     * Back pops the parent back stack; the callback is tied to the view lifecycle, so it is
     * removed when the view is destroyed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Callback per il tasto indietro
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getParentFragmentManager().popBackStack();  // Torna indietro alla schermata precedente
            }
        });
    }

    /**
     * Fetches the Cadhoc balance for Environment.UUID, rebuilds Environment.structListSaldoBuoni,
     * and refreshes arrayBuoni and the balance labels while the overlay is visible.
     */
    public void getBuoniAccountCadHoc(){

        Spinner.setVisibility(View.VISIBLE);
        final String url = Environment.API_Account + Environment.UUID + "/" + "cadhoc_balance";
        // The bearer token is passed as request headers to getSaldBuoni.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Bearer " + Environment.Token); // Aggiungi il token di autorizzazione

        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
                                     @Override
                                     public void onSuccess(String result) {

                                         try {
                                             // The shared list is replaced, not appended to, so
                                             // each response fully sets the balances.
                                             Environment.structListSaldoBuoni = new ArrayList<>();

                                             JSONArray jsonArray = new JSONArray( result );
                                             for (int i = 0; i < jsonArray.length(); i++) {

                                                 Environment.structListSaldoBuoni.add( new Item_Account_SaldoBuoni( jsonArray.optJSONObject(i) ) );

                                             }

                                             Spinner.setVisibility(View.GONE);

                                             // arrayBuoni now points at the reloaded rows.
                                             arrayBuoni = MethodAccount.getArrayBuoni("cadhoc");

                                             txtAmountTotalH.setText( Engine.formatDouble(MethodAccount.findTotaleCh()) +  " €");
                                             txtAmountVoucher.setText( Engine.formatStringAsDouble(MethodAccount.findValoreBuoniCadHoc() )+  " €" );

                                             if(MethodAccount.findTotaleWallet() > 0){
                                                 String value = String.format("%.2f", MethodAccount.findTotaleWallet());
                                                 txtAmountWallet.setText( Engine.formatDouble(MethodAccount.findTotaleWallet())+  " €"  );
                                             }else{
                                                 layoutBuoniW.setVisibility(View.GONE);
                                             }

                                             // Any typed amount is cleared because it was checked
                                             // against the old balance.
                                             edtIimporto.setText("");
                                             edtIimporto.setHint("");

                                         } catch (JSONException e) {
                                             e.printStackTrace();
                                         }
                                     }

                                     @Override
                                     public void onError(String result) {

                                         // On error the shared balance list is left empty.
                                         Environment.structListSaldoBuoni = new ArrayList<>();
                                         Spinner.setVisibility(View.GONE);

                                     }

                                 }
                , Engine.getContext(), params, url);
    }

    /**
     * Asks for confirmation when the covered total differs from the requested amount; CONTINUA
     * pays and ANNULLA only closes the dialog.
     */
    public void PopUpConfermaPaga(){

        Typeface robotoBold = Typeface.create("sans-serif-light", Typeface.BOLD);
        // Bold sans-serif-light face applied to the dialog title through the span below.
        CustomTFSpan boldTextSize = new CustomTFSpan(robotoBold);

        SpannableString ss = new SpannableString("Attenzione");
        ss.setSpan(boldTextSize, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((ActivityMain)getContext()).getSpinner().setVisibility(View.GONE);

        // Built on the hosting ActivityMain context, whose spinner was hidden just before.
        new android.app.AlertDialog.Builder(((ActivityMain)getContext()))
                .setTitle(ss)
                .setMessage("Il valore erogabile è differente dal valore impostato. Sei sicuro di voler continuare?")
                .setPositiveButton("CONTINUA", (dialog, whichButton) -> {
                    // User clicked OK button
                    dialog.dismiss();
                    payBuoniCadhoc();

                })
                .setNeutralButton("ANNULLA", (dialog, whichButton) -> {})
                .show();
    }


    /**
     * TypefaceSpan that applies a given Typeface object instead of a family name.
     */
    public class CustomTFSpan extends TypefaceSpan {

        private Typeface typeface;

        /**
         * Constructor
         *
         * @param typeface
         *            for text to be displayed
         */
        public CustomTFSpan(Typeface typeface) {
            // The empty family name has no effect, because both update methods set the typeface
            // directly.
            super("");
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Applied when drawing and when measuring, so text width matches the face that is
            // drawn.
            applyTypeFace(ds, this.typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeFace(paint, this.typeface);
        }

        private void applyTypeFace(Paint paint, Typeface tf) {
            paint.setTypeface(tf);
        }

    }


}
