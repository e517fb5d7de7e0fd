/*
 * Lets the user pick a cloud percentage for the default account, rounded to tens, and send it to
 * the server. onCreateView fills the dial and labels from Environment.AccountPredefinito, and the
 * dial listener writes each rounded value, with a "%", into mSeekArcProgress. On confirm,
 * setGestisciCloud reads the percentage back from that label and posts it. On success it chains
 * getAccountList and then getBuoniAccount, which reload the accounts and balances into shared
 * Environment lists before showing the server's description and hiding the activity spinner. Every
 * step casts the host to ActivityMain, so it must be one.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_GestisciCloud extends Fragment {

    View view;
    /**
     * mSeekArcProgress is both the percentage label and the only place the rounded value is kept,
     * because setGestisciCloud reads the value to send from its text.
     */
    private TextView mSeekArcProgress, ConfermaBt;
    TextView label_top_seekbar, BuoniCloud, BuoniCard, NomeAccountPredefinito;

    private SeekArc mSeekArc;
    Fragment  Fragment;

    public Fragment_GestisciCloud() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the screen, then checks the first bottom-navigation item, sets the action bar
        // title and logs the screen; each cast requires the host activity to be ActivityMain.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_gestisci_cloud, container, false);
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Gestisci Cloud");
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage, Environment.Fire_SName_Gestisci_cloud);

        mSeekArc = (SeekArc) view.findViewById(R.id.seekArc);
        label_top_seekbar = view.findViewById(R.id.textView37);
        mSeekArcProgress =  view.findViewById(R.id.seekArcProgress);
        ConfermaBt =   view.findViewById(R.id.textView39);
        NomeAccountPredefinito =   view.findViewById(R.id.tipologia_account);
        BuoniCard =  view.findViewById(R.id.textView36);
        BuoniCloud =   view.findViewById(R.id.textView36s);
        // SpanColorText writes into BuoniCloud and BuoniCard, so it must run after those views are
        // found above.
        SpanColorText();

        // The company name is shown only when both the default account and its customer account
        // exist; otherwise the label keeps its layout text.
        if (Environment.AccountPredefinito != null){
            if (Environment.AccountPredefinito.getCustomerAccount() != null){
                NomeAccountPredefinito.setText(Environment.AccountPredefinito.getCustomerAccount().getCorporation_Name());
            }
        }

        // "il" is the default article; the branches below switch to "lo" for 0 and "l'" for 80, to
        // agree with how those numbers are read in Italian.
        label_top_seekbar.setText("Hai trasferito il");

        if (Environment.AccountPredefinito != null){
            // A forced cloud ("S") pins the dial at 100 and disables it, so the only value that
            // can be confirmed is 100.
            if (Environment.AccountPredefinito.getCloud_forced().equals("S")) {
                mSeekArcProgress.setText("100%");
                mSeekArc.setProgress(100);
                mSeekArc.setEnabled(false);
            } else {
                if (Environment.AccountPredefinito.getCloud_percentage().equals("0")){
                    label_top_seekbar.setText("Hai trasferito lo");
                }
                if (Environment.AccountPredefinito.getCloud_percentage().equals("80")){
                    label_top_seekbar.setText("Hai trasferito l'");
                }
                mSeekArcProgress.setText(Environment.AccountPredefinito.getCloud_percentage() + "%");
                // Cloud_percentage must be a plain integer string, e.g. "40" gives progress 40 and
                // label "40%"; anything else makes parseInt throw.
                mSeekArc.setProgress(Integer.parseInt(Environment.AccountPredefinito.getCloud_percentage()));
            }
        }

        ConfermaBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The request URL is built from the default account's UUID, so confirming does
              // nothing while there is no default account.
              if (Environment.AccountPredefinito != null){
                  setGestisciCloud();
              }
            }
        });

        mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                // The raw value is shown only briefly; both branches below replace it with the
                // rounded value plus "%".
                mSeekArcProgress.setText(String.valueOf(progress));
                // Round the progress to the nearest multiple of ten using its last digit
                int m =0;
                String Text = String.valueOf(progress);
                // split("") yields one string per digit, so the last element is the units digit:
                // 47 gives ["4","7"] and m = 7.
                String[] numbersString = Text.split("");
                m =         Integer.valueOf(numbersString[numbersString.length -1]);
                // Units above 5 round up and 5 or less round down: 47 becomes 50, 45 becomes 40,
                // 96 becomes 100. Only the label changes; the arc keeps its raw position.
                if (m > 5){
                    progress = progress + (10 -m);
                    if (String.valueOf(progress).equals("0")){
                         label_top_seekbar.setText("Hai trasferito lo");
                    } else if(String.valueOf(progress).equals("80")){
                        label_top_seekbar.setText("Hai trasferito l'");
                    }else {
                        label_top_seekbar.setText("Hai trasferito il");
                    }
                    mSeekArcProgress.setText(String.valueOf(progress) + "%");
                } else {
                    progress = progress - m;
                    if (String.valueOf(progress).equals("0")){
                        label_top_seekbar.setText("Hai trasferito lo");
                    } else if(String.valueOf(progress).equals("80")){
                        label_top_seekbar.setText("Hai trasferito l'");
                    }else {
                        label_top_seekbar.setText("Hai trasferito il");
                    }
                    mSeekArcProgress.setText(String.valueOf(progress) + "%");
                }

                // The setText calls above replaced the spanned text, so the half-size "%" has to
                // be applied again.
                SpanSizeText();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }
        });

        // Runs once at creation so the initial "%" is already shrunk before the dial is first
        // moved.
        SpanSizeText();

        return  view;
    }

   /**
    * Posts the label's percentage. Success starts the account reload, and the end of that chain
    * shows the description and hides the spinner shown here.
    */
   public void setGestisciCloud(){

       ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage, Environment.Fire_SName_Gestisci_cloud_conferma);
       Map<String,Integer> params  = new HashMap<String, Integer>();
       // The "%" is stripped before parsing, e.g. "50%" becomes 50, so the label must hold only
       // digits and "%" at this point.
       params.put("cloud_percentage",Integer.parseInt(mSeekArcProgress.getText().toString().replace("%","")));
       ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
       CallManager.setGestisciCloud(getActivity(), new BaseActivity.VolleyCallback() {
           @Override
           public void onSuccess(String result) {
               try {
                   JSONObject response = new JSONObject(result);
                   // The description is passed down the chain and shown only after the balances
                   // have been reloaded.
                   String  description = response.optString("description");

                   getAccountList(description);
                   TagsBundle tagsBundle = new TagsBundle.Builder()
                           .putBoolean("esito", true)
                           .build();
                   // The success event is logged once the reload has been started, not after it
                   // finishes.
                   Engine.PW_setEvent(Environment.Cambio_CloudPerc,tagsBundle);
               }catch (JSONException e){

               }
           }
           @Override
           public void onError(String result) {
               TagsBundle tagsBundle = new TagsBundle.Builder()
                       .putBoolean("esito", false)
                       .build();
               // The failure event is logged before the detach check, so it is recorded even when
               // the fragment is no longer attached.
               Engine.PW_setEvent(Environment.Cambio_CloudPerc,tagsBundle);
               if (getActivity() == null) return;
               Alert.PopUP_Errore(getActivity(),result);
               ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
           }
       },Engine.getContext(),params ,Environment.API_GestisciCloud + Environment.AccountPredefinito.getUUID() +"/manage_cloud");
   }

    /**
     * Rebuilds the account list, skipping accounts of type "W". If several accounts are active,
     * the last one becomes the default. If none is active, the first account is used.
     */
    public void getAccountList(String responce) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Authorization","Bearer " +Environment.Token);
        // The shared list is replaced before the request, so it reads as empty until onSuccess
        // fills it and stays empty if the call fails.
        Environment.structListAccount_Assoc = new ArrayList<>();
        CallManager.getAccountList(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray response = new JSONArray(result);
                    // Cleared first so that only an active account from this response can become
                    // the default.
                    Environment.AccountPredefinito = null;
                    for (int i = 0; i < response.length(); i++) {
                        if (!response.optJSONObject(i).optString("account_type").equals("W")){
                            Item_Account account = new Item_Account(response.optJSONObject(i));
                            Environment.structListAccount_Assoc.add(account);
                            if (account.isAccountAttivo() ){
                                Environment.AccountPredefinito = account;
                            }
                        }
                    }
                    // Tags are updated only after the whole list has been rebuilt and before the
                    // default account is finalized.
                    Engine.PW_setTagAccount();
                    if ( Environment.AccountPredefinito != null){
                        getBuoniAccount(responce);
                    } else {
                        // This fallback needs at least one account in the response whose type is
                        // not "W".
                        Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);
                        getBuoniAccount(responce);
                    }
                } catch (JSONException e) {

                    // A parse failure ends the chain here with a generic message, and the balances
                    // are not requested.
                    Alert.PopUP_Errore(getActivity(), "Errore dati");
                }
            }

            @Override
            public void onError(String result) {
                if (getActivity() == null) return;
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(),result);
            }
        }, Engine.getContext(), params, Environment.API_Account + Environment.UUID + "/account_list");
    }

    public void getBuoniAccount(String responce) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Authorization","Bearer " +Environment.Token);
        // The balances list is replaced before the request, as with the accounts. The URL uses the
        // default account chosen in getAccountList, so this call must follow it.
        Environment.structListSaldoBuoni = new ArrayList<>();
        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray response = new JSONArray(result);
                    for (int i = 0; i < response.length(); i++) {
                        Item_Account_SaldoBuoni itemAccountSaldoBuoni = new Item_Account_SaldoBuoni(response.optJSONObject(i));
                        Environment.structListSaldoBuoni.add(itemAccountSaldoBuoni);
                    }
                    // The balances are kept; the screen is updated only while it is attached.
                    if (getActivity() == null) return;

                    // What appears is the cloud change's description, shown through the error
                    // popup helper; the balance body itself is never displayed. The parse-failure
                    // and error paths show the same text.
                    Alert.PopUP_Errore(getActivity(), responce);
                    ((ActivityMain) getActivity()).ModificaIcone();
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                } catch (JSONException e) {
                    // A body that cannot be parsed ends the chain like a success: icons refresh,
                    // the spinner hides and the description is shown.
                    if (getActivity() == null) return;
                    ((ActivityMain) getActivity()).ModificaIcone();
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Alert.PopUP_Errore(getActivity(), responce);
                }
            }

            @Override
            public void onError(String result) {
                if (getActivity() == null) return;
                ((ActivityMain) getActivity()).ModificaIcone();
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), responce);
            }
        }, Engine.getContext(), params, Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance");
    }


    /**
     * Colours the two labels by character index, with ends exclusive: 0–7 white, index 8
     * untouched, then 9–12 light grey on the card text and 9–13 orange on the cloud text. The
     * strings must be at least 13 and 14 characters long, or setSpan throws.
     */
    public void SpanColorText(){
        final SpannableString spString1 = new SpannableString(getResources().getString(R.string.buoni_su_cloud));
        final SpannableString spString2 = new SpannableString(getResources().getString(R.string.buoni_su_card));

        final ForegroundColorSpan fgSpanBianco = new ForegroundColorSpan(getResources().getColor(R.color.color_bianco));
        final ForegroundColorSpan fgSpanGrigioUltraLight = new ForegroundColorSpan(getResources().getColor(R.color.cl_grigio_ultra_light));
        final ForegroundColorSpan fgSpanArancio= new ForegroundColorSpan(getResources().getColor(R.color.color_arancio));

        spString2.setSpan(fgSpanBianco, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spString1.setSpan(fgSpanBianco, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spString2.setSpan(fgSpanGrigioUltraLight, 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spString1.setSpan(fgSpanArancio, 9, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        BuoniCloud.setText(spString1);
        BuoniCard.setText(spString2);
    }

    /**
     * Shrinks the last character, normally the "%", to half size, e.g. "50%" gets a span over
     * index 2 to 3. The label text must not be empty.
     */
    public void SpanSizeText(){
        SpannableString ss1=  new SpannableString(mSeekArcProgress.getText().toString());
        ss1.setSpan(new RelativeSizeSpan(0.5f), mSeekArcProgress.getText().toString().length()-1,mSeekArcProgress.getText().toString().length(), 0); // set size
        mSeekArcProgress.setText(ss1);
    }
}
