/*
 * Stand-in for the maker's web service (https://<AppUtils.getServerHost()>/api/...), which cannot
 * be had here. Its replies carry the fields the app reads:
 * - vanauth/v2 (SignInState, GoogleOAuthActivity, AccountDeleter, account.*): a plain sign-in
 *   service that keeps the users registered with it in memory, accepts a matching user name and
 *   password, answers a provider token (one the Google stand-in gave: no other can be checked
 *   here) with a token of its own, renews its own tokens and deletes an account on request.
 * - vanfileconvert/v1: the subscription check always answers "not subscribed", so conversion
 *   stops at that gate; convert and getjpeg refuse the same way.
 * - vanfax/v2: connection test, a price of one token per page, a token balance of 0 (tokens are
 *   bought, and nothing is bought here), the confirmation text, which refuses for want of tokens;
 *   a fax upload is stored under <data folder>/fax, never sent.
 * - vanlog/v1: connection test; a log upload is stored under <data folder>/logs.
 * - vanad/v1/getadnetwork: names the ad network.
 * Requests that carry Basic credentials (fax) are checked against the registered users, the
 * service's own tokens ("evvonix_auth") and the Google stand-in's tokens ("google_auth").
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class MakerService implements HttpHandler {

    static final String NOT_SUBSCRIBED = "There is no active subscription for document conversion on this account.";

    static final class User {
        final String userName;
        final String password;   // null for an account made from a provider token
        String name = "";
        String surname = "";

        User(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }

    private final GoogleDriveService google;
    private final File faxDir;
    private final File logDir;
    private final Map<String, User> users = new HashMap<>();          // by lower-case user name
    private final Map<String, String> tokens = new HashMap<>();       // own token -> user key
    private int uploads;

    MakerService(GoogleDriveService google, File dataDir) {
        this.google = google;
        this.faxDir = new File(dataDir, "fax");
        this.logDir = new File(dataDir, "logs");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandInServers.guard(ex, () -> {
            String route = StandInServers.subPath(ex, "/api/");
            Map<String, String> q = StandInServers.query(ex);
            byte[] body = StandInServers.body(ex);
            synchronized (this) {
                switch (route) {
                    case "vanauth/v2/checkuser": StandInServers.sendJson(ex, 200, checkUser(q)); return;
                    case "vanauth/v2/registeruser": StandInServers.sendJson(ex, 200, registerUser(q)); return;
                    case "vanauth/v2/beginregistration":
                    case "vanauth/v2/completeregistration": StandInServers.sendJson(ex, 200, reply(0, "")); return;
                    case "vanauth/v2/registeroauthuser": StandInServers.sendJson(ex, 200, registerOAuthUser(q)); return;
                    case "vanauth/v2/refreshtoken": StandInServers.sendJson(ex, 200, refreshToken(q)); return;
                    case "vanauth/v2/requestdelete": StandInServers.sendJson(ex, 200, requestDelete(q)); return;
                    case "vanfileconvert/v1/checksubscription":
                        StandInServers.sendJson(ex, 200, new JSONObject().put("resultcode", 1).put("message", NOT_SUBSCRIBED));
                        return;
                    case "vanfileconvert/v1/convert":
                        StandInServers.sendJson(ex, 200, new JSONObject().put("resultcode", 1).put("content", NOT_SUBSCRIBED).put("transactionid", ""));
                        return;
                    case "vanfileconvert/v1/getjpeg":
                        StandInServers.sendJson(ex, 403, new JSONObject().put("resultcode", 1).put("message", NOT_SUBSCRIBED));
                        return;
                    case "vanlog/v1/test": StandInServers.sendJson(ex, 200, new JSONObject().put("resultcode", 0)); return;
                    case "vanlog/v1/log":
                        store(logDir, "log", ".zip", body);
                        StandInServers.sendJson(ex, 200, new JSONObject().put("resultcode", 0));
                        return;
                    case "vanad/v1/getadnetwork": StandInServers.sendJson(ex, 200, new JSONObject().put("adNetwork", "AdMob")); return;
                    default:
                }
                if (route.startsWith("vanfax/v2/")) {
                    if (basicUser(ex) == null) {
                        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"fax\"");
                        StandInServers.sendJson(ex, 401, new JSONObject().put("resultcode", 1).put("text", "Invalid credentials."));
                        return;
                    }
                    switch (route) {
                        case "vanfax/v2/test": StandInServers.sendJson(ex, 200, new JSONObject().put("resultcode", 0).put("text", "")); return;
                        case "vanfax/v2/getprice": StandInServers.sendJson(ex, 200, price(q)); return;
                        case "vanfax/v2/gettokens": StandInServers.sendJson(ex, 200, new JSONObject().put("tokens", 0).put("text", "")); return;
                        case "vanfax/v2/confirmationtext": StandInServers.sendJson(ex, 200, confirmation(q)); return;
                        case "vanfax/v2/fax":
                            store(faxDir, "fax", ".pdf", body);
                            StandInServers.sendJson(ex, 200, new JSONObject().put("resultcode", 1)
                                    .put("text", "The fax was not sent: no confirmed transaction, for want of fax tokens."));
                            return;
                        default:
                    }
                }
                StandInServers.sendJson(ex, 404, new JSONObject().put("message", "No such service: " + route));
            }
        });
    }

    private static JSONObject reply(long code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static String key(String userName) {
        return userName.trim().toLowerCase(Locale.ROOT);
    }

    private String issueToken(String userKey) {
        String token = StandInServers.newId(40);
        tokens.put(token, userKey);
        return token;
    }

    /** The user a provider's Google token stands for, made on first use. */
    private User googleUser(String googleToken) {
        String email = googleToken == null ? null : google.emailForToken(googleToken);
        if (email == null) return null;
        User user = users.get(key(email));
        if (user == null) {
            user = new User(email, null);
            users.put(key(email), user);
        }
        return user;
    }

    private JSONObject checkUser(Map<String, String> q) throws Exception {
        User user;
        boolean passwordOk;
        String message;
        if (q.containsKey("google_token")) {
            user = googleUser(q.get("google_token"));
            passwordOk = user != null;
            message = passwordOk ? "" : "The Google sign-in was not accepted.";
        } else if (q.containsKey("evvonix_token")) {
            String userKey = tokens.get(q.get("evvonix_token"));
            user = userKey == null ? null : users.get(userKey);
            passwordOk = user != null;
            message = passwordOk ? "" : "The sign-in has expired. Please sign in again.";
        } else {
            String userName = q.getOrDefault("username", "");
            user = users.get(key(userName));
            passwordOk = user != null && user.password != null && user.password.equals(q.get("password"));
            message = passwordOk ? "" : "Wrong user name or password.";
        }
        return new JSONObject()
                .put("userExists", user != null)
                .put("passwordOK", passwordOk)
                .put("userName", user != null ? user.userName : "")
                .put("message", message)
                .put("userActivated", user != null)
                .put("name", user != null ? user.name : "")
                .put("surname", user != null ? user.surname : "")
                .put("deleting", false);
    }

    private JSONObject registerUser(Map<String, String> q) throws Exception {
        String userName = q.getOrDefault("username", "").trim();
        String password = q.getOrDefault("password", "");
        if (userName.isEmpty()) return reply(1, "Please enter a user name.");
        if (password.isEmpty()) return reply(1, "Please enter a password.");
        if (!password.equals(q.get("passwordConfirm"))) return reply(1, "The passwords do not match.");
        if (users.containsKey(key(userName))) return reply(1, "This user name is already registered.");
        users.put(key(userName), new User(userName, password));
        return reply(0, "The account was registered.");
    }

    /** Only the Google stand-in's tokens can be checked here; any other provider's is refused. */
    private JSONObject registerOAuthUser(Map<String, String> q) throws Exception {
        User user = googleUser(q.getOrDefault("token", ""));
        if (user == null) {
            return reply(1, "The sign-in was refused: the " + q.getOrDefault("provider", "") + " token could not be checked.");
        }
        return reply(0, "").put("token", issueToken(key(user.userName))).put("email", user.userName);
    }

    private JSONObject refreshToken(Map<String, String> q) throws Exception {
        String userKey = tokens.remove(q.getOrDefault("evvonix_token", ""));
        if (userKey == null || !users.containsKey(userKey)) {
            return reply(1, "The sign-in has expired. Please sign in again.");
        }
        return reply(0, "").put("token", issueToken(userKey));
    }

    private JSONObject requestDelete(Map<String, String> q) throws Exception {
        String userKey;
        if (q.containsKey("evvonix_token")) {
            userKey = tokens.get(q.get("evvonix_token"));
        } else {
            userKey = key(q.getOrDefault("username", ""));
            User user = users.get(userKey);
            if (user == null || user.password == null || !user.password.equals(q.get("password"))) {
                userKey = null;
            }
        }
        if (userKey == null || users.remove(userKey) == null) {
            return reply(1, "Wrong user name or password.");
        }
        for (Iterator<String> it = tokens.values().iterator(); it.hasNext(); ) {
            if (it.next().equals(userKey)) it.remove();
        }
        return reply(0, "The account was deleted.");
    }

    /** The user named by the request's Basic credentials, or null. */
    private User basicUser(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded;
        try {
            // The app encodes with android.util.Base64 URL_SAFE | NO_WRAP.
            String b64 = header.substring(6).trim().replace('+', '-').replace('/', '_');
            decoded = new String(Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        String userName = decoded.substring(0, colon);
        String password = decoded.substring(colon + 1);
        if (userName.equals("evvonix_auth")) {
            String userKey = tokens.get(password);
            return userKey == null ? null : users.get(userKey);
        }
        if (userName.equals("google_auth")) {
            return googleUser(password);
        }
        User user = users.get(key(userName));
        return user != null && user.password != null && user.password.equals(password) ? user : null;
    }

    private static int pages(Map<String, String> q) {
        try {
            return Integer.parseInt(q.getOrDefault("pages", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject price(Map<String, String> q) throws Exception {
        int pages = pages(q);
        if (pages <= 0) return new JSONObject().put("tokens", -1).put("text", "The document has no pages.");
        if (q.getOrDefault("telno", "").trim().isEmpty()) return new JSONObject().put("tokens", -1).put("text", "Please enter a fax number.");
        return new JSONObject().put("tokens", pages).put("text", "");
    }

    private static JSONObject confirmation(Map<String, String> q) throws Exception {
        JSONObject price = price(q);
        if (price.getInt("tokens") < 0) return new JSONObject().put("transactionid", 0).put("text", price.getString("text"));
        int pages = pages(q);
        return new JSONObject().put("transactionid", 0)
                .put("text", "Sending " + pages + " page(s) to " + q.get("telno").trim() + " needs " + price.getInt("tokens")
                        + " fax token(s); you have 0. Please buy fax tokens first.");
    }

    private void store(File dir, String prefix, String suffix, byte[] data) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, prefix + "-" + (++uploads) + suffix).toPath(), data);
    }
}
