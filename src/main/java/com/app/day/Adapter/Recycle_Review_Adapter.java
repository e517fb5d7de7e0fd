/*
 * Shows one review per row: the author name, the text, the relative time and the rating string.
 * The same rating also drives five star images. onBindViewHolder parses the rating and hands the
 * number to setRatingStars, which first empties all five stars and then colors them by
 * whole-number thresholds using drawables from the activity's resources. A rating that is null or
 * the text "null" shows all stars empty.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.RatingReview;
import com.app.day.Engine.Engine;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_Review_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<RatingReview> arrayList;
    /**
     * setRatingStars reads the star drawables through this activity, so it must be set before any
     * bind.
     */
    Activity act;
    FragmentManager F_Manager;
    public Recycle_Review_Adapter(ArrayList<RatingReview> arrayList, Activity act, FragmentManager F_Manager){
        this.act=act;
        this.arrayList = arrayList;
        this.F_Manager=F_Manager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Engine.getLayoutInflater();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Every field of the row comes from this one review.
        RatingReview itemReview = arrayList.get(position);
        MyViewHolder viewRole = (MyViewHolder) holder;
        viewRole.titolo.setText(itemReview.getAuthor_Name());
        viewRole.testo.setText(itemReview.getText());
        viewRole.orario.setText(itemReview.getRelativeTime());
        // The rating is shown as the raw string, while the stars below use its parsed value.
        viewRole.Rating.setText(itemReview.getRating());

        // Stars are colored only when the rating parses as a number, else emptied. parseDouble throws
        // NumberFormatException on any other non-null text apart from "null".
        if(itemReview.getRating()!=null && !itemReview.getRating().equals("null"))
        {

            double rating=Double.parseDouble(itemReview.getRating());
            setRatingStars(rating, viewRole);
        }
        else setRatingStars(0, viewRole);
    }

    @Override
    public int getItemCount() { return arrayList.size();}

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView titolo,testo,orario,Rating;
        /**
         * The five stars are set one by one in setRatingStars, which is why each has its own
         * field.
         */
        ImageView Star_1,Star_2,Star_3,Star_4,Star_5;

        public MyViewHolder(View v) {
            super(v);
            titolo = v.findViewById(R.id.titolo);
            testo=v.findViewById(R.id.testo);
            orario=v.findViewById(R.id.orario);
            Rating=v.findViewById(R.id.textView21);
            Star_1=v.findViewById(R.id.star_1);
            Star_2=v.findViewById(R.id.star_2);
            Star_3=v.findViewById(R.id.star_3);
            Star_4=v.findViewById(R.id.star_4);
            Star_5=v.findViewById(R.id.star_5);
        }
    }

    /**
     * Colors the first whole-number count of stars, capped at five. For example, 3.7 colors three
     * stars and 5.4 colors five. A rating below 1.0 colors none. The five stars are emptied first,
     * since a reused row keeps the stars of the review it showed before.
     */
    public void setRatingStars(double rating, MyViewHolder holder)
    {
        holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_4.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_5.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        // The thresholds are tested from highest to lowest, so only the first that matches runs.
        // For example, 4.0 fails the 5.0 test and colors stars one to four.
        if(rating>=5.0)
        {
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_4.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_5.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
        }
        else if(rating>=4.0)
        {
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_4.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
        }
        else if(rating>=3.0)
        {
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
        }
        else if(rating>=2.0)
        {
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
        }
        else if(rating>=1.0)
        {
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellacolorata));
        }
    }
}
