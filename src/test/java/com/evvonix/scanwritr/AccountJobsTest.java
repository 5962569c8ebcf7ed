/*
 * Drives the account features through the UI. Each test starts the main screen without its intro
 * and opens the account screen from the drawer. The tests cover registration, e-mail sign-in and
 * sign-out, refused input, the Google, Microsoft, Facebook and Apple flows, and account deletion.
 * Account screens are built by hand from the intent the drawer produced, and they are kept in
 * screens so that finished ones can be destroyed before the next is built and after each test.
 * Outcomes are read from the flipper's shown child, result codes, stored preferences and dialog
 * messages, and the test waits on conditions for answers that arrive later.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import account.AuthExtras;
import androidx.fragment.app.Fragment;
import app.res.IdRes;
import app.res.StringResources;
import com.welsavel.signinwithapplebutton.view.SignInWithAppleButton;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthResponseActivity;
import com.evvonix.scanwritr.util.facebookauth.FacebookOAuthActivity;
import com.evvonix.scanwritr.util.microsoftauth.MicrosoftOAuthActivity;

/** The account jobs from the main screen's drawer, against the maker's sign-in stand-in. */
public class AccountJobsTest extends AppTestBase {

    private void startWithoutIntro() {
        skipIntro();
        startMain();
    }

    /**
     * Holds every account screen the test built, so the finished ones can be destroyed later; the
     * list is never cleared, and the isDestroyed check keeps a screen from being destroyed twice.
     */
    private final List<ActivityController<AccountSettingsActivity>> screens = new ArrayList<>();

    /** Ends the account screens that finished, as the system does (their onDestroy resets the sign-in state). */
    @After
    public void destroyFinishedScreens() {
        for (ActivityController<AccountSettingsActivity> screen : screens) {
            // pause, stop and destroy run in lifecycle order, and screens that are still open are
            // left alone.
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    /** Taps the drawer's sign-in item and starts the account screen with the intent the main activity built. */
    private AccountSettingsActivity openAccountFromDrawer() {
        drawer(IdRes.nav_login);
        // getNextStartedActivity hands over the intent that the drawer tap started, and it returns
        // null when nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("the drawer opens the account screen", intent);
        assertEquals(AccountSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Finished screens end before the new one is built, so an old screen's sign-in reset in
        // onDestroy cannot run after the new screen has set up.
        destroyFinishedScreens();
        // The screen is built from the drawer's own intent, so the extras the main activity added
        // reach it as they would in the app.
        ActivityController<AccountSettingsActivity> screen = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup();
        screens.add(screen);
        settle();
        return screen.get();
    }

    private static Dialog shownDialog() {
        // Only the most recent dialog is checked; an older dialog that is still showing is not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", dialog);
        assertTrue("the dialog is showing", dialog.isShowing());
        return dialog;
    }

    /** Types into a field of the shown page; each field tells what it wants. */
    private static void type(android.widget.EditText field, String text) {
        assertTrue("the field shows", field.isShown());
        // A hidden field, such as one on a page the flipper does not show, fails here instead of
        // taking the text unseen.
        assertTrue("the field has its hint", field.getHint() != null && field.getHint().length() > 0);
        field.setText(text);
    }

    /** From the first page: the register link, the form, its button. */
    private void register(AccountSettingsActivity account, String user, String password, String confirm) {
        assertUsable(account.getWindow().getDecorView());
        tap(account.orRegisterText);
        type(account.registerUsernameField, user);
        type(account.registerPasswordField, password);
        type(account.confirmPasswordField, confirm);
        tap(account.findViewById(IdRes.btnRegister));
        // The wait ends once the flipper shows a child other than viewLoggedIn; whether the
        // service accepted or refused is left for the caller to check.
        waitUntil("the service's answer", () -> account.viewFlipper.getDisplayedChild() != account.viewLoggedIn);
    }

    /** From the first page: the e-mail sign-in button, the form, its button. */
    private void signIn(AccountSettingsActivity account, String user, String password) {
        // The e-mail sign-in button is found by its label.
        tap(viewWithText(account, "Sign in with e-mail"));
        type(account.usernameField, user);
        type(account.passwordField, password);
        tap(account.findViewById(IdRes.btnSignIn));
        // A successful sign-in finishes the screen, so finishing also ends the wait.
        waitUntil("the service's answer", () -> account.isFinishing() || account.viewFlipper.getDisplayedChild() != account.viewLoggedIn);
    }

    /** Leaves the screen (back) and opens it again from the drawer. */
    private AccountSettingsActivity leaveAndReopen(AccountSettingsActivity account) {
        // Back goes through the dispatcher as a key press would, and the screen must finish; the
        // next drawer opening destroys it.
        account.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(account.isFinishing());
        return openAccountFromDrawer();
    }

    /** Signed in, the screen shows the account and its sign-out button; the user confirms. */
    private void signOut(AccountSettingsActivity account) {
        assertEquals(account.viewSignOut, account.viewFlipper.getDisplayedChild());
        tap(viewWithText(account, "Sign out"));
        // Sign-out asks for confirmation in an AlertDialog, and its positive button confirms.
        tap(((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        assertTrue(account.isFinishing());
        // Sign-out ends the screen with result code 3, apart from the 1 that a sign-in returns.
        assertEquals(3, shadowOf(account).getResultCode());
        // The default x tells a stored empty name apart from no stored name, so only an empty
        // stored value passes.
        assertEquals("", AppUtils.getStringPref("evvonix_username", "x"));
    }

    /** Waits for the app's dialog with this message (the service answers off the main thread). */
    private void awaitMessage(String expected) {
        waitUntil("the message " + expected, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Null is checked because no dialog may have shown yet, and a dialog may have no
            // message view.
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return dialog != null && dialog.isShowing() && message != null && expected.equals(message.getText().toString());
        });
    }

    @Test
    public void registersSignsInAndSignsOut() {
        startWithoutIntro();
        AccountSettingsActivity account = openAccountFromDrawer();
        register(account, "ann@example.com", "secret1", "secret1");
        // Registration keeps the screen open and flips it to the viewRegistered page with the
        // service's text.
        assertEquals("The account was registered.", account.registerResultText.getText().toString());
        assertEquals(account.viewRegistered, account.viewFlipper.getDisplayedChild());
        assertTrue(account.registerResultText.isShown());

        // Registered, the account screen opens on the account; signing out clears it.
        account = leaveAndReopen(account);
        assertEquals("ann@example.com", account.loggedUserNameText.getText().toString());
        assertTrue(account.loggedUserNameText.isShown());
        signOut(account);

        account = openAccountFromDrawer();
        signIn(account, "ann@example.com", "secret1");
        // E-mail sign-in finishes the screen with result 1 and stores both the name and the
        // password in preferences.
        assertTrue(account.isFinishing());
        assertEquals(1, shadowOf(account).getResultCode());
        assertEquals("ann@example.com", AppUtils.getStringPref("evvonix_username", ""));
        assertEquals("secret1", AppUtils.getStringPref("evvonix_password", ""));
        // A screen opened after sign-in starts on the sign-out page.
        assertEquals(account.viewSignOut, openAccountFromDrawer().viewFlipper.getDisplayedChild());
    }

    @Test
    public void refusesWrongPasswordEmptyFieldsAndTakenName() {
        startWithoutIntro();
        AccountSettingsActivity account = openAccountFromDrawer();
        register(account, "bob@example.com", "right1", "right1");

        // Registration leaves the user signed in, so the reopened screen is signed out before the
        // wrong-password attempt.
        signOut(leaveAndReopen(account));
        account = openAccountFromDrawer();
        signIn(account, "bob@example.com", "wrong1");
        awaitMessage("Wrong user name or password.");
        // A refused sign-in keeps the screen open for another try.
        assertFalse(account.isFinishing());

        // The refusals are tried one after another on the same screen, so each must leave the form
        // usable for the next register call.
        register(account, "", "pw", "pw");
        awaitMessage("Please enter a user name.");
        register(account, "carl@example.com", "", "");
        awaitMessage("Please enter a password.");
        register(account, "carl@example.com", "pw1", "pw2");
        awaitMessage("The passwords do not match.");
        register(account, "BOB@example.com", "other1", "other1");
        awaitMessage("This user name is already registered.");
        assertFalse(account.isFinishing());
    }

    @Test
    public void signsInWithGoogleThroughTheBrowserRedirect() {
        startWithoutIntro();
        AccountSettingsActivity account = openAccountFromDrawer();
        // The Google button starts GoogleOAuthActivity for a result, and the test builds that
        // activity itself from the recorded intent.
        tap(viewWithText(account, "Sign in with Google"));
        ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        Intent toGoogle = started.intent;
        assertEquals(GoogleOAuthActivity.class.getName(), toGoogle.getComponent().getClassName());
        ActivityController<GoogleOAuthActivity> google = Robolectric.buildActivity(GoogleOAuthActivity.class, toGoogle).setup();

        // Without Play services the browser is opened on Google's consent page.
        Intent browser = shadowOf(google.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri consent = browser.getData();
        assertEquals("accounts.google.com", consent.getHost());
        assertEquals(app.getPackageName() + ":/gauth", consent.getQueryParameter("redirect_uri"));
        // The state sent to Google is read from the consent URL so that the redirect can echo it.
        String state = consent.getQueryParameter("state");

        // The redirect comes back through GoogleOAuthResponseActivity to the waiting activity.
        Uri redirect = Uri.parse(app.getPackageName() + ":/gauth?code=code-1&state=" + state);
        GoogleOAuthResponseActivity response = Robolectric.buildActivity(GoogleOAuthResponseActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        Intent forward = shadowOf(response).getNextStartedActivity();
        assertEquals(GoogleOAuthActivity.class.getName(), forward.getComponent().getClassName());
        // newIntent hands the forwarded intent to the Google activity that is already running.
        google.newIntent(forward);

        // The code is exchanged at the token endpoint and the service registers the account.
        waitUntil("the code exchange", () -> google.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(google.get()).getResultCode());
        Intent result = shadowOf(google.get()).getResultIntent();
        assertEquals("drive.user@example.com", result.getStringExtra("UserEmail"));
        assertNotNull(result.getStringExtra("AccessToken"));

        // The account screen exchanges the Google token for the service's and signs in with it.
        account.getActivityResultRegistry().dispatchResult(started.requestCode, Activity.RESULT_OK, result);
        // The result went in under the recorded request code, as the system would deliver it to
        // the account screen's registered callback; the token exchange and sign-in then finish the
        // screen.
        waitUntil("the sign-in", account::isFinishing);
        assertEquals(1, shadowOf(account).getResultCode());
        // After the token sign-in, the stored name is evvonix_auth, not the Google e-mail.
        assertEquals("evvonix_auth", AppUtils.getStringPref("evvonix_username", ""));

        // A redirect whose state is not the one sent is refused.
        ActivityController<GoogleOAuthActivity> second = Robolectric.buildActivity(GoogleOAuthActivity.class, toGoogle).setup();
        second.newIntent(new Intent(app, GoogleOAuthActivity.class).putExtra("GOOGLE_CODE", "code-2").putExtra("STATE", "other"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second.get()).getResultCode());
        assertEquals("Wrong state?", shadowOf(second.get()).getResultIntent().getStringExtra("GoogleError"));
    }

    @Test
    public void otherProvidersEndAtTheirFailurePath() {
        startWithoutIntro();
        AccountSettingsActivity account = openAccountFromDrawer();
        // Microsoft: MSAL finds no usable configuration here and the activity ends with its message.
        tap(viewWithText(account, "Sign in with Microsoft"));
        ShadowActivity.IntentForResult microsoftStarted = shadowOf(account).getNextStartedActivityForResult();
        Intent toMicrosoft = microsoftStarted.intent;
        assertEquals(MicrosoftOAuthActivity.class.getName(), toMicrosoft.getComponent().getClassName());
        MicrosoftOAuthActivity microsoft = Robolectric.buildActivity(MicrosoftOAuthActivity.class, toMicrosoft).setup().get();
        waitUntil("the Microsoft sign-in to end", microsoft::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(microsoft).getResultCode());
        assertEquals("An error occured during authentication.",
                shadowOf(microsoft).getResultIntent().getStringExtra(AuthExtras.ERROR_EXTRA));
        // back on the account screen, its sign-in buttons show again
        account.getActivityResultRegistry().dispatchResult(microsoftStarted.requestCode, Activity.RESULT_CANCELED, shadowOf(microsoft).getResultIntent());

        // Facebook: the SDK's login screen opens; a cancelled login ends the activity without an error.
        tap(viewWithText(account, "Sign in with Facebook"));
        ShadowActivity.IntentForResult facebookStarted = shadowOf(account).getNextStartedActivityForResult();
        Intent toFacebook = facebookStarted.intent;
        assertEquals(FacebookOAuthActivity.class.getName(), toFacebook.getComponent().getClassName());
        FacebookOAuthActivity facebook = Robolectric.buildActivity(FacebookOAuthActivity.class, toFacebook).setup().get();
        // During setup, FacebookOAuthActivity at once starts the SDK's FacebookActivity for a
        // result.
        ShadowActivity.IntentForResult login = shadowOf(facebook).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        // receiveResult feeds the cancelled login back with no data, as backing out of the SDK
        // screen would.
        shadowOf(facebook).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(facebook.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
        // A result intent is still set, only without the FacebookError extra.
        assertFalse(shadowOf(facebook).getResultIntent().hasExtra("FacebookError"));
        account.getActivityResultRegistry().dispatchResult(facebookStarted.requestCode, Activity.RESULT_CANCELED, shadowOf(facebook).getResultIntent());

        // Apple: the sign-in page opens in the button's web dialog; a cancelled answer at the
        // redirect URI closes the account screen.
        tap(viewWithText(account, "Sign in with Apple"));
        settle();
        SignInWithAppleButton.SignInWebViewDialogFragment apple = null;
        // The Apple dialog is a fragment, so it is found among the screen's fragments, and the
        // loop keeps the last match.
        for (Fragment f : account.getSupportFragmentManager().getFragments()) {
            if (f instanceof SignInWithAppleButton.SignInWebViewDialogFragment) apple = (SignInWithAppleButton.SignInWebViewDialogFragment) f;
        }
        assertNotNull("the Apple sign-in dialog shows", apple);
        Uri page = Uri.parse(shadowOf(apple.webView).getLastLoadedUrl());
        assertEquals("appleid.apple.com", page.getHost());
        assertEquals(account.clientIdStandard, page.getQueryParameter("client_id"));
        // handleRedirect returns true for a URL under the screen's redirectUri, and the error
        // parameter makes it a cancelled answer.
        assertTrue(apple.handleRedirect(Uri.parse(account.redirectUri + "?error=user_cancelled_authorize")));
        settle();
        assertTrue(account.isFinishing());
    }

    @Test
    public void deletesTheAccountFromTheDrawer() {
        startWithoutIntro();
        // Not signed in: there is no account to delete.
        drawer(IdRes.drawer_delete_account);
        // Without a signed-in user, the drawer item shows the delete-error message instead of a
        // prompt.
        awaitMessage(app.getString(StringResources.evvonix_account_delete_error));
        shownDialog().dismiss();

        AccountSettingsActivity account = openAccountFromDrawer();
        register(account, "dora@example.com", "pass12", "pass12");
        // Going back without reopening leaves the registered user signed in for the delete job.
        account.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(account.isFinishing());

        // checkuser finds the account, the user confirms, requestdelete deletes it.
        drawer(IdRes.drawer_delete_account);
        awaitMessage(app.getString(StringResources.evvonix_account_delete_prompt));
        tap(((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        awaitMessage(app.getString(StringResources.evvonix_account_delete_started));

        // The service no longer knows the user.
        signOut(openAccountFromDrawer());
        // The deletion left the local sign-in in place, which signOut found on its sign-out page
        // and cleared; this fresh screen now tries the old credentials.
        account = openAccountFromDrawer();
        signIn(account, "dora@example.com", "pass12");
        awaitMessage("Wrong user name or password.");
    }
}
