/*
 * Shows the card's delivery address and, after the user confirms, saves that address and then
 * blocks the card. newInstance stores whether the screen was opened from the block-card flow.
 * onResume then either fetches the address from the server or reads the copy kept on
 * Environment.AccountPredefinito, and both paths fill the label through setAddressLabel.
 * Confirming opens a dialog whose positive button runs setAddressDelivery, which calls
 * setBloccoCard only when the server answers "ok". That call sets Engine's block-card flag and
 * pops the back stack. mAddressDelivery is both the address shown and the one posted.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.CardAddressDelivery;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_IndirizzoConsegnaCard extends Fragment {
    View view;
    Fragment spinner;
    TextView indirizzo;
    /**
     * The same key must be used by newInstance to store the flag and by onCreate to read it back.
     */
    private static final String ARG_PARAM1 = "fromBlocccoCard";
    /**
     * True when the screen was opened from the block flow and the user has not yet gone to edit
     * the address; onResume uses it to choose between fetching and the cached copy.
     */
    private Boolean isFromBlockCard = false;

    /**
     * Holds an empty address until onResume replaces it with the fetched or cached one.
     */
    CardAddressDelivery mAddressDelivery = new CardAddressDelivery();

    public Fragment_IndirizzoConsegnaCard() {

    }

    /**
     * This is the only place the arguments bundle is set, and onCreate reads it without a null
     * check, so the fragment must be created through here.
     */
    public static Fragment_IndirizzoConsegnaCard newInstance(Boolean fromBlockCard) {
        Fragment_IndirizzoConsegnaCard fragment = new Fragment_IndirizzoConsegnaCard();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, fromBlockCard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation, before onResume first uses it.
        isFromBlockCard = getArguments().getBoolean(ARG_PARAM1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The casts require an ActivityMain host; the screen is logged to Firebase Analytics under
        // the class's simple name.
        view = Engine.getLayoutInflater().inflate(R.layout.fragment__indirizzo_consegna_card, container, false);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarWithText("Gestione spedizione Card");

        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

        indirizzo = view.findViewById(R.id.txtIndirizzoCardDelivery);
        Button btnModificaIndirizzo = view.findViewById(R.id.btnModificaAddress);
        Button  btnConfermaIndirizzo = view.findViewById(R.id.btnConfermaAddress);

        btnModificaIndirizzo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so that when the user comes back, onResume shows the address stored on
                // the account instead of fetching it again.
                isFromBlockCard = false;
                Engine.startFragment(getActivity(), new Fragment_ModificaIndirizzoCard(),null);
            }
        });

        btnConfermaIndirizzo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocking the card is reached only through this confirmation dialog.
                continueBlockCard();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the edit screen.
        if (isFromBlockCard){
            getAddressDelivery();
        } else {
            // Needs the default account's customer, person and card person all to be set; any null
            // along the chain throws.
            mAddressDelivery =  Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer().getCardPerson().getCard_DeliveryAddress();
            setAddressLabel(mAddressDelivery);
        }
    }

    public void getAddressDelivery() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization","Bearer " + Environment.Token);
        // The activity is captured before the request so the callbacks can hide the spinner even
        // after the fragment is detached; the label is updated only while attached.
        final ActivityMain main = (ActivityMain) getActivity();
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        CallManager.getCardDeliveryAddress(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    main.getSpinner().setVisibility(View.GONE);
                    if (getActivity() == null) return;
                    JSONObject response = new JSONObject(result);

                    // "address" and its nested "street_address" are required, and getJSONObject
                    // throws into the catch if either is missing; the other fields fall back to
                    // "".
                    JSONObject jsonAddress = response.getJSONObject("address");

                    String recipient = jsonAddress.optString("recipient");
                    String street_address = jsonAddress.getJSONObject("street_address").optString("street_name");
                    String post_code = jsonAddress.optString("post_code");
                    String city = jsonAddress.optString("city");
                    String province = jsonAddress.optString("province");
                    String kind_attention = jsonAddress.optString("kind_attention");

                    mAddressDelivery = new CardAddressDelivery(
                            recipient,
                            street_address,
                            post_code,
                            city,
                            province,
                            kind_attention);

                    // Cached on the account so that later resumes, with the flag cleared, read
                    // this same address.
                    Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer().getCardPerson().setCard_DeliveryAddress(mAddressDelivery);

                    setAddressLabel(mAddressDelivery);
                }catch (JSONException e){
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Alert.PopUP_Errore(getActivity(), "Errore caricamento indirizzo di consegna");
                }
            }

            @Override
            public void onError(String result) {
                main.getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), params, Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/get_delivery_address");
    }

    private void setAddressLabel(CardAddressDelivery mCardAddress){
        // For example, recipient "A", street "B", post code "C", city "D" and province "E" give
        // "A\nB, C D(E)".
        String labelIndirizzo = mCardAddress.getRecipient() + "\n"
                + mCardAddress.getStreet_name() + ", "
                + mCardAddress.getPost_code() + " "
                + mCardAddress.getCity() + "(" + mCardAddress.getProvince() + ")";

        // A note line is added only for non-empty attention text, e.g. "A\nB, C D(E)\n Note: F".
        if (mCardAddress.getKind_attention().length() > 0){
            labelIndirizzo = labelIndirizzo + "\n"
                    + " Note: " + mCardAddress.getKind_attention();
        }

        indirizzo.setText(labelIndirizzo);
    }

    public void continueBlockCard(){
        new MaterialDialog.Builder(getActivity())
                .content("Stai per bloccare la card associata al prodotto corrente in maniera definitiva.\n" +
                        "Sei sicuro di procedere?")
                .title("Blocco Card")
                .positiveText("Si, blocca la card")
                .negativeText("NO")
                .positiveColor(getResources().getColor(R.color.color_arancio))
                .negativeColor(getResources().getColor(R.color.color_arancio))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The address is saved first, and the card is blocked only after the
                        // server accepts it.
                        setAddressDelivery();
                    }
                })

                .show();
    }

    public void setAddressDelivery() {
        Map<String, String> params = new HashMap<>();
        // The keys are dotted paths mirroring the JSON read in getAddressDelivery, filled with the
        // current values of mAddressDelivery.
        params.put("address.recipient",mAddressDelivery.getRecipient());
        params.put("address.street_address.street_name",mAddressDelivery.getStreet_name());
        params.put("address.post_code",mAddressDelivery.getPost_code());
        params.put("address.city",mAddressDelivery.getCity());
        params.put("address.province",mAddressDelivery.getProvince());
        params.put("address.kind_attention",mAddressDelivery.getKind_attention());
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        CallManager.setCardDeliveryAddress(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);

                    // The status is compared case-insensitively, so "OK" and "ok" both pass. Any
                    // other or missing status shows the error and the card is not blocked.
                    if (response.optString("status").toLowerCase().equals("ok")){
                        setBloccoCard();
                    }else {
                        Alert.PopUP_Errore(getActivity(),"Errore nel blocco card. Riprovare");
                    }
                }catch (JSONException e){
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Alert.PopUP_Errore(getActivity(),"Errore nel blocco card. Riprovare");
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(),result);
                // An "invalid token" message, in any case, clears the token both in memory and in
                // the saved preferences.
                if (result.toLowerCase().equals("invalid token")){
                    Environment.Token = null;
                    Engine.getPrefMan().saveString(Environment.Pref_Token,null);
                }

            }
        }, Engine.getContext(), params, Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/update_delivery_address");
    }

    public void setBloccoCard(){
        // The block request sends no parameters; the account is identified only by the UUID in the
        // URL.
        HashMap<String, String> params = new HashMap<>();

        CallManager.setBloccoCard(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The block flag is set only when the body is valid JSON with an "ok" status,
                    // compared as for the address.
                    JSONObject response = new JSONObject(result);
                    if (!response.optString("status").toLowerCase().equals("ok")) {
                        Alert.PopUP_Errore(getActivity(),"Errore nel blocco card. Riprovare");
                        return;
                    }
                    // The flag is set before the back stack is popped.
                    Engine.setBlockCardCheck(true);

                    // Pops only when there is an entry to pop; otherwise the screen stays open
                    // with the card already blocked.
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                }catch (JSONException e){
                    Alert.PopUP_Errore(getActivity(),"Errore nel blocco card. Riprovare");
                }
            }
            @Override
            public void onError(String result) {
                // The server's message is shown as it is. There is no spinner to hide, because
                // this call never shows one.
                Alert.PopUP_Errore(getActivity(),result);
            }
        }, Engine.getContext(), params, Environment.API_BloccoCard + Environment.AccountPredefinito.getUUID() + "/block_card");
    }
}
