/*
 * Lists venues in a RecyclerView with name, distance from a given location, address, type, rating
 * stars and review count, and opens a venue's detail screen on tap. A tap chains two calls through
 * CallManager. getDetailsLocale fetches the venue record and builds a Locale from the first JSON
 * object, then getAccordimenu fetches that venue's according_menu data and replaces frameContent
 * with Fragment_DettaglioLocale. The ActivityMain spinner stays visible across both calls and is
 * hidden on each error path and before navigating. The fields locale and details hold the last
 * bound and last fetched venue.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.LocaleBean.Locale;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodLocation;
import com.app.day.Fragment.Locali.Fragment_DettaglioLocale;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recycle_Locali_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity act;
    ArrayList<Locale> arrayList;
    FragmentManager F_Manager;
    /**
     * locale is overwritten on every bind, so it holds only the most recently bound row; details
     * holds the venue built by the latest successful getDetailsLocale.
     */
    Locale locale,details;
    /**
     * Reference point used for the distance text of every row.
     */
    Location location;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    public Recycle_Locali_Adapter(ArrayList<Locale> arrayList, Activity act, FragmentManager F_Manager,Location location) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
        this.location = location;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both branches return MyViewHolder. For a null entry the loading layout is inflated, and
        // binding it does nothing because populateItemRows skips null entries.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_lista_locali, parent, false);
            return new MyViewHolder(v);
        } else {
            View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new MyViewHolder(v);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,final int position) {
        if (holder instanceof MyViewHolder) {
            populateItemRows((MyViewHolder) holder, position);
        }else if (holder instanceof Recycle_Locali_Adapter.LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    private void populateItemRows(MyViewHolder holder, final int position){

        locale = arrayList.get(position);
        if(locale!=null) {
            //Dati
            holder.TitoloLocale.setText(locale.getName());
            holder.Metri.setText(MethodLocation.getDistanceFromTwoPoint(locale, location));
            // Address reads as street name, number, then city, e.g. "Main Street 10, Springfield".
            holder.IndirizzoStrada.setText(locale.getLocation().getAddress().getStreetAddress().getStreetName() + " "+ locale.getLocation().getAddress().getStreetAddress().getStreetNumber() + ", "+locale.getLocation().getAddress().getCittà());
            holder.Tipologia.setText(MethodLocation.getDescritionOfTagTypeLocal(locale.getType()));
            holder.Gradimento.setText(locale.getRating());
            // A null or empty review count leaves the text blank, so a reused row does not keep
            // the count of the venue it showed before; otherwise it reads like "12 RECENSIONI".
            if (locale.getReviewNumber() == null) {
                holder.Recensioni.setText("");
            } else if (!locale.getReviewNumber().equals("")) {
                holder.Recensioni.setText(locale.getReviewNumber() + " RECENSIONI");
            }else{
                holder.Recensioni.setText("");
            }
            //Stelle
            if (locale.getRating()== null || locale.getRating().equals("null") || locale.getRating().equals("")){
                setRatingStars(holder);
            }else{
                setRatingStars(holder);
                setRatingStars(Double.parseDouble(locale.getRating()),holder);
            }

            // The listener reads the list at the captured position rather than the locale field,
            // because that field changes with each later bind. Taps do nothing while
            // Environment.CadHocIsActive is true.
            holder.rl_item_locale_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!Environment.CadHocIsActive)
                        getDetailsLocale(arrayList.get(position));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row.
        return (arrayList.get(position) == null) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{

        TextView TitoloLocale,Metri,IndirizzoStrada,Tipologia,Gradimento,Recensioni;
        ImageView Star_1,Star_2,Star_3,Star_4,Star_5;
        RelativeLayout rl_item_locale_list;

        public MyViewHolder(View view) {
            super(view);
            TitoloLocale = (TextView)view.findViewById(R.id.textView7);
            Metri = (TextView)view.findViewById(R.id.textView9);
            IndirizzoStrada = (TextView)view.findViewById(R.id.textView10);
            Tipologia = (TextView)view.findViewById(R.id.textView11);
            Gradimento = (TextView)view.findViewById(R.id.textView12);
            Recensioni = (TextView)view.findViewById(R.id.recensioni);
            Star_1 = (ImageView)view.findViewById(R.id.star_1);
            Star_2 = (ImageView)view.findViewById(R.id.star_2);
            Star_3 = (ImageView)view.findViewById(R.id.star_3);
            Star_4 = (ImageView)view.findViewById(R.id.star_4);
            Star_5 = (ImageView)view.findViewById(R.id.star_5);
            rl_item_locale_list = (RelativeLayout)view.findViewById(R.id.rl_item_locale_list);
        }
    }

    /**
     * Loading rows carry no data to bind.
     */
    private void showLoadingView(Recycle_Locali_Adapter.LoadingViewHolder viewHolder, int position) {
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Fills whole stars from the left, one for each full point of rating, up to five; fractions
     * are dropped, so 3.7 fills three stars and 0.8 fills none. It only sets full stars, so
     * callers reset all five to empty first.
     */
    public void setRatingStars(double rating,MyViewHolder holder){
        if (rating >= 5){
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_4.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_5.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
        }else if(rating >= 4){
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_4.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
        }else if(rating >= 3){
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
        }else if(rating >= 2){
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
            holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
        }else if(rating >= 1){
            holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellapiena));
        }
    }

    /**
     * Sets all five stars to the empty drawable. Used when the venue has no rating, and before the
     * full stars are set, since a reused row keeps the stars of the venue it showed before.
     */
    public void setRatingStars(MyViewHolder holder){
        holder.Star_1.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_2.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_3.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_4.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
        holder.Star_5.setImageDrawable(act.getResources().getDrawable(R.mipmap.stellavuota));
    }

    /**
     * Shows the spinner and requests the venue record at API_Review_Locale/<uuid> with the bearer
     * token from Environment. The response must parse as a JSON array. Its first object becomes
     * details and starts getAccordimenu, which keeps the spinner up. An empty array just hides the
     * spinner. A non-object first element or unparsable JSON also shows an error popup, and a
     * failed request only hides the spinner.
     */
    public void getDetailsLocale(Locale locale){
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer "+ Environment.Token);

        ((ActivityMain)act).getSpinner().setVisibility(View.VISIBLE);

        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                JSONArray response = null;
                try {
                    response = new JSONArray(result);

                    if (response.length() > 0) {
                        JSONObject jsonObject = response.optJSONObject(0);
                        if (jsonObject != null) {
                            details = new Locale(jsonObject);
                            getAccordimenu(details);
                        } else {
                            ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                            Alert.PopUP_Errore(act, "Errore download dati");
                        }
                    } else
                        ((ActivityMain) act).getSpinner().setVisibility(View.GONE);

                } catch (JSONException e) {
                    ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                    Alert.PopUP_Errore(act, "Errore download dati");
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
            }
        }, Engine.getContext(), header, Environment.API_Review_Locale + "/" + locale.getUUID());
    }

    /**
     * Requests the venue's according_menu and opens Fragment_DettaglioLocale with the venue under
     * "locale" and the response text under "according". A failed request still opens the screen,
     * with "[]" in place of the response, so the detail view opens on both outcomes.
     */
    public void getAccordimenu(Locale details){
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer "+ Environment.Token);

        ((ActivityMain)act).getSpinner().setVisibility(View.VISIBLE);

        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                ((ActivityMain)act).getSpinner().setVisibility(View.GONE);

                Fragment f = new Fragment_DettaglioLocale();
                FragmentTransaction ft = F_Manager.beginTransaction();

                Bundle bundle = new Bundle();
                bundle.putSerializable("locale",details);
                bundle.putString("according",result);

                f.setArguments(bundle);

                // The detail screen replaces the content frame and is put on the back stack, so
                // Back returns to this list.
                ft.replace(R.id.frameContent, f);
                ft.addToBackStack(null);
                // commit throws IllegalStateException once the activity has saved its state, for
                // example when the response arrives after the app went to the background. Catching
                // it drops the navigation instead of crashing.
                try {
                    ft.commit();
                } catch (IllegalStateException e) {
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain)act).getSpinner().setVisibility(View.GONE);

                Fragment f = new Fragment_DettaglioLocale();
                FragmentTransaction ft = F_Manager.beginTransaction();

                Bundle bundle = new Bundle();
                bundle.putSerializable("locale",details);
                bundle.putString("according","[]");

                f.setArguments(bundle);

                ft.replace(R.id.frameContent,f);
                ft.addToBackStack(null);
                try {
                    ft.commit();
                } catch (IllegalStateException e) {
                }
            }
        }, Engine.getContext(), header, Environment.API_Review_Locale + "/" + details.getUUID() + "/according_menu");

    }
}
