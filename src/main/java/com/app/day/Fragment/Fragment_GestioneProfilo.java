/*
 * Lists the associated accounts and links to the screen for adding a new one. onCreateView updates
 * the host ActivityMain's navigation, title and analytics. It fills a RecyclerView with the
 * accounts that createArray keeps from Environment.structListAccount_Assoc. The add button starts
 * Activity_GestioniBuoni.
 */
package com.app.day.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_GestioniBuoni;
import com.app.day.Adapter.Recycle_Account_Adapter;
import com.app.day.Beans.Item_Account;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;

public class Fragment_GestioneProfilo extends Fragment {

    View view;

    RecyclerView recyclerView;

    RecyclerView.Adapter RecycleAdapter;

    RecyclerView.LayoutManager layoutManager;

    TextView AddNewProfile;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_gestioneprofilo, container, false);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarWithText("Aggiungi prodotto");
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage,Environment.Fire_SName_Gestisci_prodotto);

        layoutManager = new LinearLayoutManager(getActivity());

        AddNewProfile = view.findViewById(R.id.add_new);

        recyclerView = (RecyclerView)view.findViewById(R.id.rl_recicle);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);

        // With a null list no adapter is set and the list stays empty, but the add button below is
        // still wired.
        if (Environment.structListAccount_Assoc != null) {

            ArrayList<Item_Account> account = createArray();
            RecycleAdapter = new Recycle_Account_Adapter(account,getActivity(),getFragmentManager());

            recyclerView.setAdapter(RecycleAdapter);

        }

        AddNewProfile.setOnClickListener(view -> {
            Intent intent1 = new Intent(getActivity(), Activity_GestioniBuoni.class);
            // With FLAG_ACTIVITY_NO_HISTORY, the started activity is not kept on the back stack
            // after the user leaves it.
            intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent1);
        });

        return view;
    }

    /**
     * Keeps, in their original order, the accounts with a non-null UUID and a type other than "H".
     * For example, [A(uuid, "P"), B(null UUID), C(uuid, "H")] gives [A].
     */
    public ArrayList<Item_Account> createArray(){

        ArrayList<Item_Account> item_accountArrayList = new ArrayList<>();

        for (Item_Account item_account : Environment.structListAccount_Assoc) {

            if(item_account.getUUID() != null) {

                // getTypeAccount must not be null for an account that has a UUID, since equals is
                // called on its result.
                if(item_account.getTypeAccount().equals("H")){
                    continue;
                }
                item_accountArrayList.add(item_account);
            }

        }

        return  item_accountArrayList;
    }

}
