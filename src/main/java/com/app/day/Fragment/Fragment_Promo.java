/*
 * Builds the promo tab. It marks bottom-navigation item 4, sets the action bar, logs the screen,
 * sends a Pushwoosh open event and reloads Pushwoosh tags. It then fills two lists from shared
 * Environment data: a single-row horizontal strip of coupons and a two-column grid of promos. The
 * coupon list is read again only when it is empty, and the strip and its container are hidden when
 * it is still empty afterwards.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Adapter.Recycle_Coupon_Adapter;
import com.app.day.Adapter.Recycle_Promo_Adapter;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;

public class Fragment_Promo extends Fragment {

    android.view.View view;
    RecyclerView recyclerView,recyclerViewCoupon;
    RecyclerView.Adapter RecycleAdapter,RecycleAdapterCoupon;
    RecyclerView.LayoutManager layoutManager;
    RelativeLayout rel_coupon;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view= Engine.getLayoutInflater().inflate(R.layout.layout_fragment_promo_coupon,container,false);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(4).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarWithText("Promo");
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Promo,Environment.Fire_SName_Promo);

        TagsBundle tagsBundle = new TagsBundle.Builder().putString("esito","open_Android").build();
        Engine.PW_setEvent(Environment.PW_Event_CH_OpenTabPromo,tagsBundle);
        // The emptiness check for the coupon strip comes after this call, so any coupons the read
        // has added by then are shown.
        if(Environment.structListCoupon.isEmpty()) Engine.readCurrentList();

        Engine.PW_loadTags();

        recyclerView=view.findViewById(R.id.rl_recicle);
        recyclerViewCoupon=view.findViewById(R.id.rl_recicle_coupon);
        rel_coupon=view.findViewById(R.id.rel_coupon);
        GridLayoutManager gridLayoutManager=new GridLayoutManager(getActivity(),2);
        // A span count of 1 with HORIZONTAL orientation gives one row that scrolls sideways.
        GridLayoutManager gridLayoutManagerCoupon=new GridLayoutManager(getActivity(),1,RecyclerView.HORIZONTAL, false);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewCoupon.setLayoutManager(gridLayoutManagerCoupon);
        recyclerViewCoupon.setHasFixedSize(true);

        // When the list is empty, both the RecyclerView and its surrounding layout are hidden, so
        // no empty strip or header is left.
        if(!Environment.structListCoupon.isEmpty())  {
            RecycleAdapterCoupon=new Recycle_Coupon_Adapter(Environment.structListCoupon,getActivity(),getFragmentManager(),true);
            recyclerViewCoupon.setAdapter(RecycleAdapterCoupon);
        }
        else {
            recyclerViewCoupon.setVisibility(View.GONE);
            rel_coupon.setVisibility(View.GONE);
        }

        // Only null is guarded here. An empty promo list still gets an adapter and shows an empty
        // grid.
        if (Environment.structListPromo != null) {
            RecycleAdapter = new Recycle_Promo_Adapter(Environment.structListPromo,getActivity(),getFragmentManager(),true);
            recyclerView.setAdapter(RecycleAdapter);
        }

        return view;
    }
}
