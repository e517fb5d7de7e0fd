/*
 * Shows promo entries in the item_promo_double layout, each with a title, a text and an image
 * loaded from the bean's image URL. Tapping the image builds a Bundle with the page URL, the title
 * and the page id, then opens Fragment_WebUrl through Engine.startFragment. The isPromo flag
 * passed to the constructor picks which pair of Firebase screen class and screen name values from
 * Environment goes into that Bundle.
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

public class Recycle_Promo_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<PromoBean> arrayList;
    Activity act;
    FragmentManager F_Manager;
    /**
     * Chooses the promo analytics keys when true and the online delivery keys when false. It is
     * unboxed in the click handler, so a null value throws there.
     */
    Boolean isPromo;

    public Recycle_Promo_Adapter(ArrayList<PromoBean> arrayList, Activity act, FragmentManager F_Manager, Boolean isPromo){
        this.act=act;
        this.arrayList = arrayList;
        this.F_Manager=F_Manager;
        this.isPromo=false;
        // The value passed in replaces the false set on the line above.
        this.isPromo=isPromo;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Engine.getLayoutInflater();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_double, parent, false);
        return new MyViewHolder(v);
    }



    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        MyViewHolder viewHolder = (MyViewHolder) holder;
        populateItemRows(viewHolder,position);
    }



    private void populateItemRows(MyViewHolder viewHolder, int position) {

        // Final, so the click handler keeps this row's bean even after the holder is rebound.
        final PromoBean itemNews = arrayList.get(position);
        viewHolder.TitoloLocale.setText(itemNews.getTitle());
        // The bean's text goes into the view held as Data.
        viewHolder.Data.setText(itemNews.getText());

        // An empty URL clears the image view and cancels a load still pending for it.
        Engine.LoadImageWithPicasso(itemNews.getUrlImmagine(),viewHolder.Img_News);

        viewHolder.Img_News.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keys UrlWeb, title and idDettaglio are what Fragment_WebUrl is given to show
                // the page.
                Bundle b = new Bundle();
                b.putString("UrlWeb", itemNews.getUrlPage());
                b.putString("title", itemNews.getTitle());
                b.putInt("idDettaglio", itemNews.getPageId());
                // Only the analytics screen keys depend on isPromo. The URL, the title and the id
                // are the same either way.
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
                // Each tap creates a new Fragment_WebUrl, which Engine.startFragment shows with
                // this Bundle.
                Engine.startFragment(act, new Fragment_WebUrl(), b);
            }
        });

    }



    @Override
    public int getItemCount() {
        // A null list would throw here and in binding, so callers must pass one.
        return arrayList.size();
    }

    /**
     * Sottotitolo is looked up in the layout, but binding never sets it.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView TitoloLocale,Data,Sottotitolo;
        ImageView Img_News;

        public MyViewHolder(final View v) {
            super(v);
            TitoloLocale = v.findViewById(R.id.textView23);
            Data = v.findViewById(R.id.textView22);
            Sottotitolo=v.findViewById(R.id.textView24);
            Img_News=v.findViewById(R.id.imageView18);

        }
    }


}
