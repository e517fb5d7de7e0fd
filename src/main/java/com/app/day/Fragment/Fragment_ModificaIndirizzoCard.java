/*
 * Lets the user edit the delivery address of the card held by the default account's person
 * customer. onCreateView binds six text fields, fills them from the address stored under
 * Environment.AccountPredefinito, and wires the confirm button to saveAdrress. saveAdrress
 * validates the input, writes it into that address object, stores the object back on the same card
 * person and returns to the previous screen. The shown code makes no network call; the edit lands
 * only in the shared Environment account structure.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Beans.CardAddressDelivery;
import com.app.day.Engine.Alert;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

public class Fragment_ModificaIndirizzoCard extends Fragment {
    /**
     * Replaced in onCreateView by the address read from the account, so saveAdrress writes into
     * that object rather than into this initial instance.
     */
    private CardAddressDelivery mAddress = new CardAddressDelivery();
    private boolean fromBloccoCard = false;

    private TextView mNome, mVia, mComune, mProvincia, mCap, mPresso, mButtonConferma;

    View view;

    /***
     * Istanza Static del Fragment
     * @param fromBlocco - non viene salvato negli argomenti
     * @return il fragment con argomenti vuoti
     */
    public static Fragment_ModificaIndirizzoCard newInstance(Boolean fromBlocco) {
        Fragment_ModificaIndirizzoCard myFragment = new Fragment_ModificaIndirizzoCard();

        // An empty Bundle is attached so that getArguments() returns a Bundle rather than null.
        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment framework adds the
        // returned view to the container. The casts that follow require the host to be
        // ActivityMain, or a ClassCastException is thrown.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_modifica_indirizzo_card, container, false);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Modifica Indirizzo spedizione Card");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), this.getClass()
                .getSimpleName(), this.getClass().getSimpleName());

        mNome = (TextView) view.findViewById(R.id.input_mod_addr_nome);
        mVia = (TextView) view.findViewById(R.id.input_mod_addr_via);
        mComune = (TextView) view.findViewById(R.id.input_mod_addr_comune);
        mProvincia = (TextView) view.findViewById(R.id.input_mod_addr_provincia);
        mCap = (TextView) view.findViewById(R.id.input_mod_addr_cap);
        mPresso = (TextView) view.findViewById(R.id.input_mod_addr_presso);

        mButtonConferma = (TextView) view.findViewById(R.id.textViewBtnModifica);
        mButtonConferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAdrress();
            }
        });

        // The getter chain requires Environment.AccountPredefinito and every object along it to be
        // non-null. A null link throws NullPointerException while the view is being created.
        mAddress = Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer().getCardPerson().getCard_DeliveryAddress();
        mNome.setText(mAddress.getRecipient());
        mVia.setText(mAddress.getStreet_name());
        mComune.setText(mAddress.getCity());
        mProvincia.setText(mAddress.getProvince());
        mCap.setText(mAddress.getPost_code());
        mPresso.setText(mAddress.getKind_attention());

        return view;
    }


    /**
     * Checks the fields in a fixed order: province, name, city, street, then CAP. The first
     * failure shows an error popup and returns with the address unchanged. Only lengths are
     * checked, so "MIL" (3) and "2010" (4) are rejected but "20100" passes whatever its
     * characters. The "presso" field is optional and is never validated.
     */
    private void saveAdrress() {
        String mProv = mProvincia.getText().toString();
        String mNom_Az = mNome.getText().toString();
        String mCom = mComune.getText().toString();
        String mind = mVia.getText().toString();
        String mCa = mCap.getText().toString();

        if (mProv.length() == 0 || mProv.length() > 2) {
            Alert.PopUP_Errore(getActivity(), "Inserire una Provncia corretta. (Formato 2 lettere, es.: MI)");
            return;
        }

        if (mNom_Az.length() == 0) {
            Alert.PopUP_Errore(getActivity(), "Inserire un Nome e Cognome o Azienda");
            return;
        }

        if (mCom.length() == 0) {
            Alert.PopUP_Errore(getActivity(), "Inserire il Comune");
            return;
        }

        if (mind.length() == 0) {
            Alert.PopUP_Errore(getActivity(), "Inserire un indirizzo");
            return;
        }

        if (mCa.length() != 5) {
            Alert.PopUP_Errore(getActivity(), "Inserire un CAP corretto");
            return;
        }

        // Reached only when every check passed, so no partial edit is ever written.
        mAddress.setRecipient(mNom_Az);
        mAddress.setStreet_name(mind);
        mAddress.setCity(mCom);
        mAddress.setProvince(mProv);
        mAddress.setPost_code(mCa);
        mAddress.setKind_attention(mPresso.getText().toString());
        Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer().getCardPerson().setCard_DeliveryAddress(mAddress);

        // The screen is popped only if there is a back-stack entry; otherwise the fragment stays
        // visible after saving.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }
}
