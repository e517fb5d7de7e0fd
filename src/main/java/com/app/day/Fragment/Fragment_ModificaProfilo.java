/*
 * Profile editing screen with two tabs: personal data and consents on one, and password and
 * second-factor login options on the other. On creation it binds every widget and wires listeners
 * that copy each switch into a matching Bool_ field. It then calls getInfoUtente, which fetches
 * the user, stores it in Environment.UtenteLoggato and lets showDati fill the form and choose
 * which login rows to show. The profile button runs checkFields and then ModificaDatiUtente
 * against update_user. The security button compares the form with the stored user through
 * verifyModificaDatiUtente before ModificaDatiUtenteSecurity posts to update_security, so that
 * user must already be loaded.
 */
package com.app.day.Fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.ExpandableTextView;
import com.app.day.Beans.Utente;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both save requests finish in PopUP_Update. After a profile update it navigates back; after a
 * security update it logs the user out.
 */
public class Fragment_ModificaProfilo extends Fragment {
    View view;
    EditText Nome;
    EditText Cognome;
    EditText Email;
    EditText edt_Cellulare;
    EditText edtCodiceFiscale;
    EditText edtIndirizzo;
    EditText edtCitta;
    EditText edtProvincia;
    EditText edtCap;
    EditText oldpass;
    EditText new_pass;
    EditText new_pass_confirm;
    Switch Switch_Termini_Condizioni;
    TextView txt_termini_condizioni;
    TextView ShowPas_1;
    TextView ShowPas_2;
    TextView ShowPas_3;
    Switch Privacy_1;
    Switch Privacy_2;
    Switch Privacy_3;
    TextView ShowTerminiCondizioni;
    TextView Salva;
    TextView SalvaSicurezza;
    TextView deleteAccount;

    TextView tabProfilo;
    TextView tabSicurezza;

    TextView privacy_1;

    View itemView1;
    View itemView2;
    ScrollView Scroll_Profilo;
    ScrollView Scroll_Sicurezza;

    RelativeLayout rlOtp;
    RelativeLayout rlSms;
    RelativeLayout rlBiometric;

    Switch Login_Bio;
    Switch Login_Otp;
    Switch Login_Sms;

    TextView txt_login_bio;
    TextView txt_login_otp;
    TextView txt_login_sms;

    /**
     * These mirror the three consent switches through their change listeners, and
     * ModificaDatiUtente reads them to build the "1"/"0" consent values and the push tags.
     */
    boolean Bool_Privacy_1;
    boolean Bool_Privacy_2;
    boolean Bool_Privacy_3;

    /**
     * These mirror the biometric, OTP and SMS login switches. verifyModificaDatiUtente compares
     * them with the stored user, and ModificaDatiUtenteSecurity sends them.
     */
    boolean Bool_login_bio;
    boolean Bool_login_otp;
    boolean Bool_login_sms;

    /**
     * Each flag tracks whether its password field currently shows plain text, so one click handler
     * can toggle between showing and hiding.
     */
    boolean Password_Attuale_Visibile = false ;
    boolean Password_Nuova_Visibile = false;
    boolean Password_NuovaConfirm_Visibile = false;
    LinearLayout Ln_Item_Horizontal;

    /**
     * The tab labels that ClearTextTab recolours. The list is replaced in onCreateView, so tabs
     * from an earlier view are not kept when the view is rebuilt.
     */
    private ArrayList<TextView> ArrayTabTestuale = new ArrayList<TextView>();

    public Fragment_ModificaProfilo(){
        // Empty constructor required for fragment subclasses
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Widgets are bound first and the user fetch comes last, because showDati writes into
        // these fields. The navigation selection, action-bar title and analytics log need the
        // hosting activity to be an ActivityMain.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_modifica_profilo, container, false);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarWithText("Il mio profilo");
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_il_mio_profilo);

        Nome = (EditText)  view.findViewById(R.id.input_nome);
        Cognome = (EditText)  view.findViewById(R.id.input_cognome);
        Email = (EditText)  view.findViewById(R.id.input_email);
        oldpass = (EditText)  view.findViewById(R.id.input_oldpass);
        new_pass = (EditText)  view.findViewById(R.id.input_newpass);
        edt_Cellulare = view.findViewById(R.id.input_mobile);
        edtCodiceFiscale = view.findViewById(R.id.input_fiscalCode);
        edtIndirizzo = (EditText)  view.findViewById(R.id.input_indirizzo);
        edtCitta= view.findViewById(R.id.input_citta);
        edtProvincia= view.findViewById(R.id.input_provincia);
        edtCap = view.findViewById(R.id.input_cap);
        new_pass_confirm = (EditText)  view.findViewById(R.id.input_newpassconfirm);

        ShowPas_1 = (TextView) view.findViewById(R.id.showHideBtn2);
        ShowPas_2 = (TextView) view.findViewById(R.id.showHideBtn3);
        ShowPas_3 = (TextView) view.findViewById(R.id.showHideBtn4);

        Privacy_1 = (Switch) view.findViewById(R.id.privacy_1);
        Privacy_2 = (Switch) view.findViewById(R.id.privacy_2);
        Privacy_3 = (Switch) view.findViewById(R.id.privacy_3);

        Salva = (TextView) view.findViewById(R.id.textView3);
        SalvaSicurezza = (TextView) view.findViewById(R.id.textViewSicurezza);
        deleteAccount = (TextView) view.findViewById(R.id.textView3d);
        // The email is shown but cannot be edited; its text comes only from the logged-in user,
        // with spaces removed further down.
        Email.setFocusable(false);
        Email.setClickable(false);
        privacy_1 = (TextView) view.findViewById(R.id.text_1);
        txt_termini_condizioni  = (TextView) view.findViewById(R.id.text_termini_condizioni_profilo);
        Switch_Termini_Condizioni = (Switch) view.findViewById(R.id.switch_termini_condizioni_profilo);
        Scroll_Profilo = (ScrollView) view.findViewById(R.id.Scroll_Profilo);
        Scroll_Sicurezza = (ScrollView) view.findViewById(R.id.Scroll_Sicurezza);
        Ln_Item_Horizontal = (LinearLayout) view.findViewById(R.id.rl_horizontal);

        rlBiometric = (RelativeLayout) view.findViewById(R.id.rlBiometric);
        rlOtp = (RelativeLayout) view.findViewById(R.id.rlOtp);
        rlSms = (RelativeLayout)  view.findViewById(R.id.rlSms);

        // A new list on each view creation keeps only the two tabs of the current layout.
        ArrayTabTestuale = new ArrayList<TextView>();
        tabProfilo = (TextView) view.findViewById(R.id.tab_profilo);
        tabSicurezza = (TextView) view.findViewById(R.id.tab_sicurezza);

        itemView1 = (View) view.findViewById(R.id.item_view_1);
        itemView2 = (View) view.findViewById(R.id.item_view_2);

        ArrayTabTestuale.add(tabProfilo);
        ArrayTabTestuale.add(tabSicurezza);

        // Initial state matches a click on the profile tab: orange label and underline, profile
        // scroll shown and security scroll hidden.
        tabProfilo.setTextColor(getResources().getColor(R.color.color_arancio));
        itemView1.setBackgroundColor(getActivity().getResources().getColor(R.color.color_arancio));
        itemView2.setBackgroundColor(getActivity().getResources().getColor(R.color.color_bianco));

        Scroll_Profilo.setVisibility(View.VISIBLE);
        Scroll_Sicurezza.setVisibility(View.GONE);

        // Each tab handler sets both tabs' label and underline colours and swaps which of the two
        // scroll views is visible, so exactly one section is on screen.
        tabProfilo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabProfilo.setTextColor(getResources().getColor(R.color.color_arancio));
                itemView1.setBackgroundColor(getActivity().getResources().getColor(R.color.color_arancio));
                tabSicurezza.setTextColor(getResources().getColor(R.color.color_grigioday_scuro));
                itemView2.setBackgroundColor(getActivity().getResources().getColor(R.color.color_bianco));

                Scroll_Profilo.setVisibility(View.VISIBLE);
                Scroll_Sicurezza.setVisibility(View.GONE);

            }
        });

        tabSicurezza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabSicurezza.setTextColor(getResources().getColor(R.color.color_arancio));
                itemView2.setBackgroundColor(getActivity().getResources().getColor(R.color.color_arancio));
                tabProfilo.setTextColor(getResources().getColor(R.color.color_grigioday_scuro));
                itemView1.setBackgroundColor(getActivity().getResources().getColor(R.color.color_bianco));

                Scroll_Profilo.setVisibility(View.GONE);
                Scroll_Sicurezza.setVisibility(View.VISIBLE);

            }
        });

        ExpandableTextView e3_tv_2 = view.findViewById(R.id.text_2);
        ExpandableTextView e3_tv_3 = view.findViewById(R.id.text_3);
        e3_tv_2.setText(getResources().getString(R.string.privacy_2));
        e3_tv_3.setText(getResources().getString(R.string.privacy_3));
        // Runs after privacy_1 and txt_termini_condizioni are bound, because it writes coloured
        // text into both.
        SpanColorText();


        // Stays empty when no user is logged in yet. getEmail may still return null, which is why
        // the check further down tests for null before using it.
        String Email_Prova = "";
        if(Environment.UtenteLoggato != null)
            Email_Prova = Environment.UtenteLoggato.getEmail();


        // The login flags start false until showDati loads the real values from the fetched user.
        Bool_login_bio = false;
        Bool_login_otp = false;
        Bool_login_sms = false;

        Login_Bio= (Switch) view.findViewById(R.id.switch_login_bio_upd);
        Login_Otp= (Switch) view.findViewById(R.id.switch_login_otp_upd);
        Login_Sms= (Switch) view.findViewById(R.id.switch_login_sms_upd);

        txt_login_bio = (TextView) view.findViewById(R.id.text_login_bio_upd);
        txt_login_otp = (TextView) view.findViewById(R.id.text_login_opt_upd);
        txt_login_sms = (TextView) view.findViewById(R.id.text_login_sms_upd);

        txt_login_bio.setText("Accesso con riconoscimento biometrico");
        txt_login_otp.setText("Accesso con Codice OTP (One Time Password da Google Authenticator)");
        txt_login_sms.setText("Accesso con Codice Sms");

        // HideReturnsTransformationMethod shows the characters and PasswordTransformationMethod
        // masks them, while the label switches between "nascondi" and "mostra". The three handlers
        // are identical except for the field and flag they use.
        ShowPas_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if(!Password_Attuale_Visibile) {
                        oldpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        Password_Attuale_Visibile = true;
                        ShowPas_1.setText("nascondi");
                    }else{
                        Password_Attuale_Visibile=false;
                        oldpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        ShowPas_1.setText("mostra");
                    }
                }
            });


        ShowPas_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Password_Nuova_Visibile) {
                    new_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Password_Nuova_Visibile = true ;
                    ShowPas_2.setText("nascondi");
                }else{
                    Password_Nuova_Visibile=false;
                    new_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ShowPas_2.setText("mostra");
                }
            }
        });

        ShowPas_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Password_NuovaConfirm_Visibile){
                    new_pass_confirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Password_NuovaConfirm_Visibile = true;
                    ShowPas_3.setText("nascondi");
                }else{
                    Password_NuovaConfirm_Visibile=false;
                    new_pass_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ShowPas_3.setText("mostra");
                }

            }
        });

        // The first consent switch is hidden, and showDati forces Bool_Privacy_1 to true, so once
        // data is loaded personal_data is always sent as "1".
        Privacy_1.setVisibility(View.GONE);

            Privacy_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        Bool_Privacy_1 = true;
                    } else {
                        Bool_Privacy_1 = false;
                    }
                }
            });

        // The terms switch is hidden, and ModificaDatiUtente always sends terms_and_conditions as
        // 1 whatever its state.
        Switch_Termini_Condizioni.setVisibility(View.GONE);
            Privacy_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        Bool_Privacy_2 = true;
                    } else {
                        Bool_Privacy_2 = false;
                    }
                }
            });

         Privacy_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(b){
                            Bool_Privacy_3  = true;
                        }else{
                            Bool_Privacy_3 = false;
                        }
                    }
         });


        privacy_1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Opens the privacy PDF through a chooser. FLAG_ACTIVITY_NO_HISTORY keeps the
                // viewer out of the back stack, and if no activity can take the intent the
                // exception is swallowed and nothing happens.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(Environment.API_PDF_Privacy), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Intent intent2 = Intent.createChooser(intent, "Open File");
                try {
                    startActivity(intent2);
                } catch (ActivityNotFoundException e) {

                    return;
                }
            }
        });

        // The login switch listeners only update their flags. Nothing is sent until the security
        // save button is pressed.
        Login_Otp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    Bool_login_otp  = true;
                }else{
                    Bool_login_otp = false;
                }
            }
        });

        Login_Bio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    Bool_login_bio  = true;
                }else{
                    Bool_login_bio = false;
                }
            }
        });

        Login_Sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    Bool_login_sms  = true;
                }else{
                    Bool_login_sms = false;
                }
            }
        });

            // Same PDF-opening flow as the privacy text, but for the terms and conditions
            // document.
            txt_termini_condizioni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(Environment.API_PDF_TerminiCondizioni), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    Intent intent2 = Intent.createChooser(intent, "Open File");
                    try {
                        startActivity(intent2);
                    } catch (ActivityNotFoundException e) {

                        return;
                    }
                }
            });

        if(Email_Prova != null){
            Email_Prova = Email_Prova.replace(" ","");
            Email.setText(Email_Prova);
        }

        Salva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty string from checkFields means every rule passed. On failure checkFields
                // is run a second time to build the same message for the dialog.
                if(checkFields().isEmpty()) {
                    ModificaDatiUtente();
                } else {
                    Alert.PopUP_Errore(getActivity(),checkFields());
                }
            }
        });

        SalvaSicurezza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are three paths. With no old and no new password, only second-factor
                // changes can be sent. A new password without the old one is rejected. With an old
                // password, the new password and its confirmation must match and pass
                // isPasswordValid. Example: old "x", new and confirmation both empty: they match,
                // but isPasswordValid fails on the empty text and the pass_valida error is shown.
                if(oldpass.getText().toString().isEmpty()){
                    if(new_pass.getText().toString().isEmpty()){
                        try {
                            // With the new password empty, index 0 is false here, so only a
                            // changed OTP, biometric or SMS flag lets the request go out, and it
                            // is sent without password fields.
                            Boolean[] returnedValues = verifyModificaDatiUtente();
                            if(returnedValues[0]==false && returnedValues[1]==false && returnedValues[2]==false && returnedValues[3] == false ){
                                Alert.PopUP_Errore(getActivity(),"Non sono state effettuate variazioni nella sezione sicurezza");
                            }else{
                                ModificaDatiUtenteSecurity(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Alert.PopUP_Errore(getActivity(),"Inserire prima la vecchia password");

                    }
                }else{
                    // Spaces are ignored in the comparison, so "Ab1! xyz9" and "Ab1!xyz9" count as
                    // equal. The same stripping is applied when the values are sent.
                    if(new_pass.getText().toString().replace(" ","").equals(new_pass_confirm.getText().toString().replace(" ","")) )
                    {
                     boolean isValid=isPasswordValid();
                     if(isValid) {
                         try {
                             Boolean[] returnedValues = verifyModificaDatiUtente();
                             // Index 0 is true here whenever the new password is non-empty and
                             // matches its confirmation, so the password fields are included in
                             // the request.
                             boolean newPassword = returnedValues[0];
                             if(returnedValues[0]==false && returnedValues[1]==false && returnedValues[2]==false && returnedValues[3] == false ){
                                 Alert.PopUP_Errore(getActivity(),"Non sono state effettuate variazioni nella sezione sicurezza");
                             }else{
                                 ModificaDatiUtenteSecurity(newPassword);
                             }
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                     }else {
                         Alert.PopUP_Errore(getActivity(), getResources().getString(R.string.pass_valida));
                     }
                    }else{
                        Alert.PopUP_Errore(getActivity(),"Le password non coincidono");

                    }
                }


            }
        });

        // Replaces the content frame with the account deletion screen and adds the transaction to
        // the back stack, so Back returns to this screen.
        deleteAccount.setOnClickListener(view -> {
            Fragment mClass = new Fragment_CancellaAccount();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frameContent, mClass);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        // The fetch is asynchronous. The form stays empty until its callback runs showDati, and
        // the security button reads the user that the fetch stores.
        getInfoUtente();
        return view;
    }

    /**
     * Does nothing when no user is stored. Otherwise it copies the user into the form, sets the
     * consent and login switches, and shows each second-factor row only when Environment.Sms or
     * Environment.Security enables it.
     */
    public void showDati() {
        if (Environment.UtenteLoggato == null) {
            return;
        }
        Nome.setText(Environment.UtenteLoggato.getNome());
        Cognome.setText(Environment.UtenteLoggato.getCognome());
        edt_Cellulare.setText(Environment.UtenteLoggato.getMobile());
        edt_Cellulare.setVisibility(View.GONE);

        edtCodiceFiscale.setText(Environment.UtenteLoggato.getFiscal_code());
        edtIndirizzo.setText(Environment.UtenteLoggato.getAddress());
        edtProvincia.setText(Environment.UtenteLoggato.getProvince());
        edtCitta.setText(Environment.UtenteLoggato.getCity());
        edtCap.setText(Environment.UtenteLoggato.getZip_code());

        // Only the string "1" counts as consent for the two marketing fields. Setting the switches
        // fires their listeners, which write the same values back to the Bool_ fields.
        Bool_Privacy_1=true;
        Bool_Privacy_2 =Environment.UtenteLoggato.getId_owner_products_marketing().equals("1") ? true : false;
        Bool_Privacy_3 =Environment.UtenteLoggato.getId_third_party_products_marketing().equals("1") ? true : false;

        Privacy_1.setChecked(Bool_Privacy_1);
        Privacy_2.setChecked(Bool_Privacy_2);
        Privacy_3.setChecked(Bool_Privacy_3);

            // A null or unrecognised Environment.Sms value, such as "yes", hides the SMS row. Only
            // "true" in any letter case shows it.
            String s_sms ="";
            if(Environment.Sms != null)
                s_sms = Environment.Sms;

            Boolean sms_bool = false;
            switch (s_sms.toLowerCase()){
                case "true":
                    sms_bool = true;
                    break;
                case "false":
                    sms_bool = false;
                    break;
                default:
                    sms_bool = false;
                    break;
            }

            // Mapping from Environment.Security, ignoring case: "true" enables both rows,
            // "biometric" only the biometric row, "otp" only the OTP row, and anything else,
            // including null, enables neither.
            String s_security ="";
            if(Environment.Security != null)
                s_security = Environment.Security;

            Boolean bio_bool = false;
            Boolean otp_bool = false;
            switch (s_security.toLowerCase()){
                case "true":
                    bio_bool = true;
                    otp_bool = true;
                    break;
                case "false":
                    bio_bool = false;
                    otp_bool = false;
                    break;
                case "biometric":
                    bio_bool = true;
                    otp_bool = false;
                    break;
                case "otp":
                    bio_bool = false;
                    otp_bool = true;
                    break;
                default:
                    bio_bool = false;
                    otp_bool = false;
                    break;
            }

            // The biometric row also needs the device check to pass, so Security "biometric" on a
            // phone with no enrolled fingerprint still hides it.
            if(bio_bool){
                if(verificaDispositivoBiometrico()){
                    rlBiometric.setVisibility(View.VISIBLE);
                }else {
                    rlBiometric.setVisibility(View.GONE);
                }
            }else{
                rlBiometric.setVisibility(View.GONE);
            }

            if(otp_bool){
                rlOtp.setVisibility(View.VISIBLE);
            }else {
                rlOtp.setVisibility(View.GONE);
            }

            if(sms_bool){
                rlSms.setVisibility(View.VISIBLE);
            }else {
                rlSms.setVisibility(View.GONE);
            }

            // The switches are loaded after their rows' visibility is set. A hidden row can still
            // hold a checked switch whose flag is sent with security updates.
            Bool_login_bio = Environment.UtenteLoggato.getLogin_bio();
            Bool_login_otp = Environment.UtenteLoggato.getLogin_otp();
            Bool_login_sms = Environment.UtenteLoggato.getLogin_sms();

            Login_Bio.setChecked(Bool_login_bio);
            Login_Otp.setChecked(Bool_login_otp);
            Login_Sms.setChecked(Bool_login_sms);
    }

    /**
     * Returns true only for BIOMETRIC_SUCCESS. Every other result from canAuthenticate, including
     * codes not listed in the switch, leaves the default false.
     */
    private Boolean verificaDispositivoBiometrico(){
        Boolean isActive = false;
        BiometricManager biometricManager = BiometricManager.from(Engine.getContext());
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                isActive = true;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                isActive = false;
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                isActive = false;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                isActive = false;
                break;
        }
        return isActive;
    }

    /**
     * Colours the whole text of both links orange by spanning from index 0 to the string length.
     * One span object is applied to both strings.
     */
    public void SpanColorText(){

        SpannableString s = new SpannableString(getResources().getString(R.string.privacy_1_mod));
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(getResources().getColor(R.color.color_arancio));
        s.setSpan(fcsRed, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacy_1.setText(s);

        SpannableString s1 = new SpannableString(getResources().getString(R.string.termini_condizioni_mod));
        s1.setSpan(fcsRed, 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_termini_condizioni.setText(s1);
    }

    /**
     * Builds the update_user body from the form. Consents are sent as "1"/"0" strings and
     * terms_and_conditions is fixed at 1; a JSON error is only logged, and the request is still
     * sent with whatever fields were added.
     */
    public void ModificaDatiUtente() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("first_name", Nome.getText().toString());
            jsonObject.put("last_name", Cognome.getText().toString());
            jsonObject.put("personal_data", Bool_Privacy_1 ? "1" : "0");
            jsonObject.put("terms_and_conditions", 1);
            jsonObject.put("owner_products_marketing", Bool_Privacy_2 ? "1" : "0");
            jsonObject.put("third_party_products_marketing", Bool_Privacy_3 ? "1" : "0");
            jsonObject.put("fiscal_code", edtCodiceFiscale.getText().toString());
            jsonObject.put("address", edtIndirizzo.getText().toString());
            jsonObject.put("city", edtCitta.getText().toString());
            jsonObject.put("zip_code", edtCap.getText().toString());
            jsonObject.put("province", edtProvincia.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The activity is captured before the request, so the callbacks can hide the spinner
        // without calling getActivity again.
        final ActivityMain main = (ActivityMain) getActivity();
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
        CallManager.updateUser(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                main.getSpinner().setVisibility(View.GONE);
                try {
                    Engine.PW_setTagPrivacy();

                    // The server's description is shown through PopUP_Update with logout false,
                    // whose button sends the user back. The popup is skipped if the fragment is
                    // already detached.
                    JSONObject res = new JSONObject(result);
                    if (getActivity() != null)
                        PopUP_Update(getActivity(),res.optString("description"), false);

                    // The push tags are built from the form as it is when the response arrives,
                    // not as it was when the request was sent.
                    TagsBundle tagsPrivacy = new TagsBundle.Builder()
                            .putBoolean("Privacy_Owner", Bool_Privacy_2)
                            .putBoolean("Privacy_ThirdParty", Bool_Privacy_3)
                            .putString("CITY_Registrazione", edtCitta.getText().toString())
                            .putString("CAP_Registrazione",  edtCap.getText().toString())
                            .putString("PROVINCIA_Registrazione",  edtProvincia.getText().toString())
                            .build();
                    Pushwoosh.getInstance().setTags(tagsPrivacy);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String exception) {
                main.getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), exception);
            }
        }, Engine.getContext(), jsonObject, Environment.API_Account + Environment.UUID + "/update_user");
    }

    /**
     * Returns four flags in this order: password change, OTP changed, biometric changed, SMS
     * changed. Example: new password empty, stored login_otp false and OTP switch on gives [false,
     * true, false, false]. It reads Environment.UtenteLoggato directly, so the user must already
     * be loaded.
     */
    public Boolean[] verifyModificaDatiUtente() {
        Boolean bool_cambia_valore = false;
        Boolean returnedArray[] = new Boolean[4];
        // The && is evaluated before the ternary, so the result is true only when the
        // space-stripped new password equals its confirmation and the new field is not empty.
        bool_cambia_valore = new_pass.getText().toString().replace(" ", "").equals(new_pass_confirm.getText().toString().replace(" ", "")) && !new_pass.getText().toString().isEmpty() ? true : false;
        Boolean bool_senza_password_bio = Environment.UtenteLoggato.login_bio !=Bool_login_bio ? true : false;
        Boolean bool_senza_password_otp = Environment.UtenteLoggato.login_otp !=Bool_login_otp ? true : false;
        Boolean bool_senza_password_sms = Environment.UtenteLoggato.login_sms !=Bool_login_sms ? true : false;
        returnedArray[0]= bool_cambia_valore;
        returnedArray[1]= bool_senza_password_otp;
        returnedArray[2]= bool_senza_password_bio;
        returnedArray[3]= bool_senza_password_sms;
        return returnedArray;
    }

    /**
     * The password, confirmation and old password are added only when ChangePassword is true, each
     * with spaces removed. The three login flags are always sent, and a security-change push event
     * with the same flags is recorded before the request.
     */
    public void ModificaDatiUtenteSecurity(boolean ChangePassword) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if(ChangePassword==true) {
            jsonObject.put("password", new_pass.getText().toString().replace(" ", ""));
            jsonObject.put("password_confirmation", new_pass_confirm.getText().toString().replace(" ", ""));
            jsonObject.put("old_password", oldpass.getText().toString().replace(" ", ""));
        };
        try {
            jsonObject.put("biometric", Bool_login_bio);
            jsonObject.put("otp", Bool_login_otp);
            jsonObject.put("sms", Bool_login_sms);

            TagsBundle Event_password = new TagsBundle.Builder()
                    .putBoolean("biometrico", Bool_login_bio)
                    .putBoolean("otp", Bool_login_otp)
                    .putBoolean("sms", Bool_login_sms)
                    .build();
            Engine.PW_setEvent(Environment.PW_Event_ChangeSecurity,Event_password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ActivityMain main = (ActivityMain) getActivity();
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
        // Success shows PopUP_Update with logout true, so after any security update its button
        // ends the session.
        CallManager.updateUser(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                main.getSpinner().setVisibility(View.GONE);
                try {
                    Engine.PW_setTagPrivacy();

                    JSONObject res = new JSONObject(result);
                    if (getActivity() != null)
                        PopUP_Update(getActivity(),res.optString("description"), true);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String exception) {
                main.getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), exception);
            }
        }, Engine.getContext(), jsonObject, Environment.API_Account + Environment.UUID + "/update_security");
    }

    /**
     * The request carries a Bearer token header built from Environment.Token. Spinner calls are
     * wrapped in NullPointerException catches because getActivity may be null when the fragment is
     * detached.
     */
    public void getInfoUtente() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Authorization", "Bearer " + Environment.Token);

        try {
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        CallManager.getInfoUtente(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject res = new JSONObject(result);
                    // Replaces the shared user with the freshly parsed one before showDati reads
                    // it. A parse failure leaves the previous user and form untouched.
                    Environment.UtenteLoggato = new Utente(res);
                    showDati();

                    Engine.PW_setTagPrivacy(); // imposto i tag su pushwoosh
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String exception) {
                try {
                    ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // On error the form is filled from whatever user is already stored, or left empty
                // if there is none.
                showDati();
            }
        }, Engine.getContext() ,map, Environment.API_Account + "/" + Environment.UUID + "/user_data");
    }

    /**
     * Spaces are removed and an empty result is rejected. The pattern then needs a lowercase
     * letter, an uppercase letter, a digit and a non-word character, with at least 8 non-space
     * characters. Because it is anchored, find acts as a full match. Example: "Abcdef1!" passes
     * and "abcdef1!" fails for lack of an uppercase letter.
     */
    public boolean isPasswordValid() {
        String _pass = new_pass.getText().toString().replace(" ", "");
        if (_pass.isEmpty()) {
            return false;
        }
        Pattern patternSiPuo =
                Pattern.compile("^(?=.*[a-z].*)(?=.*[A-Z].*)(?=.*\\d.*)(?=.*\\W.*)[a-zA-Z0-9\\S]{8,}$");

        return patternSiPuo.matcher(_pass).find();
    }

    /**
     * Collects every failing rule into one newline-separated message rather than stopping at the
     * first. Example: empty name and surname give "Inserire nome\nInserire cognome". If only the
     * surname is missing, the message starts with a newline.
     */
    public String checkFields(){
        String errore = "";
        if (Nome.getText().toString().isEmpty())
            errore = "Inserire nome";

        if (Cognome.getText().toString().isEmpty())
            errore += "\nInserire cognome";

        // The fiscal code is checked whatever its content, so an empty field passes or fails
        // according to Engine.codiceFiscaleValid.
        boolean isFiscalCodeOk = Engine.codiceFiscaleValid(edtCodiceFiscale.getText().toString());
        if (!isFiscalCodeOk) {
            errore += "\nIl codice fiscale deve essere valido";
        }

        // Province and postcode may be left empty. Otherwise only their length is checked, 2 and 5
        // characters, so "2010" fails and "ABCDE" passes as a postcode.
        if (!edtProvincia.getText().toString().isEmpty() && edtProvincia.getText().toString().length() != 2)
            errore += "\nInserire una provincia in sigla (2 lettere) oppure lasciare vuoto il campo";

        if (!edtCap.getText().toString().isEmpty() && edtCap.getText().toString().length() != 5)
            errore += "\nInserire un CAP valida oppure lasciare vuoto il campo";

        return errore;
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the Chiudi button. With logout true
     * it logs out using the activity's client id and current refresh token, then runs the second
     * logout helper; with false it triggers the activity's back navigation.
     */
    public void PopUP_Update(Activity context, String textContent, Boolean logout) {
        MaterialDialog dialog;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(textContent)
                .cancelable(false)
                .positiveText("Chiudi")
                .onPositive((dialog1, which) -> {
                    dialog1.dismiss();
                    if(logout){
                        Engine.doLogout(getActivity(), ((ActivityMain)getActivity()).getmConfiguration().getClientId(),  ((ActivityMain)getActivity()).getmStateManager().getCurrent().getRefreshToken());
                        Engine.logOutKeyCloack((ActivityMain)getActivity());
                    }else{
                        getActivity().onBackPressed();
                    }

                });
        dialog = builder.build();
        dialog.show();
    }

    /**
     * Greys every registered tab and then turns orange the one whose text equals strTitolo.
     * getResources throws IllegalStateException when the fragment is not attached, and that is
     * caught and logged.
     */
    public void ClearTextTab(String strTitolo){
        try{
            for (TextView tv : ArrayTabTestuale){
                tv.setTextColor(getResources().getColor(R.color.color_grigioday_scuro));
                if(tv.getText().equals(strTitolo)){
                    tv.setTextColor(getResources().getColor(R.color.color_arancio));
                }
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }
 }
