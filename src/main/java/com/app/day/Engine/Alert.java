/*
 * Static helpers that build and show MaterialDialog popups on a given activity, with Italian
 * button labels. Most wrap construction in try/catch, so a failure to show leaves the caller
 * running. PopUP_Errore instead returns early when the activity or its window is missing.
 * PopUpInsertQrCode turns typed text into a launch of act_ResultScannedCadHoc, and PopUpCallBack
 * reports the user's choice through a BaseActivity.VolleyCallback.
 */
package com.app.day.Engine;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.BaseActivity;
import com.app.day.Activity.Scanner.act_ResultScannedCadHoc;
import com.app.day.R;

public class Alert {

    public static void PopUP_Errore(final Activity act, String text){

        // Without an activity or window there is nothing to attach the dialog to, so the call does
        // nothing.
        if( act == null )   return;
        if( act.getWindow() == null )   return;

        // Not cancelable, so only the Chiudi button closes it.
        new MaterialDialog.Builder(act)
                .content(text)
                .cancelable(false)
                .positiveText("Chiudi")
                .contentColor(act.getResources().getColor(R.color.color_grigioscuro))
                .positiveColor(act.getResources().getColor(R.color.color_arancio))
                .negativeColor(act.getResources().getColor(R.color.color_grigioscuro))
                .onPositive((dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void PopUpComunicazione(final Activity act, String titolo, String comunicazione)
    {
        // Any exception while building or showing the dialog is caught and dropped, so nothing is
        // reported.
        try {

            MaterialDialog.SingleButtonCallback positiveCallback = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            };

            new MaterialDialog.Builder(act)
                    .content(comunicazione).cancelable(false).title(titolo).positiveText("Chiudi")
                    .contentColor(act.getResources().getColor(R.color.color_grigioscuro))
                    .positiveColor(act.getResources().getColor(R.color.color_arancio))
                    .negativeColor(act.getResources().getColor(R.color.color_grigioscuro))
                    .onPositive(positiveCallback)
                    .show();
        }
        catch ( Exception e){}
    }

    public static void PopUpInsertQrCode(final Activity act, String titolo){

        try {

            MaterialDialog.InputCallback InputCallBack = new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {

                    // Empty input starts nothing; non-empty text is passed on unchanged under the
                    // "Scanned" extra.
                    if(!input.toString().isEmpty()){

                        Intent intent = new Intent(act, act_ResultScannedCadHoc.class);
                        intent.putExtra("result", 111);
                        intent.putExtra("Scanned", input.toString());
                        // With NO_HISTORY, the result screen is not kept on the back stack once
                        // the user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        act.startActivity(intent);
                    }
                }
            };

            // The input field has an empty hint and no prefilled text.
            new MaterialDialog.Builder(act)
                    .cancelable(false).title(titolo).input("", null, false, InputCallBack)
                    .negativeText("Annulla").onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        }
        catch ( Exception e){}
    }

    public static void PopUpComunicazioneAlert(final Activity act, String titolo, String comunicazione)
    {
        try {

            // Unlike PopUpComunicazione, this dialog stays cancelable and uses the library's
            // default colors.
            new MaterialDialog.Builder(act)
                    .content(comunicazione)
                    .title(titolo)
                    .positiveText("Chiudi")
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .show();
        }
        catch ( Exception e){
            e.printStackTrace();
        }
    }

    public static void PopUpCallBack(Activity act, String message, String positiveText, String negativeText, final BaseActivity.VolleyCallback callback) {
        try {

            // "Continua" is only a default label; the button gets no callback unless positiveText
            // is given.
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(act)
                    .content(message)
                    .positiveText("Continua")
                    .contentColor(act.getResources().getColor(R.color.color_grigioscuro))
                    .positiveColor(act.getResources().getColor(R.color.color_arancio));

            // A null text leaves that button without a callback; callback must be non-null
            // whenever either text is passed.
            if (positiveText != null) {
                dialog.positiveText(positiveText);
                dialog.onPositive((dialog1, which) -> {
                    callback.onSuccess("");
                    dialog1.dismiss();
                });
            }

            if (negativeText != null) {
                dialog.negativeText(negativeText);
                // The negative button reports through onError and the positive one through
                // onSuccess, each with an empty string, and each closes the dialog afterwards.
                dialog.onNegative((dialog1, which) -> {
                    callback.onError("");
                    dialog1.dismiss();
                });
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
