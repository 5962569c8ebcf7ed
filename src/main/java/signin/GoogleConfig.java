package signin;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.SignInState;

/**
 * The app's Google sign-in settings, and the Google token of the account signed in through Play
 * services.
 */
public abstract class GoogleConfig {
    /** The scopes of a Google sign-in, as GoogleAuthUtil names them. */
    public static final String TOKEN_SCOPE = "oauth2:profile email";

    public static String getClientId(String packageName) {
        return SignInState.getGoogleClientId();
    }

    public static String getClientSecret(String packageName) {
        return SignInState.getGoogleClientSecret();
    }

    /** The redirect of the browser sign-in, which GoogleOAuthResponseActivity receives. */
    public static String getRedirectUri(String packageName) {
        return packageName + ":/gauth";
    }

    public static GoogleSignInOptions getSignInOptions(String packageName) {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getClientId(packageName), true)
                .requestEmail()
                .build();
    }

    /**
     * A fresh access token of the Google account signed in through Play services, or null when
     * there is none. Blocking: call it off the main thread.
     */
    public static String getToken() {
        try {
            Context context = App.getAppContext();
            GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
            if (signedIn == null) {
                return null;
            }
            Account account = signedIn.getAccount();
            if (account == null) {
                return null;
            }
            return GoogleAuthUtil.getToken(context, account, TOKEN_SCOPE);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
            return null;
        }
    }

    /** Revokes the app's access to the Google account signed in through Play services. */
    public static void revokeAccess(Context context, String packageName) {
        try {
            if (!AppUtils.hasPlayServices(context)) {
                return;
            }
            if (GoogleSignIn.getLastSignedInAccount(context) == null) {
                return;
            }
            GoogleSignIn.getClient(context, getSignInOptions(packageName)).revokeAccess();
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }
}
