/*
 * Lists notifications with their formatted date and description, styling each row by its read
 * flag. Tapping a row sends a read update for that notification's uuid and, without waiting for
 * the reply, opens Fragment_Notifiche_Dettaglio with the bean in its bundle under "notifica".
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.NotificheBean;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodDate;
import com.app.day.Fragment.Fragment_Notifiche_Dettaglio;
import com.app.day.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Recycle_ElencoNotifiche_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<NotificheBean> arrayList;
    Activity act;
    FragmentManager F_Manager;

    public Recycle_ElencoNotifiche_Adapter(ArrayList<NotificheBean> arrayList, Activity act, FragmentManager F_Manager) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Engine.getLayoutInflater();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notifiche, parent, false);
        return new MyViewHolder(act, view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A NullPointerException anywhere in binding, for example from a null read flag, ends
        // binding for that row silently, so later steps such as setting the click listener are
        // skipped.
        try {
            NotificheBean notificaBean = arrayList.get(position);
            ((MyViewHolder) holder).DataNotifica.setText(MethodDate.getDataStringNotifica(notificaBean.getNotify_date(), "-"));
            ((MyViewHolder) holder).TitoloNotifica.setText(notificaBean.getNotify_desb());

            // Rows flagged "S", the value ModificaDatiUtente sends on tap, get a white background
            // and a plain black title. Any other value, compared case-sensitively, gets a light
            // orange background and a bold orange title. Both branches set all three properties,
            // so a recycled row never keeps the other style.
            if (notificaBean.getNotify_read().equals("S")) {
                ((MyViewHolder) holder).rl_item.setBackgroundColor(act.getResources().getColor(R.color.color_bianco));
                ((MyViewHolder) holder).TitoloNotifica.setTextColor(act.getResources().getColor(R.color.color_nero));
                ((MyViewHolder) holder).TitoloNotifica.setTypeface(Typeface.DEFAULT);
            } else {
                ((MyViewHolder) holder).rl_item.setBackgroundColor(act.getResources().getColor(R.color.rl_light_arancio));
                ((MyViewHolder) holder).TitoloNotifica.setTextColor(act.getResources().getColor(R.color.color_arancio));
                ((MyViewHolder) holder).TitoloNotifica.setTypeface(Typeface.DEFAULT_BOLD);
            }
            ((MyViewHolder) holder).rl_item.setOnClickListener(v -> {
               // The update request is only started here; navigation follows at once, whatever the
               // reply.
               ModificaDatiUtente(arrayList.get(position).getNotify_uuid());
               Bundle bundle = new Bundle();
               // The bean is stored with putSerializable, so NotificheBean has to be Serializable.
               bundle.putSerializable("notifica", arrayList.get(position));
               Engine.startFragment(act, new Fragment_Notifiche_Dettaglio(), bundle);
            });
        } catch (NullPointerException ignored){

        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        View item;
        TextView DataNotifica;
        TextView TitoloNotifica;
        TextView OrarioNotifica;
        RelativeLayout rl_item;

        public MyViewHolder(Activity act, View view) {
            super(view);
            item = view;
            rl_item = view.findViewById(R.id.rl_item);
            DataNotifica = view.findViewById(R.id.data_notifica);
            TitoloNotifica = view.findViewById(R.id.titolo_notifica);
            OrarioNotifica = view.findViewById(R.id.orario);
        }
    }

    /**
     * The caller passes the notification uuid as years, and the body is always {"reading":"S"},
     * sent to API_Nitifica plus that uuid plus /update. Both outcomes are ignored: success only
     * parses the reply, and errors are dropped.
     */
    public void ModificaDatiUtente(String years) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("reading", "S");
        } catch (JSONException ignored) {
        }
        CallManager.NotifiyReaded(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String risposta) {
                try {
                    JSONObject jResponse = new JSONObject(risposta);

                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onError(String risposta) {

            }
        }, Engine.getContext(), postData, Environment.API_Nitifica + years + "/update");
    }
}
