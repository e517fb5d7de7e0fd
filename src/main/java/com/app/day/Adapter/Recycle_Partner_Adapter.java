/*
 * Shows a list of partner images, one per bean, with no text or click handling. Each row inflates
 * the list_item_partners layout, and on bind the bean's URL is loaded into its image view through
 * Engine.LoadImageWithPicassoNotCrop.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.Partner_Bean;
import com.app.day.Engine.Engine;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_Partner_Adapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must not be null, because getItemCount and onBindViewHolder read it directly.
     */
    ArrayList<Partner_Bean> arrayList;
    Activity act;
    FragmentManager F_Manager;
    private static final int TYPE_HEADER = 0;

    public Recycle_Partner_Adapter(ArrayList<Partner_Bean> arrayList, Activity act, FragmentManager F_Manager){
        this.act=act;
        this.arrayList = arrayList;
        this.F_Manager=F_Manager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Engine.getLayoutInflater();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_partners, parent, false);
        return new MyViewHolder(v);
    }



    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        MyViewHolder viewHolder = (MyViewHolder) holder;
        // The image URL comes from the bean at this position, and the helper in Engine does the
        // loading.
        Engine.LoadImageWithPicassoNotCrop(arrayList.get(position).getUrl(),viewHolder.img_partner);
    }



    @Override
    public int getItemCount() {
        // The row count follows the list's current size, so a change to the list shows only once
        // the adapter is notified.
        return arrayList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView img_partner;


        public MyViewHolder(View v) {
            super(v);
            img_partner = v.findViewById(R.id.imageView14);

        }
    }


}
