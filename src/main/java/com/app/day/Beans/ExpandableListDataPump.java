/*
 * Builds the filter groups for an expandable list by taking lists already held in Environment and
 * keying each one by a localized title from the string resources. Which groups appear depends on
 * the CadHoc flag, and each empty list is skipped, so the result holds from zero to six groups.
 * The lists are put into the map by reference, so the map and Environment share the same list
 * objects.
 */
package com.app.day.Beans;

import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ExpandableListDataPump
{
    public static HashMap<String, List<FiltriLocali>> getData() {

        // A LinkedHashMap keeps groups in insertion order, so iterating the result follows the
        // order of the put calls below even though the return type is HashMap.
        LinkedHashMap<String, List<FiltriLocali>> expandableListDetail = new LinkedHashMap<String, List<FiltriLocali>>();

        if(Environment.CadHocIsActive) {

            if(!Environment.structListTypeLocaliCadHoc.isEmpty())
                expandableListDetail.put(Engine.getContext().getResources().getString(R.string.categorie_filtri8),Environment.structListTypeLocaliCadHoc);

        } else {

            if(!Environment.structListServizi.isEmpty())
                expandableListDetail.put(Engine.getContext().getResources().getString(R.string.categorie_filtri6),Environment.structListServizi);
            if(!Environment.structListServiziConsegna.isEmpty())
                expandableListDetail.put(Engine.getContext().getResources().getString(R.string.categorie_filtri7),Environment.structListServiziConsegna);
            if(!Environment.structListTypeLocali.isEmpty())
                expandableListDetail.put(Engine.getContext().getResources().getString(R.string.categorie_filtri1),Environment.structListTypeLocali);
            if(!Environment.structListPausaSana.isEmpty())
                expandableListDetail.put(Engine.getContext().getResources().getString(R.string.categorie_filtri2),Environment.structListPausaSana);
            if(!Environment.structListTypeCucina.isEmpty())
                expandableListDetail.put(Engine.getContext().getResources().getString(R.string.categorie_filtri3),Environment.structListTypeCucina);

        }

        try {
            // The menu group is added last and only outside CadHoc mode, for an electronic account
            // whose customer type is "E". A NullPointerException inside this block, for example
            // when the default account or its customer is null, drops just this group and the map
            // built so far is still returned.
            if(!Environment.CadHocIsActive && MethodAccount.AccountIsElettronico()) {
                if(Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E") && !Environment.structListMenuConcordati.isEmpty())
                    expandableListDetail.put(Engine.getContext().getResources().getString(R.string.categorie_filtri5),Environment.structListMenuConcordati);
            }
        } catch (NullPointerException e){

        }
        return expandableListDetail;
    }
}
