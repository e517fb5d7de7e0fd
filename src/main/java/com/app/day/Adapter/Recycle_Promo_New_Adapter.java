/*
 * Shows promo entries in the item_promo_new layout, each with a title, a subtitle and the bean's
 * logo as its image. Tapping the logo fills a Bundle with the page URL, the title and the page id,
 * plus the Firebase screen keys that isPromo picks, and opens Fragment_WebUrl through
 * Engine.startFragment. The tap path matches Recycle_Promo_Adapter's, while the row layout, the
 * logo in place of the image URL and the subtitle view differ.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.PromoBean;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Fragment_WebUrl;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_Promo_New_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<PromoBean> arrayList;
    Activity act;
    FragmentManager F_Manager;
    /**
     * Unboxed when the logo is tapped, so a null value throws at that point and not at
     * construction.
     */
    Boolean isPromo;
    public Recycle_Promo_New_Adapter(ArrayList<PromoBean> arrayList, Activity act, FragmentManager F_Manager,Boolean isPromo){
        this.act=act;
        this.arrayList = arrayList;
        this.F_Manager=F_Manager;
        this.isPromo=false;
        // The parameter's value wins over the false assigned just before it.
        this.isPromo=isPromo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Engine.getLayoutInflater();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_new, parent, false);
        return new MyViewHolder(v);
    }



    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        MyViewHolder viewHolder = (MyViewHolder) holder;
        populateItemRows(viewHolder,position);
    }


    private void populateItemRows(MyViewHolder viewHolder, int position) {
        // Kept final so the tap handler opens the page of the bean bound here.
        final PromoBean itemNews=arrayList.get(position);
        viewHolder.TitoloLocale.setText(itemNews.getTitle());
        // The bean's text fills the subtitle view in this layout.
        viewHolder.Sottotitolo.setText(itemNews.getText());

        // An empty logo clears the image view and cancels a load still pending for it.
        Engine.LoadImageWithPicasso(itemNews.getLogo(),viewHolder.Img_News);

        // The click listener is set on every bind, so a reused row never keeps a previous bean's
        // handler.
        viewHolder.Img_News.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("UrlWeb", itemNews.getUrlPage());
                b.putString("title", itemNews.getTitle());
                b.putInt("idDettaglio", itemNews.getPageId());
                // True sends the promo detail keys, false the online delivery detail keys.
                if(isPromo)
                {
                    b.putString("firebaseScreenClass", Environment.Fire_SClass_Promo);
                    b.putString("firebaseScreenName",Environment.Fire_SName_Dettaglio_Promo);
                }
                else
                {
                    b.putString("firebaseScreenClass", Environment.Fire_SClass_Online);
                    b.putString("firebaseScreenName",Environment.Fire_SName_Dettaglio_Delivery_Online);

                }
                // The Bundle built above is the only data the new fragment gets from this row.
                Engine.startFragment(act, new Fragment_WebUrl(), b);
            }
        });
    }


    @Override
    public int getItemCount() {
        // The size is read on each call, so a list changed in place needs notifying for the change
        // to show.
        return arrayList.size();
    }

    /**
     * The three views are looked up once per holder and reused on every bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView TitoloLocale,Sottotitolo;
        ImageView Img_News;

        public MyViewHolder(final View v) {
            super(v);
            TitoloLocale = v.findViewById(R.id.textViewTitle);
            Sottotitolo=v.findViewById(R.id.textViewSubTitle);
            Img_News=v.findViewById(R.id.imageView18New);
        }
    }


}
