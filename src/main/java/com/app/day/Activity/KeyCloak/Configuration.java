/*
 * Loads the identity-server settings once per application instance from a bundled JSON resource
 * and exposes them through getters. Reading, hashing, parsing and validation all happen in the
 * constructor. Any failure is kept as a message in mConfigurationError instead of being thrown,
 * and isValid reports it. The SHA-256 of the raw text is compared with the hash that
 * acceptConfiguration stores in preferences, to tell whether the file changed.
 * getConnectionBuilder picks the HTTP connection factory that AppAuth uses, based on
 * https_required.
 */
package com.app.day.Activity.KeyCloak;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.day.R;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

/**
 * The identity server settings, read from res/raw/auth_config (JSON): client id, redirect URIs,
 * scope, endpoints and whether only https may be used. A hash of the file is kept once the
 * configuration is accepted, so a changed file can be noticed and the old session dropped.
 */
public final class Configuration {

    /**
     * Weak reference: a new instance, and a new read of the resource, is made when the old one was
     * collected or when the application context differs.
     */
    private static WeakReference<Configuration> sInstance = new WeakReference<>(null);

    private static final String PREFS_NAME = "config";
    private static final String KEY_LAST_HASH = "lastHash";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Null when the resource could not be read; it is set even when the JSON is invalid.
     */
    private String mConfigHash;
    private String mConfigurationError;

    private String mClientId;
    private String mScope;
    private Uri mRedirectUri;
    private Uri mEndSessionRedirectUri;
    private Uri mDiscoveryUri;
    private Uri mAuthEndpointUri;
    private Uri mTokenEndpointUri;
    private Uri mEndSessionEndpoint;
    private Uri mRegistrationEndpointUri;
    private Uri mUserInfoEndpointUri;
    private boolean mHttpsRequired;

    public static Configuration getInstance(Context context) {
        Configuration config = sInstance.get();
        if (config == null || config.mContext != context.getApplicationContext()) {
            config = new Configuration(context.getApplicationContext());
            sInstance = new WeakReference<>(config);
        }
        return config;
    }

    private Configuration(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // All fields are fixed at construction, so a changed resource is only seen by a new
        // instance.
        readConfiguration();
    }

    /**
     * True when the configuration file differs from the one last accepted (or none was
     * accepted yet).
     */
    public boolean hasConfigurationChanged() {
        String lastHash = mPrefs.getString(KEY_LAST_HASH, null);
        // A null hash, from an unreadable resource, also counts as changed.
        return mConfigHash == null || !mConfigHash.equals(lastHash);
    }

    /**
     * Records the current configuration as the accepted one.
     */
    public void acceptConfiguration() {
        // apply saves in the background; if the hash is null, putting null removes the stored key.
        mPrefs.edit().putString(KEY_LAST_HASH, mConfigHash).apply();
    }

    public boolean isValid() {
        return mConfigurationError == null;
    }

    @Nullable
    public String getConfigurationError() {
        return mConfigurationError;
    }

    @Nullable
    public String getClientId() {
        return mClientId;
    }

    /**
     * After a successful parse this is the empty string when the key is absent, because optString
     * returns "" for missing keys.
     */
    @NonNull
    public String getScope() {
        return mScope;
    }

    @NonNull
    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    @Nullable
    public Uri getEndSessionRedirectUri() {
        return mEndSessionRedirectUri;
    }

    @Nullable
    public Uri getDiscoveryUri() {
        return mDiscoveryUri;
    }

    @Nullable
    public Uri getAuthEndpointUri() {
        return mAuthEndpointUri;
    }

    @Nullable
    public Uri getTokenEndpointUri() {
        return mTokenEndpointUri;
    }

    @Nullable
    public Uri getEndSessionEndpoint() {
        return mEndSessionEndpoint;
    }

    @Nullable
    public Uri getRegistrationEndpointUri() {
        return mRegistrationEndpointUri;
    }

    @Nullable
    public Uri getUserInfoEndpointUri() {
        return mUserInfoEndpointUri;
    }

    public boolean isHttpsRequired() {
        return mHttpsRequired;
    }

    /**
     * AppAuth's https-only connections, or, when https_required is false, one that also opens
     * plain http to this device (loopback).
     */
    public ConnectionBuilder getConnectionBuilder() {
        // https_required defaults to true, so only an explicit false selects the loopback-capable
        // builder.
        if (isHttpsRequired()) {
            return DefaultConnectionBuilder.INSTANCE;
        }
        return LoopbackConnectionBuilder.INSTANCE;
    }

    private void readConfiguration() {
        String configText;
        try (InputStream in = mContext.getResources().openRawResource(R.raw.auth_config)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop; the 4096-byte buffer only
            // sets the chunk size.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            configText = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ex) {
            mConfigurationError = "Failed to read configuration: " + ex.getMessage();
            return;
        }

        // The raw text is hashed before parsing, so any byte change, even whitespace, counts as a
        // new configuration.
        mConfigHash = sha256(configText);

        JSONObject json;
        try {
            json = new JSONObject(configText);
        } catch (JSONException ex) {
            mConfigurationError = "Unable to parse configuration: " + ex.getMessage();
            return;
        }

        mClientId = emptyToNull(json.optString("client_id"));
        mScope = json.optString("authorization_scope");
        mRedirectUri = uri(json, "redirect_uri");
        mEndSessionRedirectUri = uri(json, "end_session_redirect_uri");
        mDiscoveryUri = uri(json, "discovery_uri");
        mAuthEndpointUri = uri(json, "authorization_endpoint_uri");
        mTokenEndpointUri = uri(json, "token_endpoint_uri");
        mEndSessionEndpoint = uri(json, "end_session_endpoint");
        mRegistrationEndpointUri = uri(json, "registration_endpoint_uri");
        mUserInfoEndpointUri = uri(json, "user_info_endpoint_uri");
        // A missing key means https only.
        mHttpsRequired = json.optBoolean("https_required", true);

        // redirect_uri is checked first, so when both checks would fail only its message is kept.
        // The second check passes with either a discovery URI or both explicit endpoints; for
        // example, an authorization endpoint alone with no discovery URI is an error.
        if (mRedirectUri == null) {
            mConfigurationError = "redirect_uri must be set";
        } else if (mDiscoveryUri == null && (mAuthEndpointUri == null || mTokenEndpointUri == null)) {
            mConfigurationError = "discovery_uri or both authorization_endpoint_uri and token_endpoint_uri must be set";
        }
    }

    @Nullable
    private static Uri uri(JSONObject json, String key) {
        // optString gives "" for a missing key, and emptyToNull turns that and an explicit "" into
        // null, so absent and blank values both leave the Uri null.
        String value = emptyToNull(json.optString(key));
        return value == null ? null : Uri.parse(value);
    }

    @Nullable
    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, negative bytes included, so the 32-byte
            // digest gives a 64-character string.
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used if SHA-256 is unavailable: the decimal String hash code, which is still stable
            // for the same text.
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * Opens http(s) connections like AppAuth's default builder, but also accepts plain http to a
     * loopback host (the identity server on this machine).
     */
    private static final class LoopbackConnectionBuilder implements ConnectionBuilder {

        static final LoopbackConnectionBuilder INSTANCE = new LoopbackConnectionBuilder();

        private static final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
        private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

        @NonNull
        @Override
        public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
            // https may go to any host; plain http is refused before any connection opens unless
            // the host is a loopback name.
            if ("http".equals(uri.getScheme()) && !isLoopback(uri.getHost())) {
                throw new IllegalArgumentException("plain http is only allowed to a loopback host");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Redirect responses are returned to the caller instead of being followed.
            conn.setInstanceFollowRedirects(false);
            return conn;
        }

        private static boolean isLoopback(String host) {
            // Exact, case-sensitive matches: "LOCALHOST" or another 127.x address is not treated
            // as loopback. The IPv6 address is accepted with and without brackets.
            return "127.0.0.1".equals(host) || "localhost".equals(host) || "::1".equals(host) || "[::1]".equals(host);
        }
    }
}
