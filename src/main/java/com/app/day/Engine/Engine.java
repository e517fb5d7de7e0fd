package com.app.day.Engine;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_Login;
import com.app.day.Activity.BaseActivity;
import com.app.day.Activity.KeyCloak.AuthStateManager;
import com.app.day.Beans.CouponBean;
import com.app.day.Beans.Item_Account;
import com.app.day.Beans.Utente;
import com.app.day.R;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;
import com.squareup.picasso.Picasso;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * App-wide services, all static: the application context and inflater, preferences, fragment
 * navigation, formatting, encryption of stored credentials, JWT claims, push tags and logout.
 */
public class Engine {

    private static final String TAG = "Engine";
    private static final String PREF_NAME = "DayPreferences";
    private static final String PREF_ANDROID_ID = "ANDROID_ID";
    // Coupons received by push, kept as a JSON array of the server's coupon objects.
    private static final String COUPON_FILE = "coupon_list.json";
    // An access token is refreshed when it expires within this time.
    private static final long REFRESH_MARGIN_MS = 60 * 1000;

    private static Context context;
    private static PrefMan prefMan;
    private static CacheManager cacheManager;
    // Set after a card block, so the home screen reloads the accounts once.
    private static boolean blockCardCheck = false;

    public static void StartApplication(Application application) {
        context = application.getApplicationContext();
        prefMan = new PrefMan(context);
        cacheManager = new CacheManager();
    }

    public static Context getContext() {
        return context;
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(context);
    }

    public static PrefMan getPrefMan() {
        if (prefMan == null)
            prefMan = new PrefMan(context);
        return prefMan;
    }

    public static CacheManager getCacheManager() {
        if (cacheManager == null)
            cacheManager = new CacheManager();
        return cacheManager;
    }

    //region Preferences
    /**
     * SharedPreferences with the get/save pairs the screens use. Saving a null string removes the
     * key.
     */
    public static class PrefMan {
        private final SharedPreferences pref;

        PrefMan(Context context) {
            pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        public String getString(String key, String def) {
            return pref.getString(key, def);
        }

        public boolean getBoolean(String key, boolean def) {
            return pref.getBoolean(key, def);
        }

        public long getLong(String key, long def) {
            return pref.getLong(key, def);
        }

        public void saveString(String key, String value) {
            if (value == null)
                pref.edit().remove(key).apply();
            else
                pref.edit().putString(key, value).apply();
        }

        public void saveBoolean(String key, boolean value) {
            pref.edit().putBoolean(key, value).apply();
        }

        public void saveLong(String key, long value) {
            pref.edit().putLong(key, value).apply();
        }
    }
    //endregion

    //region Navigation
    /**
     * Shows the fragment in ActivityMain's content frame and puts it on the back stack, which
     * ActivityMain.onBackPressed counts. The bundle, when given, becomes the fragment's arguments.
     */
    public static void startFragment(Activity activity, Fragment fragment, Bundle bundle) {
        if (bundle != null)
            fragment.setArguments(bundle);
        FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frameContent, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens the address in an app outside this one (browser).
     */
    public static void openWebPageExt(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app can open " + url);
        }
    }
    //endregion

    //region Images
    public static void LoadImageWithPicasso(String url, ImageView imageView) {
        Picasso.with(context).load(emptyToNull(url)).fit().centerCrop().into(imageView);
    }

    public static void LoadImageWithPicassoNotCrop(String url, ImageView imageView) {
        Picasso.with(context).load(emptyToNull(url)).fit().centerInside().into(imageView);
    }

    public static void LoadImageWithPicassoNew(String url, ImageView imageView) {
        Picasso.with(context).load(emptyToNull(url)).into(imageView);
    }

    // Picasso refuses an empty path; null just shows nothing.
    private static String emptyToNull(String url) {
        return (url == null || url.trim().isEmpty()) ? null : url;
    }

    public static int[] FromDpToPx(Context ctx, int width, int height) {
        float w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, ctx.getResources().getDisplayMetrics());
        float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, ctx.getResources().getDisplayMetrics());
        return new int[]{Math.round(w), Math.round(h)};
    }

    public static Typeface getFont_RobotoRegular() {
        try {
            return ResourcesCompat.getFont(context, R.font.roboto_regular);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static ColorStateList getColorArancione() {
        return ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_arancio));
    }

    public static ColorStateList getColorGrigio() {
        return ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_grigio_gift_cadhoc));
    }

    public static ColorStateList getColorBlu() {
        return ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blu_welfare));
    }

    public static ColorStateList getColorRosso() {
        return ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_rosso_cadhoc));
    }
    //endregion

    //region Amounts
    /**
     * Money in Italian style, two decimals: 1234.5 gives "1.234,50". The screens read these
     * texts back by dropping every "." and turning "," into ".".
     */
    public static String formatDouble(double value) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ITALY));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Whole numbers (quantities) without decimals or grouping: 5 gives "5".
     */
    public static String formatDouble(int value) {
        return String.valueOf(value);
    }

    /**
     * Reads an amount written either by the server ("12.50", "-3.5") or by formatDouble
     * ("1.234,50", "12,50 €"). With a comma present, dots are thousands separators; without one,
     * a dot is the decimal point. Empty or unreadable text gives 0.
     */
    public static double formatStringForDouble(String value) {
        if (value == null)
            return 0;
        String text = value.replace("€", "").replace("+", "").replace(" ", "").trim();
        if (text.contains(",")) {
            text = text.replace(".", "").replace(",", ".");
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An amount from the server (or already formatted) in formatDouble's style: "12.5" gives
     * "12,50".
     */
    public static String formatStringAsDouble(String value) {
        return formatDouble(formatStringForDouble(value));
    }
    //endregion

    //region Italian fiscal code
    private static final int[] CF_ODD = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

    /**
     * True for a 16-character Italian fiscal code (codice fiscale) in the standard layout, with
     * the right control letter. Lower case is accepted.
     */
    public static boolean codiceFiscaleValid(String codiceFiscale) {
        if (codiceFiscale == null)
            return false;
        String cf = codiceFiscale.trim().toUpperCase(Locale.ROOT);
        // Digits in positions 7-8, 10-11 and 13-15 may be replaced by letters (omocodia).
        if (!cf.matches("[A-Z]{6}[0-9LMNPQRSTUV]{2}[ABCDEHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]"))
            return false;
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            char c = cf.charAt(i);
            int v = Character.isDigit(c) ? c - '0' : c - 'A';
            // Positions 1, 3, 5... (index 0, 2, 4...) use the odd table.
            sum += (i % 2 == 0) ? CF_ODD[v] : v;
        }
        return cf.charAt(15) == (char) ('A' + sum % 26);
    }
    //endregion

    //region Files
    /**
     * Writes the base64 content to fileName in the app's download folder and opens it with an app
     * that can show it (through GenericFileProvider).
     */
    public static void CreateFile(Activity activity, String fileName, String base64) {
        if (base64 == null || fileName == null)
            return;
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            if (dir == null)
                dir = activity.getFilesDir();
            dir.mkdirs();
            File file = new File(dir, fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }

            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType(fileName));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Nessuna app disponibile per aprire il file", Toast.LENGTH_LONG).show();
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "CreateFile " + fileName, e);
            Toast.makeText(context, "Impossibile salvare il file", Toast.LENGTH_LONG).show();
        }
    }

    private static String mimeType(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
            return "image/jpeg";
        return "application/pdf";
    }

    /**
     * Loads the coupons kept in the coupon file into Environment.structListCoupon.
     */
    public static void readCurrentList() {
        JSONArray array = readCouponArray();
        ArrayList<CouponBean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null)
                list.add(new CouponBean(object));
        }
        Environment.structListCoupon = list;
    }

    /**
     * Adds the coupon(s) from a push notification's custom data (a coupon object, or an array of
     * them) to the coupon file and to Environment.structListCoupon. A coupon whose C_ID is already
     * kept replaces the old one; data without a C_ID is not a coupon and is ignored.
     */
    public static void writeCouponToJsonFile(String custom) {
        ArrayList<JSONObject> received = new ArrayList<>();
        try {
            Object value = new JSONTokener(custom).nextValue();
            if (value instanceof JSONObject) {
                received.add((JSONObject) value);
            } else if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    if (((JSONArray) value).optJSONObject(i) != null)
                        received.add(((JSONArray) value).optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "Push custom data is not JSON: " + custom);
            return;
        }

        JSONArray stored = readCouponArray();
        for (JSONObject coupon : received) {
            String id = coupon.optString("C_ID");
            if (id.isEmpty())
                continue;
            JSONArray updated = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                JSONObject old = stored.optJSONObject(i);
                if (old != null && !id.equals(old.optString("C_ID")))
                    updated.put(old);
            }
            updated.put(coupon);
            stored = updated;
        }

        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), COUPON_FILE))) {
            out.write(stored.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeCouponToJsonFile", e);
        }
        readCurrentList();
    }

    private static JSONArray readCouponArray() {
        File file = new File(context.getFilesDir(), COUPON_FILE);
        if (!file.exists())
            return new JSONArray();
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return new JSONArray(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "readCurrentList", e);
            return new JSONArray();
        }
    }
    //endregion

    //region Stored credentials (Conceal)
    /**
     * Encrypts with Environment.crypto for Environment.entity and returns the bytes as base64.
     * Null stays null; a value that cannot be encrypted also gives null.
     */
    public static String EncryptValue(String value) {
        if (value == null)
            return null;
        try {
            initCrypto();
            byte[] encrypted = Environment.crypto.encrypt(value.getBytes(StandardCharsets.UTF_8), Environment.entity);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "EncryptValue", e);
            return null;
        }
    }

    /**
     * Inverse of EncryptValue. Null or empty text gives null; text that cannot be decrypted (for
     * instance a value stored in plain text) gives "", which the splash screen replaces with the
     * stored text.
     */
    public static String DecryptValue(String value) {
        if (value == null || value.isEmpty())
            return null;
        try {
            initCrypto();
            byte[] decrypted = Environment.crypto.decrypt(Base64.decode(value, Base64.DEFAULT), Environment.entity);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d(TAG, "DecryptValue: not an encrypted value");
            return "";
        }
    }

    // The splash screen builds the crypto; a screen started without it gets the same one here.
    private static void initCrypto() {
        if (Environment.crypto == null)
            Environment.crypto = AndroidConceal.get().createDefaultCrypto(
                    new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256));
        if (Environment.entity == null)
            Environment.entity = Entity.create("DayUnitaria");
    }
    //endregion

    //region JWT
    /**
     * The payload (claims JSON) of a JWT, or null when the token is not a readable JWT.
     */
    public static String decoded(String jwt) {
        if (jwt == null)
            return null;
        String[] parts = jwt.split("\\.");
        if (parts.length < 2)
            return null;
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            new JSONObject(payload);
            return payload;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static JSONObject claims(String payload) {
        if (payload == null)
            return null;
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String claim(String payload, String name) {
        JSONObject object = claims(payload);
        if (object == null || !object.has(name) || object.isNull(name))
            return null;
        return object.optString(name);
    }

    public static String getSubFromJWT(String payload) {
        return claim(payload, "sub");
    }

    public static String getemailFromJWT(String payload) {
        return claim(payload, "email");
    }

    /**
     * "security" claim as text: "true", "false" (or "biometric" / "otp").
     */
    public static String getSecurityFromJWT(String payload) {
        return claim(payload, "security");
    }

    public static String getSmsFromJWT(String payload) {
        return claim(payload, "sms");
    }

    /**
     * "exp" claim in seconds, as digits (callers append "000" for milliseconds).
     */
    public static String getTimeStampExpiredFromJWT(String payload) {
        JSONObject object = claims(payload);
        if (object == null || !object.has("exp"))
            return null;
        Object exp = object.opt("exp");
        if (exp instanceof Number)
            return String.valueOf(((Number) exp).longValue());
        return object.optString("exp");
    }

    /**
     * True when the token expiring at expiryMillis is expired or about to.
     */
    public static boolean isNeedToRefresh(long expiryMillis) {
        return expiryMillis - System.currentTimeMillis() < REFRESH_MARGIN_MS;
    }
    //endregion

    //region Device and app
    /**
     * Id of this installation: the stored "ANDROID_ID", else the device's ANDROID_ID, else a
     * random UUID; saved for the next start.
     */
    public static String getUUIDDevice() {
        String id = getPrefMan().getString(PREF_ANDROID_ID, null);
        if (id == null || id.isEmpty()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty())
                id = UUID.randomUUID().toString();
            getPrefMan().saveString(PREF_ANDROID_ID, id);
        }
        return id;
    }

    public static String getVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Installed versionCode as digits, or "" when it cannot be read.
     */
    public static String getVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean getBlockCardCheck() {
        return blockCardCheck;
    }

    public static void setBlockCardCheck(boolean check) {
        blockCardCheck = check;
    }
    //endregion

    //region Pushwoosh
    /**
     * Tags the device with the selected product (account type, and customer type for an
     * electronic account).
     */
    public static void PW_setTagAccount() {
        Item_Account account = Environment.AccountPredefinito;
        if (account == null)
            return;
        TagsBundle.Builder builder = new TagsBundle.Builder()
                .putString("Account_Type", account.getTypeAccount());
        if (account.getCustomerAccount() != null)
            builder.putString("Customer_Type", account.getCustomerAccount().getCustomerType());
        Pushwoosh.getInstance().setTags(builder.build());
    }

    /**
     * Tags the device with the signed-in user's marketing consents and registration place, as the
     * profile screen does after an update.
     */
    public static void PW_setTagPrivacy() {
        Utente utente = Environment.UtenteLoggato;
        if (utente == null)
            return;
        TagsBundle tags = new TagsBundle.Builder()
                .putBoolean("Privacy_Owner", "1".equals(utente.getId_owner_products_marketing()))
                .putBoolean("Privacy_ThirdParty", "1".equals(utente.getId_third_party_products_marketing()))
                .putString("CITY_Registrazione", utente.getCity())
                .putString("CAP_Registrazione", utente.getZip_code())
                .putString("PROVINCIA_Registrazione", utente.getProvince())
                .build();
        Pushwoosh.getInstance().setTags(tags);
    }

    /**
     * Reads the device's tags into Environment.structTagsCoupon (coupon code -> code to show).
     */
    public static void PW_loadTags() {
        Pushwoosh.getInstance().getTags(result -> {
            if (result.isSuccess() && result.getData() != null)
                Environment.structTagsCoupon = new JSONObject(result.getData().toMap());
        });
    }

    /**
     * Posts an in-app event with its attributes.
     */
    public static void PW_setEvent(String event, TagsBundle attributes) {
        Pushwoosh.getInstance().postEvent(event, attributes);
    }
    //endregion

    //region Logout
    /**
     * Ends the session: revokes the refresh token at the identity server, forgets the tokens and
     * the user, and opens the login screen in a new task.
     */
    public static void doLogout(Activity activity, String clientId, String refreshToken) {
        logout(activity, clientId, refreshToken, false);
    }

    /**
     * As doLogout, for a session that expired: the login screen starts with autologin set.
     */
    public static void doLogoutAutomatic(Activity activity, String clientId, String refreshToken) {
        logout(activity, clientId, refreshToken, true);
    }

    private static void logout(Activity activity, String clientId, String refreshToken, boolean autologin) {
        if (clientId != null && refreshToken != null) {
            Map<String, String> params = new HashMap<>();
            params.put("client_id", clientId);
            params.put("refresh_token", refreshToken);
            CallManager.LogOut(activity, new BaseActivity.VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onError(String result) {
                }
            }, context, params, Environment.API_LogoutKeyCloak);
        }

        Environment.Token = null;
        Environment.RefreshToken = null;
        Environment.UUID = null;
        Environment.Email = null;
        Environment.Security = null;
        Environment.Sms = null;
        Environment.UtenteLoggato = null;
        Environment.AccountPredefinito = null;
        Environment.structListAccount_Assoc = new ArrayList<>();
        Environment.structListSaldoBuoni = null;
        Environment.Pref_WelfareLink = null;
        // The product shown (CadHoc, welfare) was the user's choice: the next user starts on their default account
        Environment.CadHocIsActive = false;
        Environment.WelfareIsActive = false;
        getPrefMan().saveBoolean("cadHocActive", false);
        getPrefMan().saveBoolean("WelfareActive", false);
        getPrefMan().saveString(Environment.Pref_Token, null);
        getPrefMan().saveString(Environment.Pref_REFRESH_Token, null);
        getPrefMan().saveString(Environment.Pref_UUid, null);

        Context from = activity != null ? activity : context;
        Intent intent = new Intent(from, Activity_Login.class);
        intent.putExtra("autologin", autologin);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
        if (activity != null)
            activity.finish();
    }

    /**
     * Drops the identity server session kept on the device (AppAuth state), keeping the server
     * configuration, so the next start asks for a new sign-in.
     */
    public static void logOutKeyCloack(ActivityMain activity) {
        AuthStateManager stateManager = activity != null && activity.getmStateManager() != null
                ? activity.getmStateManager() : AuthStateManager.getInstance(context);
        AuthState current = stateManager.getCurrent();
        AuthState cleared = current.getAuthorizationServiceConfiguration() != null
                ? new AuthState(current.getAuthorizationServiceConfiguration()) : new AuthState();
        if (current.getLastRegistrationResponse() != null)
            cleared.update(current.getLastRegistrationResponse());
        stateManager.replace(cleared);
    }
    //endregion
}
