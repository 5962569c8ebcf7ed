/*
 * Drives the main screen through its upgrade, banner and settings paths and checks what the app
 * shows and records. Each test first skips the intro and starts the main activity, then acts
 * through the base class's drawer, tap and settle helpers. The upgrade test reads the latest
 * dialog's message and checks that settings stay unpaid. The banner test scans recorded analytics
 * hits for a no-fill event. The opt-out test follows the started settings intent into its
 * preference fragment.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.res.IdRes;
import app.res.StringResources;

/** Upgrade, ads and analytics from the main screen: no store, no ad fills, the analytics stand-in. */
public class PurchaseAdsJobsTest extends AppTestBase {

    private void startWithoutIntro() {
        skipIntro();
        startMain();
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", dialog);
        assertTrue(dialog.isShowing());
        // Reads the platform message view, so it works only for dialogs that show their text
        // there.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void upgradeFromTheDrawerAndTheRemoveAdsButtonStaysUnpaid() {
        startWithoutIntro();
        String offline = app.getString(StringResources.export_pay_offline_body);

        drawer(IdRes.drawer_upgrade);
        assertEquals(offline, shownMessage());
        // Dismissing lets the next isShowing check fail if the remove-ads button opens no new
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();

        tap(main.findViewById(IdRes.btnRemoveAds));
        settle();
        assertEquals(offline, shownMessage());

        assertFalse(AppUtils.settings.isPro());
        // Zero means the refused purchase set no allowed flag.
        assertEquals(0, AppUtils.settings.getAllowedFlags());
        assertTrue(main.navigationView.getMenu().findItem(IdRes.drawer_upgrade).isVisible());
    }

    @Test
    public void bannerAreaFallsBackWhenNoAdFills() {
        startWithoutIntro();
        assertEquals(View.VISIBLE, main.adContainerWrapper.getVisibility());
        assertNotNull(main.adView);
        assertEquals(View.GONE, main.adView.getVisibility());
        assertEquals(View.VISIBLE, main.removeAdsLayout.getVisibility());
        boolean noFillReported = false;
        for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getHits()) {
            // The or-assignment keeps the flag true once any hit matches; the keys are the hit's
            // event category, action and label.
            noFillReported |= "ad".equals(hit.get("&ec")) && "no ad".equals(hit.get("&ea")) && "admob".equals(hit.get("&el"));
        }
        assertTrue("the no-fill is reported", noFillReported);
    }

    @Test
    public void analyticsOptOutSettingReachesTheStandIn() {
        startWithoutIntro();
        assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
        drawer(IdRes.drawer_settings);
        // Robolectric only records the started intent, so the settings screen is built by hand
        // from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settle();
        PreferenceFragmentCompat fragment = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            // If several preference fragments are attached, the last one listed is kept.
            if (f instanceof PreferenceFragmentCompat) fragment = (PreferenceFragmentCompat) f;
        }
        assertNotNull(fragment);
        TwoStatePreference send = fragment.findPreference("pref_send_ana");
        assertTrue(send.isChecked());
        // The preference starts checked; one tap unchecks it, which should turn analytics opt-out
        // on.
        tapPreference(fragment, "pref_send_ana");
        settle();
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
    }
}
