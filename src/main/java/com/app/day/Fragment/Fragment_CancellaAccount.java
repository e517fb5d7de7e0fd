/*
 * Builds the account-deletion screen and runs the deletion request. onCreateView inflates the
 * layout, updates the host ActivityMain (navigation item, title, analytics log), colours the two
 * link texts and wires three clicks: the terms text opens a PDF through a chooser, the info text
 * opens an email chooser, and the confirm button opens a dialog. Choosing CONFERMO in
 * PopUpConfermaCancellazione calls UnsubscribeAccount. That method posts the UUID and the
 * logged-in user's email through CallManager; on success it clears the saved login preferences and
 * logs out, and on error it shows the server text in a popup.
 */
package com.app.day.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_CancellaAccount extends Fragment {

    TextView ShowPas_1, privacy_1,
            ShowPas_2, ShowPas_3,
            ShowTerminiCondizioni,
            txt_termini_condizioni,
            txt_info,
            deleteAccount,
            Conferma;

    View view;

    Switch Privacy_1, Privacy_2, Privacy_3, Switch_Termini_Condizioni;

    /**
     * Set to true by the CONFERMO button and to false by the ANNULLA button of the confirmation
     * dialog.
     */
    boolean confermaDelete = false;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through Engine's shared inflater, not the one passed in; the casts below
        // require the host activity to be an ActivityMain, otherwise they throw
        // ClassCastException.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_cancella_account, container, false);
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Cancellami");
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_il_mio_profilo);

        ShowPas_1 = view.findViewById(R.id.showHideBtn2);
        ShowPas_2 = view.findViewById(R.id.showHideBtn3);
        ShowPas_3 = view.findViewById(R.id.showHideBtn4);

        Privacy_1 = view.findViewById(R.id.privacy_1);
        Privacy_2 = view.findViewById(R.id.privacy_2);
        Privacy_3 = view.findViewById(R.id.privacy_3);

        Conferma = view.findViewById(R.id.textView3);

        privacy_1 = view.findViewById(R.id.text_1);
        txt_termini_condizioni = view.findViewById(R.id.text_termini_condizioni_profilo);
        txt_info = view.findViewById(R.id.text_info);

        Switch_Termini_Condizioni = view.findViewById(R.id.switch_termini_condizioni_profilo);

        ExpandableTextView txt_2 = view.findViewById(R.id.text_2);
        ExpandableTextView txt_3 = view.findViewById(R.id.text_3);

        // Must run after txt_termini_condizioni and txt_info are looked up, because SpanColorText
        // sets their text and would hit null fields if called earlier.
        SpanColorText();

        Switch_Termini_Condizioni.setVisibility(View.GONE);

        txt_termini_condizioni.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(Environment.API_PDF_Privacy), "application/pdf");
                // FLAG_ACTIVITY_NO_HISTORY keeps the PDF viewer off the back stack once the user
                // leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                Intent intent2 = Intent.createChooser(intent, "Open File");

                try {

                    // ActivityNotFoundException is caught, so on a device with no app that can
                    // show the PDF the tap does nothing instead of crashing.
                    startActivity(intent2);

                } catch (ActivityNotFoundException e) {

                }
            }
        });

        txt_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "privacy@company.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");

                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                intent.setType("message/rfc822");

                startActivity(Intent.createChooser(intent, "Choose an Email client :"));

            }

        });

        Conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String TXT = "Attenzione!!! L'operazione è irreversibile.\n" +
                                        "Per procedere clicca sul pulsante 'confermo'. ";

                // TXT becomes the dialog body; the dialog's title text is fixed inside
                // PopUpConfermaCancellazione.
                PopUpConfermaCancellazione(TXT);

            }
        });



        return view;

    }

    public void showDati(){
        Utente myUtente = Environment.UtenteLoggato;
    }

    /**
     * Span that forces a given Typeface object; it overrides both draw and measure state so that
     * text width is measured with the same face it is drawn with.
     */
    public class CustomTFSpan extends TypefaceSpan {
        private Typeface typeface;

        public CustomTFSpan(Typeface typeface) {
            super("");
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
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

    public void SpanColorText() {

        String text_d = getResources().getString(R.string.termini_condizioni_mod_d);
        String text_informazioni = getResources().getString(R.string.cancella_info);

        SpannableString TxtTermConServiz = new SpannableString(text_d);
        SpannableString TxtInformazioni = new SpannableString(text_informazioni);

        ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.color_arancio));

        // Colours from offset 54 to the end of the string; setSpan throws
        // IndexOutOfBoundsException if the resource text is shorter than 54 characters. The same
        // span object is also attached to the second string below.
        TxtTermConServiz.setSpan(color,54,TxtTermConServiz.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_termini_condizioni.setText(TxtTermConServiz);

        // Same rule with offset 63 for the info text: the resource must be at least 63 characters
        // long.
        TxtInformazioni.setSpan(color,63 ,TxtInformazioni.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_info.setText(TxtInformazioni);
    }

    //*** Pop-up di errore ***
    public void PopUP_Errore(Activity activity, String testo){

        // Not cancelable, so only Chiudi closes it; closing also calls onBackPressed on the host
        // activity, which leaves this screen.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .content(testo)
                .cancelable(false)
                .positiveText("Chiudi")
                .onPositive((dialog1, which) -> {
                    dialog1.dismiss();
                    getActivity().onBackPressed();

                });

        builder.show();

    }

    public void PopUpConfermaCancellazione(String message) {

        int flags = Typeface.BOLD;
        // Bold sans-serif-light face, applied to the whole dialog title through CustomTFSpan.
        Typeface myTypeface = Typeface.create("sans-serif-light", flags);

        CustomTFSpan typefaceSpan = new CustomTFSpan(myTypeface);

        String Message = "Confermi la Cancellazione del tuo Utente?";

        SpannableString ss = new SpannableString(Message);
        ss.setSpan(typefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);

        // Ask the user to confirm the account deletion
        new AlertDialog.Builder(getActivity())
                .setTitle(ss)
                .setMessage(message)
                .setPositiveButton("CONFERMO", (di, i) -> {
                    // Dismisses the dialog before starting the request; the request runs
                    // asynchronously through CallManager.
                    confermaDelete = true;
                    di.dismiss();
                    UnsubscribeAccount();
                })
                .setNeutralButton("ANNULLA", (di, i) -> {
                    // Only resets the flag; no request is sent.
                    confermaDelete = false;
                }).show();

    }

    // Requests the deletion of the logged-in user's account, then logs out
    public void UnsubscribeAccount(){

        JSONObject jsonBody = new JSONObject();

        try {

            // The UUID goes both in the body and in the URL path built below.
            jsonBody.put("uuid",Environment.UUID);
            jsonBody.put("email", Environment.UtenteLoggato.getEmail());
            jsonBody.put("confirm_delete", true);

        } catch (JSONException e) {
        }

        // The URL is Environment.API_Unsubscribe followed by the UUID and "/unsubscribe", e.g.
        // UUID "abc" gives API_Unsubscribe + "abc/unsubscribe".
        CallManager.UnsubscribeAccount(getActivity(), new BaseActivity.VolleyCallback() {

            @Override
            public void onSuccess(String result) {

                JSONObject responseOBJStatus = null;

                try {

                    // The response must parse as a JSON object; if it does not, the JSONException
                    // jumps straight to the log, so the preference reset and both logouts below
                    // are skipped.
                    responseOBJStatus = new JSONObject(result);

                    // Clears the stored email and the remember flag before logging out.
                    Engine.getPrefMan().saveString(Environment.Pref_EMAIL, null);
                    Engine.getPrefMan().saveBoolean(Environment.Pref_REMENBER, false);
                    // doLogout takes the client id from the activity's configuration and the
                    // refresh token from its state manager's current state; logOutKeyCloack then
                    // runs as a second logout step on the same activity.
                    Engine.doLogout(getActivity(),((ActivityMain)getActivity()).getmConfiguration().getClientId(),((ActivityMain)getActivity()).getmStateManager().getCurrent().getRefreshToken());
                    Engine.logOutKeyCloack(((ActivityMain)getActivity()));

                } catch (JSONException e) {
                    Log.d("API_CALL ", String.valueOf(e));
                }
            }

            @Override
            public void onError(String result) {
                // Shows the error text from the call in a popup via Alert, not via this fragment's
                // PopUP_Errore.
                Alert.PopUP_Errore(getActivity(), result);
            }

        }, Engine.getContext(), jsonBody, Environment.API_Unsubscribe + Environment.UUID + "/unsubscribe");

    }
}
