/*
 * Lists the default account's transactions grouped by month, with a horizontal tab bar for the
 * current month and the three before it. Transactions come from Environment.structListMovimenti.
 * getMovimenti refetches them, optionally filtered by type. RefreshList then rebuilds the tabs and
 * reselects the previously chosen month, or the first tab. Clicking a tab filters the cached
 * transactions to that month in CalcolaMovimenti, rebuilds the list adapter and highlights the tab
 * label.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.CustomExpandibleAdapter;
import com.app.day.Beans.Movimenti.Movimenti;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodDate;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Fragment_Movimenti extends Fragment {

	ExpandableListView expandableListView;
	TextView ListEmpty;
	SwipeRefreshLayout pullToRefresh;
	ExpandableListAdapter expandableListAdapter;
	LinearLayout Ln_Item_Horizontal;
	
	/**
	 * Each transaction maps to itself and also serves as its own group. expandableListTitle holds
	 * the same keys in display order.
	 */
	Map<Movimenti,Movimenti> expandableListDetail;
	List<Movimenti> expandableListTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view= Engine.getLayoutInflater().inflate(R.layout.layout_movimenti, null);
		((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);

		// Accounts that are not fully online, and the case with no default account, get the action
		// bar variant that receives this fragment. Fully online accounts get a plain title.
		if(Environment.AccountPredefinito!=null && !Environment.AccountPredefinito.getIsFullOnline()) {
			((ActivityMain) getActivity()).ShowActionBarMovimenti(getResources().getString(R.string.movimenti_title), this);
		} else if (Environment.AccountPredefinito!=null){
			((ActivityMain) getActivity()).ShowActionBarWithText("Movimenti");
		} else {
			((ActivityMain) getActivity()).ShowActionBarMovimenti(getResources().getString(R.string.movimenti_title), this);
		}

		((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_Movimenti);

		pullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
		expandableListView=(ExpandableListView) view.findViewById(R.id.lista_movimenti);
		ListEmpty=(TextView)view.findViewById(R.id.textView56);
		Ln_Item_Horizontal=(LinearLayout)view.findViewById(R.id.id_item_horizontal);

		PopolaMesiTabBar();
		Collections.sort(Environment.structListMesiDaMostrare, Collections.reverseOrder());

		RefreshList();

		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {

			}
		});
		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return false;
			}
		});

		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// getMovimenti builds its URL from the default account's UUID, so without one the
				// refresh indicator is just stopped.
				if (Environment.AccountPredefinito == null) {
					pullToRefresh.setRefreshing(false);
					return;
				}
				// The activity's selected filter is lowercased and sent as the type query
				// parameter. An empty selection fetches all transactions.
				final String tipoFiltro = ((ActivityMain)getActivity()).getTipologiaFiltoSelezionato().toLowerCase();
				if (!tipoFiltro.equals("")) {
					getMovimenti(false, "?type="+tipoFiltro);
				} else {
					getMovimenti(false, "");
				}
			}
		});
		
		return view;
	}

	/**
	 * Months are 1-based. For January the list is 1, 0, 11, 10. The 0 stands for December and is
	 * mapped to 12 in CalcolaMovimenti.
	 */
	public void PopolaMesiTabBar()
	{
		Calendar calendario=Calendar.getInstance();
		int MeseCorrente=calendario.get(Calendar.MONTH)+1;

		int MeseCorr=getCorrectMonth(MeseCorrente,0);
		int MeseCorr_meno1=getCorrectMonth(MeseCorrente,1);
		int MeseCorr_meno2=getCorrectMonth(MeseCorrente,2);
		int MeseCorr_meno3=getCorrectMonth(MeseCorrente,3);

		Environment.structListMesiDaMostrare.clear();
		
		Environment.structListMesiDaMostrare.add(MeseCorr);
		Environment.structListMesiDaMostrare.add(MeseCorr_meno1);
		Environment.structListMesiDaMostrare.add(MeseCorr_meno2);
		Environment.structListMesiDaMostrare.add(MeseCorr_meno3);

	}
	
	// Negative results wrap around into the previous year
	public int getCorrectMonth(int MeseCorrente,int MesiIndietro)
	{
		// Example: March (3) going back 3 gives 0, which is not negative and is returned as 0.
		// January going back 2 gives -1, which becomes 11.
		int MeseCalcolato=MeseCorrente-MesiIndietro;
		boolean MeseNegativo=Math.signum(MeseCalcolato)==-1.0f;
		return MeseNegativo?MeseCalcolato+12:MeseCalcolato;
	}

	/**
	 * Last tab the user picked. It survives RefreshList, so a reload keeps showing the same month.
	 */
	TextView MeseSelezionato=null;
	private ArrayList<TextView> ArrayMesiTestuale= new ArrayList<TextView>();

	public void RefreshList()
	{
		// Old tabs are discarded and the month list is recomputed, so each call builds exactly one
		// tab per month.
		ArrayMesiTestuale.clear();
		Ln_Item_Horizontal.removeAllViews();
		PopolaMesiTabBar();

		if(Environment.structListMesiDaMostrare.isEmpty())
		{
			expandableListAdapter = new CustomExpandibleAdapter(getActivity(), expandableListTitle, expandableListDetail);
			expandableListView.setAdapter(expandableListAdapter);
			ListEmpty.setVisibility(View.VISIBLE);
		}
		else
		{
			ListEmpty.setVisibility(View.GONE);
		}

		for (int i=0;i<Environment.structListMesiDaMostrare.size();i++)
		{
			View viewMesi=Engine.getLayoutInflater().inflate(R.layout.item_horizontal_movimenti_mese,null);
			final TextView Txt_Mese=(TextView)viewMesi.findViewById(R.id.testo_movimenti);

			final Integer mese=Environment.structListMesiDaMostrare.get(i);
			Txt_Mese.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MeseSelezionato=((TextView)v);
					expandableListDetail=CalcolaMovimenti(mese);
					if(expandableListDetail.isEmpty())
					{
						ListEmpty.setVisibility(View.VISIBLE);
					}
					else
					{
						ListEmpty.setVisibility(View.GONE);
					}
					expandableListAdapter = new CustomExpandibleAdapter(getActivity(), expandableListTitle, expandableListDetail);
					expandableListView.setAdapter(expandableListAdapter);
					ClearTextMesi(((TextView)v).getText().toString());
				}
			});
			// The label comes from the month number as text. Reselection below compares these
			// labels, not the month numbers.
			String MeseComposto=MethodDate.ConvertiGiornoSelezionato(""+mese);
			Txt_Mese.setText(MeseComposto.toUpperCase());
			ArrayMesiTestuale.add(Txt_Mese);
			Ln_Item_Horizontal.addView(viewMesi);
			if(MeseSelezionato!=null)
			{
				// The previously selected tab is matched by label. performClick on the old view
				// reruns its listener, which rebuilds the list for that month and highlights the
				// new tab with the same label.
				if(ArrayMesiTestuale.get(i).getText().toString().equals(MeseSelezionato.getText().toString()))
				{
					MeseSelezionato.performClick();
				}
			}
			else
			{
				// On the first build, the first tab becomes the selection.
				if(i==0)
				{
					MeseSelezionato=Txt_Mese;
					Txt_Mese.performClick();
				}
			}
		}
	}

	/**
	 * Resets every tab label to grey and colors the one whose text matches in orange.
	 */
	public void ClearTextMesi(String testo)
	{
		try
		{
			for (TextView Item:ArrayMesiTestuale) {
				Item.setTextColor(getResources().getColor(R.color.color_grigioday_scuro));
				if(Item.getText().equals(testo))
				{
					Item.setTextColor(getResources().getColor(R.color.color_arancio));
				}
			}
		}
		catch (IllegalStateException Ex){Ex.printStackTrace();}
	}

	/**
	 * Collects the cached transactions whose calendar month equals Mese. It also resets
	 * expandableListTitle to those transactions in reverse natural order of Movimenti.
	 */
	public Map<Movimenti,Movimenti> CalcolaMovimenti(int Mese)
	{
		Map<Movimenti,Movimenti> SottoCategoria;
		// The 0 produced by getCorrectMonth for December is converted here. Only the month is
		// compared, so transactions from the same month of another year also match.
		Mese=Mese==0?12:Mese;
		expandableListTitle=new ArrayList<>();

		SottoCategoria=new HashMap<Movimenti,Movimenti>();

		if(Environment.structListMovimenti!=null)
		{
			for (Movimenti item : Environment.structListMovimenti)
			{
				int MeseMovimento = item.getDateTime().get(Calendar.MONTH)+1;

				if(MeseMovimento==Mese)
				{
					// Because each transaction is its own key, transactions equal under
					// Movimenti.equals collapse into one entry.
					SottoCategoria.put(item,item);
				}
			}
		}
		expandableListTitle=new ArrayList<>(SottoCategoria.keySet());
		Collections.sort(expandableListTitle, Collections.reverseOrder());

		return SottoCategoria;
	}

	/**
	 * Fetches the default account's transactions, with filtro appended as a query string. When
	 * StartFragment is true, it also opens a new instance of this screen.
	 */
	public void getMovimenti(final boolean StartFragment, String filtro)
	{
		Map<String, String> Headers = new HashMap<>();
		Headers.put("Authorization", "Bearer "+Environment.Token);
		CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
			@Override
			public void onSuccess(String response) {
				JSONArray Array;
				try {
					// Replaced only once the body parses as an array, so a malformed response keeps
					// the previous list.
					Array=new JSONArray(response);
					Environment.structListMovimenti=new ArrayList<>();
					for (int i=0;i<Array.length();i++)
					{
						Environment.structListMovimenti.add(new Movimenti(Array.optJSONObject(i)));
					}
					pullToRefresh.setRefreshing(false);
					if(StartFragment) { Engine.startFragment(getActivity(),new Fragment_Movimenti(),null); }
					// RefreshList recomputes the month list itself and reapplies the current
					// selection to the fresh data.
					Collections.sort(Environment.structListMesiDaMostrare, Collections.reverseOrder());
					RefreshList();
					pullToRefresh.setRefreshing(false);
				}
				catch (JSONException Ex) {
					Ex.printStackTrace();
					pullToRefresh.setRefreshing(false);
				}
			}
			@Override
			public void onError(String result) { pullToRefresh.setRefreshing(false); }
		}, Engine.getContext(), Headers, Environment.API_Movimenti + Environment.AccountPredefinito.getUUID() + "/transactions"+ filtro);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
	}
}
