/*
 * Checks the player's media cache, reached through its WebViewClient, against a local HTTP server.
 * The server answers every path with the path's own bytes and counts the hits per path. Each test
 * builds a player, sends requests through shouldInterceptRequest, and inspects both the responses
 * and the index saved in Cache.log. That index maps each URL to a file in the app's files dir and
 * a last-used date. The /slow.png path blocks on a pair of latches so a test can look at the cache
 * mid-download; paths starting with /missing get a 404.
 */
package com.teltadex.flexybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler threads write these counts while the test thread reads them, hence the
     * concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The handler counts this down when /slow.png arrives. The test waits on it, then releases the
     * response with slowRelease; each wait gives up after 10 seconds.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            if (path.equals("/slow.png")) {
                slowArrived.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            boolean found = !path.startsWith("/missing");
            // The body is the path's bytes, so its length is the path's length: "/a.png" gives 200
            // with 6 bytes. A length of -1 means a 404 carries no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? path.length() : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) body.write(path.getBytes());
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing first frees a handler still waiting on /slow.png if the test ended before
        // releasing it.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static WebResourceResponse request(SignageActivity activity, String url) {
        // The request is not for the main frame, as for a resource the page loads.
        return PlayerTest.engine(activity).shouldInterceptRequest(activity.mWebView, DeviceRun.request(url, false));
    }

    private static byte[] body(WebResourceResponse response) throws IOException {
        return response.getData().readAllBytes();
    }

    private CacheContainer savedIndex() throws Exception {
        // Cache.log holds the serialized CacheContainer. Reading it back checks what the app saved
        // rather than its memory, and this throws if the file is absent.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("Cache.log"))) {
            return (CacheContainer) in.readObject();
        }
    }

    /** The file in the app's files that the saved cache index gives for the URL. */
    private File stored(String url) throws Exception {
        // This throws a NullPointerException if the URL has no entry in the saved index.
        return new File(app.getFilesDir(), savedIndex().Cache.get(url).fileName);
    }

    @Test
    public void mediaFileIsFetchedOnceThenServedFromAppFiles() throws Exception {
        MainActivity activity = PlayerTest.player();
        assertArrayEquals("/a.png".getBytes(), body(request(activity, url("/a.png"))));
        WebResourceResponse again = request(activity, url("/a.png"));
        assertEquals("image/png", again.getMimeType());
        assertArrayEquals("/a.png".getBytes(), body(again));
        // One hit for two requests shows the second answer came from the stored file.
        assertEquals(1, (int) hits.get("/a.png"));
        assertTrue(stored(url("/a.png")).exists());

        // the same file name in another folder is another file
        assertArrayEquals("/b/a.png".getBytes(), body(request(activity, url("/b/a.png"))));
        // /b/a.png is fetched and stored apart, and /a.png still returns its own bytes, so the
        // stored files are not keyed by file name alone.
        assertArrayEquals("/a.png".getBytes(), body(request(activity, url("/a.png"))));
    }

    @Test
    public void otherUrlsAreLeftToTheNetwork() {
        MainActivity activity = PlayerTest.player();
        // The page itself and a non-media URL both give null. The hit count stays empty, so the
        // client did not fetch them itself.
        assertNull(request(activity, url("/index.html")));
        assertNull(request(activity, "http://localhost/status"));
        assertTrue(hits.isEmpty());
    }

    @Test
    public void fileStillDownloadingGetsEmptyPlaceholder() throws Exception {
        MainActivity activity = PlayerTest.player();
        AtomicReference<WebResourceResponse> first = new AtomicReference<>();
        // The first request blocks until slowRelease, so it runs on its own thread while the test
        // goes on.
        Thread download = new Thread(() -> first.set(request(activity, url("/slow.png"))));
        download.start();
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        // A second request during the download gets an image/png response with null data instead
        // of a second fetch; the single hit at the end confirms it.
        WebResourceResponse placeholder = request(activity, url("/slow.png"));
        assertEquals("image/png", placeholder.getMimeType());
        assertNull(placeholder.getData());
        slowRelease.countDown();
        download.join(10_000);
        assertArrayEquals("/slow.png".getBytes(), body(first.get()));
        assertEquals(1, (int) hits.get("/slow.png"));
    }

    @Test
    public void cacheIndexIsSavedOnPauseAndReadByNextStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        request(controller.get(), url("/a.png"));
        // The file written after the download is deleted, so its reappearance proves the pause
        // wrote it.
        assertTrue(new File(app.getFilesDir(), "Cache.log").delete());
        controller.pause();
        assertTrue(new File(app.getFilesDir(), "Cache.log").exists());

        // A fresh player reads the saved index and serves /a.png from files, so the hit count
        // stays 1.
        request(PlayerTest.player(), url("/a.png"));
        assertEquals(1, (int) hits.get("/a.png"));
    }

    @Test
    public void entriesUnusedForMoreThanTenDaysAreDeletedAtStart() throws Exception {
        MainActivity activity = PlayerTest.player();
        request(activity, url("/old.png"));
        request(activity, url("/new.png"));
        File oldFile = stored(url("/old.png"));
        File newFile = stored(url("/new.png"));
        CacheContainer index = savedIndex();
        // Backdating by 11 days puts the entry past the ten-day limit. The index is written back
        // before the next start reads it.
        index.Cache.get(url("/old.png")).lastUsedDate = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11));
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("Cache.log", 0))) {
            out.writeObject(index);
        }

        MainActivity next = PlayerTest.player();
        assertFalse(oldFile.exists());
        assertTrue(newFile.exists());
        request(next, url("/old.png"));
        request(next, url("/new.png"));
        // The expired entry is downloaded again (2 hits); the recent one is still served from its
        // file (1 hit).
        assertEquals(2, (int) hits.get("/old.png"));
        assertEquals(1, (int) hits.get("/new.png"));
    }

    @Test
    public void failedDownloadIsLeftToTheNetwork() throws Exception {
        int closedPort;
        // Closing the socket frees a port nothing listens on, so a request to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MainActivity activity = PlayerTest.player();
        // A 404 and a refused connection both give null. The good request after them is still
        // fetched and stored.
        assertNull(request(activity, url("/missing.png")));
        assertNull(request(activity, "http://127.0.0.1:" + closedPort + "/a.png"));
        assertArrayEquals("/a.png".getBytes(), body(request(activity, url("/a.png"))));
        assertTrue(stored(url("/a.png")).exists());
    }
}
