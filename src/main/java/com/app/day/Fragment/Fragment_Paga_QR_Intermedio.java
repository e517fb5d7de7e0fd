/*
 * Shows the screen that comes before paying by QR code and starts the scan. The start button first
 * checks that a meal menu is selected when the default account requires a meal choice. It then
 * launches the ZXing scanner with a custom capture activity, or asks for camera permission first.
 * When the screen opens, employees with meal choice enabled load their meal menus from the server
 * into the shared Environment.structMealMenu list, and getMealMenu clears the shared selection.
 * Customers instead see a notice when they have no cloud vouchers.
 */
package com.app.day.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Activity.Scanner.act_ScannerQrCode;
import com.app.day.Adapter.Recycle_Mealmenu_Adapter;
import com.app.day.Beans.Item_Meal_Menu;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Fragment_Paga_QR_Intermedio extends Fragment {
    android.view.View view;
    //Menu
    RecyclerView recyclerViewM;
    RecyclerView.Adapter RecycleAdapterM;
    RecyclerView.LayoutManager layoutManager_menu;
    LinearLayout Ln_m;

    RelativeLayout Spinner,barcode;
    TextView start,testoQ; TextView nocloud;
    TextView titoloMenu;
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view= Engine.getLayoutInflater().inflate(R.layout.layout_pre_paga_qrcode,container,false);

        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(2).setChecked(true);
        ((ActivityMain)getActivity()).getNavigation().setVisibility(View.GONE);
        ((ActivityMain)getActivity()).ShowActionBarWithText("Paga con QR Code");
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Paga,Environment.Fire_SName_Paga_con_qrcode);

        nocloud=view.findViewById(R.id.textView85); nocloud.setVisibility(View.GONE);
        start=view.findViewById(R.id.textView49);
        //Menu
        recyclerViewM =view.findViewById(R.id.rl_recicle_menu);
        Ln_m=view.findViewById(R.id.ln_m);

        Spinner=view.findViewById(R.id.spinner);
        barcode=view.findViewById(R.id.barcode);
        testoQ=view.findViewById(R.id.font_Roboto_Reg3s);
        titoloMenu=view.findViewById(R.id.textViewM);

        //Menu
        layoutManager_menu = new LinearLayoutManager(getActivity());
        recyclerViewM.setLayoutManager(layoutManager_menu);
        recyclerViewM.setHasFixedSize(true);
        recyclerViewM.setVisibility(View.GONE); //NASCOSTA DI DEFAULT
        //Menu

        start.setOnClickListener(view -> {
            // The flag starts true and is cleared unless all three conditions hold: a default
            // account exists, meal choice is on, and the selection is null or has an empty menu
            // code. For example, an account with meal choice off makes the inner test false, so
            // the scan goes ahead.
            Boolean menuMancante= true;

                // errore solo se la scelta del menu e' attiva e nessun menu e' selezionato
                if(!(Environment.AccountPredefinito!=null && Environment.AccountPredefinito.getMealChioce() && (Environment.structMealMenuSelected == null ||Environment.structMealMenuSelected.getCodiceMenu().equals("")))) menuMancante=false;

                if(menuMancante){
                    Alert.PopUP_Errore(getActivity(), "Devi selezionare almeno 1 menu");
                }
                else{
                    // The request code is set on the activity before either the scan or the
                    // permission request starts.
                    ActivityMain.setRequestCode(789);
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        new IntentIntegrator(getActivity()).setCaptureActivity(act_ScannerQrCode.class).initiateScan();
                    } else {
                        // No scan is started here after asking for permission. Once the permission
                        // is granted, tapping start again takes the first branch.
                        ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA},
                                2);
                    }
                }
        });

        // The account and its customer account must both be present. Otherwise neither branch
        // runs, and the notice keeps the GONE state it was given when it was looked up.
        if(Environment.AccountPredefinito != null && Environment.AccountPredefinito.getCustomerAccount()!=null) {
            // The customer type is lower-cased first, so "E" and "e" both count as employee.
            if (Environment.AccountPredefinito.getCustomerAccount().getCustomerType().toLowerCase().equals("e")){ //sono un employee
                nocloud.setVisibility(View.GONE);
                if (Environment.AccountPredefinito.getMealChioce())  getMealMenu(getActivity());
                else {titoloMenu.setVisibility(View.GONE);recyclerViewM.setVisibility(View.GONE);} //nascondo il menu
            }
            else { //sono un customer
                // For customers, the notice shows when there are no electronic vouchers at all, or
                // when there are some but the cloud voucher count is 0.
                if (MethodAccount.haveBuoniElettronici()) //utente con Buono elettronico
                {
                    int numeroBuoniCloud = MethodAccount.findNumberBuoniCloud();
                    if(numeroBuoniCloud==0) nocloud.setVisibility(View.VISIBLE);
                    else nocloud.setVisibility(View.GONE);
                }
                else nocloud.setVisibility(android.view.View.VISIBLE);
            }
        }

        return view;

    }


    // MENU
    public void getMealMenu(Activity activity) {
        // The request sends the session token as a Bearer Authorization header.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer "+Environment.Token);
        // The shared list and selection are reset before each load, so a reload does not add
        // duplicate menus and an old selection cannot pass the start-button check.
        Environment.structMealMenu.clear();
        Environment.structMealMenuSelected=null;
        Spinner.setVisibility(View.VISIBLE);

        // The endpoint is the account API path plus the default account's UUID plus "/meal_type".
        // The success callback expects a JSON array of menu objects.
        CallManager.getMealMenu(activity, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonObject = new JSONArray(result);
                    if(jsonObject.length()>0) {
                        for(int i=0; i< jsonObject.length(); i++) {
                            // optJSONObject returns null for entries that are not objects, so
                            // those entries are skipped and not turned into menus.
                            if(jsonObject.optJSONObject(i) != null) {
                                Environment.structMealMenu.add(new Item_Meal_Menu(jsonObject.optJSONObject(i)));
                            }
                        }
                    }
                    Spinner.setVisibility(View.GONE);
                    // With no usable menus, both the title and the list stay hidden, and the
                    // loading spinner is already gone.
                    if(Environment.structMealMenu.isEmpty()) {
                        recyclerViewM.setVisibility(View.GONE);
                        titoloMenu.setVisibility(View.GONE);
                    }
                    else {
                        testoQ.setText("Seleziona Menù e successivamente scansiona il Qrcode");
                        Ln_m.setVisibility(View.VISIBLE);
                        // If the fragment has been detached by the time the response arrives, it
                        // stops before building an adapter, which needs the activity.
                        if (getActivity() == null) return;
                        RecycleAdapterM=new Recycle_Mealmenu_Adapter(Environment.structMealMenu,getActivity(),getActivity().getSupportFragmentManager());
                        recyclerViewM.setAdapter(RecycleAdapterM);
                        recyclerViewM.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e) {
                    // A body that is not a JSON array lands here. Menus parsed before the failure
                    // stay in the shared list, but no adapter is set.
                    e.printStackTrace();
                    Spinner.setVisibility(View.GONE);
                    if (getActivity() != null) Alert.PopUP_Errore(getActivity(), "Errore nel caricamento dei menu");
                }
            }

            @Override
            public void onError(String result) {
                // Errors hide the spinner and show the server's message as-is.
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(),result);

                Bundle tagsBundle = new Bundle(); tagsBundle.putString("esito","ERROR");
            }
        },Engine.getContext(), headers,  Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID()+"/meal_type");


    }




    //fine MENU


}
