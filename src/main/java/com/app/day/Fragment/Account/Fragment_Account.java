/*
 * Builds and drives the home screen for the signed-in user: a header for the default account,
 * tiles with voucher counts or euro balances, an account drop-down, menu rows that open other
 * screens, and an embedded WebView for the welfare portal. Data flows through the static lists and
 * flags on Environment. getAccountList picks Environment.AccountPredefinito, then the balance call
 * for the active mode (getBuoniAccount or getBuoniAccountCadHoc) fills the balance list and calls
 * gestisciNumeroBuoni to lay out the tiles. For electronic accounts it also prefetches movements,
 * recharges and availability, which the menu rows reuse. The welfare part needs this order: log in
 * for a portal link, load it, download files through DownloadManager, and route file uploads
 * through permission requests and a chooser whose result returns via returnFromResult.
 */
package com.app.day.Fragment.Account;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_GestioniBuoni;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_DropDownAccount_Adapter;
import com.app.day.Beans.BuoniCadHoc.BuoniCadHoc;
import com.app.day.Beans.Disponibilita_Bean;
import com.app.day.Beans.Disponibilita_Voucher_Bean;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.Movimenti.Movimenti;
import com.app.day.Beans.Ricariche;
import com.app.day.Beans.Utente;
import com.app.day.Dialog.ElencoBuoni;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodDate;
import com.app.day.Fragment.Cadhoc.FragmentCadHocList;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_AddBuoniCloud;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_BuoniInCredito;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_GiftCard;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_Movimenti;
import com.app.day.Fragment.Fragment_BloccoCard;
import com.app.day.Fragment.Fragment_Economy;
import com.app.day.Fragment.Fragment_GestioneProfilo;
import com.app.day.Fragment.Fragment_GestisciCloud;
import com.app.day.Fragment.Fragment_ModificaProfilo;
import com.app.day.Fragment.Fragment_Movimenti;
import com.app.day.Fragment.Fragment_Ricariche;
import com.app.day.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shown as the first tab of ActivityMain. Every network callback casts getActivity() to
 * ActivityMain, so it must be hosted there.
 */
public class Fragment_Account extends Fragment {

    /**
     * NumeroBuoniCard and NumeroBuoniCloud hold voucher counts in the meal-voucher modes and euro
     * amounts in the Cadhoc mode. gestisciNumeroBuoni reads their text back as numbers to choose
     * the tile layout.
     */
    TextView NumeroBuoniCard,NumeroBuoniCloud, BuoniCard, BuoniCloud, NomeAccountPredefinito, labelFooter;
    View view;
    RecyclerView rl_account_list;
    View divider;
    RelativeLayout rl_number_account, rl_drop_down, rl_image, rl_top_account;
    LinearLayout Ln_Buoni_Card, Ln_Buoni_Cloud, Ln_totale_diponibile;
    ConstraintLayout Drawer;
    ConstraintLayout Ln_Blocco, Ln_Gestisci, Ln_Lingua;
    ConstraintLayout Ln_Privacy, Ln_Disponibilita, Ln_Movimenti, Ln_Logout, Ln_Ricariche, Ln_GestioneWallet, Ln_GestioneCloud ;
    ConstraintLayout Ln_MovimentiCadhoc, Ln_BuoniCadHoc, Ln_AttivaBuoniCH;
    /**
     * Adapter for the account drop-down. It is rebuilt by populateListAccount whenever the account
     * list is available.
     */
    RecyclerView.Adapter RecycleAdapter;
    ImageView imageProdotto;
    TextView titleProdotto, AggiungiServizio;
    View divider_topBar;
    ImageView Info_cloud, Info_card;
    FrameLayout web;
    WebView webview_welfare;
    /**
     * Download-complete receiver created in selectedWelfare. It is registered only when a download
     * is enqueued, and unregistered in onDestroyView.
     */
    BroadcastReceiver receiver;
    TextView versionHome;

    //WELFARE
    SimpleWebViewClient swc = new SimpleWebViewClient();
    /**
     * Both clients are shared single instances, so selectedWelfare can reattach them to the
     * WebView each time without creating new ones.
     */
    SimpleWebViewChromeClient chromeClient = new SimpleWebViewChromeClient();

    TextView totaleCadhoc,totaleCadhocT;
    SwipeRefreshLayout pullToRefresh;
    /**
     * Request code passed both to startActivityForResult and to ActivityMain.setRequestCode, so
     * the activity can hand a file-chooser result back to returnFromResult.
     */
    private static final int INPUT_FILE_REQUEST_CODE=2888;
    /**
     * Content URI of the file the camera would write into. It is set by startUploadFile and used
     * by returnFromResult when the chooser returns no intent.
     */
    Uri mCapturedImageURI;
    String mCameraPhotoPath;
    /**
     * Callback received from the WebView when a page asks for a file. It must be answered once
     * through returnFromResult and is cleared afterwards.
     */
    ValueCallback<Uri[]> mFilePathCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated through Engine's inflater and is not attached here (attachToRoot
        // is false). The fragment framework attaches the returned view.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_account,container,false);

        ((ActivityMain) Objects.requireNonNull(getActivity())).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarForAccountFragment(this);
        ((ActivityMain)getActivity()).getNavigation().setVisibility(View.VISIBLE);

        // Cadhoc mode logs its own screen name and sends an extra Pushwoosh event tagged
        // "open_Android". Other modes only log the generic homepage screen.
        if(Environment.CadHocIsActive){
            ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Homepage, Environment.Fire_SName_CH_Homepage);
            TagsBundle bundle = new TagsBundle.Builder().putString("esito", "open_Android").build();

            Engine.PW_setEvent(Environment.PW_Event_CH_OpenTab_Home_CH, bundle);
        }
        else
            ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Homepage, Environment.Fire_SName_Homepage);

        // Full-screen overlay menu. It is toggled by showDrawer and closed by tapping it or by
        // opening the account drop-down.
        Drawer = view.findViewById(R.id.drawer);


        // Total-balance label and title used only when a Cadhoc account has vouchers.
        // gestisciNumeroBuoni hides both first on every pass.
        totaleCadhoc = view.findViewById(R.id.textView119);
        totaleCadhocT = view.findViewById(R.id.textView119t);

        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        NumeroBuoniCard = view.findViewById(R.id.textView22);
        divider = view.findViewById(R.id.ln_divider_buoni);
        NumeroBuoniCloud = view.findViewById(R.id.textView23);
        Ln_Buoni_Card = view.findViewById(R.id.ln_buoni_card);
        Ln_Buoni_Cloud = view.findViewById(R.id.ln_buoni_cloud);
        Ln_totale_diponibile = view.findViewById(R.id.ln_totale_diponibile);
        rl_top_account = view.findViewById(R.id.rl_top_account);
        Info_cloud = view.findViewById(R.id.info_cloud);
        Info_card = view.findViewById(R.id.info_card);
        divider_topBar = view.findViewById(R.id.view10);
        rl_number_account = view.findViewById(R.id.rl_number_account);
        Ln_Blocco = view.findViewById(R.id.ln_bloccocard);
        Ln_Gestisci = view.findViewById(R.id.Ln_GestisciProfilo);
        Ln_Lingua = view.findViewById(R.id.Ln_Lingua);
        Ln_Privacy = view.findViewById(R.id.Ln_Privacy);
        Ln_Logout = view.findViewById(R.id.Ln_Logout);
        Ln_AttivaBuoniCH = view.findViewById(R.id.Ln_Attiva_CH);
        Ln_Disponibilita = view.findViewById(R.id.ln_disponibilita);
        Ln_Movimenti = view.findViewById(R.id.ln_movimenti);
        Ln_Ricariche = view.findViewById(R.id.ln_ricariche);
        Ln_GestioneWallet = view.findViewById(R.id.ln_wallet);
        Ln_GestioneCloud = view.findViewById(R.id.ln_cloud);
        Ln_MovimentiCadhoc = view.findViewById(R.id.ln_movimentiCadhoc);
        Ln_BuoniCadHoc = view.findViewById(R.id.ln_buoni_cadhoc);
        BuoniCard = view.findViewById(R.id.textView20);
        BuoniCloud = view.findViewById(R.id.textView24);
        rl_drop_down = view.findViewById(R.id.rl_drop_down);
        rl_account_list = view.findViewById(R.id.recicle_account);
        rl_image = view.findViewById(R.id.rl_image);
        imageProdotto = view.findViewById(R.id.imageView412);
        titleProdotto = view.findViewById(R.id.textView16);
        NomeAccountPredefinito = view.findViewById(R.id.tipologia_account);
        AggiungiServizio = view.findViewById(R.id.textView87);
        labelFooter = view.findViewById(R.id.textView81);
        versionHome = view.findViewById(R.id.txtVersionHome);
        // Shows the app version string at the foot of the home page. selectedWelfare hides it in
        // welfare mode.
        versionHome.setText(Engine.getVersion());


        //WELFARE
        web = view.findViewById(R.id.webview_welfare);
        // The WebView is created in code rather than in the layout and placed into the FrameLayout
        // "web". This lets onDestroyView remove it and destroy it on its own.
        webview_welfare = new WebView( getActivity());
        webview_welfare.getSettings().setJavaScriptEnabled(true);
        webview_welfare.getSettings().setAllowContentAccess(true);
        webview_welfare.getSettings().setDatabaseEnabled(true);
        webview_welfare.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview_welfare.getSettings().setDomStorageEnabled(true);
        webview_welfare.getSettings().setDatabaseEnabled(true);
        // A minimum font size of 1 keeps the portal text from being enlarged by the system.
        // Overview mode plus wide viewport (below) scale the page to the screen width.
        webview_welfare.getSettings().setMinimumFontSize(1);
        webview_welfare.getSettings().setMinimumLogicalFontSize(1);
        webview_welfare.setWebViewClient(swc);
        webview_welfare.getSettings().setLoadWithOverviewMode(true);
        webview_welfare.getSettings().setUseWideViewPort(true);
        // The WebView stays hidden with its container until selectedWelfare makes "web" visible.
        web.addView(webview_welfare);

        // Start state: language row, account drop-down and welfare container are hidden. init and
        // later callbacks decide what becomes visible.
        Ln_Lingua.setVisibility(View.GONE);
        rl_drop_down.setVisibility(View.GONE);
        web.setVisibility(View.GONE);
        //WELFARE END

        init();

        // Tapping the drawer overlay itself dismisses it.
        Drawer.setOnClickListener((View v) -> Drawer.setVisibility(View.GONE));

        ((ActivityMain)getActivity()).ModificaIcone();

        // The header toggles the account drop-down. Opening it also closes the drawer, so the two
        // overlays never show together.
        rl_top_account.setOnClickListener((View v) -> {

            // Only GONE counts as closed, so an INVISIBLE drop-down would also be switched to
            // VISIBLE here.
            if(rl_drop_down.getVisibility()==View.GONE)
            {
                rl_drop_down.setVisibility(View.VISIBLE);
                if(Drawer.getVisibility()==View.VISIBLE)
                    Drawer.setVisibility(View.GONE);
            }
            else{
                rl_drop_down.setVisibility(View.GONE);
            }

        });

        // The cloud tile opens the voucher list dialog. In Cadhoc mode it lists wallet items (type
        // "W") with details. Otherwise it lists cloud vouchers without details. The dialog is
        // configured right after show() is called.
        Info_cloud.setOnClickListener((View v) -> {

            ElencoBuoni el= new ElencoBuoni();
            el.show(Objects.requireNonNull(getActivity()).getFragmentManager(),"ElencoBuoniDialog");

            // The same tile means different things per mode. In Cadhoc mode the cloud tile holds
            // the wallet, matching the right-hand figure set in gestisciNumeroBuoni.
            if (Environment.CadHocIsActive) {

                el.setShowInfoDetails(true);
                el.setTipologiaBuono("cadhoc");
                el.setTipoCadhoc("W");

            } else {
                el.setShowInfoDetails(false);
                el.setTipologiaBuono("cloud");

            }
            el.setStyle(ElencoBuoni.STYLE_NO_TITLE, R.style.genericRoundedDialog);


        });

        // The card tile opens the same dialog for card vouchers, or for Cadhoc vouchers of type
        // "C" when Cadhoc is active. Details are off in both cases.
        Info_card.setOnClickListener((View v) -> {

            ElencoBuoni el= new ElencoBuoni();
            el.show(getActivity().getFragmentManager(),"ElencoBuoniDialog");
            if (Environment.CadHocIsActive) {
                el.setShowInfoDetails(false);
                el.setTipologiaBuono("cadhoc");
                el.setTipoCadhoc("C");

            } else {
                el.setShowInfoDetails(false);
                el.setTipologiaBuono("card");

            }

            el.setStyle(ElencoBuoni.STYLE_NO_TITLE, R.style.genericRoundedDialog);


        });

        // Card blocking screen. When the user returns, onResume reloads the account list if
        // Engine's block-card flag was set.
        Ln_Blocco.setOnClickListener((View v) -> {
            Engine.startFragment(getActivity(), new Fragment_BloccoCard(), null);
        });

        Ln_Gestisci.setOnClickListener((View v) -> {
            Engine.startFragment(getActivity(), new Fragment_GestioneProfilo(), null);
        });

        // Cadhoc movements are not fetched here. getMovimentiCadhoc only swaps in their fragment.
        Ln_MovimentiCadhoc.setOnClickListener((View v) -> {

            getMovimentiCadhoc();

        });

        // Loads the Cadhoc voucher list and then opens the list screen (showFragment true).
        Ln_BuoniCadHoc.setOnClickListener((View v) -> {

            getBuoniCadHoc(true);
        });

        // If the prefetch from getBuoniAccount already filled the recharges list, the screen opens
        // at once. Otherwise a fetch is started with a spinner and the screen opens from its
        // callback.
        Ln_Ricariche.setOnClickListener((View v) -> {
            if (Environment.structListRicariche != null) {
                Engine.startFragment(getActivity(), new Fragment_Ricariche(), null);
            }
            else
            {
                // The fetch needs the default account's UUID for its URL. Without one, the tap
                // does nothing.
                if(Environment.AccountPredefinito != null && Environment.AccountPredefinito.getUUID() != null) {
                    ((ActivityMain) getActivity()).showSpinner(true);
                    getRicariche(true);
                }
            }

        });

        // Availability data is always fetched again on tap, never reused, and Fragment_Economy
        // opens only after it parses.
        Ln_Disponibilita.setOnClickListener((View v) -> {

            if(Environment.AccountPredefinito != null && Environment.AccountPredefinito.getUUID() != null) {
                ((ActivityMain) getActivity()).showSpinner(true);
                getVouchersEconomy(true);
            }

        });

        // Reuses the cached movement list when it is non-empty. An empty or missing cache triggers
        // a new fetch, which shows an alert if the result is still empty.
        Ln_Movimenti.setOnClickListener((View v) -> {

            ((ActivityMain) getActivity()).showSpinner(true);

            // An empty cached list is fetched again, so a prefetch that returned nothing is
            // retried on tap.
            if(Environment.structListMovimenti != null) {
                if(!Environment.structListMovimenti.isEmpty()) {
                    Engine.startFragment(getActivity(), new Fragment_Movimenti(), null);
                }
                else {
                    if (Environment.AccountPredefinito != null && Environment.AccountPredefinito.getUUID() != null) {
                        getMovimenti(true);
                    }
                }
            }
            else {

                if(Environment.AccountPredefinito != null && Environment.AccountPredefinito.getUUID() != null) {
                    getMovimenti(true);
                }
            }
        });

        Ln_Privacy.setOnClickListener((View v) -> {
            Engine.startFragment(getActivity(), new Fragment_ModificaProfilo(), null);
        });

        // Wallet and cloud rows lead to the same destination: the Cadhoc voucher-in-credit screen
        // in Cadhoc mode, otherwise the cloud management screen.
        Ln_GestioneWallet.setOnClickListener((View v) -> {

            Fragment fragment;
            if(Environment.CadHocIsActive)
                fragment =  new Fragment_CadHoc_BuoniInCredito();
            else
                fragment =  new Fragment_GestisciCloud();

            Engine.startFragment(getActivity(), fragment, null);
        });

        // Same choice as the wallet row. init and the balance callbacks decide which of the two
        // rows is visible.
        Ln_GestioneCloud.setOnClickListener((View v) -> {

            Fragment fragment;
            if(Environment.CadHocIsActive)
                fragment =  new Fragment_CadHoc_BuoniInCredito();
            else
                fragment =  new Fragment_GestisciCloud();

            Engine.startFragment(getActivity(), fragment, null);
        });


        // Opens the screen for adding Cadhoc vouchers to the cloud.
        Ln_AttivaBuoniCH.setOnClickListener((View v) -> {

            Engine.startFragment(getActivity(), new Fragment_CadHoc_AddBuoniCloud(), null);

        });

        // Ends the app session using ActivityMain's client id and current refresh token, then runs
        // the separate Keycloak logout on the activity.
        Ln_Logout.setOnClickListener((View v) -> {
            Engine.doLogout(getActivity(), ((ActivityMain) getActivity()).getmConfiguration().getClientId(), ((ActivityMain) getActivity()).getmStateManager().getCurrent().getRefreshToken());
            Engine.logOutKeyCloack(((ActivityMain) getActivity()));

        });

        // Pull-to-refresh reloads everything without the central spinner. Each completion path of
        // the chain calls setRefreshing(false).
        pullToRefresh.setOnRefreshListener(() -> {
            getAccountList(false);
        });


        // One-shot flag. It is cleared before navigating, so recreating this fragment does not
        // open the voucher screen a second time.
        if(Environment.restartBuoni) {
            Environment.restartBuoni=false;
            Fragment fragment = new Fragment_CadHoc_BuoniInCredito();
            Engine.startFragment(getActivity(), fragment, null);
        }


        // Welfare mode replaces the home content with the portal WebView. Type 0 keeps a page
        // already loaded while the saved session is still fresh.
        if (Environment.WelfareIsActive) {
            selectedWelfare(0);
        }

        return view;
    }


    /**
     * Toggles the drawer overlay between visible and gone.
     */
    public void showDrawer() {
        if (Drawer.getVisibility() == View.VISIBLE)
            Drawer.setVisibility(View.GONE);
        else
            Drawer.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the account drop-down if it is open. Nothing happens otherwise.
     */
    public void closeDropDownIfVisible() {
        if (rl_drop_down.getVisibility() == View.VISIBLE)
            rl_drop_down.setVisibility(View.GONE);
    }

    /**
     * Sets up the home page from cached state without a network round trip for the account list.
     * User data is fetched only if missing. Welfare mode short-circuits to the portal. Otherwise
     * rows are hidden or shown by account type.
     */
    public void init(){

        // User info is loaded once and cached in Environment.UtenteLoggato. Later inits skip the
        // call.
        if (Environment.UtenteLoggato==null)
            getInfoUtente();

        // In welfare mode none of the voucher tiles or account-type rules below are applied.
        if(Environment.WelfareIsActive){
            selectedWelfare(0);
        }
        else {
            gestisciNumeroBuoni();

            populateListAccount();

            // A missing default account means the session state is unusable, so the user is logged
            // out (else branch).
            if (Environment.AccountPredefinito != null) {
                PopulateTopBar();

                // Electronic accounts: customer type "E" hides the recharge, wallet, tile and
                // Cadhoc rows and keeps Disponibilita. Other electronic customers keep recharges
                // and lose Disponibilita.
                if (MethodAccount.AccountIsElettronico()) {

                    // getCustomerAccount() and getCustomerType() are dereferenced without checks,
                    // so an electronic account needs both present.
                    if (Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E")) {
                        labelFooter.setVisibility(View.GONE);
                        Ln_Ricariche.setVisibility(View.GONE);
                        Ln_GestioneWallet.setVisibility(View.GONE);
                        Ln_Buoni_Card.setVisibility(View.GONE);
                        Ln_Buoni_Cloud.setVisibility(View.GONE);
                        Ln_totale_diponibile.setVisibility(View.GONE);
                        Ln_MovimentiCadhoc.setVisibility(View.GONE);
                        Ln_AttivaBuoniCH.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        Ln_GestioneCloud.setVisibility(View.GONE);

                    } else {
                        Ln_Disponibilita.setVisibility(View.GONE);
                        Ln_MovimentiCadhoc.setVisibility(View.GONE);
                        Ln_AttivaBuoniCH.setVisibility(View.GONE);
                        Ln_totale_diponibile.setVisibility(View.GONE);
                        Ln_GestioneWallet.setVisibility(View.GONE);

                        // Full-online accounts have no separate cloud to manage, so the cloud row
                        // is shown only when that flag is false.
                        if (Environment.AccountPredefinito.getIsFullOnline())
                            Ln_GestioneCloud.setVisibility(View.GONE);
                        else
                            Ln_GestioneCloud.setVisibility(View.VISIBLE);

                    }

                    // The Cadhoc voucher row never applies to an electronic account.
                    Ln_BuoniCadHoc.setVisibility(View.GONE);
                }

                // The type checks run in sequence and each sets rows explicitly. If more than one
                // type test were true, the later block would decide the shared rows.
                if (MethodAccount.AccountIsCadHoc()) {
                    labelFooter.setVisibility(View.GONE);

                    Ln_GestioneWallet.setVisibility(View.VISIBLE);
                    Ln_GestioneCloud.setVisibility(View.GONE);
                    Ln_MovimentiCadhoc.setVisibility(View.VISIBLE);
                    Ln_AttivaBuoniCH.setVisibility(View.VISIBLE);
                    Ln_Ricariche.setVisibility(View.GONE);
                    Ln_Blocco.setVisibility(View.GONE);
                    Ln_BuoniCadHoc.setVisibility(View.VISIBLE);
                    Ln_Disponibilita.setVisibility(View.GONE);
                    Ln_Movimenti.setVisibility(View.GONE);
                    Ln_Gestisci.setVisibility(View.GONE);

                }

                // Paper accounts keep only the movement, profile and privacy rows among those
                // handled here. Every service-specific row is hidden.
                if (MethodAccount.AccountIsCartaceo()) {

                    Ln_Ricariche.setVisibility(View.GONE);
                    Ln_GestioneWallet.setVisibility(View.GONE);
                    Ln_GestioneCloud.setVisibility(View.GONE);
                    Ln_Disponibilita.setVisibility(View.GONE);
                    Ln_Blocco.setVisibility(View.GONE);
                    Ln_MovimentiCadhoc.setVisibility(View.GONE);
                    Ln_AttivaBuoniCH.setVisibility(View.GONE);
                    Ln_BuoniCadHoc.setVisibility(View.GONE);
                    Ln_totale_diponibile.setVisibility(View.GONE);

                }
            } else {
                // No default account after the account list was built: the session is ended
                // instead of showing an empty home.
                Engine.doLogout(getActivity(), ((ActivityMain) getActivity()).getmConfiguration().getClientId(), ((ActivityMain) getActivity()).getmStateManager().getCurrent().getRefreshToken());
            }

        }//else Welfare
    }


    /**
     * Fetches the weekly availability grid for the default account into
     * Environment.structListDisponib, one bean per day. StartFragment true also clears the spinner
     * and opens Fragment_Economy. With false it is a silent prefetch.
     */
    public void getVouchersEconomy(boolean StartFragment){

        Map<String,String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);

        CallManager.getDisponibilita(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {

                    // The list is replaced before parsing, so a parse failure leaves a partly
                    // filled or empty list rather than stale data.
                    Environment.structListDisponib = new ArrayList<Disponibilita_Bean>();
                    JSONObject grandparent = new JSONObject(result);

                    // enabled_days is read as a string of one character per day. Its length sets
                    // how many day beans are made. A missing key gives "" and therefore an empty
                    // list.
                    String GIORNI_PERMESSI = grandparent.optString("enabled_days");

                    // Day names come from the index via MethodDate.getNameOfGiornoSettimanale(i).
                    // Character i therefore belongs to weekday i.
                    for(int i=0; i<GIORNI_PERMESSI.length(); i++)
                    {
                        Disponibilita_Bean disponibilita_bean = new Disponibilita_Bean(MethodDate.getNameOfGiornoSettimanale(i));
                        System.out.println("Giorno : "+GIORNI_PERMESSI.charAt(i));

                        // Every day gets one entry per time slot. For a string of 7 characters and
                        // 3 slots, 21 voucher entries are created across 7 beans.
                        JSONArray time_slot = grandparent.optJSONArray("time_slots");
                        if(time_slot != null)
                        {
                            for (int j=0; j<time_slot.length(); j++)
                            {
                                // A "-" at the day's position marks the day as disabled. Each slot
                                // of that day stores "-" instead of the slot's voucher count,
                                // while keeping its time range.
                                if((GIORNI_PERMESSI.charAt(i)+"").toLowerCase().equals("-")) {
                                    disponibilita_bean.getVouchers().add(new Disponibilita_Voucher_Bean(time_slot.optJSONObject(j).optString("time_range"), "-"));
                                }
                                else
                                {
                                    disponibilita_bean.getVouchers().add(new Disponibilita_Voucher_Bean(time_slot.optJSONObject(j).optString("time_range"),time_slot.optJSONObject(j).optString("vouchers")));

                                }
                            }
                        }
                        Environment.structListDisponib.add(disponibilita_bean);
                    }

                    // Only a user-started request owns the spinner and opens the screen.
                    // Prefetches from getBuoniAccount leave both alone.
                    if(StartFragment) {
                        ((ActivityMain)getActivity()).showSpinner(false);
                        Engine.startFragment(getActivity(), new Fragment_Economy(), null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if(StartFragment)
                        ((ActivityMain)getActivity()).showSpinner(false);
                }
            }

            // Errors just hide the spinner. structListDisponib keeps whatever an earlier call
            // left.
            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
            }
        },Engine.getContext(), info, Environment.API_Disponibilita+Environment.AccountPredefinito.getUUID()+"/availability");

    }

    /**
     * Fetches the default account's recharge history into Environment.structListRicariche. The
     * shared CallManager.getMovimenti request helper is pointed at the recharges URL. With
     * StartFragment it opens Fragment_Ricariche afterwards.
     */
    public void getRicariche(boolean StartFragment){

        Map<String,String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);

        // Setting the cache to null while the request is in flight makes the recharges row start a
        // new fetch on tap, instead of opening a half-built list.
        Environment.structListRicariche = null;

        // The URL ends in "<UUID>/recharges", so a null default account would throw before the
        // request is made.
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {

                    ((ActivityMain)getActivity()).showSpinner(false);

                    Environment.structListRicariche = new ArrayList<Ricariche>();

                    JSONArray jsonArray = new JSONArray(result);

                    for(int i=0; i<jsonArray.length(); i++){
                        Environment.structListRicariche.add(new Ricariche(jsonArray.optJSONObject(i)));
                    }

                    if(StartFragment)
                        Engine.startFragment(getActivity(), new Fragment_Ricariche(), null);

                } catch (JSONException e) {
                    // A parse failure leaves the cache null, so the next tap on the recharges row
                    // fetches again.
                    Environment.structListRicariche = null;
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain)getActivity()).showSpinner(false);
            }
        },Engine.getContext(), info, Environment.API_Ricariche+ Environment.AccountPredefinito.getUUID()+"/recharges");

    }

    /**
     * Loads page 1 of the partner list for Cadhoc gift cards into Environment.structListBrandGift,
     * mapping each JSON object with Gson. It then opens the gift card screen, whether or not
     * parsing succeeded.
     */
    public void getGiftForBrand() {
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        Map<String,String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);

        // This also clears the cached movement list, so the movements row fetches afresh on its
        // next tap.
        Environment.structListMovimenti = null;

        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);


                try {

                    // The list is replaced before parsing. If parsing stops halfway, the gift
                    // screen opens with the items read so far.
                    Environment.structListBrandGift = new ArrayList<itemGiftBrand>();

                    JSONArray jsonArray = new JSONArray(result);

                    for(int i=0; i<jsonArray.length(); i++) {
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson1 = builder.create();
                        itemGiftBrand data_gift = gson1.fromJson(jsonArray.optJSONObject(i).toString(), itemGiftBrand.class);
                        Environment.structListBrandGift.add(data_gift);
                    }

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                // Navigation happens after the try block, so even an empty or broken response
                // leads to the gift card screen.
                Engine.startFragment(getActivity(), new Fragment_CadHoc_GiftCard(), null);
            }

            @Override
            public void onError(String result) {
                Alert.PopUP_Errore(getActivity(), result);
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
            }
        },Engine.getContext(), info, Environment.API_GiftForBrand+ Environment.UUID +"/order_partner_list?page=1");

    }

    /**
     * Shows the Cadhoc movements fragment in place of the current content of R.id.frameContent.
     * The spinner is turned on and off in the same call, since no request is made here.
     */
    public void getMovimentiCadhoc() {

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);

        // A plain replace without addToBackStack: Back will not return to this fragment through
        // the transaction history.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameContent,new Fragment_CadHoc_Movimenti());
        transaction.commit();

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
    }

    /**
     * Fetches the default account's transactions into Environment.structListMovimenti. As a
     * prefetch (false) it only fills the cache. As a user request it opens Fragment_Movimenti, or
     * shows an alert when the list is empty.
     */
    public void getMovimenti(boolean StartFragment){

        Map<String,String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);

        // Cleared before the call so taps during the request refetch instead of using old data.
        Environment.structListMovimenti = null;

        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                //PRENDO MOVIMENTI
                try {

                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);


                    Environment.structListMovimenti = new ArrayList<Movimenti>();

                    JSONArray jsonArray = new JSONArray(result);

                    for(int i=0; i<jsonArray.length(); i++) {
                        Environment.structListMovimenti.add(new Movimenti(jsonArray.optJSONObject(i)));
                    }

                    // For an empty result the alert replaces navigation. The cache stays as an
                    // empty list, so the next tap fetches again.
                    if(StartFragment) {
                        if (Environment.structListMovimenti.isEmpty())
                            Alert.PopUP_Errore(getActivity(), "Nessun movimento da mostrare");
                        else
                        Engine.startFragment(getActivity(), new Fragment_Movimenti(), null);
                    }

                } catch (JSONException | NullPointerException e) {
                    // Parse or null failures leave the cache null. Only a user-started call
                    // reports the failure, and only while the fragment still has an activity.
                    Environment.structListMovimenti = null;
                    if (StartFragment && getActivity() != null) {
                        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                        Alert.PopUP_Errore(getActivity(), "Impossibile caricare i movimenti");
                    }
                }
            }

            @Override
            public void onError(String result) {
                Alert.PopUP_Errore(getActivity(), result);
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
            }
        },Engine.getContext(), info, Environment.API_Movimenti+ Environment.AccountPredefinito.getUUID()+"/transactions");

    }

    /**
     * Fetches the user's Cadhoc vouchers into Environment.structListBuoniCadhoc, using the user
     * UUID rather than an account UUID. It opens FragmentCadHocList when showFragment is true.
     */
    public void getBuoniCadHoc(boolean showFragment){
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);

        Map<String,String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);

        // The cache is null during the request, and stays null if parsing fails.
        Environment.structListBuoniCadhoc = null;

        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {

                    try {

                        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    Environment.structListBuoniCadhoc = new ArrayList<BuoniCadHoc>();

                    JSONArray jsonArray = new JSONArray(result);

                    for(int i=0; i<jsonArray.length(); i++) {
                        Environment.structListBuoniCadhoc.add(new BuoniCadHoc(jsonArray.optJSONObject(i)));
                    }

                    if(showFragment) {
                        if(showFragment)
                            Engine.startFragment(getActivity(), new FragmentCadHocList(), null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Environment.structListBuoniCadhoc = null;
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).showSpinner(false);
            }
        },Engine.getContext(), info, Environment.API_BuoniCadHoc+ Environment.UUID +"/cadhoc_list");

    }

    /**
     * Colours the cloud and card tile titles with spans at fixed character offsets. Both strings
     * must be at least 14 characters long or setSpan throws. The cloud text's orange range depends
     * on whether the account is full online, since that mode uses a different title.
     */
    public void SpanColorText(String text1, String text2){
        SpannableString ss1 = new SpannableString(text1);
        SpannableString ss2 = new SpannableString(text2);

        // Each span object is applied to both strings. A span can sit on several Spannables, so
        // two objects are enough.
        ForegroundColorSpan color_bianco = new ForegroundColorSpan(getResources().getColor(R.color.color_bianco));
        ForegroundColorSpan color_arancio = new ForegroundColorSpan(getResources().getColor(R.color.color_arancio));

        // Card title: white over characters 0–7 and orange over 9–12. With
        // SPAN_EXCLUSIVE_EXCLUSIVE the end index is not coloured, so ranges (0,8) and (9,13) cover
        // 8 and 4 characters.
        ss2.setSpan(color_bianco, 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(color_arancio, 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss1.setSpan(color_bianco, 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // For full online the orange range 6–10 overlaps the white range 6–7. Both spans then
        // cover those characters.
        if(Environment.AccountPredefinito.getIsFullOnline())
            ss1.setSpan(color_arancio, 6, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            ss1.setSpan(color_arancio, 9, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        BuoniCloud.setText(ss1);
        BuoniCard.setText(ss2);

    }

    /**
     * Cadhoc variant: orange on the first 6 characters and white after. text1 goes on the card
     * tile and text2 on the cloud tile, so text1 needs at least 12 characters and text2 at least
     * 13.
     */
    public void SpanColorTextCadHoc(String text1, String text2){
        SpannableString ss1 = new SpannableString(text1);
        SpannableString ss2 = new SpannableString(text2);

        ForegroundColorSpan color_bianco = new ForegroundColorSpan(getResources().getColor(R.color.color_bianco));
        ForegroundColorSpan color_arancio = new ForegroundColorSpan(getResources().getColor(R.color.color_arancio));


        // Ranges (0,6) and (6,12) meet without overlap: characters 0–5 are orange and 6–11 white.
        ss1.setSpan(color_arancio, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(color_bianco, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



        ss2.setSpan(color_arancio, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(color_bianco, 6, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        BuoniCard.setText(ss1);
        BuoniCloud.setText(ss2);
    }

    /**
     * Starts the refresh chain. It rebuilds Environment.structListAccount_Assoc from the server,
     * chooses the default account, then calls the balance request for the current mode, whose
     * callback redraws the tiles. showSpinner false is used by pull-to-refresh, which has its own
     * indicator.
     */
    public void getAccountList(boolean showSpinner){

        Map<String,String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);
        // The list is replaced at once, before the response arrives. Until then the drop-down and
        // MethodAccount see an empty account list.
        Environment.structListAccount_Assoc = new ArrayList<Item_Account>();

        if(showSpinner)
            ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);

        CallManager.getAccountList(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // PRENDO GLI ACCOUNT
                try {

                    JSONArray jsonArray = new JSONArray(result);
                    // Outside Cadhoc the default is chosen afresh from this list.
                    if (!Environment.CadHocIsActive)
                        Environment.AccountPredefinito = null;

                    // If several accounts are flagged active, the last one in the response wins,
                    // because each match overwrites the default.
                    for(int i=0; i<jsonArray.length(); i++) {

                        // Accounts of type "W" are never added to the list or chosen as default.
                        if(!jsonArray.optJSONObject(i).optString("account_type").equals("W")) {
                            Item_Account acc = new Item_Account(jsonArray.optJSONObject(i));
                            try {
                                Environment.structListAccount_Assoc.add(acc);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            //Prendo l'account attivo
                            if (!Environment.CadHocIsActive && acc.isAccountAttivo())
                                Environment.AccountPredefinito = acc;
                        }
                    }

                    // Publishes the chosen account as a Pushwoosh tag. It runs before the fallback
                    // below, so with no active account it sees the value left by the loop.
                    Engine.PW_setTagAccount(); //salvo l'account selezionato sul server Pushwoosh

                    //NON HO TROVATO UN ACCOUNT ATTIVO
                    if(Environment.AccountPredefinito == null){
                        // With no account flagged active (under Cadhoc: none already chosen), the
                        // first listed account becomes the default.
                        Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);
                    }

                    // The balance call continues the chain and ends it by clearing the refresh
                    // indicator and spinner.
                    if(Environment.CadHocIsActive) {
                        getBuoniAccountCadHoc();
                    }
                    else
                        getBuoniAccount();

                } catch (JSONException e) {
                    pullToRefresh.setRefreshing(false);
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);

                }

            }

            // The activity is checked first because the callback can arrive after the fragment is
            // detached.
            @Override
            public void onError(String result) {
                ActivityMain activity = ((ActivityMain) getActivity());
                if (activity != null) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }
                pullToRefresh.setRefreshing(false);
            }
        },Engine.getContext(), info, Environment.API_Account+Environment.UUID+"/account_list");

    }

    /**
     * Loads the default account's voucher balances into Environment.structListSaldoBuoni, then
     * redraws the icons and tiles. For electronic accounts it prefetches movements, recharges and
     * availability so the menu rows can open without waiting.
     */
    public void getBuoniAccount(){

        String URL;
        // Without an account UUID the generic ".../balance" endpoint is used instead of
        // ".../<UUID>/balance".
        if(Environment.AccountPredefinito.getUUID() != null && !Environment.AccountPredefinito.getUUID().isEmpty())
            URL = Environment.API_USER_ACCOUNT+ Environment.AccountPredefinito.getUUID()+"/balance";
        else
            URL = Environment.API_USER_ACCOUNT+"balance";

        Map<String,String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);



        // The list is replaced before the request, and the callback appends to this instance.
        Environment.structListSaldoBuoni = new ArrayList<>();
        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {


                    JSONArray array = new JSONArray(result);

                    for (int i=0; i<array.length(); i++) {
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(array.optJSONObject(i)));
                    }

                    pullToRefresh.setRefreshing(false);

                    ((ActivityMain)getActivity()).ModificaIcone();
                    gestisciNumeroBuoni();

                    // For electronic accounts the header is drawn again and the rows are trimmed
                    // by customer type: "E" loses recharges and wallet, any other loses
                    // Disponibilita.
                    if(MethodAccount.AccountIsElettronico()) {


                        PopulateTopBar(); //MI APPENDE IN TESTA QUALE TIPOLOGIA BUONO SCELTO

                        if(Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E")) {
                            Ln_Ricariche.setVisibility(View.GONE);
                            Ln_GestioneWallet.setVisibility(View.GONE);
                        }
                        else {
                            Ln_Disponibilita.setVisibility(View.GONE);
                        }

                        // The three prefetches run in parallel with StartFragment false, so they
                        // fill caches without opening screens or touching the spinner.
                        if(Environment.AccountPredefinito.getUUID() != null) {
                            getMovimenti(false);
                            getRicariche(false);
                            getVouchersEconomy(false);
                        }

                    }
                    // Type "C" accounts also lose recharges, wallet, Disponibilita and card
                    // blocking.
                    if(Environment.AccountPredefinito.getTypeAccount().equals("C"))
                    {
                        PopulateTopBar(); //MI APPENDE IN TESTA QUALE TIPOLOGIA BUONO SCELTO
                        Ln_Ricariche.setVisibility(View.GONE);
                        Ln_GestioneWallet.setVisibility(View.GONE);
                        Ln_Disponibilita.setVisibility(View.GONE);
                        Ln_Blocco.setVisibility(View.GONE);
                    }

                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);

                } catch (JSONException | NullPointerException e) {
                    pullToRefresh.setRefreshing(false);
                    if (getActivity() != null)
                        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String result) {
                try {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    ((ActivityMain)getActivity()).ModificaIcone();
                    pullToRefresh.setRefreshing(false);
                }catch (NullPointerException e){

                }


            }
        },Engine.getContext(), info, URL);

    }


    /**
     * Cadhoc counterpart of getBuoniAccount. It reads the user-level "cadhoc_balance" endpoint
     * into Environment.structListSaldoBuoni, marks Cadhoc mode as active in memory and
     * preferences, then redraws the header, tiles and rows.
     */
    public void getBuoniAccountCadHoc(){
        ((ActivityMain)getActivity()).showSpinner(true);

        // Keyed by the user UUID, not by an account, so the result does not depend on which
        // account is the default.
        String URL = Environment.API_Account+ Environment.UUID+"/cadhoc_balance";



        Map<String, String> info = new HashMap<>();
        info.put("Authorization","Bearer "+Environment.Token);

        Environment.structListSaldoBuoni = new ArrayList<>();
        CallManager.getSaldBuoni(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {

                    // The list is emptied again on arrival, so responses from overlapping calls
                    // (onResume can trigger one) do not stack their entries.
                    if(Environment.structListSaldoBuoni!=null)
                        Environment.structListSaldoBuoni.clear();
                    else
                        Environment.structListSaldoBuoni = new ArrayList<>();

                    JSONArray array = new JSONArray(result);
                    for (int i=0; i<array.length(); i++) {
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(array.optJSONObject(i)));
                    }

                    pullToRefresh.setRefreshing(false);

                    ((ActivityMain)getActivity()).ModificaIcone();

                    // Success turns Cadhoc mode on and saves "cadHocActive" to preferences.
                    // Mode-dependent code in this fragment then follows the Cadhoc branches.
                    Environment.CadHocIsActive = true;
                    Engine.getPrefMan().saveBoolean("cadHocActive",true);

                    PopulateTopBar(); //MI APPENDE IN TESTA QUALE TIPOLOGIA BUONO SCELTO

                    gestisciNumeroBuoni();

                    if(MethodAccount.AccountIsElettronico()) {


                        PopulateTopBar(); //MI APPENDE IN TESTA QUALE TIPOLOGIA BUONO SCELTO

                        if(Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E")) {
                            Ln_Ricariche.setVisibility(View.GONE);
                            Ln_GestioneWallet.setVisibility(View.GONE);
                            Ln_GestioneCloud.setVisibility(View.GONE);
                        }
                        else {
                            Ln_GestioneCloud.setVisibility(View.VISIBLE);
                            Ln_Disponibilita.setVisibility(View.GONE);
                        }

                    }
                    if(Environment.AccountPredefinito.getTypeAccount().equals("C"))
                    {
                        PopulateTopBar(); //MI APPENDE IN TESTA QUALE TIPOLOGIA BUONO SCELTO
                        Ln_Ricariche.setVisibility(View.GONE);
                        Ln_GestioneWallet.setVisibility(View.GONE);
                        Ln_GestioneCloud.setVisibility(View.GONE);
                        Ln_Disponibilita.setVisibility(View.GONE);
                        Ln_Blocco.setVisibility(View.GONE);
                    }


                    // Runs last so that, for a Cadhoc default, the wallet row stays visible and
                    // the cloud row hidden whatever the earlier blocks set.
                    if(MethodAccount.AccountIsCadHoc()) {
                        Ln_GestioneWallet.setVisibility(View.VISIBLE);
                        Ln_GestioneCloud.setVisibility(View.GONE);
                    }


                    ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                try {
                    ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                    ((ActivityMain)getActivity()).ModificaIcone();
                    pullToRefresh.setRefreshing(false);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }


            }
        },Engine.getContext(), info, URL);


    }

    /**
     * Loads the user profile into Environment.UtenteLoggato and publishes the privacy tag to
     * Pushwoosh. It is skipped without a token or UUID, since the URL and header need both.
     */
    public void getInfoUtente(){


        // With either value missing no request is made and no spinner is shown.
        if(Environment.Token != null && Environment.UUID != null) {
            Map<String,String> info = new HashMap<>();
            info.put("Authorization", "Bearer " + Environment.Token);
            ((ActivityMain)getActivity()).showSpinner(true);
            CallManager.getInfoUtente(getActivity(), new BaseActivity.VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        try {
                            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // The spinner is hidden before the user is stored. A parse error leaves
                        // UtenteLoggato null, so the next init calls this again.
                        Environment.UtenteLoggato = new Utente(object);
                        Engine.PW_setTagPrivacy();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String result) {
                    try {
                        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }


                }
            }, Engine.getContext(), info, Environment.API_Account + "/" + Environment.UUID+"/user_data");
        }
    }

    /**
     * Lays out the two balance tiles for the default account's type. It builds Pushwoosh tags with
     * voucher counts and whole-euro values, sets texts and visibility per account type, then reads
     * the two numbers back from the TextViews to choose a one-tile or two-tile layout.
     */
    public void gestisciNumeroBuoni() {

        // Tag payload. A JSONException stops filling it, but whatever was already added is still
        // sent below.
        JSONObject jsonObject= new JSONObject();
        try {
            jsonObject.put("CH_NumBuoni",MethodAccount.findNumberBuoniCadHoc());

            // Only the integer part of the Cadhoc value is kept. "25,50" splits at the comma to
            // "25". "25.50" has no comma and contains a dot, so it splits to "25". parseInt then
            // gives 25.
            String valore = MethodAccount.findValoreBuoniCadHoc();
            String valore1 = valore.split(",")[0];
            String valore_buoni_cadhoc = "";
            if(valore1.contains(".")){
                valore_buoni_cadhoc=valore.split("\\.")[0];
            }
            else
                valore_buoni_cadhoc = valore1;


            String valore_wallet_cadhoc="";

            // Same reduction for the wallet total, after MethodAccount.getOnlyIntegerValue has
            // processed it.
            String valore_w= MethodAccount.getOnlyIntegerValue(MethodAccount.findTotaleWallet());
            String valore1_w = valore_w.split(",")[0];
            if(valore1_w.contains(".")){
                valore_wallet_cadhoc=valore_w.split("\\.")[0];
            }
            else
                valore_wallet_cadhoc = valore1_w;


            // Values are stored as JSON integers, so the tags hold whole euros.
            jsonObject.put("CH_ValoreBuoni",  Integer.parseInt(valore_buoni_cadhoc));
            jsonObject.put("CH_ValoreWallet", Integer.parseInt(valore_wallet_cadhoc));

            jsonObject.put("BPE_SuCard",MethodAccount.findNumberBuoniCard());
            jsonObject.put("BPE_InCloud",MethodAccount.findNumberBuoniCloud());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Totals are hidden on each pass and shown again only in the Cadhoc-with-vouchers branch.
        totaleCadhoc.setVisibility(View.GONE);
        totaleCadhocT.setVisibility(View.GONE);


        // Cadhoc: the card tile shows the voucher value and the cloud tile the wallet total, both
        // in euros. Without vouchers only the cloud tile stays, labelled as the wallet with 0.
        if(MethodAccount.AccountIsCadHoc())
        {
            if(MethodAccount.haveBuoniCadHoc()){

                divider.setVisibility(View.VISIBLE);

                Ln_Buoni_Card.setVisibility(View.VISIBLE);
                Ln_Buoni_Cloud.setVisibility(View.VISIBLE);

                totaleCadhoc.setVisibility(View.VISIBLE);
                totaleCadhocT.setVisibility(View.VISIBLE);

                // Total = voucher value + wallet total of the first balance entry. For example 30
                // + 12.5 is formatted by Engine.formatDouble and followed by " €". This needs at
                // least one balance entry.
                totaleCadhoc.setText( Engine.formatDouble(MethodAccount.newfindValoreBuoniCadHoc() + Environment.structListSaldoBuoni.get(0).getTotalWallet()) +" €");

                SpannableString s = new SpannableString("TOTALE DISPONIBILE");
                s.setSpan(new ForegroundColorSpan(Engine.getContext().getResources().getColor(R.color.color_arancio)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                totaleCadhocT.setText(s);


                SpanColorTextCadHoc(getResources().getString(R.string.buoni_cadhoc_1),getResources().getString(R.string.valore_buoni_cadhoc));

                NumeroBuoniCard.setText(Engine.formatDouble(MethodAccount.newfindValoreBuoniCadHoc()));
                NumeroBuoniCloud.setText(Engine.formatDouble(Environment.structListSaldoBuoni.get(0).getTotalWallet()));

                // RelativeSizeSpan(1f) keeps the euro sign's first character at normal size. The
                // span only marks the appended " €" text.
                SpannableStringBuilder ssbEuro = new SpannableStringBuilder(" €");
                ssbEuro.setSpan(new RelativeSizeSpan(1f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                NumeroBuoniCloud.append(ssbEuro);

                SpannableStringBuilder ssbEuro2 = new SpannableStringBuilder(" €");
                ssbEuro2.setSpan(new RelativeSizeSpan(1f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                NumeroBuoniCard.append(ssbEuro2);



            }
            else
            {
                // Cadhoc account without vouchers: the cloud tile reads 0 under a fixed wallet
                // title, and the card tile and divider are hidden.
                NumeroBuoniCloud.setText("0");

                BuoniCloud.setText("WALLET\nCADHOC");

                divider.setVisibility(View.GONE);
                Ln_Buoni_Cloud.setVisibility(View.VISIBLE);
                Ln_Buoni_Card.setVisibility(View.GONE);


            }
        }

        // Paper accounts show the card count, and the cloud count only if electronic vouchers also
        // exist. Each info icon appears only for a non-zero count.
        if(MethodAccount.AccountIsCartaceo()){
            if(MethodAccount.haveBuoniCartacei())
            {
                Ln_Buoni_Cloud.setVisibility(View.GONE);
                Ln_Buoni_Card.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);

                SpanColorText(getResources().getString(R.string.buoni_su_cloud),getResources().getString(R.string.buoni_su_card));

                NumeroBuoniCard.setText( MethodAccount.findNumberBuoniCard()+"");
                Ln_Buoni_Card.setVisibility(View.VISIBLE);
                if(MethodAccount.findNumberBuoniCard() == 0)
                    Info_card.setVisibility(View.GONE);
                else
                    Info_card.setVisibility(View.VISIBLE);

                if(MethodAccount.haveBuoniElettronici())
                {


                    SpanColorText(getResources().getString(R.string.buoni_su_cloud),getResources().getString(R.string.buoni_su_card));

                    Ln_Buoni_Cloud.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    NumeroBuoniCloud.setText( MethodAccount.findNumberBuoniCloud() +"");
                    if(MethodAccount.findNumberBuoniCloud() == 0)
                        Info_cloud.setVisibility(View.GONE);
                    else
                        Info_cloud.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                divider.setVisibility(View.GONE);
                Ln_Buoni_Cloud.setVisibility(View.GONE);
                Ln_Buoni_Card.setVisibility(View.GONE);
            }
        }

        // Electronic accounts: full-online shows only the cloud count. With electronic vouchers
        // both tiles show. Otherwise only the card tile shows, or an empty cloud tile titled with
        // a fixed label when the card count is 0.
        if(MethodAccount.AccountIsElettronico()) {
            // SpanColorText calls getResources(), which throws IllegalStateException when the
            // fragment is detached. That is why it is guarded here and in the last branch, and by
            // isAdded() in the middle one.
            if(Environment.AccountPredefinito.getIsFullOnline()){
                Info_card.setVisibility(View.GONE);
                NumeroBuoniCloud.setText( MethodAccount.findNumberBuoniCloud()+"");
                try {
                    SpanColorText(getResources().getString(R.string.buoni_fullline), getResources().getString(R.string.buoni_su_card));

                    divider.setVisibility(View.GONE);
                    Ln_Buoni_Cloud.setVisibility(View.VISIBLE);
                    Ln_Buoni_Card.setVisibility(View.GONE);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }

            }
            else if(MethodAccount.haveBuoniElettronici()){

                Ln_Buoni_Cloud.setVisibility(View.VISIBLE);
                Ln_Buoni_Card.setVisibility(View.VISIBLE);

                divider.setVisibility(View.VISIBLE);
                if(isAdded())
                    SpanColorText(getResources().getString(R.string.buoni_in_cloud),getResources().getString(R.string.buoni_su_card));
                NumeroBuoniCard.setText( MethodAccount.findNumberBuoniCard()+"");
                NumeroBuoniCloud.setText( MethodAccount.findNumberBuoniCloud() +"");

                if(MethodAccount.findNumberBuoniCard() == 0)
                    Info_card.setVisibility(View.GONE);
                else
                    Info_card.setVisibility(View.VISIBLE);

                if(MethodAccount.findNumberBuoniCloud() == 0)
                    Info_cloud.setVisibility(View.GONE);
                else
                    Info_cloud.setVisibility(View.VISIBLE);

            }
            else {
                // No electronic vouchers and no card vouchers: the cloud tile is reused to show 0
                // with a fixed title.
                if (MethodAccount.findNumberBuoniCard() == 0)
                {
                    Info_card.setVisibility(View.GONE);
                    NumeroBuoniCloud.setText( "0");
                    BuoniCloud.setText("BUONI\nDISPONIBILI");

                    divider.setVisibility(View.GONE);
                    Ln_Buoni_Cloud.setVisibility(View.VISIBLE);
                    Ln_Buoni_Card.setVisibility(View.GONE);
                }
                else
                {

                    Info_card.setVisibility(View.VISIBLE);
                    Ln_Buoni_Cloud.setVisibility(View.GONE);
                    Ln_Buoni_Card.setVisibility(View.VISIBLE);

                    divider.setVisibility(View.GONE);
                    try {


                        SpanColorText(getResources().getString(R.string.buoni_in_cloud), getResources().getString(R.string.buoni_su_card));
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                    NumeroBuoniCard.setText( MethodAccount.findNumberBuoniCard()+"");
                    NumeroBuoniCloud.setText( MethodAccount.findNumberBuoniCloud()+"");


                }
            }
        }

        // Safety net for electronic accounts: if both tiles ended up hidden, non-"E" customers get
        // the cloud tile back.
        if(Ln_Buoni_Card.getVisibility()==View.GONE
            && Ln_Buoni_Cloud.getVisibility()==View.GONE && Environment.AccountPredefinito !=null
                && MethodAccount.AccountIsElettronico()){

            if(!Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E"))
                Ln_Buoni_Cloud.setVisibility(View.VISIBLE);

        }


        // The tile texts are the source for the layout decision below, so the numbers set above
        // must parse through Engine.formatStringForDouble. An empty text counts as 0.
        String card, cloud;
        card = NumeroBuoniCard.getText().toString();
        cloud = NumeroBuoniCloud.getText().toString();


        double cardD = 0;
        double cloudD = 0;

        // cardD and cloudD steer the layout. 0 and 5 gives cloud only, 3 and 0 gives card only, 0
        // and 0 gives an empty cloud tile, and two non-zero values leave the earlier layout
        // unchanged.
        if(card.isEmpty())
            cardD= 0;
        else
            cardD = Double.valueOf(Engine.formatStringForDouble(card));

        if(cloud.isEmpty())
            cloudD= 0;
        else
            cloudD = Double.valueOf(Engine.formatStringForDouble(cloud));


        // Only cloud has a value: the card tile, divider and total row are hidden, and the cloud
        // tile is stretched to full width.
        if(cardD == 0 && cloudD>0)
        {

            Ln_Buoni_Card.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            Ln_totale_diponibile.setVisibility(View.GONE);

            Ln_Buoni_Cloud.setVisibility(View.VISIBLE);

            // This cast needs Ln_Buoni_Cloud's parent to be a LinearLayout, because
            // getLayoutParams returns the parent's params type.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)Ln_Buoni_Cloud.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            Ln_Buoni_Cloud.setLayoutParams(params);

            // The number is centred in its RelativeLayout. -1 is the value RelativeLayout uses for
            // TRUE in a verb rule.
            RelativeLayout.LayoutParams numbparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            numbparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            NumeroBuoniCloud.setLayoutParams(numbparams);


            if(MethodAccount.haveBuoniCadHoc()) {
                NumeroBuoniCloud.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                NumeroBuoniCloud.setMinHeight(200);

                RelativeLayout.LayoutParams numbparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                NumeroBuoniCloud.setLayoutParams(numbparams1);

                RelativeLayout.LayoutParams params2;
                params2 = (RelativeLayout.LayoutParams)Info_cloud.getLayoutParams();
                // Margins such as 260 and 320 are raw pixels, so the icon's position varies with
                // screen density.
                params2.setMarginEnd(260);
                Info_cloud.setLayoutParams(params2);
            }
            else
            {
                NumeroBuoniCloud.setGravity(Gravity.CENTER);

                RelativeLayout.LayoutParams params2;
                params2 = (RelativeLayout.LayoutParams)Info_cloud.getLayoutParams();
                params2.setMarginEnd(320);
                Info_cloud.setLayoutParams(params2);
            }
        }
        else if(cardD > 0 && cloudD == 0)
        {

            // Only card has a value: mirror of the cloud-only case, with the card tile at full
            // width and the other parts hidden.
            Ln_Buoni_Cloud.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            Ln_totale_diponibile.setVisibility(View.GONE);
            Ln_Buoni_Card.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)Ln_Buoni_Card.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            Ln_Buoni_Card.setLayoutParams(params);

            RelativeLayout.LayoutParams numbparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            numbparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            NumeroBuoniCard.setLayoutParams(numbparams);

            if(MethodAccount.haveBuoniCadHoc()) {
                NumeroBuoniCard.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                NumeroBuoniCard.setMinHeight(200);

                RelativeLayout.LayoutParams numbparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                NumeroBuoniCard.setLayoutParams(numbparams1);

                RelativeLayout.LayoutParams params2;
                params2 = (RelativeLayout.LayoutParams)Info_card.getLayoutParams();
                params2.setMarginEnd(300);
                Info_card.setLayoutParams(params2);
            }
            else {
                NumeroBuoniCard.setGravity(Gravity.CENTER);

                RelativeLayout.LayoutParams params2;
                params2 = (RelativeLayout.LayoutParams)Info_card.getLayoutParams();
                params2.setMarginEnd(300);
                Info_card.setLayoutParams(params2);

            }

        }
        else if(cardD==0 && cloudD==0)
        {
            // Both values are zero: only the cloud tile stays, with its info icon hidden. Width 0
            // with weight 1 lets the LinearLayout give it the free space. A Cadhoc account labels
            // it with a fixed title.
            Ln_Buoni_Card.setVisibility(View.GONE);
            Info_cloud.setVisibility(View.GONE);
            Ln_Buoni_Cloud.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);

            if(MethodAccount.AccountIsCadHoc())
                BuoniCloud.setText("CADHOC");

            Ln_totale_diponibile.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)Ln_Buoni_Cloud.getLayoutParams();
            params.width = 0;
            params.weight = 1;
            Ln_Buoni_Cloud.setLayoutParams(params);

            NumeroBuoniCloud.setGravity(Gravity.CENTER);
        }

        // Outside Cadhoc the counts are shown at 48sp (unit 2 is TypedValue.COMPLEX_UNIT_SP) with
        // a 220-pixel minimum height. New params replace any centring rule set above.
        if(!MethodAccount.haveBuoniCadHoc()) {
            if (cardD != 0) {
                // The card number is enlarged only when it is non-zero.
                NumeroBuoniCard.setTextSize(2, 48);
                NumeroBuoniCard.setMinHeight(220);

                RelativeLayout.LayoutParams numbparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                NumeroBuoniCard.setLayoutParams(numbparams);

            }
            if (cloudD != 0 || cloudD==0) {
                NumeroBuoniCloud.setTextSize(2, 48);
                NumeroBuoniCloud.setMinHeight(220);

                RelativeLayout.LayoutParams numbparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                NumeroBuoniCloud.setLayoutParams(numbparams);
            }
        }


        //INVIO TAG PUSHWOOSH

        Pushwoosh.getInstance().setTags(
                Tags.fromJson(jsonObject),
                result -> result.isSuccess());


        // Each redraw also sends the Pushwoosh app-opened event tagged "open_Android", so every
        // refresh of the tiles is reported.
        TagsBundle bundle = new TagsBundle.Builder().putString("esito","open_Android").build();

        Engine.PW_setEvent(Environment.PW_Event_CH_AppAndroOpened, bundle);

    }


    /**
     * Runs on each return to this fragment. The NullPointerException guard covers a missing
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        try{
            ((ActivityMain)getActivity()).getNavigation().setVisibility(View.VISIBLE);
            // Engine's block-card flag is set elsewhere and consumed once here. It is cleared
            // first, then the whole account chain is reloaded with the spinner.
            if(Engine.getBlockCardCheck()){
                Engine.setBlockCardCheck(false);
                getAccountList(true);
            }

            // In Cadhoc mode the balances are reloaded on every resume, even when the block-card
            // reload above is also running.
            if(Environment.CadHocIsActive) {
                getBuoniAccountCadHoc();
            }

        }catch (NullPointerException e){
            e.printStackTrace();
        }

    }

    /**
     * Fills the account drop-down from createArray, and passes this fragment to the adapter along
     * with the activity and fragment manager. With no account list it logs out. Then it decides
     * whether the add-service link is shown and wires it to Activity_GestioniBuoni.
     */
    public void populateListAccount(){

                rl_account_list.setLayoutManager(new LinearLayoutManager(getActivity()));
                rl_account_list.setHasFixedSize(true);
                // A null list means the account chain never ran for this session. An empty list
                // still builds an adapter with the section and welfare entries.
                if(Environment.structListAccount_Assoc != null) {
                    RecycleAdapter = new Recycle_DropDownAccount_Adapter(createArray(), getActivity(), getFragmentManager(), this);
                    rl_account_list.setAdapter(RecycleAdapter);
                }
                else{
                    if(((ActivityMain)getActivity()).getmConfiguration() != null)
                    Engine.doLogout(getActivity(), ((ActivityMain) getActivity()).getmConfiguration().getClientId(), ((ActivityMain) getActivity()).getmStateManager().getCurrent().getRefreshToken());

                }

        // The add-service link is hidden only when the user has a Cadhoc account together with an
        // electronic or paper one. Otherwise it is shown.
        if(MethodAccount.haveAccountCadHoc())
        {
            if(!MethodAccount.haveAccountElettronico() && !MethodAccount.haveAccountCartaceo()) {
                AggiungiServizio.setVisibility(View.VISIBLE);
            }
            else
                AggiungiServizio.setVisibility(View.GONE);

        }
        else {
                AggiungiServizio.setVisibility(View.VISIBLE);
        }

        // FLAG_ACTIVITY_NO_HISTORY keeps the services activity off the back stack once the user
        // leaves it.
        AggiungiServizio.setOnClickListener((View v) -> {
            Intent intent = new Intent(getActivity(), Activity_GestioniBuoni.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        });
    }

    /**
     * Builds the drop-down rows. A "Buoni Pasto" heading precedes electronic and then paper
     * accounts, a "Buoni Acquisto" heading precedes Cadhoc accounts, and the list ends with two
     * welfare entries.
     */
    public  ArrayList<Item_Account> createArray() {

        ArrayList<Item_Account> account_array = new ArrayList<>();


        // Paper accounts share the meal-voucher heading with electronic ones, so the heading is
        // added once whichever of the two exists.
        if(MethodAccount.haveAccountElettronico())
        {
            account_array.add(new Item_Account("Buoni Pasto"));
            account_array.addAll(MethodAccount.getAccountElettronico());
            if(MethodAccount.haveAccountCartaceo())
                account_array.addAll(MethodAccount.getAccountCartaceo());
        }
        else if(MethodAccount.haveAccountCartaceo())
        {

            account_array.add(new Item_Account("Buoni Pasto"));
            account_array.addAll(MethodAccount.getAccountCartaceo());
        }

        // Cadhoc accounts get their own heading, placed after the meal-voucher group.
        if(MethodAccount.haveAccountCadHoc())
        {
            account_array.add(new Item_Account("Buoni Acquisto"));
            account_array.addAll(MethodAccount.getAccountCadHoc());
        }

        // Both welfare entries are added on every call. Only the second carries UUID "welfare", so
        // the adapter can tell it apart from the first.
        account_array.add(new Item_Account("Welfare"));

        Item_Account welfareItem = new Item_Account("Welfare");
        welfareItem.setUUID("welfare");
        account_array.add(welfareItem);


        return account_array;
    }

    /**
     * Colours and labels the header for the active mode: welfare blue, green for electronic or
     * paper meal vouchers, red for Cadhoc. It also shows the activity's right button except in
     * welfare mode. NullPointerExceptions, such as a detached activity, are swallowed.
     */
    public void PopulateTopBar() {

        try {
            // Logout is requested for a missing default account, but the method carries on. A
            // resulting NullPointerException in the type checks is caught below.
            if (Environment.AccountPredefinito == null) {
                Engine.doLogout(getActivity(), ((ActivityMain) getActivity()).getmConfiguration().getClientId(), ((ActivityMain) getActivity()).getmStateManager().getCurrent().getRefreshToken());
            }


            // Welfare takes priority over the account type, and the account checks below are
            // skipped.
            if (Environment.WelfareIsActive) {
                divider_topBar.setBackgroundColor(getActivity().getResources().getColor(R.color.blu_welfare));
                rl_image.setBackgroundColor(getActivity().getResources().getColor(R.color.blu_welfare));
                NomeAccountPredefinito.setText("Welfare");
                titleProdotto.setTextColor(getActivity().getResources().getColor(R.color.blu_welfare));
                titleProdotto.setText("WELFARE");
                imageProdotto.setImageDrawable(getActivity().getDrawable(R.mipmap.ico_welfare_servizio));
                ((ActivityMain) getActivity()).findViewById(R.id.butt_right).setVisibility(View.GONE);
            } else {
                ((ActivityMain) getActivity()).findViewById(R.id.butt_right).setVisibility(View.VISIBLE);

                // The three account checks are independent ifs. When more than one holds, the last
                // match decides the header.
                if (MethodAccount.AccountIsElettronico()) {
                    divider_topBar.setBackgroundColor(getActivity().getResources().getColor(R.color.color_verde_acido));
                    rl_image.setBackgroundColor(getActivity().getResources().getColor(R.color.color_verde_acido));
                    NomeAccountPredefinito.setText(Environment.AccountPredefinito.getCustomerAccount().getCorporation_Name());
                    titleProdotto.setTextColor(getActivity().getResources().getColor(R.color.color_verde_acido));
                    titleProdotto.setText("BUONI PASTO");
                    imageProdotto.setImageDrawable(getActivity().getDrawable(R.mipmap.ico_pausapranzo_servizio));
                }

                if (MethodAccount.AccountIsCartaceo()) {
                    divider_topBar.setBackgroundColor(getActivity().getResources().getColor(R.color.color_verde_acido));
                    rl_image.setBackgroundColor(getActivity().getResources().getColor(R.color.color_verde_acido));
                    NomeAccountPredefinito.setText("Buono Cartaceo");
                    titleProdotto.setTextColor(getActivity().getResources().getColor(R.color.color_verde_acido));
                    titleProdotto.setText("BUONI PASTO");
                    imageProdotto.setImageDrawable(getActivity().getDrawable(R.mipmap.ico_pausapranzo_servizio));
                }

                // Cadhoc shows a fixed "Cadhoc" name instead of the corporation name used for
                // electronic accounts.
                if (MethodAccount.AccountIsCadHoc()) {
                    divider_topBar.setBackgroundColor(getActivity().getResources().getColor(R.color.color_rosso_cadhoc));
                    rl_image.setBackgroundColor(getActivity().getResources().getColor(R.color.color_rosso_cadhoc));
                    NomeAccountPredefinito.setText("Cadhoc");
                    titleProdotto.setTextColor(getActivity().getResources().getColor(R.color.color_rosso_cadhoc));
                    titleProdotto.setText("BUONI ACQUISTO");
                    imageProdotto.setImageDrawable(getActivity().getDrawable(R.mipmap.ico_cadhoc_servizio));
                }

            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    ///////////
    //WELFARE//
    ///////////

    //Webview per visualizzare il WF
    public void selectedWelfare(int type){

        // Switches the home page to the welfare portal. It hides the home UI and four of the
        // bottom menu items, marks welfare mode, and loads the portal from the saved link while
        // the session is fresh, otherwise logs in again. It also installs the download listener
        // and the download-complete receiver. Type 1 forces a reload of the saved link.
        web.setVisibility(View.VISIBLE); //SHOW WEBVIEW


        // The pull-to-refresh layout holds the home content, so hiding it removes the tiles and
        // rows while the WebView is shown.
        pullToRefresh.setVisibility(View.GONE); //HIDE UI HomePage
        rl_drop_down.setVisibility(View.GONE);

        labelFooter.setVisibility(View.GONE);
        versionHome.setVisibility(View.GONE);
        Ln_GestioneCloud.setVisibility(View.GONE);
        Ln_MovimentiCadhoc.setVisibility(View.GONE);
        Ln_AttivaBuoniCH.setVisibility(View.GONE);

        Ln_Ricariche.setVisibility(View.GONE);
        Ln_Blocco.setVisibility(View.GONE);

        Ln_BuoniCadHoc.setVisibility(View.GONE);


        Ln_Movimenti.setVisibility(View.GONE);
        Ln_Gestisci.setVisibility(View.GONE);
        Ln_Disponibilita.setVisibility(View.GONE);
        Ln_GestioneWallet.setVisibility(View.GONE);



        // The header and drop-down are redrawn after WelfareIsActive has been set by init's caller
        // or by an earlier call. The header switches to welfare colours only when the flag is
        // already true.
        PopulateTopBar();   //LOADING TOP BAR FOR WF
        populateListAccount(); //LOADING ELENCO FOR WF



        ///////////////////
        //BOTTONE BUONI
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(1).setVisible(false);
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(2).setVisible(false);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(3).setVisible(false);
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(4).setVisible(false);
        //////////////////////

        Environment.WelfareIsActive = true;

        // Clients are reattached each time. The chrome client is set only here, so file upload
        // works only after this method has run.
        webview_welfare.getSettings().setJavaScriptEnabled(true);
        webview_welfare.setWebViewClient(swc);
        webview_welfare.setWebChromeClient(chromeClient);

        // ACCEDERE AL WELFARE CON I DATI DI ACCESSO DELL'APP
        // SO SE E SCADUTA LA SESSIONE SALVATA O SE NON AVEVO MAI FATTO L'ACCESSO ALL'ACCOUNT WF - BASTA LOGIN DATA
        if(Environment.Pref_WelfareLink != null && Environment.Pref_WelfareLink != Environment.Pref_WelfareLink_Placeholder) {

            // Reloads the last login time from preferences, with 0 when missing. A 0 timestamp is
            // far in the past, so it counts as expired.
            Environment.TimeStampZone = Engine.getPrefMan().getLong(Environment.Pref_TIMESTAMP,0);

            //TRUE SE E DOPO IL GIRONO SALVATO PIU 10 MINUTI
            //FALSE SE E ANCORA VALIDO

            Date data = new Date();
            // The session counts as valid for 10 minutes after the last login. Login at 12:00 and
            // now 12:09: 12:10 is after now, so it is valid. At 12:10 it is not after now, so it
            // is expired.
            Date last_login = new Date(Environment.TimeStampZone);
            // setMinutes normalises overflow, so 12:55 plus 10 rolls over to 13:05.
            last_login.setMinutes(last_login.getMinutes()+10);

            // On expiry the saved link is replaced by Pref_WelfareLink_Placeholder and loaded,
            // then a new token-based login fetches a fresh link.
            if (!last_login.after(data)) {
                Environment.Pref_WelfareLink = Environment.Pref_WelfareLink_Placeholder;
                webview_welfare.loadUrl(Environment.Pref_WelfareLink_Placeholder);
                NewStartLoginWelfare();
            } else {
                // While the session is still valid, type 1 reloads the saved link. Type 0 leaves
                // the WebView showing whatever it already has; a new, empty one gets the link.
                if(type==1 || webview_welfare.getUrl()==null)
                    webview_welfare.loadUrl(Environment.Pref_WelfareLink);
            }
        }
        else {
            // No saved link, or only Pref_WelfareLink_Placeholder: log in with the app's access
            // token.
            NewStartLoginWelfare();
        }


        // Portal downloads are handed to DownloadManager through RetrieveFeedTask, saved as
        // "Voucher.<extension>". Files without a readable extension only show a toast.
        webview_welfare.setDownloadListener(new DownloadListener() {

            @Override

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The extension comes from the URL when it ends in "pdf". Otherwise it comes from
                // the Content-Disposition filename.
                String Test="";

                if (url.endsWith("pdf")){
                    Test = "pdf";

                }
                else {

                    // 'attachment; filename="buono.pdf"' splits at "filename=" into '"buono.pdf"'.
                    // Quotes are removed and the name is split on dots, giving "pdf". For
                    // "a.b.pdf" the second part "b" would be taken.
                    try {
                        String []splitConntentDispostion = contentDisposition.split("filename=");
                        String nome_con_estensione = splitConntentDispostion[1];
                        nome_con_estensione = nome_con_estensione.replace("\"", "");
                        String[] estensione = nome_con_estensione.split("\\.");
                        Test = estensione[1];
                    }catch (IndexOutOfBoundsException e){
                        Toast.makeText(Engine.getContext(), "File non riconosciuto", Toast.LENGTH_LONG).show();
                    }
                }
                // An empty extension means neither source produced one, so no download is started.
                if(!Test.isEmpty())
                    new RetrieveFeedTask(url, mimetype, "Voucher." + Test).execute();
                else{
                    Toast.makeText(Engine.getContext(), "File non riconosciuto", Toast.LENGTH_LONG).show();
                }

            }



        });

        // Created on every call but registered only when a download is enqueued. onDestroyView
        // unregisters it.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                try {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                // Only completion broadcasts are handled. The spinner is hidden for any broadcast
                // received.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
                    DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    // The status is checked on the row of the download whose id came with the
                    // broadcast, which is also the file opened.
                    Cursor c = manager.query(query);
                    // Only a row with status SUCCESSFUL leads to opening the file. Failed
                    // downloads are ignored.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            openDownloadedAttachment(context, downloadId);

                        }
                    }
                    c.close();

                }

            }

        };



    }

    /**
     * Opens a finished download by id. It reads the status and local URI from DownloadManager,
     * picks a MIME type from the file suffix, and hands the file to the URI overload. API 29 and
     * later use DownloadManager's content URI. Older versions parse the local file URI.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // A missing row or a download that is not successful opens nothing. The cursor is closed
        // in every case.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                String type = getMimeType(downloadLocalUri);
                // From Android 10 a content URI from DownloadManager is used instead of the raw
                // file path.
                if (Build.VERSION.SDK_INT>=29){
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    openDownloadedAttachment(context, uri, type);

                }
                else {
                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), type);
                }
            }
        }
        cursor.close();
    }

    /**
     * Maps a path suffix to a MIME type for pdf, png, jpg and jpeg. Any other suffix gives "", so
     * the viewer intent carries an empty type.
     */
    public String getMimeType(String path) {

        String mime = "";
        if (path.endsWith("pdf")) {
            mime = "application/pdf";
        } else if (path.endsWith("png")) {
            mime = "image/png";
        } else if (path.endsWith("jpg")) {
            mime = "image/jpeg";
        } else if (path.endsWith("jpeg")) {
            mime = "image/jpeg";
        }

        return mime;

    }

    /**
     * Opens a downloaded file in an external viewer with read permission granted. File URIs are
     * first turned into FileProvider content URIs, because file URIs cannot be shared with other
     * apps on newer Android versions.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {

            // The authority "<package>.provider" must match the FileProvider declared in the
            // manifest, or getUriForFile throws.
            if(ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())){
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(Engine.getContext(),
                        Engine.getContext().getApplicationContext()
                                .getPackageName() + ".provider", file);
            }

            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI for this
            // one intent.
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no app able to show the type, the exception is swallowed and nothing happens.
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }


    /**
     * Credential-based welfare login. It decrypts the stored username and password, sends them
     * with the recaptcha token and fixed site values, and on "success" saves the portal link and
     * login time before loading the link. NewStartLoginWelfare handles the result the same way but
     * sends the access token instead.
     */
    public void StartLoginWelfare(String recaptcha) {

        try {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        }catch (NullPointerException e){

        }
        Map<String, String> params = new HashMap<String, String>();

        // This check only logs out. Execution continues to read the preferences below.
        if(Environment.Pref_USERNAME ==null || Environment.Pref_PASSWORD_WF==null)
            Engine.doLogout(getActivity(), ((ActivityMain) getActivity()).getmConfiguration().getClientId(), ((ActivityMain) getActivity()).getmStateManager().getCurrent().getRefreshToken());

            // Both values are stored encrypted in preferences under the keys held by Environment,
            // and "" is the default when a key is absent.
            String stringa_username_cript = Engine.getPrefMan().getString(Environment.Pref_USERNAME, "");
            String stringa_password_cript = Engine.getPrefMan().getString(Environment.Pref_PASSWORD_WF, "");

            String username = Engine.DecryptValue(stringa_username_cript);
            String password = Engine.DecryptValue(stringa_password_cript);

            // A failed decryption is taken as unusable credentials: logout and stop, without
            // calling the server.
            if(username==null || password==null) {
                Engine.doLogout(getActivity(), ((ActivityMain) getActivity()).getmConfiguration().getClientId(), ((ActivityMain) getActivity()).getmStateManager().getCurrent().getRefreshToken());
                return;
            }


            // The username is lower-cased and trimmed, while the password is only trimmed, so its
            // case is sent as stored.
            params.put("username", username.toLowerCase().trim());
            params.put("password", password.trim());
            params.put("recaptcha", recaptcha);
            params.put("token", Environment.SITE_WF_TOKEN);
            params.put("device", Environment.SITE_WF_DEVICE);
            params.put("soluzioni", Environment.SITE_WF_SOLUZIONI);


        // Success needs a "status" of "success" (any case), plus response.data.url and
        // response.data.session-id. Missing objects throw JSONException, which only prints a
        // message.
        CallManager.LoginWelfare(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {


                if (getActivity() != null){
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }
                try {
                    final JSONObject resultJsonObj = new JSONObject(result);

                    JSONObject resultJsonObj1 = new JSONObject(result);

                    String status = resultJsonObj1.optString("status");

                    // On success the link and login time are saved to preferences. That timestamp
                    // is what selectedWelfare compares against its 10-minute window.
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject response = resultJsonObj.getJSONObject("response");
                        JSONObject data = response.getJSONObject("data");

                        String sessionId = data.optString("session-id");
                        Environment.Pref_WelfareLink = data.optString("url");
                        Engine.getPrefMan().saveString(Environment.Pref_LINKWELFARE, Environment.Pref_WelfareLink);

                        // The login time is taken when the response arrives, not when the request
                        // was sent.
                        Environment.TimeStampZone = new Date().getTime();
                        Engine.getPrefMan().saveLong(Environment.Pref_TIMESTAMP, Environment.TimeStampZone);
                        Environment.Pref_WelfareSession = sessionId;

                        webview_welfare.loadUrl(Environment.Pref_WelfareLink);


                    } else {
                        Alert.PopUpComunicazione(getActivity(), "LOGIN", "Login fallito");

                    }
                } catch (JSONException exc) {

                    System.out.print("LOGIN FAILED");

                }

            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUpComunicazione(getActivity(), "LOGIN", result);

            }
        }, Engine.getContext(), params, Environment.API_Login_Welfare);



    }

    /**
     * Token-based welfare login. It posts ActivityMain's current access token with device
     * "android" and solution "wf". On success it stores the portal link, session id and login
     * time, and loads the link in the WebView.
     */
    public void NewStartLoginWelfare() {

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        // getCurrent() on the activity's state manager must return the auth state. Its access
        // token is sent as is, so an expired token leads to the error or failure popup.
        params.put("access_token", ((ActivityMain)getActivity()).getmStateManager().getCurrent().getAccessToken() );
        params.put("device", "android");
        params.put("soluzioni", "wf");


        CallManager.LoginWelfare(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {


                if (getActivity() != null){
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }
                try {
                    final JSONObject resultJsonObj = new JSONObject(result);

                    JSONObject resultJsonObj1 = new JSONObject(result);

                    String status = resultJsonObj1.optString("status");

                    // Same success rule and storage as StartLoginWelfare. Both methods write the
                    // same preferences, so the later response wins.
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject response = resultJsonObj.getJSONObject("response");
                        JSONObject data = response.getJSONObject("data");

                        String sessionId = data.optString("session-id");
                        Environment.Pref_WelfareLink = data.optString("url");
                        Engine.getPrefMan().saveString(Environment.Pref_LINKWELFARE, Environment.Pref_WelfareLink);

                        Environment.TimeStampZone = new Date().getTime();
                        Engine.getPrefMan().saveLong(Environment.Pref_TIMESTAMP, Environment.TimeStampZone);
                        Environment.Pref_WelfareSession = sessionId;

                        webview_welfare.loadUrl(Environment.Pref_WelfareLink);


                    } else {
                        Alert.PopUpComunicazione(getActivity(), "LOGIN", "Login fallito");

                    }
                } catch (JSONException exc) {

                    System.out.print("LOGIN FAILED");

                }

            }

            @Override
            public void onError(String result) {

                if (getActivity() != null) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Alert.PopUpComunicazione(getActivity(), "LOGIN", result);
                }
            }
        }, Engine.getContext(), params, Environment.API_Login_Welfare);



    }

    /**
     * Keeps every link the portal opens inside the embedded WebView. It loads the URL itself and
     * returns true, so no external browser is started.
     */
    private class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Reassigning the field to the view given by the callback keeps getWebview_welfare in
            // step with the WebView that is navigating.
            webview_welfare=view;
            webview_welfare.loadUrl(url);
            return true;
        }
    }


    /**
     * Handles file inputs in the portal. It stores the page's callback, then either opens the
     * chooser or asks for the missing permission. richiestaPermessoAccettata continues the flow
     * once a permission is granted.
     */
    private class SimpleWebViewChromeClient extends WebChromeClient {

        /**
         * Returning true tells the WebView the app owns this request. The callback must then be
         * answered through returnFromResult, or the page waits.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Kept in a field because the answer arrives later, through the activity's result
            // handling.
            mFilePathCallback=filePathCallback;
            // The activity routes a result under this code back to this fragment.
            ActivityMain.setRequestCode(INPUT_FILE_REQUEST_CODE);

            // Images permission is checked first and camera second. Request code 3 asks for images
            // and 2 for camera, and richiestaPermessoAccettata uses the same codes in the same
            // order.
            if (ContextCompat.checkSelfPermission(Engine.getContext(),
                    Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(Engine.getContext(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startUploadFile();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 2);
                }
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 3);
            }




            // True is returned even when only a permission was requested, so the page's request
            // stays pending until the chooser runs.
            return true;
        }

    }

    /**
     * Opens a chooser offering any openable file plus a camera capture. The camera writes into a
     * new timestamped JPEG under DCIM/browser-photos, whose FileProvider URI is kept in
     * mCapturedImageURI for returnFromResult. Any exception is printed and no chooser opens.
     */
    public void startUploadFile(){
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageStorageDir = new File(
                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM)
                    ,"browser-photos");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // Naming by System.currentTimeMillis gives a new file per attempt, e.g.
            // "1700000000000.jpg".
            File file = new File(imageStorageDir + File.separator + System.currentTimeMillis() + ".jpg");

            if (!file.exists()) {
                try {
                    file.createNewFile();

                } catch (Exception e) {
                    Toast.makeText(Engine.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                }

            }

            // The camera app gets a content URI with the same "<package>.provider" authority as
            // the download viewer, since it cannot write to a file URI from this app.
            mCapturedImageURI = FileProvider.getUriForFile(Engine.getContext(),
                    Engine.getContext().getApplicationContext()
                            .getPackageName() + ".provider", file);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            Intent intentArray[] = new Intent[1];
            intentArray[0] = takePictureIntent;
            // The camera intent is added as an initial intent, so it appears next to the file
            // pickers in one chooser.
            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            ActivityMain.setRequestCode(INPUT_FILE_REQUEST_CODE);
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Answers the WebView's pending file request. With no intent the camera photo URI is sent.
     * Otherwise the returned data URI is sent, and null when there is none, which the WebView
     * treats as a cancelled choice.
     */
    public void returnFromResult( Intent intent){
        Uri[] results = null;
        // A null intent is read as a camera result, since the camera wrote to EXTRA_OUTPUT and
        // returned nothing. mCapturedImageURI is then sent even if no photo was taken.
        if (intent == null) {
            // If there is not data, then we may have taken a photo
            results = new Uri[]{mCapturedImageURI};
        } else {
            String dataString = intent.getDataString();
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is used once and cleared, as the WebView requires a single answer per
        // request.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;

    }


    /**
     * Enqueues a portal download with DownloadManager off the main thread. It copies the WebView's
     * cookies for the URL so the server sees the same session, saves to the public Downloads
     * folder under nomefile, and registers the completion receiver.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, String> {
        String url, mimetype, nomefile;
        RetrieveFeedTask(String url, String mimitype, String nomefile) {
            super();
            this.url = url;
            this.mimetype = mimitype;
            this.nomefile = nomefile;

        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * The urls varargs are unused. The URL, MIME type and file name come from the constructor.
         */
        protected String doInBackground(String... urls) {


            // The cookies of the logged-in portal session are attached, so an authenticated
            // download works outside the WebView.
            String cookies = CookieManager.getInstance().getCookie(url);

            // The Content-Type header carries the MIME type the WebView reported for the download.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("Content-Type", mimetype);

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // getActivity() is read on the background thread. If the fragment is detached by then
            // it returns null and the call throws.
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, nomefile);
            dm.enqueue(request);
            try {
                // The receiver is registered after every enqueue. A SecurityException is only
                // printed, and then the file is not opened on completion.
                getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } catch (SecurityException e){
                e.printStackTrace();
            }
            return "";
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);


        }
    }

    /**
     * Unregisters the download receiver and tears down the WebView before the view hierarchy goes.
     * onCreateView builds a fresh WebView next time.
     */
    @Override
    public void onDestroyView() {
        // unregisterReceiver throws IllegalArgumentException when the receiver was created but no
        // download registered it.
        if (receiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // The receiver was never registered.
            }
        }
        // The WebView is removed from its container before destroy(), since a WebView should not
        // be destroyed while still attached.
        if (webview_welfare != null) {
            if (web != null) {
                web.removeView(webview_welfare);
            }
            webview_welfare.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Gives callers the WebView currently in use, which the web client may reassign during
     * navigation.
     */
    public WebView getWebview_welfare() {
        return webview_welfare;
    }

    /**
     * Continues the upload flow after a permission grant. It asks for the next missing permission,
     * or opens the chooser when all are granted. Each grant leads back here, so images (code 3)
     * come before camera (code 2) each time.
     */
    public void richiestaPermessoAccettata(){
        // From API 33 the images permission is READ_MEDIA_IMAGES. Earlier versions ask for
        // WRITE_EXTERNAL_STORAGE under the same code 3.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.READ_MEDIA_IMAGES) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 3);
            } else if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 2);
            }
            else {
                startUploadFile();
            }
        } else {
            // Before API 33, storage write access is requested first, because startUploadFile
            // creates a file in the public DCIM folder.
            if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } else if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 2);
            }
            else {
                startUploadFile();
            }
        }
    }
}
