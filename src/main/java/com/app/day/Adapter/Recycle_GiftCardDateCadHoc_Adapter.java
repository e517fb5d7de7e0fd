/*
 * Shows a customer's gift card orders grouped by date in a RecyclerView. Each row has the partner
 * logo, the formatted order date, the total amount in euros and the quantity, and a marker entry
 * shows as a loading row. onCreateViewHolder picks the layout from getItemViewType, and
 * onBindViewHolder fills only order rows. Tapping a row shows the ActivityMain spinner and hands
 * the detail request URL and the tapped item to the owning Fragment_CadHoc_GiftCard.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Beans.GiftCardCadhoc.itemGiftDate;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodDate;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_GiftCard;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_GiftCardDateCadHoc_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity act;
    ArrayList<itemGiftDate> arrayList;
    FragmentManager F_Manager;
    /**
     * Fragment that performs the order detail request when a row is tapped; the adapter only
     * builds the URL and passes the item along.
     */
    Fragment_CadHoc_GiftCard listener;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    public Recycle_GiftCardDateCadHoc_Adapter(ArrayList<itemGiftDate> arrayList, Activity act, FragmentManager F_Manager, Fragment_CadHoc_GiftCard listener) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: any value other than VIEW_TYPE_ITEM gets the
        // loading layout and an empty LoadingViewHolder.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_gift_bydate_cadhoc, parent, false);
            return new MyViewHolder(v);
        } else
            {
            View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            populateItemRows((MyViewHolder) holder, position);
        } else {
            populateLoading((Recycle_GiftCardDateCadHoc_Adapter.LoadingViewHolder) holder,position);
        }

    }

    private void populateItemRows(MyViewHolder holder, final int i) {
        // With no partner or an empty logo string, the image is cleared and a load still pending
        // for it is cancelled.
        Engine.LoadImageWithPicassoNotCrop(arrayList.get(i).getPartner()!=null ? arrayList.get(i).getPartner().getLogo() : null,holder.imgBrand);
        holder.txtData.setText(MethodDate.converisioneDataPerGift(arrayList.get(i).getOrderDate()));

        // The amount arrives as text that may use a comma as decimal separator. Replacing it lets
        // Double.parseDouble read it, so "12,50" becomes "12.50" and then 12.5, which
        // MethodAccount formats before the euro sign is appended.
        String val = arrayList.get(i).getOrderTotalAmount().replace(",",".");
        double valori = Double.parseDouble(val);
        val = MethodAccount.getOnlyIntegerValue(valori);
        holder.txtPrice.setText(val + "€");
        holder.txtQuantity.setText(arrayList.get(i).getOrderTotalQuantity());

        // act is cast to ActivityMain on each tap, so the adapter must be built with that
        // activity. The position used is the one captured when the row was bound.
        holder.lnDetails.setOnClickListener(v -> {
            ((ActivityMain)act).getSpinner().setVisibility(View.VISIBLE);
            listener.getGiftDetailsForDate(Environment.API_GiftForBrand+Environment.UUID+"/order_detail?order_uuid="+arrayList.get(i).getOrderUuid()+"&sort=order_row&page=1",arrayList.get(i));
        });

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An entry whose order id is the literal "footer" stands for the loading row; every other
        // entry is an order row.
        return (arrayList.get(position).getOrderId().equals("footer")) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txtData,txtPrice,txtQuantity;
        ImageView imgBrand;
        RelativeLayout lnDetails;

        public MyViewHolder(View view) {
            super(view);
            txtData = view.findViewById(R.id.textView122);
            imgBrand = view.findViewById(R.id.imageView18);
            txtPrice = view.findViewById(R.id.textView123);
            txtQuantity = view.findViewById(R.id.textView124);
            lnDetails = view.findViewById(R.id.rl_item_locale_list);
        }
    }

    /**
     * Loading rows carry no data, so the layout is shown as inflated.
     */
    private void populateLoading(Recycle_GiftCardDateCadHoc_Adapter.LoadingViewHolder holder, int i) {
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View view) {
            super(view);
        }

    }

}
