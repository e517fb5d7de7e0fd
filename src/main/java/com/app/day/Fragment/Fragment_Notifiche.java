/*
 * Shows the notifications kept in the shared Environment.structListNotifiche as a vertical
 * RecyclerView list, after setting the action bar title and logging the screen through the host
 * ActivityMain. The list is sorted in place in descending order before it is handed to
 * Recycle_ElencoNotifiche_Adapter, so every other reader of that shared list sees the new order
 * too; when the list is null, no adapter is set and the list shows nothing.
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
import com.app.day.Adapter.Recycle_ElencoNotifiche_Adapter;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.Collections;

public class Fragment_Notifiche extends Fragment {

    View view;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView ListaNotificheRecicle;
    RecyclerView.Adapter adapterNotifiche;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the layout's root element
        // are not resolved against the fragment container.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_notifiche, null);
        ((ActivityMain) getActivity()).ShowActionBarWithText(getResources().getString(R.string.notfiche_title));
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Notifiche, Environment.Fire_SName_Notifiche);

        ListaNotificheRecicle = view.findViewById(R.id.recycle);
        layoutManager = new LinearLayoutManager(getActivity());
        ListaNotificheRecicle.setLayoutManager(layoutManager);
        // Tells the RecyclerView that changes to the adapter's contents do not change its own
        // size.
        ListaNotificheRecicle.setHasFixedSize(true);
        if(Environment.structListNotifiche != null){
            // reverseOrder needs the elements to be Comparable and flips their compareTo, so the
            // greatest element by their natural ordering comes first.
            Collections.sort(Environment.structListNotifiche, Collections.reverseOrder());
            adapterNotifiche = new Recycle_ElencoNotifiche_Adapter(Environment.structListNotifiche, getActivity(), getActivity().getSupportFragmentManager());
            ListaNotificheRecicle.setAdapter(adapterNotifiche);
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        Bundle params = new Bundle();
        params.putString("screen_name", Environment.Fire_SName_Login);
        params.putString("screen_class", Environment.Fire_SClass_Login);
    }
}
