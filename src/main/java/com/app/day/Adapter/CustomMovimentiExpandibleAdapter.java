/*
 * Shows a list of movements as an expandable list. Each group row shows the amount, type and date,
 * and each group has at most one child row. That child shows either a point-of-sale name and
 * address, or a portal order description and purchase time with up to two receipt buttons. The
 * child of a group is found by using the group item as the key into the detail map, so the list
 * and the map must share keys. Tapping a receipt button builds a download URL for getPdfStream.
 * That method shows the ActivityMain spinner, fetches a JSON response through CallManager, then
 * saves the base64 PDF with Engine.CreateFile or shows an error popup.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.BuoniCadHoc.PortalMovimenti;
import com.app.day.Beans.BuoniCadHoc.PosMovimenti;
import com.app.day.Beans.GiftCardCadhoc.itemMovimentiDetails;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodDate;
import com.app.day.Fragment.Cadhoc.OnBuoniUpdatedListener;
import com.app.day.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMovimentiExpandibleAdapter extends BaseExpandableListAdapter
{
    private final Activity context;
    private final List<itemMovimentiDetails> expandableListTitle;
    /**
     * Keyed by the same items that appear in expandableListTitle. getChild depends on this map's
     * key lookup, so a group with no entry gets a null child.
     */
    private final Map<itemMovimentiDetails, itemMovimentiDetails> expandableListDetail;
    private final OnBuoniUpdatedListener listener;

    public CustomMovimentiExpandibleAdapter(Activity context, List<itemMovimentiDetails> expandableListTitle,
                                            Map<itemMovimentiDetails, itemMovimentiDetails> expandableListDetail, OnBuoniUpdatedListener listener) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
        this.listener =listener;
    }

    @Override
    public itemMovimentiDetails getChild(int listPosition, int expandedListPosition)
    {
        // expandedListPosition is ignored because getChildrenCount returns only 0 or 1, so the
        // single child is found from the group alone.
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
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final itemMovimentiDetails movimento = getChild(listPosition, expandedListPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lista_movimenticadhoc, parent, false);
        }

        TextView indirizzoBuono1 = convertView.findViewById(R.id.indirizzo_buono);
        TextView indirizzoBuono2 = convertView.findViewById(R.id.indirizzo_buono2);
        Button bottoneRicevuta = convertView.findViewById(R.id.ricevuta_acquisto_button);
        Button bottoneRicevutadisdetta = convertView.findViewById(R.id.ricevuta_recesso_button);

        // The child's pos object must be a PosMovimenti or null, otherwise this cast throws
        // ClassCastException.
        PosMovimenti mov = (PosMovimenti) movimento.getPosAsObject();

        // Both address lines are cleared and hidden first because convertView may be recycled, and
        // a row without pos data would otherwise keep the previous row's text.
        indirizzoBuono1.setText("");
        indirizzoBuono1.setVisibility(View.GONE);

        indirizzoBuono2.setText("");
        indirizzoBuono2.setVisibility(View.GONE);

        if (mov!=null){
            indirizzoBuono1.setText(mov.getName());
            indirizzoBuono1.setVisibility(View.VISIBLE);
            indirizzoBuono2.setText(mov.getFullStreetAddress());
            indirizzoBuono2.setVisibility(View.VISIBLE);
        }
        // Buttons start hidden on every bind and become visible only when a portal flag asks for
        // them.
        bottoneRicevuta.setVisibility(View.INVISIBLE);
        bottoneRicevutadisdetta.setVisibility(View.INVISIBLE);

        PortalMovimenti portal = (PortalMovimenti) movimento.getPortalAsObject();

        // When both pos and portal are present, the portal text overwrites the pos text set above.
        if(portal!=null) {
            indirizzoBuono1.setText(portal.getOrderDescription());
            indirizzoBuono1.setVisibility(View.VISIBLE);
            // The time must have at least four characters in hour-minute order: "1435" becomes
            // "Ora Acquisto: 14:35". A shorter string throws StringIndexOutOfBoundsException.
            String h1 = movimento.getTime();
            String ora = h1.substring(0, 2);
            String minuti = h1.substring(2, 4);

            indirizzoBuono2.setText("Ora Acquisto: " + ora + ":" + minuti);
            indirizzoBuono2.setVisibility(View.VISIBLE);

            if (portal.getDownloadReceipt()) {
                bottoneRicevuta.setVisibility(View.VISIBLE);
                bottoneRicevuta.setEnabled(true);
                bottoneRicevuta.setClickable(true);
            }


            if (portal.getDownloadReceiptCancellation()) {
                bottoneRicevutadisdetta.setVisibility(View.VISIBLE);
                bottoneRicevutadisdetta.setEnabled(true);
                bottoneRicevutadisdetta.setClickable(true);
            }
        }

        // Even positions get white and odd positions light grey. getGroupView uses the same rule,
        // so a child matches its group's stripe.
        if (listPosition % 2 == 0) {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.color_bianco));
        } else {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.cl_grigio_ultra_light));
        }

        // Both buttons stay INVISIBLE unless portal is non-null, and an invisible view does not take
        // clicks, so these listeners only run for portal movements. They are set on every bind
        // because the views are recycled.
        bottoneRicevuta.setOnClickListener(v -> {
            // The portal's order UUID is appended as the only query parameter.
            String url = Environment.BaseUrl+"download/gift_card_receipt?order_uuid=" + portal.getOrderUuid();
            getPdfStream(url);
        });

        bottoneRicevutadisdetta.setOnClickListener(v -> {
            String url = Environment.BaseUrl+"download/gift_card_receipt_cancellation?order_uuid=" + portal.getOrderUuid();
            getPdfStream(url);
        });




        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition)
    {
        itemMovimentiDetails item = getGroup(listPosition);
        // Groups whose item has neither pos nor portal data report zero children, so they cannot
        // open and getChildView is never asked for them.
        return shouldExpandGroup(item) ? 1 : 0;
    }


    @Override
    public itemMovimentiDetails getGroup(int listPosition)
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
        // Ids are plain positions, which matches hasStableIds returning false.
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent)
    {
        itemMovimentiDetails listTitle = getGroup(listPosition);
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_header_chmovimenti, parent, false);
        }
        ImageView arrowImageView = convertView.findViewById(R.id.imageView43);

        TextView amount = convertView.findViewById(R.id.amount);
        TextView date = convertView.findViewById(R.id.data);
        TextView descrizione = convertView.findViewById(R.id.descrizione);

        // The arrow is shown only for groups that can open, turned 180 degrees while expanded.
        // Otherwise it is GONE so it takes no space.
        boolean shouldExpand = shouldExpandGroup(listTitle);

        if (shouldExpand) {
            arrowImageView.setVisibility(View.VISIBLE);
            arrowImageView.setRotation(isExpanded ? 180 : 0);
        } else {
            arrowImageView.setVisibility(View.GONE);
        }

        // Only values above zero get a leading "+". Zero and negative amounts are shown with no
        // added sign.
        if (Engine.formatStringForDouble(listTitle.getAmount()) > 0) {
            amount.setText("+" + Engine.formatStringAsDouble(listTitle.getAmount()) + " €");
        } else {
            amount.setText(Engine.formatStringAsDouble(listTitle.getAmount()) + " €");
        }
        descrizione.setText(listTitle.getType());
        date.setText(MethodDate.formatDateToDisplay(listTitle.getDate()));


        if (listPosition % 2 == 0) {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.color_bianco));
        } else {
            convertView.setBackgroundColor(this.context.getResources().getColor(R.color.cl_grigio_ultra_light));
        }
        return convertView;
    }

    /**
     * pos or portal counts as data when it is a non-empty JSON array or any JSON object. For
     * example, [] gives false, {} gives true, and a JSON null or primitive gives false.
     */
    private boolean shouldExpandGroup(itemMovimentiDetails listTitle) {
        // Verifica se `pos` o `portal` contengono dati validi
        boolean hasPosData = listTitle.getPos() != null &&
                (listTitle.getPos().isJsonArray() && listTitle.getPos().getAsJsonArray().size() > 0 ||
                        listTitle.getPos().isJsonObject());

        boolean hasPortalData = listTitle.getPortal() != null &&
                (listTitle.getPortal().isJsonArray() && listTitle.getPortal().getAsJsonArray().size() > 0 ||
                        listTitle.getPortal().isJsonObject());

        // Se c'è almeno un dato valido, espandi il gruppo
        return hasPosData || hasPortalData;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids change with position, so the list cannot keep them stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition)
    {
        return true;
    }
    /**
     * The context must be an ActivityMain, because its spinner is reached by casting. The request
     * carries the global token as a Bearer Authorization header, and the spinner stays visible
     * until one of the callbacks hides it.
     */
    public void getPdfStream(String url)
    {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);

        ((ActivityMain)context).getSpinner().setVisibility(View.VISIBLE);

        CallManager.getPdfStream(null, new BaseActivity.VolleyCallback()
        {
            @Override
            public void onSuccess(String result) {
                ((ActivityMain)context).getSpinner().setVisibility(View.GONE);

                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    // A missing key reads as "", so a response without base64 shows an error
                    // popup. A response without file_name is saved as "Documento.pdf".
                    String base64Pdf = jsonResponse.optString("base64",  "");
                    String fileName = jsonResponse.optString("file_name", ""); // Recuperiamo il nome del file
                    if (base64Pdf.isEmpty()) {

                        ((ActivityMain)context).getSpinner().setVisibility(View.GONE);
                        Alert.PopUP_Errore(context, "Errore download dati");
                    } else {
                        Engine.CreateFile(context, fileName.isEmpty() ? "Documento.pdf" : fileName, base64Pdf);

                    }
                } catch (JSONException e) {
                    // The spinner was already hidden above. A malformed response is reported as a
                    // download error.
                    e.printStackTrace();
                    Alert.PopUP_Errore(context, "Errore download dati");
                }
            }

            // On failure the spinner is hidden and the error text from CallManager is shown
            // unchanged.
            @Override
            public void onError(String error) {
                ((ActivityMain)context).getSpinner().setVisibility(View.GONE);

                Alert.PopUP_Errore(context, error);
            }
        }, Engine.getContext(), headers, url);
    }
}
