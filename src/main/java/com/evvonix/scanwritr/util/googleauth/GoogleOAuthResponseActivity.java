/*
 * On resume, copies the code, error and state query parameters of the redirect URI into
 * GOOGLE_CODE, GOOGLE_ERROR and STATE extras, starts GoogleOAuthActivity with them, then finishes.
 */
package com.evvonix.scanwritr.util.googleauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Receives the OAuth redirect and forwards its parameters to GoogleOAuthActivity
public class GoogleOAuthResponseActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the pass-through window is translucent and has no title.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips forwarding once finish has been called.
        if ( !isFinishing() )
        {
            Intent iIntent = getIntent();

            // A parameter missing from the redirect comes back as null and is passed on as a null
            // extra.
            String authCode = iIntent.getData().getQueryParameter("code");
            String errorCode = iIntent.getData().getQueryParameter("error");
            String state = iIntent.getData().getQueryParameter("state");

            Intent intent = new Intent(this, GoogleOAuthActivity.class);
            // Clears any activities above an existing GoogleOAuthActivity in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("GOOGLE_CODE", authCode);
            intent.putExtra("GOOGLE_ERROR", errorCode);
            intent.putExtra("STATE", state);
            startActivity(intent);
            finish();
        }
    }

}
