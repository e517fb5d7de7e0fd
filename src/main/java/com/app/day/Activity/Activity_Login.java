package com.app.day.Activity;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Activity.KeyCloak.AuthStateManager;
import com.app.day.Activity.KeyCloak.Configuration;
import com.app.day.Engine.Alert;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

/**
 * Sign-in screen. "Accedi" starts the AppAuth authorization request on the identity service, whose
 * page asks for the credentials; the response completes into ActivityMain, which exchanges the code
 * (AuthorizationResponse.fromIntent, updateAfterAuthorization). Extras from Activity_Splash:
 * "splash" ("YES" or absent) and "autologin" (true: the session expired, the request starts at once).
 */
public class Activity_Login extends AppCompatActivity {

    private AuthStateManager mAuthStateManager;
    private Configuration mConfiguration;
    private AuthorizationService mAuthService;

    TextView Accedi, PasswordDimenticata, Registrati;
    EditText Username, Password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        mAuthStateManager = AuthStateManager.getInstance(this);
        mConfiguration = Configuration.getInstance(this);
        mAuthService = new AuthorizationService(
                this,
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(mConfiguration.getConnectionBuilder())
                        .build());

        Accedi = findViewById(R.id.bt_login);
        Username = findViewById(R.id.input_username);
        Password = findViewById(R.id.input_password);
        PasswordDimenticata = findViewById(R.id.password_forget);
        Registrati = findViewById(R.id.bt_registrati);

        // The password is typed on the identity service's page, not here
        Password.setVisibility(View.GONE);
        // The last user signed in is proposed as login hint
        if (Environment.Email != null)
            Username.setText(Environment.Email);

        Accedi.setOnClickListener(v -> startAuthorization());
        // The identity service's page offers the password reset
        PasswordDimenticata.setOnClickListener(v -> startAuthorization());
        Registrati.setOnClickListener(v -> Engine.openWebPageExt(Environment.LinkPerRegistrazione));

        // Session expired: sign in again without waiting for the user
        if (savedInstanceState == null && getIntent().getBooleanExtra("autologin", false))
            startAuthorization();
    }

    public void startAuthorization() {
        // ActivityMain signs out when the configuration is not the accepted one
        mConfiguration.acceptConfiguration();

        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                mConfiguration.getAuthEndpointUri(),
                mConfiguration.getTokenEndpointUri(),
                null,
                mConfiguration.getEndSessionEndpoint());
        mAuthStateManager.replace(new AuthState(serviceConfiguration));

        AuthorizationRequest.Builder request = new AuthorizationRequest.Builder(
                serviceConfiguration,
                mConfiguration.getClientId(),
                ResponseTypeValues.CODE,
                mConfiguration.getRedirectUri())
                .setScope(mConfiguration.getScope());
        String hint = Username.getText().toString().trim();
        if (!hint.isEmpty())
            request.setLoginHint(hint);

        // AppAuth fills the response into the completion intent, so it must be mutable
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Intent completion = new Intent(this, ActivityMain.class);
        Intent cancel = new Intent(this, Activity_Login.class);
        cancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            mAuthService.performAuthorizationRequest(
                    request.build(),
                    PendingIntent.getActivity(this, 0, completion, flags),
                    PendingIntent.getActivity(this, 0, cancel, flags));
        } catch (ActivityNotFoundException e) {
            Alert.PopUP_Errore(this, "Nessun browser disponibile per l'accesso");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAuthService.dispose();
    }
}
