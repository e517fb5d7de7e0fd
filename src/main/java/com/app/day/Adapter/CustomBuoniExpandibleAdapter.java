/*
 * Shows CadHoc vouchers as an expandable list, one group per voucher, with its expiry, amount and
 * state. Each group's children come from the detail map keyed by that group, so every child row of
 * a group reads the same object. The child position alone picks the layout: position 0 shows
 * number, block and date, and position 1 shows where the voucher was spent. getChildrenCount adds
 * that second row only when the entry has a pos or a portal, and getChildTypeCount lets the list
 * recycle the two row layouts separately.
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

import com.app.day.Beans.Address;
import com.app.day.Beans.BuoniCadHoc.BuoniCadHoc;
import com.app.day.Beans.BuoniCadHoc.Voucher;
import com.app.day.Engine.Engine;
import com.app.day.Engine.MethodDate;
import com.app.day.Fragment.Cadhoc.OnBuoniUpdatedListener;
import com.app.day.R;

import java.util.List;
import java.util.Map;

/**
 * Expandable list of the CadHoc vouchers (cadhoc_list): each group is one voucher (expiry, value,
 * state); its first child shows number, block and date of the voucher, and a second child shows
 * where it was spent when the entry has a pos or a portal.
 */
public class CustomBuoniExpandibleAdapter extends BaseExpandableListAdapter
{
    /**
     * View types returned by getChildType; their values must stay 0 and 1 because
     * getChildTypeCount returns 2.
     */
    private static final int CHILD_VOUCHER = 0;
    private static final int CHILD_UTILIZZO = 1;

    private final Activity context;
    private final List<BuoniCadHoc> expandableListTitle;
    private final Map<BuoniCadHoc, BuoniCadHoc> expandableListDetail;
    private final OnBuoniUpdatedListener listener;

    public CustomBuoniExpandibleAdapter(Activity context, List<BuoniCadHoc> expandableListTitle,
                                        Map<BuoniCadHoc, BuoniCadHoc> expandableListDetail, OnBuoniUpdatedListener listener) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
        this.listener = listener;
    }

    @Override
    public BuoniCadHoc getChild(int listPosition, int expandedListPosition)
    {
        // expandedListPosition is ignored: both child rows of a group get the same object, and
        // getChildView picks which part of it to show.
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition));
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition)
    {
        return expandedListPosition;
    }

    @Override
    public int getChildTypeCount()
    {
        return 2;
    }

    @Override
    public int getChildType(int listPosition, int expandedListPosition)
    {
        // Keeps a recycled convertView from being reused across the two child layouts.
        return expandedListPosition == 0 ? CHILD_VOUCHER : CHILD_UTILIZZO;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        final BuoniCadHoc buono = getChild(listPosition, expandedListPosition);
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getChildType(listPosition, expandedListPosition) == CHILD_VOUCHER) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_buoni_cadhoc, parent, false);
            }
            TextView numero = convertView.findViewById(R.id.textView105);
            TextView blocco = convertView.findViewById(R.id.textView106);
            TextView data = convertView.findViewById(R.id.textView108);
            Voucher voucher = buono.getVoucher();
            numero.setText("Numero: " + voucher.getNumber());
            blocco.setText("Blocco: " + voucher.getBlock());
            data.setText("Data: " + MethodDate.formatDateToDisplay(voucher.getDatetime()));
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_lista_buonicadhoc, parent, false);
            }
            TextView luogo = convertView.findViewById(R.id.textView113);
            TextView indirizzo = convertView.findViewById(R.id.textView114);
            // Clears the address first because recycled rows may still hold one from another
            // voucher.
            indirizzo.setText("");
            indirizzo.setVisibility(View.GONE);
            if (buono.getPos() != null) {
                luogo.setText(buono.getPos().getName());
                // The address line is shown only when the pos has both a location and an address.
                if (buono.getPos().getLocation() != null && buono.getPos().getLocation().getAddress() != null) {
                    Address address = buono.getPos().getLocation().getAddress();
                    indirizzo.setText(address.getStreetAddress().getStreet_Name() + " " + address.getStreetAddress().getStreet_No()
                            + ", " + address.getPostCode() + " " + address.getCity());
                    indirizzo.setVisibility(View.VISIBLE);
                }
            } else {
                luogo.setText(buono.getPortal().getOrderDescription());
            }
        }

        // Children take the shade of their group's position, so a voucher and its details share
        // one colour and neighbouring vouchers alternate.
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
        BuoniCadHoc buono = getGroup(listPosition);
        // One child for the voucher details, plus one for the place of use when there is a pos or
        // a portal.
        return (buono.getPos() != null || buono.getPortal() != null) ? 2 : 1;
    }

    @Override
    public BuoniCadHoc getGroup(int listPosition)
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
        BuoniCadHoc listTitle = getGroup(listPosition);
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_header_buoni, parent, false);
        }
        TextView scadenza = convertView.findViewById(R.id.data_buono);
        TextView importo = convertView.findViewById(R.id.importo);
        TextView stato = convertView.findViewById(R.id.tipologia_buono);
        ImageView arrowImageView = convertView.findViewById(R.id.imageView45);

        Voucher voucher = listTitle.getVoucher();
        scadenza.setText(MethodDate.formatDateToDisplay(voucher.getExpiryDate()));
        importo.setText(Engine.formatStringAsDouble(voucher.getAmount()) + " €");
        // Same rule as the filters of Fragment_CadHoc_Buoni: used first, then expired, else valid.
        if (voucher.getUsed()) {
            stato.setText("Utilizzato");
        } else if (MethodDate.checkDataExpired(MethodDate.formatDataValidation(voucher.getExpiryDate()))) {
            stato.setText("Scaduto");
        } else {
            stato.setText("Valido");
        }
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
