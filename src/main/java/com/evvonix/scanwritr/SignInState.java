/*
 * Runs account sign-in and registration requests against the server and keeps their outcome in
 * static fields, so an AccountSettingsActivity can receive it even if it was not attached when the
 * request finished. signInInBackground and registerInBackground fill the result fields under lock
 * in a background step. They then move their progress counter to 2 and try to deliver, and
 * delivery hands the fields to the attached activity once and moves the counter to 3.
 * attachActivity replays a finished login and the stored page code, and detachActivity drops the
 * reference. Result codes are 0 for success, 1 for a rejection by the server and 2 for a failure
 * while calling it.
 */
package com.evvonix.scanwritr;

import android.util.Log;

import app.scan.core.BackgroundTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public abstract class SignInState {
    /**
     * Set from the checkuser response together with message, activated, name and surname; a
     * rejected login still parses the response, so these hold the server's values for the last
     * attempt.
     */
    public static String userName;
    public static Boolean activated = false;
    /**
     * email and password hold the last credentials given to signInInBackground; name and surname
     * are blanked before each check and then taken from the response.
     */
    public static String name, surname, email, password;
    public static String registrationUserName = null;
    public static String registrationPassword = null;
    /**
     * Both results start at 1, the rejected code, until a request stores its own value.
     */
    public static int loginResult = 1;
    public static int registrationResult = 1;
    /**
     * message comes from checkuser, while registrationMessage and lastMessage come from
     * registeruser.
     */
    public static String message = null;
    public static String registrationMessage = null;
    public static String lastMessage = null;
    //Registration progress: 1 running, 2 finished, 3 delivered to the activity
    public static int loginStage = 0;
    //Login progress: 1 running, 2 finished, 3 delivered to the activity
    public static int loginPhase = 0;
    /**
     * Last page code passed to setPendingCode; attachActivity sends it again, so a code set while
     * no activity was attached is still shown. reset puts it back to 0.
     */
    public static int pendingCode = 0;
    /**
     * True from start and after reset until an activity is attached.
     */
    public static boolean fresh = true;
    /**
     * Guards the progress counters, pendingCode, fresh and activity. The background steps also
     * hold it while they call the server and write the result fields, so a delivery cannot read
     * results that are only partly written.
     */
    public static Object lock = new Object();
    public static AccountSettingsActivity activity;

    public static String getLastMessage() {
        return lastMessage;
    }

    public static boolean isFresh() {
        return fresh;
    }

    /**
     * Returns both flows and the page code to their idle state; result and message fields keep
     * their values and are read again only after a new request moves a counter to 2.
     */
    public static void reset() {
        try {
            synchronized (lock) {
                loginStage = 0;
                loginPhase = 0;
                pendingCode = 0;
                fresh = true;
            }
        }
        catch(Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Hands the login result to the attached activity only when loginPhase is 2. With no activity
     * it returns and leaves 2 in place, so attachActivity can deliver later. The phase becomes 3
     * before the handler runs, so a repeated call, or a handler that throws, does not deliver
     * twice.
     */
    public static void deliverLogin() {
        try {
            synchronized (lock) {
                AccountSettingsActivity act = activity;
                if (act == null) return;
                if (loginPhase == 2) {
                    loginPhase = 3;
                    act.handleLoginResult(
                            loginResult,
                            email,
                            userName,
                            name,
                            surname,
                            password,
                            message,
                            activated);
                }
            }
        }
        catch(Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Same handoff as deliverLogin for registration, keyed on loginStage; the two empty strings
     * fill handler parameters this flow has no values for. attachActivity does not call this
     * method, so a registration finished while detached waits for another call.
     */
    public static void deliverRegistration() {
        try {
            synchronized (lock) {
                AccountSettingsActivity act = activity;
                if (act == null) return;
                if (loginStage == 2) {
                    loginStage = 3;
                    act.handleRegisterResult(
                            registrationResult,
                            registrationUserName,
                            registrationPassword,
                            "",
                            "",
                            registrationMessage);
                }
            }
        }
        catch(Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Stores the code and shows that page at once when an activity is attached; otherwise
     * attachActivity shows it later.
     */
    public static void setPendingCode(int code) {
        try {
            synchronized (lock) {
                pendingCode = code;
                AccountSettingsActivity act = activity;
                if (act != null) act.showPage(code);
            }
        }
        catch(Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Starts a task whose background step checks e and p with the server and whose post step marks
     * the login finished and tries to deliver it. If creating or starting the task throws, the
     * error is logged and no progress counter changes.
     */
    public static void signInInBackground(String e, String p) {
        try {
            new BackgroundTask<String, Void, Integer>() {
                @Override
                public Integer doInBackground(String... args) {
                    try {
                        // The whole check runs under the shared lock, so deliverLogin and
                        // attachActivity wait until every result field is written.
                        synchronized (getLock()) {
                            setLoginPhase(1);
                            setSurname("");
                            setName("");

                            // checkUser has already overwritten userName, message, activated, name
                            // and surname from the response by the time the result and credentials
                            // are stored.
                            setLoginResult(checkCredentials(args[0], args[1]));
                            setEmail(args[0]);
                            setPassword(args[1]);
                            // A successful sign-in also sends the completeregistration request for
                            // this email; its result is not checked.
                            if (getLoginResult() == 0) {
                                completeRegistration(args[0]);
                            }
                            return getLoginResult();
                        }
                    } catch (Throwable tr) {
                        // An exception here returns 2 but leaves loginResult at its last stored
                        // value, and onPostExecute still moves the phase to 2.
                        AppUtils.logError(tr);
                        return 2;
                    }
                }

                @Override
                public void onPostExecute(Integer result) {
                    try {
                        // Phase 2 is set outside the lock; deliverLogin then takes the lock, and
                        // with no activity attached the result waits for attachActivity.
                        setLoginPhase(2);
                        finishLogin();
                    } catch (Throwable tr) {
                        AppUtils.logError(tr);
                    }
                }
            }.execute(e, p);
        } catch (Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Sends a GET to the checkuser endpoint. The usernames google_auth and evvonix_auth send the
     * password argument as a google_token or evvonix_token; any other username is sent with its
     * password. All values are URL-encoded as UTF-8. Returns 0 when the response says the user
     * exists and the password is right, 1 otherwise, and 2 on any exception.
     */
    public static int checkUser(String username, String password) {
        try {
            URL url;
            if (username.equals("google_auth")) {
                url = new URL("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/checkuser/?&google_token=" + URLEncoder.encode(password, "utf-8") + "&" + App.getLanguageQuery() + "&platformid=" + App.getPlatformId() + "&data=" + AppUtils.getTempName() + "&return_name_surname=yes");
            } else if (username.equals("evvonix_auth")) {
                url = new URL("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/checkuser/?&evvonix_token=" + URLEncoder.encode(password, "utf-8") + "&" + App.getLanguageQuery() + "&platformid=" + App.getPlatformId() + "&data=" + AppUtils.getTempName() + "&return_name_surname=yes");
            } else {
                url = new URL("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/checkuser/?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&" + App.getLanguageQuery() + "&platformid=" + App.getPlatformId() + "&data=" + AppUtils.getTempName() + "&return_name_surname=yes");
            }
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setRequestMethod("GET");
            byte[] buffer = new byte[1024];
            // getInputStream throws for an HTTP error status, which lands in the catch and returns
            // 2.
            InputStream inputStream = con.getInputStream();

            // Reads 1024-byte chunks until read returns -1; each chunk becomes a String in the
            // platform default charset and is appended.
            int size = inputStream.read(buffer, 0, 1024);
            String response = "";
            while (size > 0) {
                response = response + (new String(buffer, 0, size));
                size = inputStream.read(buffer, 0, 1024);
            }

            JSONObject joResponse = new JSONObject(response);
            // getBoolean and getString throw when a key is missing, so an incomplete response
            // returns 2, with the fields assigned before the missing key already overwritten.
            boolean userExists = joResponse.getBoolean("userExists");
            boolean passwordOK = joResponse.getBoolean("passwordOK");
            userName = joResponse.getString("userName");
            message = joResponse.getString("message");
            activated = joResponse.getBoolean("userActivated");
            name = joResponse.getString("name");
            surname = joResponse.getString("surname");

            // For example, userExists true with passwordOK false gives 1, and the server's text is
            // still kept in message.
            if (userExists && passwordOK) {
                return 0;
            } else {
                Log.d("SIGNIN", "userLoginNoLock: login not OK");
                return 1;
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
        return 2;
    }

    /**
     * Registration counterpart of signInInBackground: the background step registers e with
     * password p and confirmation p2, and the post step stores the username preference, sets stage
     * 2 and tries to deliver.
     */
    public static void registerInBackground(String e, String p, String p2) {
        try {
            new BackgroundTask<String, Void, String>() {
                @Override
                public String doInBackground(String... args) {
                    try {
                        // Holding the lock keeps deliverRegistration from reading the registration
                        // fields while they are being written.
                        synchronized (getLock()) {
                            setLoginStage(1);
                            setRegistrationResult(registerCredentials(args[0], args[1], args[2]));
                            setRegistrationUserName(args[0]);
                            setRegistrationPassword(args[1]);
                            // After a successful registration the completeregistration request is
                            // sent for the new username, with its result unchecked.
                            if (getRegistrationResult() == 0) {
                                completeRegistration(args[0]);
                            }
                            // The username goes on to onPostExecute only for result 0, and an
                            // empty string otherwise.
                            return getRegistrationResult() == 0 ? getRegistrationUserName() : "";
                        }
                    } catch (Throwable tr) {
                        AppUtils.logError(tr);
                        return "";
                    }
                }

                @Override
                public void onPostExecute(String result) {
                    try {
                        // Only a non-empty name is saved as evvonix_username_real, so failed or
                        // errored registrations leave that preference unchanged.
                        if (result != null && result.length() > 0) {
                            AppUtils.putStringAppPref("evvonix_username_real", result);
                        }
                        setLoginStage(2);
                        finishRegistration();
                    } catch (Throwable tr) {
                        AppUtils.logError(tr);
                    }
                }
            }.execute(e, p, p2);
        } catch (Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Sends username, password and confirmation to the registeruser endpoint with a GET request,
     * reading the body the same way as checkUser.
     */
    public static int registerUser(String username, String password, String passwordConfirm) {
        try {
            String language = Locale.getDefault().toString().substring(0, 2);
            URL url = new URL("https://" + AppUtils.getServerHost() + "/api/vanauth/v2/registeruser/?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&passwordConfirm=" + URLEncoder.encode(passwordConfirm, "utf-8") + "&platformid=" + App.getPlatformId() + "&" + App.getLanguageQuery() + "&data=" + AppUtils.getTempName());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setRequestMethod("GET");
            byte[] buffer = new byte[1024];
            InputStream inputStream = con.getInputStream();
            int size = inputStream.read(buffer, 0, 1024);
            String response = "";
            while (size > 0) {
                response = response + (new String(buffer, 0, size));
                size = inputStream.read(buffer, 0, 1024);
            }
            JSONObject joResponse = new JSONObject(response);
            // getLong throws when code is missing, giving 2; code 0 gives 0 and any other value
            // gives 1.
            long code = joResponse.getLong("code");
            String regMsg = joResponse.getString("message");
            // The server text is kept both in registrationMessage, which deliverRegistration
            // passes on, and in lastMessage, returned by getLastMessage.
            registrationMessage = regMsg;
            lastMessage = regMsg;

            if (code == 0) {
                return 0;
            } else {
                return 1;
            }
        }
        catch (Throwable e) {
            AppUtils.logError(e);
        }
        return 2;
    }

    public static Object getLock() {
        return lock;
    }

    public static int getLoginResult() {
        return loginResult;
    }

    public static int getRegistrationResult() {
        return registrationResult;
    }

    public static String getRegistrationUserName() {
        return registrationUserName;
    }

    public static void setName(String name) {
        SignInState.name = name;
    }

    public static void setSurname(String surname) {
        SignInState.surname = surname;
    }

    public static void setPassword(String password) {
        SignInState.password = password;
    }

    public static void setLoginResult(int loginResult) {
        SignInState.loginResult = loginResult;
    }

    public static void setEmail(String email) {
        SignInState.email = email;
    }

    public static void setRegistrationPassword(String registrationPassword) {
        SignInState.registrationPassword = registrationPassword;
    }

    public static void setRegistrationResult(int registrationResult) {
        SignInState.registrationResult = registrationResult;
    }

    public static void setRegistrationUserName(String registrationUserName) {
        SignInState.registrationUserName = registrationUserName;
    }

    public static void setLoginPhase(int loginPhase) {
        SignInState.loginPhase = loginPhase;
    }

    public static void setLoginStage(int loginStage) {
        SignInState.loginStage = loginStage;
    }

    public static void startRegistration() {
        beginRegistration();
    }

    public static void finishLogin() {
        deliverLogin();
    }

    public static void finishRegistration() {
        deliverRegistration();
    }

    public static int checkCredentials(String e, String p) {
        return checkUser(e, p);
    }

    public static int registerCredentials(String e, String p, String p2) {
        return registerUser(e, p, p2);
    }

    /**
     * Registers the activity and, still holding the lock, delivers a finished login and sends
     * pendingCode again so the activity shows the current page. The synchronized blocks in
     * deliverLogin and setPendingCode reenter the same monitor. fresh becomes false only after
     * both steps.
     */
    public static void attachActivity(AccountSettingsActivity a) {
        try {
            synchronized (lock) {
                activity = a;
                deliverLogin();
                setPendingCode(pendingCode);
                fresh = false;
            }
        }
        catch(Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Calls fetchJson with the beginregistration URL and ignores its result; exceptions are
     * logged.
     */
    public static void beginRegistration() {
        try {
            String language = Locale.getDefault().toString().substring(0, 2);
            String urlString = "https://" + AppUtils.getServerHost() + "/api/vanauth/v2/beginregistration/?&platformid=" + App.getPlatformId() + "&" + App.getLanguageQuery() + "&data=" + AppUtils.getTempName();
            AppUtils.fetchJson(urlString, null, null, false, null);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Runs beginRegistration, through startRegistration, in a BackgroundTask; no progress counter
     * or lock is involved.
     */
    public static void beginRegistrationAsync() {
        try {
            new BackgroundTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... args) {
                    startRegistration();
                    return null;
                }
            }.execute();
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Sends the completeregistration request for the given username, URL-encoded as UTF-8; the
     * result is ignored and exceptions are logged.
     */
    public static void completeRegistration(String username) {
        try {
            String language = Locale.getDefault().toString().substring(0, 2);
            String urlString = "https://" + AppUtils.getServerHost() + "/api/vanauth/v2/completeregistration/?&username=" + URLEncoder.encode(username, "utf-8") + "&platformid=" + App.getPlatformId() + "&" + App.getLanguageQuery() + "&data=" + AppUtils.getTempName();
            AppUtils.fetchJson(urlString, null, null, false, null);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Clears the activity under the lock, so a delivery already in progress finishes first; later
     * results stay at counter 2 until the next attach.
     */
    public static void detachActivity() {
        try {
            synchronized (lock) {
                activity = null;
            }
        }
        catch(Throwable tr) {
            AppUtils.logError(tr);
        }
    }

    /**
     * Picks one of two constant client IDs depending on AppUtils.isAlternateBuild();
     * getGoogleClientSecret below chooses its secret the same way.
     */
    public static String getGoogleClientId() {
        if (AppUtils.isAlternateBuild()) {
            return "YOUR_GOOGLE_CLIENT_ID_A";
        }
        return "YOUR_GOOGLE_CLIENT_ID_B";
    }

    public static String getGoogleClientSecret() {
        if (AppUtils.isAlternateBuild()) {
            return "YOUR_GOOGLE_CLIENT_SECRET_A";
        }
        return "YOUR_GOOGLE_CLIENT_SECRET_B";
    }
}
