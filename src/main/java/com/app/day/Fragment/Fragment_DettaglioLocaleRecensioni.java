/*
 * Shows a list of reviews passed in through the fragment arguments. onCreateView marks the second
 * navigation item, sets the title, reports the screen name to Firebase Analytics, then fills a
 * vertical RecyclerView using Recycle_Review_Adapter when the list is present.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Adapter.Recycle_Review_Adapter;
import com.app.day.Engine.Engine;
import com.app.day.R;

import java.util.ArrayList;

public class Fragment_DettaglioLocaleRecensioni extends Fragment {

    View view;

    RecyclerView recyclerView;

    RecyclerView.Adapter RecycleAdapter;

    RecyclerView.LayoutManager layoutManager;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = Engine.getLayoutInflater().inflate(R.layout.layout_elenco_review, container, false);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(1).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarWithText("Recensioni");
        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

        // Reads a Serializable list stored under the key "array"; getArguments() is null when no
        // arguments were set, which throws here. A missing key gives null and leaves the list
        // without an adapter.
        ArrayList reviews = (ArrayList) getArguments().getSerializable("array");

        recyclerView = (RecyclerView)view.findViewById(R.id.rl_recicle);

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        // Tells RecyclerView that its own size does not change when adapter contents change.
        recyclerView.setHasFixedSize(true);

        if (reviews != null) {

            RecycleAdapter = new Recycle_Review_Adapter(reviews,getActivity(), getFragmentManager());

            recyclerView.setAdapter(RecycleAdapter);

        }

        return view;
    }
}
