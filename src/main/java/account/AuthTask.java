package account;

import app.scan.core.BackgroundTask;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Exchanges a sign-in provider's token for the service's own token. Run with
 * {auth type, provider token, provider}; the callback gets the service token, the account's
 * e-mail address, the provider it was given, and "" or an error message.
 */
public class AuthTask extends BackgroundTask<String, Void, String[]> {

    public interface Callback {
        void onResult(String jwt, String address, String provider, String error);
    }

    public final Callback callback;

    public AuthTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public String[] doInBackground(String... params) {
        String authType = params[0];
        String token = params[1];
        String provider = params[2];
        try {
            JSONObject obj = AuthClient.request("registeroauthuser", "provider=" + URLEncoder.encode(provider, "utf-8")
                    + "&token=" + URLEncoder.encode(token, "utf-8")
                    + "&auth_type=" + URLEncoder.encode(authType, "utf-8")
                    + "&client_id=" + URLEncoder.encode(AuthExtras.clientId, "utf-8"));
            if (obj.getLong("code") != 0) {
                return new String[] {null, null, provider, obj.optString("message", "Sign-in refused")};
            }
            return new String[] {obj.getString("token"), obj.optString("email", ""), provider, ""};
        }
        catch (Throwable e) {
            return new String[] {null, null, provider, AuthClient.failure(e)};
        }
    }

    @Override
    public void onPostExecute(String[] result) {
        if (callback != null) {
            callback.onResult(result[0], result[1], result[2], result[3]);
        }
    }
}
