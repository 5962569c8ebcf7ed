/*
 * Obtains a Google OAuth authorization code by one of two routes and trades it for tokens. When
 * Play Services is present it uses the sign-in client through an activity result launcher.
 * Otherwise it opens the browser with a random state, and the redirect comes back through
 * GoogleOAuthResponseActivity into onNewIntent. exchangeAuthCode then runs in the background: it
 * optionally registers the access token with the app server, fetches email and name, and finishes
 * with RESULT_OK plus extras, or with RESULT_CANCELED and a GoogleError extra. resultReceived is
 * set when a result arrives, and it stops onResume from starting the flow again.
 */
package com.evvonix.scanwritr.util.googleauth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;

import oauth.GoogleAccountData;
import signin.GoogleConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.res.StyleRes;
import app.scan.core.BackgroundTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class GoogleOAuthActivity extends AppCompatActivity {
    /**
     * Looked up from GoogleConfig for this package and used only to build the browser URL; the
     * token exchange looks the client ID up again.
     */
    public String clientId;
    public boolean useGoogleSignIn;
    /**
     * Set only when useGoogleSignIn is true, and onResume calls startSignIn, which dereferences
     * it, only in that case.
     */
    public GoogleSignInClient signInClient;
    public ActivityResultLauncher<Intent> signInLauncher;
    /**
     * Regenerated on each browser launch and compared in onNewIntent with the state echoed in the
     * redirect; while it is null, every returned code is rejected.
     */
    public String oauthState;

    public boolean registerWithEvvonix;
    /**
     * Set once a sign-in or redirect result arrives, so later resumes do not relaunch the flow.
     */
    public boolean resultReceived = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(StyleRes.scanWritrMainCompat);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_google_auth);

        Toolbar toolbar = findViewById(IdRes.topToolbarNew);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(StringResources.loggin_in_to_your_google_account);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        this.useGoogleSignIn = AppUtils.hasPlayServices(getApplicationContext());
        this.clientId = GoogleConfig.getClientId(getApplication().getPackageName());

        if (this.useGoogleSignIn) {
            // requestServerAuthCode asks for a one-time code for this client ID, which
            // exchangeAuthCode trades for tokens; the true flag also asks for a refresh token.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(GoogleConfig.getClientId(App.getAppContext().getPackageName()), true)
                    .requestEmail()
                    .build();
            this.signInClient = GoogleSignIn.getClient(this, gso);
        }

        // AndroidX requires launchers to be registered before the activity is started, so this has
        // to happen in onCreate, and onResume may launch it right away.
        this.signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleSignInResult(result));
    }

    private void setErrorResult(String error)
    {
        Intent data = new Intent();
        // Every error path here sets GoogleError, even when the message is only Failed or Wrong
        // state?.
        data.putExtra("GoogleError", error);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public final void setSuccessResult(GoogleAccountData accountData)
    {
        Intent data = new Intent();
        data.putExtra("UserName", accountData.getName());
        data.putExtra("UserEmail", accountData.getEmail());
        data.putExtra("AccessToken", accountData.getAccessToken());
        data.putExtra("RefreshToken", accountData.getRefreshToken());
        data.putExtra("ExpiresAt", accountData.getExpiresAt());
        setResult (RESULT_OK, data);
        finish();
    }

    public final void startOAuthBrowser(String gDriveScopePermission)
    {
        String googleUrl = null;
        try {
            // A UUID with its hyphens removed, which leaves 32 hex characters that need no
            // escaping.
            this.oauthState = UUID.randomUUID().toString().replace("-", "");
            // URLEncoder turns spaces into '+', so a scope S gives scope=profile+email+S and a
            // null scope gives profile+email; the redirect URI is a custom scheme built from the
            // package name.
            googleUrl = "https://accounts.google.com/o/oauth2/v2/auth?scope="
                    + URLEncoder.encode(gDriveScopePermission != null ? "profile email " + gDriveScopePermission : "profile email", "utf-8")
                    + "&response_type=code&"
                    + "&client_id=" + URLEncoder.encode(this.clientId, "utf-8")
                    + "&redirect_uri=" + URLEncoder.encode(App.getAppContext().getPackageName() + ":/gauth", "utf-8")
                    + "&state=" + URLEncoder.encode(this.oauthState, "UTF-8")
                    + "&prompt=select_account"
            ;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(googleUrl));
            // NO_HISTORY keeps the browser activity out of the back stack once the user leaves it.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(browserIntent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Set first so that the resume following this intent does not start another browser flow.
        this.resultReceived = true;

        String authCode = intent.getStringExtra("GOOGLE_CODE");
        String errorCode = intent.getStringExtra("GOOGLE_ERROR");
        String state = intent.getStringExtra("STATE");

        // The code is only accepted when the returned state matches the one sent
        if ((authCode != null) && (this.oauthState != null) && (this.oauthState.equals(state)))
        {
            exchangeAuthCode(authCode);
            return;
        }

        // Example: a redirect with a code, a state that differs from oauthState and no error ends
        // in the Wrong state? branch.
        if (errorCode != null) {
            setErrorResult(errorCode);
        } else {
            setErrorResult("Wrong state?");
        }
    }

    public final void startSignIn()
    {
        Intent signInIntent = this.signInClient.getSignInIntent();
        // The outcome comes back to handleSignInResult through signInLauncher.
        signInLauncher.launch(signInIntent);
    }


    private void handleSignInResult(ActivityResult result)
    {
        // The result callback runs before the activity resumes, so setting resultReceived here
        // stops onResume from relaunching; a non-OK result leaves it false, and the next onResume
        // shows the sign-in screen again.
        if (result.getResultCode() == RESULT_OK) {
            this.resultReceived = true;
            Intent data = result.getData();
            GoogleSignInResult gSignAccount = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (gSignAccount.isSuccess()) {
                String authCode = gSignAccount.getSignInAccount().getServerAuthCode();
                exchangeAuthCode(authCode);
            } else {
                setErrorResult("Failed");
            }
        }
    }

    public void exchangeAuthCode(String authCode)
    {
        // The network calls run in doInBackground, and onPostExecute finishes the activity with
        // success or error depending on whether an account came back.
        new BackgroundTask<String, Void, GoogleAccountData>() {
            @Override
            public GoogleAccountData doInBackground(String... params) {
                try {
                    GoogleAccountData gAccountData = new GoogleAccountData();
                    // The cloud.drive.rootUrl system property can override the token endpoint
                    // root, which otherwise defaults to the Google APIs root; the client ID,
                    // secret and redirect URI all come from GoogleConfig for this package.
                    GoogleAuthorizationCodeTokenRequest request = new GoogleAuthorizationCodeTokenRequest(
                            new com.google.api.client.http.javanet.NetHttpTransport(),
                            new com.google.api.client.json.jackson2.JacksonFactory(),
                            System.getProperty("cloud.drive.rootUrl", "https://www.googleapis.com/") + "oauth2/v4/token",
                            GoogleConfig.getClientId(App.getAppContext().getPackageName()),
                            GoogleConfig.getClientSecret(App.getAppContext().getPackageName()), authCode,
                            GoogleConfig.getRedirectUri(App.getAppContext().getPackageName()));
                    TokenResponse response = request.execute();
                    gAccountData.setAccessToken(response.getAccessToken());
                    gAccountData.setRefreshToken(response.getRefreshToken());
                    gAccountData.setExpiresAt(response.getExpiresInSeconds());
                    // registerWithEvvonix is read from the intent only in the browser branch of
                    // onResume, so on the Play Services path it stays false.
                    if (GoogleOAuthActivity.getRegisterWithEvvonix(GoogleOAuthActivity.this))
                    {
                        registerUser(gAccountData.getAccessToken());
                    }
                    // The boolean from this lookup is not checked, so a failed lookup still
                    // returns the tokens as a success, with email and name left unset by it.
                    GoogleOAuthActivity.fetchUserInfoFor(GoogleOAuthActivity.this, gAccountData);
                    return gAccountData;
                } catch (MalformedURLException e) {
                    AppUtils.logError(e);
                } catch (IOException e) {
                    AppUtils.logError(e);
                }
                // Only URL and IO exceptions reach this line, and the null makes onPostExecute
                // report Failed.
                return null;
            }

            @Override
            public void onPostExecute(GoogleAccountData result) {
                if (result != null)
                {
                    sendSuccess(GoogleOAuthActivity.this, result);
                }
                else
                {
                    sendError(GoogleOAuthActivity.this, "Failed");
                }
            }
        }.execute2(authCode);
    }

    /**
     * These static helpers forward to instance members; the anonymous BackgroundTask calls them
     * with GoogleOAuthActivity.this.
     */
    public static boolean getRegisterWithEvvonix(GoogleOAuthActivity act)
    {
        return act.registerWithEvvonix;
    }

    public static void registerUser(String accessToken)
    {
        registerWithServer(accessToken);
    }

    public static void sendSuccess(GoogleOAuthActivity act, GoogleAccountData accountData)
    {
        act.setSuccessResult(accountData);
    }

    public static void sendError(GoogleOAuthActivity act, String error)
    {
        act.setErrorResult(error);
    }

    public static boolean fetchUserInfoFor(GoogleOAuthActivity act, GoogleAccountData accountData)
    {
        return act.fetchUserInfo(accountData);
    }

    public static void registerWithServer(String token)
    {
        try
        {
            // The token is URL-encoded into the query, and the language and platform parts come
            // from App.
            URL url = new URL("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/registeroauthuser/"
                    + "?provider=google"
                    + "&token=" + URLEncoder.encode(token, "utf-8")
                    + "&enableDocumentConversionService=yes"
                    + "&" + App.getLanguageQuery()
                    + "&platformid=" + App.getPlatformId()
                    );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try
            {
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // The body is read and discarded; reading it sends the request and waits for the
                // reply.
                AppUtils.readStream(conn.getInputStream());
            }
            finally
            {
                conn.disconnect();
            }
        }
        catch (Throwable e)
        {
            // Any Throwable is logged and swallowed, so a failed registration never stops the
            // sign-in.
            AppUtils.logError(e);
        }
    }

    public final boolean fetchUserInfo(GoogleAccountData data)
    {
        HttpURLConnection conn = null;
        try
        {
            // The access token is passed as a query parameter, URL-encoded. Google's endpoints
            // are on the host of the Drive client's root URL (a setting, as in GDriveStorage).
            URL url = new URL(System.getProperty("cloud.drive.rootUrl", "https://www.googleapis.com/") + "oauth2/v1/userinfo?alt=json" +
                    "&access_token=" + URLEncoder.encode(data.getAccessToken(), "utf-8")
            );

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            // getInputStream throws for HTTP error statuses, which leads to the catch and a false
            // return.
            String text = AppUtils.readStream(conn.getInputStream());

            JSONObject obj = new JSONObject(text);
            // Only non-null fields are copied, so a response with neither field still returns
            // true.
            if (!obj.isNull("email"))
            {
                data.setEmail(obj.getString("email"));
            }

            if (!obj.isNull("name"))
            {
                data.setName(obj.getString("name"));
            }
            return true;
        }
        catch (Exception e)
        {
            AppUtils.logError(e);
            return false;
        }
        finally
        {
            // conn stays null if building the URL or opening the connection failed; otherwise it
            // is disconnected on success and failure alike.
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.resultReceived)
        {
            return;
        }

        if (this.useGoogleSignIn)
        {
            startSignIn();
        }
        else
        {
            // Coming back from the browser without a redirect leaves resultReceived false, so this
            // branch opens the browser again with a fresh state.
            String gDriveScopePermission = getIntent().getStringExtra("GDriveScope");
            this.registerWithEvvonix = getIntent().getBooleanExtra("RegisterWithEvvonix", false);

            startOAuthBrowser(gDriveScopePermission);
        }
    }
}
