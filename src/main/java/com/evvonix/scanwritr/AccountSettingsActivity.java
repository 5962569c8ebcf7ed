/*
 * Runs the account screen where a user signs in, registers or signs out, either with a username
 * and password or through Google, Microsoft, Facebook or Apple. Each third-party flow starts from
 * a button, hides the sign-in controls through setLoading, and comes back with a token.
 * handleAuthResult sends that token to AuthTask and, on success, starts a background sign-in with
 * the returned jwt. handleLoginResult and handleRegisterResult act on an outcome code for a
 * credential attempt: they store the account in app preferences, then show a dialog, request
 * another page, or finish with a result code. Page changes are requested by passing page numbers
 * to SignInState.setPendingCode, and onCreate hands this instance to SignInState until onDestroy
 * detaches it.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.res.StyleRes;

import com.evvonix.scanwritr.util.facebookauth.FacebookOAuthActivity;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;
import com.evvonix.scanwritr.util.microsoftauth.MicrosoftOAuthActivity;
import com.welsavel.signinwithapplebutton.SignInWithAppleCallback;
import com.welsavel.signinwithapplebutton.SignInWithAppleConfiguration;
import com.welsavel.signinwithapplebutton.view.SignInWithAppleButton;

import signin.GoogleConfig;
import microsoft.AuthConfig;
import account.AuthExtras;
import account.AuthTask;
import account.SubscriptionCheck;


/**
 * The screen finishes with 1 after a sign-in, 3 after a sign-out and RESULT_CANCELED from doSkip.
 * Otherwise it finishes with pendingResultCode, which is 2 after a successful registration and 0
 * before one or after a failed attempt.
 */
public class AccountSettingsActivity extends AppCompatActivity {
    public EditText usernameField = null;
    public EditText registerUsernameField = null;
    public EditText passwordField = null;
    public EditText registerPasswordField = null;
    public EditText confirmPasswordField = null;
    public TextView registerResultText = null;
    public TextView orRegisterText = null;
    public TextView loggedUserNameText = null;
    public TextView loginBodyText = null;
    /**
     * Holds the six pages numbered by the constants below; signInWithCredentials and goBack read
     * its displayed child to decide what to do.
     */
    public AbxViewFlipper viewFlipper = null;
    public AppCompatButton googleSignInButton = null;
    public AppCompatButton evvonixSignInButton = null;
    public AppCompatButton microsoftSignInButton = null;
    public AppCompatButton facebookSignInButton = null;
    public AppCompatButton appleSignInButton = null;
    public SignInWithAppleButton appleSignInWithButton = null;
    public LinearLayout orSignInLayout = null;
    public ProgressBar progressBar = null;
    public ActionBar actionBar = null;
    /**
     * Set from the WARN_INACTIVE extra in onCreate. When true, onCreate retries the stored
     * credentials, a sign-in with warnIfInactive false stays on the account page, and sign-out
     * returns to page 0 instead of finishing.
     */
    public boolean warnInactive = false;
    /**
     * Makes the page check and the setPendingCode(3) call in signInWithCredentials one step; no
     * other shown code locks on it.
     */
    public Object lock = new Object();
    /**
     * What goBack finishes with; 0 equals Activity.RESULT_CANCELED, so a back press with nothing
     * pending reports a cancellation.
     */
    public int pendingResultCode = 0;

    /**
     * Each start*Auth method launches one of these, so they must be registered, as
     * registerAuthLaunchers does in onCreate, before any button press.
     */
    public ActivityResultLauncher<Intent> microsoftAuthLauncher;
    public ActivityResultLauncher<Intent> facebookAuthLauncher;
    public ActivityResultLauncher<Intent> googleAuthLauncher;
    /**
     * These three values feed the Apple configuration in setupAppleSignIn; clientIdStandard is
     * used when the package name matches this class's package, and clientIdPro is used otherwise.
     */
    public String redirectUri = "https://auth.example/redirect";
    public String clientIdStandard = "YOUR_APPLE_SERVICE_ID";
    public String clientIdPro = "YOUR_APPLE_PRO_SERVICE_ID";

    // page indexes of the view flipper
    public final int viewLoginRegister = 0;
    /**
     * The code below uses the literal numbers rather than these names, for example
     * setPendingCode(5) in showAccountView and the check for 3 in signInWithCredentials.
     */
    public final int viewLogin = 1;
    public final int viewRegister = 2;
    public final int viewLoggedIn = 3;
    public final int viewRegistered = 4;
    public final int viewSignOut = 5;

    /**
     * Receives the Microsoft launcher's result; on RESULT_OK it tags the returned intent with
     * 2000, which handleAuthResult maps to the provider name microsoft. A null intent from getData
     * makes handleAuthResult throw inside its try, which shows the error dialog.
     */
    private void handleMicrosoftResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            int code = 2000;
            handleAuthResult(code, data);
        } else {
            // a sign-in given up brings the sign-in buttons back
            setLoading(false);
        }
    }

    /**
     * Receives the Facebook launcher's result and tags it with 3000, which handleAuthResult maps
     * to facebook.
     */
    private void onFacebookResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            int code = 3000;
            handleAuthResult(code, data);
        } else {
            // a sign-in given up brings the sign-in buttons back
            setLoading(false);
        }
    }

    /**
     * Registered for the Google launcher; it tags the result with 1000, which handleAuthResult
     * maps to google, so results from GoogleOAuthActivity go out with provider google.
     */
    private void onMicrosoftResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            int code = 1000;
            handleAuthResult(code, data);
        } else {
            // a sign-in given up brings the sign-in buttons back
            setLoading(false);
        }
    }

    // Registers the result launchers of the OAuth activities.
    public void registerAuthLaunchers() {
        // registerForActivityResult must run before the activity reaches STARTED, which is why
        // onCreate calls this. A failure is only logged, and any launcher not yet assigned stays
        // null.
        try {
            microsoftAuthLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> handleMicrosoftResult(result));

            facebookAuthLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onFacebookResult(result));

            googleAuthLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onMicrosoftResult(result));
        }
        catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Builds the callback that setupAppleSignIn attaches to the Apple button. On success it passes
     * the id token, not the authorization code, as the AccessToken extra with id 4000 (apple), so
     * Apple follows the same handleAuthResult path as the other providers. Failure is reported and
     * cancel closes the screen; neither restores the controls hidden by performAppleSignIn.
     */
    public SignInWithAppleCallback createAppleCallback() {
        return new SignInWithAppleCallback() {
            @Override
            public void onSignInWithAppleSuccess(String authorizationCode, String id_token) {
                Intent resultData = new Intent();
                resultData.putExtra("AccessToken", id_token);
                handleAuthResult(4000, resultData);
            }

            @Override
            public void onSignInWithAppleFailure(Throwable throwable) {
                AppUtils.reportError(getApplication(), getApplicationContext(), throwable);
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onSignInWithAppleCancel() {
                if (!isFinishing()) {
                    finish();
                }
            }
        };
    }

    /**
     * Hides the sign-in controls, then clicks the library's SignInWithAppleButton in code. That
     * click only does something once setupAppleSignIn has attached its handler, which onCreate
     * does before any button listener is set.
     */
    public final void performAppleSignIn() {
        setLoading(true);
        appleSignInWithButton.performClick();
    }

    /**
     * Starts a credential sign-in or registration in the background, and does nothing when page 3
     * (logged in) is already shown. Under lock it reads the displayed page and calls
     * setPendingCode(3). Only after leaving the lock does it hide the keyboard and hand the input
     * to SignInState. register selects registerInBackground with the confirmation; otherwise
     * signInInBackground runs without it. Any throwable is logged.
     */
    public final void signInWithCredentials(String username, String password, String confPwd, boolean register) {
        try {
            synchronized (lock) {
                int currentPage = viewFlipper.getDisplayedChild();

                if (currentPage == 3) {
                    return;
                }

                SignInState.setPendingCode(3);
            }

            // close the virtual keyboard
            try {
                // The username field's window token also works from the register page because all
                // fields share one window. Any failure here is swallowed so the sign-in still
                // starts.
                InputMethodManager imm = (InputMethodManager)
                        getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
            } catch (Throwable ignored) {
            }

            if (register) {
                SignInState.registerInBackground(username, password, confPwd);
            } else {
                SignInState.signInInBackground(username, password);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * The OAuth activity receives the registration flag extra as true; its result arrives in
     * onFacebookResult.
     */
    public final void startFacebookAuth() {
        Intent intent = new Intent(this, FacebookOAuthActivity.class);
        intent.putExtra("RegisterWithEvvonix", true);

        facebookAuthLauncher.launch(intent);
        setLoading(true);
    }

    /**
     * Turns a provider result into an account sign-in. The id picks the provider name: 1000
     * google, 2000 microsoft, 3000 facebook, 4000 apple, and any other id an empty name. With an
     * AccessToken extra, a non-empty token goes to AuthTask, and a null or empty token just closes
     * the screen. Without one, an error extra leads to an error dialog, and a result with no error
     * extra closes the screen silently.
     */
    public final void handleAuthResult(int id, Intent data) {
        AlertDialog dlg;
        String provider = id == 1000 ? "google" :
                id == 2000 ? "microsoft" :
                id == 3000 ? "facebook" :
                id == 4000 ? "apple" : "";

        try {
            if (data.hasExtra("AccessToken")) {

                String token = data.getStringExtra("AccessToken");

                if (data.hasExtra("RefreshToken")) {
                    data.getStringExtra("RefreshToken");
                }

                // Read once here and captured by the AuthTask callback below.
                final String userName = data.hasExtra("UserName")
                        ? data.getStringExtra("UserName") : "";

                if (token == null || token.isEmpty()) {
                    if (!isFinishing())
                        finish();

                    return;
                }

                // The error branch builds its dialog inside runOnUiThread, so the dialog is shown
                // on the main thread whichever thread calls onResult.
                AuthTask evvonixLogin = new AuthTask(new AuthTask.Callback() {
                    @Override
                    public void onResult(String jwt, String address, String username, String error) {
                        if (error != "") {
                            AppUtils.trackError("SIGN-IN", "Could not finish the login procedure. Try again later.");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The screen may already be closing by the time the runnable
                                    // runs, and showing a dialog on an activity that is going away
                                    // can throw.
                                    if (!isFinishing()) {
                                        AlertDialog.Builder builder
                                                = new AlertDialog.Builder(AccountSettingsActivity.this);

                                        builder.setTitle(StringResources.evvonix_account)
                                                .setMessage(StringResources.evvonix_account_error)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (!isFinishing()) {
                                                            finish();
                                                        }
                                                    }
                                                }).show();
                                    }
                                }
                            });
                        }
                        else {
                            // On success, the provider session is ended according to the username
                            // returned to the callback. The jwt is then used as the password of a
                            // background sign-in under a fixed service username.
                            if ((jwt != null) && (userName != null)) {
                                // Revoke Authorized Access
                                if (username == "microsoft") {
                                    AuthConfig.signOut(getApplicationContext());
                                } else if (username == "google") {
                                    GoogleConfig.revokeAccess(getApplicationContext(), App.getAppContext().getPackageName());
                                } else if (username == "facebook") {
                                    FacebookOAuthActivity.logOut();
                                }

                                SignInState.signInInBackground("evvonix_auth", jwt);
                            }
                        }
                    }
                });

                // The parameters are positional: auth type, the provider token, then the provider
                // name computed above. For example, a Google result gives {AUTH_TYPE, token,
                // "google"}.
                String[] params = new String[] {AuthExtras.AUTH_TYPE, token, provider};
                evvonixLogin.execute(params);
            }
            else {
                // The error text is only tracked; the dialog below always shows the fixed string
                // resource, never msg.
                String msg = "";

                if (data.hasExtra(AuthExtras.ERROR_EXTRA)) {
                    msg = data.getStringExtra(AuthExtras.ERROR_EXTRA);
                    AppUtils.trackError(msg);
                }
                else if (data.hasExtra("FacebookError")) {
                    msg = data.getStringExtra("FacebookError");
                    AppUtils.trackError(msg);
                }
                else {
                    if (!isFinishing())
                        finish();

                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            AlertDialog.Builder builder
                                    = new AlertDialog.Builder(AccountSettingsActivity.this);

                            builder.setTitle(StringResources.evvonix_account)
                                    .setMessage(StringResources.evvonix_account_error_without_token)
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!isFinishing())
                                                finish();
                                        }
                                    }).show();
                        }
                    }
                });
            }
        }
        catch (Throwable e) {
            // Any throwable above, including one from a null data intent, shows the generic error
            // dialog. The dialog is kept in currentDialog so onPause dismisses it.
            dlg = AppUtils.showDialogByRes(this,
                    StringResources.evvonix_account,
                    StringResources.evvonix_account_error_without_token,
                    false, null);
            currentDialog = dlg;

            AppUtils.logError(e);
        }
    }

    /**
     * The result returns through googleAuthLauncher, which calls onMicrosoftResult and so tags it
     * with 1000.
     */
    public final void startGoogleAuth() {
        Intent intent = new Intent(this, GoogleOAuthActivity.class);
        intent.putExtra("RegisterWithEvvonix", true);
        googleAuthLauncher.launch(intent);
        setLoading(true);
    }

    /**
     * true hides every sign-in control with INVISIBLE, which keeps their layout space so the page
     * does not shift, and shows the progress bar; false reverses each of the nine visibility
     * changes. Every view here must already be found in onCreate, or this throws.
     */
    public final void setLoading(boolean value) {
        if (value) {
            microsoftSignInButton.setVisibility(View.INVISIBLE);
            googleSignInButton.setVisibility(View.INVISIBLE);
            facebookSignInButton.setVisibility(View.INVISIBLE);
            appleSignInButton.setVisibility(View.INVISIBLE);
            orSignInLayout.setVisibility(View.INVISIBLE);
            evvonixSignInButton.setVisibility(View.INVISIBLE);
            orRegisterText.setVisibility(View.INVISIBLE);
            loginBodyText.setVisibility(View.INVISIBLE);

            progressBar.setVisibility(View.VISIBLE);
        } else {
            microsoftSignInButton.setVisibility(View.VISIBLE);
            googleSignInButton.setVisibility(View.VISIBLE);
            facebookSignInButton.setVisibility(View.VISIBLE);
            appleSignInButton.setVisibility(View.VISIBLE);
            orSignInLayout.setVisibility(View.VISIBLE);
            evvonixSignInButton.setVisibility(View.VISIBLE);
            orRegisterText.setVisibility(View.VISIBLE);
            loginBodyText.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The result returns through handleMicrosoftResult with id 2000.
     */
    public final void startMicrosoftAuth() {
        Intent intent = new Intent(this, MicrosoftOAuthActivity.class);
        intent.putExtra("RegisterWithEvvonix", true);
        microsoftAuthLauncher.launch(intent);
        setLoading(true);
    }

    /**
     * setResult comes before finish so the calling activity receives the code.
     */
    public final void finishWithResult(int code) {
        setResult(code);
        finish();
    }

    /**
     * Configures the library's Apple button with a client id chosen by package name, the redirect
     * uri, and all response types and scopes. The button's own click handler, attached with the
     * support fragment manager, is what performAappleSignIn triggers. For example, when the
     * package equals this class's package, sid is clientIdStandard; any other package gets
     * clientIdPro.
     */
    public final void setupAppleSignIn() {
        String packageName = App.getAppContext().getPackageName();

        final String sid = packageName.equals("com.evvonix.scanwritr") ? clientIdStandard : clientIdPro;

        SignInWithAppleConfiguration configuration = new SignInWithAppleConfiguration.Builder()
                .clientId(sid)
                .redirectUri(redirectUri)
                .responseType(SignInWithAppleConfiguration.ResponseType.ALL)
                .scope(SignInWithAppleConfiguration.Scope.ALL)
                .build();

        FragmentManager fm = getSupportFragmentManager();
        appleSignInWithButton.setUpSignInWithAppleOnClick(fm, configuration, createAppleCallback());
    }

    /**
     * Shows a flipper page and sets the matching toolbar title. Pages 1 and 3 share the sign-in
     * title, and 2 and 4 share the register title. A number outside 0 to 5 reaches the default
     * label, which shares case 0's title.
     */
    public void showPage(int page) {
        try {
            viewFlipper.setDisplayedChild(page);

            switch (page) {
                default:
                case 0:
                    actionBar.setTitle(StringResources.sign_in_or_register);
                    break;
                case 1:
                    actionBar.setTitle(StringResources.signin);
                    break;
                case 2:
                    actionBar.setTitle(StringResources.ok_register);
                    break;
                case 3:
                    actionBar.setTitle(StringResources.signin);
                    break;
                case 4:
                    actionBar.setTitle(StringResources.ok_register);
                    break;
                case 5:
                    actionBar.setTitle(StringResources.signout);
                    break;
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Asks SignInState for page 5, the viewSignOut index, rather than switching the flipper
     * itself.
     */
    public void showAccountView() {
        try {
            // show the account view
            SignInState.setPendingCode(5);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    // Handles the result of a sign-in attempt
    public void handleLoginResult(int errorCode, String username, String realUserName,
                           String accountName, String accountSurname, String password, String msg, boolean warnIfInactive) {

        // Acts on the outcome code of a credential sign-in. Code 1 shows msg and returns to page
        // 0, code 2 shows the generic error and returns to page 0, and code 0 stores the account;
        // any other code does nothing. For code 1, the Google grant is revoked when the username
        // is google_auth.
        AlertDialog dlg;

        try {
            switch (errorCode) {
                case 1: {
                    pendingResultCode = 0;
                    dlg = AppUtils.showDialogMsgRes(this, StringResources.evvonix_account,
                            msg, false, null);
                    currentDialog = dlg;

                    SignInState.setPendingCode(0);

                    // revoke google token
                    if (username.equals("google_auth")) {
                        GoogleConfig.revokeAccess(getApplicationContext(), App.getAppContext().getPackageName());
                    }

                    break;
                }
                case 2: {
                    pendingResultCode = 0;
                    SignInState.setPendingCode(0);

                    dlg = AppUtils.showDialogByRes(this,
                            StringResources.evvonix_account,
                            StringResources.evvonix_account_error,
                            false, null);
                    currentDialog = dlg;

                    break;
                }
                case 0: {
                    // A null real name falls back to the login name, so the real-name preference
                    // is never stored as null from this path.
                    if (realUserName == null)
                        realUserName = username;

                    // These are the preferences onCreate reads to decide whether an account
                    // already exists, and the ones doSignOut clears.
                    AppUtils.putStringAppPref("evvonix_username", username);
                    AppUtils.putStringAppPref("evvonix_username_real", realUserName);
                    AppUtils.putStringAppPref("evvonix_password", password);
                    AppUtils.putStringAppPref("evvonix_account_name", accountName);
                    AppUtils.putStringAppPref("evvonix_account_surname", accountSurname);

                    // With warnInactive set and warnIfInactive false, the screen stays open on the
                    // account page with msg shown, and pendingResultCode 0 makes a later back
                    // press finish as cancelled. Every other combination finishes with 1.
                    if (warnInactive && !warnIfInactive) {
                        pendingResultCode = 0;
                        dlg = AppUtils.showDialogMsgRes(this, StringResources.evvonix_account,
                                msg, false, null);
                        currentDialog = dlg;

                        showAccountView();
                    }
                    else {
                        // For non-pro users, a SubscriptionCheck on the real user name runs while
                        // the screen finishes, and its callback writes only the subscription
                        // preference. Result 0 stores true, 2 leaves the stored value unchanged,
                        // and any other result stores false.
                        if (!AppUtils.settings.isPro()) {
                            SubscriptionCheck task = new SubscriptionCheck(new SubscriptionCheck.Callback() {
                                @Override
                                public void onResult(int result) {
                                    if (result != 2) {
                                        AppUtils.putBoolAppPref("evvonix_subscription", result == 0);
                                    }
                                }
                            });

                            String[] params = new String[] {realUserName};
                            task.execute(params);
                        }

                        finishWithResult(1);
                    }

                    break;
                }
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Uses the same codes as handleLoginResult, but success does not finish the screen. It stores
     * the account without the real-name preference, sets pendingResultCode to 2, shows msg in
     * registerResultText and requests page 4, so a later back press finishes with 2.
     */
    public void handleRegisterResult(int errorCode, String username, String password, String accountName, String accountSurname, String msg) {
        AlertDialog dlg;

        try {
            switch (errorCode) {
                case 1: {
                    pendingResultCode = 0;
                    SignInState.setPendingCode(0);

                    dlg = AppUtils.showDialogMsgRes(this, StringResources.evvonix_account,
                            msg, false, null);
                    currentDialog = dlg;

                    break;
                }
                case 2: {
                    pendingResultCode = 0;
                    SignInState.setPendingCode(0);

                    dlg = AppUtils.showDialogByRes(this,
                            StringResources.evvonix_account,
                            StringResources.evvonix_account_error,
                            false, null);
                    currentDialog = dlg;

                    break;
                }
                case 0: {
                    AppUtils.putStringAppPref("evvonix_username", username);
                    AppUtils.putStringAppPref("evvonix_password", password);
                    AppUtils.putStringAppPref("evvonix_account_name", accountName);
                    AppUtils.putStringAppPref("evvonix_account_surname", accountSurname);

                    pendingResultCode = 2;
                    registerResultText.setText(msg);

                    SignInState.setPendingCode(4);

                    break;
                }
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    //
    // EVENTS
    //
    public void doRegister(View view) {
        // Reads all three register fields; only this path passes a non-empty confirmation to
        // signInWithCredentials.
        try {
            String username = registerUsernameField.getText().toString();
            String password = registerPasswordField.getText().toString();
            String confPassword = confirmPasswordField.getText().toString();

            signInWithCredentials(username, password, confPassword, true);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Passes an empty confirmation, which signInWithCredentials ignores when register is false.
     */
    public void doSignIn(View view) {
        try {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            signInWithCredentials(username, password, "", false);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    // do sign out
    public void doSignOut(View view) {
        // Asks for confirmation first, and only the positive button clears anything. The stored
        // username is read before the preferences are emptied because the Google revoke depends on
        // it being google_auth. Afterwards, a session opened with warnInactive returns to page 0,
        // and any other session finishes with 3.
        try {
            AppUtils.showDialogRes(this, StringResources.evvonix_account,
                    StringResources.evvonix_account_sign_out,
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // revoke google token
                                String username = AppUtils.getStringPref("evvonix_username","");

                                if (username.equals("google_auth")) {
                                    GoogleConfig.revokeAccess(getApplicationContext(), App.getAppContext().getPackageName());
                                }

                                AppUtils.putStringAppPref("evvonix_username_real", "");
                                AppUtils.putStringAppPref("evvonix_username", "");
                                AppUtils.putStringAppPref("evvonix_password", "");
                                AppUtils.putStringAppPref("evvonix_account_name", "");
                                AppUtils.putStringAppPref("evvonix_account_surname", "");
                                AppUtils.putBoolAppPref("evvonix_subscription", false);

                                if (warnInactive) {
                                    SignInState.setPendingCode(0);
                                } else {
                                    finishWithResult(3);
                                }
                            }
                            catch (Throwable e2) {
                                AppUtils.logError(e2);
                            }
                        }
                    },
                    null);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    // Skip account
    public void doSkip(View view) {
        // Reports RESULT_CANCELED whatever pendingResultCode holds, unlike goBack.
        try {
            setResult(RESULT_CANCELED);
            finish();
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    // go back to login register view, or finish
    public void goBack(View view) {
        // From the login (1) or register (2) page it returns to the choice page. From any other
        // page it finishes with pendingResultCode, for example 2 after a registration shown on
        // page 4, or 0 when nothing succeeded. The toolbar up button and the system back button
        // both come here.
        try {
            if ((viewFlipper.getDisplayedChild() == 1) || (viewFlipper.getDisplayedChild() == 2)) {
                showLoginRegisterUI(view);
            }
            else {
                finishWithResult(pendingResultCode);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    // Get access to the dialog, then manage the lifecycle of the dialog.

    public AlertDialog currentDialog = null;

    // Called when the Activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // setTheme precedes super.onCreate and setContentView so the layout is inflated with that
        // theme.
        try {
            setTheme(StyleRes.scanWritrMainCompat);
            super.onCreate(savedInstanceState);
            setContentView(LayoutRes.activity_account_settings);

            usernameField = (EditText) findViewById(IdRes.txtUsername);
            registerUsernameField = (EditText) findViewById(IdRes.txtRegisterUsername);
            passwordField = (EditText) findViewById(IdRes.txtPassword);
            registerPasswordField = (EditText) findViewById(IdRes.txtRegisterPassword);
            confirmPasswordField = (EditText) findViewById(IdRes.txtConfirmPassword);
            orSignInLayout = (LinearLayout) findViewById(IdRes.llOrSignIn);
            progressBar = (ProgressBar) findViewById(IdRes.progressBarAuthorizing);

            viewFlipper = (AbxViewFlipper)findViewById(IdRes.vfMain);
            registerResultText = (TextView)findViewById(IdRes.txtRegisterResult);
            loggedUserNameText = (TextView)findViewById(IdRes.txtLoggedUserName);
            loginBodyText = (TextView)findViewById(IdRes.txtLoginBody);
            orRegisterText = (TextView)findViewById(IdRes.txtOrRegisterAccountWithUs);

            orRegisterText.setText(AppUtils.fromHtml(getString(StringResources.register_evvonix_account)));

            googleSignInButton = (AppCompatButton) findViewById(IdRes.google_signin_button);
            evvonixSignInButton = (AppCompatButton) findViewById(IdRes.evvonix_signin_button);
            microsoftSignInButton = (AppCompatButton) findViewById(IdRes.microsoft_signin_button);
            facebookSignInButton = (AppCompatButton) findViewById(IdRes.facebook_signin_button);
            appleSignInButton = (AppCompatButton) findViewById(IdRes.apple_signin_button);
            appleSignInWithButton = (SignInWithAppleButton) findViewById(IdRes.sign_in_with_apple_button);

            // The screen starts with the sign-in controls visible and the progress bar hidden;
            // every view setLoading touches is found above this line.
            setLoading(false);

            // A null transformation method shows the button labels as written, instead of the
            // all-caps transformation buttons apply by default.
            googleSignInButton.setTransformationMethod(null);
            evvonixSignInButton.setTransformationMethod(null);
            microsoftSignInButton.setTransformationMethod(null);
            facebookSignInButton.setTransformationMethod(null);
            appleSignInButton.setTransformationMethod(null);

            setupAppleSignIn();

            Toolbar topToolbar = (Toolbar) findViewById(IdRes.topToolbarNew);
            setSupportActionBar(topToolbar);
            actionBar = getSupportActionBar();

            actionBar.setTitle(StringResources.sign_in_or_register);

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Intent it = getIntent();
            warnInactive = it.getBooleanExtra("WARN_INACTIVE", false);

            // A non-empty stored username means an account is already signed in. Its real name, or
            // the username when the real name is empty, goes into loggedUserNameText and the
            // account page is requested. With no stored username, a fresh SignInState gets
            // beginRegistrationAsync.
            String username = AppUtils.getStringPref("evvonix_username","");
            String password = AppUtils.getStringPref("evvonix_password","");

            if (!username.equals("")) {
                String realUserName = AppUtils.getStringPref("evvonix_username_real","");
                loggedUserNameText.setText(realUserName.equals("") ? username : realUserName);
                showAccountView();
            }
            else {
                if (SignInState.isFresh()) {
                    SignInState.beginRegistrationAsync();
                }
            }

            // With warnInactive and a fresh SignInState the stored credentials are sent again;
            // when nothing is stored they are empty strings.
            if (warnInactive) {
                if (SignInState.isFresh()) {
                    signInWithCredentials(username, password, "", false);
                }
            }

            googleSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startGoogleAuth();
                }
            });

            microsoftSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startMicrosoftAuth();
                }
            });

            facebookSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startFacebookAuth();
                }
            });

            appleSignInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    performAppleSignIn();
                }
            });

            evvonixSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoginUI(v);
                }
            });

            // Launchers are registered here, still inside onCreate, as the result API requires;
            // the listeners above use them only on a later click. attachActivity then hands this
            // instance to SignInState until onDestroy detaches it.
            registerAuthLaunchers();
            SignInState.attachActivity(this);

            // A non-null last message kept by SignInState is shown in registerResultText.
            String lastMsg = SignInState.getLastMessage();

            if (lastMsg != null) {
                registerResultText.setText(lastMsg);
            }

            // Back presses go through goBack, so back on the login or register page returns to the
            // choice page instead of closing the screen.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    goBack(null);
                }
            };

            getOnBackPressedDispatcher().addCallback(this, callback);
        }
        catch (Exception e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // Called when the activity is destroyed
    @Override
    public void onDestroy()
    {
        // SignInState is reset only when the activity is finishing. On a configuration change
        // isFinishing is false, so whatever SignInState holds is kept for the recreated activity.
        try {
            super.onDestroy();

            SignInState.detachActivity();

            if (isFinishing()) {
                SignInState.reset();
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate, and it behaves like back.
        if (id == android.R.id.home) {
            goBack(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Called when the Activity is no longer the focus on the device
    @Override
    public void onPause()
    {
        // Dismisses the dialog last stored in currentDialog, so it does not stay attached when the
        // activity leaves the foreground. Dialogs never stored there, such as those built in
        // handleAuthResult's runnables or the sign-out confirmation, are left alone.
        try {
            super.onPause();

            AlertDialog dlg = currentDialog;
            if (dlg != null) {
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart ()
    {
        // Reports the activity start to Google Analytics, and onStop reports the matching stop; a
        // failure in either is only logged.
        try {
            super.onStart();

            com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    @Override public void onStop ()
    {
        try {
            super.onStop();

            com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Requests page 0 through SignInState; showLoginUI and showRegisterUI do the same for pages 1
     * and 2.
     */
    public void showLoginRegisterUI(View view) {
        try {
            SignInState.setPendingCode(0);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Wired to the account sign-in button in onCreate.
     */
    public void showLoginUI(View view) {
        // show the login view
        try {
            SignInState.setPendingCode(1);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public void showRegisterUI(View view) {
        try {
            SignInState.setPendingCode(2);
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }
}
