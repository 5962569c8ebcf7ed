package app.template;

import com.evvonix.scanwritr.AppUtils;

import java.util.Date;

/**
 * The state of the cloud trial offer as stored in the app preferences: its mode, its end date and
 * the banner text, in which #DATE# stands for the end date. refresh() reads them again, for
 * example after a purchase changed them.
 */
public class DocumentTemplate {
    /** no trial */
    public static final int MODE_NONE = 0;
    /** a trial is running until the end date */
    public static final int MODE_RUNNING = 1;
    /** the trial has ended */
    public static final int MODE_ENDED = 2;

    public int mode = MODE_NONE;
    public long endTime = 0;
    public String template = "";

    public DocumentTemplate() {
        refresh();
    }

    public void refresh() {
        try {
            mode = AppUtils.getIntPref("cloud_trial_mode", MODE_NONE);
            endTime = Long.parseLong(AppUtils.getStringPref("cloud_trial_end", "0"));
            template = AppUtils.getStringPref("cloud_trial_text", "");
            // a running trial past its end date counts as ended
            if (mode == MODE_RUNNING && endTime > 0 && endTime < System.currentTimeMillis()) {
                mode = MODE_ENDED;
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public int getMode() {
        return mode;
    }

    public Date getDate() {
        return new Date(endTime);
    }

    public String getTemplate() {
        return template;
    }
}
