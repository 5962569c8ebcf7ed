package account;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Renews the service's token of a token account. Blocking: call it off the main thread.
 */
public class AuthClient {

    public static class AuthResult {
        /** "" when a new token was given, else the reason. */
        public String errorMessage = "";
        /** The new token, stored as the account's password. */
        public String password = "";
    }

    public AuthResult authenticate(String clientId, String password, String scope) {
        AuthResult result = new AuthResult();
        try {
            JSONObject obj = request("refreshtoken", "client_id=" + URLEncoder.encode(clientId, "utf-8")
                    + "&evvonix_token=" + URLEncoder.encode(password, "utf-8")
                    + "&scope=" + URLEncoder.encode(scope, "utf-8"));
            if (obj.getLong("code") == 0) {
                result.password = obj.getString("token");
            }
            else {
                result.errorMessage = obj.optString("message", "The sign-in was refused.");
            }
        }
        catch (Throwable e) {
            result.errorMessage = failure(e);
        }
        return result;
    }

    /**
     * A GET on the service's vanauth/v2/{path}/ with the query, the app's language and platform;
     * returns the answer's JSON.
     */
    static JSONObject request(String path, String query) throws Exception {
        URL url = new URL("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/" + path + "/?" + query
                + "&" + App.getLanguageQuery() + "&platformid=" + App.getPlatformId());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String text;
        try {
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            text = AppUtils.readStream(conn.getInputStream());
        }
        finally {
            conn.disconnect();
        }
        return new JSONObject(text);
    }

    /** Logs a failed request and gives its message. */
    static String failure(Throwable e) {
        AppUtils.logError(e);
        String msg = e.getMessage();
        return (msg == null || msg.isEmpty()) ? e.toString() : msg;
    }
}
