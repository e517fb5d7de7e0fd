/*
 * Lets the user pick one paper voucher brand for an account and, optionally, make that account the
 * default. onCreateView reads the Item_Account from the "item" argument and copies its brand list
 * into ElencoVoucherAttivati, which is handed to the brand adapter. Confirm calls
 * AddAccountCartaceo, and turning the switch on calls ImpostaAccountPredefinito. A successful
 * server call in either path leads to getAccountList, which rebuilds the account list and the
 * default account. getAccountList then calls getBuoniAccount, which loads the balances, hides the
 * activity spinner and opens Fragment_Account. All results go into static Environment fields,
 * which are cleared or replaced along the way.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_Brand_Voucher_Adapter;
import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ModificaProfiloCartaceo extends Fragment {

    View view;
    TextView conferma;
    Switch predefinito;
    RecyclerView recyclerView;
    /**
     * Working list of selected brand codes, handed to the adapter. Confirm checks its size and
     * AddAccountCartaceo joins its entries into the request.
     */
    ArrayList<String> ElencoVoucherAttivati;
    RecyclerView.LayoutManager layoutManager;

    RecyclerView.Adapter adapter;
    Item_Account item;

    Fragment Spinner;
    View divider;
    boolean boo_predefinito = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_add_buoni_cartacei, container, false);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage, Environment.Fire_SName_Gestisci_prodotto_cartaceo);
        ((ActivityMain) getActivity()).ShowActionBarWithText(" ");

        recyclerView = (RecyclerView) view.findViewById(R.id.rl_recicle);
        conferma = (TextView) view.findViewById(R.id.textView3);
        predefinito = (Switch) view.findViewById(R.id.predefinito);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager((RecyclerView.LayoutManager) layoutManager);
        recyclerView.setHasFixedSize(true);

        ElencoVoucherAttivati = new ArrayList<String>();

        // Requires the arguments to hold a Serializable Item_Account under "item"; without it the
        // next line throws NullPointerException.
        item = (Item_Account) getArguments().getSerializable("item");
        ElencoVoucherAttivati.addAll(item.getListaVoucherBrand());
        // The adapter is created only once the brand catalogue is loaded. Without it the list
        // shows nothing, but confirm still works on the copied brands.
        if (Environment.structListVoucherBrand != null) {
            adapter = new Recycle_Brand_Voucher_Adapter(Environment.structListVoucherBrand, getActivity(), getFragmentManager(), ElencoVoucherAttivati, item.getListaVoucherBrand());
            recyclerView.setAdapter((RecyclerView.Adapter) adapter);
        }

        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly one brand must be selected: with 0 or 2 entries a toast is shown and
                // nothing is sent. For the account currently in use, the cached venue list and its
                // filter are dropped before the change is sent.
                if (ElencoVoucherAttivati.size() == 1) {
                    if (item.isAccountAttivo()) {
                        if (Environment.structListLocali != null) {
                            Environment.FiltroPerLocali = null;
                            Environment.structListLocali.clear();
                        }
                    }
                    AddAccountCartaceo();
                } else {
                    Toast.makeText(Engine.getContext(), "Selezionare un solo prodotto", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Acts only when the switch ends up on; turning it off sends no request.
        predefinito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (predefinito.isChecked()) {
                    ImpostaAccountPredefinito();
                }

            }
        });

        // Set after the listener is attached, but setChecked does not fire an OnClickListener, so
        // opening the screen on an active account sends no request.
        if (item.isAccountAttivo()) {
            predefinito.setChecked(true);
        }

        return view;
    }

    /**
     * Clears the cached venues, recharges and movements, shows the spinner and posts the account
     * type to the set_default_account endpoint. The spinner is hidden later by getBuoniAccount or
     * by one of the error handlers.
     */
    public void ImpostaAccountPredefinito() {
        if (Environment.structListLocali != null) {
            Environment.FiltroPerLocali = null;
            Environment.structListLocali.clear();
        }
        Environment.structListRicariche = null;

        Environment.structListMovimenti = null;

        Map Params = new HashMap<String, String>();

        Params.put("account_type", item.getTypeAccount());

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);


        // On success both reloads start at once without waiting for each other. Only the
        // getAccountList chain hides the spinner and navigates.
        CallManager.ImpostaAccountPredefinito(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                getListaMenuConcordati();
                getAccountList();
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), Params, Environment.API_ModificaPrefer + Environment.UUID + "/set_default_account");
    }

    /**
     * Joins the brands with "|" and trims the trailing separator: ["A","B"] builds "A|B|" and
     * sends "A|B". is_default sends "1" or "0" from the switch. Confirm calls this only with one
     * entry, so in practice a single brand is sent.
     */
    public void AddAccountCartaceo() {
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        Map Params = new HashMap<String, String>();
        String Elenco = "";
        Iterator n = ElencoVoucherAttivati.iterator();
        while (n.hasNext()) {
            Elenco += n.next() + "|";
        }

        // An empty list is sent as "" because substring(0, -1) on an empty string would throw.
        if (Elenco.equals("")) {
            Params.put("voucher.voucher_brands", "");
        } else {
            Params.put("voucher.voucher_brands", Elenco.substring(0, Elenco.length() - 1));
        }

        Params.put("is_default", predefinito.isChecked() ? "1" : "0");

        CallManager.addBuoniCart(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The body must parse as a JSON object for the account list to be reloaded. On a
                // JSONException nothing more happens and the spinner is left as it is.
                try {
                    JSONObject Response = new JSONObject(result);
                    getAccountList();


                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), Params, Environment.API_Account + Environment.UUID + "/chose_paper_voucher_brand");
    }

    // lista menu concordati
    public void getListaMenuConcordati() {
        Map Headers = new HashMap<String, String>();
        Headers.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListMenuConcordati = new ArrayList<FiltriLocali>();
        CallManager.getTypeLocali(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        FiltriLocali driving = new FiltriLocali(array.optJSONObject(i));
                        Environment.structListMenuConcordati.add(driving);
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), Headers, Environment.API_AccordingMenu + "?per_page=150");
    }

    /**
     * The list is emptied before the request. On success, every account whose type is not "W" is
     * added, and the last active one becomes the default. If none is active, the first account is
     * used; an empty list makes get(0) throw IndexOutOfBoundsException, which the JSONException
     * handler does not catch.
     */
    public void getAccountList() {
        Map Headers = new HashMap<String, String>();
        Headers.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListAccount_Assoc = new ArrayList<Item_Account>();
        CallManager.getAccountList(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    Environment.AccountPredefinito = null;
                    for (int i = 0; i < array.length(); i++) {
                        String TypeAccount = array.optJSONObject(i).optString("account_type");

                        if (!TypeAccount.equals("W")) {
                            Item_Account item = new Item_Account(array.optJSONObject(i));
                            Environment.structListAccount_Assoc.add(item);

                            if (item.isAccountAttivo()) {
                                Environment.AccountPredefinito = item;
                            }
                        }
                    }
                    Engine.PW_setTagAccount();

                    if (Environment.AccountPredefinito != null) {

                        getBuoniAccount();

                    } else {
                        Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);

                        getBuoniAccount();

                    }

                } catch (JSONException e) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Alert.PopUP_Errore(getActivity(), e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), Headers, Environment.API_Account + Environment.UUID + "/account_list");
    }

    /**
     * Requires Environment.AccountPredefinito to be non-null. For an account with UUID "x" the URL
     * is API_USER_ACCOUNT + "x/balance"; with a null or empty UUID it is API_USER_ACCOUNT +
     * "balance".
     */
    public void getBuoniAccount() {

        String url = "";
        if (Environment.AccountPredefinito.getUUID() != null && !Environment.AccountPredefinito.getUUID().isEmpty()) {
            url = Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance";
        } else {
            url = Environment.API_USER_ACCOUNT + "balance";
        }

        Map Headers = new HashMap<String, String>();
        Headers.put("Authorization", "Bearer " + Environment.Token);
        // Replaced before the request, so readers see an empty list until the response arrives.
        Environment.structListSaldoBuoni = new ArrayList<Item_Account_SaldoBuoni>();

        // Success, parse failure and network error all refresh the icons, hide the spinner and
        // open Fragment_Account. Only a fully parsed response fills the balance list.
        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        Item_Account_SaldoBuoni saldo = new Item_Account_SaldoBuoni(array.optJSONObject(i));
                        Environment.structListSaldoBuoni.add(saldo);
                    }

                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    ((ActivityMain) getActivity()).ModificaIcone();
                    Engine.startFragment(getActivity(), new Fragment_Account(), null);

                } catch (JSONException e) {
                    ((ActivityMain) getActivity()).ModificaIcone();
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Engine.startFragment(getActivity(), new Fragment_Account(), null);
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).ModificaIcone();
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Engine.startFragment(getActivity(), new Fragment_Account(), null);
            }
        }, Engine.getContext(), Headers, url);

    }
}
