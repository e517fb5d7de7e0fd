/*
 * A RecyclerView adapter that shows one switch per voucher brand and keeps a shared list of
 * enabled brand codes in step with those switches. Each bind sets the title and attaches a click
 * listener, and when BrandVoucherAttivated is not null it also sets the switch from whether the
 * brand code is in that list. A click adds or removes the code through Add_OR_Remove. The caller
 * passes BrandVoucherAttivated in and reads it back, because the adapter changes that same list in
 * place. BrandVoucherAccount starts as a copy of the enabled codes when none is given.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.Voucher_Brand;
import com.app.day.Engine.Engine;
import com.app.day.R;

import java.util.ArrayList;

public class Recycle_Brand_Voucher_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity act;
    FragmentManager F_Manager;
    ArrayList<Voucher_Brand> arrayList;
    private static final int TYPE_HEADER = 0;
    /**
     * BrandVoucherAttivated is the live selection that switch clicks change in place.
     * BrandVoucherAccount is only stored here.
     */
    ArrayList<String> BrandVoucherAttivated,BrandVoucherAccount;
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        Switch SwitchVoucher_Attivated;
        TextView TitoloVoucher;

        public MyViewHolder(View view) {
            super(view);
            SwitchVoucher_Attivated = view.findViewById(R.id.switch_voucher);
            TitoloVoucher = view.findViewById(R.id.textView58);
        }

    }

    public Recycle_Brand_Voucher_Adapter(ArrayList<Voucher_Brand> arrayList, Activity act, FragmentManager F_Manager, ArrayList<String> BrandVoucherAttivated, ArrayList<String> BrandVoucherAccount) {
        this.act = act;
        this.arrayList=arrayList;
        this.F_Manager=F_Manager;
        this.BrandVoucherAttivated = BrandVoucherAttivated;
        this.BrandVoucherAccount = BrandVoucherAccount;
        // When no account list is given, it becomes a separate copy of the enabled codes, or an
        // empty list if there are none. Later switch changes therefore do not alter it.
        if (this.BrandVoucherAccount == null)
            this.BrandVoucherAccount = BrandVoucherAttivated == null ? new ArrayList<>() : new ArrayList<>(BrandVoucherAttivated);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = Engine.getLayoutInflater().from(parent.getContext()).inflate(R.layout.layout_item_voucher_brand, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public  void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        Voucher_Brand item = arrayList.get(position);
        ((MyViewHolder)holder).TitoloVoucher.setText(item.getBrand_Description());

        ((MyViewHolder)holder).SwitchVoucher_Attivated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Switch toggles itself before its click listener runs, so isChecked already
                // shows the new state here.
                if(((MyViewHolder)holder).SwitchVoucher_Attivated.isChecked())
                {
                    // The brand code comes from the position captured when the row was bound.
                    Add_OR_Remove(true,arrayList.get(position).getBrand_Codice());
                    ((MyViewHolder)holder).SwitchVoucher_Attivated.setChecked(true);
                }
                else
                {
                    Add_OR_Remove(false,arrayList.get(position).getBrand_Codice());
                    ((MyViewHolder)holder).SwitchVoucher_Attivated.setChecked(false);
                }
            }
        });

        // Holders are recycled, so the checked state is set again from list membership on every
        // bind.
        if (BrandVoucherAttivated != null)
        {
            if (BrandVoucherAttivated.contains(arrayList.get(position).getBrand_Codice()))
                ((MyViewHolder)holder).SwitchVoucher_Attivated.setChecked(true);
            else
                ((MyViewHolder)holder).SwitchVoucher_Attivated.setChecked(false);
        }


    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }




    /**
     * true appends the code without checking for duplicates, and false removes the first equal
     * code. For example, adding "X" twice and removing it once still leaves one "X".
     */
    public void Add_OR_Remove(boolean AddOrRemove, String Voucher)
    {
        if (AddOrRemove)
            BrandVoucherAttivated.add(Voucher);
        else
            BrandVoucherAttivated.remove(Voucher);
    }



}
