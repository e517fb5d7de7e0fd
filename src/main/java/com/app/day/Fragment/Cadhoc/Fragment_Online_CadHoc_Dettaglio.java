/*
 * Lets the user pay for gift cards from one partner, passed in the arguments under "partner", with
 * selected cadhoc vouchers, and then submits the purchase. Both RecyclerView adapters receive this
 * fragment as a callback. The Update methods keep two euro totals shown on screen and two maps of
 * the selected items grouped by face value. The confirm button checks the totals, then
 * reloadUserData, checkUtente, acquistoGiftCard and sendBuyGift run in that order, each started
 * from the previous success callback. After a purchase it refreshes the balances and partner list
 * held in static Environment fields and opens Fragment_CadHoc_GiftCard.
 */
package com.app.day.Fragment.Cadhoc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.app.day.Beans.Utente;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodApi;
import com.app.day.Fragment.bottomsheetProfilo.AggiornaProfiloDialog;
import com.app.day.R;
import com.google.gson.GsonBuilder;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Online_CadHoc_Dettaglio extends Fragment implements click_Buono {

    View view;
    ImageView imgLogo, imageTermCond;
    TextView btConferma, txtAmountSelected, claimPartner, txtAmountGiftSelected, txtTerminiCondizioni;
    ConstraintLayout CL_GIFT;
    /**
     * Read from the "partner" argument in onCreateView. Its gift amounts decide whether the gift
     * list is shown and whether the gift total simply follows the voucher total.
     */
    GiftCard partnerSelected = null;
    ProgressBar progress_bar;
    RelativeLayout spinner;
    /**
     * Tints for the confirm button in its disabled and enabled states, built in onCreateView.
     */
    ColorStateList btDisabled;
    ColorStateList btEnabled;
    /**
     * totaleBuoniSelezionati counts the vouchers sent in the current purchase and sizes the
     * progress bar; the purchase callbacks reset it to 0. step feeds the progress value in
     * threadProgress.
     */
    int totaleBuoniSelezionati = 0, step = 0;
    RecyclerView recyclerView, recyclerViewGift;
    RecyclerView.LayoutManager layoutManager, layoutManagerGift;
    RecyclerView.Adapter RecycleAdapter, RecycleAdapterGift;
    /**
     * Selected vouchers grouped by face value. A key exists only while its list is non-empty, so
     * an empty map means no voucher is selected.
     */
    Map<Double, ArrayList<Item_SaldoBuono>> hashMapListItem;
    /**
     * Selected gift amounts grouped by their parsed numeric value, kept the same way as
     * hashMapListItem.
     */
    Map<Double, ArrayList<GiftcardAmount>> hashMapListItemGift;
    Switch SwitchTerminiCondizioni;
    /**
     * Mirrors the terms switch. The confirm button refuses to go on while it is false.
     */
    boolean Bool_TermCond=false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The casts assume the host is ActivityMain. The next lines check the fourth bottom
        // navigation item, set the action bar title and log the screen to analytics.
        view = Engine.getLayoutInflater().inflate(R.layout.item_online_cadhoc_dettaglio, container, false);
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(3).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Online");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(),getClass().getSimpleName(),getClass().getSimpleName());
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Online,Environment.Fire_SName_CH_AcquistaGift);

        // getArguments() must be set and must hold a GiftCard under "partner".
        partnerSelected = (GiftCard) getArguments().getSerializable("partner");
        hashMapListItem = new HashMap<>();
        hashMapListItemGift = new HashMap<>();
        imgLogo = view.findViewById(R.id.imageView18);
        claimPartner = view.findViewById(R.id.textView112);
        txtAmountSelected = view.findViewById(R.id.textView115);
        btConferma = view.findViewById(R.id.textView117);
        CL_GIFT=view.findViewById(R.id.CL_GIFT);
        txtAmountGiftSelected = view.findViewById(R.id.textView115_gift);
        progress_bar = view.findViewById(R.id.progress_bar);
        spinner = view.findViewById(R.id.spinner);
        recyclerView = view.findViewById(R.id.rl_elenco_buoni);
        recyclerViewGift = view.findViewById(R.id.rl_elenco_gift);
        SwitchTerminiCondizioni=view.findViewById(R.id.switch_tec_online);
        imageTermCond=view.findViewById(R.id.imgTeC);
        txtTerminiCondizioni=view.findViewById(R.id.textTeC);

        // Starting state: no progress overlay, terms warning icon hidden, terms not accepted.
        spinner.setVisibility(View.GONE);
        imageTermCond.setImageResource(R.drawable.ic_alert_term_cond);
        imageTermCond.setVisibility(View.INVISIBLE);
        SwitchTerminiCondizioni.setChecked(false);

        // Opens the terms PDF through a chooser, with the data typed as application/pdf so only
        // PDF handlers are offered.
        txtTerminiCondizioni.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(Environment.API_PDF_TerminiCondizioniCH), "application/pdf");
            Intent pdfViewIntent = Intent.createChooser(intent, "Open File");
            pdfViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(pdfViewIntent);
            } catch (AndroidRuntimeException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
                Alert.PopUpCallBack(getActivity(), "Per visualizzare direttamente la GIFTCARD installare un visualizzatore di pdf.\nContinuando il file verrà scaricato e lo si potrà aprire tramite browser.",
                        "Continua", "Annulla", new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Environment.API_PDF_TerminiCondizioniCH));
                        startActivity(intent);
                    }
                    @Override
                    public void onError(String result) {}
                });
            }
        });

        // The warning icon is shown on uncheck only while the confirm button is enabled. This
        // matches the rule in checkButtonConferma.
        SwitchTerminiCondizioni.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    Bool_TermCond = true;
                    imageTermCond.setVisibility(View.INVISIBLE);
                }else{
                    Bool_TermCond = false;
                    if(btConferma.isEnabled())
                        imageTermCond.setVisibility(View.VISIBLE);

                }
            }
        });

        // A single empty state set matches every view state, so the button gets one color whatever
        // its state.
        btDisabled = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        Engine.getContext().getResources().getColor(R.color.color_grigiochiaro)
                }
        );
        btEnabled = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        Engine.getContext().getResources().getColor(R.color.color_arancio)
                }
        );
        // The logo is loaded only when its URL is non-empty; otherwise the layout's default image
        // stays.
        if (partnerSelected != null) {
            if (!partnerSelected.getLogo().equals("")) {
                Engine.LoadImageWithPicassoNotCrop(partnerSelected.getLogo(), imgLogo);
            }
        }
        // The partner's mobile text is HTML. LinkMovementMethod makes its links tappable.
        claimPartner.setText(HtmlCompat.fromHtml(partnerSelected.getMobileText(),HtmlCompat.FROM_HTML_MODE_COMPACT));
        claimPartner.setMovementMethod(LinkMovementMethod.getInstance());

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        layoutManagerGift = new LinearLayoutManager(getActivity());
        recyclerViewGift.setLayoutManager(layoutManagerGift);
        recyclerViewGift.setHasFixedSize(true);
        // When MethodAccount returns null, no voucher adapter is set and the voucher list stays
        // empty.
        ArrayList<Item_SaldoBuono> temp = MethodAccount.getArrayBuoni("cadhoc");
        if (temp != null) {
            RecycleAdapter = new Recycle_Buoni_Cadhoc_Adapter(temp, getActivity(), getFragmentManager(), this);
            recyclerView.setAdapter(RecycleAdapter);
        }

        // The gift section appears only when the partner offers fixed gift amounts. Without them,
        // the gift total mirrors the voucher total in UpdateTotale.
        if(partnerSelected!=null&&!partnerSelected.getGiftcardAmounts().isEmpty()) {
            CL_GIFT.setVisibility(View.VISIBLE);
            RecycleAdapterGift = new Recycle_Buoni_Cadhoc_gift_Adapter(partnerSelected.getGiftcardAmounts(), getActivity(), getFragmentManager(), this);
            recyclerViewGift.setAdapter(RecycleAdapterGift);
        }else{
            CL_GIFT.setVisibility(View.GONE);
        }

        // The button stays disabled until checkButtonConferma finds a positive gift total that the
        // vouchers cover.
        btConferma.setEnabled(false);
        btConferma.setBackgroundTintList(btDisabled);
        // Checks run in order, and the first failing one shows its error. A purchase goes ahead
        // only through reloadUserData, either directly or after the user confirms losing a
        // leftover difference.
        btConferma.setOnClickListener(view -> {
            if(!Bool_TermCond){
                Alert.PopUP_Errore(getActivity(), "Accetta Termini e Condizioni per proseguire");
            }else if (hashMapListItemGift.isEmpty()&&!partnerSelected.getGiftcardAmounts().isEmpty()) {
                Alert.PopUP_Errore(getActivity(), "Devi selezionare almeno una Gift Card");
            }else if (getAmount(txtAmountSelected)<getAmount(txtAmountGiftSelected)){
                Alert.PopUP_Errore(getActivity(),"L'importo delle Gift Card è maggiore dell'importo dei buoni selezionati");
            }else if ((getAmount(txtAmountSelected)-getAmount(txtAmountGiftSelected))>=partnerSelected.getMax_diff_payment_purchase()) {
                String messaggio = "La differenza tra il valore dei buoni e il valore delle giftcard super i "+Double.parseDouble(partnerSelected.getMax_diff_payment_purchase()+"")+"Euro.\n Aggiungi altre Gift Card.";
                Alert.PopUP_Errore(getActivity(),messaggio);
            }else if (getAmount(txtAmountSelected) > getAmount(txtAmountGiftSelected)) {
                Alert.PopUpCallBack(getActivity(), "Il valore dei Buoni è maggiore del valore delle Gift Card.\nLa differenza andrà persa.\n\nSei sicuro di voler continuare?",
                        "Prosegui", "Modifica", new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        reloadUserData();
                    }
                    @Override
                    public void onError(String result) {}
                });
            } else {
                // The totals are equal, so the purchase goes ahead with no prompt.
                reloadUserData();
            }
        });
        return view;
    }

    /**
     * Runs after fresh user data is loaded. The purchase starts only if checkFieldsUtente returns
     * an empty string. Otherwise the missing fields are listed, and the user can open the profile
     * bottom sheet instead.
     */
    public void checkUtente() {
        String error = checkFieldsUtente();
        if (error.isEmpty()) {
            acquistoGiftCard();
        } else {
            Alert.PopUpCallBack(getActivity(), "Per emettere la ricevuta di acquisto mancano alcuni dati al tuo profilo:\n\n" + error,
                    "Aggiorna dati", "Annulla", new BaseActivity.VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    startProfiloBottomSheet();
                }
                @Override
                public void onError(String result) {}
            });
        }
    }

    /**
     * Reads a displayed euro amount. "12,50 €" becomes "12.50 ", which parses to 12.5 because
     * parseDouble ignores surrounding whitespace. Text that cannot be parsed counts as 0.
     */
    public double getAmount(TextView txt) {
        try {
            return Double.parseDouble(txt.getText().toString().replace(",", ".").replace("€", ""));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return 0;
        }
    }

    @Override
    public double findImportSelected() {
        return 0;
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
    public void calculateBuoni(ArrayList<Item_SaldoBuono> list, Double amount) {

    }

    /**
     * Adds or subtracts tot from the displayed voucher total and rewrites it with two decimals, a
     * comma and " €". For example, 10,00 € plus 5 gives "15,00 €". Then it rechecks the confirm
     * button.
     */
    @Override
    public void UpdateTotale(double tot, boolean isPlus) {
        double amount = Double.parseDouble(txtAmountSelected.getText().toString().replace(",", ".").replace("€", ""));
        double newAmount = isPlus ? amount + tot : amount - tot;
        txtAmountSelected.setText(String.format("%.2f", newAmount).replace(".", ",") + " €");
        // With no gift amounts to choose from, the gift total is set to the voucher total. The
        // gift card bought then equals the vouchers spent.
        if(partnerSelected==null||partnerSelected.getGiftcardAmounts().isEmpty()) {
            txtAmountGiftSelected.setText(String.format("%.2f", newAmount).replace(".", ",") + " €");
        }
        checkButtonConferma();
    }

    @Override
    public void UpdateTotaleBuoni(double netAmount, boolean b) {

    }

    /**
     * Adds or removes one voucher in its face-value group. Removal uses the list's equals-based
     * remove and drops the group once it is empty, so an empty map always means nothing is
     * selected.
     */
    @Override
    public void UpdateArrayBuoni(Item_SaldoBuono templist, boolean isPlus) {
        if (isPlus) {
            if (hashMapListItem.containsKey(templist.getAmount())) {
                hashMapListItem.get(templist.getAmount()).add(templist);
            } else {
                ArrayList<Item_SaldoBuono> list = new ArrayList<>();
                list.add(templist);
                hashMapListItem.put(templist.getAmount(), list);
            }
        } else {
            if (hashMapListItem.containsKey(templist.getAmount())) {
                hashMapListItem.get(templist.getAmount()).remove(templist);
                if (hashMapListItem.get(templist.getAmount()).isEmpty()) {
                    hashMapListItem.remove(templist.getAmount());
                }
            }
        }
    }

    public boolean verifyTotaleBuoni(double tot, boolean isPlus) {
        return isPlus;
    }

    @Override
    public void calculateBuoniGift(double tot) {

    }

    /**
     * Same arithmetic as UpdateTotale, applied to the gift total. Then the confirm button is
     * rechecked.
     */
    @Override
    public void UpdateTotaleGift(double tot, boolean isPlus) {
        double amount = Double.parseDouble(txtAmountGiftSelected.getText().toString().replace(",", ".").replace("€", ""));
        double newAmount = isPlus ? amount + tot : amount - tot;
        txtAmountGiftSelected.setText(String.format("%.2f", newAmount).replace(".", ",") + " €");
        checkButtonConferma();
    }

    /**
     * Keeps hashMapListItemGift the same way as UpdateArrayBuoni. The key comes from parsing the
     * string amount each time, so that string must be numeric or parseDouble throws.
     */
    @Override
    public void UpdateArrayBuoniGift(GiftcardAmount templist, boolean isPlus) {
        if (isPlus) {
            if (hashMapListItemGift.containsKey(Double.parseDouble(templist.getAmount()))) {
                hashMapListItemGift.get(Double.parseDouble(templist.getAmount())).add(templist);
            } else {
                ArrayList<GiftcardAmount> list = new ArrayList<>();
                list.add(templist);
                hashMapListItemGift.put(Double.parseDouble(templist.getAmount()), list);
            }
        } else {
            if (hashMapListItemGift.containsKey(Double.parseDouble(templist.getAmount()))) {
                hashMapListItemGift.get(Double.parseDouble(templist.getAmount())).remove(templist);
                if (hashMapListItemGift.get(Double.parseDouble(templist.getAmount())).isEmpty()) {
                    hashMapListItemGift.remove(Double.parseDouble(templist.getAmount()));
                }
            }
        }
    }

    /**
     * Enables the button only when the gift total is above 0 and the voucher total is at least the
     * gift total. The warning icon is visible only when the button is enabled and the terms are
     * not yet accepted.
     */
    public void checkButtonConferma() {
        if (getAmount(txtAmountGiftSelected) <= 0) {
            btConferma.setEnabled(false);
            btConferma.setBackgroundTintList(btDisabled);
            imageTermCond.setVisibility(View.INVISIBLE);
        }else if (getAmount(txtAmountSelected)<getAmount(txtAmountGiftSelected)) {
            btConferma.setEnabled(false);
            btConferma.setBackgroundTintList(btDisabled);
            imageTermCond.setVisibility(View.INVISIBLE);
        } else {
            btConferma.setEnabled(true);
            btConferma.setBackgroundTintList(btEnabled);
            if(Bool_TermCond)
                imageTermCond.setVisibility(View.INVISIBLE);
            else
                imageTermCond.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the current user with the bearer token and stores it in Environment.UtenteLoggato.
     * Only then does it call checkUtente, so the profile check uses fresh data. A failed fetch or
     * bad JSON stops the flow silently.
     */
    public void reloadUserData() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getInfoUtente(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    Environment.UtenteLoggato = new Utente(json);
                    checkUtente();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String result) {
            }
        }, Engine.getContext(), headers, Environment.API_Account + "/" + Environment.UUID + "/user_data");
    }

    /**
     * Returns one line for each invalid or missing profile field, or an empty string when all are
     * present. When no user is loaded it returns a non-empty generic message, so checkUtente
     * treats that as an error too.
     */
    public String checkFieldsUtente() {
        if (Environment.UtenteLoggato != null) {
            String error = "";
            if (!Engine.codiceFiscaleValid(Environment.UtenteLoggato.getFiscal_code())) {
                error = error + "Codice Fiscale non valido \n";
            }
            if (Environment.UtenteLoggato.getAddress().isEmpty()) {
                error = error + "Indirizzo mancante\n";
            }
            if (Environment.UtenteLoggato.getCity().isEmpty()) {
                error = error + "Città mancante\n";
            }
            if (Environment.UtenteLoggato.getProvince().isEmpty()) {
                error = error + "Provincia mancante\n";
            }
            if (Environment.UtenteLoggato.getZip_code().isEmpty()) {
                error = error + "CAP mancante\n";
            }
            return error;
        } else {
            return "Errore generico";
        }
    }

    /**
     * Builds the purchase body from the two selection maps. Each face-value group becomes one
     * amount/quantity object; for example, two 5,00 € vouchers and one 8,00 € voucher become {5.0,
     * 2} and {8.0, 1}. The number of vouchers is added to totaleBuoniSelezionati for the progress
     * bar.
     */
    public void acquistoGiftCard() {
        JSONObject jsonBody = null;
        JSONArray arrayPayment = new JSONArray();
        JSONArray arrayPurchase = new JSONArray();
        Iterator iterator, iteratorGift;
        iterator = hashMapListItem.entrySet().iterator();
        iteratorGift = hashMapListItemGift.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) iterator.next();
            try {
                JSONObject object = new JSONObject();
                object.put("amount", mapElement.getKey());
                object.put("quantity", ((ArrayList<Item_SaldoBuono>) mapElement.getValue()).size());
                arrayPayment.put(object);
                totaleBuoniSelezionati = totaleBuoniSelezionati + ((ArrayList<Item_SaldoBuono>) mapElement.getValue()).size();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no gift amounts selected, which happens for partners without fixed amounts, the
        // purchase is a single item worth the whole gift total.
        if(hashMapListItemGift.isEmpty()) {
            try {
                JSONObject object = new JSONObject();
                object.put("amount", getAmount(txtAmountGiftSelected));
                object.put("quantity", 1);
                arrayPurchase.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        while (iteratorGift.hasNext()) {
            Map.Entry mapElement = (Map.Entry) iteratorGift.next();
            try {
                JSONObject object = new JSONObject();
                object.put("amount", mapElement.getKey());
                object.put("quantity", ((ArrayList<GiftcardAmount>) mapElement.getValue()).size());
                arrayPurchase.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The keys are literal names containing dots; they are not nested objects.
        try {
                jsonBody = new JSONObject();
                jsonBody.put("user.uuid",Environment.UUID);
                jsonBody.put("partner.uuid",partnerSelected.getUuid());
                jsonBody.put("payment",arrayPayment);
                jsonBody.put("purchase",arrayPurchase);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendBuyGift(jsonBody);
    }

    /**
     * Posts the body to the purchase endpoint, using the test base URL when
     * Environment.webappFlagIsActive is set. A progress overlay is shown while the call runs. The
     * server's description is shown in a popup. Closing it records analytics tags and reloads
     * balances and partners.
     */
    public void sendBuyGift(JSONObject jsonBody) {
        String BrandID=jsonBody.optString("partner.uuid");
        // The gift total is truncated to an int for the analytics tags; 45,90 € records 45.
        int TotGiftI=Double.valueOf(getAmount(txtAmountGiftSelected)).intValue();
        // Two steps per voucher plus ten; for example, 3 vouchers give a maximum of 16.
        threadProgress(totaleBuoniSelezionati*2+10);
        CallManager.setPagamentoPOS(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject receiver = new JSONObject(result);
                    String messagio = receiver.optString("description");
                    Alert.PopUpCallBack(getActivity(), messagio,
                            "CHIUDI", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            spinner.setVisibility(View.GONE);
                            totaleBuoniSelezionati=0;
                            TagsBundle bundle = new TagsBundle.Builder()
                                    .putInt("TotalePagato", TotGiftI)
                                    .putString("BrandID", BrandID)
                                    .build();
                            Engine.PW_setEvent(Environment.PW_Event_CH_Acquisto_GIFT,bundle);
                            Pushwoosh.getInstance().setTags(Tags.incrementInt("CH_ActionCompraGift", 1));
                            Pushwoosh.getInstance().setTags(Tags.incrementInt("CH_TotaleSpesaGift", TotGiftI));
                            getBuoniAccountCadHoc();
                        }

                        @Override
                        public void onError(String result) {
                            spinner.setVisibility(View.GONE);
                            totaleBuoniSelezionati=0;
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // On failure the overlay is hidden, the count is reset and the server's message is
            // shown.
            @Override
            public void onError(String result) {
                spinner.setVisibility(View.GONE);
                totaleBuoniSelezionati=0;
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), jsonBody, Environment.webappFlagIsActive ? Environment.TESTBaseUrl + Environment.API_PurchaseGift : Environment.BaseUrl + Environment.API_PurchaseGift);
    }

    /**
     * Shows a message with one "Continua" button that dismisses it and reloads the cadhoc
     * balances. Any exception while building or showing the dialog is only logged.
     */
    public void PopUpAcquistoConcluso(Activity activity, String message) {
        try {
            new MaterialDialog.Builder(activity)
                    .content(message)
                    .positiveText("Continua")
                    .contentColor(activity.getResources().getColor(R.color.color_grigioscuro))
                    .positiveColor(activity.getResources().getColor(R.color.color_arancio))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                            dialog.dismiss();
                            getBuoniAccountCadHoc();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the profile update form as a bottom sheet on the activity's fragment manager, so the
     * user can fill in the fields listed by checkFieldsUtente.
     */
    public void startProfiloBottomSheet() {
        AggiornaProfiloDialog BottomSheet = AggiornaProfiloDialog.newInstance();
        BottomSheet.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialog);
        BottomSheet.show(getActivity().getSupportFragmentManager(), "ProfiloDialog");
        BottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }

        });
    }

    /**
     * Reloads the cadhoc balances into Environment.structListSaldoBuoni and refreshes the main
     * activity's icons. On success it chains into getGiftCard. The main spinner is shown here; the
     * error path hides it.
     */
    public void getBuoniAccountCadHoc() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        // The list is replaced before the call, so it holds only the entries from this response.
        Environment.structListSaldoBuoni = new ArrayList<>();
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonRes = new JSONArray(result);
                    for (int i = 0; i < jsonRes.length(); i++) {
                        Item_Account_SaldoBuoni temp = new Item_Account_SaldoBuoni(jsonRes.optJSONObject(i));
                        Environment.structListSaldoBuoni.add(temp);
                    }
                    ((ActivityMain) getActivity()).ModificaIcone();
                    getGiftCard();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).ModificaIcone();
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), headers, Environment.API_Account + Environment.UUID + "/cadhoc_balance");
    }

    /**
     * Loads the first page of gift partners into Environment.structListBrandGift. It opens the
     * gift card list fragment only when at least one partner was parsed; otherwise it shows an
     * error.
     */
    public void getGiftCard() {
        MethodApi.methodGet(getActivity(), Environment.API_GiftForBrand + Environment.UUID + "/order_partner_list?page=1", null, null, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                JSONArray jsonRes = null;
                // The response text is split on '|' and only the second segment is parsed as a
                // JSON array. Each element is mapped by Gson into an itemGiftBrand.
                String segments[] = result.split("\\|");
                try {
                    Environment.structListBrandGift = new ArrayList<>();
                    jsonRes = new JSONArray(segments[1]);
                    for (int i = 0; i < jsonRes.length(); i++) {
                        itemGiftBrand temp = new GsonBuilder().create().fromJson(jsonRes.optJSONObject(i).toString(), itemGiftBrand.class);
                        Environment.structListBrandGift.add(temp);
                    }

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // After a parse failure the list stays as filled so far, which can be empty, so
                // the user sees "Nessun partner da mostrare".
                if (Environment.structListBrandGift != null) {
                    if (!Environment.structListBrandGift.isEmpty()) {
                        Engine.startFragment(getActivity(), new Fragment_CadHoc_GiftCard(), null);
                    } else {
                        Alert.PopUP_Errore(getActivity(), "Nessun partner da mostrare");
                    }
                } else {
                    Alert.PopUP_Errore(getActivity(), "Nessun partner da mostrare");
                }
            }
            @Override
            public void onError(String result) {}
        }, "1");
    }

    /**
     * Exposes the gift selection map itself, not a copy, so changes made through it affect what
     * acquistoGiftCard sends.
     */
    public Map<Double, ArrayList<GiftcardAmount>> getHashMapListItemGift() {
        return hashMapListItemGift;
    }

    /**
     * Exposes the voucher selection map itself, with the same sharing as the gift map.
     */
    public Map<Double, ArrayList<Item_SaldoBuono>> getHashMapListItem() {
        return hashMapListItem;
    }

    public GiftCard getPartnerSelected() {
        return partnerSelected;
    }

    /**
     * Shows the overlay, resets the bar to 0 and sets its maximum, then advances the bar from a
     * background thread every 500 ms. The overlay is hidden by the sendBuyGift callbacks, not
     * here.
     */
    public void threadProgress(final int maxprogress) {
        spinner.setVisibility(View.VISIBLE);
        progress_bar.setProgress(0);
        progress_bar.setMax(maxprogress);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The loop ends once the bar reaches its maximum. Progress is
                    // 0.5 times step, truncated, so it rises by about one unit per second. The
                    // field step is only ever incremented, so a later purchase continues from
                    // where the previous bar stopped.
                    while (progress_bar.getProgress() != maxprogress) {
                        sleep(500);
                        if (progress_bar.getProgress() != maxprogress) {
                            progress_bar.setProgress((int) (0.5 * step++));
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
