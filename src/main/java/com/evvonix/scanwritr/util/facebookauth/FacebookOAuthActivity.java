/*
 * Runs a Facebook login that asks for the email read permission and returns the outcome to the
 * calling activity. onCreate sets up the toolbar. startLogin then registers a callback with the
 * shared LoginManager before the login starts. onActivityResult passes the login screen's result
 * to the CallbackManager, which dispatches it to that callback. On success a Graph me-request
 * fetches the email, and the email and access token go back with RESULT_OK, while a cancel or an
 * error finishes with RESULT_CANCELED. The static logOut works on whichever token is current and
 * needs no instance.
 */
package com.evvonix.scanwritr.util.facebookauth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.res.StyleRes;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOAuthActivity extends AppCompatActivity
{
    public LoginManager loginManager;
    public CallbackManager callbackManager;
    public Collection permissions = Arrays.asList("email");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // startLogin replaces callbackManager with the instance it registers, so this forwarding
        // is what reaches the onSuccess, onCancel or onError callback set up there.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(StyleRes.scanWritrMainCompat);
        setContentView(LayoutRes.activity_facebook_o_auth);

        Toolbar toolbar = findViewById(IdRes.topToolbarFB);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(StringResources.loggin_in_to_your_facebook_account);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        this.callbackManager = CallbackManager.Factory.create();
        // startLogin must run first: it assigns loginManager, which the next line dereferences,
        // and it registers the callback before the login screen can return.
        startLogin();
        loginManager.logInWithReadPermissions(this, permissions);
    }

    public void startLogin()
    {
        loginManager = LoginManager.getInstance();
        this.callbackManager = CallbackManager.Factory.create();
        loginManager.registerCallback(this.callbackManager, new FacebookCallback()
        {
            @Override
            public void onCancel()
            {
                Log.d("LoginScreen", "---onCancel");
                // CANCEL is the marker setErrorResult checks for to leave out the FacebookError
                // extra.
                returnError(FacebookOAuthActivity.this, "CANCEL");
            }

            @Override
            public void onError(FacebookException e)
            {
                Log.d("LoginScreen", "----onError: " + e.getMessage());
                returnError(FacebookOAuthActivity.this, e.getMessage());
            }

            @Override
            public void onSuccess(Object o)
            {
                LoginResult loginResult = (LoginResult) o;
                final AccessToken accessToken = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // If the object is null, or a JSON or null-pointer exception occurs, the
                        // exception is only printed and no result method runs, so the activity is
                        // not finished here.
                        if (jsonObject != null) {
                            try {
                                String email = jsonObject.getString("email");
                                returnSuccess(FacebookOAuthActivity.this, email, accessToken.getToken());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Both name and email are requested, but onCompleted reads only email.
                parameters.putString("fields", "name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

        });


    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * These static helpers forward to the instance methods; the anonymous callbacks call them with
     * FacebookOAuthActivity.this.
     */
    public static void returnError(FacebookOAuthActivity act, String errorMessage)
    {
        act.setErrorResult(errorMessage);
    }

    public static void returnSuccess(FacebookOAuthActivity act, String email, String token)
    {
        act.setSuccessResult(email, token);
    }

    // A cancelled login is reported without an error message
    public final void setErrorResult(String error)
    {
        Intent data = new Intent();
        // So a cancel returns an intent with no extras, while any other failure carries its
        // message under FacebookError.
        if (!error.equals("CANCEL")) {
            data.putExtra("FacebookError", error);
        }
        setResult (RESULT_CANCELED, data);
        finish();
    }

    public final void setSuccessResult(String userEmail, String token)
    {
        Intent data = new Intent();
        // UserName and UserEmail both carry the email, because the name field is never read from
        // the Graph response.
        data.putExtra("UserName", userEmail);
        data.putExtra("UserEmail", userEmail);
        data.putExtra("AccessToken", token);
        setResult (RESULT_OK, data);
        finish();
    }

    // Revokes the app's permissions, then logs out locally
    public static void logOut()
    {
        if (AccessToken.getCurrentAccessToken() == null)
        {
            return;
        }

        // The DELETE runs asynchronously, and the local logout in its callback runs whatever the
        // response is, error included.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse graphResponse)
            {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

}
