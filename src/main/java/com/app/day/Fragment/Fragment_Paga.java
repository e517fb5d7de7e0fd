/*
 * Payment menu screen with two ways to pay: by QR code, which opens Fragment_Paga_QR_Intermedio
 * inside the host activity, and by POS code, which launches act_ResultScannedPagaPOS as a separate
 * activity. Both paths reset Environment.structMealMenuSelected first, so the payment starts with
 * no menu selected. Accounts whose customer type is "e" and that have OTP disabled do not see the
 * POS option.
 */
package com.app.day.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Scanner.act_ResultScannedPagaPOS;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;

public class Fragment_Paga extends Fragment {


    View view;
    RelativeLayout PagaQR;
    RelativeLayout PagaPOS;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_paga, container, false);

        ((ActivityMain) getActivity()).ShowActionBarWithText("Paga");
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Paga, Environment.Fire_SName_Paga);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(2).setChecked(true);
        ((ActivityMain) getActivity()).getNavigation().setVisibility(View.GONE);

        // Reports the opening of the Paga tab as a Pushwoosh event tagged with "esito" =
        // "open_Android".
        TagsBundle pW_Mex = new TagsBundle.Builder()
                .putString("esito", "open_Android")
                .build();

        Engine.PW_setEvent(Environment.PW_Event_CH_OpenTab_Paga_BPE, pW_Mex);

        PagaPOS = view.findViewById(R.id.pagaPos);
        PagaQR = view.findViewById(R.id.pagaQr);

        PagaQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Environment.structMealMenuSelected = null;
                Engine.startFragment(getActivity(), new Fragment_Paga_QR_Intermedio(), null);

            }
        });

        PagaPOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Paga, Environment.Fire_SName_Paga_con_codice);
                Environment.structMealMenuSelected = null;
                Intent start_act_sea = new Intent(getActivity(), act_ResultScannedPagaPOS.class);
                startActivity(start_act_sea);
            }
        });


        // Each link of the account chain is checked for null before use, and the type test ignores
        // case, so "E" and "e" both match; any other type, or a missing account, keeps the POS
        // option visible.
        if (Environment.AccountPredefinito != null &&
                Environment.AccountPredefinito.getCustomerAccount() != null &&
                Environment.AccountPredefinito.getCustomerAccount().getCustomerType() != null &&
                Environment.AccountPredefinito.getCustomerAccount().getCustomerType().toLowerCase().equals("e")) {

            if(!Environment.AccountPredefinito.getIsOtpEnabled()){
                PagaPOS.setVisibility(View.GONE);
            }

        }

        return view;
    }
}
