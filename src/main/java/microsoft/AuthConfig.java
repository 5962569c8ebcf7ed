package microsoft;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;

import app.res.RawRes;

/**
 * The MSAL configuration of this build, and signing the Microsoft account out.
 */
public abstract class AuthConfig {

    /**
     * The raw MSAL configuration for this build: debug builds and release builds are signed with
     * different keys, and the free and pro apps have their own packages, so each has its own
     * redirect URI.
     */
    public static int getConfigResId() {
        Context context = App.getAppContext();
        boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        boolean pro = AppUtils.settings.isPro();
        if (debug) {
            return pro ? RawRes.ms_auth_config_account_debug_pro : RawRes.ms_auth_config_account_debug_free;
        }
        return pro ? RawRes.ms_auth_config_account_release_pro : RawRes.ms_auth_config_account_release_free;
    }

    /** Signs the current Microsoft account out of the single-account client. */
    public static void signOut(Context context) {
        try {
            PublicClientApplication.createSingleAccountPublicClientApplication(context.getApplicationContext(), getConfigResId(),
                    new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(ISingleAccountPublicClientApplication application) {
                            application.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                                @Override
                                public void onSignOut() {
                                }

                                @Override
                                public void onError(MsalException exception) {
                                    AppUtils.logError(exception);
                                }
                            });
                        }

                        @Override
                        public void onError(MsalException exception) {
                            AppUtils.logError(exception);
                        }
                    });
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
    }
}
