/*
 * Shows one month of card movements as an expandable list, with the date, description and signed
 * amount in each group. Each movement is its own child in the detail map, so each group has a
 * single child row with the type, vouchers, time and either the POS or the recharge code. Group
 * and child rows share a colour chosen by the group's position.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.day.Beans.Movimenti.Movimenti;
import com.app.day.Beans.Movimenti.MovimentiPos;
import com.app.day.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Expandable list of the card transactions of one month: each group is one movement (date,
 * description, amount signed by "sum") and has one child with its type, vouchers, time and POS.
 */
public class CustomExpandibleAdapter extends BaseExpandableListAdapter
{
    private final Activity context;
    private final List<Movimenti> expandableListTitle;
    private final Map<Movimenti, Movimenti> expandableListDetail;

    public CustomExpandibleAdapter(Activity context, List<Movimenti> expandableListTitle,
                                   Map<Movimenti, Movimenti> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    @Override
    public Movimenti getChild(int listPosition, int expandedListPosition)
    {
        // Child position is ignored: the map returns the movement's detail entry, the only child
        // of the group.
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition));
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition)
    {
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        final Movimenti movimento = getChild(listPosition, expandedListPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_movimenti, parent, false);
        }
        TextView tipologia = convertView.findViewById(R.id.tipologia_buono);
        TextView quantita = convertView.findViewById(R.id.quantita);
        TextView ora = convertView.findViewById(R.id.ora);
        TextView nomePos = convertView.findViewById(R.id.item_label_1);
        TextView indirizzoPos = convertView.findViewById(R.id.item_label_2);

        tipologia.setText(movimento.getType().toUpperCase());
        // Quantity times unit amount, for example 3 and 8.0 give "3 x 8.00 €", with the decimal
        // separator of the default locale.
        quantita.setText(movimento.getVouchers().getQuantity() + " x "
                + String.format("%.2f", movimento.getVouchers().getAmount()) + " €");
        // Only the time is shown here; the group header carries the date.
        ora.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(movimento.getDateTime().getTime()));

        // Rows are recycled: both POS lines are hidden unless this movement has them.
        nomePos.setVisibility(View.GONE);
        indirizzoPos.setVisibility(View.GONE);
        MovimentiPos pos = movimento.getPos();
        // The address line is filled only when the POS has a location.
        if (pos != null) {
            nomePos.setText(pos.getName());
            nomePos.setVisibility(View.VISIBLE);
            if (pos.getLocation() != null) {
                indirizzoPos.setText(pos.getLocation().getAddress().getStreetName() + " "
                        + pos.getLocation().getAddress().getStreetNo() + ", "
                        + pos.getLocation().getPostCode() + " " + pos.getLocation().getCity());
                indirizzoPos.setVisibility(View.VISIBLE);
            }
        } else if (!movimento.getRicaricaCodice().equals("")) {
            nomePos.setText(movimento.getRicaricaCodice());
            nomePos.setVisibility(View.VISIBLE);
        }

        // Uses the group's position, so a movement and its detail row share one colour and
        // neighbouring movements alternate.
        if (listPosition % 2 == 0) {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.color_bianco));
        } else {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.cl_grigio_ultra_light));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition)
    {
        // Each movement maps to itself, so there is one child per group.
        return 1;
    }

    @Override
    public Movimenti getGroup(int listPosition)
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
        Movimenti listTitle = getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group_movimenti, parent, false);
        }
        TextView data = convertView.findViewById(R.id.data_buono);
        TextView operazione = convertView.findViewById(R.id.operazione_buono);
        TextView importo = convertView.findViewById(R.id.importo);
        ImageView arrowImageView = convertView.findViewById(R.id.imageView44);

        // Date in the day/month/year form in the default locale, for example 05/03/2024.
        data.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(listTitle.getDateTime().getTime()));
        operazione.setText(listTitle.getDescrizione());
        // "sum" tells a credit (recharge) from a debit; the amount is shown without its own sign.
        importo.setText((listTitle.isSomma() ? "+" : "-") + String.format("%.2f", Math.abs(listTitle.getAmount())) + " €");
        // The arrow points up while the group is open.
        arrowImageView.setRotation(isExpanded ? 180 : 0);

        if (listPosition % 2 == 0) {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.color_bianco));
        } else {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.cl_grigio_ultra_light));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, so they change when the list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition)
    {
        return true;
    }
}
