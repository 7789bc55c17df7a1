/*
 * Runs DownloadManager against a com.sun HttpServer on a free loopback port. The server answers
 * every path with the method and URI, the X-Token header and the request body, so each response
 * shows what was sent. Tests cover a GET returned as text, a form POST written to a given file, a
 * GET written to a temporary file, a cancelled manager and an unreachable server. Every finished
 * download, failed ones included, is also handed to the listener, which collects them in _told.
 * The last test checks InternetConnection against a shadowed ConnectivityManager.
 */
package com.bradavan.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** DownloadManager against a small HTTP server that echoes each request; InternetConnection. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private HttpServer _server;
    private String _url;
    /**
     * Responses the listener received, in the order the downloads finished.
     */
    private final List<DownloadResponseInfo> _told = new ArrayList<DownloadResponseInfo>();
    private final IDownloadManagerListener _listener = new IDownloadManagerListener() {
        public void onDownloadCompleted(DownloadResponseInfo info) { _told.add(info); }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back below for the base URL; backlog 0
        // means the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one character, so the body is echoed unchanged whatever
            // bytes it holds.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // getFirst returns null when the header is absent, and the echo then contains the text
            // "null".
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("X-Token") + "\n" + body).getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as Content-Length, so the client reads the whole
            // answer.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        _server.start();
        _url = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    @Test
    public void getAndPostWithHeadersToTextOrFile() throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Token", "t1");
        DownloadRequestInfo get = new DownloadRequestInfo(new URL(_url + "/a?x=1"), headers, null,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent);
        DownloadResponseInfo response = new DownloadManager(_listener).download(get);
        assertTrue(response.isSuccess());
        // lines are joined without their breaks
        assertEquals("GET /a?x=1t1", response.getDownloadFileTextContent());
        // The response returned is the same object the listener received.
        assertSame(response, _told.get(0));

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("name", "a b");
        File target = new File(_folder.getRoot(), "post.txt");
        // With this constructor the map is sent as a form body rather than headers: the request
        // becomes a POST, the space in "a b" is encoded as +, and X-Token is absent.
        DownloadRequestInfo toFile = new DownloadRequestInfo(new URL(_url + "/p"), post,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile, target.getPath());
        response = new DownloadManager(_listener).download(toFile);
        assertTrue(response.isSuccess());
        assertEquals(target.getPath(), response.getDownloadFilePath());
        // A file download keeps line breaks, unlike text mode.
        assertEquals("POST /p\nnull\nname=a+b", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, _told.size());

        // without a path the file goes to a temporary file on external storage
        response = new DownloadManager().download(new DownloadRequestInfo(new URL(_url + "/t"), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile));
        assertTrue(response.isSuccess());
        // A plain GET with no headers: no token and an empty body.
        assertEquals("GET /t\nnull\n", new String(Files.readAllBytes(new File(response.getDownloadFilePath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failuresAndCancelComeBackInTheResponse() throws Exception {
        DownloadRequestInfo request = new DownloadRequestInfo(new URL(_url + "/a"), null,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent);
        DownloadManager manager = new DownloadManager(_listener);
        // Cancelled before download starts, the manager reports the cancellation as the response's
        // exception instead of throwing.
        manager.setCancelled(true);
        assertEquals("Cancelled by user", manager.download(request).getInnerException().getMessage());

        // With the server stopped the connection fails; the failure is returned in the response,
        // not thrown.
        _server.stop(0);
        DownloadResponseInfo response = new DownloadManager(_listener).download(request);
        assertFalse(response.isSuccess());
        assertNotNull(response.getInnerException());
        // Index 1 because the cancelled download was also handed to the listener first.
        assertSame(response, _told.get(1));
    }

    @Test
    public void internetConnection() {
        Application context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that is only connecting already counts as available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(InternetConnection.isInternetAvailable(context));
        assertEquals(ConnectivityManager.TYPE_WIFI, InternetConnection.getConnectionType(context));
        // With no active network, availability is false and the type is -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(InternetConnection.isInternetAvailable(context));
        assertEquals(-1, InternetConnection.getConnectionType(context));
        // without ACCESS_NETWORK_STATE no network is reported
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Empties the package's requested permissions in Robolectric's package manager.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = new String[0];
        assertFalse(InternetConnection.isInternetAvailable(context));
    }
}
