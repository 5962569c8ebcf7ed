/*
 * Picks an ad network and loads a banner from it, keeping all state in static fields that every
 * caller shares. showAds hands the work to a BackgroundTask: doInBackground resolves the network
 * name, fetching it from the server only while none is cached, and onPostExecute then loads either
 * the Amazon layout or the AdMob view. The two listeners react to the results by updating loading
 * and retryPending, setting AppController progress or status, and sending analytics events. After
 * any successful load, retryPending makes later showAds calls return at once until reset clears
 * it.
 */
package app.scan.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.evvonix.scanwritr.AppController;
import com.evvonix.scanwritr.AppUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdManager {
    /**
     * Cached server answer. It stays null until a fetch succeeds, so a failed fetch leaves it null
     * and the next showAds call asks the server again.
     */
    public static String adNetwork;
    /**
     * Set to true by the Amazon failure listener and cleared by either success listener or by
     * reset. While it is true, handleAdNetwork skips Amazon and requests AdMob.
     */
    public static boolean loading;
    /**
     * Set after either network delivers an ad. While it is true, showAds returns without
     * requesting anything.
     */
    public static boolean retryPending;

    public static String getAdNetwork() {
        return adNetwork;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static void setAdNetwork(String network) {
        adNetwork = network;
    }

    public static void setRetryPending(boolean pending) {
        retryPending = pending;
    }

    public static void setLoading(boolean value) {
        loading = value;
    }

    public static void markLoaded() {
        clearLoading();
    }

    public static String fetchAdNetwork() throws IOException, JSONException {
        return requestAdNetwork();
    }

    public static void loadAdMob(AdView adView) {
        requestAdMob(adView);
    }

    public static void loadAmazon(AdLayout amazonView) {
        requestAmazon(amazonView);
    }

    /**
     * Clears both flags but keeps the cached network, so the next showAds call requests an ad
     * without asking the server again.
     */
    public static void reset() {
        clearLoading();
        retryPending = false;
    }

    public static void clearLoading() {
        loading = false;
    }

    /**
     * Posts a small JSON body containing the Android release string and returns the adNetwork
     * field of the JSON reply. Connection and stream errors propagate as IOException, and parse
     * errors or a missing key propagate as JSONException. The writer is closed before the reply is
     * read, and the connection is disconnected in finally on every path.
     */
    public static String requestAdNetwork() throws IOException, JSONException {
        URL url = new URL("https://" + AppUtils.getServerHost() + "/api/vanad/v1/getadnetwork/");
        String body = "{\"osVersion\":\"Android " + Build.VERSION.RELEASE +
                "\",\"appVersion\":\"TW 1.0\",\"tag\":\"\"}";
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            try {
                wr.write(body);
                wr.flush();
            } finally {
                wr.close();
            }

            String response = AppUtils.readStream(conn.getInputStream());
            JSONObject json = new JSONObject(response);
            return json.getString("adNetwork");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Shared by every AdView passed to requestAdMob. On failure it reports no-fill apart from all
     * other error codes and sets status index 0. On success it clears loading, sets retryPending
     * and sets progress to 0. Every Throwable is logged inside the callback.
     */
    public static AdListener admobListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            try {
                int err = adError.getCode();
                if (err == AdRequest.ERROR_CODE_NO_FILL) {
                    AppUtils.sendAnalyticsEvent("ad", "no ad", "admob", null);
                } else {
                    AppUtils.sendAnalyticsEvent("ad", "no network", "admob", null);
                }
                AppController.setStatusIndex(0);
            } catch (Throwable e) {
                AppUtils.logError(e);
            }
        }

        @Override
        public void onAdLoaded() {
            try {
                AdManager.markLoaded();
                AdManager.setRetryPending(true);
                AppController.setProgress(0);
                AppUtils.sendAnalyticsEvent("ad", "ad received", "admob", null);
            } catch (Throwable e) {
                AppUtils.logError(e);
            }
        }
    };

    /**
     * Amazon counterpart of admobListener. Success sets progress 1 instead of 0. Failure sets
     * loading to true, so the next showAds call takes the AdMob path, and sets status index 1.
     * Collapse, dismiss and expand events are ignored.
     */
    public static com.amazon.device.ads.AdListener amazonListener = new com.amazon.device.ads.AdListener() {
        @Override
        public void onAdLoaded(Ad ad, AdProperties properties) {
            try {
                AdManager.markLoaded();
                AdManager.setRetryPending(true);
                AppController.setProgress(1);
                AppUtils.sendAnalyticsEvent("ad", "ad received", "amazon", null);
            } catch (Throwable e) {
                AppUtils.logError(e);
            }
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            try {
                AdError.ErrorCode err = adError.getCode();
                Log.w("Amazon ADS", adError.getMessage());
                if (err == AdError.ErrorCode.NO_FILL) {
                    AppUtils.sendAnalyticsEvent("ad", "no ad", "amazon", null);
                } else {
                    AppUtils.sendAnalyticsEvent("ad", "no network", "amazon", null);
                }
                AdManager.setLoading(true);
                AppController.setStatusIndex(1);

            } catch (Throwable e) {
                AppUtils.logError(e);
            }
        }

        @Override
        public void onAdCollapsed(Ad ad) {
        }

        @Override
        public void onAdDismissed(Ad ad) {
        }

        @Override
        public void onAdExpanded(Ad ad) {
        }
    };

    /**
     * Installs an empty test-device list as the global MobileAds configuration, attaches the
     * shared listener and starts a default request, whose outcome arrives in admobListener. A null
     * view or an SDK error is logged, not thrown.
     */
    public static void requestAdMob(AdView adView) {
        try {
            ArrayList<String> testDeviceIds = new ArrayList<>();
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            adView.setAdListener(admobListener);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }


    /**
     * Returns at once while retryPending is set. Otherwise the network name is resolved in
     * doInBackground and acted on in onPostExecute. Every exception is swallowed.
     */
    public static void showAds(final AdView adView, final AdLayout amazonView, final Context context) {
        try {
            if (AdManager.retryPending) {
                return;
            }

            new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return resolveAdNetwork((String[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    handleAdNetwork((String) result);
                }

                // Its arguments are ignored. Any failure returns "" without caching anything, so
                // the next call tries the fetch again.
                public String resolveAdNetwork(String... params) {

                    try {
                        if (AdManager.getAdNetwork() == null) {
                            AdManager.setAdNetwork(AdManager.fetchAdNetwork());

                        }
                        return AdManager.getAdNetwork();
                    } catch (Throwable e) {
                        return "";
                    }
                }

                // Only the answer "AdMob" leads to a request; any other answer, including "" after
                // a failed fetch, shows nothing. Example: if isAmazonSafe is true, loading is
                // false and amazonView is not null, Amazon is requested. If that request fails,
                // loading becomes true and the next call loads adView instead.
                public void handleAdNetwork(String adNetwork) {
                    try {
                        if (adNetwork.equals("AdMob")) {
                            if (AppUtils.isAmazonSafe(context) && !AdManager.isLoading() &&
                                    amazonView != null) {

                                AdManager.loadAmazon(amazonView);
                            } else {
                                AdManager.loadAdMob(adView);
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }.execute2(new String[0]);
        } catch (Throwable e) {
// do nothing
        }
    }

    /**
     * The shared listener is attached on every call, but a load with default targeting starts only
     * when the layout is neither loading nor showing. Repeat calls during a load or while an ad is
     * displayed therefore add nothing.
     */
    public static void requestAmazon(AdLayout amazonView) {
        try {
            amazonView.setListener(amazonListener);
            AdTargetingOptions adOptions = new AdTargetingOptions();
            if (!amazonView.isLoading() && !amazonView.isShowing()) {
                amazonView.loadAd(adOptions);
            }

        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }


}
