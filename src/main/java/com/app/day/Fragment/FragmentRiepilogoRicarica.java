/*
 * Shows a summary of moving a recharge's remaining vouchers between Card and Cloud, asks for
 * confirmation, then posts the transfer and reloads account data. The direction comes from the
 * "cloud" argument and is read by every later step. A confirmed dialog calls one of two transfer
 * requests. On success a result dialog appears, and closing it starts a chain: account list, then
 * voucher balance, then navigation to the account screen. The chain writes shared static state in
 * Environment (default account, account list, balance list, recharge cache), so later steps depend
 * on what earlier callbacks stored there.
 */
package com.app.day.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.BuoniCadHoc.RicaricheVoucher;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.Ricariche;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments "ricarica" (a serialized Ricariche) and "cloud" (boolean), and must be hosted by
 * ActivityMain, because every step casts getActivity() to it for the spinner, action bar and
 * analytics.
 */
public class FragmentRiepilogoRicarica extends Fragment {

    TextView Titolo;
    TextView SubTitolo;
    TextView buoni_1;
    TextView buoni_2;
    TextView numeroBuoniDaTrasferire;
    TextView numeroBuoniCloud;
    TextView numeroBuoniCard;
    TextView btConferma;
    ImageView immagineIcone;

    TextView txtValidity;

    TextView txtbuoni;

    Ricariche ricarica;

    /**
     * Transfer direction: true moves vouchers from Card to Cloud, false from Cloud to Card. The
     * default false is replaced in onCreateView by the "cloud" argument.
     */
    boolean isSpostaSuCloud = false;
    public FragmentRiepilogoRicarica(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the container passed by the fragment manager is not used
        // for layout params.
        View rootView = Engine.getLayoutInflater().inflate(R.layout.layout_riepilogo_trans, null);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Riporta su Card");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage, Environment.Fire_SName_Ricariche_spostaSuCard);

        Titolo =  (TextView)rootView.findViewById(R.id.textView68);
        txtbuoni =  (TextView)rootView.findViewById(R.id.buoni);
        numeroBuoniDaTrasferire =  (TextView)rootView.findViewById(R.id.numerobuoni);
        numeroBuoniCloud =  (TextView)rootView.findViewById(R.id.numbuonicloud);
        numeroBuoniCard =  (TextView)rootView.findViewById(R.id.numbuonicard);
        btConferma =  (TextView)rootView.findViewById(R.id.textView74);
        SubTitolo =  (TextView)rootView.findViewById(R.id.textView70);
        buoni_1 =  (TextView)rootView.findViewById(R.id.buonicloud);
        buoni_2 =  (TextView)rootView.findViewById(R.id.buonicard);
        immagineIcone =  (ImageView)rootView.findViewById(R.id.imageView35);
        txtValidity =  (TextView)rootView.findViewById(R.id.textView69);
        // getArguments() must not be null and must hold both keys, or the lines below throw before
        // any view is filled in.
        ricarica = (Ricariche) getArguments().getSerializable("ricarica");
        isSpostaSuCloud = getArguments().getBoolean("cloud");

        Titolo.setText("Ricarica "+ricarica.getCODE());

        String validity = ricarica.getValidity();
        String msgValitity = "";

        // A validity of exactly "0" means no start date, so only the confirmation question is
        // shown.
        if(validity.equals("0")){
            txtValidity.setText("Sei sicuro di voler procedere?");
        } else {

            // validity is given as yyyyMMdd
            String year = "";
            String month = "";
            String day = "";
            // Only values of at least eight characters are split, at offsets 4, 6 and 8. A shorter
            // value leaves all three parts empty, so the message shows "//" in place of the date.
            if (validity.length() > 7)
            {
                year = validity.substring(0, 4);
                month = validity.substring(4, 6);
                day = validity.substring(6, 8);
            }

            String date = day + "/" + month + "/" + year;

            msgValitity = "La ricarica avrà inizio validità: " + date + ".\nSei sicuro di voler procedere?";
            txtValidity.setText(msgValitity);
        }

        // The layout fields are named for Cloud and Card, but here the swapped labels make buoni_1
        // read "card". numeroBuoniCloud therefore carries the card count and numeroBuoniCard the
        // cloud count, so each number stays next to its label. The amount to transfer is always
        // the count on the source side.
        if(isSpostaSuCloud){
            SubTitolo.setText("Sposta i Buoni in Cloud");
            numeroBuoniDaTrasferire.setText(getVoucherResidui("card", ricarica) + "");
            numeroBuoniCloud.setText(getVoucherResidui("card", ricarica) + "");
            numeroBuoniCard.setText(getVoucherResidui("cloud", ricarica) + "");

            // Picks the singular word only for exactly one voucher. Zero or more than one gets the
            // plural.
            if(getVoucherResidui("card", ricarica) == 1){
                txtbuoni.setText("buono su Cloud");
            } else {
                txtbuoni.setText("buoni su Cloud");
            }

            immagineIcone.setImageDrawable(getResources().getDrawable(R.mipmap.ricarica_transfer_reverse));
            buoni_2.setText(getResources().getText(R.string.buoni_su_cloud));
            buoni_1.setText(getResources().getText(R.string.buoni_su_card));
        } else {
            SubTitolo.setText("Sposta i Buoni sulla tua Card");
            buoni_1.setText(getResources().getText(R.string.buoni_su_cloud));
            buoni_2.setText(getResources().getText(R.string.buoni_su_card));
            immagineIcone.setImageDrawable(getResources().getDrawable(R.mipmap.ricarica_transfer));

            numeroBuoniDaTrasferire.setText(getVoucherResidui("cloud", ricarica) + "");
            numeroBuoniCloud.setText(getVoucherResidui("cloud", ricarica) + "");
            numeroBuoniCard.setText(getVoucherResidui("card", ricarica) + "");

            if(getVoucherResidui("cloud", ricarica) == 1){
                txtbuoni.setText("buono su Card");
            } else {
                txtbuoni.setText("buoni su Card");
            }
        }

        // Each tap only opens a confirmation dialog. The network request starts only from that
        // dialog's positive button.
        btConferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isSpostaSuCloud)
                    PopUpComunicazione(getActivity(), "Attenzione", "Stai per trasferire i buoni da Card a Cloud.", ricarica);
                else
                {
                    // The server flag is compared case-insensitively. When it reads "warning", the
                    // dialog shows the server-supplied warning text in place of the fixed message.
                    // Getting this flag returns a value that must not be null, since toLowerCase
                    // is called on it.
                    if(ricarica.getMove_to_card().toLowerCase().equals("warning"))
                    {
                        PopUpComunicazione(getActivity(), "Attenzione", ricarica.getMove_to_card_warning(), ricarica);
                    }
                    else
                    {
                        PopUpComunicazione(getActivity(), "Attenzione", "Stai per trasferire i buoni da Cloud a Card.", ricarica);
                    }
                }
            }
        });


        return rootView;
    }

    /**
     * Returns quantity minus used for the first voucher whose type equals tipoVoucher exactly
     * (case-sensitive), and stops at that match. If no voucher has that type, it returns 0.
     * Example: a "cloud" entry with quantity 10 and used 3 gives 7.
     */
    public int getVoucherResidui(String tipoVoucher, Ricariche ricarica){
        int buoniResidui = 0;
        ArrayList<RicaricheVoucher> arrayRicaricheVoucher = ricarica.getArrayVoucher();

        for(RicaricheVoucher ricaricheVoucher : arrayRicaricheVoucher)
        {
            String tipo = ricaricheVoucher.getType();

            if(tipo.equals(tipoVoucher))
            {
                buoniResidui = ricaricheVoucher.getQuantity() - ricaricheVoucher.getUsed();

                break;
            }
        }

        return buoniResidui;
    }

    /**
     * Builds a two-button dialog. "Annulla" only dismisses it. "Trasferisci" dismisses it and
     * sends the request for the current isSpostaSuCloud direction, so the direction is read when
     * the button is tapped, not when the dialog is built.
     */
    public void PopUpComunicazione(Activity act, String titolo, String messaggio,
                                   final Ricariche ricarica)
    {
        new MaterialDialog.Builder(act)
                .content(messaggio)
                .title(titolo)
                .positiveText("Trasferisci")
                .negativeText("Annulla")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // The same flag that set up the labels selects the endpoint: move_to_cloud
                        // for Card to Cloud, reverse_recharge for Cloud to Card.
                        if(isSpostaSuCloud)
                        {
                            trasferisciCloud(ricarica);
                        }
                        else {
                            trasferisciBuoni(ricarica);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sends the Cloud-to-Card transfer for the default account. Environment.AccountPredefinito
     * must already be set, because its UUID goes into the parameters. The spinner is shown before
     * the call and hidden in both callbacks.
     */
    public void trasferisciBuoni(Ricariche ricarica){
        Map<String, String> params = new HashMap<>();

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);

        // The request is identified by two values only: the default account's UUID and the
        // recharge code.
        params.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
        params.put("user_account.recharge.code", ricarica.getCODE());
        CallManager.setRinnovaRicarica(getActivity(), new BaseActivity.VolleyCallback() {
                                           @Override
                                           public void onSuccess(String result) {
                                               try {
                                                   JSONObject jsonObject = new JSONObject(result);

                                                   ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                                                   // The server's "description" field becomes the
                                                   // result message. optString gives an empty string if
                                                   // the field is missing, so the dialog still opens.
                                                   PopUpComunicazioneAlert(getActivity(), "Trasferimento buoni", jsonObject.optString("description"));

                                               } catch (JSONException e) {
                                               }
                                           }

                                           @Override
                                           public void onError(String message) {
                                               ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                                               // On a network or server error, the failure message
                                               // is shown and the flow stops. No reload happens.
                                               Alert.PopUP_Errore(getActivity(), message);
                                           }
                                       }
                , Engine.getContext(), params, Environment.BaseUrl + "/orders/reverse_recharge");
    }

    /**
     * Mirrors trasferisciBuoni, with the same parameters and callback handling, but posts to the
     * move_to_cloud endpoint and also records a push analytics event on success.
     */
    public void trasferisciCloud(Ricariche ricarica){
        Map<String, String> params = new HashMap<>();

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);

        params.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
        params.put("user_account.recharge.code", ricarica.getCODE());
        CallManager.setRinnovaRicarica(getActivity(), new BaseActivity.VolleyCallback() {
                                           @Override
                                           public void onSuccess(String result) {
                                               try {
                                                   JSONObject jsonObject = new JSONObject(result);

                                                   ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);

                                                   // A Pushwoosh event with tag esito=OK is sent only
                                                   // after a successful, parseable response. Errors
                                                   // send no event.
                                                   TagsBundle tagsBundle = new TagsBundle.Builder().putString("esito", "OK").build();
                                                   Engine.PW_setEvent(Environment.PW_Event_SpostaSuCloud, tagsBundle);
                                                   PopUpComunicazioneAlert(getActivity(), "Trasferimento buoni", jsonObject.optString("description"));

                                               } catch (JSONException e) {
                                               }
                                           }

                                           @Override
                                           public void onError(String message) {
                                               ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                                               Alert.PopUP_Errore(getActivity(), message);
                                           }
                                       }
                , Engine.getContext(), params, Environment.BaseUrl + "/orders/move_to_cloud");
    }

    /**
     * First step of the reload chain. It rebuilds the account list, chooses the default account,
     * then hands off to getBuoniAccount. isMostraSpinner only controls showing the spinner. Hiding
     * it is left to the error paths and to getBuoniAccount.
     */
    public void getAccountList(final boolean isMostraSpinner) {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Bearer " + Environment.Token);

        // The shared list is replaced before the request is sent, so other screens see an empty
        // list until the response arrives.
        Environment.structListAccount_Assoc = new ArrayList<>();

        if(isMostraSpinner) {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        }

        CallManager.getAccountList(getActivity(), new BaseActivity.VolleyCallback() {
                                       @Override
                                       public void onSuccess(String result) {
                                           try {
                                               JSONArray array = new JSONArray(result);
                                               // The default account is cleared first so the loop
                                               // below sets it from this response alone.
                                               Environment.AccountPredefinito = null;

                                               for (int i = 0; i < array.length(); i++) {
                                                   // Accounts of type "W" are left out of both the list
                                                   // and the default-account choice.
                                                   if (!array.optJSONObject(i).optString("account_type").equals("W")) {
                                                       Item_Account account = new Item_Account(array.optJSONObject(i));
                                                       Environment.structListAccount_Assoc.add(account);
                                                       // Each active account overwrites the previous
                                                       // choice, so with several active accounts the last
                                                       // one in the response becomes the default.
                                                       if (account.isAccountAttivo()) {
                                                           Environment.AccountPredefinito = account;
                                                       }
                                                   }
                                               }

                                               // Account tags are updated after the list is built
                                               // and before the balance request.
                                               Engine.PW_setTagAccount();

                                               // With no active account the first listed one is
                                               // used. The get(0) fallback throws on an empty list.
                                               if(Environment.AccountPredefinito != null) {
                                                   getBuoniAccount();
                                               } else {
                                                   Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);

                                                   getBuoniAccount();
                                               }
                                           } catch (JSONException e) {
                                               ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                                           }
                                       }

                                       @Override
                                       public void onError(String message) {
                                           ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                                           Alert.PopUP_Errore(getActivity(), message);
                                       }
                                   }
                , Engine.getContext(), params, Environment.API_Account + Environment.UUID + "/account_list");
    }


    /**
     * Second step of the chain. It loads the voucher balance for the default account into
     * Environment.structListSaldoBuoni, then opens the account screen. It reads
     * Environment.AccountPredefinito without a null check, so getAccountList must have set it
     * first.
     */
    public void getBuoniAccount() {
        String API_Saldo;
        // With a non-empty UUID the URL is the account path plus UUID plus "/balance". With a null
        // or empty UUID it falls back to the base path plus "balance".
        if(Environment.AccountPredefinito.getUUID() != null && !Environment.AccountPredefinito.getUUID().isEmpty()) {
            API_Saldo = Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance";
        } else {
            API_Saldo = Environment.API_USER_ACCOUNT + "balance";
        }

        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Bearer " + Environment.Token);

        // The balance list is reset before the call, so after a failed request it stays empty.
        Environment.structListSaldoBuoni = new ArrayList<>();

        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
                                     @Override
                                     public void onSuccess(String result) {
                                         try {
                                             JSONArray array = new JSONArray(result);

                                             // Every element of the response array becomes a
                                             // balance entry. Unlike the account list, nothing is
                                             // filtered here.
                                             for (int i = 0; i < array.length(); i++) {
                                                     Item_Account_SaldoBuoni buoni = new Item_Account_SaldoBuoni(array.optJSONObject(i));
                                                     Environment.structListSaldoBuoni.add(buoni);
                                             }

                                             // Navigation to the account screen happens only when
                                             // the balance parses. On a parse failure or network
                                             // error, the spinner is hidden and the icons
                                             // refreshed, but the user stays on this screen.
                                             Engine.startFragment(getActivity(), new Fragment_Account(), null);
                                             ((ActivityMain) getActivity()).ModificaIcone();
                                             ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);

                                         } catch (JSONException e) {
                                             ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                                             ((ActivityMain) getActivity()).ModificaIcone();
                                         }
                                     }

                                     @Override
                                     public void onError(String message) {
                                         ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                                         ((ActivityMain) getActivity()).ModificaIcone();
                                     }
                                 }
                , Engine.getContext(), params, API_Saldo);
    }

    /**
     * Result dialog with a single "Chiudi" button. Closing it is the only path into the reload
     * chain, so leaving the dialog unclosed leaves the shared account data as it was before the
     * transfer.
     */
    public void PopUpComunicazioneAlert(Activity act, String titolo, String messaggio)
    {
        new MaterialDialog.Builder(act)
                .content(messaggio)
                .title(titolo)
                .positiveText("Chiudi")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // Drops the recharge list cached in Environment before reloading accounts.
                        // This runs whether the transfer's description reported success or not.
                        Environment.structListRicariche = null;
                        // Passes true because the transfer spinner was already hidden in
                        // onSuccess, and the reload needs it visible again.
                        getAccountList(true);
                    }
                })
                .show();
    }
}
