/*
 * Lists the user's cadhoc vouchers, lets them be selected, and pays for the selection. The list
 * adapter receives this fragment as its click_Buono listener; UpdateTotale keeps the selected sum
 * in the txtAmountSelected text, and UpdateArrayBuoni keeps the selected vouchers grouped by
 * amount in hashMapListItem. Tapping pay with a positive sum runs payBuoniCadhoc, which turns the
 * groups into a quantity/amount array, calls the pay API and, on success, opens
 * Fragment_EsitoPagamentoCadhoc with the returned items. onResume empties the groups whenever the
 * screen resumes.
 */
package com.app.day.Fragment.Cadhoc.pagaCadHoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_PagamentoBuoni_Cadhoc_Adapter;
import com.app.day.Adapter.click_Buono;
import com.app.day.Beans.GiftcardAmount;
import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.itemPagaCadHoc;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Paga_CadHoc extends Fragment implements click_Buono {

    /**
     * Selected vouchers keyed by their amount; two selected 5.0 vouchers share key 5.0 in a list
     * of size 2. Lists that become empty are removed.
     */
    Map<Double, ArrayList<Item_SaldoBuono>> hashMapListItem;
    RecyclerView.Adapter RecycleAdapter;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * txtAmountSelected is both display and store: its text is parsed back into a number whenever
     * the total changes or pay is tapped.
     */
    TextView txtAmountSelected,txtAmountTotal;
    TextView txtPaga;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_paga_cadhoc, container, false);

        ((ActivityMain) getActivity()).ShowActionBarWithText("Paga");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(2).setChecked(true);

        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Paga,Environment.Fire_SName_CH_Paga);

        hashMapListItem = new HashMap<>();

        recyclerView = (RecyclerView)view.findViewById(R.id.rl_elenco_buoni);
        txtAmountSelected = (TextView)view.findViewById(R.id.textView101);
        txtAmountTotal  = (TextView)view.findViewById(R.id.textView100);
        txtPaga =(TextView)view.findViewById(R.id.textView98);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // A null list leaves the RecyclerView without an adapter, so nothing can be selected.
        ArrayList<Item_SaldoBuono> Array = MethodAccount.getArrayBuoni("cadhoc");
        if (Array != null) {
            RecycleAdapter = new Recycle_PagamentoBuoni_Cadhoc_Adapter(Array, getActivity(), getFragmentManager(),this);
            recyclerView.setAdapter(RecycleAdapter);
        }


        // The value string gets a decimal comma, so "25.50" is shown as "/25,50 €".
        txtAmountTotal.setText("/"+MethodAccount.findValoreBuoniCadHoc().replace(".",",")+" \u20AC");

        txtPaga.setOnClickListener(view -> {
            // getAmount throws NumberFormatException if the text is not a number.
            if(getAmount(txtAmountSelected) > 0){
                payBuoniCadhoc();
            }
        });
        ((ActivityMain)getActivity()).addBrithness(2);
        return view;
    }
    /**
     * Reverses the display format: "12,50 €" becomes "12.50 " after the two replaces, and
     * Double.parseDouble ignores the trailing space, giving 12.5.
     */
    public double getAmount(TextView textView){

        String b = textView.getText().toString().replace(",",".").replace("\u20AC", "");
        return  Double.parseDouble(b);
    }

    @Override
    public void UpdateTotale(double valore , boolean add) {
        double total = 0;

        // Same parse as getAmount, so the text must already hold a number in the "x,yy €" shape.
        total = Double.parseDouble(txtAmountSelected.getText().toString().replace(",",".").replace("\u20AC",""));

        if(add){
            total = total + valore;
        }else{
            total = total - valore;
        }
        // Example: 12.5 plus 5 gives 17.5, formatted as "17.50" and shown as "17,50 €".
        txtAmountSelected.setText(String.format("%.2f",total).replace(".", ",")+" \u20AC");
    }

    @Override
    public void UpdateArrayBuoni(Item_SaldoBuono item, boolean add) {
        if(add){
            // Boxed Double keys compare by value, so equal amounts land in the same list.
            if(!hashMapListItem.containsKey(item.getAmount())) {
                ArrayList<Item_SaldoBuono> arrayList = new ArrayList<>();
                arrayList.add(item);
                hashMapListItem.put(item.getAmount(), arrayList);
            }else{
                hashMapListItem.get(item.getAmount()).add(item);
            }
        }else{
            if(hashMapListItem.containsKey(item.getAmount())) {
                // Removes the first list element equal to item; an item that was never added
                // leaves the map unchanged.
                hashMapListItem.get(item.getAmount()).remove(item);
                if (hashMapListItem.get(item.getAmount()).isEmpty()) {
                    hashMapListItem.remove(item.getAmount());
                }
            }
        }
    }

    public void payBuoniCadhoc(){
        Pushwoosh.getInstance().setTags(Tags.incrementInt("CH_ActionPagaCount", 1));

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        JSONObject postData = new JSONObject();

        JSONArray arrayBuono = new JSONArray();

        // Each group becomes one object with the list size as "quantity" and the key as the string
        // "amount"; for example, 5.0 with two items gives {"quantity":2,"amount":"5.0"}. The order
        // follows HashMap iteration.
        for (Map.Entry<Double, ArrayList<Item_SaldoBuono>> entry : hashMapListItem.entrySet()) {

            JSONObject obj = new JSONObject();
            try {
                obj.put("quantity",entry.getValue().size());
                obj.put("amount",""+entry.getKey());


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Groups are already removed when empty, so this check only skips an empty list if one
            // remains.
            if(entry.getValue().size() > 0) {
                arrayBuono.put(obj);
            }
        }
        try {
            postData.put("user.uuid", Environment.UUID);
            postData.put("payment", arrayBuono);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured when the request starts, so both callbacks can reach the spinner without
        // calling getActivity() again.
        final ActivityMain main = (ActivityMain) getActivity();
        CallManager.payBarCode(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                TagsBundle bundle = new TagsBundle.Builder()
                        .putBoolean("esito", true)
                        .build();
                Engine.PW_setEvent(Environment.PW_Event_CH_Paga, bundle);
                Pushwoosh.getInstance().setTags(Tags.incrementInt("CH_ActionPagaCount", 1));

                main.getSpinner().setVisibility(View.GONE);
                // The result screen opens only while this screen is still attached.
                if (getActivity() == null) return;
                Fragment fragment;

                // A result that is not a JSON array leaves array null, so the result screen opens
                // with an empty list.
                JSONArray array = null;
                try {
                    array =  new JSONArray(result);
                } catch (JSONException e) {
                }
                ArrayList<itemPagaCadHoc> listItem = new ArrayList<>();
                if(array != null){
                    for(int i = 0 ; i < array.length() ; i++){

                        // optJSONObject gives null for an element that is not an object, and that
                        // null is passed to the constructor.
                        listItem.add(new itemPagaCadHoc(array.optJSONObject(i)));
                    }
                }


                fragment = new Fragment_EsitoPagamentoCadhoc();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Only "array" is set; with no "transaction" key, the result screen's cancel takes
                // the local path without an API call.
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("array", listItem);
                fragment.setArguments(bundle1);
                transaction.replace(R.id.frameContent, fragment);
                // Added to the back stack so that popping the result screen returns here, where
                // onResume clears the groups.
                transaction.addToBackStack(null);
                transaction.commit();
            }

            @Override
            public void onError(String result) {
                TagsBundle bundle = new TagsBundle.Builder()
                        .putBoolean("esito", false)
                        .build();
                Engine.PW_setEvent(Environment.PW_Event_CH_Paga, bundle);
                main.getSpinner().setVisibility(View.GONE);
                // On error the selection and the total stay as they were, so the user can retry.
                Alert.PopUpComunicazione(getActivity(),"Errore",result);

            }
        }, Engine.getContext(), postData, Environment.API_PayBuoniCadhoc);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears selections whenever the fragment resumes, including after returning from the
        // result screen.
        if(hashMapListItem != null) {
            hashMapListItem.clear();
        }
    }

    /**
     * The remaining click_Buono methods do nothing here or return fixed values; verifyTotaleBuoni
     * returns add unchanged.
     */
    @Override
    public void UpdateArrayBuoniGift(GiftcardAmount giftCardAmount, boolean isChecked) {

    }

    @Override
    public void UpdateTotaleBuoni(double valore, boolean add) {

    }

    @Override
    public void UpdateTotaleGift(double valore, boolean add) {

    }

    @Override
    public boolean verifyTotaleBuoni(double valore, boolean add) {
        return add;
    }

    @Override
    public double findImportBuoni() {
        return 0;
    }

    @Override
    public double findImportWallet() {
        return 0;
    }

    @Override
    public void calculateBuoniGift(double amount) {

    }

    @Override
    public void calculateBuoni(ArrayList<Item_SaldoBuono> items, Double amount) {

    }

    @Override
    public double findImportSelected() {
        return 0;
    }


}
