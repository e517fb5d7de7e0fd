/*
 * Shows meal menus as a single-choice list, each row with a description and a check mark on the
 * selected menu. The selection lives in the static Environment.structMealMenuSelected, so it is
 * shared with other code and outlives this adapter. Each bind compares the row's menu code against
 * it. A tap stores the new selection and rebinds every row. aggiornaTotali forwards totals to
 * either of two scanner payment activities.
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

import com.app.day.Activity.Scanner.act_ResultScannedPagaPOS;
import com.app.day.Activity.Scanner.act_ResultScannedPagaQrCode;
import com.app.day.Beans.Item_Meal_Menu;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_Mealmenu_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity act;
    ArrayList<Item_Meal_Menu> arrayList;
    FragmentManager F_Manager;
    private static final int TYPE_HEADER = 0;
    Item_Meal_Menu item_menu;

    public Recycle_Mealmenu_Adapter(ArrayList<Item_Meal_Menu> arrayList,Activity act,FragmentManager F_Manager) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.item_meal_menu, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            populateItem((MyViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void populateItem(final MyViewHolder viewHolder, final int position) {

        // item_menu is overwritten on every bind, so the click listener reads the list at the
        // captured position instead.
        item_menu = arrayList.get(position);

        // The code is set but hidden; the selection match compares the item's getCodiceMenu, not
        // this view.
        viewHolder.codice.setText(item_menu.getCodiceMenu());
        viewHolder.codice.setVisibility(View.GONE);
        viewHolder.descrizione.setText(item_menu.getDescrizioneMenu());
        // The check is hidden first because rows are reused, and it is shown again only when this
        // menu's code equals the selected menu's code.
        viewHolder.check.setVisibility(View.GONE);

        if (Environment.structMealMenuSelected != null)
            if(item_menu.getCodiceMenu().equals(Environment.structMealMenuSelected.getCodiceMenu()))
                viewHolder.check.setVisibility(View.VISIBLE);

        viewHolder.rl_item_menu_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Environment.structMealMenuSelected = arrayList.get(position);
                viewHolder.check.setVisibility(View.VISIBLE);
                // Rebinding every row hides the check on the previously selected menu, since
                // populateItem clears it before comparing codes.
                Recycle_Mealmenu_Adapter.this.notifyDataSetChanged();
            }
        });

    }

    /**
     * Passes the count and amount to the given activity when it is act_ResultScannedPagaQrCode or
     * act_ResultScannedPagaPOS; any other activity gets nothing.
     */
    public void aggiornaTotali(Activity act,int valori,double importo){
        if (act instanceof act_ResultScannedPagaQrCode) {
            ((act_ResultScannedPagaQrCode)act).Totale_Valori(valori);
            ((act_ResultScannedPagaQrCode)act).Totale_Importo(importo);
        }
        if (act instanceof act_ResultScannedPagaPOS) {
            ((act_ResultScannedPagaPOS)act).Totale_Valori(valori);
            ((act_ResultScannedPagaPOS)act).Totale_Importo(importo);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{

        ImageView check;
        TextView codice,descrizione;
        RelativeLayout rl_item_menu_list;

        public MyViewHolder(View view) {
            super(view);
            check = view.findViewById(R.id.check);
            codice = view.findViewById(R.id.txtcode);
            descrizione = view.findViewById(R.id.txtdesc);
            rl_item_menu_list = view.findViewById(R.id.lm);
        }
    }

}
