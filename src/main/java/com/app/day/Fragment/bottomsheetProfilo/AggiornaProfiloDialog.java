/*
 * Shows a bottom sheet where the logged-in user edits fiscal code, address, city, province and
 * postal code, pre-filled from Environment.UtenteLoggato. The confirm button runs checkField and
 * either shows its joined error text or calls ModificaDatiUtente, which posts a JSON body through
 * CallManager.updateUser. Only after a successful reply, and after the user closes the resulting
 * popup, are the new values written back into UtenteLoggato, sent as Pushwoosh tags and the sheet
 * dismissed. On a failed request the error is shown and the sheet stays open for another try.
 */
package com.app.day.Fragment.bottomsheetProfilo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.day.Activity.BaseActivity;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AggiornaProfiloDialog extends BottomSheetDialogFragment {

    EditText edtCodiceFiscale;
    EditText edtIndirizzo;
    EditText edtCitta;
    EditText edtProvincia;
    EditText edtCap;

    TextView btConferma;
    RelativeLayout Spinner;
    /**
     * Optional and may stay null; it is forwarded from onDismiss after the fragment's own dismiss
     * handling has run.
     */
    DialogInterface.OnDismissListener onDismissListener;

    public static AggiornaProfiloDialog newInstance() {
        return new AggiornaProfiloDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The null check lets callers open the sheet without ever calling setOnDismissListener.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // design_bottom_sheet is the Material library's container that holds this fragment's view
        // inside the dialog, so its height sets the height of the whole sheet.
        View bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);
        // Fixes the sheet at 80% of the screen height; for example, a 2000 px tall display gives
        // 1600 px, and the int cast drops any fraction.
        bottomSheetInternal.getLayoutParams().height = (int) (getResources().getDisplayMetrics().heightPixels * 0.8);
        // Changing the layout params alone does not redraw the view; requestLayout makes the new
        // height take effect.
        bottomSheetInternal.requestLayout();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.app.day.R.layout.dialog_bottomsheet_profilo, container, false);

        edtCodiceFiscale = view.findViewById(com.app.day.R.id.input_cf);
        edtIndirizzo = view.findViewById(com.app.day.R.id.input_indirizzo);
        edtCitta = view.findViewById(com.app.day.R.id.input_citta);
        edtProvincia = view.findViewById(com.app.day.R.id.input_provicia);
        edtCap = view.findViewById(com.app.day.R.id.input_cap);
        btConferma = view.findViewById(com.app.day.R.id.textView121);
        Spinner = view.findViewById(com.app.day.R.id.spinner);

        // Each field starts from the stored user value, with null replaced by an empty string.
        edtCodiceFiscale.setText(Environment.UtenteLoggato.getFiscal_code() != null ? Environment.UtenteLoggato.getFiscal_code(): "");
        edtIndirizzo.setText(Environment.UtenteLoggato.getAddress() != null ? Environment.UtenteLoggato.getAddress(): "");
        edtProvincia.setText(Environment.UtenteLoggato.getProvince() != null ? Environment.UtenteLoggato.getProvince() : "");
        edtCitta.setText(Environment.UtenteLoggato.getCity() != null ? Environment.UtenteLoggato.getCity() : "");
        edtCap.setText(Environment.UtenteLoggato.getZip_code() != null ? Environment.UtenteLoggato.getZip_code() : "");


        btConferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty result means at least one check failed, so the request is not sent.
                if(!checkField().isEmpty())
                {
                    Alert.PopUP_Errore(getActivity(), checkField());
                }else
                {
                    ModificaDatiUtente();
                }
            }
        });

        return view;
    }

    /**
     * Builds one message string from every failed check; an empty string means all fields passed.
     * Missing-field checks run first and each adds its line plus a newline; the two length checks
     * then prepend a newline. For example, an empty CAP and the province "MIL" give "Cap
     * mancante\n" followed by "\nInserire una provincia...".
     */
    public String checkField(){
        String ErrorValidation = "";

        if(!Engine.codiceFiscaleValid(edtCodiceFiscale.getText().toString())){
            ErrorValidation += "Il Codice fiscale non è valido" + "\n";
        }

        if(edtIndirizzo.getText().toString().isEmpty()){
            ErrorValidation += "Indirizzo mancante" + "\n";
        }

        if(edtProvincia.getText().toString().isEmpty()){
            ErrorValidation += "Provincia mancante" + "\n";
        }
        if(edtCitta.getText().toString().isEmpty()){
            ErrorValidation += "Città mancante" + "\n";
        }
        if(edtCap.getText().toString().isEmpty()){
            ErrorValidation += "Cap mancante" + "\n";
        }

        // Only a non-empty value is length-checked, and only the character count is tested: "MI"
        // passes, "MIL" adds the message.
        if(!edtProvincia.getText().toString().isEmpty() && edtProvincia.getText().toString().length()!=2){
            ErrorValidation += "\nInserire una provincia in sigla (2 lettere) oppure lasciare vuoto il campo";
        }

        // Same rule for the CAP, with an exact length of 5: "20100" passes and "2010" adds the
        // message.
        if(!edtCap.getText().toString().isEmpty() && edtCap.getText().toString().length()!=5){
            ErrorValidation += "\nInserire un CAP valida oppure lasciare vuoto il campo";
        }


        return ErrorValidation;
    }


    public void ModificaDatiUtente(){

        // The body resends the current name, mobile and both marketing values from UtenteLoggato
        // unchanged, together with the five edited fields. personal_data is sent as the string "1"
        // and terms_and_conditions as the integer 1.
        JSONObject singupData = new JSONObject();
        try {
            singupData.put("first_name", Environment.UtenteLoggato.getNome());
            singupData.put("last_name", Environment.UtenteLoggato.getCognome());
            singupData.put("mobile", Environment.UtenteLoggato.getMobile());
            singupData.put("personal_data", "1");
            singupData.put("terms_and_conditions", 1);
            singupData.put("owner_products_marketing", Environment.UtenteLoggato.getId_owner_products_marketing());
            singupData.put("third_party_products_marketing", Environment.UtenteLoggato.getId_third_party_products_marketing());
            singupData.put("fiscal_code", edtCodiceFiscale.getText().toString());
            singupData.put("address", edtIndirizzo.getText().toString());
            singupData.put("city", edtCitta.getText().toString());
            singupData.put("zip_code", edtCap.getText().toString());
            singupData.put("province", edtProvincia.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The spinner is shown before the request and hidden again in both the success and the
        // error callback.
        Spinner.setVisibility(View.VISIBLE);
        // The target URL is Environment.API_Account, then Environment.UUID, then "/update_user".
        CallManager.updateUser(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                Spinner.setVisibility(View.GONE);

                JSONObject response = null;
                try {
                    // The server's "description" is shown in a popup with a "Chiudi" button;
                    // optString yields an empty string if the key is absent.
                    response = new JSONObject(result);
                    Alert.PopUpCallBack(getActivity(), response.optString("description"), "Chiudi", null, new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // The local user is updated only here, from the field text at the
                            // moment the popup is closed, so UtenteLoggato changes only after a
                            // confirmed success.
                            Environment.UtenteLoggato.setFiscal_code(edtCodiceFiscale.getText().toString());
                            Environment.UtenteLoggato.setAddress(edtIndirizzo.getText().toString());
                            Environment.UtenteLoggato.setCity(edtCitta.getText().toString());
                            Environment.UtenteLoggato.setZip_code(edtCap.getText().toString());
                            Environment.UtenteLoggato.setProvince(edtProvincia.getText().toString());

                            // The city is written under two tags, CITY_Registrazione and
                            // City_Actual, alongside the CAP and the province.
                            TagsBundle tags = new TagsBundle.Builder()
                                    .putString("CAP_Registrazione", edtCap.getText().toString())
                                    .putString("CITY_Registrazione", edtCitta.getText().toString())
                                    .putString("City_Actual", edtCitta.getText().toString())
                                    .putString("PROVINCIA_Registrazione", edtProvincia.getText().toString())
                                    .build();

                            Pushwoosh.getInstance().setTags(tags);
                            // Closing the sheet also triggers onDismiss, which passes the event to
                            // any listener the caller registered.
                            dismiss();

                        }

                        @Override
                        public void onError(String result) {

                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) {
                // The raw error result is shown as given, and the entered values are kept so the
                // user can retry.
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), singupData, Environment.API_Account + Environment.UUID + "/update_user");
    }
}
