/*
 * Shows online gift card partners as logo images, with an overlay image on cards flagged as
 * stand-by. Tapping a logo opens Fragment_Online_CadHocW_Dettaglio through Engine.startFragment,
 * passing the card under "partner". A stand-by card opens nothing and shows a popup saying gift
 * cards will be available soon.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.GiftCard;
import com.app.day.Engine.Alert;
import com.app.day.Engine.Engine;
import com.app.day.Fragment.Cadhoc.Fragment_Online_CadHocW_Dettaglio;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_OnlineCadHoc_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity act;
    ArrayList<GiftCard> arrayList;
    FragmentManager F_Manager;

    public Recycle_OnlineCadHoc_Adapter(ArrayList<GiftCard> arrayList, Activity act, FragmentManager F_Manager) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_online_cadhoc, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        populateItemRows((MyViewHolder) viewHolder, position);
    }

    private void populateItemRows(MyViewHolder holder, final int position) {

        // An empty logo clears the image and cancels a load still pending for it. Overlay
        // visibility is updated for every card.
        Engine.LoadImageWithPicassoNotCrop(arrayList.get(position).getLogo(),holder.Img_News);
        if (arrayList.get(position).isStandBy()) {
            holder.rlItem.setVisibility(View.VISIBLE);
        } else {
            holder.rlItem.setVisibility(View.GONE);
        }

        // The stand-by flag is read again from the list at tap time, so the tap follows the card's
        // current flag rather than the one seen at bind.
        holder.Img_News.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!arrayList.get(position).isStandBy()) {
                    Bundle b = new Bundle();
                    b.putSerializable("partner", arrayList.get(position));
                    Engine.startFragment(act, new Fragment_Online_CadHocW_Dettaglio(), b);
                }else{
                    Alert.PopUP_Errore(act,"Gift Card presto disponibili");
                }
            }
        });


    }

    @Override
    public int getItemCount() {
            return arrayList.size();
    }


    public static class MyViewHolder extends RecyclerView.ViewHolder{

        /**
         * rlItem is the stand-by overlay shown over the logo.
         */
        ImageView Img_News,rlItem;

        public MyViewHolder(View view) {
            super(view);
            Img_News = (ImageView) view.findViewById(R.id.imageView18);
            rlItem = (ImageView) view.findViewById(R.id.imageView49);
        }
    }

}
