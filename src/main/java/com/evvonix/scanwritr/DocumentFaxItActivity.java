/*
 * Drives the fax-sending screen: it collects a destination country and number, checks the account
 * with the fax web service, shows the token balance and page price, asks the server for a
 * confirmation text and then uploads the document file in a POST request. onCreate wires the views
 * and then either starts the flow through startFax or opens account settings. startFax runs
 * ConnectionCheckTask, whose success starts TokenTask and PriceTask; the send button runs
 * ConfirmationTask, and accepting its dialog runs SendFaxTask. The inner tasks write their results
 * into activity fields such as transactionId, statusMessage and the text views, and into FaxState,
 * which keeps the page index, the stop flag and the balance across activity instances. Numbered
 * orientation locks keep the screen orientation fixed while each step runs, and saved contacts are
 * kept as a serialized map in a file.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import account.AuthClient;
import account.AuthExtras;
import app.scan.core.BackgroundTask;
import app.scan.core.FaxState;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.res.StyleRes;
import signin.GoogleConfig;

/**
 * Keeps every view, dialog and flow value in a public field, so the inner task, adapter and
 * listener classes, which run against the enclosing instance, can read and write them directly.
 */
public class DocumentFaxItActivity extends AppCompatActivity {

    /**
     * Shows statusMessage while SendFaxTask uploads; updateStatusText is the only method that
     * writes to it after startFax clears it.
     */
    public TextView statusText = null;
    public EditText faxNo = null;
    /**
     * Path of the document to upload, taken from the FILENAME intent extra and set to empty when
     * the extra is missing; in that case startFax gets a fileLength of 0 and uploadFax copies no
     * body bytes.
     */
    public String fileName = "";
    public Spinner countrySpinner = null;
    public Spinner speedSpinner = null;
    /**
     * Holds the dialling code of the selected country. Its text becomes the prefix of telNumber,
     * the telno that PriceTask sends, and the code part of a saved contact.
     */
    public TextView countryCodeText = null;
    public TextView pagesText = null;
    public TextView costTokensText = null;
    public TextView totalTokensText = null;
    public EditText saveNameField = null;
    public ListView contactsList = null;
    public EditText searchField = null;
    public Button addButton = null;
    public Button chooseButton = null;
    /**
     * Switches between the screen pages; showPreviousScreen and onCreate treat child 3 as the page
     * that showContacts selects.
     */
    public AbxViewFlipper viewFlipper = null;

    /**
     * Set by ConfirmationTask from a non-zero server transactionid and sent back in the
     * SendFaxTask upload URL; it stays 0 until a confirmation succeeds.
     */
    public long transactionId = 0;

    /**
     * Name prompt opened by addToContacts; it is kept here so onPause can close it.
     */
    public AlertDialog saveContactDialog = null;

    /**
     * Dialog handles kept so onPause can dismiss whichever one is showing. Several steps reassign
     * the same field, so each field holds only the most recent dialog of its kind.
     */
    public AlertDialog startErrorDialog = null;
    public AlertDialog confirmDialog = null;
    public AlertDialog sendFaxDialog = null;
    public AlertDialog confirmationDialog = null;
    public AlertDialog resultDialog = null;
    public AlertDialog errorDialog = null;
    public AlertDialog tokensDialog = null;
    public AlertDialog contactDialog = null;

    /**
     * Full destination built by doSendFax from the country code and the stripped digits, e.g.
     * "+49" and "30 12-34" give "+49301234"; ConfirmationTask and SendFaxTask both send it as
     * telno.
     */
    public String telNumber = "";
    public String countryCode = "";
    /**
     * Page count from the PAGENO intent extra, 0 when the extra is absent; it is shown in
     * pagesText and sent as pages to the price and confirmation requests.
     */
    public int pageCount = 0;
    /**
     * Byte length of the document, measured in startFax and sent as filelength in the upload URL.
     */
    public long fileLength = 0;

    /**
     * Stays null until showContacts builds it; the search field's watcher does nothing while it is
     * null.
     */
    public ContactsAdapter contactsAdapter = null;

    /**
     * Receives the result of AccountSettingsActivity and either restarts the flow or leaves the
     * screen; onCreate registers it before anything can call openAccountSettings.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Written by SendFaxTask just before each publishProgress call and read by updateStatusText,
     * which shows it.
     */
    public String statusMessage = "";
    /**
     * Country name read from the last_country_faxed pref in setupCountrySpinner; onFaxResult
     * writes the pref again only when the faxed country differs from this value.
     */
    public String lastCountry = "";

    /**
     * Orientation that unlockOrientation restores once the last lock has been released.
     */
    public final int originalOrientation = getRequestedOrientation();
    // Ids of the operations that currently keep the screen orientation locked
    public ArrayList orientationLocks = new ArrayList();

    /**
     * Adds lockId only once, so repeated locks with the same id need a single unlock, then pins
     * the orientation that AppUtils.getScreenOrientation reports. Id 1 covers the connection
     * check, 2 the confirmation step and 3 the upload.
     */
    private void lockOrientation(Integer lockId) {

        if (!orientationLocks.contains(lockId)) {
            orientationLocks.add(lockId);
        }
        int newOrientation = AppUtils.getScreenOrientation(this);
        setRequestedOrientation(newOrientation);
    }

    /**
     * The parameter is an Integer so that ArrayList.remove(Object) removes this value rather than
     * the element at that index; an id that is not in the list is ignored. The orientation is
     * restored only when no id remains, e.g. lock(1), lock(2), unlock(1) keeps the screen locked
     * until unlock(2).
     */
    private void unlockOrientation(Integer lockId) {

        orientationLocks.remove(lockId);
        if (orientationLocks.size() < 1)
            setRequestedOrientation(this.originalOrientation);
    }

    /**
     * Asks the server for the confirmation text for telNumber and pageCount. requestConfirmation
     * sets confirmed, serverReplied and message in the background, and showConfirmation then picks
     * the dialog from those flags rather than from the returned string.
     */
    public class ConfirmationTask extends BackgroundTask {

        public String userName;
        public String password;

        /**
         * All three fields are reset at the start of each request, so a reused task never carries
         * over the flags of an earlier reply.
         */
        public boolean confirmed = false;
        public boolean serverReplied = false;
        public String message = "";

        public ConfirmationTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] urls) {

            return requestConfirmation((String[]) urls);
        }

        @Override
        public void onResult(Object result) {

            String msg = (String) result;
            showConfirmation(msg);
        }

        /**
         * Returns the server text on success, "UNAUTH" for rejected credentials and "" for every
         * other outcome, with message holding the reason in the failure cases.
         */
        public String requestConfirmation(String... urls) {

            String webServiceUrl = "";

            try {
                message = "";
                confirmed = false;
                serverReplied = false;
                Resources res = getResources();

                // fetchJson hands the parsed reply back through this one-element array while its
                // return value carries the outcome.
                JSONObject[] response = new JSONObject[1];

                // telno carries the full number including its country code, and pages carries the
                // count from the intent.
                webServiceUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2" +
                        "/confirmationtext/" + "?telno=" + telNumber + "&pages=" + pageCount + "&" +
                        App.getLanguageQuery();

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P302",
                        webServiceUrl);

                AppUtils.FetchResult success = AppUtils.fetchJson(webServiceUrl, userName,
                        password, true, response);

                // A google_auth account retries once with a fresh token; when getToken returns
                // null the first INVALID_AUTH result stands. The new token also replaces password,
                // so the SendFaxTask that showConfirmation builds from this task uses it.
                if (success == AppUtils.FetchResult.INVALID_AUTH && userName.equals("google_auth")) {
                    password = GoogleConfig.getToken();
                    if (password != null)
                        success = AppUtils.fetchJson(webServiceUrl, userName, password, true,
                                response);
                }

                switch (success) {

                    case INVALID_AUTH:
                        message = res.getString(StringResources.invalid_credentials);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";

                    case WS_UNAVAILABLE:
                        message = res.getString(StringResources.fax_ws_unavailable);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W101");
                        return "";

                    case OK:
                        try {
                            serverReplied = true;
                            // A transactionid of 0 means the server declined, and its text becomes
                            // the dialog message instead of a confirmation prompt. A missing key
                            // or a non-Integer value throws, and the inner catch reports it as the
                            // service being unavailable.
                            Integer tempTransactionId = (Integer) response[0].get("transactionid");
                            if (tempTransactionId != 0) {
                                confirmed = true;
                                // Stored on the activity, because SendFaxTask reads it from there
                                // when it builds the upload URL.
                                transactionId = tempTransactionId;
                                String result = (String) response[0].get("text");
                                return result;
                            } else {
                                String text = (String) response[0].get("text");
                                message = text;
                                AppUtils.sendTracking(getApplication(), getApplicationContext(),
                                        "W102", tempTransactionId.toString(), message);
                                return "";
                            }
                        } catch (Exception ex) {
                            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                            message = res.getString(StringResources.fax_ws_unavailable);
                            return "";
                        }
                    // Any other fetch outcome returns "" with message still empty and both flags
                    // false, so showConfirmation opens account settings.
                    default:
                        return "";
                }


            } catch (Exception ex) {

                // Any failure while building or fetching the request ends here with the generic
                // fax error text; confirmed and serverReplied stay false.
                AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                message = getResources().getString(StringResources.fax_error);
                return "";

            }
        }

        /**
         * Handles three outcomes. Without a server reply it sets page index 0 and opens account
         * settings. A reply without a transaction shows message on page index 1. A confirmed
         * transaction shows a yes/no dialog: yes runs SendFaxTask with this task's credentials and
         * no leaves through goBack.
         */
        public void showConfirmation(String confirmationMessage) {

            try {
                if (!confirmed) {
                    FaxState.setPageIndex(serverReplied ? 1 : 0);
                    if (!serverReplied)
                        openAccountSettings(false, true, true);
                    else {
                        contactDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this,
                                getResources().getString(StringResources.fax),
                                message, true, null);

                        // Lock 2 is released on dismiss rather than on a button, so every way the
                        // dialog closes releases it, including onPause dismissing it.
                        contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                unlockOrientation(2);
                            }
                        });
                    }
                } else {
                    contactDialog = AppUtils.showConfirmDialog(DocumentFaxItActivity.this,
                            getResources().getString(StringResources.fax),
                            confirmationMessage, true,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SendFaxTask sendTask = new SendFaxTask(userName, password);
                                    sendTask.execute2(new String[0]);
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goBack(null);
                                }
                            });

                    // Same release as the message dialog; it runs after either button and after
                    // onPause dismisses the dialog.
                    contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            unlockOrientation(2);
                        }
                    });
                }
            } catch (Throwable ex) {
                // When building a dialog throws, the generic error is shown and lock 2 is released
                // here, because the dismiss listener may not have been attached.
                confirmationDialog = AppUtils.showDialogByRes(DocumentFaxItActivity.this,
                        StringResources.send_fax, StringResources.fax_error, false, null);
                unlockOrientation(2);
            }
        }
    }

    /**
     * Fetches the token price for the current country code and page count and shows it in
     * costTokensText. The country code is read once, in the constructor, so a later change to
     * countryCodeText does not affect a task that has already been created.
     */
    public class PriceTask extends BackgroundTask {

        public String phoneNumber;
        public String userName;
        public String password;

        public boolean priceFound = false;
        public boolean serverReplied = false;
        public String message = "";

        public PriceTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
            // CountrySelectionListener writes countryCodeText before it creates this task, so the
            // task prices the country that was just chosen.
            this.phoneNumber = countryCodeText.getText().toString();
        }

        @Override
        public Object doInBackground(Object[] urls) {

            return fetchPrice((String[]) urls);
        }

        @Override
        public void onResult(Object result) {

            String msg = (String) result;
            onPriceResult(msg);
        }

        public String fetchPrice(String... urls) {

            String webServiceUrl = "";

            try {

                message = "";
                priceFound = false;
                serverReplied = false;
                Resources res = getResources();

                JSONObject[] response = new JSONObject[1];

                // telno here is only the country code text, e.g. "+44", not the full destination
                // number.
                webServiceUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2" +
                        "/getprice/" + "?telno=" + phoneNumber + "&pages=" + pageCount + "&" +
                        App.getLanguageQuery();

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P302",
                        webServiceUrl);

                AppUtils.FetchResult success = AppUtils.fetchJson(webServiceUrl, userName,
                        password, true, response);

                // Same google_auth retry as ConfirmationTask; the refreshed token is kept only in
                // this task's password field.
                if (success == AppUtils.FetchResult.INVALID_AUTH && userName.equals("google_auth")) {
                    password = GoogleConfig.getToken();
                    if (password != null)
                        success = AppUtils.fetchJson(webServiceUrl, userName, password, true,
                                response);
                }

                switch (success) {

                    case INVALID_AUTH:
                        message = res.getString(StringResources.invalid_credentials);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";

                    case WS_UNAVAILABLE:
                        message = res.getString(StringResources.fax_ws_unavailable);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W101");
                        return "";

                    case OK:
                        try {
                            serverReplied = true;
                            // A tokens value of 0 or more counts as a price. A negative value
                            // marks a refusal whose text goes into message and tracking, but
                            // onPriceResult never shows it.
                            Integer tokens = (Integer) response[0].get("tokens");
                            if (tokens >= 0) {
                                priceFound = true;
                                return tokens.toString();
                            } else {
                                String text = (String) response[0].get("text");
                                message = text;
                                AppUtils.sendTracking(getApplication(), getApplicationContext(),
                                        "W102", tokens.toString(), message);
                                return "";
                            }
                        } catch (Exception ex) {
                            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                            message = res.getString(StringResources.fax_ws_unavailable);
                            return "";
                        }
                    default:
                        return "";
                }

            } catch (Exception ex) {

                AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                message = getResources().getString(StringResources.fax_error);
                return "";
            }
        }

        /**
         * Updates the price only when priceFound is set; every other outcome leaves the previous
         * price on screen.
         */
        public void onPriceResult(String tokensString) {

            try {
                if (priceFound)
                    costTokensText.setText(tokensString);
            } catch (Throwable ex) {
                confirmationDialog = AppUtils.showDialogByRes(DocumentFaxItActivity.this,
                        StringResources.send_fax, StringResources.fax_error, false, null);
                unlockOrientation(2);
            }
        }
    }

    /**
     * Fetches the account token balance, shows it in totalTokensText and stores it in FaxState, so
     * a recreated activity can show it again without a new request (see the non-idle branch in
     * onCreate).
     */
    public class TokenTask extends BackgroundTask {

        public String userName;
        public String password;

        public boolean balanceFound = false;
        public boolean serverReplied = false;
        public String message = "";

        public TokenTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] urls) {

            return fetchTokenBalance((String[]) urls);
        }

        @Override
        public void onResult(Object result) {

            String msg = (String) result;
            onTokenResult(msg);
        }

        public String fetchTokenBalance(String... urls) {

            String webServiceUrl = "";

            try {

                message = "";
                balanceFound = false;
                serverReplied = false;

                Resources res = getResources();

                JSONObject[] response = new JSONObject[1];

                // Seconds since the epoch, e.g. 1700000000123 ms gives 1700000000; the value makes
                // each balance request URL different from the last one.
                Long temp = (new Date().getTime() / 1000);

                webServiceUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2" +
                        "/gettokens/" + "?temp=" + temp + "&" + App.getLanguageQuery();

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P302",
                        webServiceUrl);

                AppUtils.FetchResult success = AppUtils.fetchJson(webServiceUrl, userName,
                        password, true, response);

                if (success == AppUtils.FetchResult.INVALID_AUTH && userName.equals("google_auth")) {
                    password = GoogleConfig.getToken();
                    if (password != null)
                        success = AppUtils.fetchJson(webServiceUrl, userName, password, true,
                                response);
                }

                switch (success) {

                    case INVALID_AUTH:
                        message = res.getString(StringResources.invalid_credentials);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";

                    case WS_UNAVAILABLE:
                        message = res.getString(StringResources.fax_ws_unavailable);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W101");
                        return "";

                    case OK:
                        try {
                            serverReplied = true;
                            Integer tokens = (Integer) response[0].get("tokens");
                            // As in PriceTask, a balance of 0 counts as found and only a negative
                            // value is treated as a refusal.
                            if (tokens >= 0) {
                                balanceFound = true;
                                return tokens.toString();
                            } else {
                                String text = (String) response[0].get("text");
                                message = text;
                                AppUtils.sendTracking(getApplication(), getApplicationContext(),
                                        "W102", tokens.toString(), message);
                                return "";
                            }
                        } catch (Exception ex) {
                            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                            message = res.getString(StringResources.fax_ws_unavailable);
                            return "";
                        }
                    default:
                        return "";
                }

            } catch (Exception ex) {

                AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                message = getResources().getString(StringResources.fax_error);
                return "";
            }
        }

        /**
         * The balance text goes into FaxState through setFaxNumber, and onCreate reads it back
         * with getFaxNumber when the flow is not idle.
         */
        public void onTokenResult(String tokensString) {

            try {
                if (balanceFound) {
                    totalTokensText.setText(tokensString);
                    FaxState.setFaxNumber(tokensString);
                }
            } catch (Throwable ex) {
                confirmationDialog = AppUtils.showDialogByRes(DocumentFaxItActivity.this,
                        StringResources.send_fax, StringResources.fax_error, false, null);
                unlockOrientation(2);
            }
        }
    }

    /**
     * Uploads the document file as the POST body of the fax request and returns the server's reply
     * text. Progress reaches the screen through statusMessage and publishProgress, which
     * BackgroundTask routes through onProgress to updateStatusText.
     */
    public class SendFaxTask extends BackgroundTask {

        public String userName;
        public String password;

        public SendFaxTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] urls) {

            return uploadFax((String[]) urls);
        }

        @Override
        public void onResult(Object result) {

            String res = (String) result;
            onFaxResult(res);
        }

        @Override
        public void onProgress(Object[] values) {

            updateStatusText((Void[]) values);
        }

        /**
         * Returns the server's text field, the generic error text on failure, or "" when a stop
         * has been requested, which onFaxResult treats as having nothing to show.
         */
        public String uploadFax(String... urls) {

            String webServiceUrl = "";

            try {
                // Lock 3 covers the upload; in the shown code only the error dialog in onFaxResult
                // releases it, when that dialog is dismissed.
                lockOrientation(3);

                HttpURLConnection urlConnection = null;

                Resources res = getResources();

                // send fax
                webServiceUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2" +
                        "/fax/" + "?platformid=" + App.getPlatformId() + "&data=" +
                        AppUtils.getTempName() + "&telno=" + telNumber + "&" +
                        App.getLanguageQuery() + "&fileformat=pdf&filelength=" +
                        fileLength + "&" + "transactionid=" + transactionId;

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P102",
                        webServiceUrl);

                URL url = new URL(webServiceUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // This request is made directly rather than through fetchJson, so the basic
                // Authorization header is set here by hand, and no token retry takes place.
                urlConnection.setRequestProperty("Authorization",
                        AppUtils.basicAuth(userName, password));
                urlConnection.setRequestMethod("POST");

                File uploadFile = new File(fileName);
                statusMessage = getString(StringResources.uploading_document);
                publishProgress(new Void[0]);

                // When the file is missing the body is left empty, and the request is still
                // completed by reading the response below.
                if (uploadFile.exists())
                    Files.copy(uploadFile, urlConnection.getOutputStream());

                statusMessage = getString(StringResources.faxing_document);
                publishProgress(new Void[0]);

                // getInputStream completes the request and waits for the reply; an HTTP error
                // status makes HttpURLConnection throw, which lands in the catch below.
                String json = AppUtils.readStream(urlConnection.getInputStream());

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P105", json);

                JSONObject response = new JSONObject(json);

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P106",
                        webServiceUrl);
                // Only the text field of the reply is used, and it becomes the message that
                // onFaxResult shows.
                String text = (String) response.get("text");
                return text;

            } catch (Exception ex) {
                // Once showPreviousScreen has requested a stop, a failure is neither reported nor
                // returned as an error message.
                if (!FaxState.isStopRequested()) {

                    AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                    return getResources().getString(StringResources.fax_error);
                } else
                    return "";
            }
        }

        /**
         * Does nothing once a stop has been requested, and an empty message shows no dialog. Both
         * ways of closing the result dialog call showPreviousScreen, which finishes the activity
         * unless the contacts page is showing.
         */
        public void onFaxResult(String resultMsg) {

            try {
                if (!FaxState.isStopRequested()) {
                    if (!resultMsg.equals("")) {
                        resultDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this,
                                getResources().getString(StringResources.fax),
                                resultMsg, true, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showPreviousScreen();
                                    }
                                });

                        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showPreviousScreen();
                            }
                        });
                    }

                    // Maps the dialled code back to a country name so it can be remembered. With a
                    // shared code such as "+61" (Australia and Christmas Island), findCountryName
                    // returns whichever key HashMap iteration meets first.
                    String checkCountryName = countryCodeText.getText().toString();
                    String countryName = findCountryName(countryCodes, checkCountryName);
                    if (!countryName.equals(lastCountry)) {
                        AppUtils.putStringAppPref("last_country_faxed", countryName);
                    }
                }
            } catch (Throwable ex) {
                // Dismissing this error dialog is what releases lock 3 after a failure in this
                // method.
                errorDialog = AppUtils.showDialogByRes(DocumentFaxItActivity.this,
                        StringResources.send_fax, StringResources.fax_error, false, null);

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unlockOrientation(3);
                    }
                });

            }
        }

        /**
         * invalidate asks the view to redraw so the new status text appears while the upload is
         * still running.
         */
        public void updateStatusText(Void... values) {

            super.onProgress((Void[]) values);

            statusText.setText(statusMessage);
            statusText.invalidate();
        }
    }

    /**
     * Prompts for a contact name; the prompt's callback passes the answer to saveSpeedFax, which
     * ignores an empty name. Save failures are only logged, so the prompt closes in either case.
     */
    public void addToContacts(View view) {

        try {
            saveContactDialog = AppUtils.showPromptDialog(DocumentFaxItActivity.this,
                    StringResources.save, "", 255,
                    new AppUtils.InputCallback() {

                        public void onInput(String value) {

                            try {
                                saveSpeedFax(value);
                            } catch (Throwable ex) {
                                AppUtils.logError(ex);
                            }
                        }
                    }, null, new DialogInterface.OnDismissListener() {

                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Starts the send step: it builds telNumber, hides the keyboard, sets page index 2 and runs
     * ConfirmationTask with the stored credentials. Lock 2 taken here is released when the
     * confirmation or message dialog closes, or in the catch below.
     */
    public void doSendFax(View view) {

        try {
            lockOrientation(2);

            String userName;
            String password;
            String faxNumber = stripPhoneFormatting(faxNo.getText().toString());
            telNumber = countryCodeText.getText().toString() + faxNumber;
            // Hiding the keyboard is best effort, and a failure is ignored so the send goes ahead.
            try {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(faxNo.getWindowToken(), 0);
            } catch (Throwable ex) {
            }

            // These prefs are written by ConnectionCheckTask after a successful check, so they
            // hold the credentials that last passed the test request.
            userName = AppUtils.getStringPref("evvonix_username", "");
            password = AppUtils.getStringPref("evvonix_password", "");

            FaxState.setPageIndex(2);
            ConfirmationTask confirmationTask = new ConfirmationTask(userName, password);
            confirmationTask.execute2(new String[0]);

        } catch (Throwable ex) {
            AppUtils.logError(ex);
            // Anything that throws before the task starts shows the generic send error and
            // releases lock 2 at once.
            sendFaxDialog = AppUtils.showDialogByRes(DocumentFaxItActivity.this, StringResources.send_fax,
                    StringResources.fax_error, false, null);
            unlockOrientation(2);
        }
    }

    /**
     * A disabled button is also faded to 25% opacity; an enabled one is shown fully opaque.
     */
    public final void setAddButtonEnabled(Boolean enabled) {
        addButton.setEnabled(enabled);
        if (enabled)
            AppUtils.setAlpha(addButton, 1);
        else
            AppUtils.setAlpha(addButton, 0.25f);
    }

    /**
     * Same fading rule as the add button; the button is enabled when at least one contact is
     * saved.
     */
    public final void setChooseButtonEnabled(Boolean enabled) {
        chooseButton.setEnabled(enabled);
        if (enabled)
            AppUtils.setAlpha(chooseButton, 1);
        else
            AppUtils.setAlpha(chooseButton, 0.25f);
    }

    /**
     * Marks the result as cancelled before leaving. When the contacts page is showing,
     * showPreviousScreen only returns to the number page and the activity stays open.
     */
    public void goBack(View view) {

        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P032");
            setResult(RESULT_CANCELED);
            showPreviousScreen();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Removes spaces, hyphens and parentheses after trimming, e.g. " (012) 345-678 " gives
     * "012345678"; other characters such as "+" or "." are kept.
     */
    public final String stripPhoneFormatting(String number) {

        return number.trim().replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "");
    }

    /**
     * Begins the flow: it clears the status, sets page index 2, measures the file, takes lock 1
     * and runs ConnectionCheckTask. onCheckResult releases lock 1; if anything here throws, the
     * error dialog is shown and the lock is released below.
     */
    public final void startFax(String userName, String password) {

        try {
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P300");

            statusText.setText("");
            FaxState.setPageIndex(2);
            // Takes the first two characters of the default locale string, e.g. "en_US" gives
            // "en"; a locale string shorter than two characters throws and ends in the error
            // dialog below.
            countryCode = Locale.getDefault().toString().substring(0, 2);

            File testFile = new File(fileName);
            // File.length returns 0 for a missing file, so a missing document is sent as
            // filelength=0.
            fileLength = testFile.length();

            lockOrientation(1);
            ConnectionCheckTask check = new ConnectionCheckTask(userName, password);
            check.execute2(new String[0]);

        } catch (Exception ex) {
            startErrorDialog = AppUtils.showMessageDialog(DocumentFaxItActivity.this,
                    getResources().getString(StringResources.fax),
                    getResources().getString(StringResources.fax_error), true, null);

            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
            unlockOrientation(1);
        }
    }

    /**
     * Tests the stored credentials against the service's test endpoint. On success it saves the
     * credentials, which may have been refreshed, and onCheckResult starts the balance and price
     * lookups with them.
     */
    public class ConnectionCheckTask extends BackgroundTask {

        public boolean succeeded = false;
        public String errorMessage = "";
        public String userName;
        public String password;

        public ConnectionCheckTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] urls) {

            return checkConnection((String[]) urls);
        }

        @Override
        public void onResult(Object result) {

            String msg = (String) result;
            onCheckResult(msg);
        }

        public String checkConnection(String... urls) {

            String webServiceUrl = "";

            try {

                errorMessage = "";
                succeeded = false;
                Resources res = getResources();

                webServiceUrl = "https://" + AppUtils.getServerHost() + "/api/vanfax/v2" +
                        "/test/" + "?platformid=" + App.getPlatformId();

                AppUtils.sendTracking(getApplication(), getApplicationContext(), "P301",
                        webServiceUrl);

                JSONObject[] response = new JSONObject[1];

                AppUtils.FetchResult success = AppUtils.fetchJson(webServiceUrl, userName,
                        password, true, response);

                // A google_auth account gets a fresh token and a repeat of the request. A
                // evvonix_auth account re-authenticates with the stored password, and success then
                // counts as OK without repeating the test request.
                if (success == AppUtils.FetchResult.INVALID_AUTH
                        && userName.equals("google_auth")) {

                    password = GoogleConfig.getToken();
                    if (password != null)
                        success = AppUtils.fetchJson(webServiceUrl, userName, password, true,
                                response);
                } else if (success == AppUtils.FetchResult.INVALID_AUTH
                        && userName.equals("evvonix_auth")) {

                    // authenticate receives the client id and the stored password. When it reports
                    // an error message a dialog shows it and success stays INVALID_AUTH; otherwise
                    // the returned password replaces the stored one.
                    AuthClient client = new AuthClient();
                    AuthClient.AuthResult res2 = client.authenticate(AuthExtras.clientId, password, "");

                    if (res2.errorMessage != "") {
                        AppUtils.showDialogMsgRes(getApplicationContext(),
                                StringResources.evvonix_account, res2.errorMessage, false, null);
                    } else {
                        AppUtils.putStringAppPref("evvonix_password", res2.password);
                        password = res2.password;
                        success = AppUtils.FetchResult.OK;
                    }
                }

                switch (success) {

                    case INVALID_AUTH:
                        errorMessage = res.getString(StringResources.invalid_credentials);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W100");
                        return "UNAUTH";

                    case WS_UNAVAILABLE:
                        errorMessage = res.getString(StringResources.fax_ws_unavailable);
                        AppUtils.sendTracking(getApplication(), getApplicationContext(), "W101");
                        return "";

                    // Saving the credentials here is what doSendFax, CountrySelectionListener and
                    // a later onCreate rely on when they read them back from prefs.
                    case OK: {
                        AppUtils.putStringAppPref("evvonix_username", userName);
                        AppUtils.putStringAppPref("evvonix_password", password);
                        succeeded = true;
                    }
                    return "";

                    default:
                        return "";
                }

            } catch (Exception ex) {

                // Any failure leaves succeeded false, so onCheckResult opens account settings.
                AppUtils.reportError(getApplication(), getApplicationContext(), ex);
                errorMessage = getResources().getString(StringResources.fax_error);

            }

            return "";
        }

        /**
         * Branches on succeeded and ignores the returned string. Failure sets page index 0 and
         * opens account settings with a skip button and an inactive warning. Success sets page
         * index 1, focuses the number field and starts TokenTask and PriceTask. Lock 1 is released
         * in both cases.
         */
        public void onCheckResult(String result) {

            try {
                if (!succeeded) {
                    FaxState.setPageIndex(0);
                    openAccountSettings(false, true, true);
                } else {
                    FaxState.setPageIndex(1);
                    faxNo.requestFocus();
                    TokenTask tokenTask = new TokenTask(userName, password);
                    tokenTask.execute2(new String[0]);
                    PriceTask priceTask = new PriceTask(userName, password);
                    priceTask.execute2(new String[0]);
                }
                unlockOrientation(1);

            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }
    }

    /**
     * Reverse lookup from a dialling code to the first country key with that code in HashMap
     * iteration order; returns "" when no country in the table has the code.
     */
    public final String findCountryName(HashMap countryArray, String checkCode) {

        for (Object currentKey : countryArray.keySet()) {
            if (((String) countryArray.get(currentKey)).equals(checkCode))
                return ((String) currentKey);
        }
        return "";
    }

    /**
     * Choosing a country writes its code into countryCodeText, re-prices the fax with the stored
     * credentials and remembers the name as the last faxed country. It also runs for selections
     * made in code, such as those in setupCountrySpinner and in the contact tap handler.
     */
    public class CountrySelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            String name = (String) parent.getItemAtPosition(position);
            String countryCode = (String) countryCodes.get(name);

            countryCodeText.setText(countryCode);

            // priceTask needs to know what country code to fetch the price for
            String userName;
            String password;

            userName = AppUtils.getStringPref("evvonix_username", "");
            password = AppUtils.getStringPref("evvonix_password", "");
            PriceTask priceTask = new PriceTask(userName, password);
            priceTask.execute2(new String[0]);
            AppUtils.putStringAppPref("last_country_faxed", name);

            Log.i("CountryItemSelected", "Country: " + name + ", code: " + countryCode + ", pos: " + position + ", id: " + id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Presents the country map as two parallel lists, names sorted alphabetically and codes in
     * matching order, so position i refers to the same entry in both. The contact tap handler
     * sorts the names the same way to get a matching spinner index.
     */
    public class CountryAdapter extends BaseAdapter {

        public Activity activity;
        public ArrayList countryNames;
        public ArrayList countryCodes;
        public LayoutInflater inflater;

        public CountryAdapter(Activity a, HashMap data) {
            countryNames = new ArrayList();
            countryCodes = new ArrayList();
            activity = a;
            // Replaces the empty list created above with the sorted keys; the codes are then
            // looked up in that order to keep the two lists aligned.
            countryNames = new ArrayList(data.keySet());
            Collections.sort(countryNames);

            countryCodes.clear();
            for (Object key : countryNames)
                countryCodes.add(data.get(key));

            inflater = (LayoutInflater) activity.getSystemService
                    (Activity.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList getCountryNames() {
            return countryNames;
        }

        public int getCount() {
            return countryNames.size();
        }

        public Object getItem(int position) {
            return countryNames.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given and inflates a new one only when convertView is
         * null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(LayoutRes.spinner_country, null);

            TextView name = (TextView) convertView.findViewById(IdRes.text1);
            TextView code = (TextView) convertView.findViewById(IdRes.text2);

            name.setText((String) countryNames.get(position));
            code.setText((String) countryCodes.get(position));
            return convertView;
        }
    }

    /**
     * speedFaxes serves as the loaded marker because loadCountryCodes fills countryCodes and then
     * reads the contacts file into speedFaxes.
     */
    public final void setupCountrySpinner(Spinner spinner) {

        if (speedFaxes == null)
            loadCountryCodes();

        CountryAdapter countryAdapter = new CountryAdapter(this, countryCodes);
        spinner.setAdapter(countryAdapter);

        spinner.setOnItemSelectedListener(new CountrySelectionListener());

        // Falls back to defaultCountry when nothing has been faxed yet, so the default country is
        // selected on first use.
        lastCountry = AppUtils.getStringPref("last_country_faxed", defaultCountry);

        ArrayList countryNames = countryAdapter.getCountryNames();
        // No break is needed: map keys are unique, so at most one name matches. With no match the
        // spinner keeps its initial position.
        for (int i = 0; i < countryNames.size(); i++) {
            if (((String) countryNames.get(i)).equals(lastCountry))
                spinner.setSelection(i, true);
        }
    }

    /**
     * Only makes sure the country table and contacts are loaded; nothing is bound to the spinner
     * here.
     */
    public final void setupSpeedSpinner(Spinner spinner) {

        if (speedFaxes == null)
            loadCountryCodes();
    }

    /**
     * Maps a country display name to its dialling code with a leading "+". Names come from string
     * resources, except the default country, whose key is the static defaultCountry.
     */
    public HashMap countryCodes = null;

    /**
     * Static, and replaced in onCreate by the localized resource string before the table is built;
     * the "+1" entry and the last-country pref fallback both use whatever value it holds at that
     * moment.
     */
    public static String defaultCountry = "United States and Canada";

    /**
     * Rebuilds the table from scratch on each call. A name put more than once keeps only its last
     * code, so each name has one code, while several names can share a code, as "+61" and "+672"
     * do.
     */
    public final void loadCountryCodes() {

        Resources res = getResources();

        countryCodes = new HashMap();
        countryCodes.put(defaultCountry, "+1");
        countryCodes.put(res.getString(StringResources.fax_country_italy), "+39");
        countryCodes.put(res.getString(StringResources.fax_country_germany), "+49");
        countryCodes.put(res.getString(StringResources.fax_country_united_kingdom), "+44");
        countryCodes.put(res.getString(StringResources.fax_country_albania), "+355");
        countryCodes.put(res.getString(StringResources.fax_country_algeria), "+213");
        countryCodes.put(res.getString(StringResources.fax_country_american_samoa), "+1684");
        countryCodes.put(res.getString(StringResources.fax_country_andorra), "+376");
        countryCodes.put(res.getString(StringResources.fax_country_angola), "+244");
        countryCodes.put(res.getString(StringResources.fax_country_anguilla), "+1264");
        countryCodes.put(res.getString(StringResources.fax_country_antarctica), "+672");
        countryCodes.put(res.getString(StringResources.fax_country_antigua_and_barbuda), "+1268");
        countryCodes.put(res.getString(StringResources.fax_country_argentina), "+54");
        countryCodes.put(res.getString(StringResources.fax_country_armenia), "+374");
        countryCodes.put(res.getString(StringResources.fax_country_aruba), "+297");
        countryCodes.put(res.getString(StringResources.fax_country_ascension_island), "+247");
        countryCodes.put(res.getString(StringResources.fax_country_australia), "+61");
        countryCodes.put(res.getString(StringResources.fax_country_austria), "+43");
        countryCodes.put(res.getString(StringResources.fax_country_azerbaijan), "+994");
        countryCodes.put(res.getString(StringResources.fax_country_bahamas), "+1242");
        countryCodes.put(res.getString(StringResources.fax_country_bahrain), "+973");
        countryCodes.put(res.getString(StringResources.fax_country_bangladesh), "+880");
        countryCodes.put(res.getString(StringResources.fax_country_barbados), "+1246");
        countryCodes.put(res.getString(StringResources.fax_country_belarus), "+375");
        countryCodes.put(res.getString(StringResources.fax_country_belgium), "+32");
        countryCodes.put(res.getString(StringResources.fax_country_belize), "+501");
        countryCodes.put(res.getString(StringResources.fax_country_benin), "+229");
        countryCodes.put(res.getString(StringResources.fax_country_bermuda), "+1441");
        countryCodes.put(res.getString(StringResources.fax_country_bhutan), "+975");
        countryCodes.put(res.getString(StringResources.fax_country_bolivia), "+591");
        countryCodes.put(res.getString(StringResources.fax_country_bosnia_and_herzegovina), "+387");
        countryCodes.put(res.getString(StringResources.fax_country_botswana), "+267");
        countryCodes.put(res.getString(StringResources.fax_country_brazil), "+55");
        countryCodes.put(res.getString(StringResources.fax_country_british_virgin_islands), "+1284");
        countryCodes.put(res.getString(StringResources.fax_country_brunei), "+673");
        countryCodes.put(res.getString(StringResources.fax_country_bulgaria), "+359");
        countryCodes.put(res.getString(StringResources.fax_country_burkina_faso), "+226");
        countryCodes.put(res.getString(StringResources.fax_country_burundi), "+257");
        countryCodes.put(res.getString(StringResources.fax_country_cambodia), "+855");
        countryCodes.put(res.getString(StringResources.fax_country_cameroon), "+237");
        countryCodes.put(res.getString(StringResources.fax_country_cape_verde), "+238");
        countryCodes.put(res.getString(StringResources.fax_country_cayman_islands), "+1345");
        countryCodes.put(res.getString(StringResources.fax_country_central_african_republic), "+236");
        countryCodes.put(res.getString(StringResources.fax_country_chad), "+235");
        countryCodes.put(res.getString(StringResources.fax_country_chile), "+56");
        countryCodes.put(res.getString(StringResources.fax_country_china), "+86");
        countryCodes.put(res.getString(StringResources.fax_country_christmas_island), "+61");
        countryCodes.put(res.getString(StringResources.fax_country_colombia), "+57");
        countryCodes.put(res.getString(StringResources.fax_country_comoros), "+269");
        countryCodes.put(res.getString(StringResources.fax_country_congo), "+242");
        countryCodes.put(res.getString(StringResources.fax_country_cook_islands), "+682");
        countryCodes.put(res.getString(StringResources.fax_country_costa_rica), "+506");
        countryCodes.put(res.getString(StringResources.fax_country_croatia), "+385");
        countryCodes.put(res.getString(StringResources.fax_country_cuba), "+53");
        countryCodes.put(res.getString(StringResources.fax_country_cyprus), "+357");
        countryCodes.put(res.getString(StringResources.fax_country_czech_republic), "+420");
        countryCodes.put(res.getString(StringResources.fax_country_denmark), "+45");
        countryCodes.put(res.getString(StringResources.fax_country_diego_garcia), "+246");
        countryCodes.put(res.getString(StringResources.fax_country_djibouti), "+253");
        countryCodes.put(res.getString(StringResources.fax_country_dominica), "+1767");
        countryCodes.put(res.getString(StringResources.fax_country_dominican_republic), "+1809");
        countryCodes.put(res.getString(StringResources.fax_country_dominican_republic), "+1829");
        countryCodes.put(res.getString(StringResources.fax_country_dominican_republic), "+1849");
        countryCodes.put(res.getString(StringResources.fax_country_ecuador), "+593");
        countryCodes.put(res.getString(StringResources.fax_country_egypt), "+20");
        countryCodes.put(res.getString(StringResources.fax_country_el_salvador), "+503");
        countryCodes.put(res.getString(StringResources.fax_country_equatorial_guinea), "+240");
        countryCodes.put(res.getString(StringResources.fax_country_eritrea), "+291");
        countryCodes.put(res.getString(StringResources.fax_country_estonia), "+372");
        countryCodes.put(res.getString(StringResources.fax_country_ethiopia), "+251");
        countryCodes.put(res.getString(StringResources.fax_country_faroe_islands), "+298");
        countryCodes.put(res.getString(StringResources.fax_country_falkland_islands), "+500");
        countryCodes.put(res.getString(StringResources.fax_country_fiji), "+679");
        countryCodes.put(res.getString(StringResources.fax_country_finland), "+358");
        countryCodes.put(res.getString(StringResources.fax_country_france), "+33");
        countryCodes.put(res.getString(StringResources.fax_country_french_antilles), "+596");
        countryCodes.put(res.getString(StringResources.fax_country_french_guiana), "+594");
        countryCodes.put(res.getString(StringResources.fax_country_french_polynesia), "+689");
        countryCodes.put(res.getString(StringResources.fax_country_gabon_), "+241");
        countryCodes.put(res.getString(StringResources.fax_country_gambia), "+220");
        countryCodes.put(res.getString(StringResources.fax_country_georgia), "+995");
        countryCodes.put(res.getString(StringResources.fax_country_ghana), "+233");
        countryCodes.put(res.getString(StringResources.fax_country_gibraltar), "+350");
        countryCodes.put(res.getString(StringResources.fax_country_greece_), "+30");
        countryCodes.put(res.getString(StringResources.fax_country_greenland), "+299");
        countryCodes.put(res.getString(StringResources.fax_country_grenada), "+1473");
        countryCodes.put(res.getString(StringResources.fax_country_guadeloupe), "+590");
        countryCodes.put(res.getString(StringResources.fax_country_guantanamo_bay), "+5399");
        countryCodes.put(res.getString(StringResources.fax_country_guatemala), "+502");
        countryCodes.put(res.getString(StringResources.fax_country_guinea), "+224");
        countryCodes.put(res.getString(StringResources.fax_country_guinea_bissau), "+245");
        countryCodes.put(res.getString(StringResources.fax_country_guyana), "+592");
        countryCodes.put(res.getString(StringResources.fax_country_haiti), "+509");
        countryCodes.put(res.getString(StringResources.fax_country_honduras), "+504");
        countryCodes.put(res.getString(StringResources.fax_country_hong_kong), "+852");
        countryCodes.put(res.getString(StringResources.fax_country_hungary), "+36");
        countryCodes.put(res.getString(StringResources.fax_country_iceland), "+354");
        countryCodes.put(res.getString(StringResources.fax_country_india), "+91");
        countryCodes.put(res.getString(StringResources.fax_country_indonesia), "+62");
        countryCodes.put(res.getString(StringResources.fax_country_inmarsat), "+870");
        countryCodes.put(res.getString(StringResources.fax_country_iran), "+98");
        countryCodes.put(res.getString(StringResources.fax_country_iraq), "+964");
        countryCodes.put(res.getString(StringResources.fax_country_ireland), "+353");
        countryCodes.put(res.getString(StringResources.fax_country_israel), "+972");
        countryCodes.put(res.getString(StringResources.fax_country_ivory_coast), "+225");
        countryCodes.put(res.getString(StringResources.fax_country_jamaica), "+1876");
        countryCodes.put(res.getString(StringResources.fax_country_japan), "+81");
        countryCodes.put(res.getString(StringResources.fax_country_jordan), "+962");
        countryCodes.put(res.getString(StringResources.fax_country_kazakhstan), "+76");
        countryCodes.put(res.getString(StringResources.fax_country_kazakhstan), "+77");
        countryCodes.put(res.getString(StringResources.fax_country_kenya), "+254");
        countryCodes.put(res.getString(StringResources.fax_country_kiribati), "+686");
        countryCodes.put(res.getString(StringResources.fax_country_korea_north), "+850");
        countryCodes.put(res.getString(StringResources.fax_country_korea_south), "+82");
        countryCodes.put(res.getString(StringResources.fax_country_kosovo), "+383");
        countryCodes.put(res.getString(StringResources.fax_country_kuwait), "+965");
        countryCodes.put(res.getString(StringResources.fax_country_kyrgystan), "+996");
        countryCodes.put(res.getString(StringResources.fax_country_laos), "+856");
        countryCodes.put(res.getString(StringResources.fax_country_latvia), "+371");
        countryCodes.put(res.getString(StringResources.fax_country_lebanon), "+961");
        countryCodes.put(res.getString(StringResources.fax_country_lesotho), "+266");
        countryCodes.put(res.getString(StringResources.fax_country_liberia), "+231");
        countryCodes.put(res.getString(StringResources.fax_country_libya), "+218");
        countryCodes.put(res.getString(StringResources.fax_country_liechtenstein), "+423");
        countryCodes.put(res.getString(StringResources.fax_country_lithuania), "+370");
        countryCodes.put(res.getString(StringResources.fax_country_luxembourg), "+352");
        countryCodes.put(res.getString(StringResources.fax_country_macao), "+853");
        countryCodes.put(res.getString(StringResources.fax_country_macedonia), "+389");
        countryCodes.put(res.getString(StringResources.fax_country_madagascar), "+261");
        countryCodes.put(res.getString(StringResources.fax_country_malawi), "+265");
        countryCodes.put(res.getString(StringResources.fax_country_malaysia), "+60");
        countryCodes.put(res.getString(StringResources.fax_country_maldives), "+960");
        countryCodes.put(res.getString(StringResources.fax_country_mali_republic), "+223");
        countryCodes.put(res.getString(StringResources.fax_country_malta), "+356");
        countryCodes.put(res.getString(StringResources.fax_country_marshall_islands), "+692");
        countryCodes.put(res.getString(StringResources.fax_country_mauritania), "+222");
        countryCodes.put(res.getString(StringResources.fax_country_mauritius), "+230");
        countryCodes.put(res.getString(StringResources.fax_country_mayotte_island), "+262");
        countryCodes.put(res.getString(StringResources.fax_country_mexico_all_zones), "+52");
        countryCodes.put(res.getString(StringResources.fax_country_micronesia), "+691");
        countryCodes.put(res.getString(StringResources.fax_country_moldova), "+373");
        countryCodes.put(res.getString(StringResources.fax_country_monaco), "+377");
        countryCodes.put(res.getString(StringResources.fax_country_mongolia), "+976");
        countryCodes.put(res.getString(StringResources.fax_country_montenegro), "+382");
        countryCodes.put(res.getString(StringResources.fax_country_montserrat), "+1664");
        countryCodes.put(res.getString(StringResources.fax_country_morocco), "+212");
        countryCodes.put(res.getString(StringResources.fax_country_mozambique), "+258");
        countryCodes.put(res.getString(StringResources.fax_country_myanmar_burma), "+95");
        countryCodes.put(res.getString(StringResources.fax_country_namibia), "+264");
        countryCodes.put(res.getString(StringResources.fax_country_nauru), "+674");
        countryCodes.put(res.getString(StringResources.fax_country_nepal), "+977");
        countryCodes.put(res.getString(StringResources.fax_country_netherlands), "+31");
        countryCodes.put(res.getString(StringResources.fax_country_netherlands_antilles), "+599");
        countryCodes.put(res.getString(StringResources.fax_country_new_caledonia), "+687");
        countryCodes.put(res.getString(StringResources.fax_country_new_zealand), "+64");
        countryCodes.put(res.getString(StringResources.fax_country_nicaragua), "+505");
        countryCodes.put(res.getString(StringResources.fax_country_niger_republic), "+227");
        countryCodes.put(res.getString(StringResources.fax_country_nigeria), "+234");
        countryCodes.put(res.getString(StringResources.fax_country_niue_island), "+683");
        countryCodes.put(res.getString(StringResources.fax_country_norfolk_island), "+672");
        countryCodes.put(res.getString(StringResources.fax_country_norway), "+47");
        countryCodes.put(res.getString(StringResources.fax_country_oman_), "+968");
        countryCodes.put(res.getString(StringResources.fax_country_pakistan), "+92");
        countryCodes.put(res.getString(StringResources.fax_country_palau), "+680");
        countryCodes.put(res.getString(StringResources.fax_country_panama), "+507");
        countryCodes.put(res.getString(StringResources.fax_country_papua_new_guinea), "+675");
        countryCodes.put(res.getString(StringResources.fax_country_paraguay), "+595");
        countryCodes.put(res.getString(StringResources.fax_country_peru), "+51");
        countryCodes.put(res.getString(StringResources.fax_country_philippines), "+63");
        countryCodes.put(res.getString(StringResources.fax_country_poland), "+48");
        countryCodes.put(res.getString(StringResources.fax_country_portugal), "+351");
        countryCodes.put(res.getString(StringResources.fax_country_qatar), "+974");
        countryCodes.put(res.getString(StringResources.fax_country_reunion_island), "+262");
        countryCodes.put(res.getString(StringResources.fax_country_romania), "+40");
        countryCodes.put(res.getString(StringResources.fax_country_russia), "+7");
        countryCodes.put(res.getString(StringResources.fax_country_rwanda), "+250");
        countryCodes.put(res.getString(StringResources.fax_country_san_marino), "+378");
        countryCodes.put(res.getString(StringResources.fax_country_sao_tome), "+239");
        countryCodes.put(res.getString(StringResources.fax_country_saudi_arabia), "+966");
        countryCodes.put(res.getString(StringResources.fax_country_senegal_republic), "+221");
        countryCodes.put(res.getString(StringResources.fax_country_serbia), "+381");
        countryCodes.put(res.getString(StringResources.fax_country_seychelle_islands), "+248");
        countryCodes.put(res.getString(StringResources.fax_country_sierra_leon), "+232");
        countryCodes.put(res.getString(StringResources.fax_country_singapore), "+65");
        countryCodes.put(res.getString(StringResources.fax_country_slovakia), "+421");
        countryCodes.put(res.getString(StringResources.fax_country_slovenia), "+386");
        countryCodes.put(res.getString(StringResources.fax_country_solomon_islands), "+677");
        countryCodes.put(res.getString(StringResources.fax_country_somalia), "+252");
        countryCodes.put(res.getString(StringResources.fax_country_south_africa), "+27");
        countryCodes.put(res.getString(StringResources.fax_country_spain), "+34");
        countryCodes.put(res.getString(StringResources.fax_country_sri_lanka), "+94");
        countryCodes.put(res.getString(StringResources.fax_country_st_kitts), "+1869");
        countryCodes.put(res.getString(StringResources.fax_country_st_helena), "+290");
        countryCodes.put(res.getString(StringResources.fax_country_st_lucia), "+1758");
        countryCodes.put(res.getString(StringResources.fax_country_st_pierre), "+508");
        countryCodes.put(res.getString(StringResources.fax_country_st_vincent), "+1784");
        countryCodes.put(res.getString(StringResources.fax_country_sudan), "+249");
        countryCodes.put(res.getString(StringResources.fax_country_suriname), "+597");
        countryCodes.put(res.getString(StringResources.fax_country_swaziland), "+268");
        countryCodes.put(res.getString(StringResources.fax_country_sweden), "+46");
        countryCodes.put(res.getString(StringResources.fax_country_switzerland), "+41");
        countryCodes.put(res.getString(StringResources.fax_country_syria), "+963");
        countryCodes.put(res.getString(StringResources.fax_country_taiwan), "+886");
        countryCodes.put(res.getString(StringResources.fax_country_tajikistan), "+992");
        countryCodes.put(res.getString(StringResources.fax_country_tanzania), "+255");
        countryCodes.put(res.getString(StringResources.fax_country_thailand), "+66");
        countryCodes.put(res.getString(StringResources.fax_country_togo), "+228");
        countryCodes.put(res.getString(StringResources.fax_country_tonga), "+676");
        countryCodes.put(res.getString(StringResources.fax_country_trinidad_tobago), "+1868");
        countryCodes.put(res.getString(StringResources.fax_country_tunisia), "+216");
        countryCodes.put(res.getString(StringResources.fax_country_turkey), "+90");
        countryCodes.put(res.getString(StringResources.fax_country_turkmenistan), "+993");
        countryCodes.put(res.getString(StringResources.fax_country_turks_caicos_island), "+1649");
        countryCodes.put(res.getString(StringResources.fax_country_tuvalu), "+688");
        countryCodes.put(res.getString(StringResources.fax_country_uganda), "+256");
        countryCodes.put(res.getString(StringResources.fax_country_ukraine), "+380");
        countryCodes.put(res.getString(StringResources.fax_country_united_arab_emirates), "+971");
        countryCodes.put(res.getString(StringResources.fax_country_uruguay), "+598");
        countryCodes.put(res.getString(StringResources.fax_country_uzbekistan), "+998");
        countryCodes.put(res.getString(StringResources.fax_country_vanuatu), "+678");
        countryCodes.put(res.getString(StringResources.fax_country_venezuela), "+58");
        countryCodes.put(res.getString(StringResources.fax_country_vietnam), "+84");
        countryCodes.put(res.getString(StringResources.fax_country_wallis), "+681");
        countryCodes.put(res.getString(StringResources.fax_country_western_samoa), "+685");
        countryCodes.put(res.getString(StringResources.fax_country_yemen_arab_republic), "+967");
        countryCodes.put(res.getString(StringResources.fax_country_zaire), "+3166");
        countryCodes.put(res.getString(StringResources.fax_country_zambia), "+260");
        countryCodes.put(res.getString(StringResources.fax_country_zimbabwe), "+263");

        // Loading the contacts here is what makes speedFaxes non-null, which callers test to tell
        // whether loading has happened.
        readSpeedFaxFile();
    }

    // Contact name -> "<country code>_<fax number>"
    public HashMap speedFaxes = null;
    /**
     * File in AppUtils.getDbDir() that readSpeedFaxFile and writeSpeedFaxFile use to hold the
     * whole contact map.
     */
    public String contactsFileName = "faxcontacts.dat";

    /**
     * Reads the map written by writeSpeedFaxFile using Java serialization. A missing file
     * (FileNotFoundException is an IOException) or an unknown class leaves an empty map, so the
     * first run starts with no contacts.
     */
    public final void readSpeedFaxFile() {

        try {
            String filePath = AppUtils.getDbDir() + File.separator + contactsFileName;
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            speedFaxes = (HashMap) ois.readObject();
        } catch (IOException ex) {
            Log.e("storeSpeedFax", "Could not store speedFax: " + ex.getMessage());
            ex.printStackTrace();
            speedFaxes = new HashMap<String, String>();
        } catch (ClassNotFoundException ex) {
            Log.e("storeSpeedFax", "Could not store speedFax: " + ex.getMessage());
            ex.printStackTrace();
            speedFaxes = new HashMap<String, String>();
        }
    }

    /**
     * Stores the current code and stripped number under the given name, e.g. "+44" and "(012)
     * 345-678" give "+44_012345678". An existing name is overwritten, and the whole file is
     * rewritten before the choose button is enabled.
     */
    public void saveSpeedFax(String key) {

        if (key.equals(""))
            return;
        String value = countryCodeText.getText().toString() + "_" +
                stripPhoneFormatting(faxNo.getText().toString());
        speedFaxes.put(key, value);
        writeSpeedFaxFile();
        setChooseButtonEnabled(true);
    }

    /**
     * Builds a fresh adapter over the live speedFaxes map, filtered by the current search text,
     * then moves to page index 3.
     */
    public void showContacts(View view) {

        try {
            contactsAdapter = new ContactsAdapter(this, speedFaxes);
            contactsList.setAdapter(contactsAdapter);
            FaxState.setPageIndex(3);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Switches the flipper to the given child; failures are logged rather than thrown.
     */
    public void setDisplayedPage(int page) {
        try {
            viewFlipper.setDisplayedChild(page);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Lists saved contacts filtered by the search text, deletes one through a confirm dialog, and
     * on a row tap copies the contact's country and number back into the send form.
     */
    public class ContactsAdapter extends BaseAdapter {

        public Context context;
        public HashMap contactMap = null;
        public LayoutInflater inflater;
        /**
         * Sorted and filtered Contact rows; getCount, getItem and getView all index into this list
         * rather than into the map.
         */
        public ArrayList visibleContacts = new ArrayList();

        /**
         * Matches the lowercased search text as a substring of each lowercased name, e.g. "an"
         * keeps both "Anna" and "Dan". Names are sorted case-insensitively, and each stored value
         * is shown with its "_" turned into a space.
         */
        public void filterContacts(String searchString) {

            searchString = searchString.toLowerCase(Locale.getDefault());
            visibleContacts.clear();
            ArrayList keys = new ArrayList(contactMap.keySet());
            Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);

            // The keys are strings because saveSpeedFax is the only writer of the map in this
            // code.
            for (String key : (ArrayList<String>) keys) {
                // A blank or whitespace-only search shows every contact.
                if (searchString.trim().length() < 1 ||
                        key.toLowerCase(Locale.getDefault()).contains(searchString)) {
                    Contact newContact = new Contact(key, ((String) contactMap.get(key))
                            .replace("_", " "));
                    visibleContacts.add(newContact);
                }
            }
            notifyDataSetChanged();
        }

        public ContactsAdapter(Context context, HashMap map) {

            this.context = context;
            contactMap = map;
            inflater = LayoutInflater.from(context);

            // Applies the search text already in the field, so reopening the list keeps the
            // previous filter.
            filterContacts(searchField.getText().toString());
        }

        @Override
        public int getCount() {

            return visibleContacts.size();
        }

        @Override
        public Contact getItem(int position) {

            return (Contact) visibleContacts.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Fills the name and number views and gives both the row and its delete button the contact
         * name as their tag; the click handlers read the name back from those tags.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(LayoutRes.listview_contacts, null);
            }

            String name = ((Contact) visibleContacts.get(position)).name;
            TextView nameTextView = (TextView) convertView.findViewById(IdRes.contactName);
            nameTextView.setText(name);

            TextView numberTextView = (TextView) convertView.findViewById(IdRes.contactNumber);
            numberTextView.setText(((Contact) visibleContacts.get(position)).number);

            ImageButton deleteButton = (ImageButton) convertView.findViewById(IdRes.deleteContact);
            deleteButton.setTag(name);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        String key = view.getTag().toString();
                        contactDialog = AppUtils.showConfirmDialog(DocumentFaxItActivity.this,
                                getResources().getString(StringResources.fax),
                                getResources().getString(StringResources.fax_delete_contact), true,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // When showContacts built the adapter, contactMap is
                                            // the same map object as speedFaxes, so the second
                                            // remove finds nothing; the file is then rewritten
                                            // with the smaller map.
                                            contactMap.remove(key);
                                            speedFaxes.remove(key);
                                            writeSpeedFaxFile();
                                            // With no contacts left the page goes back to the
                                            // number form; otherwise the matching rows are
                                            // removed, walking backwards so removals do not shift
                                            // the indexes still to be checked.
                                            if (speedFaxes.size() < 1)
                                                FaxState.setPageIndex(1);
                                            else {
                                                for (int i = visibleContacts.size() - 1; i >= 0; i--) {
                                                    if (((Contact) visibleContacts.get(i)).name.equals(key)) {
                                                        visibleContacts.remove(i);
                                                    }
                                                }
                                                notifyDataSetChanged();
                                            }
                                        } catch (Throwable ex) {
                                            AppUtils.logError(ex);
                                        }
                                    }
                                }, null);
                    } catch (Throwable ex) {
                        AppUtils.logError(ex);
                    }
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // The tag is the contact name set at the end of getView.
                        String key = (String) view.getTag();
                        String speedFax = ((String) contactMap.get(key)).toString();
                        if (speedFax == null) {
                            return;
                        }
                        if (speedFax.equals("")) {
                            return;
                        }
                        // A value without "_" or with fewer than two parts is skipped; the finally
                        // block still returns to page index 1.
                        if (!speedFax.contains("_")) {
                            return;
                        }
                        // For example "+44_012345678" splits into the code "+44" and the number
                        // "012345678".
                        String[] array = speedFax.split("_");
                        if (array.length < 2) {
                            return;
                        }
                        String code = array[0];
                        String number = array[1];
                        // The names are sorted the same way CountryAdapter sorts them, so index i
                        // here is also the spinner position.
                        List countryNames = new ArrayList(countryCodes.keySet());
                        Collections.sort(countryNames);
                        String countryName = "";
                        int spinnerIndex = -1;
                        // The first name in sorted order whose code matches is chosen, so a shared
                        // code such as "+61" always selects the same country.
                        for (int i = 0; i < countryNames.size(); i++) {
                            countryName = (String) countryNames.get(i);
                            if (((String) countryCodes.get(countryName)).equals(code)) {
                                spinnerIndex = i;
                                break;
                            }
                        }
                        // countryName holds the last name examined, so it is empty only when the
                        // country table is empty.
                        if (countryName.equals("")) {
                            return;
                        }
                        if (spinnerIndex == -1) {
                            return;
                        }
                        // Selecting in code fires CountrySelectionListener, which updates the code
                        // text, re-prices the fax and stores the last-country pref.
                        countrySpinner.setSelection(spinnerIndex, true);
                        faxNo.setText(number);
                    } catch (Throwable ex) {
                        AppUtils.logError(ex);
                    } finally {
                        // Returns to the number form whether or not the contact could be applied.
                        FaxState.setPageIndex(1);
                    }
                }
            });

            convertView.setTag(name);

            return convertView;
        }
    }

    /**
     * One list row: the saved name and the number shown with its code separated by a space.
     */
    public class Contact {
        public String name;
        public String number;

        public Contact(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    /**
     * Sets up the screen, restores or starts the flow, and registers the account-settings result.
     * If anything throws, the error is reported and the rest of the setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is set before super.onCreate so the views created afterwards use it.
            setTheme(StyleRes.scanWritrMainCompat);
            super.onCreate(savedInstanceState);
            // A stop that has been requested but not yet reset makes this instance return before
            // any layout is set.
            if (FaxState.isStopRequested()) return;

            setContentView(LayoutRes.activity_document_fax_it);
            Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar_top);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(StringResources.send_fax);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Must run before setupCountrySpinner, because loadCountryCodes uses defaultCountry as
            // the key for "+1".
            defaultCountry = getResources().getString(StringResources.fax_country_united_states_and_canada);

            fileName = getIntent().getStringExtra("FILENAME");
            if (fileName == null)
                fileName = "";

            pageCount = getIntent().getIntExtra("PAGENO", 0);

            statusText = (TextView) findViewById(IdRes.txtStatus);
            faxNo = (EditText) findViewById(IdRes.txtFaxNo);
            viewFlipper = (AbxViewFlipper) findViewById(IdRes.vfMain);
            countrySpinner = (Spinner) findViewById(IdRes.spnCountry);
            speedSpinner = (Spinner) findViewById(IdRes.spnSpeedFax);
            countryCodeText = (TextView) findViewById(IdRes.tvPhoneCountryCode);
            pagesText = (TextView) findViewById(IdRes.tvNoPages);
            costTokensText = (TextView) findViewById(IdRes.tvCostTokens);
            totalTokensText = (TextView) findViewById(IdRes.tvTotalTokens);
            saveNameField = (EditText) findViewById(IdRes.etSpeedSaveName);
            addButton = (Button) findViewById(IdRes.btnAddToContacts);
            chooseButton = (Button) findViewById(IdRes.btnChooseFromContacts);
            contactsList = (ListView) findViewById(IdRes.lvContacts);
            searchField = (EditText) findViewById(IdRes.txtSearch);

            // setupCountrySpinner loads the table and contacts when needed and selects the last
            // faxed country, which fires the selection listener and a price request.
            setupCountrySpinner(countrySpinner);
            setupSpeedSpinner(speedSpinner);
            if (countryCodes == null)
                loadCountryCodes();
            setAddButtonEnabled(stripPhoneFormatting(faxNo.getText().toString()).length() > 0);
            // Relies on speedFaxes having been loaded by the calls above.
            setChooseButtonEnabled(speedFaxes.size() > 0);

            faxNo.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    setAddButtonEnabled(stripPhoneFormatting(faxNo.getText().toString()).length() > 0);
                }
            });

            searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // The adapter exists only after showContacts, so typing before the list has
                    // been opened has no effect.
                    if (contactsAdapter == null) return;
                    String searchString = searchField.getText().toString();
                    String s1 = searchString.toLowerCase(Locale.getDefault());
                    contactsAdapter.filterContacts(s1);
                }
            });

            pagesText.setText("" + pageCount);
            String userName = AppUtils.getStringPref("evvonix_username", "");
            String password = AppUtils.getStringPref("evvonix_password", "");
            // read before attaching, which marks the flow as no longer idle
            boolean idle = FaxState.isIdle();
            FaxState.attachActivity(this);

            // When the flipper already shows child 3, the contacts list is rebuilt so the page is
            // not empty.
            if (viewFlipper.getDisplayedChild() == 3)
                showContacts(null);

            // AndroidX requires registration before the activity is started, and it must also
            // happen before the openAccountSettings call below.
            resultLauncher =
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                            (result) -> {
                                try {
                                    // Only result code 1 restarts the flow, and only when a
                                    // username has been stored; any other result leaves through
                                    // goBack.
                                    if (result.getResultCode() == 1) {
                                        String userName2 = AppUtils.getStringPref("evvonix_username", "");
                                        String password2 = AppUtils.getStringPref("evvonix_password", "");
                                        if (userName2.length() > 0)
                                            startFax(userName2, password2);
                                        else
                                            goBack(null);
                                    } else {
                                        goBack(null);
                                    }
                                } catch (Throwable ex) {
                                    AppUtils.logError(ex);
                                }
                            }
                    );

            // An idle flow starts fresh, either by checking the account or by opening settings
            // when no username is stored. Otherwise the flow is already under way and only the
            // saved balance is shown again.
            if (idle) {
                if (userName.length() > 0)
                    startFax(userName, password);
                else
                    openAccountSettings(false, true, false);
            } else {
                totalTokensText.setText(FaxState.getFaxNumber());
            }

            OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back follows the same path as the toolbar's up button: from the contacts
                    // page it returns to the form, otherwise it stops the flow and finishes.
                    showPreviousScreen();
                }
            };
            getOnBackPressedDispatcher().addCallback(this, backCallback);

        } catch (Exception ex) {
            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
        }


        // Sent even when the setup above threw, since it lies outside the try; it is skipped only
        // by the early return.
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P031", fileName);
    }

    /**
     * Detaches this instance from FaxState. FaxState is reset only when the activity is finishing,
     * so a configuration change keeps the flow state for the recreated instance.
     */
    @Override
    public void onDestroy() {

        try {
            super.onDestroy();
            FaxState.detachActivity();
            if (isFinishing()) {
                FaxState.reset();
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Opens AccountSettingsActivity with flags for the toolbar, the skip button and the
     * inactive-account warning; its result comes back through resultLauncher.
     */
    public final void openAccountSettings(boolean useToolbar, boolean useSkipButton,
                                          boolean warnInactive) {

        try {
            Intent intent = new Intent(this,
                    AccountSettingsActivity.class);

            intent.putExtra("SHOW_TOOLBAR", useToolbar);
            intent.putExtra("SHOW_SKIP", useSkipButton);
            intent.putExtra("WARN_INACTIVE", warnInactive);
            resultLauncher.launch(intent);

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * The home (up) button goes through showPreviousScreen; every other item is left to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int viewId = item.getItemId();
        if (viewId == android.R.id.home) {
            showPreviousScreen();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses every dialog that is still showing, so none is left attached when the activity
     * pauses.
     */
    @Override
    public void onPause() {

        try {
            super.onPause();
            if (startErrorDialog != null && startErrorDialog.isShowing()) {
                startErrorDialog.dismiss();
            }
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            if (sendFaxDialog != null && sendFaxDialog.isShowing()) {
                sendFaxDialog.dismiss();
            }
            if (confirmationDialog != null && confirmationDialog.isShowing()) {
                confirmationDialog.dismiss();
            }
            if (resultDialog != null && resultDialog.isShowing()) {
                resultDialog.dismiss();
            }
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            if (tokensDialog != null && tokensDialog.isShowing()) {
                tokensDialog.dismiss();
            }
            // Dismissing a contactDialog built by showConfirmation also runs its dismiss listener,
            // which releases lock 2; the page is set back to the number form.
            if (contactDialog != null && contactDialog.isShowing()) {
                contactDialog.dismiss();
                if (viewFlipper != null)
                    FaxState.setPageIndex(1);
            }
            if (saveContactDialog != null && saveContactDialog.isShowing())
                saveContactDialog.dismiss();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Reports the activity start to Google Analytics; a failure there is only logged.
     */
    @Override
    public void onStart() {

        try {
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Reports the activity stop to Google Analytics; a failure there is only logged.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * From child 3 it only moves back to page index 1. From any other page it requests a stop and
     * finishes, so background tasks stop reporting errors and onDestroy resets FaxState.
     */
    public void showPreviousScreen() {

        try {
            if (viewFlipper.getDisplayedChild() == 3)
                FaxState.setPageIndex(1);
            else {
                // The stop is requested before finish, and any instance created while it is still
                // set returns early from onCreate.
                FaxState.requestStop();
                finish();
            }

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Rewrites the whole contacts file from speedFaxes with Java serialization; an I/O failure is
     * only logged, and the in-memory map keeps the change.
     */
    public final void writeSpeedFaxFile() {

        try {
            String filePath = AppUtils.getDbDir() + File.separator + contactsFileName;
            File file = new File(filePath);
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(speedFaxes);
            oos.close();
            fos.close();
        } catch (IOException ex) {
            Log.e("storeSpeedFax", "Could not store speedFax: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
