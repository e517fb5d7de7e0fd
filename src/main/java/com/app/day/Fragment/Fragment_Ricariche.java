/*
 * Lists the user's top-ups from the shared Environment.structListRicariche, with tab-like text
 * labels that act as filters. Each tap builds a new adapter from FiltraLeRicariche. That method
 * also colours the chosen label orange, turns the others grey, and toggles the empty-list message.
 * Two of the four labels are hidden at creation, so only "all" and "active" can be tapped, and the
 * screen opens on "all".
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Adapter.Recycle_ElencoRicariche_Adapter;
import com.app.day.Beans.BuoniCadHoc.RicaricheVoucher;
import com.app.day.Beans.Ricariche;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class Fragment_Ricariche extends Fragment {
    RecyclerView ListaRicariche;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    TextView ListEmpty;
    TextView Tutte,Attive,Scadute,InScadenza;
    ArrayList<TextView> Testi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means parent-dependent layout attributes on the root are not
        // applied here.
        View view= Engine.getLayoutInflater().inflate(R.layout.layout_ricariche,null);

        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarWithText(getResources().getString(R.string.ricariche_title));
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_Ricariche_tutte);

        Testi = new ArrayList<>();
        Tutte=view.findViewById(R.id.tutte);
        Attive=view.findViewById(R.id.attive);
        Scadute=view.findViewById(R.id.scadute);
        InScadenza=view.findViewById(R.id.scadenza);
        ListEmpty=view.findViewById(R.id.textView55);
        // The hidden labels stay in the colour list, so every filter call still greys them.
        Scadute.setVisibility(View.GONE); InScadenza.setVisibility(View.GONE);

        // Every filter pass walks this list to reset colours before highlighting the chosen label.
        Testi.add(Tutte); Testi.add(Attive); Testi.add(Scadute); Testi.add(InScadenza);

        ListaRicariche = view.findViewById(R.id.lista_ricariche);
        layoutManager = new LinearLayoutManager(getActivity());
        ListaRicariche.setLayoutManager(layoutManager);
        ListaRicariche.setHasFixedSize(true);



        Tutte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_Ricariche_tutte);
                // Filter code 1 returns every top-up. Each tap replaces the adapter, so no filter
                // state is kept between taps.
                adapter = new Recycle_ElencoRicariche_Adapter(FiltraLeRicariche(1,Tutte),getActivity(),getActivity().getSupportFragmentManager());
                ListaRicariche.setAdapter(adapter);   }
        });
        Attive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_Ricariche_attive);
                adapter = new Recycle_ElencoRicariche_Adapter(FiltraLeRicariche(2,Attive),getActivity(),getActivity().getSupportFragmentManager());
                ListaRicariche.setAdapter(adapter); }
        });

        Scadute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter = new Recycle_ElencoRicariche_Adapter(FiltraLeRicariche(4,Scadute),getActivity(),getActivity().getSupportFragmentManager());
                ListaRicariche.setAdapter(adapter);
            }
        });
        InScadenza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter = new Recycle_ElencoRicariche_Adapter(FiltraLeRicariche(3,InScadenza),getActivity(),getActivity().getSupportFragmentManager());
                ListaRicariche.setAdapter(adapter);
            }
        });


        // The first display uses the same "all" filter as tapping Tutte, without the extra
        // analytics call in its listener.
        adapter = new Recycle_ElencoRicariche_Adapter(FiltraLeRicariche(1,Tutte),getActivity(),getActivity().getSupportFragmentManager());
        ListaRicariche.setAdapter(adapter);

        return view;
    }


    /**
     * Returns a fresh list and never the shared one, so sorting it leaves the shared order
     * unchanged. A null shared list gives an empty result and shows the empty message.
     */
    public ArrayList<Ricariche> FiltraLeRicariche(int tipo, TextView choose){
        ArrayList<Ricariche> List =new ArrayList<Ricariche>();

        for (TextView temp : Testi){
            temp.setTextColor((getResources().getColor(R.color.color_grigioday_scuro)));
        }
        choose.setTextColor((getResources().getColor(R.color.color_arancio)));


        if(tipo == 1 ){// tutte
            if(Environment.structListRicariche!=null) List.addAll(Environment.structListRicariche);
            if(List.isEmpty()) ListEmpty.setVisibility(View.VISIBLE);
            else ListEmpty.setVisibility(View.GONE);
            // Collections.reverseOrder() sorts in descending natural order, so Ricariche's
            // compareTo decides the order shown.
            Collections.sort(List, Collections.reverseOrder());
            return List;
        }

        else {
            if (Environment.structListRicariche != null) {
                for (Ricariche temporany : Environment.structListRicariche)
                {
                    // A top-up is active when now is after its start and before its expiry, and at
                    // least one voucher still has units left. For example, quantity 10 with 10
                    // used is excluded even inside the date range.
                    if(tipo == 2 && Calendar.getInstance().after(temporany.getStartDate()) && Calendar.getInstance().before(temporany.getExpirydate()) && hasBuoniResidui(temporany)) {   // attive
                            List.add(temporany);
                    }
                    if(tipo== 3) {
                        // scadute da oltre un mese
                        Calendar lastdecade = Calendar.getInstance();
                        lastdecade.setTime(temporany.getExpirydate().getTime());
                        lastdecade.add(Calendar.MONTH,1);
                        // A top-up is included only when now is past expiry plus one month. One
                        // that expired 20 days ago is left out, and one that expired 40 days ago
                        // is included.
                        if(Calendar.getInstance().after(lastdecade)){
                            List.add(temporany);
                        }
                    }
                }
            }
            if(List.isEmpty()) ListEmpty.setVisibility(View.VISIBLE);
            else ListEmpty.setVisibility(View.GONE);
            Collections.sort(List, Collections.reverseOrder());
            return List;
        }

    }

    /**
     * Returns true as soon as any voucher has quantity minus used above zero, such as 5 minus 3
     * leaving 2. An empty voucher array gives false.
     */
    public boolean hasBuoniResidui(Ricariche ticket){
        for(RicaricheVoucher ticketarr: ticket.getArrayVoucher()){
            if((ticketarr.getQuantity()-ticketarr.getUsed()) > 0) return true;
        }
        return false;
    }


    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        // After the view exists, the activity's shared loading spinner is hidden.
        super.onViewCreated(view, savedInstanceState);
         ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
    }
}
