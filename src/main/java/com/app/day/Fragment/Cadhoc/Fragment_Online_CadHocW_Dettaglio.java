/*
 * Runs the gift card purchase screen for one partner, passed in the arguments as a GiftCard.
 * onCreateView reads the user's voucher and wallet balances and fills the shared static lists
 * Environment.arrayBuoni and Environment.arrayBuoniMax. The user then either types an amount,
 * which the calculate methods turn into chosen vouchers and wallet top-ups, or picks denominations
 * in the gift adapter, which calls back through the click_Buono methods. Running totals live only
 * as formatted text in TextViews and are read back with getAmount, while the chosen items sit in
 * two maps keyed by face value. Confirming runs reloadUserData, checkUtente, acquistoGiftCard and
 * sendBuyGift in that order, then getBuoniAccountCadHoc and getGiftCard refresh balances and pop
 * the fragment with a result.
 */
package com.app.day.Fragment.Cadhoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_Buoni_Cadhoc_Adapter;
import com.app.day.Adapter.Recycle_Buoni_Cadhoc_gift_Adapter;
import com.app.day.Adapter.click_Buono;
import com.app.day.Beans.GiftCard;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Beans.GiftcardAmount;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.Item_SaldoBuonoScadenza;
import com.app.day.Beans.Item_SaldoWalletScadenza;
import com.app.day.Beans.Utente;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodApi;
import com.app.day.Engine.MethodSelectorCh;
import com.app.day.Engine.RicalcolaWalletPar;
import com.app.day.Fragment.bottomsheetProfilo.AggiornaProfiloDialog;
import com.app.day.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both recycler adapters get this fragment as their click_Buono callback, so every selection
 * change in a list comes back here and updates the totals and the two selection maps.
 */
public class Fragment_Online_CadHocW_Dettaglio extends Fragment implements click_Buono {
    View view;
    ImageView imgLogo;
    TextView claimPartner;
    GiftCard partnerSelected;
    TextView txtAmountSelected;
    TextView txtAmountGiftSelected;
    TextView txtAmountVoucherSelected;
    TextView txtAmountWalletSelected;
    /**
     * Confirm button; its enabled state and tint are set by checkButtonConferma and by the amount
     * field's Done handler, and onCreateView leaves it disabled at start.
     */
    TextView btConferma;
    ConstraintLayout CL_GIFT;

    ProgressBar progress_bar;
    RelativeLayout spinner;
    RecyclerView recyclerView;
    RecyclerView recyclerViewGift;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.LayoutManager layoutManagerGift;
    RecyclerView.Adapter RecycleAdapter;
    RecyclerView.Adapter RecycleAdapterGift;

    /**
     * Vouchers in use, grouped by face value, with one list element per unit; acquistoGiftCard
     * turns each key into an amount and a quantity equal to the list size.
     */
    Map<Double, ArrayList<Item_SaldoBuono>> hashMapListItem;
    /**
     * Gift card denominations the user picked, keyed by the amount string parsed to a Double; an
     * empty map with denominations on offer blocks confirmation.
     */
    Map<Double, ArrayList<GiftcardAmount>> hashMapListItemGift;

    TextView txtAmountVoucher;
    TextView txtAmountTotalH;
    /**
     * Both tints are single-state lists with an empty state set, so the one color applies whatever
     * state the button is in.
     */
    ColorStateList btEnabled;
    ColorStateList btDisabled;

    ImageView imageView42;
    /**
     * Mirrors the terms switch; the confirm handler stops with an error while it is false.
     */
    boolean Bool_TermCond = false;
    RelativeLayout layoutBuoniC;
    RelativeLayout layoutBuoniW;
    TextView txtAmountWallet;

    RelativeLayout layoutRoundedCorners;
    TextView textViewTotalAvailable;
    /**
     * re_bool becomes true once a valid amount has been applied from the Done action; edtValue
     * becomes true when the partner offers no denominations and the free amount layout is shown.
     */
    Boolean re_bool = false;
    Boolean edtValue = false;
    EditText edtIimporto;

    ImageView imageTermCond;
    TextView txtTerminiCondizioni;
    Switch SwitchTerminiCondizioni;

    /**
     * Counts voucher units added while building the request in acquistoGiftCard; sendBuyGift uses
     * it to size the progress bar, and each purchase callback sets it back to 0.
     */
    int totaleBuoniSelezionati = 0;
    int step = 0;
    /**
     * Set to 0.0 in onCreateView and passed to calculateBuoniGift to reset every total after a
     * rejected amount.
     */
    double zero;
    /**
     * Partner limit from getMaxCadHoc; it caps how many entries go into Environment.arrayBuoniMax
     * and is passed to scegliRisorseGift.
     */
    int max = 0;
    /**
     * True when the user has a positive voucher or wallet balance; checkButtonConferma only
     * enables the confirm button when this is set.
     */
    Boolean enableB = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before any listener below can call calculateBuoniGift(zero).
        zero = 0.0;
        // The layout is inflated through Engine's inflater rather than the one passed in, still
        // without attaching to the container.
        view = Engine.getLayoutInflater().inflate(R.layout.item_online_cadhoc_w_dettaglio, container, false);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(3).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Gift Card");
        ((ActivityMain) getActivity()).getNavigation().setVisibility(View.GONE);
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acquisto,Environment.Fire_SName_CH_AcquistaGift);

        // The fragment needs an arguments Bundle with a serialized GiftCard under "partner"; with
        // no Bundle the next line throws NullPointerException.
        Bundle bundle = this.getArguments();
        partnerSelected = (GiftCard) bundle.getSerializable("partner");
        hashMapListItem = new HashMap<>();
        hashMapListItemGift = new HashMap<>();

        imgLogo = view.findViewById(R.id.imageView18);
        claimPartner = view.findViewById(R.id.textView112);
        txtAmountSelected = view.findViewById(R.id.textView115);
        txtAmountGiftSelected = view.findViewById(R.id.textView115_gift);
        btConferma = view.findViewById(R.id.textView117);
        CL_GIFT = view.findViewById(R.id.CL_GIFT);

        progress_bar = view.findViewById(R.id.progress_bar);
        spinner = view.findViewById(R.id.spinner);
        recyclerView = view.findViewById(R.id.rl_elenco_buoni);
        recyclerViewGift = view.findViewById(R.id.rl_elenco_gift);
        imageView42 = view.findViewById(R.id.imageView42);
        layoutBuoniC = view.findViewById(R.id.layoutBuoni_C);
        txtAmountWallet = view.findViewById(R.id.textView97_imp4);
        txtAmountVoucher = view.findViewById(R.id.textView97_imp2);
        txtAmountVoucherSelected = view.findViewById(R.id.textView97_imp);
        txtAmountWalletSelected = view.findViewById(R.id.textView97_imp3);
        layoutRoundedCorners = view.findViewById(R.id.layoutRoundedCorners);
        txtAmountTotalH = view.findViewById(R.id.textViewAmount);
        textViewTotalAvailable = view.findViewById(R.id.textViewTotalAvailable);
        edtIimporto = view.findViewById(R.id.textView132);
        edtIimporto.setFocusable(true);

        re_bool = false;
        edtValue =false;
        // Resets the shared flag that the amount field's click handler also clears.
        Environment.PW_CH_over_editimport = false;

        //        WALLET
        double wallet = MethodAccount.findTotaleWalletFiltered(partnerSelected);
//        BUONI
        MethodAccount.BuoniResult buoniResult = MethodAccount.findValoreBuoniCadHocFiltered(partnerSelected);
        // Vouchers plus wallet give the total shown in the header in the free amount layout and
        // used as the upper bound when an amount is typed.
        double voucher = buoniResult.getQuantita();
        double totale = wallet + voucher;
        enableB = false;
        // A positive voucher balance shows its formatted value and enables purchasing; otherwise
        // the voucher row is hidden and its text is "0".
        if (voucher > 0) {
            txtAmountVoucher.setText(Engine.formatDouble(buoniResult.getQuantita()) + " €");
            enableB = true;
        } else {
            txtAmountVoucher.setText("0");
            layoutBuoniC.setVisibility(View.GONE);
        }

        layoutBuoniW = view.findViewById(R.id.layoutBuoni_W);
        if (layoutBuoniW != null) {
            // The filtered wallet total is computed again here; a positive value shows the wallet
            // row and enables purchasing, zero or less hides it.
            if (MethodAccount.findTotaleWalletFiltered(partnerSelected) > 0) {
                txtAmountWallet.setText(Engine.formatDouble(MethodAccount.findTotaleWalletFiltered(partnerSelected)) + " €");
                enableB = true;
            } else {
                layoutBuoniW.setVisibility(View.GONE);
            }
        }

        // With no voucher and no wallet balance the screen stays read only: confirm disabled,
        // amount field hidden and a popup telling the user credit is needed.
        if(!enableB) {
            btConferma.setClickable(false);
            btConferma.setEnabled(false);
            edtIimporto.setVisibility(View.GONE);
            layoutBuoniC.setClickable(false);
            layoutBuoniC.setEnabled(false);
            Alert.PopUpComunicazione(getActivity(), "", "Per poter acquistare devi avere del credito Cadhoc");
        }

        recyclerView.setVisibility(View.GONE);
        // Read before the null check below, so partnerSelected has to be present at this point.
        max = partnerSelected.getMaxCadHoc();
        SwitchTerminiCondizioni = view.findViewById(R.id.switch_tec_online);
        imageTermCond = view.findViewById(R.id.imgTeC);
        txtTerminiCondizioni = view.findViewById(R.id.textTeC);
        spinner.setVisibility(View.GONE);
        // Gray for disabled and orange for enabled, applied as the button background tint.
        btDisabled = new ColorStateList(new int[][]{
                new int[]{}
        }, new int[]{Engine.getContext().getResources().getColor(R.color.color_grigiochiaro)});

        btEnabled = new ColorStateList(new int[][]{
                new int[]{}
        }, new int[]{Engine.getContext().getResources().getColor(R.color.color_arancio)});

        if (partnerSelected != null) {
            Engine.LoadImageWithPicassoNotCrop(partnerSelected.getLogo(), imgLogo);

            // A white logo background is set only when the logo string is not empty and the
            // partner has no denominations.
            if (!partnerSelected.getLogo().equals("") && partnerSelected.getGiftcardAmounts().isEmpty()) {
                imgLogo.setBackgroundColor(Engine.getContext().getResources().getColor(R.color.color_bianco));
            }

            // With denominations the claim text is rendered as compact HTML and its links become
            // clickable through LinkMovementMethod.
            if (!(partnerSelected.getGiftcardAmounts().isEmpty())) {
                claimPartner.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cl_grigio_ultra_light));
                claimPartner.setText(HtmlCompat.fromHtml(partnerSelected.getMobileText(), HtmlCompat.FROM_HTML_MODE_COMPACT));
                claimPartner.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);

        layoutManagerGift = new LinearLayoutManager(getActivity());
        recyclerViewGift.setLayoutManager(layoutManagerGift);
        recyclerViewGift.setHasFixedSize(true);
        recyclerViewGift.setVerticalScrollBarEnabled(true);

        // The static lists are shared with the adapter and the selection helpers, so they are
        // cleared first; without this, entries from an earlier visit would be counted again.
        Environment.arrayBuoni.clear();
        Environment.arrayBuoniMax.clear();

        try {
            // Each available voucher is wrapped in a new Item_SaldoBuono, so the usage counters
            // this screen sets act on these new objects.
            ArrayList<Item_SaldoBuono> temp_arrayList = MethodAccount.getArrayBuoniAvailable("cadhoc",partnerSelected);
            if(temp_arrayList != null) {
                for (Item_SaldoBuono i : temp_arrayList
                ) {
                    Environment.arrayBuoni.add(new Item_SaldoBuono(i));
                }
            }
        } catch (JSONException e) {
            // A JSON error while reading the vouchers is rethrown unchecked and stops the view
            // from being created.
            throw new RuntimeException(e);
        }

//        azzera struttura scadenza

        Environment.arrayBuoniMax.clear();

//        sort temp
        ArrayList<Item_SaldoBuonoScadenza> temp_arrayList = new ArrayList<>();

        // Copies the filtered expiry entries into a local list so the sort below does not reorder
        // the list MethodAccount returned.
        for (Item_SaldoBuonoScadenza i : MethodAccount.getArrayBuoniScadenzaFilteredDetail("cadhoc",partnerSelected)) {
            temp_arrayList.add(new Item_SaldoBuonoScadenza(i.getAmount(),i.getQuantity(),i.getExpiry(),i.getProduct()));
        }

        // Sorts by amount descending, for example 5, 50, 20 becomes 50, 20, 5.
        Collections.sort(temp_arrayList, new Comparator<Item_SaldoBuonoScadenza>() {
            @Override
            public int compare(Item_SaldoBuonoScadenza arg0, Item_SaldoBuonoScadenza arg1) {
                return Double.compare(arg1.getAmount(), arg0.getAmount());
            }
        });

        // Keeps the largest entries up to max and sums them; with amounts 50, 20, 10, 5 and max 2
        // the list holds 50 and 20 and the total is 70. The check follows the increment, so with
        // max at 0 or below one entry is still taken when the list has any.
        totaleBuoniMax = 0;
        int i =0;
        for (Item_SaldoBuonoScadenza x : temp_arrayList) {
            Environment.arrayBuoniMax.add(x);

            totaleBuoniMax += x.getAmount();
            i++;
            if(i>=max){
                break;
            }
        }

        if (Environment.arrayBuoni != null) {
            // The adapter shows the same shared list that calculateBuoniGift later marks, and is
            // refreshed through RecycleAdapter's notify calls.
            RecycleAdapter = new Recycle_Buoni_Cadhoc_Adapter(Environment.arrayBuoni, getActivity(), getFragmentManager(), this);
            recyclerView.setAdapter(RecycleAdapter);
        }

        // Two layouts: with denominations the gift list is shown and the total panel hidden;
        // without them the header shows the whole balance and the amount field drives the
        // purchase.
        if (partnerSelected!=null && !partnerSelected.getGiftcardAmounts().isEmpty()) {
            CL_GIFT.setVisibility(View.VISIBLE);
            RecycleAdapterGift = new Recycle_Buoni_Cadhoc_gift_Adapter(partnerSelected.getGiftcardAmounts(), getActivity(), getFragmentManager(), this);
            recyclerViewGift.setAdapter(RecycleAdapterGift);
            layoutRoundedCorners.setVisibility(View.GONE);
        } else {
            imageView42.setVisibility(View.INVISIBLE);
            // Here the mobile text is set as plain text, without the HTML rendering used for
            // partners with denominations.
            claimPartner.setText(partnerSelected.getMobileText());
            CL_GIFT.setVisibility(View.GONE);
            txtAmountTotalH.setText(Engine.formatDouble(totale));

            SpannableString spannable = new SpannableString(" € TOTALE DISPONIBILE");
            // Offsets 3 to 9 cover the word TOTALE in " € TOTALE DISPONIBILE", which is drawn in
            // orange.
            spannable.setSpan(new ForegroundColorSpan(Engine.getContext().getResources().getColor(R.color.color_arancio)), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Appended after any text already in the view, so the label follows the existing
            // content.
            textViewTotalAvailable.append(spannable);

            // The voucher row stays inert until the Done handler accepts a positive amount.
            layoutBuoniC.setClickable(false);
            layoutBuoniC.setEnabled(false);
            layoutRoundedCorners.setVisibility(View.VISIBLE);
            edtValue = true;
        }

        // The terms warning icon starts hidden and the switch unchecked, so Bool_TermCond and the
        // switch start in agreement.
        imageTermCond.setImageResource(R.drawable.ic_alert_term_cond);
        imageTermCond.setVisibility(View.INVISIBLE);
        SwitchTerminiCondizioni.setChecked(false);

        // Tapping the amount clears it for fresh input and collapses the voucher list if it is
        // open.
        edtIimporto.setOnClickListener(v -> {
            edtIimporto.setText("");
            edtIimporto.setHint("");
            Environment.PW_CH_over_editimport = false;
            if(recyclerView.getVisibility() == View.VISIBLE){
                recyclerView.getLayoutParams().height = 0;
                recyclerView.setVisibility(View.GONE);
                imageView42.setVisibility(View.INVISIBLE);
            }
        });

        edtIimporto.addTextChangedListener(new TextWatcher() {

            // current holds the last text handled; a change equal to it is ignored.
            private String current = "";
            private boolean isInitialInteraction = true;//Track the first interaction with the EditText

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Ignore the first interaction with the EditText which happens when the fragment/activity is loaded
                //and we give an initial value to the EditText via the xml
                if (isInitialInteraction) {
                    isInitialInteraction = false;
                    return;
                }
                // User has changed the text
                if (!s.toString().equals(current)) {
                    // The watcher is removed before reacting so that changing the hint does not
                    // fire it again; the empty path and the parse-failure path attach it again.
                    edtIimporto.removeTextChangedListener(this);
                    // Strips euro signs, commas and dots to test for digits only, for example
                    // "12,50" becomes "1250".
                    String cleanString = s.toString().replaceAll("[€,.]", "");
                    // Se è vuoto
                    if (cleanString.isEmpty()) {
                        // Empty input resets current and shows the placeholder hint.
                        current = "";
                        edtIimporto.setHint("_ _ , _ _ €");
                        edtIimporto.addTextChangedListener(this);
                        return;
                    }

                    boolean isFloatingPoint = false;
                    if(s.toString().contains(",") || s.toString().contains("."))
                        isFloatingPoint = true;
                    try {
                        // Prova a convertire il testo "pulito" in double
                        double parsed = isFloatingPoint ? Double.parseDouble(cleanString) : Double.parseDouble(cleanString);
                    } catch (NumberFormatException e) {
                        // In caso di errore, aggiungi nuovamente il TextWatcher
                        edtIimporto.addTextChangedListener(this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Gaining focus clears the hint, asks for the soft keyboard and collapses an open voucher
        // list; losing focus hides the keyboard and reformats the typed amount.
        edtIimporto.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                edtIimporto.setHint("");
                imm1.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.getLayoutParams().height = 0;
                    recyclerView.setVisibility(View.GONE);
                    imageView42.setImageResource(R.mipmap.down);
                    imageView42.setVisibility(View.VISIBLE);
                }
            } else {
                imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String cleanString = edtIimporto.getText().toString().trim();
                if (!cleanString.isEmpty()) {
                    try {
                        // The comma becomes a decimal point and a trailing " €" is removed, so
                        // "12,5" and "12,50 €" both parse to 12.5.
                        double priceI = Double.parseDouble(cleanString.replace(",", ".").replace(" €", ""));
                        if (priceI == (long) priceI) {
                            // Whole values are shown without decimals, for example 12.0 becomes
                            // "12 €".
                            cleanString = String.format(Locale.getDefault(), "%d €", (long) priceI);
                        } else {
                            // Two decimals are forced and a dot becomes a comma, for example 12.5
                            // becomes "12,50 €" whatever separator the default locale uses.
                            cleanString = String.format(Locale.getDefault(), "%.2f €", priceI).replace('.', ',');  // ritorna due decimali
                        }
                        edtIimporto.setText(cleanString);
                        // Puts the cursor just before the two-character " €" suffix.
                        edtIimporto.setSelection(cleanString.length() - 2);
                    } catch (NumberFormatException e) {

                    }
                } else {
                    // Empty text on blur brings back the placeholder; text that fails to parse is
                    // left as typed.
                    edtIimporto.setHint("_ _ , _ _ €");
                }
            }

        });

        // The Done action validates the amount in order: separator count, zero or empty, parse,
        // upper bound, then applies it; returning true consumes the action.
        edtIimporto.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                String cleanString = edtIimporto.getText().toString().trim();
                InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Keeps only the separators; more than one, as in "1.200,50" giving ".,", rejects
                // the input.
                String digitsP = cleanString.replaceAll("[^,.]", "");
                if (digitsP.length() > 1) {
                    edtIimporto.setHint("_ _ , _ _ €");
                    edtIimporto.setText("");
                    btConferma.setEnabled(false);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                    btConferma.setBackgroundTintList(btDisabled);
                    // Passing zero resets the selection and every displayed total before the error
                    // popup.
                    calculateBuoniGift(zero);
                    RecycleAdapter.notifyDataSetChanged();
                    Alert.PopUpCallBack(getActivity(), "E' stato inserito un importo non corretto", "Chiudi", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {

                        }

                        @Override
                        public void onError(String messaggio) {

                        }
                    });
                    return true;
                }


                // Only these exact zero or empty strings are caught here; other zero forms such as
                // "0,0" reach the priceI check further down and are disabled there.
                if (cleanString.equals("0") || cleanString.equals("0,00") || cleanString.equals("0.00") || cleanString.equals("")) {
                    edtIimporto.setHint("_ _ , _ _ €");
                    edtIimporto.setText("");
                    btConferma.setEnabled(false);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                    btConferma.setBackgroundTintList(btDisabled);
                    calculateBuoniGift(zero);
                    RecycleAdapter.notifyDataSetChanged();
                    Alert.PopUpCallBack(getActivity(), "E' stato inserito un importo non corretto", "Chiudi", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {

                        }

                        @Override
                        public void onError(String messaggio) {

                        }
                    });
                    return true;
                }

                // The available total is read back from the header text set in onCreateView; text
                // that cannot be parsed gives 0.0.
                double amount = getAmount(txtAmountTotalH);
                double priceI = 0d;
                try{
                    // A parse failure disables the button and voucher row and returns false, so
                    // the default editor action still runs.
                    priceI = Double.parseDouble(cleanString.replace(",", ".").replace(" €", ""));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                    btConferma.setEnabled(false);
                    btConferma.setBackgroundTintList(btDisabled);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                    return false;
                }

                // An amount above the available total is cleared and reported; with 80 available,
                // typing 100 ends here.
                if(priceI>amount){
                    edtIimporto.setHint("_ _ , _ _ €");
                    edtIimporto.setText("");
                    btConferma.setEnabled(false);
                    btConferma.setBackgroundTintList(btDisabled);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                    calculateBuoniGift(zero);
                    RecycleAdapter.notifyDataSetChanged();
                    Alert.PopUpCallBack(getActivity(), "Hai inserito un importo superiore alla tua disponibilità", "Chiudi", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {

                        }

                        @Override
                        public void onError(String messaggio) {

                        }
                    });
                    return true;
                }

                if (!cleanString.isEmpty()) {
                    try {
                        String cleanStringValue = "";
                        priceI = Double.parseDouble(cleanString.replace(",", ".").replace(" €", ""));
                        // Same formatting as the focus listener: 30.0 shows as "30 €" and 30.5 as
                        // "30,50 €".
                        if(priceI == Math.floor(priceI)) {
                            cleanStringValue = String.format(Locale.getDefault(), "%d €", (long) priceI);
                        } else {
                            cleanStringValue = String.format(Locale.getDefault(), "%.2f €", priceI).replace('.', ',');
                        }
                        imageView42.setVisibility(View.VISIBLE);
                        edtIimporto.setText(cleanStringValue);
                        // Puts the cursor before the " €" suffix, as on blur.
                        edtIimporto.setSelection(cleanStringValue.length() - 2);
                        // When the largest-first total from finalTotaleBuoniMax exceeds the
                        // amount, the fixed list from onCreateView is used; otherwise
                        // scegliRisorseGift chooses the resources.
                        double total_calc = finalTotaleBuoniMax;
                        if (total_calc > priceI) {
                            calculateBuoniGiftMax(priceI, total_calc);
                        } else {
                            calculateBuoniGift(priceI);
                        }
                        // After the calculation txtAmountGiftSelected holds vouchers plus wallet;
                        // the button is enabled only when that is positive.
                        double total_g = getAmount(txtAmountGiftSelected);
                        RecycleAdapter.notifyDataSetChanged();
                        re_bool = true;
                        if(priceI>0){
                            // A positive amount unlocks the voucher row so the user can open the
                            // list of chosen vouchers.
                            layoutBuoniC.setClickable(true);
                            layoutBuoniC.setEnabled(true);
                            if(total_g>0){
                                btConferma.setEnabled(true);
                                btConferma.setBackgroundTintList(btEnabled);
                            } else {
                                btConferma.setEnabled(false);
                                btConferma.setBackgroundTintList(btDisabled);
                            }
                        } else {
                            btConferma.setEnabled(false);
                            btConferma.setBackgroundTintList(btDisabled);
                            layoutBuoniC.setClickable(false);
                            layoutBuoniC.setEnabled(false);
                            imageView42.setVisibility(View.INVISIBLE);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        btConferma.setEnabled(false);
                        btConferma.setBackgroundTintList(btDisabled);
                        layoutBuoniC.setClickable(false);
                        layoutBuoniC.setEnabled(false);
                        imageView42.setVisibility(View.INVISIBLE);
                    }
                } else {
                    edtIimporto.setHint("_ _ , _ _ €");
                    btConferma.setEnabled(false);
                    btConferma.setBackgroundTintList(btDisabled);
                    layoutBuoniC.setClickable(false);
                    layoutBuoniC.setEnabled(false);
                    imageView42.setVisibility(View.INVISIBLE);
                }
            }
            // Actions other than Done are not consumed and keep their default handling.
            return false;


        });

        // Tapping the voucher row toggles the list and swaps the arrow icon to match.
        layoutBuoniC.setOnClickListener(v -> {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
                imageView42.setImageResource(R.mipmap.down);
                imageView42.setVisibility(View.VISIBLE);
            } else {
                // Tapping or focusing the amount sets the height to 0: showing the list gives it back.
                recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setVerticalScrollBarEnabled(true);
                imageView42.setImageResource(R.mipmap.ico_freccia_up);
                imageView42.setVisibility(View.VISIBLE);
            }
        });

        txtTerminiCondizioni.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Asks for a viewer of the terms PDF through a chooser; the new-task flag lets the
            // start go ahead outside the normal task stack.
            intent.setDataAndType(Uri.parse(Environment.API_PDF_TerminiCondizioniCH), "application/pdf");
            Intent intent2 = Intent.createChooser(intent, "Open File");

            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent2);
            } catch (AndroidRuntimeException e){
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // With no PDF viewer, continuing opens the same address with a plain view intent
                // and no type, which a browser can handle.
                Alert.PopUpCallBack(getActivity(), "Per visualizzare direttamente la GIFTCARD installare un visualizzatore di pdf." +
                        "\nContinuando il file verrà scaricato e lo si potrà aprire tramite browser.", "Continua", "Annulla", new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Environment.API_PDF_TerminiCondizioniCH));
                        startActivity(intent);
                    }

                    @Override
                    public void onError(String messaggio) {

                    }
                });
            }
        });

        // Unchecking shows the warning icon only while confirm is enabled, matching what
        // checkButtonConferma does when the totals change.
        SwitchTerminiCondizioni.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    Bool_TermCond = true;
                    imageTermCond.setVisibility(View.INVISIBLE);

                } else {

                    Bool_TermCond = false;
                    if (btConferma.isEnabled()) {
                        imageTermCond.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        btConferma.setEnabled(false);
        btConferma.setBackgroundTintList(btDisabled);
        // The spinner is shown first and hidden again on each path that stops or asks the user.
        btConferma.setOnClickListener(v -> {
            spinner.setVisibility(View.VISIBLE);
            if (!Bool_TermCond) {
                spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), "Accetta Termini e Condizioni per proseguire");
                return;
            }

            // Partners with denominations need at least one picked card.
            if (hashMapListItemGift.isEmpty() && !partnerSelected.getGiftcardAmounts().isEmpty()) {
                spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), "Devi selezionare almeno una Gift Card");
                btConferma.setEnabled(false);
                btConferma.setBackgroundTintList(btDisabled);
                return;
            }

            // check is the resources total minus the chosen amount; with 52 and 50 and a maximum
            // difference of 5, check is 2 and the user is warned that the difference is lost.
            double check = getAmount(txtAmountGiftSelected)-getAmount(txtAmountSelected);
            if (check > 0 && check < partnerSelected.getMax_diff_payment_purchase() && !partnerSelected.getGiftcardAmounts().isEmpty()) {
                spinner.setVisibility(View.GONE);
                PopUpConferma();

            } else {
                // Resources below the chosen amount, for example 40 against 50, block the purchase
                // and disable the button.
                if (getAmount(txtAmountGiftSelected) < getAmount(txtAmountSelected)) {
                    spinner.setVisibility(View.GONE);
                    Alert.PopUP_Errore(getActivity(), "L'importo delle Gift Card è maggiore dell'importo dei buoni selezionati");
                    btConferma.setEnabled(false);
                    btConferma.setBackgroundTintList(btDisabled);
                    return;
                }
                // A positive chosen amount that differs from the resources asks for confirmation;
                // equal totals, or a chosen amount of 0, go straight to reloadUserData.
                if (getAmount(txtAmountSelected)>0) {
                    if (getAmount(txtAmountGiftSelected) != getAmount(txtAmountSelected)) {
                        PopUpConferma();
                    } else {
                        reloadUserData();
                    }
                } else {
                    reloadUserData();
                }
            }
        });
        return view;
    }

    /**
     * Shows a confirm dialog before buying; CONTINUA goes on to reloadUserData and ANNULLA hides
     * the spinner.
     */
    public void PopUpConferma () {
        // Bold light sans-serif face, applied to the title through CustomTFSpan.
        Typeface font_L = Typeface.create("sans-serif-light", Typeface.BOLD);

        CustomTFSpan tfSpan_L = new CustomTFSpan(font_L);

        SpannableString valN = new SpannableString("Attenzione");
        valN.setSpan(tfSpan_L, 0, valN.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String messaggio = "";
        double check = getAmount(txtAmountGiftSelected)-getAmount(txtAmountSelected);
        // Uses the same test as the confirm handler, so the message matches the reason the dialog
        // was opened.
        if (check > 0 && check < partnerSelected.getMax_diff_payment_purchase() && !partnerSelected.getGiftcardAmounts().isEmpty()) {
            messaggio = "Il valore Cadhoc è superiore al valore delle Gift Card che vuoi acquistare. La differenza andrà persa. Sei sicuro di voler continuare?";
        } else {
            messaggio = "Il valore erogabile è differente dal valore impostato. Sei sicuro di voler continuare?";
        }

        // The context must be an ActivityMain for this cast to succeed.
        new AlertDialog.Builder((ActivityMain)getContext()).setTitle(valN)
                .setMessage(messaggio)
                .setPositiveButton("CONTINUA", (DialogInterface.OnClickListener) (dialog, which) -> {
                    dialog.dismiss();
                    reloadUserData();
                }).setNeutralButton("ANNULLA", (DialogInterface.OnClickListener) (dialog, which) -> {
                    spinner.setVisibility(View.GONE);
                }).show();
    }

    /**
     * An empty result from checkFieldsUtente starts the purchase; otherwise the missing fields are
     * listed and "Aggiorna dati" opens the profile sheet.
     */
    public void checkUtente () {
        String campiVuoti = checkFieldsUtente();
        if (campiVuoti.isEmpty()) {
            acquistoGiftCard();
        } else {
            spinner.setVisibility(View.GONE);
            Alert.PopUpCallBack(getActivity(),
                    "Per emettere la ricevuta di acquisto mancano alcuni dati al tuo profilo:" + "\n\n" + campiVuoti, "Aggiorna dati", "Annulla", new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            startProfiloBottomSheet();
                        }

                        @Override
                        public void onError(String messaggio) {

                        }
                    });
        }
    }

    /**
     * Reads Italian-formatted money text: dots are dropped as grouping marks, the comma becomes
     * the decimal point and the euro sign is removed, so "1.234,56 €" gives 1234.56. Text that
     * still fails to parse gives 0.0.
     */
    public double getAmount(TextView txt) {
        String amount = txt.getText().toString().replace(".", "").replace(",", ".").replace("€", "").trim();
        try {
            return Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    @Override
    public boolean verifyTotaleBuoni(double sum, boolean operation) {
        double value = getAmount(txtAmountVoucherSelected);
        double wallet_import = getAmount(txtAmountSelected);
        if (operation) {
            sum = value + sum;
            sum = sum + MethodSelectorCh.ricalcolaWallet(wallet_import, sum, false);
            return sum > wallet_import;
        }
        return operation;
    }

    @Override
    public void UpdateTotaleBuoni(double sum, boolean operation) {}

    @Override
    public void UpdateTotale(double sum, boolean operation) {
        double valueVoucher = getAmount(txtAmountVoucherSelected);
        double valueWallet = 0.0;
        if (operation) {
            valueVoucher = valueVoucher + sum;
        } else {
            valueVoucher = valueVoucher - sum;
        }

        txtAmountVoucherSelected.setText(Engine.formatDouble(valueVoucher) + " €");

//        get filter wallet
        if (MethodAccount.findTotaleWalletFiltered(partnerSelected) > 0) {
            double wallet = getAmount(txtAmountSelected);

            RicalcolaWalletPar par = new RicalcolaWalletPar();
            par.setPartnerSelected(partnerSelected);

            valueWallet = MethodSelectorCh.ricalcolaWallet(wallet, valueVoucher, true, par);

            txtAmountWalletSelected.setText(Engine.formatDouble(valueWallet) + " €");
        }

        valueVoucher = valueVoucher + valueWallet;
        txtAmountGiftSelected.setText(Engine.formatDouble(valueVoucher) + " €");
        checkButtonConferma();
    }

    @Override
    public void UpdateArrayBuoni(Item_SaldoBuono buono, boolean operation) {
        if (operation) {
            if (hashMapListItem.containsKey(buono.getAmount())) {
                hashMapListItem.get(buono.getAmount()).add(buono);
            } else {
                ArrayList<Item_SaldoBuono> temp = new ArrayList<>();
                temp.add(buono);
                hashMapListItem.put(buono.getAmount(), temp);
            }
        } else {
            if (hashMapListItem.containsKey(buono.getAmount())) {
                hashMapListItem.get(buono.getAmount()).remove(buono);
                if (hashMapListItem.get(buono.getAmount()).isEmpty())
                    hashMapListItem.remove(buono.getAmount());
            }
        }
    }

    public double getTotaleBuoniMax(){
        return totaleBuoniMax;
    }

    /**
     * totaleBuoniMax is filled in onCreateView; finalTotaleBuoniMax starts at 0 and is read by the
     * Done handler as the threshold for calculateBuoniGiftMax.
     */
    double totaleBuoniMax = 0;
    double finalTotaleBuoniMax = 0;

    @Override
    public void UpdateTotaleGift(double sum, boolean operation) {
        double value = getAmount(txtAmountSelected);
        if (operation) {
            value = value + sum;
        } else {
            value = value - sum;
        }

        txtAmountSelected.setText(Engine.formatDouble(value) + " €");
        checkButtonConferma();
    }

    @Override
    public void UpdateArrayBuoniGift(GiftcardAmount buono, boolean operation) {
        if (operation) {
            if (hashMapListItemGift.containsKey(Double.parseDouble(buono.getAmount()))) {
                hashMapListItemGift.get(Double.parseDouble(buono.getAmount())).add(buono);
            } else {
                ArrayList<GiftcardAmount> temp = new ArrayList<>();
                temp.add(buono);
                hashMapListItemGift.put(Double.parseDouble(buono.getAmount()), temp);
            }
        } else {
            if (hashMapListItemGift.containsKey(Double.parseDouble(buono.getAmount()))) {
                hashMapListItemGift.get(Double.parseDouble(buono.getAmount())).remove(buono);
                if (hashMapListItemGift.get(Double.parseDouble(buono.getAmount())).isEmpty())
                    hashMapListItemGift.remove(Double.parseDouble(buono.getAmount()));
            }
        }
    }

    /**
     * Sets the button and warning icon from the totals. With denominations, resources 60, chosen
     * 50 and a maximum difference of 5, check is 10 and the button is disabled; resources 52 give
     * 2, which passes on to the other checks.
     */
    public void checkButtonConferma () {

        double check = getAmount(txtAmountGiftSelected) - getAmount(txtAmountSelected);

        if (check > 0 && check >= partnerSelected.getMax_diff_payment_purchase() && !partnerSelected.getGiftcardAmounts().isEmpty()) {
            btConferma.setEnabled(false);
            btConferma.setBackgroundTintList(btDisabled);
            imageTermCond.setVisibility(View.INVISIBLE);
        } else {
            // Resources below the chosen amount disable the button whichever layout is shown.
            if (getAmount(txtAmountGiftSelected) < getAmount(txtAmountSelected)) {
                btConferma.setEnabled(false);
                btConferma.setBackgroundTintList(btDisabled);
                imageTermCond.setVisibility(View.INVISIBLE);
            } else {
                // A positive resources total enables the button only when enableB is set, and the
                // warning icon shows until the terms are accepted.
                if (getAmount(txtAmountGiftSelected) > 0) {
                    if(enableB) {
                        btConferma.setEnabled(true);
                        btConferma.setBackgroundTintList(btEnabled);
                    }
                    if (Bool_TermCond) {
                        imageTermCond.setVisibility(View.INVISIBLE);
                    } else {
                        imageTermCond.setVisibility(View.VISIBLE);
                    }
                } else {
                    btConferma.setEnabled(false);
                    btConferma.setBackgroundTintList(btDisabled);
                    imageTermCond.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Downloads the user profile with the bearer token, replaces Environment.UtenteLoggato and
     * moves on to checkUtente; on a request error only the spinner is hidden.
     */
    public void reloadUserData() {
        spinner.setVisibility(View.VISIBLE);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getInfoUtente(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject utente = new JSONObject(result);
                    Environment.UtenteLoggato = new Utente(utente);
                    checkUtente();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String messaggio) {
                spinner.setVisibility(View.GONE);
            }
        }, Engine.getContext(), headers, Environment.API_Account + "/" + Environment.UUID + "/user_data");
    }

    /**
     * Adds one line per failed check, so a missing city and zip code give "Città mancante\nCAP
     * mancante\n"; an empty result means every check passed, and a null user returns a generic
     * error text, which checkUtente also shows in its popup.
     */
    public String checkFieldsUtente() {
        String campiVuoti = "";
        if (Environment.UtenteLoggato != null) {
            if (!Engine.codiceFiscaleValid(Environment.UtenteLoggato.getFiscal_code())) {
                campiVuoti += "Codice Fiscale non valido \n";
            }
            if (Environment.UtenteLoggato.getAddress().isEmpty()) {
                campiVuoti += "Indirizzo mancante\n";
            }
            if (Environment.UtenteLoggato.getCity().isEmpty()) {
                campiVuoti += "Città mancante\n";
            }
            if (Environment.UtenteLoggato.getProvince().isEmpty()) {
                campiVuoti += "Provincia mancante\n";
            }
            if (Environment.UtenteLoggato.getZip_code().isEmpty()) {
                campiVuoti += "CAP mancante\n";
            }
            return campiVuoti;
        } else {
            return campiVuoti = "Errore generico";
        }
    }

    /**
     * Shows a one-button dialog whose Continua refreshes the balances; any exception while
     * building or showing it is printed and ignored.
     */
    public void PopUpAcquistoConcluso(Activity a, String title) {
        try {
            new MaterialDialog.Builder(a).content(title).positiveText("Continua").contentColor(a.getResources().getColor(R.color.color_grigioscuro)).
                    positiveColor(a.getResources().getColor(R.color.color_arancio)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            // Aggiornamento bottone Account
                            getBuoniAccountCadHoc();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the profile bottom sheet on the activity's fragment manager; its dismiss listener is
     * set after show and does nothing.
     */
    public void startProfiloBottomSheet() {
        AggiornaProfiloDialog aggiornaProfiloDialog = AggiornaProfiloDialog.newInstance();
        aggiornaProfiloDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialog);
        aggiornaProfiloDialog.show(getActivity().getSupportFragmentManager(), "ProfiloDialog");
        aggiornaProfiloDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }


    @Override
    public void calculateBuoni(ArrayList<Item_SaldoBuono> buoni, Double amount) {}

    @Override
    public void calculateBuoniGift (double import_input) {
        if (hashMapListItem != null) {
            hashMapListItem.clear();
        }
        // Only the usatisingoli counters are reset here; usati is set to 1 below on each matched
        // row.
        for (Item_SaldoBuono x : Environment.arrayBuoni) {
            x.setUsatisingoli(0);
        }
        azzeramentoHash();

        RicalcolaWalletPar par = new RicalcolaWalletPar();
        par.setPartnerSelected(partnerSelected);

        MethodSelectorCh.ResultGift resultBuoni = MethodSelectorCh.scegliRisorseGift(import_input,max, par);
        ArrayList<Item_SaldoBuonoScadenza> partial_res = new ArrayList<>();
        ArrayList<Item_SaldoWalletScadenza> partial_res_wallet = new ArrayList<>();
        Double fifoDouble = 0d;
        Double walletDouble = 0d;
        boolean fl = false;
        if (resultBuoni != null) {
            partial_res = resultBuoni.getFirstValue();
            partial_res_wallet = resultBuoni.getSecondValue();
            for (Item_SaldoBuonoScadenza x : partial_res) {
                for (int i = 0; i < Environment.arrayBuoni.size(); i++) {
                    Item_SaldoBuono a = Environment.arrayBuoni.get(i);
                    // Every list row whose face value equals a chosen entry is marked with usati
                    // 1; with chosen entries 10 and 5 and rows 10 and 5, both rows get 1.
                    if (x.getAmount() == a.getAmount()) {
                        fl = true;
                        Environment.arrayBuoni.get(i).setUsati(1);
                    }
                }
            }
            // The wallet share is the sum of the chosen top-up amounts.
            for (Item_SaldoWalletScadenza x : partial_res_wallet) {
                walletDouble += x.getAmount();
            }
        }

        if (fl) {
            for (int i = 0; i < Environment.arrayBuoni.size(); i++) {
                if (Environment.arrayBuoni.get(i).getUsati() > 0) {

                    int usati = Environment.arrayBuoni.get(i).getUsati();
                    // With rows 10 and 5 at usati 1, fifoDouble becomes 15 and the map gets one
                    // unit under each key.
                    fifoDouble += Environment.arrayBuoni.get(i).getAmount() * Environment.arrayBuoni.get(i).getUsati();
                    for (int j=0; j<usati; j++) {
                        UpdateArrayBuoni(Environment.arrayBuoni.get(i), true);
                    }
                    RecycleAdapter.notifyItemChanged(i);
                }
            }
        }
        RecycleAdapter.notifyDataSetChanged();
        // Shows the amounts chosen from vouchers and from wallet, the typed amount, and their
        // combined total, which checkButtonConferma compares with the typed amount.
        txtAmountVoucherSelected.setText(Engine.formatDouble(fifoDouble) + " €");
        txtAmountWalletSelected.setText(Engine.formatDouble(walletDouble) + " €");
        txtAmountSelected.setText(Engine.formatDouble(import_input) + " €");
        txtAmountGiftSelected.setText(Engine.formatDouble(fifoDouble+walletDouble) + " €");
        checkButtonConferma();
    }

    /**
     * Like calculateBuoniGift, but the vouchers come from the largest-first list built in
     * onCreateView and the wallet top-ups from selezionaRicariche with the full and the typed
     * amount.
     */
    public void calculateBuoniGiftMax (double import_input, double double_tot) {
        if (hashMapListItem != null) {
            hashMapListItem.clear();
        }
        azzeramentoHash();
        Double fifoDouble = 0d;
        Double walletDouble = 0d;
        boolean fl = false;
        // Marks each list row whose face value appears among the largest-first entries.
        for (Item_SaldoBuonoScadenza x : Environment.arrayBuoniMax) {
            for (int i = 0; i<Environment.arrayBuoni.size(); i++) {
                Item_SaldoBuono a = Environment.arrayBuoni.get(i);
                if (x.getAmount() == a.getAmount()) {
                    fl = true;
                    Environment.arrayBuoni.get(i).setUsati(1);
                }
            }
        }

        // Asks for wallet top-ups for the typed amount given double_tot; the method reads
        // getSelezionatiRicariche from the result directly.
        MethodSelectorCh.RicaricheResult result_selectedWallet = MethodSelectorCh.selezionaRicariche(double_tot,import_input,true,partnerSelected);
        ArrayList<Item_SaldoWalletScadenza> partial_res_sel = new ArrayList<>();
        partial_res_sel = result_selectedWallet.getSelezionatiRicariche();

        for (Item_SaldoWalletScadenza x : partial_res_sel) {
            walletDouble += x.getAmount();
        }

        if (fl) {
            for (int i = 0; i < Environment.arrayBuoni.size(); i++) {
                if (Environment.arrayBuoni.get(i).getUsati() > 0) {

                    int usati = Environment.arrayBuoni.get(i).getUsati();
                    fifoDouble += Environment.arrayBuoni.get(i).getAmount() * Environment.arrayBuoni.get(i).getUsati();
                    for (int j=0; j<usati; j++) {
                        UpdateArrayBuoni(Environment.arrayBuoni.get(i), true);
                    }
                    RecycleAdapter.notifyItemChanged(i);
                }
            }
        }
        RecycleAdapter.notifyDataSetChanged();
        txtAmountVoucherSelected.setText(Engine.formatDouble(fifoDouble) + " €");
        txtAmountWalletSelected.setText(Engine.formatDouble(walletDouble) + " €");
        txtAmountSelected.setText(Engine.formatDouble(import_input) + " €");
        txtAmountGiftSelected.setText(Engine.formatDouble(fifoDouble+walletDouble) + " €");
        checkButtonConferma();
    }

    @Override
    public double findImportSelected() {
        return getAmount(txtAmountSelected);
    }

    @Override
    public double findImportBuoni() {
        // Gives 0.0 when the field shows the "0" placeholder set for users without vouchers.
        return getAmount(txtAmountVoucher);
    }

    @Override
    public double findImportWallet() {
        return getAmount(txtAmountWallet);
    }

    /**
     * acquistoGiftCard reads both selection maps through these getters.
     */
    public Map<Double, ArrayList<GiftcardAmount>> getHashMapListItemGift() {
        return hashMapListItemGift;
    }

    public Map<Double, ArrayList<Item_SaldoBuono>> getHashMapListItem() {
        return hashMapListItem;
    }

    public GiftCard getPartnerSelected() {
        return partnerSelected;
    }

    /**
     * A span that applies a given Typeface object directly; the family name passed to the parent
     * is not used, since both overrides set the typeface on the paint.
     */
    public class CustomTFSpan extends TypefaceSpan {

        private Typeface typeface;

        public CustomTFSpan(Typeface typeface) {
            super("");
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeFace(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeFace(paint, typeface);
        }

        private void applyTypeFace(Paint p, Typeface f) {
            p.setTypeface(f);
        }
    }

    /**
     * maxprogress comes from sendBuyGift as 10 plus two per voucher unit, so three units give 16.
     */
    public void threadProgress(final int maxprogress) {
        spinner.setVisibility(View.VISIBLE);
        progress_bar.setProgress(0);
        progress_bar.setMax(maxprogress);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The thread loops until the bar reports exactly maxprogress, checking every
                    // 500 ms.
                    while(progress_bar.getProgress() != maxprogress) {
                        sleep(500);
                        if (progress_bar.getProgress() != maxprogress) {
                            // Progress advances one unit every two 500 ms ticks (step × 0.5), so a
                            // maximum of 16 is reached after about 16 s. step is a field and keeps
                            // its count between calls. Updates stop at the maximum, and the thread
                            // ends there.
                            progress_bar.setProgress((int) (step*.5));
                            step++;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds the purchase request: user and partner ids, payment with voucher groups and one
     * wallet entry, and the list of cards to buy; it then hands the object to sendBuyGift.
     */
    public void acquistoGiftCard() {
        JSONObject pay_v = null;
        JSONObject pay_w = null;
        JSONObject buy = null;
        JSONObject res = null;
        JSONArray payment_vouchers = new JSONArray();
        JSONArray payment_wallet = new JSONArray();
        JSONArray purchase = new JSONArray();
        // Entries come out in HashMap order, so the voucher and purchase arrays have no fixed
        // order.
        Iterator<Map.Entry<Double, ArrayList<Item_SaldoBuono>>> iterator_vouchers = getHashMapListItem().entrySet().iterator();
        Iterator<Map.Entry<Double, ArrayList<GiftcardAmount>>> iterator_gift = getHashMapListItemGift().entrySet().iterator();
        while (iterator_vouchers.hasNext()) {
            Map.Entry<Double, ArrayList<Item_SaldoBuono>> entry = iterator_vouchers.next();
            try {
                pay_v = new JSONObject();
                // A map holding {10.0: two units, 5.0: one unit} gives [{amount 10.0, quantity 2},
                // {amount 5.0, quantity 1}] and adds 3 to totaleBuoniSelezionati.
                pay_v.put("amount", entry.getKey());
                pay_v.put("quantity", entry.getValue().size());
                totaleBuoniSelezionati += entry.getValue().size();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (entry.getValue().size() > 0) {
                payment_vouchers.put(pay_v);
            }
        }

        // Without picked denominations the purchase is one card whose value is the resources total
        // from vouchers plus wallet.
        if (getHashMapListItemGift().isEmpty()) {
            try {
                buy = new JSONObject();
                buy.put("amount", getAmount(txtAmountGiftSelected));
                buy.put("quantity", 1);
                purchase.put(buy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        while (iterator_gift.hasNext()) {
            Map.Entry<Double, ArrayList<GiftcardAmount>> entry = iterator_gift.next();
            try {
                buy = new JSONObject();
                buy.put("amount", entry.getKey());
                buy.put("quantity", entry.getValue().size());
                purchase.put(buy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // A wallet entry is always added, with amount 0.0 when no wallet is used.
            pay_w = new JSONObject();
            pay_w.put("amount", getAmount(txtAmountWalletSelected));
            payment_wallet.put(pay_w);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            res = new JSONObject();
            res.put("vouchers", payment_vouchers);
            res.put("wallet", payment_wallet);

            // buy is reused as the request root, holding the "user.uuid", "partner.uuid",
            // "payment" and "purchase" keys.
            buy = new JSONObject();
            buy.put("user.uuid", Environment.UUID);
            buy.put("partner.uuid", partnerSelected.getUuid());
            buy.put("payment", res);
            buy.put("purchase", purchase);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendBuyGift(buy);
    }

    public void sendBuyGift (JSONObject jsn) {

        // Brand id and the total are kept for the analytics tags; intValue truncates, so 49.90
        // becomes 49.
        String BrandID = jsn.optString("partner.uuid");
        int TotGiftI = Double.valueOf(getAmount(txtAmountGiftSelected)).intValue();

        // The progress maximum grows with the number of voucher units counted in acquistoGiftCard.
        int progressMax = 10;
        progressMax += (totaleBuoniSelezionati*2);
        threadProgress(progressMax);
        CallManager.setPagamentoPOS(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                spinner.setVisibility(View.GONE);
                try {
                    // The response's description is shown to the user; closing that popup records
                    // the purchase events and tags and refreshes the balances.
                    JSONObject resultJson = new JSONObject(result);
                    String message = resultJson.optString("description");
                    Alert.PopUpCallBack(getActivity(), message, "CHIUDI", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            totaleBuoniSelezionati = 0;
                            TagsBundle tagsBundle = new TagsBundle.Builder()
                                    .putInt("TotalePagato", TotGiftI)
                                    .putString("BrandID", BrandID)
                                    .build();
                            Engine.PW_setEvent(Environment.PW_Event_CH_Acquisto_GIFT, tagsBundle);
                            Pushwoosh.getInstance().setTags(Tags.incrementInt("CH_ActionCompraGift", 1));
                            Pushwoosh.getInstance().setTags(Tags.incrementInt("CH_TotaleSpesaGift", TotGiftI));
                            getBuoniAccountCadHoc();
                        }

                        @Override
                        public void onError(String messaggio) {
                            spinner.setVisibility(View.GONE);
                            totaleBuoniSelezionati = 0;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String messaggio) {
                spinner.setVisibility(View.GONE);
                totaleBuoniSelezionati = 0;
                // A failed request clears the unit counter and shows the error message.
                Alert.PopUP_Errore(getActivity(), messaggio);
            }
        }, Engine.getContext(), jsn, Environment.webappFlagIsActive ? Environment.TESTBaseUrl + Environment.API_PurchaseGift : Environment.BaseUrl + Environment.API_PurchaseGift);
    }

    /**
     * Replaces the shared balance list with a new empty one, then fills it from the response
     * array, refreshes the activity icons and moves on to getGiftCard.
     */
    public void getBuoniAccountCadHoc(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListSaldoBuoni = new ArrayList<>();
        spinner.setVisibility(View.VISIBLE);
        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
                public void onSuccess(String result) {
                try {
                    JSONArray buoni = new JSONArray(result);
                    for (int i = 0; i < buoni.length(); i++) {
                        Item_Account_SaldoBuoni ii = new Item_Account_SaldoBuoni(buoni.optJSONObject(i));
                        Environment.structListSaldoBuoni.add(ii);
                    }
                    ((ActivityMain) getActivity()).ModificaIcone();
                    getGiftCard();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String messaggio) {
                ((ActivityMain) getActivity()).ModificaIcone();
                // On error the icons are still refreshed before the error popup.
                spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), messaggio);
            }
        }, Engine.getContext(), headers, Environment.API_Account + Environment.UUID + "/cadhoc_balance");
    }

    public void getGiftCard() {

        // Requests the first page of the user's gift card partners.
        MethodApi.methodGet(getActivity(), Environment.API_GiftForBrand + Environment.UUID + "/order_partner_list?page=1"
                , null, null , new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        spinner.setVisibility(View.GONE);
                        // Splits the response on the pipe character and keeps the second piece, so
                        // "a|b" leaves "b" to be parsed as a JSON array.
                        String[] temp= result.split("\\|");
                        result = temp[1];
                        try {
                            Environment.structListBrandGift = new ArrayList<>();
                            JSONArray arr = new JSONArray(result);
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject jsonObject = arr.optJSONObject(i);
                                Gson gson = new GsonBuilder().create();
                                // Each array element is turned back into text and mapped with Gson
                                // onto itemGiftBrand.
                                itemGiftBrand item = gson.fromJson(jsonObject.toString(),itemGiftBrand.class);
                                Environment.structListBrandGift.add(item);
                            }
                        } catch (JSONException | NullPointerException ex) {
                            ex.printStackTrace();
                        }
                        if (Environment.structListBrandGift != null) {
                            // A non-empty list sends "openTabUtilizza" under "requestKey" to the
                            // parent fragment manager and pops this screen; an empty list shows an
                            // error and the screen stays.
                            if (!Environment.structListBrandGift.isEmpty()) {
                                Bundle result1 = new Bundle();
                                result1.putBoolean("openTabUtilizza", true);
                                getParentFragmentManager().setFragmentResult("requestKey", result1);
                                getParentFragmentManager().popBackStack();
                            } else {
                                Alert.PopUP_Errore(getActivity(), "Nessun partner da mostrare");
                            }
                        } else {
                            Alert.PopUP_Errore(getActivity(), "Nessun partner da mostrare");
                        }
                    }

                    @Override
                    public void onError(String messaggio) {
                        spinner.setVisibility(View.GONE);
                    }
                }, "1");
    }

    /**
     * Zeroes the chosen amount text and clears the voucher map; calculateBuoniGift and
     * calculateBuoniGiftMax write the final amount right after calling it.
     */
    public void azzeramentoHash() {
        txtAmountSelected.setText(Engine.formatDouble(0.0) + " €");
        if (hashMapListItem != null) {
            hashMapListItem.clear();
        }
    }

}
