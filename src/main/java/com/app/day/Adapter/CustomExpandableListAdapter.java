/*
 * Builds the expandable filter list of the venue slider, with group titles and each group's list
 * of FiltriLocali. Every child row binds its check box to the shared Environment.FiltroPerLocali:
 * getValori finds the "-"-joined codes of the group's field, contiene sets the tick, and setFiltro
 * rewrites that field on every tap. A group is matched to its field by comparing its title with
 * string resources, and any title that matches none goes to the services field.
 */
package com.app.day.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.FiltroLocaliBean;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Filter groups of the venue slider (titles from ExpandableListDataPump). Each child has a check
 * box; ticking it adds the child's code to Environment.FiltroPerLocali in the field of its group,
 * unticking removes it. The ticks are read back from the same bean, so they survive a rebuild.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter
{
    private final Context context;
    private final List<String> expandableListTitle;
    private final HashMap<String, List<FiltriLocali>> expandableListDetail;

    public CustomExpandableListAdapter(Context context, List<String> expandableListTitle,
                                       HashMap<String, List<FiltriLocali>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    @Override
    public FiltriLocali getChild(int listPosition, int expandedListPosition)
    {
        // Looks the group's children up by title in the map, so each title in the list needs an
        // entry there.
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition)
    {
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        final String titolo = getGroup(listPosition);
        final FiltriLocali filtro = getChild(listPosition, expandedListPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }
        TextView expandedListTextView = convertView.findViewById(R.id.expandedListItem);
        final CheckBox checkBox = convertView.findViewById(R.id.checkBox);

        expandedListTextView.setText(filtro.getDescrizione());
        // The tick comes from the bean and not from the recycled view, so it is right after
        // scrolling or a rebuild.
        checkBox.setChecked(contiene(getValori(titolo), filtro.getCodice()));

        // Listeners are set again on each bind so a recycled row writes the filter of its current
        // child.
        checkBox.setOnClickListener(v -> setFiltro(titolo, filtro.getCodice(), checkBox.isChecked()));
        // A tap on the row toggles the box itself and then saves, so both ways of tapping end in
        // the same state.
        convertView.setOnClickListener(v -> {
            checkBox.toggle();
            setFiltro(titolo, filtro.getCodice(), checkBox.isChecked());
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition)
    {
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).size();
    }

    @Override
    public String getGroup(int listPosition)
    {
        return this.expandableListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount()
    {
        return this.expandableListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition)
    {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent)
    {
        String listTitle = getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, parent, false);
        }
        TextView listTitleTextView = convertView.findViewById(R.id.listTitle);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition)
    {
        return true;
    }

    private boolean isGruppo(String titolo, int idTitolo) {
        // The title must match the resource text exactly.
        return titolo.equals(context.getResources().getString(idTitolo));
    }

    /**
     * The "-"-joined codes already chosen for the group's field: tipologie for the venue types,
     * categories for pausa sana and cuisine, menu_according for the agreed menus, filtro_servizi
     * for the services (and for the CadHoc shop types), filtro_consegna for the delivery services.
     */
    private String getValori(String titolo) {
        FiltroLocaliBean bean = Environment.FiltroPerLocali;
        if (bean == null)
            return "";
        if (isGruppo(titolo, R.string.categorie_filtri1))
            return bean.getTipologie();
        if (isGruppo(titolo, R.string.categorie_filtri2) || isGruppo(titolo, R.string.categorie_filtri3))
            return bean.getCategories();
        if (isGruppo(titolo, R.string.categorie_filtri5))
            return bean.getMenu_according();
        if (isGruppo(titolo, R.string.categorie_filtri7))
            return bean.getFiltro_consegna();
        // Any other title, including the CadHoc shop types, uses the services field.
        return bean.getFiltro_servizi();
    }

    private void setFiltro(String titolo, String codice, boolean selezionato) {
        // The bean is created on the first tap if none exists yet.
        if (Environment.FiltroPerLocali == null)
            Environment.FiltroPerLocali = new FiltroLocaliBean();
        FiltroLocaliBean bean = Environment.FiltroPerLocali;
        // The code is first removed from the current value, so ticking it again does not repeat
        // it: "-A-B" with B ticked again is reset to "-A" and then given B.
        String valori = rimuovi(getValori(titolo), codice);
        if (isGruppo(titolo, R.string.categorie_filtri1)) {
            bean.ReplacesetTipologie(valori);
            // The code goes back through the setter only when the box is now ticked; unticking
            // leaves just the reduced list.
            if (selezionato) bean.setTipologie(codice);
        } else if (isGruppo(titolo, R.string.categorie_filtri2) || isGruppo(titolo, R.string.categorie_filtri3)) {
            bean.ReplacesetCategories(valori);
            if (selezionato) bean.setCategories(codice);
        } else if (isGruppo(titolo, R.string.categorie_filtri5)) {
            bean.ReplacesetMENU(valori);
            if (selezionato) bean.setMenu_according(codice);
        } else if (isGruppo(titolo, R.string.categorie_filtri7)) {
            bean.ReplacesetfiltriConsegna(valori);
            if (selezionato) bean.setFiltro_consegna(codice);
        } else {
            bean.Replacesetfiltri(valori);
            if (selezionato) bean.setFiltro_servizi(codice);
        }
    }

    private static boolean contiene(String valori, String codice) {
        // The leading "-" gives an empty first piece: "-A-B" splits into "", "A" and "B", so B is
        // found.
        return Arrays.asList(valori.split("-")).contains(codice);
    }

    /**
     * "-A-B-C" without B gives "-A-C".
     */
    private static String rimuovi(String valori, String codice) {
        StringBuilder ret = new StringBuilder();
        for (String valore : valori.split("-")) {
            // Skips the empty piece left by the leading "-" and every copy of the code: "-A-B-B"
            // without B gives "-A".
            if (!valore.equals("") && !valore.equals(codice))
                ret.append("-").append(valore);
        }
        return ret.toString();
    }
}
