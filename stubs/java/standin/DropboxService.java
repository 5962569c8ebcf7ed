/*
 * Stand-in for Dropbox API v2 (api and content hosts, reached through the DbxHost that
 * app.cloud.DropboxSync builds from cloud.dropbox.host) and for its OAuth token endpoint, which
 * cannot be had here. A small working Dropbox that keeps file contents under <data folder>/dropbox
 * and their paths, ids and revisions in memory, with only the requests the app's calls make:
 * files/list_folder, get_metadata (by path or id), upload with the add, overwrite and update write
 * modes, upload_session start/append_v2/finish, download with a Range header, move, move_v2,
 * copy, copy_v2, delete_v2, users/get_current_account and auth/token/revoke. Requests need a
 * Bearer token that was not revoked. The token endpoint (/oauth2/token) is a plain sign-in
 * stand-in: any PKCE code or refresh token gets a token of the stand-in account.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DropboxService implements HttpHandler {

    static final String ACCOUNT_ID = "dbid:AAStandInAccountOfTheDropboxStandIn";   // 40 characters
    static final String ACCOUNT_EMAIL = "dropbox.user@example.com";

    static final class Entry {
        final String id;
        String path;          // as displayed, "/Folder/Name"
        final boolean folder;
        String rev;
        long clientModified;
        long serverModified;

        Entry(String id, String path, boolean folder) {
            this.id = id;
            this.path = path;
            this.folder = folder;
        }
    }

    /** A failed request: the 409 reply's error_summary and error. */
    static final class ApiError extends Exception {
        final String summary;
        final JSONObject error;

        ApiError(String summary, JSONObject error) {
            super(summary);
            this.summary = summary;
            this.error = error;
        }
    }

    private final File dir;
    private final Map<String, Entry> entries = new TreeMap<>();   // by lower-case path
    private final Map<String, File> sessions = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private long revision = 0x100000000L;

    DropboxService(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandInServers.guard(ex, () -> {
            String route = StandInServers.subPath(ex, "/");
            byte[] body = StandInServers.body(ex);
            synchronized (this) {
                if (route.equals("oauth2/token")) {
                    token(ex, StandInServers.params(new String(body, StandardCharsets.UTF_8)));
                    return;
                }
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                // Any non-empty Bearer token that has not been revoked is accepted, with no check
                // that it was issued or has expired. Dropbox answers an unknown or expired access
                // token with 401.
                if (token.isEmpty() || revoked.contains(token)) {
                    StandInServers.sendJson(ex, 401, new JSONObject().put("error_summary", "invalid_access_token/")
                            .put("error", tag("invalid_access_token")));
                    return;
                }
                String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
                String text = new String(body, StandardCharsets.UTF_8).trim();
                JSONObject arg = argHeader != null ? new JSONObject(argHeader)
                        : text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
                try {
                    switch (route) {
                        case "2/files/list_folder": rpc(ex, listFolder(arg)); return;
                        case "2/files/get_metadata": rpc(ex, json(lookup(arg.getString("path"), "path"))); return;
                        case "2/files/move": rpc(ex, json(relocate(arg, true))); return;
                        case "2/files/move_v2": rpc(ex, new JSONObject().put("metadata", json(relocate(arg, true)))); return;
                        case "2/files/copy": rpc(ex, json(relocate(arg, false))); return;
                        case "2/files/copy_v2": rpc(ex, new JSONObject().put("metadata", json(relocate(arg, false)))); return;
                        case "2/files/delete_v2": rpc(ex, new JSONObject().put("metadata", delete(arg.getString("path")))); return;
                        case "2/files/upload":
                            rpc(ex, json(write(arg.getString("path"), arg.opt("mode"), body, false)));
                            return;
                        case "2/files/upload_session/start": rpc(ex, new JSONObject().put("session_id", startSession(body))); return;
                        case "2/files/upload_session/append_v2": appendSession(arg.getJSONObject("cursor"), body); rpc(ex, null); return;
                        case "2/files/upload_session/finish": {
                            File data = appendSession(arg.getJSONObject("cursor"), body);
                            JSONObject commit = arg.getJSONObject("commit");
                            Entry e = write(commit.getString("path"), commit.opt("mode"), Files.readAllBytes(data.toPath()), true);
                            sessions.remove(arg.getJSONObject("cursor").getString("session_id"));
                            data.delete();
                            rpc(ex, json(e));
                            return;
                        }
                        case "2/files/download": download(ex, lookup(arg.getString("path"), "path")); return;
                        case "2/users/get_current_account": rpc(ex, account()); return;
                        case "2/auth/token/revoke": revoked.add(token); rpc(ex, null); return;
                        default:
                            StandInServers.send(ex, 400, "text/plain; charset=utf-8",
                                    ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
                    }
                } catch (ApiError e) {
                    StandInServers.sendJson(ex, 409, new JSONObject().put("error_summary", e.summary).put("error", e.error));
                }
            }
        });
    }

    private static JSONObject tag(String tag) throws Exception {
        return new JSONObject().put(".tag", tag);
    }

    private static void rpc(HttpExchange ex, JSONObject result) throws IOException {
        StandInServers.sendJson(ex, 200, result == null ? "null" : result);
    }

    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        String grant = form.getOrDefault("grant_type", "");
        boolean ok = (grant.equals("authorization_code") && !form.getOrDefault("code", "").isEmpty())
                || (grant.equals("refresh_token") && !form.getOrDefault("refresh_token", "").isEmpty());
        if (!ok) {
            StandInServers.sendJson(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "code or refresh token missing"));
            return;
        }
        JSONObject reply = new JSONObject().put("access_token", "standin-" + StandInServers.newId(40))
                .put("token_type", "bearer").put("expires_in", 14400);
        if (grant.equals("authorization_code")) {
            reply.put("refresh_token", "standin-refresh-" + StandInServers.newId(40)).put("scope", "files.content.write files.content.read")
                    .put("uid", "1").put("account_id", ACCOUNT_ID);
        }
        StandInServers.sendJson(ex, 200, reply);
    }

    private JSONObject account() throws Exception {
        return new JSONObject().put("account_id", ACCOUNT_ID)
                .put("name", new JSONObject().put("given_name", "Dropbox").put("surname", "User").put("familiar_name", "Dropbox")
                        .put("display_name", "Dropbox User").put("abbreviated_name", "DU"))
                .put("email", ACCOUNT_EMAIL).put("email_verified", true).put("disabled", false).put("locale", "en")
                .put("referral_link", "https://127.0.0.1/referral").put("is_paired", false).put("account_type", tag("basic"))
                .put("root_info", tag("user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private static String lower(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private static String parent(String lowerPath) {
        int slash = lowerPath.lastIndexOf('/');
        return slash <= 0 ? "" : lowerPath.substring(0, slash);
    }

    private File content(Entry e) {
        return new File(dir, e.id.substring(3));
    }

    private static JSONObject lookupError(String tagName, String reason) throws Exception {
        return tag(tagName).put(tagName, tag(reason));
    }

    /** The entry at a path or "id:..."; tagName names the error union's member for a miss. */
    private Entry lookup(String path, String tagName) throws Exception {
        Entry found = null;
        if (path.startsWith("id:")) {
            for (Entry e : entries.values()) {
                if (e.id.equals(path)) found = e;
            }
        } else {
            found = entries.get(lower(path));
        }
        if (found == null) {
            throw new ApiError(tagName + "/not_found/", lookupError(tagName, "not_found"));
        }
        return found;
    }

    private JSONObject json(Entry e) throws Exception {
        String name = e.path.substring(e.path.lastIndexOf('/') + 1);
        JSONObject o = tag(e.folder ? "folder" : "file").put("name", name).put("id", e.id)
                .put("path_lower", lower(e.path)).put("path_display", e.path);
        if (!e.folder) {
            o.put("client_modified", timestamp(e.clientModified)).put("server_modified", timestamp(e.serverModified))
                    .put("rev", e.rev).put("size", content(e).length()).put("is_downloadable", true);
        }
        return o;
    }

    private static String timestamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JSONObject listFolder(JSONObject arg) throws Exception {
        String path = arg.optString("path", "");
        boolean recursive = arg.optBoolean("recursive", false);
        String folder = "";
        if (!path.isEmpty()) {
            Entry e = lookup(path, "path");
            if (!e.folder) throw new ApiError("path/not_folder/", lookupError("path", "not_folder"));
            folder = lower(e.path);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Entry> me : entries.entrySet()) {
            String key = me.getKey();
            boolean inside = recursive ? key.startsWith(folder + "/") : parent(key).equals(folder);
            if (inside) list.put(json(me.getValue()));
        }
        // Every matching entry comes back in one reply with has_more false and a fixed cursor, and
        // list_folder/continue is not served. Dropbox splits long listings into pages and returns
        // a cursor that list_folder/continue accepts.
        return new JSONObject().put("entries", list).put("cursor", "standin-cursor").put("has_more", false);
    }

    private Entry ensureFolder(String path) {
        if (path.isEmpty()) return null;
        Entry e = entries.get(lower(path));
        if (e == null) {
            ensureFolder(path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
            e = new Entry("id:" + StandInServers.newId(22), path, true);
            entries.put(lower(path), e);
        }
        return e;
    }

    /**
     * Upload with a write mode: "add" (default), "overwrite" or {".tag":"update","update":rev}. A
     * conflict is an UploadError for upload, an UploadSessionFinishError for a session's finish.
     */
    private Entry write(String path, Object mode, byte[] data, boolean session) throws Exception {
        // Only the mode is read from the commit. Its autorename and client_modified are ignored,
        // so a conflict always fails, and client_modified becomes the upload time. Dropbox renames
        // on conflict when autorename is set, and keeps the client_modified the request gives.
        String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : mode == null ? "add" : mode.toString();
        Entry existing = entries.get(lower(path));
        boolean conflict;
        switch (modeTag) {
            case "overwrite":
                conflict = existing != null && existing.folder;
                break;
            case "update":
                conflict = existing == null || existing.folder || !existing.rev.equals(((JSONObject) mode).optString("update"));
                break;
            default:
                conflict = existing != null;
        }
        if (conflict) {
            JSONObject reason = tag("conflict").put("conflict", tag("file"));
            JSONObject error = session ? tag("path").put("path", reason) : tag("path").put("reason", reason).put("upload_session_id", "");
            throw new ApiError("path/conflict/file/", error);
        }
        Entry e = existing;
        if (e == null) {
            ensureFolder(path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
            e = new Entry("id:" + StandInServers.newId(22), path, false);
            entries.put(lower(path), e);
        }
        Files.write(content(e).toPath(), data);
        e.rev = String.format(Locale.ROOT, "%012x", ++revision);
        e.serverModified = (System.currentTimeMillis() / 1000) * 1000;
        e.clientModified = e.serverModified;
        return e;
    }

    private String startSession(byte[] data) throws IOException {
        String id = StandInServers.newId(32);
        File file = File.createTempFile("session", ".part", dir);
        Files.write(file.toPath(), data);
        sessions.put(id, file);
        return id;
    }

    private File appendSession(JSONObject cursor, byte[] data) throws Exception {
        File file = sessions.get(cursor.getString("session_id"));
        if (file == null) {
            throw new ApiError("not_found/", tag("not_found"));
        }
        long offset = cursor.getLong("offset");
        if (offset != file.length()) {
            throw new ApiError("incorrect_offset/", tag("incorrect_offset").put("correct_offset", file.length()));
        }
        Files.write(file.toPath(), data, StandardOpenOption.APPEND);
        return file;
    }

    private void download(HttpExchange ex, Entry e) throws Exception {
        if (e.folder) throw new ApiError("path/not_file/", lookupError("path", "not_file"));
        File file = content(e);
        long size = file.length();
        ex.getResponseHeaders().set("Dropbox-API-Result", headerSafe(json(e).toString()));
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || size == 0) {
            StandInServers.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        }
        long first = Math.min(Long.parseLong(m.group(1)), size);
        long last = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
        byte[] data = new byte[(int) Math.max(0, last - first + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(first);
            raf.readFully(data);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + size);
        StandInServers.send(ex, 206, "application/octet-stream", data);
    }

    private static String headerSafe(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c < 0x20 || c > 0x7e) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** move/copy of a file or a folder with what it holds; the target must be free. */
    private Entry relocate(JSONObject arg, boolean move) throws Exception {
        Entry from = lookup(arg.getString("from_path"), "from_lookup");
        String to = arg.getString("to_path");
        if (entries.containsKey(lower(to))) {
            throw new ApiError("to/conflict/file/", tag("to").put("to", tag("conflict").put("conflict", tag("file"))));
        }
        String fromPath = from.path;
        String fromLower = lower(fromPath);
        ensureFolder(to.substring(0, Math.max(to.lastIndexOf('/'), 0)));
        Entry result = null;
        for (Entry e : new ArrayList<>(entries.values())) {
            String key = lower(e.path);
            if (!key.equals(fromLower) && !key.startsWith(fromLower + "/")) continue;
            String newPath = to + e.path.substring(fromPath.length());
            Entry target;
            if (move) {
                entries.remove(key);
                e.path = newPath;
                target = e;
            } else {
                target = new Entry("id:" + StandInServers.newId(22), newPath, e.folder);
                if (!e.folder) {
                    Files.copy(content(e).toPath(), content(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    target.rev = String.format(Locale.ROOT, "%012x", ++revision);
                    target.clientModified = e.clientModified;
                    target.serverModified = (System.currentTimeMillis() / 1000) * 1000;
                }
            }
            entries.put(lower(newPath), target);
            if (e == from) result = target;
        }
        return result;
    }

    /** Deletes a file or a folder with what it holds; returns the metadata it had. */
    private JSONObject delete(String path) throws Exception {
        Entry e = lookup(path, "path_lookup");
        JSONObject metadata = json(e);
        String key = lower(e.path);
        for (Entry child : new ArrayList<>(entries.values())) {
            String k = lower(child.path);
            if (k.equals(key) || k.startsWith(key + "/")) {
                entries.remove(k);
                if (!child.folder) content(child).delete();
            }
        }
        return metadata;
    }
}
