/*
 * A RecyclerView adapter that lists the user's accounts, using a single row type. Each row shows
 * the corporation name, or "Buono Cartaceo" when the item has no customer account, plus a check
 * mark on the active account. Tapping a row opens an edit-profile fragment through
 * Engine.startFragment, passing the tapped item in a Bundle. The fragment is the electronic one
 * for account type "E" and the paper one otherwise.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.Item_Account;
import com.app.day.Engine.Engine;
import com.app.day.Fragment.Fragment_ModificaProfiloCartaceo;
import com.app.day.Fragment.Fragment_ModificaProfiloElettronico;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_Account_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity act;
    FragmentManager F_Manager;
    ArrayList<Item_Account> arrayList;
    private static final int TYPE_HEADER = 0;
    Location location;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView nomeBuoni;
        ImageView check;
        RelativeLayout rl_item_locale_list;

        public MyViewHolder(View view) {
            super(view);
            nomeBuoni = (TextView) view.findViewById(R.id.nomeBuoni);
            check = (ImageView) view.findViewById(R.id.check);
            rl_item_locale_list =(RelativeLayout) view.findViewById(R.id.rl_item_buoni);
        }

    }

    /**
     * Stores the given list itself, not a copy, so later changes to it appear only after the
     * adapter is notified.
     */
    public Recycle_Account_Adapter(ArrayList<Item_Account> arrayList, Activity act, FragmentManager F_Manager) {
        this.act = act;
        this.arrayList=arrayList;
        this.F_Manager=F_Manager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflates with the parent's context.
        View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.list_item_account, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public  void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        // An item without a customer account is shown under the fixed label "Buono Cartaceo".
        Item_Account item = arrayList.get(position);
        if (item.getCustomerAccount() != null) {
            ((MyViewHolder)holder).nomeBuoni.setText(item.getCustomerAccount().getCorporation_Name());
        }else {
            ((MyViewHolder)holder).nomeBuoni.setText("Buono Cartaceo");

        }
        // The check is VISIBLE only for the active account and hidden for all others.
        if (item.isAccountAttivo())
            ((MyViewHolder)holder).check.setVisibility(View.VISIBLE);
        else
            ((MyViewHolder)holder).check.setVisibility(View.INVISIBLE);
        ((MyViewHolder)holder).rl_item_locale_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment f;
                // Only type "E" opens the electronic profile editor, and every other type opens
                // the paper one. getTypeAccount must not be null, or equals throws.
                if (item.getTypeAccount().equals("E"))
                   f = new Fragment_ModificaProfiloElettronico();
                else
                    f = new Fragment_ModificaProfiloCartaceo();
                Bundle b = new Bundle();
                // The item is passed under the key "item", so the target fragment reads it back as
                // a Serializable.
                b.putSerializable("item",item);
                Engine.startFragment(act,f,b);
            }
        });

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
