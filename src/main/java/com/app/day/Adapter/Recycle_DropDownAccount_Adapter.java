/*
 * Renders the account drop-down as header, standard, CadHoc and welfare rows, picking each row
 * kind from the item's UUID and type string, and turns a tap into a change of the current account.
 * A tap writes the welfare and CadHoc flags into the shared Environment state and the preference
 * store. It then either asks a Fragment_Account to show welfare or sets a default account on the
 * server. A successful set reloads the agreed-menu list and the account list; the account list
 * picks Environment.AccountPredefinito and then fetches its balance, which finishes by opening a
 * new Fragment_Account. The activity must be an ActivityMain, since the spinner, icons and
 * sign-out are reached through that cast.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The list order is the display order, and header rows are items whose UUID is null, so headers
 * appear wherever the caller places them in arrayList.
 */
public class Recycle_DropDownAccount_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    ArrayList<Item_Account> arrayList;
    Activity act;
    FragmentManager F_Manager;
    /**
     * Set to the row being bound by populateHeader, populateItemWelfare and populateItem, so it
     * holds the most recently bound item; only populateItem reads it, right after setting it.
     */
    Item_Account item_account;
    ViewGroup viewGroup;
    /**
     * Used by standard rows when a "Welfare" item is tapped; welfare rows look up a
     * Fragment_Account in the activity's fragment manager instead.
     */
    Fragment_Account fragmentAccount;
    /**
     * Values returned by getItemViewType and mapped to layouts in onCreateViewHolder; any value
     * other than 0, 1 or 3 falls through to the CadHoc holder.
     */
    private final int VIEW_TYPE_HEADER=0,VIEW_TYPE_ITEM=1,VIEW_TYPE_CADHOC=2,VIEW_TYPE_WELF=3;

    public Recycle_DropDownAccount_Adapter(ArrayList<Item_Account> arrayList, Activity act, FragmentManager F_Manager, Fragment_Account fragmentAccount) {
        this.act = act;
        this.arrayList = arrayList;
        this.F_Manager = F_Manager;
        this.fragmentAccount=fragmentAccount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        viewGroup=parent;
        // Standard and welfare rows share one layout but use separate holder classes, because
        // onBindViewHolder picks the populate method by holder class.
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_header, parent, false);
            return new MyViewHeader(view);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account, parent, false);
            return new MyViewHolder(view);
        } else if (viewType == VIEW_TYPE_WELF) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account, parent, false);
            return new WelfareViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_cadhoc, parent, false);
            return new CadHocViewHolder(view);

        }

    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order: a null UUID makes a header whatever its type, then type "H"
        // gives CadHoc, "Welfare" gives welfare, and anything else, such as "E", gives a standard
        // row. So an item with a null UUID and type "Welfare" is the welfare header, while the
        // same type with a UUID is a welfare row.
        if (arrayList.get(position).getUUID()==null){
            return VIEW_TYPE_HEADER;
        }else if (arrayList.get(position).getTypeAccount().equals("H")){
            return VIEW_TYPE_CADHOC;
        } else if (arrayList.get(position).getTypeAccount().equals("Welfare")){
            return VIEW_TYPE_WELF;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            populateItem((MyViewHolder) holder, position);
        } else if (holder instanceof CadHocViewHolder) {
            populateItemCadHoc((CadHocViewHolder) holder, position);
        } else if (holder instanceof MyViewHeader) {
            populateHeader((MyViewHeader) holder, position);
        } else if (holder instanceof WelfareViewHolder){
            populateItemWelfare((WelfareViewHolder) holder, position);
        }
    }

    public void populateHeader(MyViewHeader holder, int position) {
        // The header text is the type string itself, and the icon follows it: "Buoni Pasto"
        // untinted, "Welfare" tinted blue, any other text the CadHoc icon tinted red. The tint is
        // cleared explicitly for "Buoni Pasto" so a recycled header does not keep a blue or red
        // tint from an earlier bind.
        item_account = arrayList.get(position);
        holder.nomeBuoni.setText(arrayList.get(position).getTypeAccount());
        if (arrayList.get(position).getTypeAccount().equals("Buoni Pasto")) {
            holder.check.setImageTintList(null);
            holder.check.setImageDrawable(act.getDrawable(R.mipmap.ico_pausapranzo_servizio));
        } else if (arrayList.get(position).getTypeAccount().equals("Welfare")) {
            holder.check.setImageDrawable(act.getDrawable(R.mipmap.ico_welfare_servizio));
            holder.check.setImageTintList(Engine.getColorBlu());
        } else {
            holder.check.setImageDrawable(act.getDrawable(R.mipmap.ico_cadhoc_servizio));
            holder.check.setImageTintList(Engine.getColorRosso());
        }
    }

    public void populateItemWelfare(WelfareViewHolder holder, int position) {
        item_account = arrayList.get(position);
        // Label: the corporation name when a customer account is attached; otherwise UUID
        // "welfare" shows "Welfare" and any other UUID shows "Buono Cartaceo".
        if (arrayList.get(position).getCustomerAccount() != null) {
            holder.nomeBuoni.setText(arrayList.get(position).getCustomerAccount().getCorporation_Name());
        } else {
            if (arrayList.get(position).getUUID().equals("welfare")){
                holder.nomeBuoni.setText("Welfare");
            } else {
                holder.nomeBuoni.setText("Buono Cartaceo");
            }
        }
        // Reset to hidden first because holders are recycled; the tick then shows only while
        // Environment.WelfareIsActive is true.
        holder.check.setVisibility(View.INVISIBLE);
        if (Environment.WelfareIsActive){
            holder.check.setVisibility(View.VISIBLE);
        }
        // Both flags are cleared in memory and in preferences before branching, so only the branch
        // taken can turn one back on. Type "E" sets an electronic default, "Welfare" turns welfare
        // on without a server call, and any other type sets a paper default.
        holder.rl_item_locale_list.setOnClickListener(v -> {
            Environment.WelfareIsActive=false;
            Engine.getPrefMan().saveBoolean("WelfareActive",false);
            Environment.CadHocIsActive=false;
            Engine.getPrefMan().saveBoolean("cadHocActive", false);
            if (arrayList.get(position).getTypeAccount().equals("E")) {
                ImpostaAccountPredefinitoElettronico(arrayList.get(position));

            } else {
                if (arrayList.get(position).getTypeAccount().equals("Welfare")){
                    Environment.WelfareIsActive=true;
                    Engine.getPrefMan().saveBoolean("WelfareActive",true);
                    Fragment_Account fragmentAccount1=null;
                    // The Fragment_Account is found at tap time as the first matching fragment in
                    // the activity's manager; if none exists, the welfare flag stays set and only
                    // an error is logged.
                    List<Fragment> fragments = ((ActivityMain) act).getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof Fragment_Account) {
                            fragmentAccount1= (Fragment_Account) fragment;
                            break;
                        }
                    }
                    if (fragmentAccount1 != null) {
                        fragmentAccount1.selectedWelfare(1);
                    } else {
                        Log.e("FragmentError", "Il frammento recuperato non è di tipo Fragment_Account");
                    }
                } else {
                    ImpostaAccountPredefinitoCartaceo(arrayList.get(position));
                }
            }
        });
        }

    public void populateItem(MyViewHolder holder, int position) {
        item_account = arrayList.get(position);
        if (arrayList.get(position).getCustomerAccount() != null) {
            holder.nomeBuoni.setText(arrayList.get(position).getCustomerAccount().getCorporation_Name());
        } else {
            if (arrayList.get(position).getUUID().equals("welfare")) {
                holder.nomeBuoni.setText("Welfare");
            } else {
                holder.nomeBuoni.setText("Buono Cartaceo");
            }
        }
        holder.check.setVisibility(View.INVISIBLE);
        // The tick needs three things at once: no CadHoc account, welfare off, and the item marked
        // active. For example, an active account shows no tick while welfare is on.
        if (!MethodAccount.AccountIsCadHoc() && !Environment.WelfareIsActive) {
            if(item_account.isAccountAttivo()) {
                holder.check.setVisibility(View.VISIBLE);
            }
        }
        // Same flag reset and branching as welfare rows, except that the welfare case calls the
        // fragmentAccount passed to the constructor.
        holder.rl_item_locale_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Environment.WelfareIsActive=false;
                Engine.getPrefMan().saveBoolean("WelfareActive",false);
                Environment.CadHocIsActive=false;
                Engine.getPrefMan().saveBoolean("cadHocActive", false);
                if (arrayList.get(position).getTypeAccount().equals("E")) {
                    ImpostaAccountPredefinitoElettronico(arrayList.get(position));

                } else {
                    if (arrayList.get(position).getTypeAccount().equals("Welfare")){
                        Environment.WelfareIsActive=true;
                        Engine.getPrefMan().saveBoolean("WelfareActive",true);
                        fragmentAccount.selectedWelfare(1);
                    } else {
                        ImpostaAccountPredefinitoCartaceo(arrayList.get(position));
                    }
                }
            }
        });

    }

    public void populateItemCadHoc(CadHocViewHolder holder, int position) {
        holder.nomeBuoni.setText("Cadhoc");
        // Fixed label; the tick shows only when the current account is CadHoc and welfare is off,
        // the opposite of the CadHoc test in populateItem.
        holder.check.setVisibility(View.INVISIBLE);
        if (MethodAccount.AccountIsCadHoc() && !Environment.WelfareIsActive){
            holder.check.setVisibility(View.VISIBLE);
        }
        holder.rl_item_locale_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other rows, no set_default_account call is made: the row item becomes
                // Environment.AccountPredefinito locally, welfare is turned off, and the CadHoc
                // balance is fetched directly.
                Environment.CadHocIsActive=true;
                Environment.AccountPredefinito=arrayList.get(position);
                Engine.getPrefMan().saveBoolean("cadHocActive", true);
                Environment.WelfareIsActive=false;
                Engine.getPrefMan().saveBoolean("WelfareActive",false);
                getBuoniAccountCadHoc();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts header rows too, since they are ordinary entries of arrayList.
        return arrayList.size();
    }

    /**
     * rl_item_buoni is the tap target that the populate methods attach their click listeners to.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView nomeBuoni;
        ImageView check;
        RelativeLayout rl_item_locale_list;

        public MyViewHolder(View view) {
            super(view);
            nomeBuoni = view.findViewById(R.id.nomeBuoni);
            check = view.findViewById(R.id.check);
            rl_item_locale_list = view.findViewById(R.id.rl_item_buoni);
        }
    }

    public static class WelfareViewHolder extends RecyclerView.ViewHolder {

        TextView nomeBuoni;
        ImageView check;
        RelativeLayout rl_item_locale_list;

        public WelfareViewHolder(View view) {
            super(view);
            nomeBuoni = view.findViewById(R.id.nomeBuoni);
            check = view.findViewById(R.id.check);
            rl_item_locale_list = view.findViewById(R.id.rl_item_buoni);
        }
    }

    /**
     * Header rows take no taps: only the label and the icon view imageView40 are looked up, and
     * populateHeader sets no listener.
     */
    public static class MyViewHeader extends RecyclerView.ViewHolder {

        TextView nomeBuoni;
        ImageView check;
        RelativeLayout rl_item_locale_list;

        public MyViewHeader(View view) {
            super(view);
            nomeBuoni = view.findViewById(R.id.nomeBuoni);
            check = view.findViewById(R.id.imageView40);
        }
    }

    public static class CadHocViewHolder extends RecyclerView.ViewHolder {

        TextView nomeBuoni;
        ImageView check;
        RelativeLayout rl_item_locale_list;

        public CadHocViewHolder(View view) {
            super(view);
            nomeBuoni = view.findViewById(R.id.nomeBuoni);
            check = view.findViewById(R.id.check);
            rl_item_locale_list = view.findViewById(R.id.rl_item_buoni);
        }
    }

    /**
     * Before switching, the cached venue list and its filter are cleared and the recharge and
     * movement lists are dropped, and only account_type is sent. The spinner shown here stays up
     * on success until getAccountList or getBuoniAccount hides it at the end of the chain; on
     * error it is hidden at once.
     */
    public void ImpostaAccountPredefinitoCartaceo(Item_Account item_account) {
        if (Environment.structListLocali != null) {
            // The filter is reset only when a venue list exists; with no list, both stay as they
            // are.
            Environment.FiltroPerLocali = null;
            Environment.structListLocali.clear();
        }
        Environment.structListRicariche = null;
        Environment.structListMovimenti = null;

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("account_type", item_account.getTypeAccount());
        ((ActivityMain)act).getSpinner().setVisibility(View.VISIBLE);
        // On success, two requests start one after the other without waiting: the agreed-menu
        // reload and the account list. Only the account list leads on to the balance fetch and the
        // screen refresh.
        CallManager.ImpostaAccountPredefinito(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                getListaMenuConcordati();
                getAccountList();
            }

            @Override
            public void onError(String result) {

                ((ActivityMain)act).getSpinner().setVisibility(View.GONE);
                // Any error text, including a token error, is shown in a popup.
                Alert.PopUP_Errore(act, result);
            }
        }, Engine.getContext(), jsonParams, Environment.API_ModificaPrefer + Environment.UUID+"/set_default_account");
    }

    public void ImpostaAccountPredefinitoElettronico(Item_Account item_account) {
        if (Environment.structListLocali != null) {
            Environment.FiltroPerLocali = null;
            Environment.structListLocali.clear();
        }
        Environment.structListRicariche = null;
        Environment.structListMovimenti = null;
        ((ActivityMain)act).getSpinner().setVisibility(View.VISIBLE);

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("account_type", item_account.getTypeAccount());
        // The electronic variant also sends the account's UUID under customer.person.uuid.
        jsonParams.put("customer.person.uuid", item_account.getUUID());

        CallManager.ImpostaAccountPredefinito(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                getListaMenuConcordati();
                getAccountList();
            }

            @Override
            public void onError(String result) {
                ((ActivityMain)act).getSpinner().setVisibility(View.GONE);

               // The comparison ignores case, so "invalid token" also signs the user out and sets
               // the next request code to LOGIN_CLASSIC instead of showing a popup.
               if (result.equalsIgnoreCase("Invalid Token")){
                  ((ActivityMain)act).signOut();
                  ActivityMain.setRequestCode(ActivityMain.LOGIN_CLASSIC);
               } else {
                   Alert.PopUP_Errore(act, result);
               }
            }
        }, Engine.getContext(), jsonParams, Environment.API_ModificaPrefer + Environment.UUID+"/set_default_account");
    }


    /**
     * The shared list is replaced with an empty one before the request, so after an error, or a
     * body that is not a JSON array, it stays empty. Each array element becomes one FiltriLocali
     * in response order. Only one request is made, with per_page=150.
     */
    public void getListaMenuConcordati() {
        Map<String, String> postParam = new HashMap<>();
        postParam.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListMenuConcordati = new ArrayList<>();
        CallManager.getTypeLocali(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                final JSONArray jArray;
                try {
                    jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++) {
                        Environment.structListMenuConcordati.add(new FiltriLocali(jArray.optJSONObject(i)));
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), postParam, Environment.API_AccordingMenu+"?per_page=150");
    }

    /**
     * The shared account list is replaced before the request and refilled in response order,
     * skipping entries whose account_type is "W".
     */
    public void getAccountList() {
        Map<String, String> postParam = new HashMap<>();
        postParam.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListAccount_Assoc = new ArrayList<>();
        CallManager.getAccountList(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jArray = new JSONArray(result);
                    // Cleared first so a default left from an earlier choice, such as a CadHoc
                    // tap, cannot survive the reload.
                    Environment.AccountPredefinito = null;
                    Item_Account account = null;
                    for (int i = 0; i < jArray.length(); i++) {
                        if (!jArray.optJSONObject(i).optString("account_type").equals("W")){
                            account = new Item_Account(jArray.optJSONObject(i));
                            Environment.structListAccount_Assoc.add(account);
                            // Each active account overwrites the previous one, so the last active
                            // one wins: with A inactive, B active and C active, the default
                            // becomes C.
                            if (account.isAccountAttivo()) {
                                Environment.AccountPredefinito = account;
                            }
                        }
                    }
                    // The first listed account is used only when no listed account is active. This
                    // expects at least one non-"W" account in the response.
                    if (Environment.AccountPredefinito==null) {
                        Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);
                    }
                    // Called only after AccountPredefinito is set, because getBuoniAccount builds
                    // its URL from that account's UUID.
                    getBuoniAccount();
                } catch (JSONException e) {
                    ((ActivityMain)act).getSpinner().setVisibility(View.GONE);
                    // A parse failure hides the spinner and shows the exception message, and no
                    // balance fetch follows.
                    Alert.PopUP_Errore(act, e.getMessage());
                }

            }

            @Override
            public void onError(String result) {

                ((ActivityMain)act).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(act, result);

            }
        }, Engine.getContext(), postParam, Environment.API_Account + Environment.UUID + "/account_list");

    }

    /**
     * Both the success and the error path refresh the icons, hide the spinner and restart
     * Fragment_Account. A parse failure on success does the same.
     */
    public void getBuoniAccount(){
        // The balance list is replaced with an empty one before the call, so after an error it
        // stays empty while the account screen still reopens.
        Map<String, String> postParam = new HashMap<>();
        postParam.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListSaldoBuoni = new ArrayList<>();

        CallManager.getSaldBuoni(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    final JSONArray jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++) {
                        // Each array element becomes one Item_Account_SaldoBuoni, in response
                        // order.
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(jArray.optJSONObject(i)));
                    }
                    ((ActivityMain)act).ModificaIcone();
                    ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                    Engine.startFragment(act, new Fragment_Account(), null);
                } catch (JSONException ignored) {
                    onError(result);
                }
            }

            @Override
            public void onError(String result) {

                ((ActivityMain)act).ModificaIcone();
                ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                Engine.startFragment(act, new Fragment_Account(), null);

            }
        }, Engine.getContext(), postParam, Environment.API_USER_ACCOUNT +Environment.AccountPredefinito.getUUID()+"/balance");
    }
    /**
     * Reached from a CadHoc tap rather than the set-default chain, so it shows the spinner itself.
     * The URL uses the user's Environment.UUID with cadhoc_balance instead of an account UUID, and
     * the result handling and both exit paths match getBuoniAccount.
     */
    public void getBuoniAccountCadHoc(){
        Map<String, String> postParam = new HashMap<>();
        postParam.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListSaldoBuoni = new ArrayList<>();
        ((ActivityMain)act).getSpinner().setVisibility(View.VISIBLE);
        CallManager.getSaldBuoni(act, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    final JSONArray jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++) {
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(jArray.optJSONObject(i)));
                    }
                    ((ActivityMain)act).ModificaIcone();
                    ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                    Engine.startFragment(act, new Fragment_Account(), null);
                } catch (JSONException ignored) {
                    // A body that is not a JSON array is handled like a failed request.
                    onError(result);
                }
            }

            @Override
            public void onError(String result) {

                ((ActivityMain)act).ModificaIcone();
                ((ActivityMain) act).getSpinner().setVisibility(View.GONE);
                Engine.startFragment(act, new Fragment_Account(), null);

            }
        }, Engine.getContext(), postParam, Environment.API_Account +Environment.UUID+"/cadhoc_balance");
    }
}
