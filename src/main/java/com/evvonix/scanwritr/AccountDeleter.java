package com.evvonix.scanwritr;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import account.AuthClient;
import account.AuthExtras;
import app.scan.core.BackgroundTask;
import app.res.StringResources;
import signin.GoogleConfig;

/**
 * Encapsulates the full account deletion flow.
 * Handles credential checking, confirmation dialogs, deletion request,
 * and error/success messaging.
 * <p>
 * Flow:
 * 1. Verify or refresh credentials using stored prefs.
 * 2. Check the account status; for an active account, prompt the user for confirmation and send the deletion request.
 * 3. Inform the user of pending or started deletion.
 * 4. Invoke the callback with success flag to signal the caller.
 */
public class AccountDeleter
{
    /**
     * Callback interface invoked upon completion of the deletion flow.
     * The boolean parameter indicates whether the flow ended successfully.
     */
    public interface DeleteCallback
    {
        void onFinished(boolean success);
    }

    // Context for UI operations (dialogs, resources)
    public final Context context;
    // Callback to return deletion result
    public final DeleteCallback callback;
    // Handler to post UI actions on the main thread
    public final Handler handler;


    /**
     * @param context  context used for UI (e.g., showing dialogs).
     * @param callback Listener to receive whether the flow ended successfully.
     */
    public AccountDeleter(Context context, DeleteCallback callback)
    {
        this.context  = context;
        this.callback = callback;
        handler = new Handler(context.getMainLooper());
    }


    /**
     * Step 1: Verify existing credentials stored in preferences under keys:
     * - "evvonix_username"
     * - "evvonix_username_real"
     * - "evvonix_password"
     * Runs the check in a background task, which then calls `checkUser(...)`.
     */
    public void checkStoredCredentials()
    {
        try
        {
            // Pull credentials from stored preferences
            String username = AppUtils.getStringPref("evvonix_username", "");
            String password = AppUtils.getStringPref("evvonix_password", "");
            String realUser = username.isEmpty() ? "" : AppUtils.getStringPref("evvonix_username_real", "");

            // If no real username, abort by showing an error
            if (realUser.isEmpty())
            {
                showDeleteError(context);
                callback.onFinished(false);
            }
            else
            {
                // Check credentials via background task
                new CheckAuthTask(username, password).execute2(new String[0]);
            }
        }
        catch (Throwable throwable)
        {
            showDeleteError(context);
            AppUtils.logError(throwable);
            callback.onFinished(false);
        }
    }


    /**
     * Background task that validates the stored credentials, falls back to
     * a Google token or an account token refresh, and stores the credentials on success.
     */
    public class CheckAuthTask extends BackgroundTask
    {
        public String password;
        public final String username;

        public CheckAuthTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] args)
        {
            return runInBackground((String[]) args);
        }

        @Override
        public void onResult(Object result)
        {
            handleResult((String) result);
        }

        public String runInBackground(String... args)
        {
            String result = "ERR";

            try
            {
                    final JSONObject[] outObj = new JSONObject[1];
                    String TEST_URL = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2/test/?platformid=" + App.getPlatformId();
                    AppUtils.FetchResult status = AppUtils.fetchJson(TEST_URL, username, password, true, outObj);

                    if (status == AppUtils.FetchResult.INVALID_AUTH && username.equals("google_auth"))
                    {
                        // Try Google token fallback
                        password = GoogleConfig.getToken();
                        if (password != null)
                        {
                            status = AppUtils.fetchJson(TEST_URL, username, password, true, outObj);
                        }
                    }
                    else if (status == AppUtils.FetchResult.INVALID_AUTH && username.equals("evvonix_auth"))
                    {
                        // Try refreshing the account token
                        AuthClient va = new AuthClient();
                        AuthClient.AuthResult result_ = va.authenticate(AuthExtras.clientId, password, "");
                        if (result_.errorMessage.isEmpty())
                        {
                            AppUtils.putStringAppPref("evvonix_password", result_.password);
                            password = result_.password;
                            status = AppUtils.FetchResult.OK;
                        }
                    }

                switch (status)
                {
                    case INVALID_AUTH:
                    case WS_UNAVAILABLE:
                        result = "ERR";
                        break;

                    case OK:
                        AppUtils.putStringAppPref("evvonix_username", username);
                        AppUtils.putStringAppPref("evvonix_password", password);
                        result = checkUser(username, password);
                        break;

                    default:
                        result = "ERR";
                        break;
                }
            }
            catch (Throwable t)
            {
                AppUtils.logError(t);
                result = "ERR";
            }

            return result;
        }

        public void handleResult(String result)
        {
            if (result == null) return;

            try
            {
                if (result.equals("OK"))
                {
                    callback.onFinished(true);
                }
                else
                {
                    showDeleteError(context);
                    callback.onFinished(false);
                }
            }
            catch (Throwable throwable)
            {
                AppUtils.logError(throwable);
                showDeleteError(context);
                callback.onFinished(false);
            }
        }
    }


    // ================================================================
    // 2) Login and check status of deletion request
    // ================================================================
    /**
     * Performs the HTTP GET to the check-user endpoint to get account status.
     *
     * @param username  username (or "evvonix_auth" for token-based login)
     * @param password  password or token string
     *
     * @return  "OK" when the account is already deleted or being deleted; null when the delete
     *          confirmation is shown; "ERR" on error.
     */
    public final String checkUser(final String username, final String password)
    {
        String str;
        Uri uri;

        try
        {
            if (username.equals("evvonix_auth"))
            {
                uri = Uri.parse("https://" + AppUtils.getServerHost()
                                + "/api/vanauth/v2/checkuser/").buildUpon()
                        .appendQueryParameter("return_deleting_info", "yes")
                        .appendQueryParameter("evvonix_token", password)
                        .build();
            }
            else
            {
                uri = Uri.parse("https://" + AppUtils.getServerHost()
                                + "/api/vanauth/v2/checkuser/").buildUpon()
                        .appendQueryParameter("return_deleting_info", "yes")
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("password", password)
                        .build();
            }

            str = httpGet(uri.toString());
            JSONObject obj = new JSONObject(str);
            boolean isDeleting = obj.getBoolean("deleting");
            boolean userExists = obj.getBoolean("userExists");
            boolean isActivated = obj.getBoolean("userActivated");
            if (userExists && isActivated)
            {
                if (isDeleting)
                {
                    // Already deleting
                    handler.post(() -> showAlreadyBeingDeleted());

                    return "OK";
                }
                else
                {
                    handler.post(()-> reconfirmDelete(username, password));

                    // The confirmation dialog takes over from here
                    return null;
                }
            }
            else
            {
                // Account already deleted (or not active)
                handler.post(() -> showAlreadyDeleted());

                return "OK";
            }
        }
        catch (Throwable throwable)
        {
            // Other unknown error
            AppUtils.logError(throwable);
            return "ERR";
        }
    }


    /**
     * Background task that invokes the delete request endpoint.
     * On success, updates UI/callback; on error, shows dialog and
     * calls the parent's callback with false.
     */
    public class DeleteRequestTask extends BackgroundTask
    {
        public final String username;
        public final String password;
        public DeleteRequestTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] args)
        {
            return runInBackground((String[]) args);
        }

        @Override
        public void onResult(Object obj)
        {
            handleDeleteResult((String) obj);
        }

        public String runInBackground(String... param0)
        {
            String str;
            String str2;
            Uri uri;

            try
            {
                if (username.equals("evvonix_auth"))
                {
                    str2 = "evvonix_token";
                    str = String.valueOf(password);
                    uri = Uri.parse("https://" + AppUtils.getServerHost()
                                    + "/api/vanauth/v2/requestdelete/").buildUpon()
                            .appendQueryParameter("return_deleting_info", "yes")
                            .appendQueryParameter(str2, str)
                            .build();
                }
                else
                {
                    str2 = "username";
                    str = String.valueOf(username);
                    uri = Uri.parse("https://" + AppUtils.getServerHost()
                                    + "/api/vanauth/v2/requestdelete/").buildUpon()
                            .appendQueryParameter("return_deleting_info", "yes")
                            .appendQueryParameter(str2, str)
                            .appendQueryParameter("password", String.valueOf(password))
                            .build();
                }

                httpGet(uri.toString());

                return "OK";
            }
            catch (Throwable th)
            {
                AppUtils.logError(th);
                return "ERR";
            }
        }

        public void handleDeleteResult(String result)
        {
            try
            {
                if (result.equals("OK"))
                {
                    // Deletion started
                    showMessageDialog(context, StringResources.evvonix_account_delete_started);
                    callback.onFinished(true);
                }
                else
                {
                    // Fail: show the error
                    showDeleteError(context);
                    callback.onFinished(false);
                }
            }
            catch (Throwable unused)
            {
                AppUtils.logError(unused);
                showDeleteError(context);
                callback.onFinished(false);
            }
        }
    }


    /**
     * Show "confirm delete" dialog.
     * Positive -> send deletion request; Negative -> cancel.
     */
    public final void confirmDelete(final String username, final String password)
    {
        try
        {
            AppUtils.showDialogFull(context,
                    context.getString(StringResources.evvonix_account_delete), context.getString(StringResources.evvonix_account_delete_prompt),
                    false,
                    (dialog, which) -> runDeleteRequest(username, password, dialog, which),
                    (dialog, which) -> onCancelDelete(dialog, which),
                    StringResources.delete, StringResources.cancel);
        }
        catch (Throwable throwable)
        {
            AppUtils.logError(throwable);
            callback.onFinished(false);
        }
    }


    public final void runDeleteRequest(final String username, final String password,
                                  DialogInterface dialog, int which)
    {
        // OK: send delete request
        new DeleteRequestTask(username, password).execute2(new String[0]);
    }


    public final void onCancelDelete(DialogInterface dialog, int which)
    {
        // Cancel: simply closes
        callback.onFinished(false);
    }


    /**
     * Informs the user that the account is already being deleted.
     */
    public final void showAlreadyBeingDeleted()
    {
        showMessageDialog(context, StringResources.evvonix_account_already_being_deleted);
    }


    /**
     * Informs the user that the account is already deleted.
     */
    public final void showAlreadyDeleted()
    {
        showMessageDialog(context, StringResources.evvonix_account_already_deleted);
    }


    /**
     * Shows the delete confirmation dialog.
     *
     * @param username               username (or token substitute)
     * @param password               password or token
     */
    public final void reconfirmDelete(final String username, final String password)
    {
        confirmDelete(username, password);
    }


    /**
     * Shows the deletion error dialog.
     *
     * @param context  context for the dialog
     */
    public final void showDeleteError(Context context)
    {
        try
        {
            new AlertDialog.Builder(context)
                    .setTitle(StringResources.evvonix_account_delete)
                    .setMessage(StringResources.evvonix_account_delete_error)
                    .setCancelable(false)
                    .setPositiveButton(StringResources.ok,
                            (d, w) -> onErrorDismissed(d, w))
                    .show();
        }
        catch (Throwable throwable)
        {
            AppUtils.logError(throwable);
        }
    }


    /**
     * Called when the error dialog's OK button is pressed.
     * Currently no action is required here.
     */
    public static void onErrorDismissed(DialogInterface dialog, int which) {}


    /**
     * Shows a simple message dialog with the given string resource ID.
     *
     * @param context       context to use as owner
     * @param messageResId  string resource ID of the message to display
     */
    public final void showMessageDialog(Context context, int messageResId)
    {
        try
        {
            new AlertDialog.Builder(context)
                    .setTitle(StringResources.evvonix_account_delete)
                    .setMessage(messageResId)
                    .setCancelable(false)
                    .setPositiveButton(StringResources.ok,
                            (d, w) -> onMessageDismissed(d, w))
                    .show();
        }
        catch (Throwable throwable)
        {
            AppUtils.logError(throwable);
        }
    }


    /**
     * Called when an informational message dialog is closed via the OK button.
     * Currently no further action is needed.
     */
    public static void onMessageDismissed(DialogInterface dialog, int which) {}


    // ============================================================================
    // HTTP GET (returns raw string)
    // ============================================================================
    /**
     * Performs a GET request to fetchUrl and returns the response as a String.
     * Throws IOException on connection errors or unreadable stream.
     */
    public final String httpGet(String fetchUrl) throws IOException
    {
        URL u = new URL(fetchUrl);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        try
        {
            conn.connect();

            return AppUtils.readStream(conn.getInputStream());
        }
        finally
        {
            conn.disconnect();
        }
    }
}
