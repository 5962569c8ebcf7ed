package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.WriteMode;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The stand-ins over TLS, trusted through the build's trust store: the maker's sign-in service
 * through HttpsURLConnection, Dropbox and Drive through their SDK clients at the root settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServersTest {

    private static JSONObject get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("https://" + System.getProperty("app.server.host") + path).openConnection();
        return new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void signInServiceKeepsUsers() throws Exception {
        StandInServers.start();
        assertEquals(0, get("/api/vanauth/v2/registeruser/?username=ann%40example.com&password=pw1&passwordConfirm=pw1").getLong("code"));
        assertTrue(get("/api/vanauth/v2/checkuser/?username=ann%40example.com&password=pw1").getBoolean("passwordOK"));
        assertFalse(get("/api/vanauth/v2/checkuser/?username=ann%40example.com&password=bad").getBoolean("passwordOK"));
        assertEquals(1, get("/api/vanfileconvert/v1/checksubscription/?platformid=1").getInt("resultcode"));
    }

    @Test
    public void dropboxClientUploadsListsAndDownloads() throws Exception {
        StandInServers.start();
        String host = System.getProperty("cloud.dropbox.host");
        DbxClientV2 client = new DbxClientV2(DbxRequestConfig.newBuilder("ScanWritr").build(), "token",
                new DbxHost(host, host, host, host));
        client.files().uploadBuilder("/Docs/a.pdf").withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(new ByteArrayInputStream("%PDF-1.4 one".getBytes(StandardCharsets.UTF_8)));
        ListFolderResult list = client.files().listFolder("/Docs");
        assertEquals("a.pdf", list.getEntries().get(0).getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileMetadata meta = client.files().downloadBuilder("/docs/A.pdf").range(0L, 4L).download(out);
        assertEquals("%PDF", out.toString("UTF-8"));
        assertEquals(12, meta.getSize());
    }

    @Test
    public void driveClientCreatesListsAndReads() throws Exception {
        StandInServers.start();
        Drive drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer token"))
                .setRootUrl(System.getProperty("cloud.drive.rootUrl")).build();
        File folder = drive.files().create(new File().setName("ScanWritr").setMimeType("application/vnd.google-apps.folder"))
                .setFields("id").execute();
        File meta = new File().setName("b.pdf").setParents(Collections.singletonList(folder.getId()));
        drive.files().create(meta, new ByteArrayContent("application/pdf", "%PDF-1.4 two".getBytes(StandardCharsets.UTF_8)))
                .setFields("modifiedTime, id").execute();
        File found = drive.files().list().setQ("trashed = false and '" + folder.getId() + "' in parents").execute().getFiles().get(0);
        assertEquals("b.pdf", found.getName());
        Drive.Files.Get get = drive.files().get(found.getId());
        get.getRequestHeaders().setRange("bytes=0-3");
        assertEquals("%PDF", new String(get.executeMediaAsInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
