/*
 * Shows the gift cards bought for one brand, with three kinds of row chosen by sentinel order ids:
 * a card row, a "loading" row and a "footer" row that downloads a receipt PDF. getItemViewType
 * maps each element to a type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes the holder to the matching populate method. A card row can be marked
 * used or not used through sendSelectionUsed, which changes the item and the row only after the
 * server answers OK. getPdfStream fetches a PDF as base64 and writes it with Engine.CreateFile.
 * Both network methods cast the activity to ActivityMain to show and hide its spinner, so the
 * adapter must be given an ActivityMain.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrandDetails;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodDate;
import com.app.day.Fragment.Fragment_WebUrl;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Recycle_GiftCardCadHocDetails_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<itemGiftBrandDetails> arrayList;
    Activity act;
    FragmentManager F_Manager;
    /**
     * View type ids returned by getItemViewType and read back in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_Footer = 2;


    public Recycle_GiftCardCadHocDetails_Adapter(ArrayList<itemGiftBrandDetails> arrayList, Activity act, FragmentManager F_Manager) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Footer and loading rows get their own layouts; any other type falls through to the card
        // row layout.
        if (viewType == VIEW_TYPE_Footer) {
            Engine.getLayoutInflater();
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_details_cadhoc_pdf, parent, false);
            return new pdfViewHolder(view);

        } else if (viewType == VIEW_TYPE_LOADING) {
            Engine.getLayoutInflater();
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        Engine.getLayoutInflater();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_details_cadhoc, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatch is on the holder's class rather than on the view type, which works because each
        // type creates exactly one holder class.
        if (holder instanceof MyViewHolder) {
            populateItemRows((MyViewHolder) holder, position);
        } else if (holder instanceof pdfViewHolder) {
            populatePdfItemRows((pdfViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            populateLoading((LoadingViewHolder) holder, position);
        }


    }

    private void populatePdfItemRows(pdfViewHolder holder, int position) {
        // The receipt URL is built from the footer element's own order uuid, at the position
        // captured when the row was bound.
        holder.lnDetails.setOnClickListener(view -> getPdfStream(Environment.BaseUrl + "download/" + "gift_card_receipt?order_uuid=" + arrayList.get(position).getOrderUuid()));
    }

    private void populateItemRows(MyViewHolder holder, int position) {
        holder.txtData.setText(MethodDate.converisioneDataPerGift2(arrayList.get(position).getOrderDate()));
        // The amount arrives as text and may use a comma as the decimal separator. Replacing it
        // with a dot lets Double.parseDouble read it, so "25,50" becomes 25.5 before
        // getOnlyIntegerValue formats it and "€" is appended. Text that is still not a number
        // throws NumberFormatException.
        holder.txtPrice.setText(MethodAccount.getOnlyIntegerValue(Double.parseDouble(arrayList.get(position).getGcAmount().replace(",", "."))) + "€");

        Engine.LoadImageWithPicassoNew(arrayList.get(position).getPartner().getLogo(), holder.imgBrand);

        // The checkbox state comes from gcUsed. A value equal to Environment.giftUtilizzata means
        // used (checked, orange tint), and any other value means not used (grey). This runs on
        // every bind, so a recycled holder never keeps another row's state.
        if (arrayList.get(position).getGcUsed().equals(Environment.giftUtilizzata)) {
            holder.txtCheck.setText("UTILIZZATA");
            holder.checkUtilizzata.setChecked(true);
            holder.checkUtilizzata.setButtonTintList(Engine.getColorArancione());
        } else {
            holder.txtCheck.setText("SEGNA COME\nUTILIZZATA");
            holder.checkUtilizzata.setChecked(false);
            holder.checkUtilizzata.setButtonTintList(Engine.getColorGrigio());
        }
        // The checkbox is disabled so a tap cannot flip it locally. The only way to change it is a
        // tap on rl_used, which sends the opposite of the current checked state to
        // sendSelectionUsed and lets the server decide.
        holder.checkUtilizzata.setEnabled(false);


        //CHECK USATA
        holder.rl_used.setOnClickListener(view -> sendSelectionUsed(!holder.checkUtilizzata.isChecked(), arrayList.get(position), holder));

        //OPEN PREVIEW
        holder.lnDetails.setOnClickListener(view ->
        {
            // A gcCode that does not start with "http" is not a link, so the card is downloaded
            // through the API by order uuid and order row. A link ending in ".pdf" goes to an
            // external PDF viewer, and any other link opens in Fragment_WebUrl with an empty
            // title.
            if (!arrayList.get(position).getGcCode().startsWith("http")) {
                getPdfStream(Environment.API_GiftForBrand + "download?order_uuid=" + arrayList.get(position).getOrderUuid() + "&order_row=" + arrayList.get(position).getOrderRow());
            } else {
                if (arrayList.get(position).getGcCode().endsWith(".pdf")) {
                    try {
                        // ACTION_VIEW with the application/pdf type matches only apps that declare
                        // they open PDFs. When there is none, startActivity throws
                        // ActivityNotFoundException, which the catch below handles.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(arrayList.get(position).getGcCode()), "application/pdf");
                        act.startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();

                        // The fallback asks for confirmation. On "Continua" it opens the same URL
                        // with no type set, so any app that handles the link, such as a browser,
                        // can take it; "Annulla" does nothing.
                        Alert.PopUpCallBack(act, "Per visualizzare direttamente la GIFTCARD installare un visualizzatore di pdf.\nContinuando il file verrà scaricato e lo si potrà aprire tramite browser.", "Continua", "Annulla", new BaseActivity.VolleyCallback() {
                            @Override
                            public void onSuccess(String MSG) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(arrayList.get(position).getGcCode()));
                                act.startActivity(browserIntent);
                            }

                            @Override
                            public void onError(String message) {
                            }
                        });
                    }

                } else {
                    //CHIAMO WEBVIEW
                    Bundle bn = new Bundle();
                    bn.putString("UrlWeb", arrayList.get(position).getGcCode());
                    bn.putString("title", "");
                    Engine.startFragment(act, new Fragment_WebUrl(), bn);
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    /**
     * Card row: date, price, brand logo, the used checkbox with its label, and two tap areas, one
     * to toggle used and one to open the card.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtData, txtPrice, txtCheck;
        ImageView imgBrand;
        CheckBox checkUtilizzata;
        RelativeLayout lnDetails, rl_used;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtData = (TextView) itemView.findViewById(R.id.textView122);
            imgBrand = (ImageView) itemView.findViewById(R.id.imageView122);
            txtPrice = (TextView) itemView.findViewById(R.id.textView123);
            txtCheck = (TextView) itemView.findViewById(R.id.textView125);
            checkUtilizzata = (CheckBox) itemView.findViewById(R.id.checkBox2);

            rl_used = (RelativeLayout) itemView.findViewById(R.id.rl_used);
            lnDetails = (RelativeLayout) itemView.findViewById(R.id.rl_item_locale_list);

        }
    }

    /**
     * The footer row holds only the tap area that starts the receipt download.
     */
    public static class pdfViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lnDetails;

        public pdfViewHolder(View itemView) {
            super(itemView);
            lnDetails = (RelativeLayout) itemView.findViewById(R.id.rl_item_locale_list);

        }
    }

    /**
     * Holds no views; the loading row is shown as inflated and never receives data.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);

        }
    }

    @Override
    public int getItemViewType(int position) {

        // Sentinel elements are recognised by orderId: "footer" and "loading" pick those rows, and
        // any other id is a card. orderId must be non-null because equals is called on it.
        if (arrayList.get(position).getOrderId().equals("footer")) {
            return VIEW_TYPE_Footer;
        } else if (arrayList.get(position).getOrderId().equals("loading")) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Builds the parameters for the "use" endpoint. Order uuid and order row identify the card,
     * and operation is "used" or "not-used" depending on checked, so a tap on an unchecked row
     * sends "used". On success the holder passed in is updated directly, together with the item,
     * without a notify call.
     */
    public void sendSelectionUsed(boolean checked, itemGiftBrandDetails item, MyViewHolder holder) {
        final Map<String, String> Param = new HashMap<>();

        Param.put("order_uuid", item.getOrderUuid());
        Param.put("order_row", item.getOrderRow());
        Param.put("operation", checked ? "used" : "not-used");

        ((ActivityMain) act).getSpinner().setVisibility(View.VISIBLE);

        // The spinner is shown before the call and hidden in both callbacks, so any answer,
        // success or error, clears it.
        CallManager.sendSelectionGift(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String MSG) {

                try {
                    ((ActivityMain) act).getSpinner().setVisibility(View.GONE);

                    JSONObject object = new JSONObject(MSG);

                    // Only a status of "OK" shows the description and changes the row. The list
                    // item changes with the holder's views, so a later rebind of this row shows the
                    // new state. Any other status, or a response that is not valid JSON, leaves the
                    // row unchanged.
                    if (object.optString("status").equals("OK")) {
                        // The server's description is shown through the same popup that is used
                        // for errors.
                        Alert.PopUP_Errore(act, object.optString("description"));
                        item.setGcUsed(checked ? Environment.giftUtilizzata : Environment.giftNonUtilizzata);
                        if(checked){
                            holder.txtCheck.setText("UTILIZZATA");
                            holder.checkUtilizzata.setChecked(true);
                            holder.checkUtilizzata.setButtonTintList(Engine.getColorArancione());
                        }else{
                            holder.txtCheck.setText("SEGNA COME\nUTILIZZATA");
                            holder.checkUtilizzata.setChecked(false);
                            holder.checkUtilizzata.setButtonTintList(Engine.getColorGrigio());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onError(String message) {
                ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(act, message);
            }
        }, Engine.getContext(), Param, Environment.API_GiftForBrand + "use");

    }

    /**
     * Downloads a document returned as JSON that holds the file as base64 text. The map carries an
     * Authorization entry with the bearer token from Environment.Token and is handed to
     * CallManager.getPdfStream together with the url.
     */
    public void getPdfStream(String url) {
        final Map<String, String> Param = new HashMap<>();
        Param.put("Authorization", "Bearer " + Environment.Token);

        ((ActivityMain) act).getSpinner().setVisibility(View.VISIBLE);

        CallManager.getPdfStream(null, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String MSG) {

                ((ActivityMain) act).getSpinner().setVisibility(View.GONE);

                try {
                    JSONObject rootObject = new JSONObject(MSG);
                    String base64 = rootObject.optString("base64");
                    String nameFile = rootObject.optString("file_name");

                    // optString returns "" for a missing key, so a missing or empty base64 field
                    // is treated as a failed download: the error is shown and nothing is written.
                    // A missing file_name falls back to "Documento.pdf".
                    if (base64.isEmpty()) {
                        ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                        Alert.PopUP_Errore(act, "Errore download dati");
                        return;
                    }

                    Engine.CreateFile(act, nameFile.isEmpty() ? "Documento.pdf" : nameFile, base64);


                } catch (JSONException e) {
                    // A body that is not JSON ends up here; the spinner was already hidden at the
                    // top of onSuccess.
                    e.printStackTrace();
                    Alert.PopUP_Errore(act, "Errore download dati");
                }

            }

            @Override
            public void onError(String message) {
                ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(act, message);
            }
        }, Engine.getContext(), Param, url);

    }


    /**
     * The loading row has nothing to bind; the method lets onBindViewHolder handle all three kinds
     * the same way.
     */
    private void populateLoading(LoadingViewHolder holder, int position) {
    }

}
