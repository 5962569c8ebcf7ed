/*
 * Runs an interactive Microsoft sign-in through a single-account MSAL client and returns the
 * result to the activity that started it. onCreate sets up the screen. Each onResume that finds no
 * sign-in in progress creates the client, loads any current account, signs that account out, and
 * only then calls signIn. The callback from createAuthCallback ends the activity on success, error
 * and cancel alike: success returns RESULT_OK with token extras, and the other outcomes return
 * RESULT_CANCELED. All of these steps share the signingIn flag and the singleAccountApp field.
 */
package com.evvonix.scanwritr.util.microsoftauth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import com.evvonix.scanwritr.AppUtils;

import microsoft.AuthConfig;
import account.AuthExtras;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.res.StyleRes;

public class MicrosoftOAuthActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * This stays null until the client-created callback in onResume stores the client. signIn and
     * signOutAndSignIn dereference it, so they can only run after that callback.
     */
    public ISingleAccountPublicClientApplication singleAccountApp;
    /**
     * True while a sign-in, or the client setup, account load and sign-out before it, is in
     * progress. onResume checks it so that returning from the sign-in screen does not recreate
     * the client and start over.
     */
    public boolean signingIn = false;
    public boolean signInPending = false;

    /**
     * Both scopes are requested together in every interactive signIn call. The final modifier
     * fixes the array reference, not its elements.
     */
    public final static String[] scopes = {"User.Read","Files.Read"};

    public final void handleError(MsalException exception){
        // Errors are not reported here.
    }

    /**
     * Both UserName and UserEmail carry the account's username. ExpiresAt carries the value from
     * getExpiresOn, and AccessToken carries the token string. The caller receives these extras
     * with RESULT_OK.
     */
    public final void finishWithAuthResult( IAuthenticationResult authenticationResult){

        Intent data = new Intent();
        data.putExtra( "UserName", authenticationResult.getAccount().getUsername());
        data.putExtra( "UserEmail", authenticationResult.getAccount().getUsername());
        data.putExtra( "AccessToken", authenticationResult.getAccessToken());
        data.putExtra( "ExpiresAt", authenticationResult.getExpiresOn());
        setResult(RESULT_OK, data);

        this.finish();
    }

    /**
     * The literal CANCEL marks a user cancel: the result is RESULT_CANCELED with no error extra. A
     * caller can therefore tell a cancel from a failure by checking whether AuthExtras.ERROR_EXTRA
     * is present. message must be non-null because equals is called on it; every caller here
     * passes a literal.
     */
    private void finishWithMessage( String message )
    {
        signingIn = false;
        Intent data = new Intent();

        if (!message.equals("CANCEL"))
        {
            data.putExtra( AuthExtras.ERROR_EXTRA, message);
        }
        setResult(RESULT_CANCELED, data);
        this.finish();
    }

    /**
     * A fresh callback is built for each signIn call, and every one of its three paths finishes
     * the activity.
     */
    public final AuthenticationCallback createAuthCallback(){

        AuthenticationCallback resultCallback = new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // Successfully got a token
                Log.d("Authentication", "Successfully authenticated");
                signingIn = false;
                finishWithAuthResult(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                // Failed to acquireToken
                Log.d("Authentication", "Authentication failed: " + exception.toString());

                handleError(exception);
                // Any MSAL error during sign-in reports this same message, whatever its cause.
                finishWithMessage("User denied authentication.");

            }

            @Override
            public void onCancel() {
                // User canceled the authentication
                Log.d("Authentication", "User cancelled login.");

                finishWithMessage("CANCEL");
            }
        };

        return resultCallback;
    }

    /**
     * signingIn is set again even though onResume already set it, so the flag stays true while the
     * interactive screen is shown.
     */
    public final void signIn(){
        signingIn=true;

        singleAccountApp.signIn(this, null, scopes, createAuthCallback());
    }

    /**
     * Signs out any existing account first, so every run ends in an interactive sign-in rather
     * than reusing a cached account. If sign-out fails, the error is logged, no sign-in follows
     * and the activity ends with RESULT_CANCELED.
     */
    public final void signOutAndSignIn(IAccount previousAccount)
    {
        signingIn=true;

        if ( previousAccount != null)
        {
            singleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback(){

                @Override
                public void onSignOut()
                {
                    Log.d( "ABX-LOG","Successfully signed out. Do login." );

                    signIn();
                }

                @Override
                public void onError(MsalException exception)
                {
                    Log.d( "ABX-LOG","We could not sign out, so we can not sign in.");
                    AppUtils.logError(exception );
                    finishWithMessage("An error occured during authentication.");
                }
            });

            return;
        }
        else{
            Log.d( "ABX-LOG","Account is null. Just sign in." );

            signIn();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme( StyleRes.scanWritrMainCompat );
        setContentView( LayoutRes.activity_microsoft_oauth );


        // The layout must contain a Toolbar with the id topToolbarNew. It is installed as the
        // support action bar, which is why getSupportActionBar below returns it.
        Toolbar pPageToolbar = (Toolbar) findViewById( IdRes.topToolbarNew );
        setSupportActionBar( pPageToolbar );

        androidx.appcompat.app.ActionBar pPageAppBar = getSupportActionBar();
        pPageAppBar.setTitle( StringResources.loggin_in_to_your_microsoft_account ) ;
        // Home and up are both turned off, so the action bar offers no back navigation out of the
        // sign-in.
        pPageAppBar.setDisplayShowHomeEnabled( false );
        pPageAppBar.setDisplayHomeAsUpEnabled( false );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2000 clears the flag here. After that, the next onResume runs the
        // whole client setup again.
        if ( requestCode == 2000)
        {
            signingIn = false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();


        // The first resume after onCreate finds the flag false and starts the flow. Later resumes
        // stop here until one of the finish paths or onActivityResult clears the flag.
        if ( signingIn)
        {
            return;
        }

        signingIn = true;

        int nAuthConfig = AuthConfig.getConfigResId();

        // Create MSAL Client.
        PublicClientApplication.createSingleAccountPublicClientApplication(this.getApplicationContext(), nAuthConfig, new IPublicClientApplication.ISingleAccountApplicationCreatedListener()
        {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application)
            {
                singleAccountApp = application;

                // Load current account if a user is already signed in.
                singleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback()
                {
                    @Override
                    public void onAccountLoaded(IAccount activeAccount)
                    {
                        Log.d( "ABX-LOG","Account loaded. Do sign out and then sign in." );

                        // activeAccount is null when nobody is signed in. In that case
                        // signOutAndSignIn skips the sign-out and goes straight to signIn.
                        signOutAndSignIn(activeAccount);
                    }

                    @Override
                    public void onAccountChanged(IAccount priorAccount, IAccount currentAccount)
                    {
                        Log.d( "ABX-LOG","Account loaded (changed). Do sign out and then sign in." );

                        // When the account has changed, it is the prior account that gets signed
                        // out before the interactive sign-in.
                        signOutAndSignIn(priorAccount);
                    }

                    @Override
                    public void onError(MsalException exception)
                    {
                        Log.d( "ABX-LOG","Account not loaded. Just sign in." );

                        // A failed account lookup does not abort the flow; it goes straight to
                        // sign-in with no sign-out first.
                        signIn();
                    }
                });
            }

            @Override
            public void onError(MsalException exception)
            {
                handleError(exception);

                // If client creation fails, the activity ends with RESULT_CANCELED and an error
                // extra, and no sign-in is attempted.
                finishWithMessage("An error occured during authentication.");

            }
        });
    }
}
