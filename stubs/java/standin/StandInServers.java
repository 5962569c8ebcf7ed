/*
 * Stand-in for every server the app reaches, which cannot be had here: the maker's web service
 * (https://<AppUtils.getServerHost()>/api/..., see MakerService), Google Drive v3 with Google's
 * OAuth token and userinfo endpoints (GoogleDriveService) and Dropbox API v2 with its OAuth token
 * endpoint (DropboxService). start() serves them all over TLS on loopback ports of this machine,
 * with the key that the build makes (stubs/standin-tls.sh), and sets the settings that point the
 * app at it: app.server.host (AppUtils.getServerHost), cloud.drive.rootUrl (GDriveStorage) and
 * cloud.dropbox.host (DropboxSync). Their files and uploads are kept under one folder
 * (standin.dataDir, else a new temporary folder).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

    private static HttpsServer server;
    private static HttpsServer serverV6;
    private static ExecutorService executor;
    private static File dataDir;
    private static final SecureRandom random = new SecureRandom();

    private StandInServers() {
    }

    /**
     * Starts the stand-ins once and points the app's settings at them. They serve on a port of
     * 127.0.0.1 and, for the Dropbox client, on one of ::1: its DbxHost takes a host name and no
     * port, and only an IPv6 literal "[::1]:port" carries one through. Returns the host and port
     * of 127.0.0.1, e.g. "127.0.0.1:40123".
     */
    public static synchronized String start() throws IOException, GeneralSecurityException {
        if (server == null) {
            String dir = System.getProperty("standin.dataDir");
            dataDir = dir != null ? new File(dir) : Files.createTempDirectory("standin").toFile();
            dataDir.mkdirs();
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            });
            SSLContext ssl = sslContext();
            GoogleDriveService google = new GoogleDriveService(new File(dataDir, "drive"));
            DropboxService dropbox = new DropboxService(new File(dataDir, "dropbox"));
            MakerService maker = new MakerService(google, dataDir);

            server = serve(InetAddress.getByName("127.0.0.1"), ssl, maker, google, dropbox);
            try {
                serverV6 = serve(InetAddress.getByName("::1"), ssl, maker, google, dropbox);
            } catch (IOException e) {
                System.err.println("standin: no IPv6 loopback, so no Dropbox stand-in: " + e);
            }
        }
        String host = "127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("app.server.host", host);
        System.setProperty("cloud.drive.rootUrl", "https://" + host + "/");
        if (serverV6 != null) {
            System.setProperty("cloud.dropbox.host", "[::1]:" + serverV6.getAddress().getPort());
        }
        return host;
    }

    private static HttpsServer serve(InetAddress address, SSLContext ssl, MakerService maker,
                                     GoogleDriveService google, DropboxService dropbox) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(executor);
        s.createContext("/api/", maker);
        s.createContext("/drive/v3/", google);
        s.createContext("/upload/drive/v3/", google);
        s.createContext("/download/drive/v3/", google);
        s.createContext("/token", google);
        s.createContext("/oauth2/v4/token", google);
        s.createContext("/oauth2/v1/userinfo", google);
        s.createContext("/2/", dropbox);
        s.createContext("/oauth2/token", dropbox);
        s.start();
        return s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            if (serverV6 != null) serverV6.stop(0);
            executor.shutdownNow();
            server = null;
            serverV6 = null;
        }
    }

    /** The folder holding the stand-ins' files and uploads. */
    public static synchronized File getDataDir() {
        return dataDir;
    }

    /** The key made by the build: standin.keyStore, a PKCS12 file. */
    static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("standin.keyStore");
        if (path == null) {
            throw new IOException("standin.keyStore is not set: the build makes the key (stubs/standin-tls.sh)");
        }
        char[] password = System.getProperty("standin.keyStorePassword", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own
        // engine no longer starts (its EC groups go through Conscrypt's parameters).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- helpers shared by the services ----

    static String newId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Query or form parameters; a name without a value maps to "". */
    static Map<String, String> params(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (status == 204 || status == 304) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }
        ex.close();
    }

    static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a handler body; an unexpected failure answers 500 instead of dropping the connection. */
    interface Body {
        void run() throws Exception;
    }

    static void guard(HttpExchange ex, Body body) throws IOException {
        try {
            body.run();
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The part of the path after a context's prefix, without a trailing slash. */
    static String subPath(HttpExchange ex, String prefix) {
        String path = ex.getRequestURI().getPath();
        path = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
