/*
 * Lets the user permanently block the card of the default account, using a slide-to-confirm
 * control followed by a chain of dialogs. When the card is already blacklisted, onCreateView hides
 * the slider and shows a blocked message. Otherwise a reversed slide calls checkPopupCardNew,
 * which may first warn about a card issued less than 10 days ago, then PoPUpBloccoCard, then
 * showFragmentIndirizzoConsegnaCard. That last step either opens the delivery-address fragment or
 * asks for a final confirmation before setBloccoCard calls the API. A successful call sets
 * Engine's block-card flag, and onResume reads that flag to redraw the blocked state.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;
import com.github.bribelio.slidetounlock.ISlideListener;
import com.github.bribelio.slidetounlock.SlideLayout;
import com.github.bribelio.slidetounlock.renderers.ScaleRenderer;
import com.github.bribelio.slidetounlock.sliders.HorizontalSlider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_BloccoCard extends Fragment {

    Fragment spinner;
    /**
     * Slide-to-confirm control; it is disabled, greyed and made invisible once the card is or
     * becomes blocked.
     */
    SlideLayout slider;
    View view;

    TextView TitoloBuoni;
    TextView Scorri;
    TextView titolo_1;
    TextView titolo_2;
    TextView titolo_3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup Container, Bundle savedInstanceState){
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_bloccocard,Container,false);

        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        /*
        Metto il titolo
         */
        ((ActivityMain)getActivity()).ShowActionBarWithText("Blocco Card");
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_Blocco_Card);
        /*
        Dichiaro i vari textview
         */
        TitoloBuoni = (TextView)view.findViewById(R.id.tipologia_account);
        Scorri = (TextView) view.findViewById(R.id.textView17);

        titolo_1 = (TextView)view.findViewById(R.id.textView25);
        titolo_2 = (TextView)view.findViewById(R.id.textView30);
        titolo_3 = (TextView)view.findViewById(R.id.textView31);
        /*
        Dichiaro la view per lo slide to unlock personalizzato
         */
        slider = (SlideLayout)view.findViewById(R.id.slider1);
        /*
        Controllo il parametro di blacklist per vedere se posso bloccare la card.
         */
        if (Environment.AccountPredefinito != null && Environment.AccountPredefinito.getCustomerAccount() != null && Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer() != null && Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer().getCardPerson() != null &&  Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer().getCardPerson().getCard_blacklist().equals("S")) {
            /*
            Se il parametro è S allora faccio vedere i testi di "card già bloccata" ecc.
             */
            slider.setEnabled(false);
            // Reached only when every link of the account chain is non-null and card_blacklist is
            // exactly "S"; any other value leaves the slider active.
            slider.setBackground(getResources().getDrawable(R.drawable.bg_button_radius_grey_circular));
            slider.setVisibility(View.INVISIBLE);

            Scorri.setText("Card già bloccata");
            Scorri.setTextColor(getActivity().getResources().getColor(R.color.color_nero));

            titolo_1.setVisibility(View.INVISIBLE);
            titolo_2.setVisibility(View.INVISIBLE);
            titolo_3.setVisibility(View.INVISIBLE);
        }

        /*
        Se l'account è elettronico con customertype == E
         */
        if(MethodAccount.AccountIsElettronico() && Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E")){
            // For electronic accounts whose customer type is "E", the third instruction line is
            // replaced with text pointing to the personnel office for a replacement card.
            titolo_3.setText("Una volta bloccata la card rivolgiti\nal tuo ufficio del personale\nper riceverne una nuova");
        }

        /*
        Renderizzo lo scale del background e aggiungo un listener
         */
        slider.setRenderer(new ScaleRenderer());
        slider.setSlider(new HorizontalSlider());
        slider.addSlideListener(new ISlideListener() {
            @Override
            public void onSlideDone(SlideLayout slideLayout, boolean isReversed) {
                // Only a reversed slide starts the flow; reset returns the handle to its start so
                // the control can be slid again.
                if (isReversed) {
                    slideLayout.reset();
                    checkPopupCardNew();
                }
            }
        });
        /*
        Visualizzo il nome dell'azienda associata all'account
         */
        if(Environment.AccountPredefinito != null && Environment.AccountPredefinito.getCustomerAccount() != null){
            TitoloBuoni.setText(Environment.AccountPredefinito.getCustomerAccount().getCorporation_Name());
        }

        return view;
    }

    /**
     * Decides whether to warn before blocking, based on the card's issue date in yyyyMMdd form. A
     * blank date goes straight to PoPUpBloccoCard. Otherwise the age in whole days is compared
     * with 10: a card issued 3 days ago gives 3 < 10, so the warning dialog appears first and its
     * positive button continues to PoPUpBloccoCard. A card issued 12 days ago skips the warning.
     */
    public void checkPopupCardNew(){
        /*
        Controllo se la card è di emissione recente
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // trim() is called on this value below, so the issue date must not be null here.
        String newDate = Environment.AccountPredefinito.getCustomerAccount().getPersonCustmomer().getCardPerson().getCardDataEmissione();

        if(newDate.trim().isEmpty() || newDate.trim().length() == 0 || newDate.trim().equals("")){
            PoPUpBloccoCard();
        }else {
            Date dateEmissione = new Date();
            Date dateToday = new Date();

            // If parsing fails, dateEmissione keeps the current time set above, so the difference
            // is about 0 days and the warning is shown with today's date.
            try {
                dateEmissione = sdf.parse(newDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long diff = dateToday.getTime() - dateEmissione.getTime();
            // TimeUnit.convert truncates, so 9 days and 23 hours counts as 9 and still triggers
            // the warning; a future date gives a negative value and also triggers it.
            boolean diff10days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 10;

            if (diff10days) {
                String messaggioEmissioneRecente = "Stai chiedendo di bloccare una card emessa in data: " + new SimpleDateFormat("dd/MM/yyyy").format(dateEmissione) + ", in sostituzione di una carta bloccata.\nLa card sostitutiva viene consegnata entro 10gg lavorativi.\n\nSei sicuro di voler procedere?";
                new MaterialDialog.Builder(getActivity()).content(messaggioEmissioneRecente).title("ATTENZIONE").positiveText("Sì, blocca la Card!").negativeText("No").positiveColor(getResources().getColor(R.color.color_arancio)).negativeColor(getResources().getColor(R.color.color_arancio)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        PoPUpBloccoCard();
                    }
                }).show();
            }else{
                PoPUpBloccoCard();
            }
        }
    }

    /**
     * First confirmation; only the positive button continues, to
     * showFragmentIndirizzoConsegnaCard, and dismissing the dialog ends the flow.
     */
    public void PoPUpBloccoCard(){
        /*
        Pop up con le due possibilità: devo confermare il blocco della card
         */
        new MaterialDialog.Builder(getActivity()).content("Sei sicuro di voler bloccare la tua card associata al prodotto corrente?").title("Blocco Card")
                .positiveText("SI").negativeText("NO").positiveColor(getResources().getColor(R.color.color_arancio)).negativeColor(getResources().getColor(R.color.color_arancio)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                showFragmentIndirizzoConsegnaCard();
            }
        }).show();
    }

    /**
     * Branches on the account's home-delivery setting, compared case-insensitively with "s".
     */
    public void showFragmentIndirizzoConsegnaCard(){
        /*
        Avviamo il fragment per l'indirizzo di consegna della card
         */
        if(Environment.AccountPredefinito.getCustomerAccount().getCustomerHomeDelivCard().toLowerCase().equals("s")) {
            // When home delivery is set, no block request is made here; the address fragment is
            // opened with fromBlocccoCard set to true in its bundle.
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromBlocccoCard", true);
            Engine.startFragment(getActivity(), new Fragment_IndirizzoConsegnaCard(), bundle);
        }else{
            /*
            Se l'HD è diverso da S allora chiamo il PopUP di conferma del blocco della card
             */
            PoPUpBloccoCardSicuro();
        }
    }

    /**
     * Last confirmation before the block request; only its positive button calls setBloccoCard.
     */
    public void PoPUpBloccoCardSicuro(){
        /*
        Pop up di conferma definitiva del blocco della card
         */
        new MaterialDialog.Builder(getActivity()).content("Stai per bloccare la card associata al prodotto corrente in maniera definitiva.\nSei sicuro di procedere?").title("Blocco Card")
                .positiveText("Si, blocca la card").negativeText("NO").positiveColor(getResources().getColor(R.color.color_arancio)).negativeColor(getResources().getColor(R.color.color_arancio)).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                /*
                Se voglio bloccare la card allora chiamo il metodo per bloccare tramite chiamata API
                 */
                setBloccoCard();
            }
        }).show();
    }

    /**
     * Posts to block_card for the default account's UUID with an empty parameter map. On an "ok"
     * status it shows the returned description or a fixed success text, sets Engine's block-card
     * flag and switches the view to the blocked state. onError shows the error text unchanged.
     */
    public void setBloccoCard(){
        /*
        Setto il blocco della card
        Nel body non serve settare un parametro
         */
        HashMap postParam = new HashMap<>();

        /*
        Chiamata per bloccare la card
         */
        CallManager.setBloccoCard(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // A result that is not JSON throws in the constructor and is ignored by the empty
                // catch, so no message is shown and the slider stays active.
                try {
                    // A status other than "ok" leaves the card as it was. A missing "description"
                    // reads as blank, so the fixed success text is shown and the card is still
                    // marked blocked.
                    JSONObject response = new JSONObject(result);
                    if (!response.optString("status").toLowerCase().equals("ok")) {
                        Alert.PopUP_Errore(getActivity(),"Errore nel blocco card. Riprovare");
                        return;
                    }

                    /*
                    Visualizzo la descrizione restituita, se presente
                     */
                    if (response.optString("description").trim().length() > 0){
                        Alert.PopUP_Errore(getActivity(),response.getString("description"));
                    }else{
                        Alert.PopUP_Errore(getActivity(),"Card bloccata con successo");
                    }
                    /*
                    Alla fine aggiorno la visibilità delle varie componenti
                     */
                    Engine.setBlockCardCheck(true);
                    slider.setEnabled(false);
                    slider.setBackground(getResources().getDrawable(R.drawable.bg_button_radius_grey_circular));
                    slider.setVisibility(View.INVISIBLE);

                    Scorri.setText("Card bloccata");
                    Scorri.setTextColor(getActivity().getResources().getColor(R.color.color_nero));

                    titolo_1.setVisibility(View.INVISIBLE);
                    titolo_2.setVisibility(View.INVISIBLE);
                    titolo_3.setVisibility(View.INVISIBLE);
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(String result) {
                /*
                Errore della chiamata API
                 */
                Alert.PopUP_Errore(getActivity(),result);
            }
        }, Engine.getContext(),postParam,Environment.API_BloccoCard +  Environment.AccountPredefinito.getUUID() + "/block_card");
    }

    /**
     * Runs on every resume, including the first display and a return from the address fragment, so
     * its check is repeated each time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // While Engine.getBlockCardCheck() is true, the success popup and the blocked layout, the
        // same view changes made in setBloccoCard, are applied again on each resume.
        if(Engine.getBlockCardCheck()){
            /*
            Se la card risulta bloccata aggiorno la schermata
             */
            Alert.PopUP_Errore(getActivity(),"Card bloccata con successo");
            slider.setEnabled(false);
            slider.setBackground(getResources().getDrawable(R.drawable.bg_button_radius_grey_circular));
            slider.setVisibility(View.INVISIBLE);
            Scorri.setText("Card bloccata");
            Scorri.setTextColor(getActivity().getResources().getColor(R.color.color_nero));
            titolo_1.setVisibility(View.INVISIBLE);
            titolo_2.setVisibility(View.INVISIBLE);
            titolo_3.setVisibility(View.INVISIBLE);
        }
    }
}
