/*
 * Shows the brands that have gift cards as a list of logos, with a loading row, and passes a
 * tapped brand to the fragment that owns the list. getItemViewType treats a null element, a null
 * uuid or the uuid "footer" as the loading row, and anything else as a brand. Tapping a logo shows
 * the ActivityMain spinner and calls the fragment's getGiftDetailsForBrand with a URL for the
 * first page of that brand's cards.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_GiftCard;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_GiftCardCadHoc_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<itemGiftBrand> arrayList;
    Activity act;
    FragmentManager F_Manager;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    Fragment_CadHoc_GiftCard listener;

    /**
     * The owning fragment is kept as listener, so a tap can call its getGiftDetailsForBrand
     * directly.
     */
    public Recycle_GiftCardCadHoc_Adapter(ArrayList<itemGiftBrand> arrayList, Activity act, FragmentManager F_Manager, Fragment_CadHoc_GiftCard listener) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
        this.listener = listener;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_LOADING) {
            Engine.getLayoutInflater();
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        Engine.getLayoutInflater();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_cadhoc, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // An element with a uuid is a brand row unless that uuid is "footer". A null element or a
        // null uuid also gives the loading row, so a trailing null added to the list shows the
        // spinner row.
        return arrayList.get(position) != null && arrayList.get(position).getUuid() != null ? arrayList.get(position).getUuid().equals("footer") ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only two holder classes are ever created, so any holder that is not a MyViewHolder is a
        // LoadingViewHolder and the cast holds.
        if (holder instanceof MyViewHolder) {
            populateItemRows((MyViewHolder) holder, position);
        } else {
            populateLoading((LoadingViewHolder) holder, position);
        }
    }

    private void populateItemRows(MyViewHolder holder, int position) {

        // An empty logo clears the image and cancels a load still pending for it.
        Engine.LoadImageWithPicassoNotCrop(arrayList.get(position).getLogo(), holder.Img_News);

        // The second ImageView is hidden on every bind, so it never shows in this list.
        holder.rlItem.setVisibility(View.GONE);

        holder.Img_News.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) act).getSpinner().setVisibility(View.VISIBLE);
                // The URL asks the gift endpoint for this account's cards of the tapped brand,
                // page 1, sorted by order_id and order_row with both descending. The brand item is
                // passed along with it. act must be an ActivityMain for the spinner cast.
                listener.getGiftDetailsForBrand(Environment.API_GiftForBrand + Environment.UUID + "/gc_partner?partner.uuid=" + arrayList.get(position).getUuid() + "&sort=order_id,order_row&desc=order_id,order_row&page=1", arrayList.get(position));
            }
        });

    }




    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    private void populateLoading(LoadingViewHolder holder, int position) {


    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView Img_News, rlItem;

        public MyViewHolder(View itemView) {
            super(itemView);

            Img_News = (ImageView) itemView.findViewById(R.id.imageView18);
            rlItem = (ImageView) itemView.findViewById(R.id.imageView49);

        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);

        }
    }
}
