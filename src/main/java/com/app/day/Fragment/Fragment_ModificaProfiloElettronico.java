/*
 * Shows one electronic voucher account read-only and lets the user delete it, make it the default,
 * or open its delivery tracking page. The account comes from the fragment arguments under "item".
 * Each action shows the activity's spinner and sends a request through CallManager with a
 * callback. Deleting and setting the default both end in getAccountList, which rebuilds the shared
 * account list and default account in Environment. getBuoniAccount then loads that account's
 * balances and navigates to Fragment_Account whether or not the balance request succeeds. Setting
 * a default also clears cached lists in Environment and reloads the agreed-menu filters alongside
 * the account list.
 */
package com.app.day.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ModificaProfiloElettronico extends Fragment {
	View view=null;
	Switch predefinito;

	EditText Edt_Matricol,Edt_Cod_Cliente,Edt_Cod_Card;
	TextView Txt_Conferma, mBtnTracking;
	/**
	 * Account being displayed, taken from the "item" argument. Its UUID and customer data build
	 * the tracking, removal and default-account requests.
	 */
	Item_Account item;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view= Engine.getLayoutInflater().inflate(R.layout.layout_fragment_modify_buoni_elett, container,false);
		((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
		((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_Gestisci_prodotto_elettronico);
		((ActivityMain)getActivity()).ShowActionBarWithText(" ");

		// The fragment must be created with an arguments bundle holding a serialized Item_Account
		// under "item".
		item=(Item_Account) getArguments().getSerializable("item");

		Edt_Matricol=(EditText) view.findViewById(R.id.input_matricola);
		Edt_Cod_Cliente=(EditText) view.findViewById(R.id.input_cod_cliente);
		Edt_Cod_Card=(EditText) view.findViewById(R.id.input_cod_carta);

		Txt_Conferma=(TextView) view.findViewById(R.id.txt_prosegui);
		predefinito=(Switch) view.findViewById(R.id.predefinito);
		mBtnTracking = (TextView) view.findViewById(R.id.txt_tracking);

		Edt_Matricol.setText(item.getCustomerAccount().getPersonCustmomer().getPersonId());
		Edt_Cod_Cliente.setText(item.getCustomerAccount().getCustomerID());
		Edt_Cod_Card.setText(item.getCustomerAccount().getPersonCustmomer().getCardPerson().getCardCodice());

		// The identifiers are shown only for reference, so the fields are disabled and the user
		// cannot edit them.
		Edt_Matricol.setEnabled(false);
		Edt_Cod_Cliente.setEnabled(false);
		Edt_Cod_Card.setEnabled(false);

		// The switch starts checked only when the account is already active. Otherwise it keeps
		// its layout default.
		if(item.isAccountAttivo())
		{
			predefinito.setChecked(true);
		}

		Txt_Conferma.setText("ELIMINA PRODOTTO");
		Txt_Conferma.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoveAccount();
			}
		});

		// Only turning the switch on sends a request. Turning it off does nothing, so an account
		// can stop being the default only when another one is chosen.
		predefinito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(predefinito.isChecked())
				{
					ImpostaAccountPredefinito();
				}
			}
		});

		// The home-delivery flag is compared case-insensitively, so "s" and "S" both show the
		// tracking button.
		if (item.getCustomerAccount().getCustomerHomeDelivCard().toLowerCase().equals("s")){
			mBtnTracking.setVisibility(View.VISIBLE);
			mBtnTracking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkTracking();
				}
			});
		}else
			mBtnTracking.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Requests the tracking link for this account with the stored bearer token. If one comes back,
	 * it opens in whatever app handles the URL.
	 */
	public void checkTracking(){
		Map<String, String> Headers = new HashMap<>();
		Headers.put("Authorization", "Bearer "+Environment.Token);
		((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
		CallManager.getTracking(getActivity(), new BaseActivity.VolleyCallback() {
			@Override
			public void onSuccess(String response) {
				JSONObject res;
				try {
					res = new JSONObject(response);
					((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
					// optString returns "" when the key is missing, so a missing and an empty
					// url_tracking both lead to the "not found" popup.
					String urlTracking = res.optString("url_tracking");
					if(urlTracking.length() > 0){
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlTracking));
						startActivity(i);
					}else
						Alert.PopUP_Errore(getActivity(), "Tracking non trovato.");
				}
				catch (JSONException e) {
					((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
					Alert.PopUP_Errore(getActivity(), "Tracking non trovato.");
				}
			}
			@Override
			public void onError(String result) {
				((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
				Alert.PopUP_Errore(getActivity(),result);
				// The server message "invalid token" (any case) clears the token both in memory
				// and in saved preferences, so a later session does not reuse it.
				if(result.toLowerCase().equals("invalid token")){
					Environment.Token=null;
					Engine.getPrefMan().saveString(Environment.Pref_Token,Environment.Token);
				}
			}
		}, Engine.getContext(), Headers, Environment.API_USER_ACCOUNT+item.getUUID()+"/get_tracking");
	}

	/**
	 * Removal is addressed by the user UUID in Environment, not the account UUID. The account is
	 * identified by its type, customer id and person id in the body.
	 */
	public void RemoveAccount()
	{
		Map<String,String> Body=new HashMap<>();
		((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
		Body.put("account_type",item.getTypeAccount());
		Body.put("customer.customer_id",item.getCustomerAccount().getCustomerID());
		Body.put("customer.person.person_id",item.getCustomerAccount().getPersonCustmomer().getPersonId());

		CallManager.RemoveAccount(getActivity(), new BaseActivity.VolleyCallback() {
			@Override
			public void onSuccess(String response) {
				// The spinner stays visible here. getAccountList and then getBuoniAccount hide it
				// when the reload finishes.
				getAccountList();
			}
			@Override
			public void onError(String result) {
				((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
				Alert.PopUP_Errore(getActivity(),result);
			}
		}, Engine.getContext(), Body, Environment.API_RemoveAccElet +Environment.UUID+"/remove_account");
	}

	/**
	 * Cached lists tied to the old default account are dropped first, so screens refetch them for
	 * the new account.
	 */
	public void ImpostaAccountPredefinito()
	{
		if(Environment.structListLocali!=null)
		{
			Environment.FiltroPerLocali=null;
			Environment.structListLocali.clear();
		}
		Environment.structListRicariche=null;
		Environment.structListMovimenti=null;
		((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
		Map<String, String> Body = new HashMap<>();
		Body.put("account_type",item.getTypeAccount());
		Body.put("customer.person.uuid",item.getUUID());

		CallManager.ImpostaAccountPredefinito(getActivity(), new BaseActivity.VolleyCallback() {
			@Override
			public void onSuccess(String response) {
				// Both reloads start at once and run independently. Only getAccountList leads to
				// the navigation away from this screen.
				getListaMenuConcordati();
				getAccountList();
			}
			@Override
			public void onError(String result) {
				((ActivityMain)getActivity()).showSpinner(false);
				Alert.PopUP_Errore(getActivity(), result);
			}

		}, Engine.getContext(), Body, Environment.API_ModificaPrefer+Environment.UUID+"/set_default_account");
	}

	/**
	 * Rebuilds Environment.structListAccount_Assoc and Environment.AccountPredefinito from the
	 * server, then chains to getBuoniAccount.
	 */
	public void getAccountList()
	{
		Map<String, String> Headers = new HashMap<>();
		Headers.put("Authorization", "Bearer "+Environment.Token);

		// The list is emptied before the request, so during the call and after a failure the
		// shared list is empty.
		Environment.structListAccount_Assoc=new ArrayList<>();
		CallManager.getAccountList(getActivity(), new BaseActivity.VolleyCallback() {
			@Override
			public void onSuccess(String response) {
				JSONArray Array;
				try {
					Array=new JSONArray(response);
					Environment.AccountPredefinito=null;
					for (int i=0;i<Array.length();i++)
					{
						// Entries of type "W" are left out of both the list and the
						// default-account choice.
						if (!Array.optJSONObject(i).optString("account_type").equals("W"))
						{
							Item_Account item=new Item_Account(Array.optJSONObject(i));
							Environment.structListAccount_Assoc.add(item);
							// If several entries are active, the last one wins.
							if(item.isAccountAttivo())
							{
								Environment.AccountPredefinito=item;
							}
						}
					}
					Engine.PW_setTagAccount();
					if(Environment.AccountPredefinito!=null)
					{
						getBuoniAccount();
					}
					else
					{
						// When no entry is active, the first entry of the filtered list becomes
						// the default.
						Environment.AccountPredefinito=Environment.structListAccount_Assoc.get(0);
						getBuoniAccount();
					}
				}
				catch (JSONException Ex) {
					if (getActivity() != null && getActivity() instanceof ActivityMain){
						((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
					}
					Alert.PopUP_Errore(getActivity(),Ex.getMessage());
				}
			}
			@Override
			public void onError(String result) {
				((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
				Alert.PopUP_Errore(getActivity(),result);
			}
		}, Engine.getContext(), Headers, Environment.API_Account + Environment.UUID+"/account_list");
	}

	/**
	 * Loads the balances for the current default account into Environment.structListSaldoBuoni.
	 * Success, a parse error and a network error all refresh the activity icons, hide the spinner
	 * and open Fragment_Account, provided an ActivityMain is still attached.
	 */
	public void getBuoniAccount()
	{
		Map<String, String> Headers = new HashMap<>();
		Headers.put("Authorization", "Bearer "+Environment.Token);
		Environment.structListSaldoBuoni=new ArrayList<>();
		CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
			@Override
			public void onSuccess(String response) {
				JSONArray Array;
				try {
					Array=new JSONArray(response);
					for (int i=0;i<Array.length();i++)
					{
						Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(Array.optJSONObject(i)));
					}
					if (getActivity() != null && getActivity() instanceof ActivityMain){
						((ActivityMain)getActivity()).ModificaIcone();
						((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
						Engine.startFragment(getActivity(),new Fragment_Account(),null);
					}
				}
				catch (JSONException Ex) {
					if (getActivity() != null && getActivity() instanceof ActivityMain){
						((ActivityMain)getActivity()).ModificaIcone();
						((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
						Engine.startFragment(getActivity(),new Fragment_Account(),null);
					}
				}
			}
			@Override
			public void onError(String result) {
				if (getActivity() != null && getActivity() instanceof ActivityMain){
					((ActivityMain)getActivity()).ModificaIcone();
					((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
					Engine.startFragment(getActivity(),new com.app.day.Fragment.Account.Fragment_Account(),null);
				}
			}
		}, Engine.getContext(), Headers, Environment.API_USER_ACCOUNT +Environment.AccountPredefinito.getUUID()+"/balance");
	}

	/**
	 * Fills Environment.structListMenuConcordati with up to 150 filters. Failures are ignored, so
	 * the list stays as the empty list created before the call.
	 */
	public void getListaMenuConcordati()
	{
		Map<String, String> Headers = new HashMap<>();
		Headers.put("Authorization", "Bearer "+Environment.Token);
		Environment.structListMenuConcordati=new ArrayList<>();
		CallManager.getTypeLocali(getActivity(), new BaseActivity.VolleyCallback() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray Array=new JSONArray(response);
					for (int i=0;i<Array.length();i++)
					{
						Environment.structListMenuConcordati.add(new FiltriLocali(Array.optJSONObject(i)));
					}
				}
				catch (JSONException Ex) {  }
			}
			@Override
			public void onError(String result) {  }
		}, Engine.getContext(), Headers, Environment.API_AccordingMenu+"?per_page=150");
	}

}
