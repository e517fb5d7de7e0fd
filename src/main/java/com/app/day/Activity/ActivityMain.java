/*
 * ActivityMain hosts the main screen: a bottom navigation bar, a top bar that each fragment
 * reconfigures through the ShowActionBar… methods, a right-hand slider of venue search filters,
 * and a spinner overlay. It also drives the AppAuth login lifecycle. onStart either reuses the
 * stored AuthState or completes an authorization response found on the launching intent. Tokens
 * are then exchanged or refreshed and their JWT claims copied into static Environment fields,
 * after which user data, the account list and balances are loaded before the account fragment
 * opens. Network calls go through CallManager, and each VolleyCallback starts the next step. Most
 * state is shared through static Environment fields and the static REQUEST_CODE, which selects the
 * logout variant, the scanner screen and how results are routed.
 */
package com.app.day.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.BaseActivity.VolleyCallback;
import com.app.day.Activity.KeyCloak.AuthStateManager;
import com.app.day.Activity.KeyCloak.Configuration;
import com.app.day.Activity.Scanner.act_ResultScannedCadHoc;
import com.app.day.Activity.Scanner.act_ResultScannedOnline;
import com.app.day.Activity.Scanner.act_ResultScannedPagaQrCode;
import com.app.day.Activity.Scanner.act_ScannerOnline;
import com.app.day.Activity.Scanner.act_ScannerQrCode;
import com.app.day.Activity.Scanner.act_ScannerQrCodeCadHoc;
import com.app.day.Adapter.CustomExpandableListAdapter;
import com.app.day.Adapter.NonScrollExpandableListView;
import com.app.day.Beans.ExpandableListDataPump;
import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.FiltroLocaliBean;
import com.app.day.Beans.GiftCard;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.LocaleBean.Locale;
import com.app.day.Beans.PromoBean;
import com.app.day.Beans.Qrcode_Result;
import com.app.day.Beans.Utente;
import com.app.day.Dialog.ElencoFiltri;
import com.app.day.Dialog.ElencoFiltriBuoni;
import com.app.day.Dialog.ElencoFiltriBuoniNew;
import com.app.day.Dialog.ElencoFiltriBuoniUsati;
import com.app.day.Dialog.ElencoFiltriGiftCard;
import com.app.day.Dialog.ElencoFiltriWallet;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.Fragment.Cadhoc.FragmentCadHocList;
import com.app.day.Fragment.Cadhoc.FragmentGiftList;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_Buoni;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_GiftCard_Dettaglio;
import com.app.day.Fragment.Cadhoc.pagaCadHoc.Fragment_Paga_CadHocWallet;
import com.app.day.Fragment.Fragment_AggiornaProfilo;
import com.app.day.Fragment.Fragment_Movimenti;
import com.app.day.Fragment.Fragment_Online;
import com.app.day.Fragment.Fragment_Paga;
import com.app.day.Fragment.Fragment_Promo;
import com.app.day.Fragment.Fragment_WebUrl;
import com.app.day.Fragment.Locali.Fragment_DettaglioLocale;
import com.app.day.Fragment.Locali.Fragment_Locali;
import com.app.day.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pushwoosh.Pushwoosh;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends AppCompatActivity {
    /**
     * Request code used for the end-session intent launched by signOut. onActivityResult matches
     * it and calls logout once the end-session screen returns, whatever the result code.
     */
    private static final int END_SESSION_REQUEST_CODE = 911;
    /**
     * onActivityResult and onRequestPermissionsResult compare this against the static
     * REQUEST_CODE, not against the request code that came back. That static field must hold this
     * value before a file or camera flow is launched for Fragment_Account to receive the result.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 2888;

    /**
     * Assigned only when the filter icon set up by ShowActionBarMovimenti is tapped.
     * RestartListOfMovimenti refreshes this instance, or starts a new Fragment_Movimenti while it
     * is still null.
     */
    Fragment Movimenti;
    /**
     * Remembered from the filter tap in ShowActionBarBuoni or ShowActionBarBuoniLista, so that
     * RestartListOfBuoni can refresh the same list instance after a filter dialog closes.
     */
    Fragment_CadHoc_Buoni buoniFragment;
    /**
     * Static, so the stored image Uri is shared through getImageUri/setImageUri by every caller
     * and outlives this activity instance.
     */
    public static Uri ImageUri;
    BottomNavigationView navigation;
    //Top Bar
    ImageView LogoTabbar, Menu, Filtri;
    /**
     * The ShowActionBar… methods rebind these fields. The field Titolo ends up pointing at
     * textView57, the filter label inside rl_filtra, while those methods declare a local Titolo
     * for titololocale, the screen title. this.Titolo and Titolo therefore refer to different
     * views.
     */
    TextView Titolo, DelFiltri,Filtra;
    RelativeLayout rl_filtra;
    //RightBar
    ImageView closeSlider, ImageGeol;
    EditText Citta, Indirizzo, Locale_2;
    /**
     * The fields bound in onCreate (Spinner, Rl_SiderRight, Rl_Notifiche) exist only when onCreate
     * gets past the configuration-change check. The slider inputs are bound later, by
     * InitRightSlider or getRl_SiderRight.
     */
    RelativeLayout Rl_SiderRight, Spinner, Rl_Notifiche, Card_Accepted, App_Accepted;
    //Dati Filtro
    String TipologiaFiltoSelezionato = "";
    String TipologiaBuoniSelezionato = "";
    String TipologiaBuoniUsati="";
    String TipologiaWalletSelezionato="";
    String TipologiaGiftSelezionato = "";

    /**
     * Filter groups shown in the right slider. InitRightSlider and getRl_SiderRight both rebuild
     * them from ExpandableListDataPump.getData(). Group titles come from the map's key set, so the
     * group order follows that map's iteration order.
     */
    NonScrollExpandableListView expandableListView; HashMap<String, List<FiltriLocali>> expandableListDetail;
    List<String> expandableListTitle;
    ExpandableListAdapter expandableListAdapter;

    /**
     * Permission request codes dispatched by onRequestPermissionsResult. The location code opens
     * Fragment_Locali whatever the user answers.
     */
    private static final int DAYUNIT_PERMISSIONS_REQUEST_FINELOCATION = 0x1;
    private static final int DAYUNIT_PERMISSIONS_REQUEST_CAMERA = 0x2;
    /**
     * Static holding slots for the file name and base64 content given to
     * PopUpIntermedioRichiestaPermesso. They keep the pending file across the asynchronous
     * permission prompt, so that Engine.CreateFile can write it when the storage grant arrives.
     */
    static String tempNameFile, tempB64;
    private static final int DAYUNIT_PERMISSIONS_REQUEST_STORAGE = 0x3;
    private static final int DAYUNIT_PERMISSIONS_REQUEST_NOTIFICATION = 0x4;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The Fragment_Locali the slider works for. getRl_SiderRight registers it, or getListaLocali
     * creates one. The clear, GPS and search actions of the slider call into it.
     */
    Fragment_Locali locali;
    Fragment_CadHoc_GiftCard_Dettaglio giftFragment;


    /**
     * doubleBackToExitPressedOnce is armed by a back press at the last back stack entry and
     * cleared again by a Handler 7000 ms later. card_clicked and app_clicked start false.
     */
    boolean doubleBackToExitPressedOnce = false, card_clicked=false, app_clicked=false;
    /**
     * Overwritten in startApp with the launching intent's "splash" extra, which decides whether
     * the account screen opens without reloading the account list.
     */
    String isSplash ="NO";
    /**
     * fetchUserInfo skips getUserData while this is true. It starts false.
     */
    boolean isRestarting=false;

    //TOKEN
    private AuthStateManager mStateManager;
    /**
     * mConfiguration supplies the client id and the end-session redirect URI for signOut, logout
     * and startApp. mStateManager (above) holds the persisted AppAuth AuthState, which the whole
     * token flow reads and replaces.
     */
    private Configuration mConfiguration;
    private static final String TAG = "TokenActivity";
    private static final String KEY_USER_INFO = "userInfo";
    /**
     * Single-thread executor created in onCreate, recreated in onStart if it was shut down, and
     * shut down in onDestroy.
     */
    private ExecutorService mExecutor;
    private AuthorizationService mAuthService;
    /**
     * Restored from the saved instance state in onCreate and written back in onSaveInstanceState
     * under KEY_USER_INFO.
     */
    private final AtomicReference<JSONObject> mUserInfoJson = new AtomicReference<>();

    /**
     * One of these is stored in REQUEST_CODE before signOut. logout then calls
     * Engine.doLogoutAutomatic only for LOGIN_AUTOMATIC, and Engine.doLogout for every other
     * value.
     */
    public static final int LOGIN_AUTOMATIC = 1111;
    public static final int LOGIN_CLASSIC = 2222;
    /**
     * Static mode selector shared across screens. Values acted on in this class are 456 (online
     * scanner), 111 (CadHoc scanner), 2888 (file input) and 1111/2222 (logout kind). Any other
     * value, including the initial one, takes the default branches: the plain QR scanner and
     * CheckPayQrCode.
     */
    public static int REQUEST_CODE = 49374;

    /**
     * The state manager and executor are created before the configuration check, because signOut,
     * which that check may call, reads mStateManager immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStateManager = AuthStateManager.getInstance(this);
        mExecutor = Executors.newSingleThreadExecutor();

        mConfiguration = Configuration.getInstance(this);
        Configuration config = Configuration.getInstance(this);

        // When the stored auth configuration no longer matches the current one, the user is signed
        // out with LOGIN_CLASSIC. The early return skips setContentView, so no views are bound and
        // mAuthService stays null on this path.
        if (config.hasConfigurationChanged()) {
            Toast.makeText(this, "Configuration change detected", Toast.LENGTH_SHORT)
                    .show();
            setRequestCode(LOGIN_CLASSIC);
            signOut();
            return;
        }

        // The AuthorizationService performs token requests and builds end-session intents using
        // the configuration's connection builder. onDestroy disposes it only when it was created.
        mAuthService = new AuthorizationService(
                this,
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(config.getConnectionBuilder())
                        .build());


        setContentView(R.layout.activity_main);

        // The restore is attempted only after a recreation. A missing KEY_USER_INFO yields a null
        // string, and parsing it raises the NullPointerException caught next to JSONException.
        // Either way the saved value is discarded and only logged.
        if (savedInstanceState != null) {
            try {
                mUserInfoJson.set(new JSONObject(savedInstanceState.getString(KEY_USER_INFO)));
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse saved user info JSON, discarding", ex);
            }catch (NullPointerException ex) {
                Log.e(TAG, "Failed to parse saved user info JSON, discarding", ex);
            }
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Spinner = findViewById(R.id.spinner);
        navigation = findViewById(R.id.navigation);
        rl_filtra = findViewById(R.id.rl_filtra);
        Rl_Notifiche = findViewById(R.id.butt_right);
        Rl_SiderRight = findViewById(R.id.rl_SliderRight);
        closeSlider = findViewById(R.id.imageView7);

        // The filter bar stays hidden until a list screen calls one of the ShowActionBar…Lista,
        // Buoni, GiftCard or Movimenti methods.
        rl_filtra.setVisibility(View.GONE);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Swallows clicks on the slider background
        Rl_SiderRight.setOnClickListener(view -> {
        });
        //Menu nuovo
        navigation.getMenu().getItem(0).setChecked(true);
        // Tab index 3 shows the gift-card icon and title in CadHoc mode, and the online cart
        // otherwise. onResume and ModificaIcone repeat this switch, because CadHocIsActive can
        // change later.
        if (Environment.CadHocIsActive) {
            navigation.getMenu().getItem(3).setIcon(R.mipmap.giftcard_tab);
            navigation.getMenu().getItem(3).setTitle(R.string.label_home_giftcard);
        } else {
            navigation.getMenu().getItem(3).setIcon(R.mipmap.cart_tab);
            navigation.getMenu().getItem(3).setTitle(R.string.label_home_online);
        }

        // The close icon only hides the slider. The filter values typed so far stay in
        // Environment.FiltroPerLocali.
        closeSlider.setOnClickListener(view -> {
            Rl_SiderRight.setVisibility(View.GONE);
        });
        // The chatbot needs the user's name. If UtenteLoggato is not loaded yet, it is fetched
        // first and the chatbot opens from the success callback. A parse failure or a network
        // error leaves the screen unchanged without any message.
        Rl_Notifiche.setOnClickListener(view-> {

            if(Environment.UtenteLoggato==null){
                Map<String,String> header = new HashMap<>();
                header.put("Authorization","Bearer "+ Environment.Token);
                CallManager.getInfoUtente(this, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            Environment.UtenteLoggato = new Utente(object);

                            openChatbot();
                        }catch (JSONException j){
                        }
                    }
                    @Override
                    public void onError(String result) {
                    }
                },Engine.getContext(),header,Environment.API_Account+"/"+Environment.UUID+"/user_data");
            }else{
                openChatbot();
            }
        });
    }


    /**
     * The tab label is re-applied on every resume, because getBuoniAccountCadHoc,
     * getBuoniAccountCadHocG and startApp can change CadHocIsActive while another screen is in
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This local shadows the navigation field and looks the view up again.
        BottomNavigationView navigation = ((BottomNavigationView)findViewById(R.id.navigation));
        MenuItem menuItemOnline =  navigation.getMenu().findItem(R.id.nav_bt_online);
        if (Environment.CadHocIsActive) {
            menuItemOnline.setIcon(R.mipmap.giftcard_tab);
            menuItemOnline.setTitle(R.string.label_home_giftcard);
        } else {
            menuItemOnline.setIcon(R.mipmap.cart_tab);
            menuItemOnline.setTitle(R.string.label_home_online);
        }

    }

    public BottomNavigationView getNavigation() {
        return navigation;
    }

    public RelativeLayout getSpinner() {
        return Spinner;
    }

    /**
     * The NullPointerException catch covers the case where Spinner was never bound, for example
     * after onCreate returned early on a configuration change.
     */
    public void showSpinner(boolean show) {
        try {
            if (show)
                getSpinner().setVisibility(View.VISIBLE);
            else
                getSpinner().setVisibility(View.GONE);
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Click timestamps used to debounce the account and pay tabs. A tap at 10,000 ms followed by
     * another at 10,500 ms gives a difference of 500 < 900, so the second tap returns true without
     * starting another fragment.
     */
    private long lastClickTime = 0;
    private long lastClickTimePaga = 0;

    //Menu Fragment
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Each tab opens its fragment through Engine.startFragment, directly or after an
        // asynchronous load. Returning true makes the bar show the tapped item as selected,
        // including on the debounce early returns.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_bt_locali:
                    // Either location permission is enough to open the venue list. Otherwise both
                    // are requested, and onRequestPermissionsResult opens Fragment_Locali whatever
                    // the answer.
                    if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        //already granted
                        Engine.startFragment(ActivityMain.this, new Fragment_Locali(), null);
                    } else {
                        //request permission
                        ActivityCompat.requestPermissions(ActivityMain.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                                , Manifest.permission.ACCESS_COARSE_LOCATION}, DAYUNIT_PERMISSIONS_REQUEST_FINELOCATION);
                    }
                    break;
                case R.id.nav_bt_paga:

                    if (System.currentTimeMillis() - lastClickTimePaga < 900){
                        return true;
                    }
                    lastClickTimePaga = System.currentTimeMillis();

                    // CadHoc accounts open Fragment_Paga_CadHocWallet whatever haveBuoniCadHoc
                    // returns. Every other account opens Fragment_Paga.
                    if(MethodAccount.AccountIsCadHoc())
                    {
                        if (!MethodAccount.haveBuoniCadHoc()) {
                            Engine.startFragment(ActivityMain.this, new Fragment_Paga_CadHocWallet(), null);

                        }else{
                            Engine.startFragment(ActivityMain.this, new Fragment_Paga_CadHocWallet(), null);
                        }

                    }else {

                        Engine.startFragment(ActivityMain.this, new Fragment_Paga(), null);
                    }
                    break;
                case R.id.nav_bt_offerte:
                    Engine.startFragment(ActivityMain.this, new Fragment_Promo(), null);

                    break;
                case R.id.nav_bt_account:

                    if (System.currentTimeMillis() - lastClickTime < 900){
                        return true;
                    }
                    lastClickTime = System.currentTimeMillis();

                    // In welfare mode the first fragment in the manager is assumed to be
                    // Fragment_Account and is switched to welfare section 1. If it is another
                    // type, or no fragment is attached, the cast or the index throws, the trace is
                    // printed and the screen stays as it is.
                    if(Environment.WelfareIsActive)
                    {
                        try {

                            Fragment_Account frag = (Fragment_Account)getSupportFragmentManager().getFragments().get(0);
                            if(frag!= null){
                                frag.selectedWelfare(1);

                            }


                        } catch (ClassCastException  | IndexOutOfBoundsException ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        // Without cached balances, getBuoniAccount(true) loads them and calls
                        // startAccount from its callback. With a cache, the account screen opens
                        // at once.
                        if (Environment.structListSaldoBuoni == null)
                        {
                            getBuoniAccount(true);
                        }else {
                            startAccount();
                        }
                    }
                    break;
                case R.id.nav_bt_online:
                    // In CadHoc mode the gift partners are loaded first, then the CadHoc balances,
                    // and getBuoniAccountCadHocG decides which screen opens. Otherwise the partner
                    // list is fetched only when it is missing or empty.
                    if (Environment.CadHocIsActive)
                    {
                        getPartnerListCadHoc();
                    }else {
                        item.setIcon(R.mipmap.cart_tab);
                        item.setTitle(R.string.label_home_online);

                        if (Environment.structListPartner == null || Environment.structListPartner.isEmpty()) {
                            getPartnerList();
                        } else
                            Engine.startFragment(ActivityMain.this, new Fragment_Online(), null);
                    }
                    break;
            }
            item.setChecked(true);
            return true;
        }
    };


    @Override
    protected void onStart() {
        super.onStart();

        // The executor is rebuilt here if onDestroy has already shut it down.
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        // With an authorized state, the stored tokens are used directly. Otherwise the launching
        // intent is checked for an AppAuth authorization response or error coming back from the
        // browser redirect.
        if (mStateManager.getCurrent().isAuthorized()) {
            displayAuthorized();

        }else {

            Intent intent = getIntent();
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);

            if (response != null || ex != null) {
                mStateManager.updateAfterAuthorization(response, ex);
            }


            // Only a response that carries an authorization code is exchanged for tokens. An
            // authorization error, or no response at all (nothing retained and nothing returned),
            // goes to displayNotAuthorized, which signs the user out with LOGIN_CLASSIC.
            if (response != null && response.authorizationCode != null) {
                // Authorization completed successfully.
                mStateManager.updateAfterAuthorization(response, ex);
                exchangeAuthorizationCode(response);

            } else if (ex != null) {
                displayNotAuthorized("Authorization flow failed: " + ex.getMessage());

            } else {
                displayNotAuthorized("No authorization state retained - reauthorization required");
            }

        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key is written only when user info is present, so the restore in onCreate finds no
        // key otherwise and takes its NullPointerException path.
        if (mUserInfoJson.get() != null) {
            savedInstanceState.putString(KEY_USER_INFO, mUserInfoJson.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAuthService is null when onCreate returned early on a configuration change, hence the
        // check. The executor is always shut down.
        if (mAuthService != null)
            mAuthService.dispose();
        mExecutor.shutdownNow();
    }

// HTTP CALL
    private void displayNotAuthorized(String message) {
        // Every not-authorized path forces LOGIN_CLASSIC, so logout uses Engine.doLogout rather
        // than the automatic variant.
        setRequestCode(LOGIN_CLASSIC);
        Log.d(TAG, message);
        signOut();

    }

    /**
     * Loading states are only logged; no UI changes here.
     */
    private void displayLoading(String message) {
        Log.d(TAG,message);
    }

    /**
     * The access-token checks below only log. The tokens are copied into Environment and the
     * encrypted preferences even when null or expired, and fetchUserInfo decides afterwards
     * whether a refresh is needed.
     */
    private void displayAuthorized() {
        AuthState state = mStateManager.getCurrent();

        if (state.getAccessToken() == null) {
            Log.d(TAG,getResources().getString(R.string.no_access_token_returned));

        } else {
            // AppAuth reports the expiry as epoch milliseconds, which is why it is compared
            // directly with System.currentTimeMillis().
            Long expiresAt = state.getAccessTokenExpirationTime();
            if (expiresAt == null) {
                Log.d(TAG,getResources().getString(R.string.no_access_token_expiry));
            } else if (expiresAt < System.currentTimeMillis()) {
                Log.d(TAG,getResources().getString(R.string.access_token_expired));

            } else {
                String template = getResources().getString(R.string.access_token_expires_at);
                Log.d(TAG, String.format(template, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss ZZ")
                        .print(expiresAt)));
            }
        }
        //Memorizzare variabile locale e preference
        Environment.Token = state.getAccessToken();
        // Both tokens are stored encrypted with Engine.EncryptValue. startApp reads them back
        // through Engine.DecryptValue whenever the Environment fields are null.
        Environment.RefreshToken = state.getRefreshToken();

        Engine.getPrefMan().saveString(Environment.Pref_Token, Engine.EncryptValue(Environment.Token));
        Engine.getPrefMan().saveString(Environment.Pref_REFRESH_Token, Engine.EncryptValue(Environment.RefreshToken));

        fetchUserInfo();
    }

    /**
     * Runs on the main thread and builds a refresh request from the current AuthState. AppAuth
     * throws IllegalStateException, for example when the state holds no refresh token, and that
     * case signs out with LOGIN_AUTOMATIC. The result arrives in handleAccessTokenResponse.
     */
    @MainThread
    private void refreshAccessToken() {
        displayLoading("Refreshing access token");
        try {
            performTokenRequest(mStateManager.getCurrent()
                            .createTokenRefreshRequest(), this::handleAccessTokenResponse);

        }catch (IllegalStateException illegalState){
            illegalState.printStackTrace();
            setRequestCode(LOGIN_AUTOMATIC);
            signOut();
        }

    }

    /**
     * Swaps the authorization code from the redirect for tokens. handleCodeExchangeResponse then
     * either calls displayAuthorized, or signs out through displayNotAuthorized.
     */
    @MainThread
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        displayLoading("Exchanging authorization code");
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                this::handleCodeExchangeResponse);
    }

    /**
     * Shared by the refresh and the code exchange. If the client authentication method in the
     * AuthState is unsupported, no request is sent and the user is signed out with LOGIN_CLASSIC.
     */
    @MainThread
    private void performTokenRequest(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {

        ClientAuthentication clientAuthentication;

        try {
            clientAuthentication = mStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d(TAG, "Token request cannot be made, client authentication for the token "
                            + "endpoint could not be constructed (%s)", ex);
            displayNotAuthorized("Client authentication method is unsupported");
            return;
        }

        mAuthService.performTokenRequest(request, clientAuthentication, callback);
    }

    /**
     * Called by AppAuth with the refresh result. The state is updated first, and the Environment
     * tokens are copied from it even on failure, when they may become null.
     */
    @WorkerThread
    private void handleAccessTokenResponse(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException authException) {
        mStateManager.updateAfterTokenResponse(tokenResponse, authException);

        //update variabili locali

        Environment.Token = mStateManager.getCurrent().getAccessToken();
        Environment.RefreshToken = mStateManager.getCurrent().getRefreshToken();

        // On success the tokens are persisted and the JWT claims (subject, email, security and SMS
        // fields) are copied into Environment. User data is loaded only when a subject was found,
        // which restarts the rest of the startup chain.
        if(authException==null){

            Engine.getPrefMan().saveString(Environment.Pref_Token, Engine.EncryptValue(Environment.Token));
            Engine.getPrefMan().saveString(Environment.Pref_REFRESH_Token, Engine.EncryptValue(Environment.RefreshToken));

            String Tokendecodificato = Engine.decoded(Environment.Token);

            Environment.UUID = Engine.getSubFromJWT(Tokendecodificato);
            Environment.Email =   Engine.getemailFromJWT(Tokendecodificato);
            Environment.Security =   Engine.getSecurityFromJWT(Tokendecodificato);
            Environment.Sms =   Engine.getSmsFromJWT(Tokendecodificato);

            if (Environment.UUID!=null) {
                getUserData("");
            }

        }else
        {
            setRequestCode(LOGIN_AUTOMATIC);
            // signOut touches views and starts activities, so it is posted to the UI thread. The
            // extra thread only calls runOnUiThread, which queues it.
            new Thread(() -> runOnUiThread(ActivityMain.this::signOut)).start();

        }

    }
    /**
     * A successful exchange goes to displayAuthorized, which saves the tokens and calls
     * fetchUserInfo. The failure text appends authException.error with no separator; an error of
     * invalid_grant gives "Authorization Code exchange failedinvalid_grant".
     */
    @WorkerThread
    private void handleCodeExchangeResponse(
            @Nullable TokenResponse tokenResponse,
            @Nullable AuthorizationException authException) {
        mStateManager.updateAfterTokenResponse(tokenResponse, authException);
        if (!mStateManager.getCurrent().isAuthorized()) {

            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");

            runOnUiThread(() -> displayNotAuthorized(message));
        } else {
            runOnUiThread(this::displayAuthorized);
        }
    }

    /**
     * A token that cannot be decoded signs out with LOGIN_CLASSIC. Otherwise the JWT expiry
     * decides between refreshAccessToken and using the current token at once.
     */
    @MainThread
    private void fetchUserInfo() {
        displayLoading("Fetching user info");

        String Tokendecodificato = Engine.decoded(Environment.Token);
        Engine.getSecurityFromJWT(Tokendecodificato);
        if(Tokendecodificato==null)
        {
            setRequestCode(LOGIN_CLASSIC);
            signOut();

        }
        else {
            // The expiry claim is in seconds. Appending "000" as text multiplies it by 1000 into
            // milliseconds before isNeedToRefresh: a claim of 1700000000 becomes
            // 1,700,000,000,000.
            if (Engine.isNeedToRefresh(Long.parseLong(Engine.getTimeStampExpiredFromJWT(Tokendecodificato)+ "000")))
            {
                refreshAccessToken();
            }else {
                // With a valid token the claims go to Environment, and UUID and email are
                // persisted encrypted so that startApp can restore them after a restart.
                Environment.UUID = Engine.getSubFromJWT(Tokendecodificato);
                Environment.Email = Engine.getemailFromJWT(Tokendecodificato);
                Environment.Security = Engine.getSecurityFromJWT(Tokendecodificato);
                Environment.Sms = Engine.getSmsFromJWT(Tokendecodificato);
                Engine.getPrefMan().saveString(Environment.Pref_UUid, Engine.EncryptValue(Environment.UUID));
                Engine.getPrefMan().saveString(Environment.Pref_EMAIL, Engine.EncryptValue(Environment.Email));
                if (!isRestarting) {
                    getUserData("");
                }
            }


        }

    }

    /**
     * Routing depends on the static REQUEST_CODE set before launch, not on requestCode. While
     * REQUEST_CODE holds INPUT_FILE_REQUEST_CODE, any result other than end-session is handed to
     * the first fragment cast to Fragment_Account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == END_SESSION_REQUEST_CODE) {
            logout();
        }
        else if(REQUEST_CODE==INPUT_FILE_REQUEST_CODE)
        {
            Fragment_Account frag = (Fragment_Account)getSupportFragmentManager().getFragments().get(0);
            if(frag!= null)
            {
                frag.returnFromResult(data);
            }

        }else {

            // ZXing returns null when requestCode is not its own. A non-null result with null
            // contents is a cancelled scan and does nothing.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null) {
                if (result.getContents() != null) {
                    // 456 opens the online result screen and 111 the CadHoc one.
                    // FLAG_ACTIVITY_NO_HISTORY keeps them off the back stack. Any other code is
                    // treated as a payment QR code, checked only when a default account with a
                    // UUID exists.
                    if (REQUEST_CODE == 456) {
                        Intent intent = new Intent(this, act_ResultScannedOnline.class);
                        intent.putExtra("Scanned", result.getContents());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }else if(REQUEST_CODE == 111) //CADHOC
                    {

                        Intent intent = new Intent(this, act_ResultScannedCadHoc.class);
                        intent.putExtra("Scanned", result.getContents());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }
                    else {
                        if (Environment.AccountPredefinito!=null && Environment.AccountPredefinito.getUUID() != null) {
                            CheckPayQrCode(result.getContents());
                        }


                    }
                }
            } else {
                // A result that is not from ZXing is forwarded only when its extras carry the int
                // "result" equal to 111. In that case the "Scanned" text goes to
                // act_ResultScannedCadHoc.
                if (data != null) {

                    String QrScanned = data.getExtras().getString("Scanned");
                    if (data.getExtras().getInt("result") == 111) {
                        Intent intent = new Intent(this, act_ResultScannedCadHoc.class);
                        intent.putExtra("Scanned", QrScanned);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);

                    }


                }
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * Relies on a view with id coordinator in activity_main.
     */
    private void showSnackbar(final String text) {
        Snackbar.make(findViewById(R.id.coordinator), text, Snackbar.LENGTH_SHORT).show();
    }
    public void signOut(){
        // discard the authorization and token state, but retain the configuration and
        // dynamic client registration (if applicable), to save from retrieving them again.

        AuthState currentState = mStateManager.getCurrent();
        // When the provider has an end-session endpoint and an id token is held, the end-session
        // intent is launched and its return calls logout. Every other path calls logout directly.
        try {
            // A state without a service configuration returns null here. The field read then
            // throws NullPointerException, which the RuntimeException catch turns into a plain
            // logout.
            AuthorizationServiceConfiguration config = currentState.getAuthorizationServiceConfiguration();
            if (config.endSessionEndpoint != null) {
                if(currentState.getIdToken()!=null) {
                    Intent endSessionIntent = mAuthService.getEndSessionRequestIntent(
                            new EndSessionRequest.Builder(config)
                                    .setIdTokenHint(currentState.getIdToken())
                                    .setPostLogoutRedirectUri(mConfiguration.getEndSessionRedirectUri())
                                    .build());
                    startActivityForResult(endSessionIntent, END_SESSION_REQUEST_CODE);

                }else {
                    logout();
                }
            }else {
                logout();
            }
        }catch (IllegalStateException illegalState){
            illegalState.printStackTrace();
            logout();

        } catch (RuntimeException  r)
        {
            r.printStackTrace();
            logout();
        }

    }

    /**
     * Replaces the AuthState with a fresh one that keeps only the service configuration and any
     * registration response. Tokens and the id token are dropped, then Engine performs the server
     * logout with the refresh token still held in Environment.
     */
    public void logout() {
        AuthState currentState = mStateManager.getCurrent();
        if (currentState.getAuthorizationServiceConfiguration() != null) {
            // clear the id token and update the user visible state
            AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
            if (currentState.getLastRegistrationResponse() != null) {
                clearedState.update(currentState.getLastRegistrationResponse());
            }

            mStateManager.replace(clearedState);
        }
        // Only LOGIN_AUTOMATIC selects the automatic variant. LOGIN_CLASSIC, the scanner codes and
        // any other value use Engine.doLogout.
        if(REQUEST_CODE==LOGIN_AUTOMATIC)
            Engine.doLogoutAutomatic(this, mConfiguration.getClientId(), Environment.RefreshToken);
        else
            Engine.doLogout(this, mConfiguration.getClientId(), Environment.RefreshToken);

    }

    /**
     * Static so fragments can call it with any Activity. The file data is parked in static fields,
     * and on Continue the storage permission is requested with
     * DAYUNIT_PERMISSIONS_REQUEST_STORAGE. Only an ActivityMain receives that result in the
     * handler below.
     */
    public static void PopUpIntermedioRichiestaPermesso(Activity Context, String NameFile, String b64) {
        tempNameFile = NameFile;
        tempB64 = b64;
        new MaterialDialog.Builder(Context)
                .content("Il buono sarà memorizzato\nsul tuo telefono.\nPer visualizzarlo consenti\nl’accesso ai file o gestisci da \nimpostazioni/applicazioni/autorizzazioni\n")
                .cancelable(false)
                .positiveText("Continua")
                .negativeText("Annulla")
                .contentColor(Context.getResources().getColor(R.color.color_grigioscuro))
                .positiveColor(Context.getResources().getColor(R.color.color_arancio))
                .negativeColor(Context.getResources().getColor(R.color.color_grigioscuro))
                .onNegative((dialog, which) -> dialog.dismiss())
                .onPositive((dialog, which) -> {
                    // API 33 (TIRAMISU) and later ask for READ_MEDIA_IMAGES; older versions ask
                    // for WRITE_EXTERNAL_STORAGE under the same request code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(Context,new String[] {Manifest.permission.READ_MEDIA_IMAGES} , DAYUNIT_PERMISSIONS_REQUEST_STORAGE);
                    }
                    else{
                        ActivityCompat.requestPermissions(Context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                DAYUNIT_PERMISSIONS_REQUEST_STORAGE);
                    }

                    dialog.dismiss();
                })
                .show();
    }
    /**
     * Each branch checks only the first grant result, so for the location request (two
     * permissions) the answer is not checked at all.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case DAYUNIT_PERMISSIONS_REQUEST_FINELOCATION: {
                Engine.startFragment(this, new Fragment_Locali(), null);
                break;
            }
            // On a camera grant, REQUEST_CODE chooses the follow-up: 2888 hands back to
            // Fragment_Account, 456 and 111 start ZXing with the online or CadHoc capture
            // activity, anything else uses act_ScannerQrCode. onActivityResult uses the same value
            // to pick the result screen.
            case DAYUNIT_PERMISSIONS_REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(REQUEST_CODE==INPUT_FILE_REQUEST_CODE)
                    {
                        Fragment_Account frag = (Fragment_Account)getSupportFragmentManager().getFragments().get(0);
                        if(frag!= null)
                        {
                            frag.richiestaPermessoAccettata();
                        }

                    }else if (REQUEST_CODE == 456) {
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        integrator.setCaptureActivity(act_ScannerOnline.class);
                        integrator.initiateScan();

                    }else if (REQUEST_CODE == 111){
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        integrator.setCaptureActivity(act_ScannerQrCodeCadHoc.class);
                        integrator.initiateScan();
                    } else {
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        integrator.setCaptureActivity(act_ScannerQrCode.class);
                        integrator.initiateScan();
                    }
                }
                break;
            // The notification request made in getUserData needs no follow-up, so its answer is
            // ignored.
            case DAYUNIT_PERMISSIONS_REQUEST_NOTIFICATION:
                break;
            // On a storage grant, file-input mode hands back to Fragment_Account. Otherwise the
            // pending file saved by PopUpIntermedioRichiestaPermesso is written from tempNameFile
            // and tempB64.
            case DAYUNIT_PERMISSIONS_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(REQUEST_CODE==INPUT_FILE_REQUEST_CODE)
                    {
                        Fragment_Account frag = (Fragment_Account)getSupportFragmentManager().getFragments().get(0);
                        if(frag!= null)
                        {
                            frag.richiestaPermessoAccettata();
                        }

                    }else {

                        Engine.CreateFile(this, tempNameFile, tempB64);
                    }



                }
                break;

        }
    }



    //Controlli aggiuntive di Token e Account

    public void getUserData(String UserIn){
        // The token from Environment goes in the Authorization header. The user_data URL joins
        // API_Account and UUID without a separator here, while onCreate inserts "/", so
        // API_Account's own ending decides the final path.
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer "+Environment.Token);

        CallManager.getInfoUtente(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    Environment.UtenteLoggato = new Utente(object);

                    // A non-empty UserIn (callers pass "chatbot") only opens the chatbot. An empty
                    // one runs the full startup: slider setup, push registration,
                    // launch-notification data, the notification permission, then startApp.
                    if(!UserIn.equals("")) {
                        ActivityMain.this.openChatbot();

                    }else{
                        ActivityMain.this.InitRightSlider();
                        Pushwoosh.getInstance().registerForPushNotifications();

                        // When the app was opened from a push whose custom data is non-empty,
                        // Engine.readCurrentList runs before Engine.writeCouponToJsonFile stores
                        // that data.
                        if(Pushwoosh.getInstance().getLaunchNotification() != null) {
                            String custom = Pushwoosh.getInstance().getLaunchNotification().getCustomData();
                            if(custom != null && !custom.equals("")) {
                                Engine.readCurrentList();
                                Engine.writeCouponToJsonFile(custom);

                            }
                        }

                        // POST_NOTIFICATIONS is a runtime permission only from API 33. startApp
                        // runs right after without waiting for the answer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ActivityCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS};
                            requestPermissions(permissions,DAYUNIT_PERMISSIONS_REQUEST_NOTIFICATION);
                        }
                        ActivityMain.this.startApp();
                    }
                }catch (JSONException e){
                    onError(result);
                }
            }

            // A parse failure is routed here as well, so any user-data failure signs out with
            // LOGIN_AUTOMATIC.
            @Override
            public void onError(String result) {
                Log.d("Error",result);
                setRequestCode(LOGIN_AUTOMATIC);
                signOut();
            }
        }, Engine.getContext(),header,Environment.API_Account+Environment.UUID+"/user_data");
    }
    /**
     * Each credential missing from Environment is refilled from the encrypted preferences. The
     * CadHoc and welfare flags are reloaded from preferences with false as default. A missing UUID
     * or token logs out; otherwise the account flow starts.
     */
    public void startApp(){

        if(Environment.UUID ==null)
        {
            Environment.UUID = Engine.getPrefMan().getString(Environment.Pref_UUid,null);
            Environment.UUID = Engine.DecryptValue(Environment.UUID);
        }
        if(Environment.Email ==null)
        {
            Environment.Email = Engine.getPrefMan().getString(Environment.Pref_EMAIL,null);
            Environment.Email = Engine.DecryptValue(Environment.Email);
        }
        if(Environment.Token==null) {
            Environment.Token = Engine.getPrefMan().getString(Environment.Pref_Token,null);
            Environment.Token = Engine.DecryptValue(Environment.Token);
        }
        if(Environment.RefreshToken==null) {
            Environment.RefreshToken = Engine.getPrefMan().getString(Environment.Pref_REFRESH_Token,null);
            Environment.RefreshToken = Engine.DecryptValue(Environment.RefreshToken);
        }

        Environment.CadHocIsActive = Engine.getPrefMan().getBoolean("cadHocActive",false);
        Environment.WelfareIsActive = Engine.getPrefMan().getBoolean("WelfareActive",false);

        if (Environment.UUID == null || Environment.UUID.isEmpty()) {
            Engine.doLogout(this,mConfiguration.getClientId(),Environment.RefreshToken);
        } else {
            if (Environment.Token == null || Environment.Token.isEmpty()) {
                Engine.doLogout(this,mConfiguration.getClientId(),Environment.RefreshToken);

            } else {
                // Coming from the splash screen the account is opened directly
                Intent myintent = getIntent();
                // An extra "splash" equal to "YES" opens the account screen directly and resets
                // isSplash to "NO". Null or any other value reloads the account list with its
                // lookup lists.
                isSplash = myintent.getStringExtra("splash") ;

                if(isSplash==null || isSplash=="")
                {
                    getAccountList(true);

                }else {
                    if (isSplash.equals("YES"))
                    {
                        isSplash = "NO";
                        startAccount();
                    }else
                        getAccountList(true);

                }

            }
        }
    }

    /**
     * Needs UtenteLoggato. An incomplete profile opens Fragment_AggiornaProfilo first. Without a
     * loaded user, the logout runs only when a refresh token, a configuration and a client id are
     * all present; otherwise nothing happens.
     */
    public void startAccount(){
        if(Environment.UtenteLoggato != null)
        {
            if(!Environment.UtenteLoggato.isCompleteUser()){
                Engine.startFragment(ActivityMain.this,new Fragment_AggiornaProfilo(),null);
            }
            else {
                Engine.startFragment(ActivityMain.this,new Fragment_Account(),null);
            }
        }
        else {
            if(Environment.RefreshToken!=null) {
                if (mConfiguration != null)
                    if (mConfiguration.getClientId() != null)
                        Engine.doLogout(this, mConfiguration.getClientId(), Environment.RefreshToken);
            }
        }

    }

    //Action Bar builder
    public void ShowActionBarWithLogo() {
        // Shows only the logo. The menu icon stays hidden but still receives the info icon and the
        // chatbot listener, so making it visible later needs no further setup.
        ImageView logo = findViewById(R.id.imageView2);
        TextView Titolo = findViewById(R.id.titololocale);
        ImageView filtri = findViewById(R.id.filtro);
        ImageView menu = findViewById(R.id.menu);

        logo.setVisibility(View.VISIBLE);
        rl_filtra.setVisibility(View.GONE);
        Titolo.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);

        menu.setImageDrawable(getResources().getDrawable(R.mipmap.info_ic));
        // With no user loaded, getUserData("chatbot") fetches it and opens the chatbot from its
        // callback instead of running the startup chain.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Environment.UtenteLoggato==null)
                {
                    ActivityMain.this.getUserData("chatbot");

                }else {
                    ActivityMain.this.openChatbot();
                }



            }
        });
    }


    /**
     * The profile icon belongs to the given account fragment. Tapping it closes that fragment's
     * dropdown before opening its drawer.
     */
    public void ShowActionBarForAccountFragment(Fragment_Account frag) {
        ImageView logo = findViewById(R.id.imageView2);
        TextView Titolo = findViewById(R.id.titololocale);
        ImageView filtri = findViewById(R.id.filtro);
        ImageView menu = findViewById(R.id.menu);

        logo.setVisibility(View.VISIBLE);
        rl_filtra.setVisibility(View.GONE);
        Titolo.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);

        menu.setImageDrawable(getResources().getDrawable(R.drawable.mioprofilonew));
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frag.closeDropDownIfVisible();
                frag.showDrawer();
            }
        });
    }

    /**
     * Only true shows the bar; false hides it with GONE, so the layout reclaims its space.
     */
    public void showNavigationBar(boolean value){
        if (value==true)
            navigation.setVisibility(View.VISIBLE);
        else
            navigation.setVisibility(View.GONE);

    }
    /**
     * Also forces the bottom bar visible. Only the text title is shown; the hidden menu keeps the
     * chatbot listener.
     */
    public void ShowActionBarWithText(String TextIn)
    {
        showNavigationBar(true);
        ImageView logo = findViewById(R.id.imageView2);
        TextView Titolo = findViewById(R.id.titololocale);
        ImageView filtri = findViewById(R.id.filtro);
        ImageView menu = findViewById(R.id.menu);

        logo.setVisibility(View.GONE);
        rl_filtra.setVisibility(View.GONE);
        Titolo.setVisibility(View.VISIBLE);
        menu.setVisibility(View.GONE);

        menu.setImageDrawable(getResources().getDrawable(R.mipmap.info_ic));
        Titolo.setText(TextIn);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Environment.UtenteLoggato==null)
                {
                    ActivityMain.this.getUserData("chatbot");

                }else {
                    ActivityMain.this.openChatbot();
                }
            }
        });
    }

    /**
     * Same as ShowActionBarWithText but also hides img_notification. The menu stays hidden even
     * though it is given a listener.
     */
    public void ShowActionBarWithTextNoClick(String TextIn)
    {
        showNavigationBar(true);
        ImageView logo = findViewById(R.id.imageView2);
        TextView Titolo = findViewById(R.id.titololocale);
        ImageView notifiche = findViewById(R.id.img_notification);
        ImageView filtri = findViewById(R.id.filtro);
        ImageView menu = findViewById(R.id.menu);

        logo.setVisibility(View.GONE);
        rl_filtra.setVisibility(View.GONE);
        Titolo.setVisibility(View.VISIBLE);
        menu.setVisibility(View.GONE);
        notifiche.setVisibility(View.GONE);

        menu.setImageDrawable(getResources().getDrawable(R.mipmap.info_ic));
        Titolo.setText(TextIn);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Environment.UtenteLoggato==null)
                {
                    ActivityMain.this.getUserData("chatbot");

                }else {
                    ActivityMain.this.openChatbot();
                }
            }
        });
    }

    /**
     * status true (the startApp path) also fetches each lookup list that is missing or empty
     * through ActivityMainMethods. The account list is emptied before the call, so stale entries
     * never mix with the new response.
     */
    public void getAccountList(boolean status) {
        Spinner.setVisibility(View.VISIBLE);

        Map<String,String> header = new HashMap<>();
        header.put("Authorization","Bearer "+ Environment.Token);
        Environment.structListAccount_Assoc = new ArrayList<>();
        CallManager.getAccountList(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                try {

                    if (status) {
                        if (Environment.structListVoucherBrand == null || Environment.structListVoucherBrand.isEmpty())
                            ActivityMainMethods.getVoucherBrands(ActivityMain.this);
                        if (Environment.structListTypeLocali == null || Environment.structListTypeLocali.isEmpty())
                            ActivityMainMethods.getListaTipologieLocali(ActivityMain.this);
                        if (Environment.structListTypeLocaliCadHoc == null || Environment.structListTypeLocaliCadHoc.isEmpty())
                            ActivityMainMethods.getListaTipologieLocaliCadHoc(ActivityMain.this);
                        if (Environment.structListPausaSana == null || Environment.structListPausaSana.isEmpty())
                            ActivityMainMethods.getListaPausaSana(ActivityMain.this);
                        if (Environment.structListTypeCucina == null || Environment.structListTypeCucina.isEmpty())
                            ActivityMainMethods.getListaTipoCucina(ActivityMain.this);
                        if (Environment.structListServizi == null || Environment.structListServizi.isEmpty())
                            ActivityMainMethods.getListaServizi(ActivityMain.this);
                        if (Environment.structListMenuConcordati == null || Environment.structListMenuConcordati.isEmpty())
                            ActivityMainMethods.getListaMenuConcordati(ActivityMain.this);
                    }
                    JSONArray inputArray;


                    // The endpoint may answer with a bare array or with an object holding
                    // "user_accounts". The object form is tried only when the array parse fails.
                    try {
                        inputArray = new JSONArray(result);
                    } catch (JSONException notArray) {
                        JSONObject object = new JSONObject(result);
                        inputArray = object.optJSONArray("user_accounts");
                    }


                    if (Environment.structListAccount_Assoc == null)
                        Environment.structListAccount_Assoc = new ArrayList<>();
                    // The default account is chosen again on every load: the last "H" account in
                    // CadHoc mode, otherwise the last active one. Accounts of type "W" are skipped
                    // entirely. With two active accounts the later one wins, because each match
                    // overwrites.
                    Environment.AccountPredefinito = null;

                    for (int i = 0; i < inputArray.length(); i++) {
                        if (!inputArray.optJSONObject(i).optString("account_type").equals("W")) {
                            Item_Account account = new Item_Account(inputArray.optJSONObject(i));
                            Environment.structListAccount_Assoc.add(account);

                            if(Environment.CadHocIsActive) {
                                if (account.getTypeAccount().equals("H"))
                                    Environment.AccountPredefinito = account;
                            }
                            else if (account.isAccountAttivo())
                                Environment.AccountPredefinito = account;
                        }
                    }

                    // The Pushwoosh account tags are set once the list is built, even when it is
                    // empty.
                    Engine.PW_setTagAccount();
                    // No usable account logs the first-activation event and opens
                    // Activity_GestioniBuoni instead of the account screen.
                    if (Environment.structListAccount_Assoc.isEmpty()) {
                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent(Environment.Fire_Event_FirstActivation,params);
                        Spinner.setVisibility(View.GONE);
                        Intent myIntent = new Intent(ActivityMain.this, Activity_GestioniBuoni.class);
                        startActivity(myIntent);


                    } else {
                        // If no account matched the rules, the first account kept becomes the
                        // default.
                        if (Environment.AccountPredefinito == null)
                            Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);

                        ModificaIcone();


                        // first = !status. From startApp, first is false, so the balance callback
                        // refreshes an attached Fragment_Account. When no fragment is attached
                        // yet, get(0) throws IndexOutOfBoundsException and the catch opens the
                        // screen through startAccount.
                        if(MethodAccount.AccountIsCadHoc())
                            getBuoniAccountCadHoc(!status);
                        else
                            getBuoniAccount(!status);
                    }

                }catch (JSONException e){
                    setRequestCode(LOGIN_CLASSIC);
                    ActivityMain.this.signOut();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                setRequestCode(LOGIN_CLASSIC);
                ActivityMain.this.signOut();

            }
        },Engine.getContext(),header,Environment.API_Account+Environment.UUID+"/account_list");
    }

    /**
     * Loads the CadHoc balances. Success sets CadHocIsActive and persists it, then opens the
     * account screen (first) or re-inits an attached Fragment_Account. A failure leaves an empty
     * balance list and follows the same routing.
     */
    public void getBuoniAccountCadHoc(boolean first){
        String url= Environment.API_Account+Environment.UUID+"/cadhoc_balance";
        Map<String,String> header = new HashMap<>();
        header.put("Authorization","Bearer "+ Environment.Token);
        CallManager.getSaldBuoni(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The list is replaced before parsing. A malformed response leaves it empty,
                    // and onError replaces it again.
                    Environment.structListSaldoBuoni = new ArrayList<>();

                    JSONArray balance = new JSONArray(result);

                    for (int i = 0; i < balance.length(); i++) {
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(balance.optJSONObject(i)));
                    }


                    Environment.CadHocIsActive =true;
                    Engine.getPrefMan().saveBoolean("cadHocActive",true);

                    Spinner.setVisibility(View.GONE);
                    if(first)
                    {
                        startAccount();
                    }
                    else
                    {
                        Fragment frag =   getSupportFragmentManager().getFragments().get(0);
                        if(frag!= null && (frag instanceof Fragment_Account))
                        {

                            ((Fragment_Account) frag).init();
                        }

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    onError(result);
                }
                catch (IllegalStateException ex)
                {
                    startAccount();
                    ex.printStackTrace();
                }
                catch (ClassCastException | IndexOutOfBoundsException ex) {

                    startAccount();

                }

            }

            @Override
            public void onError(String result) {

                Environment.structListSaldoBuoni = new ArrayList<>();
                Spinner.setVisibility(View.GONE);

                if(first)
                {
                    startAccount();
                }
                else
                {

                    try {
                        Fragment frag = getSupportFragmentManager().getFragments().get(0);
                        if (frag != null && (frag instanceof Fragment_Account)) {
                            ((Fragment_Account) frag).init();
                        }
                    } catch (ClassCastException | IndexOutOfBoundsException ex) {
                        startAccount();
                    }
                }
            }
        },Engine.getContext(),header,url);
    }
    /**
     * The URL depends on the default account: with a UUID it is API_USER_ACCOUNT + uuid +
     * "/balance"; without an account or UUID it is API_USER_ACCOUNT + "balance". A UUID "abc"
     * gives "…abc/balance".
     */
    public void getBuoniAccount(boolean first) {
        String url ;
        if (Environment.AccountPredefinito != null) {
            if (Environment.AccountPredefinito.getUUID() == null || Environment.AccountPredefinito.getUUID().isEmpty()) {
                url = Environment.API_USER_ACCOUNT + "balance" ;
            } else {
                url = Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance";
            }
        }else {
            url = Environment.API_USER_ACCOUNT+"balance";
        }

        Map<String,String> header = new HashMap<>();
        header.put("Authorization","Bearer "+ Environment.Token);
        Spinner.setVisibility(View.VISIBLE);
        CallManager.getSaldBuoni(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Environment.structListSaldoBuoni = new ArrayList<>();

                    JSONArray inputArray = new JSONArray(result);
                    for (int i = 0; i < inputArray.length(); i++) {
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(inputArray.optJSONObject(i)));

                    }
                    // The spinner is hidden before routing. first opens the account screen,
                    // otherwise an attached Fragment_Account is re-initialised.
                    Spinner.setVisibility(View.GONE);
                    if(first)
                    {
                        try {
                            startAccount();

                        }catch (IllegalStateException ex){
                            ex.printStackTrace();
                        }

                    }
                    else
                    {
                        Fragment frag =  getSupportFragmentManager().getFragments().get(0);
                        if(frag!= null && (frag instanceof Fragment_Account))
                        {

                            ((Fragment_Account) frag).init();
                        }

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    onError(result);
                }
                catch (ClassCastException | IndexOutOfBoundsException ex) {

                    startAccount();

                }

            }

            // Unlike the CadHoc version, an error keeps any previously loaded balances and only
            // reroutes the screen.
            @Override
            public void onError(String result) {

                Spinner.setVisibility(View.GONE);

                if(first)
                {
                    try {
                        startAccount();

                    }catch (IllegalStateException ex){
                        ex.printStackTrace();
                    }
                }
                else
                {

                    try {
                        Fragment frag = getSupportFragmentManager().getFragments().get(0);
                        if (frag != null && (frag instanceof Fragment_Account)) {
                            ((Fragment_Account) frag).init();
                        }
                    } catch (ClassCastException | IndexOutOfBoundsException ex) {
                        startAccount();
                    }
                }
            }
        },Engine.getContext(),header,url);
    }


    /**
     * Callers make sure UtenteLoggato is loaded first. UUID, names and token are base64-encoded
     * with NO_WRAP so that no line breaks end up in the query, then placed in the chatbot URL that
     * Fragment_WebUrl opens with the info title and analytics names.
     */
    public void openChatbot(){
        String userId = Environment.UUID;
        String firstName = Environment.UtenteLoggato.getNome();
        String lastName = Environment.UtenteLoggato.getCognome();
        String accessToken = Environment.Token;
        String userId64 = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
        String firstName64 = Base64.encodeToString(firstName.getBytes(), Base64.NO_WRAP);
        String lastName64 = Base64.encodeToString(lastName.getBytes(), Base64.NO_WRAP);
        String accessToken64 = Base64.encodeToString(accessToken.getBytes(), Base64.NO_WRAP);
        ArrayList<Item_Account> listaAccount = Environment.structListAccount_Assoc;

        String urlchatbot = "https://utilizzatori.example/it/editoriale/contatti-pp-app-chatbot?TK="+accessToken64+"&U="+userId64+"&N="+firstName64+"&C="+lastName64;

        Bundle extras = new Bundle();
        extras.putString("UrlWeb", urlchatbot);
        extras.putString("title", "Info");
        extras.putString("firebaseScreenClass", Environment.Fire_SClass_Info);
        extras.putString("firebaseScreenName", Environment.Fire_SName_Info);
        Engine.startFragment(this, new Fragment_WebUrl(), extras);

    }

    /**
     * After the lookups, this.Titolo is the filter label (textView57) and the local Titolo is the
     * screen title. Tapping the label forwards to the filter icon, which remembers the fragment
     * for RestartListOfBuoni and shows ElencoFiltriBuoni.
     */
    public void ShowActionBarBuoni(String titolo, Fragment_CadHoc_Buoni frag_buoni) {
        LogoTabbar = findViewById(R.id.imageView2);
        Menu = findViewById(R.id.menu);
        Filtri = findViewById(R.id.filtro);
        Titolo = findViewById(R.id.textView57);
        rl_filtra = findViewById(R.id.rl_filtra);
        TextView Titolo = findViewById(R.id.titololocale);

        LogoTabbar.setVisibility(View.GONE);
        Menu.setVisibility(View.GONE);
        Titolo.setVisibility(View.VISIBLE);
        rl_filtra.setVisibility(View.VISIBLE);
        Titolo.setText(titolo);
        this.Titolo.setOnClickListener(view -> Filtri.performClick());
        Filtri.setOnClickListener(v -> {
            buoniFragment = frag_buoni;

            ElencoFiltriBuoni DialogElencoFiltri =new ElencoFiltriBuoni();
            DialogElencoFiltri.show(getFragmentManager(), "ElencoFiltriDialog");
            DialogElencoFiltri.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.genericRoundedDialog);
        });
    }

    /**
     * The filter label mirrors the selected filter: "" shows Filtri, "0" Validi, "1" Utilizzati,
     * "2" Scaduti. Any other value keeps the previous text. Closing the dialog reloads the
     * fragment's list.
     */
    public void ShowActionBarBuoniListaNew(String titolo, FragmentCadHocList frag_buoni) {
        LogoTabbar = findViewById(R.id.imageView2);
        Menu = findViewById(R.id.menu);
        Filtri = findViewById(R.id.filtro);
        Titolo = findViewById(R.id.textView57);

        rl_filtra = findViewById(R.id.rl_filtra);
        TextView Titolo = findViewById(R.id.titololocale);
        if (LogoTabbar  != null)
            LogoTabbar.setVisibility(View.GONE);
        if (Menu  != null)
            Menu.setVisibility(View.GONE);
        if (Titolo  != null)  {
            Titolo.setVisibility(View.VISIBLE);
            Titolo.setText(titolo);
        }

        if (rl_filtra  != null)
            rl_filtra.setVisibility(View.VISIBLE);
        if (this.Titolo != null)
            this.Titolo.setOnClickListener(view -> {
                if (Filtri != null)
                    Filtri.performClick();
            });

        if(getTipologiaBuoniSelezionato().isEmpty())
            this.Titolo.setText("Filtri");
        if(getTipologiaBuoniSelezionato().equals("0"))
            this.Titolo.setText("Validi");
        if(getTipologiaBuoniSelezionato().equals("1"))
            this.Titolo.setText("Utilizzati");
        if(getTipologiaBuoniSelezionato().equals("2"))
            this.Titolo.setText("Scaduti");

        if (Filtri != null)
            Filtri.setOnClickListener(v -> {

                ElencoFiltriBuoniNew DialogElencoFiltri =new ElencoFiltriBuoniNew();
                DialogElencoFiltri.show(getFragmentManager(), "ElencoFiltriDialog");
                DialogElencoFiltri.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.genericRoundedDialog);
                // The refresh is tied to dismissal, so it runs after the dialog has stored the new
                // selection.
                DialogElencoFiltri.setOnDismissListener(dialog -> {
                    frag_buoni.refreshListBuoniCadhoc();

                });
            });
    }

    /**
     * The label maps TipologiaBuoniUsati "0" and "1" to the gift-card texts. On dismissal the
     * field is read again, so modifyFilterTop receives the value the dialog just set.
     */
    public void ShowActionBarUtilizzati(String titolo, FragmentGiftList frag_buoni) {
        LogoTabbar = findViewById(R.id.imageView2);
        Menu = findViewById(R.id.menu);
        Filtri = findViewById(R.id.filtro);
        Titolo = findViewById(R.id.textView57);

        rl_filtra = findViewById(R.id.rl_filtra);
        TextView Titolo = findViewById(R.id.titololocale);
        if (LogoTabbar  != null)
            LogoTabbar.setVisibility(View.GONE);
        if (Menu  != null)
            Menu.setVisibility(View.GONE);
        if (Titolo  != null)  {
            Titolo.setVisibility(View.VISIBLE);
            Titolo.setText(titolo);
        }

        if (rl_filtra  != null)
            rl_filtra.setVisibility(View.VISIBLE);
        if (this.Titolo != null)
            this.Titolo.setOnClickListener(view -> {
                if (Filtri != null)
                    Filtri.performClick();
            });

        if(getTipologiaBuoniUsati().isEmpty())
            this.Titolo.setText("Filtri");
        if(getTipologiaBuoniUsati().equals("0"))
            this.Titolo.setText("Gift card Valida");
        if(getTipologiaBuoniUsati().equals("1"))
            this.Titolo.setText("Gift card Utilizzata");


        if (Filtri != null)
            Filtri.setOnClickListener(v -> {

                ElencoFiltriBuoniUsati DialogElencoFiltri =new ElencoFiltriBuoniUsati();
                DialogElencoFiltri.show(getFragmentManager(), "ElencoFiltriDialog");
                DialogElencoFiltri.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.genericRoundedDialog);
                DialogElencoFiltri.setOnDismissListener(dialog -> {
                    frag_buoni.modifyFilterTop(TipologiaBuoniUsati);

                });
            });
    }

    /**
     * Hides the filter bar but leaves the label view in Titolo visible, for screens that leave a
     * filtered list.
     */
    public void HideActionBarUtilizzati()
    {
        if(rl_filtra!= null)
            rl_filtra.setVisibility(View.GONE);
        if(Titolo!= null)
            Titolo.setVisibility(View.VISIBLE);
    }

    /**
     * Accepts any fragment, but buoniFragment is updated only for a Fragment_CadHoc_Buoni.
     * Otherwise RestartListOfBuoni keeps using the earlier instance, or starts a new fragment.
     */
    public void ShowActionBarBuoniLista(String titolo, Fragment frag_buoni) {
        LogoTabbar = findViewById(R.id.imageView2);
        Menu = findViewById(R.id.menu);
        Filtri = findViewById(R.id.filtro);
        Titolo = findViewById(R.id.textView57);
        rl_filtra = findViewById(R.id.rl_filtra);
        TextView Titolo = findViewById(R.id.titololocale);

        if (LogoTabbar  != null)
            LogoTabbar.setVisibility(View.GONE);
        if (Menu  != null)
            Menu.setVisibility(View.GONE);
        if (Titolo  != null)  {
            Titolo.setVisibility(View.VISIBLE);
            Titolo.setText(titolo);
        }

        if (rl_filtra  != null)
            rl_filtra.setVisibility(View.VISIBLE);
        if (this.Titolo != null)
            this.Titolo.setOnClickListener(view -> {
                if (Filtri != null)
                    Filtri.performClick();
            });
        if (Filtri != null)
            Filtri.setOnClickListener(v -> {
                if (frag_buoni instanceof Fragment_CadHoc_Buoni)
                    buoniFragment = (Fragment_CadHoc_Buoni) frag_buoni;
                ElencoFiltriBuoni DialogElencoFiltri =new ElencoFiltriBuoni();
                DialogElencoFiltri.show(getFragmentManager(), "ElencoFiltriDialog");
                DialogElencoFiltri.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.genericRoundedDialog);
            });
    }

    /**
     * The label follows the wallet filter with the same "", "0", "1", "2" mapping. Closing
     * ElencoFiltriWallet reloads the wallet list.
     */
    public void ShowActionBarWalletLista(String titolo, FragmentCadHocList frag_buoni) {
        LogoTabbar = findViewById(R.id.imageView2);
        Menu = findViewById(R.id.menu);
        Filtri = findViewById(R.id.filtro);
        Titolo = findViewById(R.id.textView57);
        rl_filtra = findViewById(R.id.rl_filtra);
        TextView Titolo = findViewById(R.id.titololocale);

        if (LogoTabbar  != null)
            LogoTabbar.setVisibility(View.GONE);
        if (Menu  != null)
            Menu.setVisibility(View.GONE);
        if (Titolo  != null)  {
            Titolo.setVisibility(View.VISIBLE);
            Titolo.setText(titolo);
        }


        if(getTipologiaWalletSelezionato().isEmpty())
            this.Titolo.setText("Filtri");
        if(getTipologiaWalletSelezionato().equals("0"))
            this.Titolo.setText("Validi");
        if(getTipologiaWalletSelezionato().equals("1"))
            this.Titolo.setText("Utilizzati");
        if(getTipologiaWalletSelezionato().equals("2"))
            this.Titolo.setText("Scaduti");

        if (rl_filtra  != null)
            rl_filtra.setVisibility(View.VISIBLE);
        if (this.Titolo != null)
            this.Titolo.setOnClickListener(view -> {
                if (Filtri != null)
                    Filtri.performClick();
            });
        if (Filtri != null)
            Filtri.setOnClickListener(v -> {

                ElencoFiltriWallet DialogElencoFiltri =new ElencoFiltriWallet();
                DialogElencoFiltri.show(getFragmentManager(), "ElencoFiltriDialog");
                DialogElencoFiltri.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.genericRoundedDialog);
                DialogElencoFiltri.setOnDismissListener(dialog -> {
                    frag_buoni.RefreshListWallet();
                });
            });
    }

    /**
     * The gift-card filter is read when the dialog is dismissed and passed to startList, so the
     * list restarts with the new selection.
     */
    public void ShowActionBarGiftCard(String titolo, Fragment_CadHoc_GiftCard_Dettaglio frag) {
        LogoTabbar = findViewById(R.id.imageView2);
        Menu = findViewById(R.id.menu);
        Filtri = findViewById(R.id.filtro);
        Titolo = findViewById(R.id.textView57);


        rl_filtra = findViewById(R.id.rl_filtra);
        TextView Titolo = findViewById(R.id.titololocale);

        LogoTabbar.setVisibility(View.GONE);
        Menu.setVisibility(View.GONE);
        Titolo.setVisibility(View.VISIBLE);
        rl_filtra.setVisibility(View.VISIBLE);
        Titolo.setText(titolo);
        this.Titolo.setOnClickListener(view -> Filtri.performClick());

        Filtri.setOnClickListener(v -> {

            ElencoFiltriGiftCard DialogElencoFiltri =new ElencoFiltriGiftCard();
            DialogElencoFiltri.show(getFragmentManager(), "ElencoFiltriDialog");
            DialogElencoFiltri.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.genericRoundedDialog);
            DialogElencoFiltri.setOnDismissListener(dialog-> frag.startList(getTipologiaGiftSelezionato()));
        });
    }
    /**
     * The movements fragment is remembered on the filter tap, which lets RestartListOfMovimenti
     * refresh it once ElencoFiltri has applied a choice.
     */
    public void ShowActionBarMovimenti(String titolo, Fragment_Movimenti frag_movimenti) {
        LogoTabbar = findViewById(R.id.imageView2);
        Menu = findViewById(R.id.menu);
        Filtri = findViewById(R.id.filtro);
        Titolo = findViewById(R.id.textView57);
        rl_filtra = findViewById(R.id.rl_filtra);

        TextView Titolo = findViewById(R.id.titololocale);
        LogoTabbar.setVisibility(View.GONE);
        Menu.setVisibility(View.GONE);
        Titolo.setVisibility(View.VISIBLE);
        rl_filtra.setVisibility(View.VISIBLE);
        Titolo.setText(titolo);
        this.Titolo.setOnClickListener(view -> Filtri.performClick());

        Filtri.setOnClickListener(v -> {
            Movimenti = frag_movimenti;
            ElencoFiltri DialogElencoFiltri =new ElencoFiltri();
            DialogElencoFiltri.show(getFragmentManager(), "ElencoFiltriDialog");
            DialogElencoFiltri.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.genericRoundedDialog);
        });
    }

    /**
     * The menu icon becomes a map button that asks the detail fragment to open its map.
     */
    public void ShowActionBarDettaglioLocale(String titolo, Fragment_DettaglioLocale frag) {
        // Elenco di locali ACTION BAR

        ImageView logo = findViewById(R.id.imageView2);
        TextView Titolo = findViewById(R.id.titololocale);
        ImageView filtri = findViewById(R.id.filtro);
        ImageView menu = findViewById(R.id.menu);

        logo.setVisibility(View.GONE);
        rl_filtra.setVisibility(View.GONE);
        Titolo.setVisibility(View.VISIBLE);
        menu.setVisibility(View.VISIBLE);
        Titolo.setText(titolo);

        menu.setImageDrawable(getResources().getDrawable(R.mipmap.mappa_tab));

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(frag!=null)
                    frag.startMappa();
            }
        });
    }
    //Riabilito la Lista delle transazioni
    public void RestartListOfMovimenti()
    {
        // Movimenti is assigned only from a Fragment_Movimenti, so the cast holds. A new fragment
        // starts only if no filter dialog was opened before.
        if(Movimenti!=null) {

            ((Fragment_Movimenti) Movimenti).RefreshList();
        }
        else {
            Engine.startFragment(this, new Fragment_Movimenti(), null);
        }
    }

    public void RestartListOfBuoni()
    {
        // Refreshes the list that last opened the filter dialog, or starts a fresh one when none
        // did.
        if(buoniFragment!=null) {
        buoniFragment.RefreshList();
        }
        else {
            Engine.startFragment(this, new Fragment_CadHoc_Buoni(), null);
        }
    }

    /**
     * All tab visibilities are reset first (index 3 hidden, 1, 2 and 4 shown), then adjusted to
     * the default account's kind. Tab 0 is never changed here.
     */
    public void ModificaIcone() {
        navigation.getMenu().getItem(3).setVisible(false);
        navigation.getMenu().getItem(1).setVisible(true);
        navigation.getMenu().getItem(2).setVisible(true);
        navigation.getMenu().getItem(4).setVisible(true);

        if (Environment.AccountPredefinito != null) {
            // CadHoc accounts show tab 3 as gift cards. Otherwise tab 3 is the online cart and
            // stays hidden unless an electronic account of customer type "F" has the online tab
            // enabled.
            if (MethodAccount.AccountIsCadHoc()) {
                navigation.getMenu().getItem(3).setIcon(R.mipmap.giftcard_tab);
                navigation.getMenu().getItem(3).setTitle(R.string.label_home_giftcard);
                navigation.getMenu().getItem(2).setVisible(true);
                navigation.getMenu().getItem(3).setVisible(true);

            }else {
                navigation.getMenu().getItem(3).setIcon(R.mipmap.cart_tab);
                navigation.getMenu().getItem(3).setTitle(R.string.label_home_online);
                if(MethodAccount.AccountIsCartaceo())
                {
                    navigation.getMenu().getItem(2).setVisible(false);

                }else if (MethodAccount.AccountIsElettronico()){

                    if (Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("F")) {
                        if (Environment.AccountPredefinito.getIsTabOnliHidden() == false) {
                            navigation.getMenu().getItem(3).setVisible(true);
                        }
                    }
                    // The pay tab is hidden only when the app-payment authorisation is "n" in any
                    // case: "N" becomes "n" and hides it, "S" keeps it.
                    navigation.getMenu().getItem(2).setVisible(!Environment.AccountPredefinito.getPagamentoAppAutorized().toLowerCase().equals("n"));
                }
            }
        } else {
            Log.d("TEST","PASSIAMO CON ACCOUNT PREDEFINITO NULL");
        }


    }

    /**
     * Returns the filter label bound by the last ShowActionBar… call, or null before any call.
     */
    public TextView getTitolo() {
        return Titolo;
    }

    public String getTipologiaGiftSelezionato() {
        return TipologiaGiftSelezionato;
    }

    public void setTipologiaGiftSelezionato(String tipologiaGiftSelezionato) {
        TipologiaGiftSelezionato = tipologiaGiftSelezionato;
    }

    public String getTipologiaFiltoSelezionato() {
        return TipologiaFiltoSelezionato;
    }

    public void setTipologiaFiltoSelezionato(String tipologiaFiltoSelezionato) {
        TipologiaFiltoSelezionato = tipologiaFiltoSelezionato;
    }

    /**
     * These three getters turn null into "", so the label code can compare without null checks.
     */
    public String getTipologiaBuoniSelezionato() {
        if(TipologiaBuoniSelezionato==null)
            return "";
        return TipologiaBuoniSelezionato;
    }

    public String getTipologiaBuoniUsati() {
        if(TipologiaBuoniUsati==null)
            return "";
        return TipologiaBuoniUsati;
    }

    public String getTipologiaWalletSelezionato() {
        if(TipologiaWalletSelezionato==null)
            return "";
        return TipologiaWalletSelezionato;
    }

    public void setTipologiaBuoniSelezionato(String tipologiaBuoniSelezionato) {
        TipologiaBuoniSelezionato = tipologiaBuoniSelezionato;
    }
    public void setTipologiaBuoniUsati(String TipologiaBuoniUsati){ this.TipologiaBuoniUsati =TipologiaBuoniUsati;}

    public void setTipologiaWalletSelezionato(String tipologiaWalletSelezionato) {
        TipologiaWalletSelezionato = tipologiaWalletSelezionato;
    }

    /**
     * Looks the label up directly, so it works even before Titolo has been bound.
     */
    public void setTitolo() {

        TextView textView = findViewById(R.id.textView57);
        textView.setText("Filtri");
    }

    /**
     * Registers the calling venue fragment, binds the slider inputs, prefills city and name from
     * the current filter and sets a mode-specific hint. It returns the slider for the caller to
     * show.
     */
    public RelativeLayout getRl_SiderRight(Fragment_Locali frag)
    {
        locali = frag;
        Citta= findViewById(R.id.editText4);
        DelFiltri = findViewById(R.id.textView67);
        Indirizzo = findViewById(R.id.editText3);
        Locale_2 = findViewById(R.id.editText5);
        Filtra = findViewById(R.id.filtra);
        ImageGeol = findViewById(R.id.imageView6);
        Card_Accepted = findViewById(R.id.card_ccepted);
        App_Accepted = findViewById(R.id.app_accepted);

        Citta.setText(Environment.FiltroPerLocali.getCitta());
        Locale_2.setText(Environment.FiltroPerLocali.getNameLocale());

        if (Environment.CadHocIsActive) {
            Locale_2.setHint("cerca per nome negozio");
        } else {
            Locale_2.setHint(getResources().getString(R.string.ricerca_3));
        }

        if (Environment.FiltroPerLocali!=null) {
            expandableListView = (NonScrollExpandableListView) findViewById(R.id.expandableListView);

            expandableListDetail = ExpandableListDataPump.getData();

            expandableListTitle = new ArrayList<>(expandableListDetail.keySet());

            expandableListAdapter = new CustomExpandableListAdapter(Engine.getContext(), expandableListTitle, expandableListDetail);

            expandableListView.setAdapter(expandableListAdapter);
        }

        return Rl_SiderRight;
    }

    /**
     * Called once from getUserData after the user is loaded. It builds the filter groups, binds
     * the slider inputs and installs every slider listener, which later read
     * Environment.FiltroPerLocali.
     */
    public void InitRightSlider()
    {
        expandableListView = findViewById(R.id.expandableListView);
        expandableListDetail = ExpandableListDataPump.getData();
        expandableListTitle = new ArrayList<>(expandableListDetail.keySet());

        expandableListAdapter = new CustomExpandableListAdapter(Engine.getContext(), expandableListTitle, expandableListDetail);

        expandableListView.setAdapter(expandableListAdapter);

        Citta = findViewById(R.id.editText4);
        DelFiltri = findViewById(R.id.textView67);
        Indirizzo = findViewById(R.id.editText3);
        Locale_2 = findViewById(R.id.editText5);
        Filtra = findViewById(R.id.filtra);
        ImageGeol = findViewById(R.id.imageView6);
        Card_Accepted = findViewById(R.id.card_ccepted);
        App_Accepted = findViewById(R.id.app_accepted);
        if (Environment.FiltroPerLocali!=null) {
            Citta.setText(Environment.FiltroPerLocali.getCitta());
            Locale_2.setText(Environment.FiltroPerLocali.getNameLocale());
        }

        // Clearing replaces the filter with a fresh FiltroLocaliBean, closes the slider and
        // empties the list of any registered fragment.
        DelFiltri.setOnClickListener(view -> {
            Environment.FiltroPerLocali =null;
            Environment.FiltroPerLocali = new FiltroLocaliBean();
            Rl_SiderRight.setVisibility(View.GONE);
            if(locali!=null)
            {
                locali.ClearList();
            }
        });

        Citta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the city also empties the address. The address watcher then clears the
                // stored address in turn.
                if(s.toString().isEmpty())
                {
                    Indirizzo.setText("");
                }
            }
        });
        Indirizzo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().isEmpty())
                {
                    if (Environment.FiltroPerLocali!=null) {
                        Environment.FiltroPerLocali.setIndirizzo("");
                    }
                }
            }
        });
        // The IME action geocodes "address city" into the filter's coordinates and stores the
        // field. Returning false leaves the key event to the default handling.
        Citta.setOnEditorActionListener((v, actionId, event) -> {
            SetLocationOfCityGPS(Indirizzo.getText().toString()+" "+Citta.getText().toString());

            Environment.FiltroPerLocali.setCitta(Citta.getText().toString());
            return false;
        });
        Indirizzo.setOnEditorActionListener((v, actionId, event) -> {

            SetLocationOfCityGPS(Indirizzo.getText().toString()+" "+Citta.getText().toString());
            Environment.FiltroPerLocali.setIndirizzo(Indirizzo.getText().toString());
            return false;
        });

        // A search needs a city or an address. City alone geocodes the city and address alone
        // geocodes the address. With both filled, no lookup runs here, so the coordinates from the
        // editor actions or earlier searches are used.
        Filtra.setOnClickListener(view -> {
            if (Citta.getText().toString().isEmpty()&&Indirizzo.getText().toString().isEmpty()) {
                Alert.PopUpComunicazioneAlert(ActivityMain.this, "Compilare i campi", "Per effettuare una ricerca è necessario compilare i campi città e/o indirizzo.\n" +
                        "\nCliccando sull'icone del GPS è possibile precompilare i campi con la propria posizione");

            } else {
                if (!Citta.getText().toString().equals("")){
                    if (Indirizzo.getText().toString().equals("")){
                        SetLocationOfCityGPS(Citta.getText().toString());
                    }
                }else {
                    if (Indirizzo.getText().toString().equals("")) {
                        Environment.FiltroPerLocali.setLongitudine(0);
                        Environment.FiltroPerLocali.setLatitudine(0);
                    }else{
                        SetLocationOfCityGPS(Indirizzo.getText().toString());
                    }
                }

                // The typed values are copied into the filter after geocoding, so
                // createStringToLocale sees text and coordinates together.
                Environment.FiltroPerLocali.setCitta(Citta.getText().toString());
                Environment.FiltroPerLocali.setIndirizzo(Indirizzo.getText().toString());
                Environment.FiltroPerLocali.setNameLocale(Locale_2.getText().toString());
                getListaLocali();
            }



        });
        ImageGeol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a known fragment location, the coordinates are stored and the fields filled
                // by reverse geocoding. Without one, the fragment is asked to start locating.
                if (locali.mlocation != null) {
                    Environment.FiltroPerLocali.setLongitudine(locali.mlocation.getLongitude());
                    Environment.FiltroPerLocali.setLatitudine(locali.mlocation.getLatitude());


                    SetNameOfCityGPS(locali.mlocation, Citta, Indirizzo);
                } else
                    locali.StartLocationFromSlider();
            }
        });
    }

    /**
     * The result list is emptied before the call. Success fills it, closes the slider, warns when
     * nothing matched, and refreshes the registered fragment or pushes a new Fragment_Locali on
     * the back stack.
     */
    public void getListaLocali() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + Environment.Token);
        Spinner.setVisibility(View.VISIBLE);
        Environment.structListLocali = new ArrayList<>();

        CallManager.getListaLocali(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONArray inputArray = new JSONArray(result);
                    for (int i = 0; i < inputArray.length(); i++) {
                        Environment.structListLocali.add(new Locale(inputArray.optJSONObject(i)));
                    }

                    Spinner.setVisibility(View.GONE);
                    Rl_SiderRight.setVisibility(View.GONE);
                    if(Environment.structListLocali.isEmpty())
                    {
                        Toast toast = Toast.makeText(Engine.getContext(), "La ricerca non ha prodotto nessun risultato", Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (locali != null)
                        locali.PopolaLista(true);
                    else {
                        locali = new Fragment_Locali();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frameContent, locali);
                        ft.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction go through even if the
                        // callback arrives after the activity state was saved.
                        ft.commitAllowingStateLoss();
                    }
                } catch (JSONException ex) {
                    onError(result);
                }

            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(ActivityMain.this,result);
            }
        }, Engine.getContext(), header, createStringToLocale()
        );
    }

    /**
     * Reverse-geocodes a single match in the device locale, putting its locality in the city field
     * and its first address line in the address field. An IOException only prints the trace and
     * leaves both fields unchanged.
     */
    public void SetNameOfCityGPS(Location location, EditText editTextCITTA, EditText indirizzo) {
        Geocoder geocoder = new Geocoder(Engine.getContext(), java.util.Locale.getDefault());

        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(), 1);

            if (addresses != null && addresses.size() > 0) {
                editTextCITTA.setText(addresses.get(0).getLocality());
                indirizzo.setText(addresses.get(0).getAddressLine(0));
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * The query is suffixed with ", Italia, IT" and the Italian locale is used: "abc" is looked up
     * as "abc, Italia, IT". If nothing is found, or an IOException occurs, the filter keeps its
     * previous coordinates.
     */
    public void SetLocationOfCityGPS(String indirizzo){
        Geocoder geocoder = new Geocoder(Engine.getContext(), java.util.Locale.ITALIAN);

        List<Address> addresses = null;
        indirizzo += ", Italia, IT";
        try {
            addresses = geocoder.getFromLocationName(indirizzo, 1);

            if (addresses != null && addresses.size() > 0) {
                Environment.FiltroPerLocali.setLatitudine(addresses.get(0).getLatitude());
                Environment.FiltroPerLocali.setLongitudine(addresses.get(0).getLongitude());
            }

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * New searches always ask for page "1"; CadHoc mode uses its own endpoint and parameters.
     */
    public String createStringToLocale() {
        String url;
        if (Environment.CadHocIsActive)
            url = createStrinToCadHoc("1");
        else
            url = createStrinToElettronico("1");

        return url;
    }

    /**
     * Coordinates equal to 0 are treated as absent: latitude 0 with longitude 9.19 sends only the
     * longitude. The venue name is URI-encoded and wrapped in "*" wildcards.
     */
    public String createStrinToElettronico(String page) {

        String url = Environment.API_Locali+ "?fields=uuid,id,name,rating,type,reviews_number" +
                ",location(latitude,longitude,address(street_address(street_no,street_name,street_line)" +
                ",post_code,city,province,country_name))&page="+page+"&per_page=10";

        if (Environment.FiltroPerLocali.getLatitudine() != 0)
            url += "&location.latitude=" + Environment.FiltroPerLocali.getLatitudine();
        if (Environment.FiltroPerLocali.getLongitudine() != 0)
            url += "&location.longitude=" + Environment.FiltroPerLocali.getLongitudine();
        if (!Environment.FiltroPerLocali.getNameLocale().equals(""))
            url += "&search_tags" +
                    "=*" + Uri.encode(Environment.FiltroPerLocali.getNameLocale()) + "*";

        if (!Environment.FiltroPerLocali.getMenu_according().equals("")) {

            // A menu list "a-b" splits into two parts and becomes "a*b*". "a-" splits into one
            // part and becomes "a", because the "-" is removed instead.
            String[] cat = Environment.FiltroPerLocali.getMenu_according().split("-");

            if (cat.length > 1)
                url += "&according_menu=" + Environment.FiltroPerLocali.getMenu_according().replace("-", "*")+ "*";
            else
                url += "&according_menu=" + Environment.FiltroPerLocali.getMenu_according().replace("-", "");
        }

        // Categories and types turn each "-" into "*" and add a trailing "*", so "1-2" becomes
        // "1*2*".
        if (!Environment.FiltroPerLocali.getCategories().equals(""))
            url += "&categories=" + Environment.FiltroPerLocali.getCategories().replace("-", "*") + "*";

        if (!Environment.FiltroPerLocali.getTipologie().equals(""))
            url += "&type=" + Environment.FiltroPerLocali.getTipologie().replace("-", "*") + "*";

        if (!Environment.FiltroPerLocali.getFiltro_servizi().equals(""))
            url += getFiltriServizi(Environment.FiltroPerLocali.getFiltro_servizi());

        if (!Environment.FiltroPerLocali.getFiltro_consegna().equals(""))
            url += getFiltriServizi(Environment.FiltroPerLocali.getFiltro_consegna());

        // Payment-mode parameters are sent only for electronic accounts; other accounts ignore
        // those filter flags.
        if (MethodAccount.AccountIsElettronico()) {
            if (Environment.FiltroPerLocali.isAppPayment())
                url += "&payment_mode.app=ENABLED";
            if (Environment.FiltroPerLocali.isCardPayment())
                url += "&payment_mode.card=ENABLED";
            if (Environment.FiltroPerLocali.isQrcodePayment())
                url += "&payment_mode.qrcode=ENABLED";
        }

        return url;
    }

    /**
     * The CadHoc search asks for accept_ch and accept_ech instead of ratings. The services filter
     * becomes categories with the same "-" to "*" rule, and the digital or paper flags add
     * accept_ech=1 or accept_ch=1.
     */
    public String createStrinToCadHoc(String page) {

        String url = Environment.API_LocaliCadHoc+ "?fields=uuid,id,name,type," +
                "location(latitude,longitude,address(street_address(street_no,street_name,street_line)" +
                ",post_code,city,province,country_name)),accept_ch,accept_ech" +
                "&page="+page+"&per_page=10";

        if (Environment.FiltroPerLocali.getLatitudine() != 0)
            url += "&location.latitude=" + Environment.FiltroPerLocali.getLatitudine();
        if (Environment.FiltroPerLocali.getLongitudine() != 0)
            url += "&location.longitude=" + Environment.FiltroPerLocali.getLongitudine();
        if (!Environment.FiltroPerLocali.getNameLocale().equals(""))
            url += "&search_tags=*" + Uri.encode(Environment.FiltroPerLocali.getNameLocale()) + "*";

        if (!Environment.FiltroPerLocali.getFiltro_servizi().equals("")){
            url += "&categories=" + Environment.FiltroPerLocali.getFiltro_servizi().replace("-", "*")+"*";
        }
        if (Environment.FiltroPerLocali.isCadHocDigitale()){
            url += "&accept_ech=1";
        }
        if (Environment.FiltroPerLocali.isCadHocCartaceo()){
            url += "&accept_ch=1";
        }

        return url;
    }

    /**
     * Each non-empty "-"-separated token becomes a flag parameter: "a--b" splits into "a", "" and
     * "b" and gives "&a=ENABLED&b=ENABLED". An empty input gives "".
     */
    public String getFiltriServizi(String stringservizi) {
        StringBuilder filtro= new StringBuilder();
        String[] temp = stringservizi.split("-");

        for (String temp1 : temp) {
            if (!temp1.equals("")) {
                filtro.append("&");
                filtro.append(temp1);
                filtro.append("=ENABLED");
            }
        }
        return filtro.toString();
    }

    /**
     * No Authorization header is sent. Items are kept only when status is "success", yet
     * Fragment_Online opens either way. An empty list makes the tab fetch again next time.
     */
    public void getPartnerList() {
        Spinner.setVisibility(View.VISIBLE);
        HashMap<String,String> header = new HashMap<>();
        Environment.structListPartner = new ArrayList<>();

        CallManager.getPartnerList(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject object = new JSONObject(result);

                    String status = object.optString("status");
                    if (status != null) if (status.equals("success")) {

                        JSONObject response = object.optJSONObject("response");
                        if (response != null) {

                            JSONArray prod = response.optJSONArray("items");
                            if (prod != null)
                                for (int i = 0; i < prod.length(); i++)
                                    Environment.structListPartner.add(new PromoBean(prod.optJSONObject(i)));
                        }
                    }

                        Spinner.setVisibility(View.GONE);

                        Engine.startFragment(ActivityMain.this, new Fragment_Online(), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(result);
                }
            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
            }
        }, Engine.getContext(), header, Environment.API_Partners);
    }

    /**
     * The body is read with Gson as a GiftCard list. The spinner stays visible while
     * getBuoniAccountCadHocG loads the balances and chooses the screen.
     */
    public void getPartnerListCadHoc() {
        Spinner.setVisibility(View.VISIBLE);
        Map<String,String> header = new HashMap<>();
        header.put("Authorization","Bearer "+ Environment.Token);
        Environment.structListPartnerCadHoc = new ArrayList<>();
        CallManager.getPartnerList(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                Type type = new TypeToken< ArrayList <GiftCard >>(){}.getType();

                Gson gson = new GsonBuilder().create();
                Environment.structListPartnerCadHoc =gson.fromJson(result ,type);

                getBuoniAccountCadHocG(false);

            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
            }
        }, Engine.getContext(), header, Environment.API_PartnerCadHoc);
    }
    /**
     * Same balance load as getBuoniAccountCadHoc, but on success it opens FragmentGiftList.
     * Without CadHoc vouchers a confirmation popup is shown first; Continue still opens the list
     * and Annulla does nothing.
     */
    public void getBuoniAccountCadHocG(boolean first){
        String url = Environment.API_Account+Environment.UUID+"/cadhoc_balance";
        Map<String,String> header = new HashMap<>();
        header.put("Authorization","Bearer "+ Environment.Token);
        CallManager.getSaldBuoni(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Environment.structListSaldoBuoni = new ArrayList<>();

                    JSONArray balance = new JSONArray(result);

                    for (int i = 0; i < balance.length(); i++) {
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(balance.optJSONObject(i)));
                    }

                    Environment.CadHocIsActive =true;
                    Engine.getPrefMan().saveBoolean("cadHocActive",true);

                    Spinner.setVisibility(View.GONE);

                    if (MethodAccount.haveBuoniCadHoc()) {
                        Engine.startFragment(ActivityMain.this, new FragmentGiftList(), null);
                    }else{
                        Alert.PopUpCallBack(ActivityMain.this,"Per potere acquistare le Giftcard devi avere dei buoni in Wallet", "Continua", "Annulla",
                                new VolleyCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Engine.startFragment(ActivityMain.this, new FragmentGiftList(), null);
                                    }

                                    @Override
                                    public void onError(String result) {

                                    }
                                });
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    onError(result);
                }
                catch (IllegalStateException ex)
                {
                    startAccount();
                    ex.printStackTrace();
                }
                catch (ClassCastException | IndexOutOfBoundsException ex) {

                    startAccount();

                }

            }

            // Errors follow the account-screen routing of getBuoniAccountCadHoc. With first false,
            // an attached Fragment_Account is re-initialised.
            @Override
            public void onError(String result) {

                Environment.structListSaldoBuoni = new ArrayList<>();
                Spinner.setVisibility(View.GONE);

                if(first)
                {
                    startAccount();
                }
                else
                {

                    try {
                        Fragment frag = getSupportFragmentManager().getFragments().get(0);
                        if (frag != null && (frag instanceof Fragment_Account)) {
                            ((Fragment_Account) frag).init();
                        }
                    } catch (ClassCastException | IndexOutOfBoundsException ex) {
                        startAccount();
                    }
                }
            }
        },Engine.getContext(),header,url);
    }

    /**
     * The account UUID and the scanned text travel as request headers. meal_type is added only
     * when the account allows meal choice and a menu with a non-empty code is selected. The reply
     * opens the payment result screen, with showPin taken from its payment permission.
     */
    public void CheckPayQrCode(String QrCode) {
        Map<String, String> header = new HashMap<>();
        Spinner.setVisibility(View.VISIBLE);
        header.put("user_account.uuid", Environment.AccountPredefinito.getUUID());
        header.put("pos.qrcode", QrCode);

        if(Environment.structMealMenuSelected!=null && Environment.AccountPredefinito.getMealChioce() && !Environment.structMealMenuSelected.getCodiceMenu().equals(""))
        {
            header.put("meal_type",Environment.structMealMenuSelected.getCodiceMenu());

        }

        CallManager.checkQrcodePay(this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    Qrcode_Result item = new Qrcode_Result(object);
                    Spinner.setVisibility(View.GONE);

                    Intent intent =  new Intent(ActivityMain.this, act_ResultScannedPagaQrCode.class);
                    intent.putExtra("Scanned", item);
                    intent.putExtra("showPin",item.getPayment_Allowed().isPaymentAllowed());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);

                }catch (JSONException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(String result) {
                Spinner.setVisibility(View.GONE);
                Alert.PopUP_Errore(ActivityMain.this,result);
            }
        },Engine.getContext(),header,Environment.API_PayQrCONLINE);
    }

    //SETTER GETTER
    public static void setRequestCode(int code) {
        // Static, so a value set by any screen stays in effect for every later permission,
        // activity-result and logout decision until it is overwritten.
        REQUEST_CODE = code;
    }


    /**
     * Logs a SELECT_CONTENT event whose parameters carry the screen class and screen name.
     */
    public void StartFirebaseLog(String Class, String Name) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, Class);
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, Name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * WRITE_SETTINGS is requested with code 100, which onRequestPermissionsResult does not handle.
     * The window brightness is set whatever the answer: 1 gives full brightness, 0 the minimum,
     * and a negative value falls back to the user's setting.
     */
    public void addBrithness(int i){
        if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            //request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, 100);
        }
        Window mywindow = this.getWindow();
        WindowManager.LayoutParams lp = mywindow.getAttributes();
        lp.screenBrightness = i;
        mywindow.setAttributes(lp);
    }

    /**
     * Falls back to the shared instance when onCreate returned before assigning the field.
     */
    public FirebaseAnalytics getmFirebaseAnalytics(){
        if(mFirebaseAnalytics != null){
            return mFirebaseAnalytics;
        }
        return FirebaseAnalytics.getInstance(this);
    }

    public static Uri getImageUri() {
        return ImageUri;
    }

    public static void setImageUri(Uri imageUri) {
        ImageUri = imageUri;
    }

    public AuthStateManager getmStateManager() {
        return mStateManager;
    }

    public Configuration getmConfiguration() {
        return mConfiguration;
    }

    /**
     * Back presses are handled in priority order: welfare web navigation, a visible spinner
     * (ignored), the filter bar, the slider, then the fragment back stack with double-press exit.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = null;
        List<Fragment> fragments = null;

        try {
            fragments = getSupportFragmentManager().getFragments();
        }catch (NullPointerException ex){

        }

        if(fragments!= null && !fragments.isEmpty()) {
            fragment = getSupportFragmentManager().getFragments().get(0);
        }

        if(fragment!= null)
        {
            Fragment_Account account = null;
            if(!getSupportFragmentManager().getFragments().isEmpty() && (fragment instanceof Fragment_Account))
            {
                account = (Fragment_Account) fragment;
            }


            // While the welfare web view is shown, back navigates inside it unless it already
            // shows Pref_WelfareLink. Either way the press is consumed.
            if(account!= null && account.getWebview_welfare().getVisibility()==View.VISIBLE)
            {
                if(account.getWebview_welfare().getUrl()!=null) {

                    try {
                        if (!account.getWebview_welfare().getUrl().equals(Environment.Pref_WelfareLink))
                            account.getWebview_welfare().goBack();
                    }catch (NullPointerException nullex){

                    }
                    return;

                }
            }


            if(getSpinner().getVisibility()==View.VISIBLE)
                return;

            // Filtri is set only by the methods that also set Menu, so Menu is bound here too.
            // Hiding the filter bar does not consume the press.
            if(Filtri != null) {
                if (rl_filtra.getVisibility() == View.VISIBLE) {
                    rl_filtra.setVisibility(View.GONE);
                    Menu.setVisibility(View.GONE);
                }

            }


            if (Rl_SiderRight.getVisibility() == View.VISIBLE) {
                Rl_SiderRight.setVisibility(View.GONE);
            } else {
                // A second press within the reset window sends the task home. The stack checks
                // below still run, so with one entry the toast appears again and the flag is
                // re-armed.
                if (doubleBackToExitPressedOnce) {


                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);

                }
                // With two or more entries the top one is popped and the bar shown. With exactly
                // one, the first press only warns and arms the flag; with none, the app goes home.
                if (getSupportFragmentManager().getBackStackEntryCount() >= 2){
                    showNavigationBar(true);
                    getSupportFragmentManager().popBackStack();
                } else if (getSupportFragmentManager().getBackStackEntryCount()>= 1) {
                    Toast.makeText(Engine.getContext(), "Premere una seconda volta per uscire", Toast.LENGTH_LONG).show();
                    doubleBackToExitPressedOnce = true;
                } else {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                }
                // Every handled press schedules a reset of the double-back flag 7000 ms later.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 7000);
            }
        }else {
            // With no attached fragment, back goes straight to the home screen.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

}
