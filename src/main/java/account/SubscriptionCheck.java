package account;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;

import app.scan.core.BackgroundTask;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the service whether the signed-in user has a subscription. Run with {user name}; the
 * callback gets 0 for a subscription, 1 for none (or refused credentials), and 2 when the
 * service could not answer, which leaves the stored state as it was.
 */
public class SubscriptionCheck extends BackgroundTask<String, Void, Integer> {

    public interface Callback {
        void onResult(int result);
    }

    public final Callback callback;

    public SubscriptionCheck(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Integer doInBackground(String... params) {
        try {
            String url = "https://" + AppUtils.getServerHost() + "/api/vanfileconvert/v1/checksubscription/?platformid=" + App.getPlatformId()
                    + "&" + App.getLanguageQuery()
                    + "&username=" + URLEncoder.encode(params[0], "utf-8");
            JSONObject[] response = new JSONObject[1];
            AppUtils.FetchResult result = AppUtils.fetchJson(url,
                    AppUtils.getStringPref("evvonix_username", ""),
                    AppUtils.getStringPref("evvonix_password", ""), true, response);
            switch (result) {
                case OK:
                    return response[0].getInt("resultcode") == 0 ? 0 : 1;
                case INVALID_AUTH:
                    return 1;
                default:
                    return 2;
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
            return 2;
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        if (callback != null) {
            callback.onResult(result == null ? 2 : result);
        }
    }
}
