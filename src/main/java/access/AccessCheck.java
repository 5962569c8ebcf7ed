package access;

import android.app.Activity;

import com.evvonix.scanwritr.AppUtils;

/**
 * Licence gate for paid features. A feature is granted only when the purchase state that
 * PurchaseManager verified holds its flag bit; otherwise the purchase offer is shown and access is
 * refused.
 */
public abstract class AccessCheck {
    /**
     * The cloud folders: a pro feature, like AppUtils.isCloudEnabled, so it takes the pro flag
     * (bit 2 of the purchase flags) that the large pack and the upgrade unlock.
     */
    public static final int CLOUD_FEATURE = 2;

    /**
     * @param path the folder the user wants to open, relative to the documents folder
     */
    public static boolean isGranted(Activity activity, int feature, String path) {
        try {
            if ((AppUtils.settings.getAllowedFlags() & feature) != 0) {
                return true;
            }
            // a mode other than 0, 1 and 2 shows the general purchase offer instead of starting a
            // purchase at once
            AppUtils.settings.checkAndExport(3, activity);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
        return false;
    }
}
