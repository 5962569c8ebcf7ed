/*
 * Stand-in for Google Drive API v3 (reached through the Drive client's root URL,
 * cloud.drive.rootUrl) and for Google's OAuth token and userinfo endpoints, which cannot be had
 * here. A small working Drive that keeps file contents under <data folder>/drive and their
 * metadata in memory, with only the requests the app's Drive calls make (app.cloud.GDriveStorage):
 * files list with the q forms it sends (trashed, name =, name contains, mimeType =, 'id' in
 * parents), get of metadata and of media (also under /download/) with a Range header, create and
 * update with resumable media upload, update with addParents/removeParents, copy and delete.
 * Requests need a Bearer token, whichever gave it. The token endpoint (/token, /oauth2/v4/token)
 * is a plain sign-in stand-in: any code or refresh token gets a token of the stand-in account,
 * which userinfo names.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request under one lock on this object, so the in-memory item map, the pending
 * uploads and the issued tokens change one request at a time. Unlike Drive, nothing is kept once
 * the process ends, apart from content files left in the folder.
 */
final class GoogleDriveService implements HttpHandler {

    static final String FOLDER = "application/vnd.google-apps.folder";
    static final String ACCOUNT_EMAIL = "drive.user@example.com";
    static final String ACCOUNT_NAME = "Drive User";

    static final class Item {
        final String id;
        String name = "";
        String mimeType = "application/octet-stream";
        String description;
        List<String> parents = new ArrayList<>();
        long modified = System.currentTimeMillis();
        long version = 1;

        Item(String id) {
            this.id = id;
        }
    }

    /** A resumable upload: the file it creates (id null) or updates, and the bytes so far. */
    static final class Upload {
        String fileId;
        JSONObject metadata;
        Map<String, String> query;
        File data;
    }

    private final File dir;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();

    GoogleDriveService(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** The account of a token this stand-in gave, or null. */
    synchronized String emailForToken(String token) {
        return accessTokens.get(token);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandInServers.guard(ex, () -> {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            byte[] body = StandInServers.body(ex);
            synchronized (this) {
                if (path.equals("/token") || path.equals("/oauth2/v4/token")) {
                    token(ex, StandInServers.params(new String(body, StandardCharsets.UTF_8)));
                    return;
                }
                if (path.equals("/oauth2/v1/userinfo")) {
                    String email = accessTokens.get(StandInServers.query(ex).getOrDefault("access_token", bearer(ex)));
                    if (email == null) {
                        error(ex, 401, "Invalid Credentials");
                    } else {
                        StandInServers.sendJson(ex, 200, new JSONObject().put("id", Integer.toString(Math.abs(email.hashCode())))
                                .put("email", email).put("verified_email", true).put("name", ACCOUNT_NAME));
                    }
                    return;
                }
                if (bearer(ex).isEmpty()) {
                    error(ex, 401, "Request is missing required authentication credential.");
                    return;
                }
                Map<String, String> q = StandInServers.query(ex);
                boolean upload = path.startsWith("/upload/");
                String prefix = upload ? "/upload/drive/v3/files" : path.startsWith("/download/") ? "/download/drive/v3/files" : "/drive/v3/files";
                String rest = StandInServers.subPath(ex, prefix);
                String id = rest.startsWith("/") ? rest.substring(1) : rest;
                if (upload) {
                    if (method.equals("PUT")) {
                        putChunk(ex, q.get("upload_id"), body);
                    } else {
                        Upload u = new Upload();
                        u.fileId = id.isEmpty() ? null : id;
                        u.metadata = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                        u.query = q;
                        u.data = File.createTempFile("upload", ".part", dir);
                        if (u.fileId != null && !items.containsKey(u.fileId)) {
                            notFound(ex, u.fileId);
                            return;
                        }
                        String uploadId = StandInServers.newId(24);
                        uploads.put(uploadId, u);
                        String location = "https://" + ex.getRequestHeaders().getFirst("Host") + "/upload/drive/v3/files"
                                + (u.fileId != null ? "/" + u.fileId : "") + "?uploadType=resumable&upload_id=" + uploadId;
                        ex.getResponseHeaders().set("Location", location);
                        StandInServers.send(ex, 200, null, new byte[0]);
                    }
                    return;
                }
                if (id.isEmpty()) {
                    if (method.equals("GET")) {
                        list(ex, q.getOrDefault("q", ""));
                    } else if (method.equals("POST")) {
                        Item item = create(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        StandInServers.sendJson(ex, 200, json(item));
                    } else {
                        error(ex, 405, "Method not allowed");
                    }
                    return;
                }
                boolean copy = id.endsWith("/copy");
                if (copy) id = id.substring(0, id.length() - "/copy".length());
                Item item = items.get(id);
                if (item == null) {
                    notFound(ex, id);
                } else if (copy && method.equals("POST")) {
                    StandInServers.sendJson(ex, 200, json(copy(item, new JSONObject(new String(body, StandardCharsets.UTF_8)))));
                } else if (method.equals("GET")) {
                    if ("media".equals(q.get("alt"))) {
                        media(ex, item);
                    } else {
                        StandInServers.sendJson(ex, 200, json(item));
                    }
                } else if (method.equals("PATCH")) {
                    update(item, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)), q);
                    StandInServers.sendJson(ex, 200, json(item));
                } else if (method.equals("DELETE")) {
                    delete(item);
                    StandInServers.send(ex, 204, null, new byte[0]);
                } else {
                    error(ex, 405, "Method not allowed");
                }
            }
        });
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
    }

    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        String grant = form.getOrDefault("grant_type", "");
        if (!(grant.equals("authorization_code") && !form.getOrDefault("code", "").isEmpty())
                && !(grant.equals("refresh_token") && !form.getOrDefault("refresh_token", "").isEmpty())) {
            StandInServers.sendJson(ex, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String access = "standin-" + StandInServers.newId(32);
        // Tokens are never removed from the map, so they keep working for the life of this object
        // even though the reply says they expire in 3599 seconds; Google's access tokens stop
        // working once that time passes.
        accessTokens.put(access, ACCOUNT_EMAIL);
        JSONObject reply = new JSONObject().put("access_token", access).put("expires_in", 3599).put("token_type", "Bearer")
                .put("scope", "https://www.googleapis.com/auth/drive.file email profile");
        if (grant.equals("authorization_code")) {
            reply.put("refresh_token", "standin-refresh-" + StandInServers.newId(32));
        }
        StandInServers.sendJson(ex, 200, reply);
    }

    private static void error(HttpExchange ex, int code, String message) throws Exception {
        StandInServers.sendJson(ex, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private static void notFound(HttpExchange ex, String id) throws Exception {
        error(ex, 404, "File not found: " + id + ".");
    }

    private File content(Item item) {
        return new File(dir, item.id);
    }

    /**
     * The same fixed set of fields is sent for every file whatever the fields parameter asks,
     * while Drive returns only the fields requested.
     */
    private JSONObject json(Item item) throws Exception {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject o = new JSONObject().put("kind", "drive#file").put("id", item.id).put("name", item.name)
                .put("mimeType", item.mimeType).put("parents", new JSONArray(item.parents))
                .put("modifiedTime", rfc3339.format(new Date(item.modified)))
                .put("version", Long.toString(item.version)).put("trashed", false);
        if (item.description != null) o.put("description", item.description);
        if (!FOLDER.equals(item.mimeType)) o.put("size", Long.toString(content(item).length()));
        return o;
    }

    private void touch(Item item) {
        item.modified = Math.max(System.currentTimeMillis(), item.modified + 1);
        item.version++;
    }

    private Item create(JSONObject meta) throws Exception {
        Item item = new Item(StandInServers.newId(28));
        item.name = meta.optString("name", "Untitled");
        item.mimeType = meta.optString("mimeType", item.mimeType);
        item.description = meta.has("description") ? meta.getString("description") : null;
        JSONArray parents = meta.optJSONArray("parents");
        if (parents != null) {
            for (int i = 0; i < parents.length(); i++) item.parents.add(parents.getString(i));
        }
        if (item.parents.isEmpty()) item.parents.add("root");
        items.put(item.id, item);
        if (!FOLDER.equals(item.mimeType)) content(item).createNewFile();
        return item;
    }

    private Item copy(Item source, JSONObject meta) throws Exception {
        // Only name and parents are taken from the copy request body, so a description or other
        // metadata in the request is dropped, while Drive applies those fields to the new copy.
        JSONObject m = new JSONObject().put("name", meta.optString("name", source.name)).put("mimeType", source.mimeType);
        m.put("parents", meta.has("parents") ? meta.getJSONArray("parents") : new JSONArray(source.parents));
        Item item = create(m);
        Files.copy(content(source).toPath(), content(item).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return item;
    }

    private void update(Item item, JSONObject meta, Map<String, String> q) {
        if (meta.has("name")) item.name = meta.optString("name");
        if (meta.has("mimeType")) item.mimeType = meta.optString("mimeType");
        if (meta.has("description")) item.description = meta.optString("description");
        for (String p : q.getOrDefault("removeParents", "").split(",")) {
            item.parents.remove(p.trim());
        }
        for (String p : q.getOrDefault("addParents", "").split(",")) {
            if (!p.trim().isEmpty() && !item.parents.contains(p.trim())) item.parents.add(p.trim());
        }
        touch(item);
    }

    private void delete(Item item) {
        items.remove(item.id);
        content(item).delete();
        for (Item child : new ArrayList<>(items.values())) {
            if (child.parents.contains(item.id)) {
                child.parents.remove(item.id);
                if (child.parents.isEmpty()) delete(child);
            }
        }
    }

    private void media(HttpExchange ex, Item item) throws Exception {
        File file = content(item);
        long size = file.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || size == 0) {
            StandInServers.send(ex, 200, item.mimeType, Files.readAllBytes(file.toPath()));
            return;
        }
        long first = Long.parseLong(m.group(1));
        long last = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
        if (first >= size || last < first) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            StandInServers.send(ex, 416, null, new byte[0]);
            return;
        }
        byte[] data = new byte[(int) (last - first + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(first);
            raf.readFully(data);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + size);
        StandInServers.send(ex, 206, item.mimeType, data);
    }

    /** One PUT of a resumable upload, with Content-Range "bytes a-b/total", "bytes a-b/*" or "bytes * /total". */
    private void putChunk(HttpExchange ex, String uploadId, byte[] body) throws Exception {
        Upload u = uploadId == null ? null : uploads.get(uploadId);
        if (u == null) {
            error(ex, 404, "No such upload.");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = -1;
        if (range != null) {
            String t = range.substring(range.indexOf('/') + 1).trim();
            if (!t.equals("*")) total = Long.parseLong(t);
        } else {
            total = u.data.length() + body.length;
        }
        Files.write(u.data.toPath(), body, java.nio.file.StandardOpenOption.APPEND);
        long have = u.data.length();
        if (total < 0 || have < total) {
            if (have > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
            StandInServers.send(ex, 308, null, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        Item item;
        if (u.fileId == null) {
            item = create(u.metadata);
        } else {
            item = items.get(u.fileId);
            if (item == null) {
                u.data.delete();
                notFound(ex, u.fileId);
                return;
            }
            update(item, u.metadata, u.query);
        }
        Files.move(u.data.toPath(), content(item).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        StandInServers.sendJson(ex, 200, json(item));
    }

    /**
     * Every matching item is sent in one reply with no nextPageToken, and pageSize and orderBy are
     * ignored; Drive pages its results.
     */
    private void list(HttpExchange ex, String q) throws Exception {
        JSONArray files = new JSONArray();
        try {
            List<String> clauses = splitAnd(q);
            for (Item item : items.values()) {
                boolean match = true;
                for (String clause : clauses) {
                    if (!clause.isEmpty() && !matches(item, clause)) {
                        match = false;
                        break;
                    }
                }
                if (match) files.put(json(item));
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, "Invalid Value");
            return;
        }
        StandInServers.sendJson(ex, 200, new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", files));
    }

    /** Splits a query on " and " outside quoted strings. */
    static List<String> splitAnd(String q) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (quoted && c == '\\' && i + 1 < q.length()) {
                cur.append(c).append(q.charAt(++i));
                continue;
            }
            if (c == '\'') quoted = !quoted;
            if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                out.add(cur.toString().trim());
                cur.setLength(0);
                i += 4;
                continue;
            }
            cur.append(c);
        }
        out.add(cur.toString().trim());
        return out;
    }

    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern IN_PARENTS = Pattern.compile(QUOTED + "\\s+in\\s+parents");
    private static final Pattern FIELD = Pattern.compile("(name|mimeType)\\s*(=|!=|contains)\\s*" + QUOTED);

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    static boolean matches(Item item, String clause) {
        Matcher m = TRASHED.matcher(clause);
        if (m.matches()) {
            return m.group(1).equals("false");   // nothing here is in the trash: delete removes
        }
        m = IN_PARENTS.matcher(clause);
        if (m.matches()) {
            return item.parents.contains(unescape(m.group(1)));
        }
        m = FIELD.matcher(clause);
        if (m.matches()) {
            String value = m.group(1).equals("name") ? item.name : item.mimeType;
            String wanted = unescape(m.group(3));
            switch (m.group(2)) {
                case "=": return value.equals(wanted);
                case "!=": return !value.equals(wanted);
                default: return value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
            }
        }
        throw new IllegalArgumentException(clause);
    }
}
