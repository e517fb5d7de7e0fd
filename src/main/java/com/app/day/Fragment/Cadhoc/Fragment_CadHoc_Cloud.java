/*
 * Menu screen with two tiles: cadhoc_cloud_1 opens Fragment_CadHoc_BuoniInCredito and
 * cadhoc_cloud_2 opens Fragment_CadHoc_AddBuoniCloud, each through Engine.startFragment with no
 * arguments.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

public class Fragment_CadHoc_Cloud extends Fragment {

    View view ;
    ConstraintLayout cadhoc_2;
    ConstraintLayout cadhoc_1;
    public Fragment_CadHoc_Cloud() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Homepage, Environment.Fire_SName_CH_Gestisci_Wallet);
        // The Firebase event above is logged on every view creation, so returning to this screen
        // logs it again.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_cadhoc, container, false);
        cadhoc_1=view.findViewById(R.id.cadhoc_cloud_1);
        cadhoc_2=view.findViewById(R.id.cadhoc_cloud_2);
        cadhoc_1.setOnClickListener(v->{
            // A new fragment instance is created on each tap.
            Engine.startFragment(getActivity(),new Fragment_CadHoc_BuoniInCredito(),null);
        });
        cadhoc_2.setOnClickListener(v->{
            Engine.startFragment(getActivity(),new Fragment_CadHoc_AddBuoniCloud(),null);
        });
        return view;
    }
}
