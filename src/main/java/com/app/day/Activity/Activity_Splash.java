/*
 * Acts as the app's splash screen. It restores saved credentials, checks the installed version
 * against a server list, checks or refreshes the OpenID access token, and then preloads the user
 * profile, catalogs, accounts and balances before opening the next screen. Control runs as a chain
 * of asynchronous CallManager callbacks: onCreate, Decript, checkRootDevice, StartApplication,
 * CheckDati, startApplication, then either checkOnJwtToken or the token refresh, then getUserData,
 * getAccountList and a balance call. Results are stored in static Environment fields and in
 * preferences, which later screens read. Leaving the splash happens through endSplash or
 * endSplashTokenScaduto, each of which finishes this activity once its exit animation ends.
 */
package com.app.day.Activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.KeyCloak.AuthStateManager;
import com.app.day.Activity.KeyCloak.Configuration;
import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Beans.PromoBean;
import com.app.day.Beans.Utente;
import com.app.day.Beans.Voucher_Brand;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.R;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no data of its own beyond the auth objects, the views and the first-run flag. Each step of
 * the startup chain starts the next one from inside a network callback, so the methods below must
 * run in the order the callbacks impose.
 */
public class Activity_Splash extends AppCompatActivity {

    /**
     * Gives access to the persisted AppAuth AuthState. The refresh, sign-out and logout paths all
     * read the current state through it.
     */
    private AuthStateManager mStateManager;
    private AuthorizationService mAuthService;
    /**
     * Filled in Decript from the stored first-start preference. startApplication reads it later to
     * choose between the tutorial and the login screen when no token is stored.
     */
    private boolean IsFirtRun;
    /**
     * Reused by both exit methods. It ends up holding the second animation loaded, which is the
     * one that carries the navigation listener.
     */
    private Animation animation;
    private ImageView imageView11;
    private int DAYUNIT_PERMISSIONS_REQUEST_STORAGE = 1;

    private FirebaseAnalytics mFirebaseAnalytics;

    private ProgressBar progressBar;
    /**
     * Supplies the connection builder for the AuthorizationService and the client id that is sent
     * on Keycloak logout.
     */
    Configuration config;

    public static Class intentClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the CadHoc mode saved by the last balance call. getAccountList reads it to pick
        // the default account before any balance is fetched on this run.
        Environment.CadHocIsActive = Engine.getPrefMan().getBoolean("cadHocActive",false);

        setContentView(R.layout.layout_splash);

        imageView11 = findViewById(R.id.logo);
        progressBar = findViewById(R.id.progressBar2);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The Conceal entity is created once here and stored statically. Decript later sets up the
        // crypto object that goes with it.
        Environment.entity = Entity.create("DayUnitaria");

        String name = Engine.getPrefMan().getString("ANDROID_ID", null);

        name = Engine.getUUIDDevice();

        // The state manager and configuration must exist before Decript runs, because the token
        // refresh and sign-out paths started from that chain read them.
        mStateManager = AuthStateManager.getInstance(this);
        config = Configuration.getInstance(this);
        // Builds the service that performTokenRequest uses. Its connection builder comes from the
        // configuration, so token HTTP calls go through whatever builder the configuration
        // provides.
        mAuthService = new AuthorizationService(
                this,
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(config.getConnectionBuilder())
                        .build());

        // Starts the whole startup chain. Nothing after onCreate triggers navigation except the
        // callbacks that this call sets off.
        Decript();
    }

    public void checkRootDevice()
    {
        // Forwards straight to StartApplication (capital S), which runs the version check. The
        // lowercase startApplication runs only after that check.
        StartApplication();
    }

    /**
     * Reports true at once on a build that isEmulator recognises, and otherwise falls back to the
     * library scan in searchForMagisk.
     */
    private boolean isRooted() {
        if (isEmulator()) return true;
        return searchForMagisk();
    }

    public void Decript()
    {
        // Creates a Conceal crypto object with a 256-bit key kept in shared preferences and stores
        // it in Environment.crypto. This happens before any stored value below is read or
        // converted.
        SharedPrefsBackedKeyChain keyChain =
                new SharedPrefsBackedKeyChain(Engine.getContext(), CryptoConfig.KEY_256);

            Environment.crypto =
                AndroidConceal.get().createDefaultCrypto(keyChain);

        // The refresh token is decrypted unconditionally, even on first run. The access token,
        // UUID and email are read raw and converted in the branch below.
        Environment.RefreshToken = Engine.DecryptValue(Engine.getPrefMan().getString(Environment.Pref_REFRESH_Token, null));
        Environment.Token = Engine.getPrefMan().getString(Environment.Pref_Token, null);
        // UUID and email default to an empty string, while the token defaults to null. That is why
        // the token alone can stay null and send startApplication down the no-token path.
        Environment.UUID = Engine.getPrefMan().getString(Environment.Pref_UUid,"");
        Environment.Email = Engine.getPrefMan().getString(Environment.Pref_EMAIL,"");

        IsFirtRun = Engine.getPrefMan().getBoolean(Environment.PREF_FIRSTSTART, true);
        // The first-run flag defaults to true. On first run the stored values are taken as plain
        // text and saved back encrypted; on later runs they are decrypted. The flag is cleared
        // once a stored token is encrypted, or in startApplication on the path with no token.
        if (IsFirtRun)
        {
            // On first run a non-null token is encrypted and written back, and the first-start
            // flag is cleared here. The UUID and email are re-saved encrypted without touching the
            // flag.
            if (Environment.Token != null)
            {
                String token = Engine.EncryptValue( Environment.Token);
                Engine.getPrefMan().saveString(Environment.Pref_Token,token);
                Engine.getPrefMan().saveBoolean(Environment.PREF_FIRSTSTART, false);
            }
            if(Environment.UUID != null)
            {
                String UUID = Engine.EncryptValue( Environment.UUID);
                Engine.getPrefMan().saveString(Environment.Pref_UUid,UUID);
            }
            if (Environment.Email != null)
            {
                String Email = Engine.EncryptValue( Environment.Email);
                Engine.getPrefMan().saveString(Environment.Pref_EMAIL,Email);
            }
        }
        else
        {
            // Each value is decrypted only when it is non-empty. If decryption throws
            // IllegalArgumentException, the raw stored string is reloaded and used as it is, so
            // values saved before encryption still load.
            if (Environment.Token != null && !Environment.Token.isEmpty()) {
                try {
                    Environment.Token = Engine.DecryptValue(Environment.Token);
                } catch (IllegalArgumentException e)
                {
                    Environment.Token =  Engine.getPrefMan().getString(Environment.Pref_Token, null);
                }
            }
            if (Environment.UUID != null && !Environment.UUID.isEmpty()) {
                try {
                    Environment.UUID = Engine.DecryptValue(Environment.UUID);
                    // A decryption that yields an empty string is treated like a failure, and the
                    // stored raw value is used instead. The email branch below follows the same
                    // rule.
                    if (Environment.UUID.isEmpty())
                        Environment.UUID = Engine.getPrefMan().getString(Environment.Pref_UUid,"");
                } catch (IllegalArgumentException e)
                {
                    Environment.UUID = Engine.getPrefMan().getString(Environment.Pref_UUid,"");
                }
            }
            if (Environment.Email != null && !Environment.Email.isEmpty()) {
                try {
                    Environment.Email = Engine.DecryptValue(Environment.Email);
                if (Environment.Email.isEmpty())
                    Environment.Email = Engine.getPrefMan().getString(Environment.Pref_EMAIL,"");
                } catch (IllegalArgumentException e)
                {
                    Environment.Email = Engine.getPrefMan().getString(Environment.Pref_EMAIL,"");
                }
            }

            // Same fallback for the token: if decryption produced an empty string, the stored raw
            // token is reloaded so startApplication does not see an empty token.
            if (Environment.Token != null && Environment.Token.isEmpty()) {
            Environment.Token = Engine.getPrefMan().getString(Environment.Pref_Token, null);
            }
        }
            // Called only after the credentials are in Environment, because the version check
            // chain goes on to use Environment.Token.
            checkRootDevice();

    }

    /**
     * Walks every package the package manager returns and builds a path to a file named libstub.so
     * inside each app's native library directory. It returns true at the first hit and false if
     * none is found.
     */
    public boolean searchForMagisk() {

        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int n = 0; n < packages.size(); n++) {
            PackageInfo packageInfo = packages.get(n);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            String native_lib_dir = appInfo.nativeLibraryDir;

            Log.i("Magisk Detection", "Checking App: " + native_lib_dir);

            final File stubLibFile = new File(native_lib_dir + "/libstub.so");
            if (stubLibFile.exists()) {
                return true;
            }
        }
        return false;
    }

    // Things only fake devices emulate
    public static boolean isEmulator() {
        // Combines fingerprint, model, manufacturer, brand, device and product checks with OR.
        // Note that Java's && binds tighter, so the brand and device pair must both start with
        // "generic" to match. For example, a model string containing "sdk_gphone" also contains
        // "sdk" and so matches.
        boolean check = android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.MODEL.contains("sdk") || Build.MODEL.contains("sdk_gphone")
                || "google_sdk".equals(Build.PRODUCT);
        return check;
    }

    /**
     * Entry point of the version check. Whatever the outcome, the rest of startup goes through
     * CheckDati's callbacks.
     */
    public void StartApplication() {
        CheckDati();
    }

    //region Metodi per Controllo Versione Applicazioni
    public void startApplication() {
        // The promo request is sent before the token branch, so Environment.structListPromo is
        // refilled on every path, including the tutorial and login exits. The request does not
        // wait for the token check.
        getPromo();
        if (Environment.Token != null) {
            checkOnJwtToken();
        }
        else {
            if (IsFirtRun) {
                // With no token stored, the first-run flag is cleared here, so the tutorial is
                // shown only when no token is stored.
                Engine.getPrefMan().saveBoolean(Environment.PREF_FIRSTSTART, false);
                endSplash(Activity_Tutorial.class);
            } else
                endSplash(Activity_Login.class);
        }


    }

    /**
     * Re-saves the in-memory token encrypted on every launch. This keeps the stored form encrypted
     * even when Decript fell back to a raw value.
     */
    public void checkOnJwtToken() {
        Engine.getPrefMan().saveString(Environment.Pref_Token,Engine.EncryptValue(Environment.Token));
        String token = Engine.decoded(Environment.Token);
        if (token != null) {
            // Appending "000" to the seconds timestamp from the JWT turns it into milliseconds.
            // For example, "120" becomes 120000, which is the form the comparison with
            // System.currentTimeMillis needs.
            Long expired = Long.parseLong(Engine.getTimeStampExpiredFromJWT(token) + "000");
            if (expired == null) {
                Log.d("TokenActivity", "Activity_Splash " + getResources().getString(R.string.no_access_token_expiry));
            } else {
                if (expired < System.currentTimeMillis()) {
                    Log.d("TokenActivity", "Activity_Splash " + getResources().getString(R.string.access_token_expired));
                } else {
                    Log.d("TokenActivity", "Activity_Splash " + String.format(
                            getResources().getString(R.string.access_token_expires_at),
                            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss ZZ")
                                    .print(expired)));
                }
            }
            // When no refresh is needed, the user id, email, security and sms claims are read
            // straight from the decoded token and cached. Otherwise the refresh path rebuilds them
            // from the new token in handleAccessTokenResponse.
            if (!Engine.isNeedToRefresh(Long.parseLong(Engine.getTimeStampExpiredFromJWT(token) + "000"))) {
                Environment.UUID = Engine.getSubFromJWT(token);
                Environment.Email = Engine.getemailFromJWT(token);
                Environment.Security = Engine.getSecurityFromJWT(token);
                Environment.Sms = Engine.getSmsFromJWT(token);
                Engine.getPrefMan().saveString(Environment.Pref_UUid,Engine.EncryptValue(Environment.UUID));
                Engine.getPrefMan().saveString(Environment.Pref_EMAIL,Engine.EncryptValue(Environment.Email));
                // getUserData builds its URL from Environment.UUID, so it is called only when the
                // token yielded a subject claim.
                if (Environment.UUID != null)
                    getUserData("");
            } else {
                refreshAccessToken();
            }
        }
        else
        {
            // A token that cannot be decoded leads to a Keycloak sign-out attempt and the login
            // screen, opened without the autologin flag.
            signOut();
            endSplash(Activity_Login.class);
        }
    }
    private void refreshAccessToken() {
        try {
            // AppAuth's createTokenRefreshRequest throws IllegalStateException when the current
            // state has no refresh token. That case is sent to the login screen with autologin set
            // to true.
            performTokenRequest(mStateManager.getCurrent().createTokenRefreshRequest(), this::handleAccessTokenResponse);
        }
        catch (IllegalStateException e)
        {
          e.printStackTrace();
          signOut();
            endSplashTokenScaduto(Activity_Login.class);
        }

    }
    /**
     * Requires the client authentication from the current AuthState. If the method is unsupported,
     * the code returns without a request and the callback never runs, so the splash stays on
     * screen.
     */
    @MainThread
    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = mStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            return;
        }
        mAuthService.performTokenRequest(
                request,
                 clientAuthentication,
                callback);
    }

    @MainThread
    private void handleAccessTokenResponse(@Nullable TokenResponse tokenResponse,
                                           @Nullable AuthorizationException authException) {
        // The state manager is updated first, so that getCurrent below returns the tokens from
        // this response. On an error response, Environment.Token is still overwritten with
        // whatever the updated state holds.
        mStateManager.updateAfterTokenResponse(tokenResponse, authException);
        Environment.Token= mStateManager.getCurrent().getAccessToken();
        if (authException == null) {
            // The refresh token in memory is replaced only when the response carries one. The
            // value saved on the next line is therefore either the new one or the one already
            // held.
            if (mStateManager.getCurrent().getRefreshToken()!= null)
                Environment.RefreshToken = mStateManager.getCurrent().getRefreshToken();
            Engine.getPrefMan().saveString(Environment.Pref_Token,Engine.EncryptValue(Environment.Token));
            Engine.getPrefMan().saveString(Environment.Pref_REFRESH_Token,Engine.EncryptValue(Environment.RefreshToken));
            // The claims are read again from the fresh token, exactly as in checkOnJwtToken. The
            // next step, getUserData, then uses the refreshed UUID in its URL.
            String token = Engine.decoded(Environment.Token);
            Environment.UUID = Engine.getSubFromJWT(token);
            Environment.Email = Engine.getemailFromJWT(token);
            Environment.Security = Engine.getSecurityFromJWT(token);
            Environment.Sms = Engine.getSmsFromJWT(token);
            if (Environment.UUID != null)
                getUserData("");
        } else {
            signOut();
            endSplashTokenScaduto(Activity_Login.class);
        }
    }
    /**
     * Does nothing when the AuthState has no refresh token. In that case the stored tokens are not
     * cleared here.
     */
    public void signOut() {
        AuthState currentState = mStateManager.getCurrent();
        if (currentState.getRefreshToken() != null) {
            logoutFromKeyCloack(false, this,config.getClientId(),currentState.getRefreshToken());
        }
    }

    /**
     * Sends client_id and refresh_token as request parameters to the Keycloak logout endpoint. The
     * ready flag and the passed activity do not change which parameters are sent.
     */
    public void logoutFromKeyCloack(final boolean ready, final Activity context, String client_id, String refresh_token) {
        Map<String,String> params = new HashMap<>();
        params.put("client_id",client_id);
        params. put("refresh_token",refresh_token);
        // Only a successful logout clears the in-memory and stored tokens. An error response is
        // ignored, and whatever was saved stays in preferences.
        CallManager.LogOut(context, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                Environment.Token = null;
                Environment.RefreshToken = null;
                Engine.getPrefMan().saveString(Environment.Pref_Token,null);
                Engine.getPrefMan().saveString(Environment.Pref_REFRESH_Token,null);
            }

            @Override
            public void onError(String result) {

            }
        },Engine.getContext(),params,Environment.API_LogoutKeyCloak);
    }

    /**
     * Replaces the AuthState with a new one that keeps the authorization service configuration
     * and, if present, the last registration response. Tokens from the old state are not carried
     * over.
     */
    public void logout() {
        AuthState currentState = mStateManager.getCurrent();

        AuthState clearedState =
                new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        mStateManager.replace(clearedState);
    }

    /**
     * Plays the exit animations on the logo and on the progress bar. The listener is set on the
     * progress bar's animation only, so navigation waits for that animation to finish.
     */
    private void endSplash(final Class IntentClass) {

        animation = AnimationUtils.loadAnimation(this, R.anim.logo_animation_back);
        imageView11.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(this, R.anim.app_name_animation_back);
        progressBar.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The target screen receives "splash" set to "YES" and "autologin" set to false.
                // The splash activity is finished so that Back does not return to it.
                Intent intent = new Intent(getApplicationContext(), IntentClass);
                intent.putExtra("splash", "YES");
                intent.putExtra("autologin", false);
                startActivity(intent);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Same exit animation as endSplash. It is used when the token is expired, failed to refresh,
     * or user data could not be loaded.
     */
    private void endSplashTokenScaduto(final Class IntentClass) {

        animation = AnimationUtils.loadAnimation(this, R.anim.logo_animation_back);
        imageView11.startAnimation(animation);

        animation = AnimationUtils.loadAnimation(this, R.anim.app_name_animation_back);
        progressBar.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent(getApplicationContext(), IntentClass);
                // Unlike endSplash, this sends "autologin" set to true and no "splash" extra, so
                // the target screen can tell this exit apart from a normal one.
                intent.putExtra("autologin", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Fetches the server's version list with no headers and continues to startApplication on every
     * outcome except a mandatory update. That outcome leaves a dialog up and never calls
     * startApplication.
     */
    public void CheckDati() {
        HashMap<String, String> params = new HashMap<>();

        CallManager.getInfoUtente(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                JSONArray list;

                try {
                    list = new JSONArray(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    list = null;
                }

                if (list != null) {
                    AppBean app = null;

                    for (int i = 0; i < list.length(); i++) {
                        // Picks the entry whose "android" object has the same packageName as this
                        // app. If several entries match, the last one wins, both for the
                        // registration link and for the AppBean.
                        if (list.optJSONObject(i).optJSONObject("android") != null && list.optJSONObject(i).optJSONObject("android").optString("packageName").equals(getApplicationContext().getPackageName())) {
                            Environment.LinkPerRegistrazione = list.optJSONObject(i).optString("urlRegistrazioneAndroid");
                            app = new AppBean(list.optJSONObject(i).optJSONObject("android"));
                        }
                    }

                    if (app != null) {
                        int versioneServer;
                        // Both version codes are parsed as integers, and an empty string counts as
                        // 0. For example, a server value of "42" against an installed "41" gives
                        // 42 > 41 and enters the update branch.
                        if (!app.getVersionCode().isEmpty())
                            versioneServer = Integer.parseInt(app.getVersionCode());
                        else
                            versioneServer = 0;

                        int VersioneAppInstalalta;
                        if (!Engine.getVersionCode().isEmpty())
                            VersioneAppInstalalta = Integer.parseInt(Engine.getVersionCode());
                        else
                            VersioneAppInstalalta = 0;

                        if (versioneServer > VersioneAppInstalalta) {
                            // A mandatory update shows a dialog whose only button opens the store
                            // page. Startup stops here because startApplication is not called.
                            if (app.isObbligatorio()) {
                                new MaterialDialog.Builder(Activity_Splash.this)
                                        .title("Aggiornamento Richiesto")
                                        .content("Attenzione è disponibile un aggiornamento.")
                                        .positiveText("Aggiorna")
                                        .onPositive((dialog, which) -> {
                                            final String appPackageName = getApplicationContext().getPackageName();
                                            try {
                                                // The market scheme is tried first. If no activity
                                                // handles it and ActivityNotFoundException is
                                                // thrown, the Play Store web page for the same
                                                // package is opened instead.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        })
                                        .positiveColor(getResources().getColor(R.color.color_arancio))
                                        .show();
                            } else {
                                // An optional update, an up-to-date install, no matching entry, an
                                // unparsable list and a failed request all continue normal startup
                                // the same way.
                                startApplication();
                            }
                        } else {
                            startApplication();
                        }
                    } else {
                        startApplication();
                    }
                } else {
                    startApplication();
                }
            }

            @Override
            public void onError(String result) {
                startApplication();
            }
        }, Engine.getContext(), params, Environment.VersionListUrl);
    }

    /**
     * Holds the fields read from one entry's "android" object. optString gives an empty string for
     * a missing key, which the version comparison above treats as 0.
     */
    class AppBean {
        private String packageName;
        private String versionCode;
        private boolean obbligatorio;

        /**
         * obbligatorio uses optBoolean, so it is false when the key is absent, and the update is
         * then treated as optional.
         */
        public AppBean(JSONObject object) {
            packageName = object.optString("packageName");
            versionCode = object.optString("versionCode");
            obbligatorio = object.optBoolean("obbligatorio");
        }

        public String getPackageName() {
            return packageName;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public boolean isObbligatorio() {
            return obbligatorio;
        }
    }

    //endregion

    //region Metodi Splash Screen

    public void getUserData(String messaggio) {

        // Prendo dati Utente via web-service
        Map<String, String> mHeaders = new HashMap<String, String>();
        // The user data call needs the bearer token and the UUID cached by the token step. The
        // endpoint is built as API_Account plus the UUID plus "/user_data".
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getInfoUtente(this, new BaseActivity.VolleyCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    final JSONObject jsonResp = new JSONObject(result);
                    // The parsed user becomes Environment.UtenteLoggato before any later request
                    // is sent, so the catalog and account steps can rely on it being set.
                    Environment.UtenteLoggato = new Utente(jsonResp);

                    // The catalog loaders are sent without waiting for one another. Only
                    // getAccountList leads on to the next step, the balance call and then
                    // navigation to the main screen.
                    getVoucherBrands();
                    getListaTipologieLocali();
                    getListaTipologieLocaliCadHoc();
                    getListaPausaSana();
                    getListaServizi();

                    getAccountList();

                } catch (JSONException ex) {
                    // A body that is not a JSON object is handled like a failed request.
                    onError(result);
                }
            }

            @Override
            public void onError(String result) {
                Log.d("Error", result);
                // Signs out and clears the in-memory token, refresh token, UUID and email. It then
                // leaves through the expired-token exit, so the login screen gets autologin set to
                // true.
                signOut();
                Environment.Token = null;
                Environment.RefreshToken = null;
                Environment.UUID = null;
                Environment.Email = null;
                endSplashTokenScaduto(Activity_Login.class);
            }

        }, Engine.getContext(), mHeaders, Environment.API_Account + Environment.UUID + "/user_data");

    }

    /**
     * Sends the partner list request first, then the voucher brand request. Both are in flight at
     * the same time.
     */
    public void getVoucherBrands() {
        getPartnerList();
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        final ArrayList<Voucher_Brand> brands = new ArrayList<>();
        // The list is published to Environment before the request completes. Readers see it empty
        // until the callback fills it, and it stays empty if parsing fails.
        Environment.structListVoucherBrand = brands;

        CallManager.getVoucherBrands(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        brands.add(new Voucher_Brand(array.optJSONObject(i)));
                    }

                    try {
                        // After parsing, the brands are also written to the cache under
                        // "ElencoVoucher". A failure to write is only logged, and the in-memory
                        // list is kept.
                        Engine.getCacheManager().saveCachedObject("ElencoVoucher",brands);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {
                // The error text is compared in lower case, so any casing of "invalid token"
                // clears the tokens in memory and in preferences and goes to the login screen.
                // Other errors are ignored.
                if (result.toLowerCase().equals("invalid token")) {
                    Environment.Token = null;
                    Environment.RefreshToken = null;
                    Engine.getPrefMan().saveString(Environment.Pref_Token,null);
                    Engine.getPrefMan().saveString(Environment.Pref_REFRESH_Token,null);
                    endSplash(Activity_Login.class);
                }
            }
        }, Engine.getContext(), mHeaders, Environment.API_voucher);
    }

    /**
     * Items are added only when the response's "status" is exactly "success" and a
     * "response.items" array is present. Any other reply leaves the new list empty.
     */
    public void getPartnerList() {
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListPartner = new ArrayList<>();

        CallManager.getPartnerList(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject o = new JSONObject(result);

                    String status = o.optString("status");

                    if (status != null && status.equals("success")) {
                        JSONObject res = o.optJSONObject("response");
                        if (res != null) {
                            JSONArray array = res.optJSONArray("items");

                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    PromoBean p = new PromoBean(array.optJSONObject(i));
                                    Environment.structListPartner.add(p);
                                }
                            }
                        }
                    }
                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), mHeaders, Environment.API_Partners);
    }

    /**
     * Drives the last stage of startup. It fills the account list, picks
     * Environment.AccountPredefinito, and then either opens the voucher management screen or
     * fetches balances.
     */
    public void getAccountList() {
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListAccount_Assoc = new ArrayList<>();
        CallManager.getAccountList(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    // The default account is cleared before the loop so that an account from an
                    // earlier run is never kept.
                    Environment.AccountPredefinito = null;

                    for (int i = 0; i < array.length(); i++) {
                        // Accounts whose account_type is "W" are skipped entirely. They are
                        // neither listed nor considered as the default.
                        if (!array.optJSONObject(i).optString("account_type").equals("W")) {
                            Item_Account account = new Item_Account(array.optJSONObject(i));

                            Environment.structListAccount_Assoc.add(account);

                            // In CadHoc mode the last account of type "H" becomes the default;
                            // otherwise the last active account does. For example, with two active
                            // accounts A and B in that order, B is chosen.
                            if (Environment.CadHocIsActive) {
                                if (account.getTypeAccount().equals("H"))
                                    Environment.AccountPredefinito = account;
                            } else {
                                if (account.isAccountAttivo())
                                    Environment.AccountPredefinito = account;
                            }
                        }
                    }

                    // Called after the loop, once the account list is complete.
                    Engine.PW_setTagAccount();

                    // With no usable account, a first-activation analytics event is logged and the
                    // user is sent to the voucher management screen instead of the main screen.
                    if (Environment.structListAccount_Assoc.isEmpty()) {
                        Bundle bundle = new Bundle();
                        mFirebaseAnalytics.logEvent(Environment.Fire_Event_FirstActivation, bundle);

                        endSplash(Activity_GestioniBuoni.class);
                    } else {
                        // If the loop found no matching account, the first account in the list is
                        // used as the default.
                        if (Environment.AccountPredefinito == null) {
                            Environment.AccountPredefinito = Environment.structListAccount_Assoc.get(0);
                        }

                        // Chooses the balance endpoint from the default account that was just
                        // picked. Each balance call then saves the CadHoc flag that the next
                        // launch reads in onCreate.
                        if (MethodAccount.AccountIsCadHoc())
                            getBuoniAccountCadHoc();
                        else
                            getBuoniAccount();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    onError(result);
                }
            }

            @Override
            public void onError(String result) {
                // A failed account request only shows an error popup. No navigation follows, so
                // the splash stays on screen.
                Alert.PopUP_Errore(Activity_Splash.this, result);
            }
        }, Engine.getContext(), mHeaders, Environment.API_Account + Environment.UUID + "/account_list");
    }

    /**
     * All of the catalog loaders below follow the same pattern. Each replaces its Environment list
     * with an empty one, requests up to 150 items where a per_page value is given, and appends one
     * FiltriLocali per array element, keeping the list empty on a parse error.
     */
    public void getListaTipologieLocaliCadHoc() {
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListTypeLocaliCadHoc = new ArrayList<>();
        CallManager.getTypeLocali(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        Environment.structListTypeLocaliCadHoc.add(new FiltriLocali(array.optJSONObject(i)));
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), mHeaders, Environment.API_TypeLocaCadHoc + "?per_page=150");
    }

    public void getListaTipologieLocali() {
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListTypeLocali = new ArrayList<>();
        CallManager.getTypeLocali(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        Environment.structListTypeLocali.add(new FiltriLocali(array.optJSONObject(i)));
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), mHeaders, Environment.API_TypeLoca + "?per_page=150");
    }

    /**
     * Unlike the other loaders, this request carries no Authorization header. It reads
     * "response.items" without checking a status field, so it also runs on the no-token path.
     */
    public void getPromo() {
        HashMap<String, String> mHeaders = new HashMap<String, String>();

        Environment.structListPromo = new ArrayList<>();

        CallManager.getPromo(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject o = new JSONObject(result);

                    JSONObject res = o.optJSONObject("response");
                    if (res != null) {
                        JSONArray array = res.optJSONArray("items");

                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                PromoBean p = new PromoBean(array.optJSONObject(i));
                                Environment.structListPromo.add(p);
                            }
                        }
                    }
                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), mHeaders, Environment.API_PROMO);

    }

    /**
     * Fills the Pausa Sana list from its own endpoint. The request goes out alongside the other
     * catalog loaders.
     */
    public void getListaPausaSana() {
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListPausaSana = new ArrayList<>();
        CallManager.getTypeLocali(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        Environment.structListPausaSana.add(new FiltriLocali(array.optJSONObject(i)));
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), mHeaders, Environment.API_PausaSana + "?per_page=150");

    }

    /**
     * Starts a nested chain: this method calls getListaTipoCucina, which calls
     * getListaPiattiPausaSana, which calls getListaMenuConcordati. All four requests are therefore
     * sent, the innermost first.
     */
    public void getListaServizi() {
        getListaTipoCucina();
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListServizi = new ArrayList<>();
        Environment.structListServiziConsegna = new ArrayList<>();
        CallManager.getTypeLocali(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        FiltriLocali fl = new FiltriLocali(array.optJSONObject(i));
                        // Items of type "consegna" go to the delivery list. All others go to the
                        // services list, except those whose description, trimmed and lower-cased,
                        // equals "ricarica card". For example, " Ricarica Card " is left out.
                        if (!fl.getType().equals("consegna")) {
                            if (!fl.getDescrizione().toLowerCase().trim().equals("ricarica card"))
                                Environment.structListServizi.add(fl);
                        } else
                            Environment.structListServiziConsegna.add(fl);
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {


            }
        }, Engine.getContext(), mHeaders, Environment.API_Servizi);
    }

    /**
     * Besides filling the cuisine list, this loader treats an "invalid token" error, in any
     * casing, like getVoucherBrands does: it clears the tokens and goes to the login screen.
     */
    public void getListaTipoCucina() {
        getListaPiattiPausaSana();
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListTypeCucina = new ArrayList<>();
        CallManager.getTypeLocali(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        Environment.structListTypeCucina.add(new FiltriLocali(array.optJSONObject(i)));
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {
                if (result.toLowerCase().equals("invalid token")) {
                    Environment.Token = null;
                    Environment.RefreshToken = null;
                    Engine.getPrefMan().saveString(Environment.Pref_Token,null);
                    Engine.getPrefMan().saveString(Environment.Pref_REFRESH_Token,null);
                    endSplash(Activity_Login.class);
                }
            }
        }, Engine.getContext(), mHeaders, Environment.API_TipoCucina + "?per_page=150");
    }

    /**
     * Issues the agreed-menu request before its own. It shares the same invalid-token handling as
     * the cuisine loader.
     */
    public void getListaPiattiPausaSana() {
        getListaMenuConcordati();
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListPiattiPausaSana = new ArrayList<>();
        CallManager.getTypeLocali(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        Environment.structListPiattiPausaSana.add(new FiltriLocali(array.optJSONObject(i)));
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {
                if (result.toLowerCase().equals("invalid token")) {
                    Environment.Token = null;
                    Environment.RefreshToken = null;
                    Engine.getPrefMan().saveString(Environment.Pref_Token,null);
                    Engine.getPrefMan().saveString(Environment.Pref_REFRESH_Token,null);
                    endSplash(Activity_Login.class);
                }
            }
        }, Engine.getContext(), mHeaders, Environment.API_PiattiPausaSana + "?per_page=150");
    }

    /**
     * Requires Environment.AccountPredefinito to be set, which getAccountList ensures before
     * calling it. The URL uses the account's UUID plus "/balance", or just "balance" when that
     * UUID is null or empty.
     */
    public void getBuoniAccount() {

        String api_modificata;

        if (Environment.AccountPredefinito.getUUID() != null && !Environment.AccountPredefinito.getUUID().isEmpty())
            api_modificata = Environment.API_USER_ACCOUNT + Environment.AccountPredefinito.getUUID() + "/balance";
        else
            api_modificata = Environment.API_USER_ACCOUNT + "balance";

        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);


        CallManager.getSaldBuoni(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Environment.structListSaldoBuoni = new ArrayList<>();
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++)
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(array.optJSONObject(i)));

                    // A successful ordinary balance switches CadHoc mode off, both in memory and
                    // in preferences, before the main screen opens.
                    Environment.CadHocIsActive = false;
                    Engine.getPrefMan().saveBoolean("cadHocActive",false);
                    endSplash(ActivityMain.class);

                } catch (JSONException ask) {
                    onError(result);
                }
            }

            // On failure the balance list is set to empty and the main screen still opens. Parse
            // errors reach this handler too, through the catch above.
            @Override
            public void onError(String result) {
                Environment.structListSaldoBuoni = new ArrayList<>();
                endSplash(ActivityMain.class);
            }
        }, Engine.getContext(), mHeaders, api_modificata);
    }

    /**
     * Uses the logged-in user's UUID, not the default account's, in the path API_Account plus UUID
     * plus "/cadhoc_balance".
     */
    public void getBuoniAccountCadHoc() {
        String api_modificata = Environment.API_Account + Environment.UUID + "/cadhoc_balance";

        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getSaldBuoni(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Environment.structListSaldoBuoni = new ArrayList<>();
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++)
                        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(array.optJSONObject(i)));


                    // A successful CadHoc balance turns the mode on and saves it, so the next
                    // launch picks an "H" account as the default in getAccountList.
                    Environment.CadHocIsActive = true;
                    Engine.getPrefMan().saveBoolean("cadHocActive",true);
                    endSplash(ActivityMain.class);
                } catch (JSONException ask) {
                    ask.printStackTrace();
                    onError(result);
                }

            }

            @Override
            public void onError(String result) {
                Environment.structListSaldoBuoni = new ArrayList<>();
                endSplash(ActivityMain.class);
            }
        }, Engine.getContext(), mHeaders, api_modificata);
    }

    /**
     * The innermost loader of the chain started by getListaServizi. It fills the agreed-menu list,
     * and its errors are ignored.
     */
    public void getListaMenuConcordati() {
        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListMenuConcordati = new ArrayList<>();
        CallManager.getTypeLocali(this, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        Environment.structListMenuConcordati.add(new FiltriLocali(array.optJSONObject(i)));
                    }

                } catch (JSONException ask) {

                }
            }

            @Override
            public void onError(String result) {

            }
        }, Engine.getContext(), mHeaders, Environment.API_AccordingMenu + "?per_page=150");
    }

    //endregion
}
