/*
 * Shows a form for completing the logged-in user's profile, fills it from
 * Environment.UtenteLoggato when that is set, and sends the edited values to the account service.
 * onCreateView binds every widget first, because SpanColorText and populateCampi write into them,
 * and then wires the Logout and Salva buttons. Salva runs checkFields, which returns an empty
 * string only when every rule passes, and only then calls ModificaDatiUtente. That method builds a
 * JSON body, shows the activity spinner and posts the body; on success it hides the spinner, sets
 * Pushwoosh tags and starts ActivityMain again.
 */
package com.app.day.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.ExpandableTextView;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_AggiornaProfilo extends Fragment {

    /**
     * Root view inflated in onCreateView; every widget field below is looked up from it, so they
     * stay null until that method has run.
     */
    View view;

    EditText Nome;
    EditText Cognome;
    EditText Cf;
    EditText Indirizzo;
    EditText Provincia;
    EditText Città;
    EditText Cap;

    TextView Salva;
    TextView Logout;

    Switch Privacy_1;
    Switch Privacy_2;
    Switch Privacy_3;
    Switch Privacy_4;

    Switch Switch_Termini_Condizioni;

    Switch Login_Bio;
    Switch Login_Otp;

    boolean Bool_Privacy_1;
    /**
     * Bool_Privacy_2 and Bool_Privacy_3 are copies of the second and third switches taken in
     * ModificaDatiUtente; the success callback reads these copies, not the switches, when it
     * builds the Pushwoosh tags.
     */
    boolean Bool_Privacy_2;
    boolean Bool_Privacy_3;

    TextView privacy_1;
    TextView txt_termini_condizioni;
    TextView txt_login_bio;
    TextView txt_login_otp;

    TextView ShowTerminiCondizioni;

    boolean login_bio;
    boolean login_otp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
        Inflato la view del layout del frammento e lo visualizzo
         */
        view = Engine.getLayoutInflater().inflate(R.layout.fragment_aggiorna_campi_profilo, container, false);
        /*
        Setto il titolo alla action bar
         */
        ((ActivityMain) getActivity()).ShowActionBarWithTextNoClick("Completa il tuo profilo");
        /*
        Rendo invisibile la navbar
         */
        ((ActivityMain) getActivity()).showNavigationBar(false);

        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_ModPro, Environment.Fire_SName_Aggiorna_Profilo);

        /*
        Dichiaro i vari edittext (in input) di cui avrò bisogno
         */
        Nome = (EditText) view.findViewById(R.id.input_nome);
        Cognome = (EditText) view.findViewById(R.id.input_cognome);
        Cf = (EditText) view.findViewById(R.id.input_cf);

        Indirizzo = (EditText) view.findViewById(R.id.input_Indirizzo);
        Provincia = (EditText) view.findViewById(R.id.input_Provincia);
        Città = (EditText) view.findViewById(R.id.input_Citt);
        Cap = (EditText) view.findViewById(R.id.input_Cap);

        /*
        Dichiaro gli switch della privacy
         */
        Privacy_1 = (Switch) view.findViewById(R.id.privacy_1);
        Privacy_2 = (Switch) view.findViewById(R.id.privacy_2);
        Privacy_3 = (Switch) view.findViewById(R.id.privacy_3);
        // Privacy_4 and Switch_Termini_Condizioni are found with the same id, so both fields refer
        // to the one terms-and-conditions switch; checkFields and populateCampi work through
        // Privacy_4.
        Privacy_4 = (Switch) view.findViewById(R.id.switch_termini_condizioni_profilo);

        /*
        Dichiaro i textview di cui avrò bisogno
         */
        Salva = (TextView) view.findViewById(R.id.textView3);
        Logout = (TextView) view.findViewById(R.id.textView3d);
        privacy_1 = (TextView) view.findViewById(R.id.text_1);

        txt_termini_condizioni = (TextView) view.findViewById(R.id.text_termini_condizioni_profilo);

        Switch_Termini_Condizioni = (Switch) view.findViewById(R.id.switch_termini_condizioni_profilo);
        /*
        Dichiaro i textview espandibili per la privacy
         */
        ExpandableTextView privacy2 = (ExpandableTextView) view.findViewById(R.id.text_2);
        ExpandableTextView privacy3 = (ExpandableTextView) view.findViewById(R.id.text_3);

        /*
        Setto la stringa nel textview
         */
        privacy2.setText(getResources().getString(R.string.privacy_2));
        privacy3.setText(getResources().getString(R.string.privacy_3));

        login_bio = false;
        login_otp = false;

        Login_Bio = (Switch)view.findViewById(R.id.switch_login_bio);
        Login_Otp = (Switch)view.findViewById(R.id.switch_login_otp);

        txt_login_bio = (TextView)view.findViewById(R.id.text_login_bio);
        txt_login_otp = (TextView)view.findViewById(R.id.text_login_opt);

        txt_login_bio.setText("Accesso con riconoscimento biometrico");
        txt_login_otp.setText("Accesso con Codice OTP (One Time Password da Google Authenticator)");

        // SpanColorText writes into privacy_1 and txt_termini_condizioni, so it must run after
        // those views are bound above.
        SpanColorText();

        /*
        Lancio il metodo per popolare i campi con i dati dell'utente loggato
         */
        if (Environment.UtenteLoggato != null){
            // With no logged-in user the fields keep their layout defaults; the Salva listener
            // tests the same condition again and shows an alert instead of saving.
            populateCampi();
        }

        /*
        Quando clicco logout
         */
        Logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doLogout gets the client id from the activity configuration and the refresh
                // token of the current auth state, both read at click time, and logOutKeyCloack
                // then runs on the same activity.
                Engine.doLogout(getActivity(),((ActivityMain) getActivity()).getmConfiguration().getClientId(), ((ActivityMain) getActivity()).getmStateManager().getCurrent().getRefreshToken());
                Engine.logOutKeyCloack((ActivityMain) getActivity());
            }
        });

        /*
        Quando clicco su Salva
         */
        Salva.setOnClickListener(v -> {
            /*
            Prima controllo che i campi siano validi
             */
            if (Environment.UtenteLoggato == null) {
                // The user check comes first because ModificaDatiUtente reads
                // UtenteLoggato.getMobile(); when checkFields is not empty it is run a second time
                // to build the alert text.
                Alert.PopUpComunicazione(getActivity(),"Impossibile completare la modifica dei dati","Utente non disponibile");
            }
            else if (checkFields().isEmpty()) {
                /*
                Se sono validi faccio partire la modifica dei dati utente
                 */
                ModificaDatiUtente();
            }
            else {
                /*
                Altrimenti visualizzo gli errori riscontrati
                 */
                Alert.PopUpComunicazione(getActivity(),"Impossibile completare la modifica dei dati",checkFields());
            }
        });

        return view;
    }

    /**
     * Collects every failed rule into one message and returns an empty string only when all rules
     * pass. Example: an empty name and an invalid fiscal code give "Inserire nome\nIl codice
     * fiscale deve essere valido". When the name is filled, the first error still carries its
     * leading newline, so the message starts with a line break.
     */
    public String checkFields(){
        String Return = "";
        /*
        Controllo che nome e cognome non siano vuoti
         */
        if (Nome.getText().toString().isEmpty()){
            Return = "Inserire nome";
        }

        if (Cognome.getText().toString().isEmpty()){
            Return = Return.concat("\nInserire cognome");
        }

        /*
        Uso il metodo per controllare che il codice fiscale sia valido
         */
        if (!Engine.codiceFiscaleValid(Cf.getText().toString())){
            // Whether the fiscal code is accepted is decided entirely by
            // Engine.codiceFiscaleValid; an empty field is reported only if that method rejects
            // it.
            Return += "\nIl codice fiscale deve essere valido";
        }

        // Terms (Privacy_4) and personal-data consent (Privacy_1) are mandatory; the marketing
        // switches Privacy_2 and Privacy_3 are optional and not checked here.
        if (!Privacy_4.isChecked()){
            Return = Return + "\nL'accettazione dei termini e condizioni d'uso è obbligatoria";
        }
        /*
        Controllo che la prima privacy sia accettata
         */
        if (!Privacy_1.isChecked()){
            Return = Return + "\nL'accettazione della privacy per i dati personali è obbligatoria";
        }

        return Return;
    }

    /**
     * Sends the whole form to update_user for the current UUID; the caller must ensure
     * UtenteLoggato is not null. personal_data and terms_and_conditions are sent as a fixed 1
     * because checkFields has already required both switches on. The marketing flags go as the
     * strings "1" or "0", while biometric and otp go as JSON booleans. The spinner shown here is
     * hidden again in both onSuccess and onError, so each path must keep that call.
     */
    public void ModificaDatiUtente(){
        /*
        Costruisco il json e lo compilo con i dati prelevati dai vari campi
         */
        JSONObject json = new JSONObject();
        // The switch states are copied here so that the success callback tags Pushwoosh with the
        // consent values that were actually sent.
        Bool_Privacy_2 = Privacy_2.isChecked();
        Bool_Privacy_3 = Privacy_3.isChecked();
        try {
            json.put("first_name", Nome.getText().toString());
            json.put("last_name", Cognome.getText().toString());
            json.put("mobile",Environment.UtenteLoggato.getMobile());
            json.put("personal_data", 1);
            json.put("terms_and_conditions",1);
            json.put("owner_products_marketing",(Bool_Privacy_2?"1":"0"));
            json.put("third_party_products_marketing",(Bool_Privacy_3?"1":"0"));
            json.put("fiscal_code",Cf.getText().toString());
            json.put("address",Indirizzo.getText().toString());
            json.put("city",Città.getText().toString());
            json.put("zip_code",Cap.getText().toString());
            json.put("province",Provincia.getText().toString());
            json.put("biometric",Login_Bio.isChecked());
            json.put("otp",Login_Otp.isChecked());

        } catch (JSONException e) {
            // A JSONException is only printed; the request below is still sent with whatever keys
            // were added before the failure.
            e.printStackTrace();
        }

        /*
        Faccio partire lo spinner
         */
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);

        /*
        Chiamata per aggiornare i dati utente
         */
        CallManager.updateUser(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                /*
                Nascondo lo spinner
                 */
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                try {
                    /*
                    Setto i tag di privacy
                     */
                    Engine.PW_setTagPrivacy();
                    JSONObject response = new JSONObject(result);

                    // City, CAP and province are read from the fields when the response arrives,
                    // not when the request was sent.
                    TagsBundle _tags = new TagsBundle.Builder().putBoolean("Privacy_Owner",Bool_Privacy_2).putBoolean("Privacy_ThirdParty",Bool_Privacy_3).putString("CITY_Registrazione",Città.getText().toString()).putString("CAP_Registrazione",Cap.getText().toString()).putString("PROVINCIA_Registrazione",Provincia.getText().toString()).build();
                    Pushwoosh.getInstance().setTags(_tags);

                    /*
                    Avvio un nuovo Intent
                     */
                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                    // A fresh ActivityMain is started to leave the profile form once the update
                    // has succeeded.
                    startActivity(intent);
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(String result) {
                /*
                In caso di errore nascondo lo spinner e visualizzo un alert
                 */
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(),result);
            }
        }, Engine.getContext(), json, Environment.API_Account + Environment.UUID + "/update_user");
    }

    /**
     * Copies the stored profile into the form; UtenteLoggato must not be null when this is called.
     */
    public void populateCampi(){
        /*
        Dall'oggetto UtenteLoggato che contiene tutte le informazioni dell'utente estraggo i vari campi
         */
        Nome.setText(Environment.UtenteLoggato.getNome());
        Cognome.setText(Environment.UtenteLoggato.getCognome());
        Cf.setText(Environment.UtenteLoggato.getFiscal_code());

        Indirizzo.setText(Environment.UtenteLoggato.getAddress());
        Provincia.setText(Environment.UtenteLoggato.getProvince());
        Città.setText(Environment.UtenteLoggato.getCity());
        Cap.setText(Environment.UtenteLoggato.getZip_code());

        // Each consent switch is turned on only when the stored value is exactly the string "1";
        // any other value, such as "0", leaves it off.
        Privacy_4.setChecked(Environment.UtenteLoggato.getTerms_and_conditions().equals("1"));
        Privacy_1.setChecked(Environment.UtenteLoggato.getId_personal_data().equals("1"));

        Login_Bio.setChecked(Environment.UtenteLoggato.getLogin_bio());
        Login_Otp.setChecked(Environment.UtenteLoggato.getLogin_otp());

    }

    /**
     * Colours the tail of two labels in color_arancio: the last 17 characters of the privacy_1
     * string and the last 26 of termini_condizioni. For a 120-character string the first span
     * covers 103 to 120. Each string must be at least as long as its offset, or setSpan throws
     * IndexOutOfBoundsException.
     */
    public void SpanColorText(){
        final SpannableString getHtml = new SpannableString(getResources().getString(R.string.privacy_1));
        ForegroundColorSpan Color = new ForegroundColorSpan(getResources().getColor(R.color.color_arancio));
        getHtml.setSpan(Color, getHtml.length() - 17, getHtml.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacy_1.setText(getHtml);

        final SpannableString getHtml2 = new SpannableString(getResources().getString(R.string.termini_condizioni));
        // The same ForegroundColorSpan object is attached to a second SpannableString; each
        // spannable keeps its own range for it.
        getHtml2.setSpan(Color, getHtml2.length() - 26, getHtml2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_termini_condizioni.setText(getHtml2);
    }

}
