/*
 * Lets the user change a password by entering the current one, a new one and a confirmation in a
 * dialog. The caller passes the expected current password through setOldPassword and registers a
 * dismiss listener. When the dialog closes, getPasswordScelta returns the new password, or an
 * empty string if the dialog closed without a successful confirm. Each field has its own toggle
 * that flips between masked and plain text. The confirm button runs its checks in a fixed order
 * and shows the first one that fails through Alert.PopUpComunicazione.
 */
package com.app.day.Dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.app.day.Engine.Alert;
import com.app.day.Engine.Engine;
import com.app.day.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RinnovaPassword extends DialogFragment {

    /**
     * Must be set before Conferma is tapped, since the check calls equals on it.
     */
    String oldPassword;
    TextView Conferma,ShowPas_1,ShowPas_2,ShowPas_3;
    EditText edtVecchiaPass,edtNuovaPass,edtConfermaPass;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    /**
     * Stays empty unless every confirm check passes, so an empty result tells the caller nothing
     * changed.
     */
    String passwordScelta = "";

    public String getPasswordScelta() {
        return passwordScelta;
    }

    DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * One flag per field, each read and flipped only by its own toggle, so the three fields are
     * shown or hidden independently.
     */
    boolean Password_Attuale_Visibile = false;
    boolean Password_Nuova_Visibile = false;
    boolean Password_NuovaConfirm_Visibile = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /**
         * creazione view
         * */
        final View view = Engine.getLayoutInflater().inflate(R.layout.dialog_rinnova_password, null);
        Conferma = view.findViewById(R.id.textView73);
        edtVecchiaPass = view.findViewById(R.id.editText6);
        edtNuovaPass = view.findViewById(R.id.editText7);
        edtConfermaPass = view.findViewById(R.id.editText8);
        ShowPas_1 = view.findViewById(R.id.showHideBtn5);
        ShowPas_2 = view.findViewById(R.id.showHideBtn6);
        ShowPas_3 = view.findViewById(R.id.showHideBtn2);

        ShowPas_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Password_Attuale_Visibile) {
                    // HideReturnsTransformationMethod shows the characters as typed, and the
                    // toggle label then offers the opposite action.
                    edtVecchiaPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Password_Attuale_Visibile = true;
                    ShowPas_1.setText("nascondi");
                } else {
                    Password_Attuale_Visibile = false;
                    edtVecchiaPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ShowPas_1.setText("mostra");

                }
            }
        });

        ShowPas_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Password_Nuova_Visibile) {
                    edtNuovaPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Password_Nuova_Visibile = true;
                    ShowPas_2.setText("nascondi");
                } else {
                    Password_Nuova_Visibile = false;
                    edtNuovaPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ShowPas_2.setText("mostra");
                }
            }
        });

        ShowPas_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Password_NuovaConfirm_Visibile) {
                    edtConfermaPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    Password_NuovaConfirm_Visibile = true;
                    ShowPas_3.setText("nascondi");
                } else {
                    Password_NuovaConfirm_Visibile = false;
                    edtConfermaPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ShowPas_3.setText("mostra");
                }
            }
        });

        Conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in this order: new field filled, format rule, new equals
                // confirmation, then old password correct; only the first failure is reported.
                if (!edtNuovaPass.getText().toString().isEmpty()) {

                    if (isPasswordValid()) {

                        // Spaces are removed from both values before comparing, so "Abcdef1!" and
                        // a confirmation of "Abcdef1! " count as equal.
                        if ((edtNuovaPass.getText().toString().replace(" ", "")).equals((edtConfermaPass.getText().toString().replace(" ", "")))) {

                            // Spaces are stripped only from the typed current password;
                            // oldPassword is compared as given.
                            if (oldPassword.equals(edtVecchiaPass.getText().toString().replace(" ", ""))) {


                                // The value is stored before dismiss so the dismiss listener can
                                // already read it.
                                passwordScelta = edtNuovaPass.getText().toString().replace(" ", "");

                                dismiss();

                            } else
                                Alert.PopUpComunicazione(getActivity(), "LOGIN", "La vecchia password non corrisponde");
                        } else
                            Alert.PopUpComunicazione(getActivity(), "LOGIN", "Le password non corrispondono");

                    } else Alert.PopUpComunicazione(getActivity(), "LOGIN", getResources().getString(R.string.pass_valida));
                } else Alert.PopUpComunicazione(getActivity(), "LOGIN", "Compilare i dati");
            }
        });

        /* *
         * Ritorna la view del Dialogs to Show.
         * */
        return view;
    }

    /**
     * Validates only the new-password field; the confirmation is covered by the equality test in
     * the confirm handler.
     */
    public boolean isPasswordValid() {
        String password = edtNuovaPass.getText().toString();
        if( password.isEmpty() ) return false;
        // The lookaheads require at least one lowercase letter, one uppercase letter, one digit
        // and one non-word character (an underscore does not count), and the body allows 8 or more
        // non-whitespace characters. "Abcdef1!" passes, "abcdef1!" fails for lack of an uppercase
        // letter, and any space fails.
        String pattern = "^(?=.*[a-z].*)(?=.*[A-Z].*)(?=.*\\d.*)(?=.*\\W.*)[a-zA-Z0-9\\S]{8,}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(password);
        // Because the pattern is anchored with ^ and $, find succeeds only when the whole text
        // matches.
        return m.find();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is the display width less 20 percent, e.g. 720 px gives 720 - 144 = 576 px.
        int width = getDialog().getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int percentuale = 20;
        int size = width*percentuale/100;
        size = width - size;

        getDialog().getWindow().setLayout(size, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Tapping outside closes the dialog without setting passwordScelta.
        getDialog().setCanceledOnTouchOutside(true);
    }

}
